/*
 * Holds three separate groups of card transaction result constants: overall outcomes based at
 * 0x200, one-byte contactless CVM codes, and qPBOC outcomes based at 0xFB00. No annotation ties
 * them together, so callers compare raw ints and bytes.
 */
package com.tormerix.define;

public  class PBOCTransactionResult {

    /**
     * The private base puts the outcomes at 0x201 (APPROVED) to 0x207 (REFUND), above the 0x101 to
     * 0x126 range used by PBOCOption.
     */
    private static final int PBOC_RESULT_OFFSET = 0x200;
    public static final int APPROVED = PBOC_RESULT_OFFSET + 0x1; // 批准
    public static final int DECLINED = PBOC_RESULT_OFFSET + 0x2; // 拒绝
    public static final int CANCEL = PBOC_RESULT_OFFSET + 0x3; // 取消
    public static final int TERMINATED = PBOC_RESULT_OFFSET + 0x4; // 终止
    public static final int ERROR = PBOC_RESULT_OFFSET + 0x5; // 失败
    public static final int FINISH = PBOC_RESULT_OFFSET + 0x6;
    public static final int REFUND = PBOC_RESULT_OFFSET + 0x7; // 退货

    /**
     * The CVM codes step by 0x10 in the high nibble. The 0xF0 literal needs a cast because 240
     * exceeds the byte maximum of 127, so it is stored as -16.
     */
    public static final byte CONTACTLESS_OPS_CVM_NO_CVM = 0x00;
    public static final byte CONTACTLESS_OPS_CVM_SIGNATURE = 0x10;
    public static final byte CONTACTLESS_OPS_CVM_ONLINE_PIN = 0x20;
    public static final byte CONTACTLESS_OPS_CVM_CONFIRMATION_CODE_VERIFIED = 0x30;
    public static final byte CONTACTLESS_OPS_CVM_NA = (byte)0xF0;

    /**
     * The public base is 0xFB00 = 64256, so for example QPBOC_TC = 64256 + 4 = 64260.
     */
    public static final int QPBOC_OFFSET = 0xFB00;
    public static final int QPBOC_ARQC = QPBOC_OFFSET + 0x01;
    public static final int QPBOC_AAC = QPBOC_OFFSET + 0x02;
    public static final int QPBOC_ERROR = QPBOC_OFFSET + 0x03;
    public static final int QPBOC_TC = QPBOC_OFFSET + 0x04;
    public static final int QPBOC_CONT = QPBOC_OFFSET + 0x05;
    public static final int QPBOC_NO_APP = QPBOC_OFFSET + 0x06;
    public static final int QPBOC_NOT_CPU_CARD = QPBOC_OFFSET + 0x07;
}
