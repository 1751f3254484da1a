/*
 * LED colour codes as a source-only @IntDef. Each value is a separate single bit, from 0x10 to
 * 0x80.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({BwLedType.LED_GREEN, BwLedType.LED_RED, BwLedType.LED_YELLOW, BwLedType.LED_BLUE})
@Retention(RetentionPolicy.SOURCE)
public @interface BwLedType {
    int LED_RED = 0x80;
    int LED_YELLOW = 0x40;
    int LED_BLUE = 0x10;
    int LED_GREEN = 0x20;
}
