/*
 * Fills the caller's Intent with the data of a contact card's online authorisation: cryptogram,
 * result byte, card sequence number, field 55 data, masked PAN and reversal data, each through a
 * chained setter.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Data of the online request (authorisation) of a contact transaction.
 */
public class OutputPBOCAAData extends BaseDecoration {
    public final static String TC_DATA = "TCData", // 应用密文
            AA_RESULT = "AAResult", // DF31首字节
            CARD_SN = "cardSN", // 卡片序列号
            IC_DATA = "ICData", // 55域
            MASKED_PAN = "maskedPAN", // 屏蔽卡号
            REVERSAL_DATA = "reversalData"; // 冲正55域

    public OutputPBOCAAData(Intent intent) {
        super(intent);
    }

    public OutputPBOCAAData setTCData(String tc) {
        intent.putExtra(TC_DATA, tc);
        return this;
    }

    /**
     * Kept as a byte extra, so it must be read with getByteExtra; reading it as another type gives
     * the default value.
     */
    public OutputPBOCAAData setAAResult(byte result) {
        intent.putExtra(AA_RESULT, result);
        return this;
    }

    public OutputPBOCAAData setCardSeqNum(String sn) {
        intent.putExtra(CARD_SN, sn);
        return this;
    }

    public OutputPBOCAAData setICData(String icData) {
        intent.putExtra(IC_DATA, icData);
        return this;
    }

    public OutputPBOCAAData setMaskedPAN(String maskedPan) {
        intent.putExtra(MASKED_PAN, maskedPan);
        return this;
    }

    public OutputPBOCAAData setReversalData(String reversal) {
        intent.putExtra(REVERSAL_DATA, reversal);
        return this;
    }
}
