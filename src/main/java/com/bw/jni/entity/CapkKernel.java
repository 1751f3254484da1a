/*
 * Represents one certification authority public key and its BER-TLV encoding: the RID goes under
 * 9F01, the key index under 9F02, the modulus under 9F03, the exponent under 9F04 and the checksum
 * under 9F05. The isSm flag switches to a second layout, in which a 9F06 marker with value 01 is
 * written first and the exponent and checksum are left out. parser detects that layout by the
 * presence of 9F06 and reads back only the tags build would have written.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;

/**
 * @describe 公钥参数
 */

public class CapkKernel implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    private static final String TAG_CAPK_RID = "9F01";
    private static final String TAG_CAPK_CAPK_INDEX = "9F02";
    private static final String TAG_CAPK_MODULES = "9F03";
    private static final String TAG_CAPK_EXPONENTS = "9F04";
    private static final String TAG_CAPK_CHECKSUM = "9F05";
    private static final String TAG_CAPK_TYPE = "9F06";

    /**
     * Selects the 9F06 layout in build and parser; the no-argument and five-argument constructors
     * leave it false.
     */
    private boolean isSm;

    public CapkKernel() {
    }

    /**
     * Each argument is a hex string converted to bytes with HexUtil.parseHex; for example, an
     * index of "01" becomes a single byte.
     */
    public CapkKernel(String mRid, String mCapkIndex, String mModules, String mExponents, String mChecksum) {
        setM_pRID(HexUtil.parseHex(mRid));
        setM_pCapkIndex(HexUtil.parseHex(mCapkIndex));
        setM_pModules(HexUtil.parseHex(mModules));
        setM_pExponents(HexUtil.parseHex(mExponents));
        setM_pChecksum(HexUtil.parseHex(mChecksum));
    }

    public CapkKernel(boolean isSm, String mRid, String mCapkIndex, String mModules, String mExponents, String mChecksum) {
        this.isSm = isSm;
        setM_pRID(HexUtil.parseHex(mRid));
        setM_pCapkIndex(HexUtil.parseHex(mCapkIndex));
        setM_pModules(HexUtil.parseHex(mModules));
        setM_pExponents(HexUtil.parseHex(mExponents));
        setM_pChecksum(HexUtil.parseHex(mChecksum));
    }

    // 根据PK索引/RID定位PK/
    private byte[] m_pRID;// RID
    private byte[] m_pCapkIndex;// 公钥索引
    // 公钥数据
    private byte[] m_pModules;// 主模
    private byte[] m_pExponents;// 指数

    private byte[] m_pChecksum;// 检验和

    @Override
    public byte[] build() {
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        if (isSm)
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_TYPE)), HexUtil.parseHex("01")));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_RID)), m_pRID));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_CAPK_INDEX)), m_pCapkIndex));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_MODULES)), m_pModules));
        // In the 9F06 layout the exponent and checksum are omitted even if their fields are set.
        if (!isSm) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_EXPONENTS)), m_pExponents));
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CAPK_CHECKSUM)), m_pChecksum));
        }
        return mBerTlvBuilder.buildArray();
    }

    @Override
    public void parser(String str) {
        BerTlvParser mParser = new BerTlvParser();
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(str));
        // The presence of 9F06 sets isSm, but its absence never clears it, so an instance already
        // marked keeps the 9F06 layout.
        if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_TYPE))) != null)
            isSm = true;
        // RID, index and modulus are required; a missing tag makes find return null, and the
        // getBytesValue call then throws a NullPointerException.
        setM_pRID(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_RID))).getBytesValue());
        setM_pCapkIndex(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_CAPK_INDEX))).getBytesValue());
        setM_pModules(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_MODULES))).getBytesValue());
        // In the 9F06 layout the exponent and checksum fields are not touched and keep their
        // previous values.
        if (!isSm) {
            setM_pExponents(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_EXPONENTS))).getBytesValue());
            setM_pChecksum(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CAPK_CHECKSUM))).getBytesValue());
        }
    }

    /**
     * The getters return the stored arrays themselves, not copies.
     */
    public byte[] getM_pRID() {
        return m_pRID;
    }

    public void setM_pRID(byte[] m_pRID) {
        this.m_pRID = m_pRID;
    }

    public byte[] getM_pCapkIndex() {
        return m_pCapkIndex;
    }

    public void setM_pCapkIndex(byte[] m_pCapkIndex) {
        this.m_pCapkIndex = m_pCapkIndex;
    }

    public byte[] getM_pModules() {
        return m_pModules;
    }

    public void setM_pModules(byte[] m_pModules) {
        this.m_pModules = m_pModules;
    }

    public byte[] getM_pExponents() {
        return m_pExponents;
    }

    public void setM_pExponents(byte[] m_pExponents) {
        this.m_pExponents = m_pExponents;
    }

    public byte[] getM_pChecksum() {
        return m_pChecksum;
    }

    public void setM_pChecksum(byte[] m_pChecksum) {
        this.m_pChecksum = m_pChecksum;
    }
}
