/*
 * DUKPT cipher-mode and direction codes 0 to 3, declared as a source-only Android @IntDef so that
 * lint checks ints annotated with it.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({AlgorithmType.DUKPT_ECB_DEC, AlgorithmType.DUKPT_ECB_ENC, AlgorithmType.DUKPT_CBC_DEC, AlgorithmType.DUKPT_CBC_ENC})
@Retention(RetentionPolicy.SOURCE)
public @interface AlgorithmType {
    int DUKPT_ECB_DEC = 0;
    int DUKPT_ECB_ENC = 1;
    int DUKPT_CBC_DEC = 2;
    int DUKPT_CBC_ENC = 3;
}
