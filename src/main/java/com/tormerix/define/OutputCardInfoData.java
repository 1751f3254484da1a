/*
 * Writes card fields into the caller's Intent as string extras under the keys below; each setter
 * returns this so calls chain, and a second call with the same key replaces the first value.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Card data the app confirms before the transaction goes on. Each value may be null.
 */
public class OutputCardInfoData extends BaseDecoration {
    /**
     * These strings are the extras' names inside the shared Intent, so renaming one changes what
     * any reader of the Intent must look up.
     */
    public final static String PAN = "PAN", // 卡号
            MASKED_PAN = "maskedPAN", // 屏蔽卡号
            EXPIRED_DATE = "expiredDate", // 有效期
            CARD_SN = "cardSN", // 卡片序列号
            TRACK = "track", // 二磁道数据
            TRACK_HEX = "trackHexString"; // 二磁道数据(十六进制)

    public OutputCardInfoData(Intent intent) {
        super(intent);
    }

    public OutputCardInfoData setPAN(String pan) {
        intent.putExtra(PAN, pan);
        return this;
    }

    public OutputCardInfoData setMaskedPAN(String maskedPan) {
        intent.putExtra(MASKED_PAN, maskedPan);
        return this;
    }

    public OutputCardInfoData setExpiredDate(String date) {
        intent.putExtra(EXPIRED_DATE, date);
        return this;
    }

    public OutputCardInfoData setCardSN(String sn) {
        intent.putExtra(CARD_SN, sn);
        return this;
    }

    public OutputCardInfoData setTrack(String track) {
        intent.putExtra(TRACK, track);
        return this;
    }

    public OutputCardInfoData setTrackHexString(String track) {
        intent.putExtra(TRACK_HEX, track);
        return this;
    }
}
