/*
 * Converts a fixed set of contactless terminal settings to and from a BER-TLV byte string for a
 * kernel, through the IKernel build and parser pair. build packs thirteen boolean flags into one
 * value under 9F01, writes six long limits as decimal-digit values under 9F02 to 9F07, and adds a
 * raw 9F08 value when one is set. parser reads the same tags back into the same fields, so the
 * flag order in build and the slice order in parser must stay in step. The getters and setters
 * read and write those fields directly, and each build reflects whatever was last set or parsed.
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
 * Serializable with a fixed serialVersionUID, so a stored instance reloads into this field layout
 * whenever the fields change.
 */
public class MirParameter implements Serializable,IKernel{

    private static final long serialVersionUID = 1L;
    /**
     * Tag names are kept as hex text and turned into bytes by HexUtil.parseHex at each use; only
     * 9F01 carries the packed flags and only 9F08 carries bytes as given, while the rest carry
     * decimal limits.
     */
    private static final String TAG_QVSDC = "9F01";
    private static final String TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT = "9F02";
    private static final String TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT = "9F03";
    private static final String TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT = "9F04";
    private static final String TAG_QVSDC_RISK_FLOORLIMIT = "9F05";
    private static final String TAG_MIR_CONTACTLESSTRANSLIMIT_CVM = "9F06";
    private static final String TAG_MIR_TRANSACTIONRECOVERYLIMIT = "9F07";
    private static final String TAG_MIR_DATA_EXCHANGE = "9F08";


    /**
     * These defaults hold until parser or a setter replaces them; parser overwrites every flag
     * from 9F01, so the defaults matter only for an instance built before any parse.
     */
    private boolean                       m_Support_Contact = false;// Support Contact
    private boolean                       m_Offline_Only  = false;// Offline only device
    private boolean                       m_Support_Online_PIN = true;// Support Online PIN
    private boolean                       m_Support_Signature = true;     // Support Signature
    private boolean                       m_Support_CDCVM = true;
    private boolean                       m_Delayed_Authorization = false; //Support De-Lay Authorization
    private boolean                       m_Support_ExceptionFile = true; //TRUE-> SUPPORT EXCEPTION FILE
    private boolean                       m_Unable_Online  = false;
    private boolean m_ActiveCTLCheck;// Check contactless transaction limit
    private long m_ContactlessTransLimit_NoCvm;//9F02 // 接触器读卡机绕过cvm最高限制

    //9f06
    private long m_ContactlessTransLimit_Cvm;

    private boolean m_ActiveCVMCheck;// Check Contactless CVM Limit
    private long m_ContactlessCVMLimit;//9F03 // Contactless Term Transmoney which Need do Cvm


    private boolean m_ActiveCFLCheck;// 终端和Aid最低限额的检查.
    private boolean m_ContactlessFloorLimitExist;// 接触器终端最低限额是否存在
    /**
     * The only check flag that starts true, so a fresh instance sends "01" in the last slot of the
     * 9F01 block.
     */
    private boolean m_FloorlimitCheck=true;// 接触器终端最低限额检查
    private long m_ContactlessFloorLimit;//9F04 // 接触器终端最低限额
    private long m_FloorLimit;//9F05 // 终端最低限额

    private long m_TransactionRecoveryLimit;//9F07
    /**
     * Starts non-null, so build emits 9F08 on a fresh instance; passing null to the setter is the
     * only way to drop that tag from the output.
     */
    private byte[] m_DataExchange = BCDHelper.StrToBCD("5A");;//9F08


    /**
     * Each flag takes exactly two hex characters, so the block length is twice the number of calls
     * in build; adding or moving a call here needs the same change in parser's slice sequence.
     */
    private void setConfig(boolean b, StringBuilder configStr) {
        if (b) {
            configStr.append("01"); // 01 means true
        } else {
            configStr.append("00"); // 00 means false
        }
    }
    @Override
    public byte[] build() {
        // Tags are added in a fixed order: the flag block, then the six limits, then the optional
        // 9F08; buildArray returns them as one concatenated BER-TLV byte array.
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        StringBuilder mConfigStr = new StringBuilder();
        setConfig(m_Support_Contact, mConfigStr);
        setConfig(m_Offline_Only, mConfigStr);
        setConfig(m_Support_Online_PIN, mConfigStr);
        setConfig(m_Support_Signature, mConfigStr);
        setConfig(m_Support_CDCVM, mConfigStr);
        setConfig(m_Delayed_Authorization, mConfigStr);
        setConfig(m_Support_ExceptionFile, mConfigStr);
        setConfig(m_Unable_Online, mConfigStr);

        setConfig(m_ActiveCTLCheck, mConfigStr);
        setConfig(m_ActiveCVMCheck, mConfigStr);
        setConfig(m_ActiveCFLCheck, mConfigStr);
        setConfig(m_ContactlessFloorLimitExist, mConfigStr);
        setConfig(m_FloorlimitCheck, mConfigStr);
        // With the defaults the block text is "00000101010001000000000001" (13 flags, 26
        // characters), which StrToBCD turns into the 9F01 value.
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), BCDHelper.StrToBCD(mConfigStr.toString())));
        // Contactless Transaction Limit
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessTransLimit_NoCvm).toString())));//新ctls 标准10进制表示
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessCVMLimit).toString())));
        // Contactless Floor Limit
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT)),BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessFloorLimit).toString())));
        // Floor Limit
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_FloorLimit).toString())));

        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MIR_CONTACTLESSTRANSLIMIT_CVM)), BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessTransLimit_Cvm).toString())));

        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MIR_TRANSACTIONRECOVERYLIMIT)), BCDHelper.StrToBCD(new StringBuilder().append(m_TransactionRecoveryLimit).toString())));


        // Written only when non-null; the array is placed in the TLV as it stands, with no digit
        // conversion.
        if (m_DataExchange!=null) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MIR_DATA_EXCHANGE)), m_DataExchange));
        }
        byte[] result = mBerTlvBuilder.buildArray();
        // Logs the whole encoded result on every call, so the hex of all limits and flags appears
        // in the log.
        LogUtil.si(getClass(), "MirParameter:"+BCDHelper.bcdToString(result, 0, result.length));
        return result;
    }


    @Override
    public void  parser(String parameter){
        BerTlvParser mParser = new BerTlvParser();
        BerTlvs mBerTlvs=mParser.parse(BCDHelper.StrToBCD(parameter));
        // The 9F01 value is turned back into hex text; it needs at least 26 characters, or a later
        // substring throws StringIndexOutOfBoundsException.
        String configStr=BCDHelper.bcdToString(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue(),0,mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue().length);
        // i and count bound a two-character window that moves by 2 after each flag: [0,2), [2,4),
        // up to [24,26) for the thirteenth flag.
        int count=2;
        int i=0;
        // Only the exact text "01" reads as true; "00" or any other pair, such as "FF", reads as
        // false.
        this.m_Support_Contact=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_Offline_Only=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_Support_Online_PIN=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_Support_Signature=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_Support_CDCVM=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_Delayed_Authorization=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_Support_ExceptionFile=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_Unable_Online=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_ActiveCTLCheck=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_ActiveCVMCheck=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_ActiveCFLCheck=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_ContactlessFloorLimitExist=configStr.substring(i,count).equals("01");
        count+=2;
        i+=2;
        this.m_FloorlimitCheck=configStr.substring(i,count).equals("01");

        // The hex text of a BCD value is its decimal digits, so "012345" parses back to 12345;
        // Long.parseLong matches the long fields.
        this.m_ContactlessTransLimit_NoCvm=Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT))).getHexValue());
        this.m_ContactlessCVMLimit=Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT))).getHexValue());
        this.m_ContactlessFloorLimit=Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT))).getHexValue());
        this.m_FloorLimit=Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT))).getHexValue());
        this.m_ContactlessTransLimit_Cvm=Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_MIR_CONTACTLESSTRANSLIMIT_CVM))).getHexValue());
        this.m_TransactionRecoveryLimit=Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_MIR_TRANSACTIONRECOVERYLIMIT))).getHexValue());
        // When 9F08 is absent the field keeps its earlier value, so the non-null default survives
        // a parse of data without that tag.
        if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_MIR_DATA_EXCHANGE)))!=null) {
            this.m_DataExchange=mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_MIR_DATA_EXCHANGE))).getBytesValue();
        }
    }

    public boolean isM_Support_Contact() {
        return m_Support_Contact;
    }

    /**
     * The parameter name differs from the field, but the value goes into m_Support_Contact.
     */
    public void setM_Support_Contact(boolean m_Support_Contactless) {
        this.m_Support_Contact = m_Support_Contactless;
    }

    public boolean isM_Offline_Only() {
        return m_Offline_Only;
    }

    public void setM_Offline_Only(boolean m_Offline_Only) {
        this.m_Offline_Only = m_Offline_Only;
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

    public boolean isM_Support_CDCVM() {
        return m_Support_CDCVM;
    }

    public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
        this.m_Support_CDCVM = m_Support_CDCVM;
    }

    public boolean isM_Delayed_Authorization() {
        return m_Delayed_Authorization;
    }

    public void setM_Delayed_Authorization(boolean m_Delayed_Authorization) {
        this.m_Delayed_Authorization = m_Delayed_Authorization;
    }

    public boolean isM_Support_ExceptionFile() {
        return m_Support_ExceptionFile;
    }

    public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
        this.m_Support_ExceptionFile = m_Support_ExceptionFile;
    }

    public boolean isM_Unable_Online() {
        return m_Unable_Online;
    }

    public void setM_Unable_Online(boolean m_Unable_Online) {
        this.m_Unable_Online = m_Unable_Online;
    }

    public boolean isM_ActiveCTLCheck() {
        return m_ActiveCTLCheck;
    }

    public void setM_ActiveCTLCheck(boolean m_ActiveCTLCheck) {
        this.m_ActiveCTLCheck = m_ActiveCTLCheck;
    }

    public long getM_ContactlessTransLimit_NoCvm() {
        return m_ContactlessTransLimit_NoCvm;
    }

    public void setM_ContactlessTransLimit_NoCvm(long m_ContactlessTransLimit_NoCvm) {
        this.m_ContactlessTransLimit_NoCvm = m_ContactlessTransLimit_NoCvm;
    }

    public long getM_ContactlessTransLimit_Cvm() {
        return m_ContactlessTransLimit_Cvm;
    }

    public void setM_ContactlessTransLimit_Cvm(long m_ContactlessTransLimit_Cvm) {
        this.m_ContactlessTransLimit_Cvm = m_ContactlessTransLimit_Cvm;
    }

    public boolean isM_ActiveCVMCheck() {
        return m_ActiveCVMCheck;
    }

    public void setM_ActiveCVMCheck(boolean m_ActiveCVMCheck) {
        this.m_ActiveCVMCheck = m_ActiveCVMCheck;
    }

    public long getM_ContactlessCVMLimit() {
        return m_ContactlessCVMLimit;
    }

    public void setM_ContactlessCVMLimit(long m_ContactlessCVMLimit) {
        this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
    }

    public boolean isM_ActiveCFLCheck() {
        return m_ActiveCFLCheck;
    }

    public void setM_ActiveCFLCheck(boolean m_ActiveCFLCheck) {
        this.m_ActiveCFLCheck = m_ActiveCFLCheck;
    }

    public boolean isM_ContactlessFloorLimitExist() {
        return m_ContactlessFloorLimitExist;
    }

    public void setM_ContactlessFloorLimitExist(boolean m_ContactlessFloorLimitExist) {
        this.m_ContactlessFloorLimitExist = m_ContactlessFloorLimitExist;
    }

    public boolean isM_FloorlimitCheck() {
        return m_FloorlimitCheck;
    }

    public void setM_FloorlimitCheck(boolean m_FloorlimitCheck) {
        this.m_FloorlimitCheck = m_FloorlimitCheck;
    }

    public long getM_ContactlessFloorLimit() {
        return m_ContactlessFloorLimit;
    }

    public void setM_ContactlessFloorLimit(long m_ContactlessFloorLimit) {
        this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
    }

    public long getM_FloorLimit() {
        return m_FloorLimit;
    }

    public void setM_FloorLimit(long m_FloorLimit) {
        this.m_FloorLimit = m_FloorLimit;
    }

    public long getM_TransactionRecoveryLimit() {
        return m_TransactionRecoveryLimit;
    }

    public void setM_TransactionRecoveryLimit(long m_TransactionRecoveryLimit) {
        this.m_TransactionRecoveryLimit = m_TransactionRecoveryLimit;
    }

    public byte[] getM_DataExchange() {
        return m_DataExchange;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show up in the next
     * build.
     */
    public void setM_DataExchange(byte[] m_DataExchange) {
        this.m_DataExchange = m_DataExchange;
    }

}
