package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The comments on the values name the MAC method each one selects.
 */
@IntDef({BwPinpadSource.MAC_MOD1, BwPinpadSource.MAC_MOD2, BwPinpadSource.MAC_MOD919, BwPinpadSource.MAC_ECB, BwPinpadSource.MAC_MOD99})
@Retention(RetentionPolicy.SOURCE)
public  @interface BwPinpadSource {
    //Run MODE1 algorithm to calculate the MAC
    int MAC_MOD1 = 0;
    //Run mode2 algorithm to calculate the MAC
    int MAC_MOD2 = 1;
    //Run the ANSI x9.19 mode algorithm to calculate the MAC
    int MAC_MOD919 = 2;
    //The MAC is calculated by the ECB algorithm
    int MAC_ECB = 3;
    //Run the ANSI x9.9 mode algorithm to calculate the MAC
    int MAC_MOD99 = 4;
}
