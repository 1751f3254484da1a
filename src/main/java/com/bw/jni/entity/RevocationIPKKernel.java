/*
 * Holds one revoked issuer public key entry as three raw byte fields and converts it to and from a
 * BER-TLV byte string. build writes the RID, CAPK index and serial number under tags 9F01, 9F02
 * and 9F03, in that order. parser reads the same three tags back from a hex string.
 * RevocationIPKListKernel nests the output of build inside its own 9F06 records and calls parser
 * on the value of each record.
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
 * 用于描述撤销公钥信息(TLV)
 *
 */
public class RevocationIPKKernel implements Serializable, IKernel{

    private static final long serialVersionUID = 1L;
    /**
     * These tag numbers only have meaning inside this record's own TLV, since RiskParam uses 9F01
     * to 9F03 for different data.
     */
    private static final String TAG_REVOCATIONIPK_RID = "9F01";                 // RID
    private static final String TAG_REVOCATIONIPK_CAPK_INDEX = "9F02";               //  CAPK索引
    private static final String TAG_REVOCATIONIPK_SERIAL_NO = "9F03";               // 序列号

    private byte[] m_pRID;                //RID

    private byte[] m_pCapkIndex;                     //CAPK索引

    private byte[] m_pSerialNo;                  //序列号


    public RevocationIPKKernel() {
        super();
    }


    @Override
    public byte[] build() {
        // Each value is written exactly as stored and nothing here checks its length, so all three
        // fields should be set before build is called.
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_RID)),
                m_pRID));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(
                TAG_REVOCATIONIPK_CAPK_INDEX)),
                m_pCapkIndex));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_SERIAL_NO)),
                m_pSerialNo));

        return mBerTlvBuilder.buildArray();
    }

    @Override
    public void parser(String hex) {
        BerTlvParser mParser = new BerTlvParser();
        // The hex text is turned into bytes by BCDHelper.StrToBCD before BER-TLV parsing.
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(hex));
        // Each tag must be present, because find returns null for a missing tag and the chained
        // getBytesValue then throws NullPointerException. Fields are set in the order RID, index,
        // serial number, so a failure leaves the earlier fields already overwritten.
        setM_pRID(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_RID)))
                .getBytesValue());
        setM_pCapkIndex(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_CAPK_INDEX)))
                .getBytesValue());
        setM_pSerialNo(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_REVOCATIONIPK_SERIAL_NO)))
                .getBytesValue());

    }

    public byte[] getM_pRID() {
        return m_pRID;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show up in the next build.
     */
    public void setM_pRID(byte[] m_pRID) {
        this.m_pRID = m_pRID;
    }

    public byte[] getM_pCapkIndex() {
        return m_pCapkIndex;
    }

    public void setM_pCapkIndex(byte m_pCapkIndex[]) {
        this.m_pCapkIndex = m_pCapkIndex;
    }

    public byte[] getM_pSerialNo() {
        return m_pSerialNo;
    }

    public void setM_pSerialNo(byte[] m_pSerialNo) {
        this.m_pSerialNo = m_pSerialNo;
    }

}
