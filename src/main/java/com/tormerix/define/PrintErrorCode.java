/*
 * Declares printer status codes as an @IntDef. All five fit in one byte: 0x00 means normal, and
 * 0xE1 to 0xF7 mark faults such as low voltage, overheating, no paper or busy.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Desc PrintErrorCode
 */

@IntDef({PrintErrorCode.ERROR_LOWVOL,PrintErrorCode.ERROR_OVERHEAT,PrintErrorCode.ERROR_PAPERENDED,PrintErrorCode.ERROR_NONE,PrintErrorCode.ERROR_BUSY})
@Retention(RetentionPolicy.SOURCE)
public @interface PrintErrorCode {
    int ERROR_LOWVOL = 0xE1;//电压过低
    int ERROR_OVERHEAT = 0xF3;//过热
    int ERROR_PAPERENDED = 0xF0;//无打印纸
    int ERROR_NONE = 0x00;//正常
    int ERROR_BUSY = 0xF7;//系统繁忙
}
