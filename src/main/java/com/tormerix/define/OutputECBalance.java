/*
 * Writes the card's electronic cash currency and balance into the caller's Intent as two extras.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Electronic cash balance read from the card.
 */
public class OutputECBalance extends BaseDecoration {
    public final static String EC_CURRENCY = "ECCurrency", // 货币代码(9F51)
            EC_BALANCE = "ECBalance"; // 余额,单位分

    public OutputECBalance(Intent intent) {
        super(intent);
    }

    /**
     * The balance goes in as an int extra, read back with getIntExtra, while the currency stays a
     * String.
     */
    public OutputECBalance setECBalance(String currency, int balance) {
        intent.putExtra(EC_CURRENCY, currency);
        intent.putExtra(EC_BALANCE, balance);
        return this;
    }
}
