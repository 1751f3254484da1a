/*
 * Declares the four PIN entry states, 0 to 3, as an @IntDef, so lint flags other ints passed where
 * the annotation is applied.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Desc PinInputState
 */

@IntDef({	PinInputState.INPUTSTATE_SUCCESS,
        PinInputState.INPUTSTATE_INPUTING, PinInputState.INPUTSTATE_ERROR,
        PinInputState.INPUTSTATE_CANCEL})
@Retention(RetentionPolicy.SOURCE)
public @interface PinInputState {
    int INPUTSTATE_SUCCESS = 0;
    int INPUTSTATE_INPUTING = 1; // 输入中
    int INPUTSTATE_ERROR = 2; // 失败
    int INPUTSTATE_CANCEL = 3; // 取消
}
