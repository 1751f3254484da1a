/*
 * Holds the Amex contactless kernel configuration and converts it to and from a BER-TLV byte
 * stream. build packs fifteen boolean flags, in a fixed order, into one 9F01 entry. It then
 * appends the default risk parameters under 9F02 and adds one entry for each non-null DRL slot
 * under tags 5F01 to 5F11. parser reads the same layout back from a hex string, so the flag order
 * in build and in parser must stay identical.
 */
package com.bw.jni.entity;

import com.tormerix.log.LogUtil;
import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;

/**
 * @describe Amex 参数
 */

public class AmexParameter implements Serializable, IKernel {
    private static final long serialVersionUID = 1L;

    /**
     * Tag of the packed flag block; its value holds two hex digits per flag, in the order build
     * writes them.
     */
    private static final String TAG_QVSDC = "9F01";
    private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";// 缺省风险参数
    private static final String TAG_QVSDC_DRL = "5F01";// DRL参数

    /**
     * These defaults are what build emits when parser has not run and no setter has changed them;
     * together they encode as 010100000101000101010101010000.
     */
    private boolean m_Support_Express = true;
    private boolean m_Support_Contactless = true;
    private boolean m_Offline_Only = false;
    private boolean m_Online_Only = false;
    private boolean m_Support_Magstripe_Mode = true;
    private boolean m_Support_Emv_Mode = true;
    private boolean m_Support_Delayed_Authorisations = false;
    private boolean m_Support_Status_Check = true;
    private boolean m_Support_Online_PIN = true;
    private boolean m_Support_Signature = true;
    private boolean m_Support_Mobile_Cvm = true;
    private boolean m_Support_Alternative_Interface = true;
    private boolean m_Support_ExceptionFile = true;
    private boolean m_Support_DRL = false;

    /**
     * This is the fifteenth flag and is written last; parser reads it only when the block is long
     * enough, so 14-flag blocks still parse.
     */
    private boolean m_Support_TerminalOfflineOnly = false;

    /**
     * build always encodes this under 9F02, so it must not be null when build runs; parser
     * replaces it with a fresh instance.
     */
    private QvsdcRiskParam m_RiskParam_Default = new QvsdcRiskParam();// 缺省风险参数
    /**
     * Seventeen DRL slots: slot i-1 maps to tag 5F followed by byte i, so slot 0 is 5F01 and slot
     * 16 is 5F11. Null slots are not encoded.
     */
    private QvsdcDrlParam[] mDrlParams = new QvsdcDrlParam[17];

    // Appends one flag as a two-digit hex entry of the config string
    private void setConfig(boolean b, StringBuilder sb) {
        if (b) {
            sb.append("01");
        } else {
            sb.append("00");
        }
    }

    @Override
    public byte[] build() {
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();

        // The order of these calls defines the wire layout. Entry n of the block is the flag at
        // position n here, and it must match the read order in parser.
        final StringBuilder mConfigStr = new StringBuilder();
        setConfig(m_Support_Express, mConfigStr);
        setConfig(m_Support_Contactless, mConfigStr);
        setConfig(m_Offline_Only, mConfigStr);
        setConfig(m_Online_Only, mConfigStr);
        setConfig(m_Support_Magstripe_Mode, mConfigStr);
        setConfig(m_Support_Emv_Mode, mConfigStr);
        setConfig(m_Support_Delayed_Authorisations, mConfigStr);
        setConfig(m_Support_Status_Check, mConfigStr);
        setConfig(m_Support_Online_PIN, mConfigStr);
        setConfig(m_Support_Signature, mConfigStr);
        setConfig(m_Support_Mobile_Cvm, mConfigStr);
        setConfig(m_Support_Alternative_Interface, mConfigStr);
        setConfig(m_Support_ExceptionFile, mConfigStr);
        setConfig(m_Support_DRL, mConfigStr);
        setConfig(m_Support_TerminalOfflineOnly, mConfigStr);
        // BCDHelper.StrToBCD turns the flag string into bytes, which become the 9F01 value; parser
        // reverses this with BCDHelper.bcdToString.
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), BCDHelper.StrToBCD(mConfigStr.toString())));
        // The risk parameters encode themselves, and their bytes become the 9F02 value as one
        // opaque block.
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)), m_RiskParam_Default.build()));

        // The loop runs from 1 so that i can serve directly as the second tag byte; for i = 3,
        // slot mDrlParams[2] is written under 5F03.
        for (int i = 1; i <= mDrlParams.length; i++) {
            if (mDrlParams[i - 1] != null)
                mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(new byte[]{(byte)0x5F,(byte)i}),
                        mDrlParams[i - 1].build()));
        }
        byte[] b = mBerTlvBuilder.buildArray();
        // Logs the full encoded stream as a hex string before returning it.
        LogUtil.si(getClass(), "" + BCDHelper.bcdToString(b, 0, b.length));
        return b;
    }

    @Override
    public void parser(String str) {
        BerTlvParser mParser = new BerTlvParser();
        // The input is a hex string; it is turned into bytes and split into TLVs, which are then
        // looked up by tag.
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(str));
        // The 9F01 entry is required: if find returns null, getBytesValue throws a
        // NullPointerException before any field changes.
        final byte[] data = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue();
        final String mConfigStr = BCDHelper.bcdToString(data, 0, data.length);
        // start and end bound a two-character window that slides by two for each flag. An entry is
        // true only when it equals 01, so 00 or any other value reads as false. A block shorter
        // than 28 characters throws StringIndexOutOfBoundsException part way through, leaving the
        // earlier flags already updated.
        int end = 2;
        int start = 0;
        m_Support_Express = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Contactless = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Offline_Only = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Online_Only = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Magstripe_Mode = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Emv_Mode = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Delayed_Authorisations = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Status_Check = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Online_PIN = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Signature = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Mobile_Cvm = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_Alternative_Interface = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_ExceptionFile = (mConfigStr.substring(start, end).equals("01"));
        end += 2;
        start += 2;
        m_Support_DRL = (mConfigStr.substring(start, end).equals("01"));
        // The fifteenth entry is optional. With a 28-character block, end stays 28, the check 28
        // >= 30 fails, and m_Support_TerminalOfflineOnly keeps its previous value.
        if (mConfigStr.length() >= end + 2) {
            end += 2;
            start += 2;
            m_Support_TerminalOfflineOnly = (mConfigStr.substring(start, end).equals("01"));
        }

        // The 9F02 entry is required as well; a fresh instance is parsed from its hex value,
        // replacing any previous risk parameters.
        m_RiskParam_Default = new QvsdcRiskParam();
        m_RiskParam_Default.parser(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))).getHexValue());

        // Only slots whose tag is present are overwritten; a slot with no matching 5Fxx entry
        // keeps whatever the array held before.
        for (int i = 1; i <= mDrlParams.length; i++) {
            BerTlv mDrlTlv = mBerTlvs.find(new BerTag(new byte[]{(byte)0x5F,(byte)i}));
            if (mDrlTlv != null) {
                mDrlParams[i - 1] = new QvsdcDrlParam();
                mDrlParams[i - 1].parser(mDrlTlv.getHexValue());
            }
        }
    }

    public boolean isM_Support_Express() {
        return m_Support_Express;
    }

    public void setM_Support_Express(boolean m_Support_Express) {
        this.m_Support_Express = m_Support_Express;
    }

    public boolean isM_Support_Contactless() {
        return m_Support_Contactless;
    }

    public void setM_Support_Contactless(boolean m_Support_Contactless) {
        this.m_Support_Contactless = m_Support_Contactless;
    }

    public boolean isM_Offline_Only() {
        return m_Offline_Only;
    }

    public void setM_Offline_Only(boolean m_Offline_Only) {
        this.m_Offline_Only = m_Offline_Only;
    }

    public boolean isM_Online_Only() {
        return m_Online_Only;
    }

    public void setM_Online_Only(boolean m_Online_Only) {
        this.m_Online_Only = m_Online_Only;
    }

    public boolean isM_Support_Magstripe_Mode() {
        return m_Support_Magstripe_Mode;
    }

    public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
        this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
    }

    public boolean isM_Support_Emv_Mode() {
        return m_Support_Emv_Mode;
    }

    public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
        this.m_Support_Emv_Mode = m_Support_Emv_Mode;
    }

    public boolean isM_Support_Delayed_Authorisations() {
        return m_Support_Delayed_Authorisations;
    }

    public void setM_Support_Delayed_Authorisations(boolean m_Support_Delayed_Authorisations) {
        this.m_Support_Delayed_Authorisations = m_Support_Delayed_Authorisations;
    }

    public boolean isM_Support_Status_Check() {
        return m_Support_Status_Check;
    }

    public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
        this.m_Support_Status_Check = m_Support_Status_Check;
    }

    public boolean isM_Support_Online_PIN() {
        return m_Support_Online_PIN;
    }

    public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
        this.m_Support_Online_PIN = m_Support_Online_PIN;
    }

    public boolean isM_Support_Signature() {
        return m_Support_Signature;
    }

    public void setM_Support_Signature(boolean m_Support_Signature) {
        this.m_Support_Signature = m_Support_Signature;
    }

    public boolean isM_Support_Mobile_Cvm() {
        return m_Support_Mobile_Cvm;
    }

    public void setM_Support_Mobile_Cvm(boolean m_Support_Mobile_Cvm) {
        this.m_Support_Mobile_Cvm = m_Support_Mobile_Cvm;
    }

    public boolean isM_Support_Alternative_Interface() {
        return m_Support_Alternative_Interface;
    }

    public void setM_Support_Alternative_Interface(boolean m_Support_Alternative_Interface) {
        this.m_Support_Alternative_Interface = m_Support_Alternative_Interface;
    }

    public boolean isM_Support_ExceptionFile() {
        return m_Support_ExceptionFile;
    }

    public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
        this.m_Support_ExceptionFile = m_Support_ExceptionFile;
    }

    public boolean isM_Support_DRL() {
        return m_Support_DRL;
    }

    public void setM_Support_DRL(boolean m_Support_DRL) {
        this.m_Support_DRL = m_Support_DRL;
    }

    public QvsdcRiskParam getM_RiskParam_Default() {
        return m_RiskParam_Default;
    }

    public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
        this.m_RiskParam_Default = m_RiskParam_Default;
    }

    /**
     * Returns the live array, so changes to its elements show up in the next build.
     */
    public QvsdcDrlParam[] getmDrlParams() {
        return mDrlParams;
    }

    /**
     * The length of the replacement array sets how many 5Fxx tags build writes and parser looks
     * for.
     */
    public void setmDrlParams(QvsdcDrlParam[] mDrlParams) {
        this.mDrlParams = mDrlParams;
    }

    public boolean isM_Support_TerminalOfflineOnly() {
        return m_Support_TerminalOfflineOnly;
    }

    public void setM_Support_TerminalOfflineOnly(boolean m_Support_TerminalOfflineOnly) {
        this.m_Support_TerminalOfflineOnly = m_Support_TerminalOfflineOnly;
    }
}
