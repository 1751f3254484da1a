/*
 * Records a found contactless card's type, 260 contactless or 261 M1, and its serial number as
 * extras of the caller's Intent.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * A contactless (260) or M1 (261) card found by the search.
 */
public class OutputRFCardPassInfo extends BaseDecoration {
    public final static String RF_CARD_TYPE = "RFCardType", // 卡类型
            SERIALNO = "SERIALNO"; // 卡片序列号

    public OutputRFCardPassInfo(Intent intent) {
        super(intent);
    }

    public OutputRFCardPassInfo setRFCardType(int type) {
        intent.putExtra(RF_CARD_TYPE, type);
        return this;
    }

    /**
     * The serial number is kept as raw bytes in a byte[] extra.
     */
    public OutputRFCardPassInfo setSERIALNO(byte[] serialNo) {
        intent.putExtra(SERIALNO, serialNo);
        return this;
    }
}
