/*
 * Collects a swiped magnetic card's data as extras of the caller's Intent; each chained setter
 * writes one key: strings for the track 2 and 3 hex, service code, expiry, PAN and masked PAN, and
 * arrays for the per-track flags and data.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Data of a swiped magnetic card. Track arrays are indexed by track number - 1.
 */
public class OutputMagCardInfo extends BaseDecoration {
    public final static String TRACK2_HEX = "track2HexString", // 二磁道
            TRACK3_HEX = "track3HexString", // 三磁道
            SERVICE_CODE = "serviceCode", // 服务代码
            EXPIRED_DATE = "expiredDate", // 有效期YYMM
            PAN = "PAN", // 卡号
            MASKED_PAN = "maskedPAN", // 屏蔽卡号
            HAS_TRACKS = "hasTracks", // 是否有1/2/3磁道
            TRACKS = "tracks"; // 1/2/3磁道数据

    public OutputMagCardInfo(Intent intent) {
        super(intent);
    }

    public OutputMagCardInfo setTrack2HexString(String track2) {
        intent.putExtra(TRACK2_HEX, track2);
        return this;
    }

    public OutputMagCardInfo setTrack3HexString(String track3) {
        intent.putExtra(TRACK3_HEX, track3);
        return this;
    }

    public OutputMagCardInfo setServiceCode(String code) {
        intent.putExtra(SERVICE_CODE, code);
        return this;
    }

    public OutputMagCardInfo setExpiredDate(String date) {
        intent.putExtra(EXPIRED_DATE, date);
        return this;
    }

    public OutputMagCardInfo setPAN(String pan) {
        intent.putExtra(PAN, pan);
        return this;
    }

    public OutputMagCardInfo setMaskedPAN(String maskedPan) {
        intent.putExtra(MASKED_PAN, maskedPan);
        return this;
    }

    /**
     * Stored as a boolean[] extra with hasTracks[0] for track 1, so a card with only tracks 2 and
     * 3 gives {false, true, true}.
     */
    public OutputMagCardInfo setHasTracks(boolean[] hasTracks) {
        intent.putExtra(HAS_TRACKS, hasTracks);
        return this;
    }

    /**
     * tracks[i] holds track i+1, in step with the hasTracks flags, and is read back with
     * getStringArrayExtra.
     */
    public OutputMagCardInfo setTracks(String[] tracks) {
        intent.putExtra(TRACKS, tracks);
        return this;
    }
}
