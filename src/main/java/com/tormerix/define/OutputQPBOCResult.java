/*
 * Wraps the caller's Intent and records a contactless transaction's card data in it as extras:
 * chained setters write PAN, masked PAN, track, expiry, card sequence number, cryptogram, field
 * 55, IC data, CVM code and kernel data, and three getters read back the masked PAN, expiry and
 * card sequence number, so a later step can reuse what an earlier one stored on the same Intent.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Card data of a contactless (qPBOC / kernel) transaction, sent with its result or online request.
 */
public class OutputQPBOCResult extends BaseDecoration {
    public final static String PAN = "PAN", // 卡号
            MASKED_PAN = "maskedPAN", // 屏蔽卡号
            TRACK = "track", // 二磁道数据
            EXPIRED_DATE = "expiredDate", // 有效期YYMM
            CARD_SN = "cardSN", // 卡片序列号
            TC_DATA = "TCData", // 应用密文
            FIELD_55 = "55Field", // 55域
            IC_DATA = "ICData", // IC卡数据
            CVM_CODE = "cvmCode", // 持卡人验证方法
            KERNEL_DATA = "kernelData"; // 内核数据记录

    public OutputQPBOCResult(Intent intent) {
        super(intent);
    }

    public OutputQPBOCResult setPAN(String pan) {
        intent.putExtra(PAN, pan);
        return this;
    }

    public OutputQPBOCResult setMaskedPAN(String maskedPan) {
        intent.putExtra(MASKED_PAN, maskedPan);
        return this;
    }

    /**
     * Null while setMaskedPAN has not been called on this Intent.
     */
    public String getMaskedPan() {
        return intent.getStringExtra(MASKED_PAN);
    }

    public OutputQPBOCResult setTrack(String track) {
        intent.putExtra(TRACK, track);
        return this;
    }

    public OutputQPBOCResult setExpiredDate(String date) {
        intent.putExtra(EXPIRED_DATE, date);
        return this;
    }

    public String getExpiredDate() {
        return intent.getStringExtra(EXPIRED_DATE);
    }

    public OutputQPBOCResult setCardSeqNum(String sn) {
        intent.putExtra(CARD_SN, sn);
        return this;
    }

    public String getCardSN() {
        return intent.getStringExtra(CARD_SN);
    }

    public OutputQPBOCResult setTCData(String tc) {
        intent.putExtra(TC_DATA, tc);
        return this;
    }

    /**
     * Field 55 and IC data sit under separate keys, so setting one leaves the other untouched.
     */
    public OutputQPBOCResult set55Field(String field55) {
        intent.putExtra(FIELD_55, field55);
        return this;
    }

    public OutputQPBOCResult setICData(String icData) {
        intent.putExtra(IC_DATA, icData);
        return this;
    }

    /**
     * A byte extra, read back with getByteExtra.
     */
    public OutputQPBOCResult setCvmCode(byte cvm) {
        intent.putExtra(CVM_CODE, cvm);
        return this;
    }

    /**
     * Raw bytes as a byte[] extra, unlike the hex strings of the other fields.
     */
    public OutputQPBOCResult setKernelData(byte[] data) {
        intent.putExtra(KERNEL_DATA, data);
        return this;
    }
}
