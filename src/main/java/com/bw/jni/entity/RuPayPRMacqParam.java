/*
 * Holds a RuPay PRMacq entry, made of a one-byte index, a key and a KCV value, and converts it to
 * and from BER-TLV under tags 9F05, 9F06 and 9F07. build writes only the parts that are set, and
 * parser reads only the tags it finds, so both sides accept partial data. toString renders the
 * byte arrays through BCDHelper for display.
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
 * RuPay PRMacq参数
 *
 */
public class RuPayPRMacqParam implements Serializable {

    private static final String TAG_RUPAY_PRMACQ_INDEX = "9F05";
    private static final String TAG_RUPAY_PRMACQ_KEY = "9F06";
    private static final String TAG_RUPAY_PRMACQ_KCV = "9F07";
    private byte m_PRMacqIndex;
    private byte[] m_PRMacqKey;
    private byte[] m_PRMacqKCV;

    public RuPayPRMacqParam() {
        super();
    }

    public byte[] build() {
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();

        // An index of 0 counts as unset and is left out, so 0 cannot be sent as a real index. The
        // key and KCV are left out only when they are null.
        if(m_PRMacqIndex != 0) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_INDEX)), new byte[]{m_PRMacqIndex}));
        }

        if(m_PRMacqKey != null) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KEY)), m_PRMacqKey));
        }

        if(m_PRMacqKCV != null) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KCV)), m_PRMacqKCV));
        }

        return mBerTlvBuilder.buildArray();

    }

    public void parser(String hex) {
        BerTlvParser mParser = new BerTlvParser();
        // The hex text goes through BCDHelper.StrToBCD before parsing.
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(hex));

        // A tag missing from the input leaves the matching field at its earlier value rather than
        // clearing it, so parsing into a reused object can mix old and new data.
        if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_INDEX))) != null) {
            // Only the first byte of the 9F05 value is kept, and an empty value throws
            // ArrayIndexOutOfBoundsException.
            m_PRMacqIndex = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_INDEX))).getBytesValue()[0];
        }

        if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KEY))) != null) {
            m_PRMacqKey = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KEY))).getBytesValue();
        }

        if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KCV))) != null) {
            m_PRMacqKCV = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMACQ_KCV))).getBytesValue();
        }
    }

    public byte getM_PRMacqIndex() {
        return m_PRMacqIndex;
    }

    public void setM_PRMacqIndex(byte m_PRMacqIndex) {
        this.m_PRMacqIndex = m_PRMacqIndex;
    }

    public byte[] getM_PRMacqKey() {
        return m_PRMacqKey;
    }

    public void setM_PRMacqKey(byte[] m_PRMacqKey) {
        this.m_PRMacqKey = m_PRMacqKey;
    }

    public byte[] getM_PRMacqKCV() {
        return m_PRMacqKCV;
    }

    public void setM_PRMacqKCV(byte[] m_PRMacqKCV) {
        this.m_PRMacqKCV = m_PRMacqKCV;
    }

    /**
     * Returns null for a null array, which string concatenation in toString prints as "null".
     */
    private String BCD(byte[] data){
        if (data == null) {
            return null;
        }
        return com.bw.jni.util.BCDHelper.bcdToString(data, 0, data.length);
    }

    @Override
    public String toString() {
        return "RuPayPRMacqParam [m_PRMacqIndex=" + m_PRMacqIndex + ", m_PRMacqKey="
                + BCD(m_PRMacqKey) + ", m_PRMacqKCV=" + BCD(m_PRMacqKCV) + "]";
    }

}
