/*
 * Declares PIN verification modes as ints 0 to 2.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Desc PinVerifyType
 */
@IntDef({PinVerifyType.PLAIN_PIN_VERIFY, PinVerifyType.ENC_PIN_VERIFY})
@Retention(RetentionPolicy.SOURCE)
public @interface PinVerifyType {
    int PLAIN_PIN_VERIFY = 0; //明文验证
    int ENC_PIN_VERIFY = 1; //密文验证
    // The value 2 is not in the @IntDef list, so lint flags it where the annotation applies.
    int ONLINE_PIN_VERIFY=2; //联机验证
}
