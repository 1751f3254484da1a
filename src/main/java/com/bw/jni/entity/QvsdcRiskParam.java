/*
 * Holds one contactless risk set of nine check or path flags and four amount limits, and encodes
 * it as BER-TLV: the flags as "01"/"00" pairs under 9F01, and each limit as its decimal digits
 * under 9F02 to 9F05. QvsdcParameter stores four such encodings inside its own stream and hands
 * each value back to parser. parser reads the fields in the same positional order that build
 * writes them.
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
 * QVSDC 风控参数
 */
public class QvsdcRiskParam implements Serializable {

    /**
     * These tags are local to this stream; the enclosing QvsdcParameter stream reuses the same
     * numbers at its own level.
     */
    private static final String TAG_QVSDC_RISK = "9F01";
    private static final String TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT = "9F02";
    private static final String TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT = "9F03";
    private static final String TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT = "9F04";
    private static final String TAG_QVSDC_RISK_FLOORLIMIT = "9F05";
    //是否需要检查交易限额
    private boolean m_ActiveCTLCheck;
    //非接触交易限额
    private long m_ContactlessTransLimit;
    //是否需要进行CVM验证
    private boolean m_ActiveCVMCheck;
    //非接触交易最大CVM限制
    private long m_ContactlessCVMLimit;
    //是否需要检查非接触脱机最低限额
    private boolean m_ActiveCFLCheck;
    //非接触脱机最低限额是否存在
    private boolean m_ContactlessFloorLimitExist;
    //是否需要检查最低限额
    private boolean m_FloorlimitCheck = true;
    //非接触脱机最低限额
    private long m_ContactlessFloorLimit;
    //终端脱机最低限额
    private long m_FloorLimit;
    //是否启用卡片应用状态检查
    private boolean m_ActiveStatusCheck;
    //卡片应用状态检查路径
    private boolean m_ActiveStatusPath;
    //是否启用 ZeroAmount 检查
    private boolean m_ActiveZeroAmtCheck;
    //ZeroAmount 检查路径
    private boolean m_ZeroAmtPath;

    /**
     * Two characters per flag, so nine flags give an 18-character string that parser can slice at
     * fixed offsets.
     */
    private void setConfig(boolean option, StringBuilder config) {
        if (option) {
            config.append("01");
        } else {
            config.append("00");
        }
    }

    /**
     * Encodes the flags first and then the four limits. With the defaults (every flag false except
     * m_FloorlimitCheck, every limit 0), the flag string is "000000000100000000".
     */
    public byte[] build() {
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        StringBuilder mConfigStr = new StringBuilder();
        setConfig(m_ActiveCTLCheck, mConfigStr);
        setConfig(m_ActiveCVMCheck, mConfigStr);
        setConfig(m_ActiveCFLCheck, mConfigStr);
        setConfig(m_ContactlessFloorLimitExist, mConfigStr);
        setConfig(m_FloorlimitCheck, mConfigStr);
        setConfig(m_ActiveStatusCheck, mConfigStr);
        setConfig(m_ActiveStatusPath, mConfigStr);
        setConfig(m_ActiveZeroAmtCheck, mConfigStr);
        setConfig(m_ZeroAmtPath, mConfigStr);
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK)),
                BCDHelper.StrToBCD(mConfigStr.toString())));
        // Each limit is written as the decimal text of the long (10000 becomes "10000") before
        // BCDHelper.StrToBCD turns it into bytes.
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT)),
                BCDHelper.StrToBCD(new StringBuilder(String.valueOf(m_ContactlessTransLimit)).toString())));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT)),
                BCDHelper.StrToBCD(new StringBuilder(String.valueOf(m_ContactlessCVMLimit)).toString())));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT)),
                BCDHelper.StrToBCD(new StringBuilder(String.valueOf(m_ContactlessFloorLimit)).toString())));
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT)),
                BCDHelper.StrToBCD(new StringBuilder(String.valueOf(m_FloorLimit)).toString())));
        byte[] data = mBerTlvBuilder.buildArray();
        // Logs this set's encoding; the enclosing build logs too, so one QvsdcParameter build
        // writes at least five log lines.
        LogUtil.si(getClass(), "" + BCDHelper.bcdToString(data, 0, data.length));
        return data;
    }

    /**
     * Refills every field from a string in build's layout. All five tags must be present, since
     * each find result is used without a null check.
     */
    public void parser(String data) {
        BerTlvParser mParser = new BerTlvParser();
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(data));
        byte[] temb = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK))).getBytesValue();
        // Flags are taken as two-character slices compared with "01"; the string must hold at
        // least 18 characters, or substring throws StringIndexOutOfBoundsException.
        String configStr = BCDHelper.bcdToString(temb, 0, temb.length);
        int tmpend = 2;
        int tmpStart = 0;
        m_ActiveCTLCheck = configStr.substring(tmpStart, tmpend).equals("01");
        tmpend += 2;
        tmpStart += 2;
        m_ActiveCVMCheck = configStr.substring(tmpStart, tmpend).equals("01");
        tmpend += 2;
        tmpStart += 2;
        m_ActiveCFLCheck = configStr.substring(tmpStart, tmpend).equals("01");
        tmpend += 2;
        tmpStart += 2;
        m_ContactlessFloorLimitExist = configStr.substring(tmpStart, tmpend).equals("01");
        tmpend += 2;
        tmpStart += 2;
        // This fifth pair overwrites the default true of m_FloorlimitCheck, so a parsed "00" turns
        // it off.
        m_FloorlimitCheck = configStr.substring(tmpStart, tmpend).equals("01");
        tmpend += 2;
        tmpStart += 2;
        m_ActiveStatusCheck = configStr.substring(tmpStart, tmpend).equals("01");
        tmpend += 2;
        tmpStart += 2;
        m_ActiveStatusPath = configStr.substring(tmpStart, tmpend).equals("01");
        tmpend += 2;
        tmpStart += 2;
        m_ActiveZeroAmtCheck = configStr.substring(tmpStart, tmpend).equals("01");
        tmpend += 2;
        tmpStart += 2;
        m_ZeroAmtPath = configStr.substring(tmpStart, tmpend).equals("01");
        // The hex text of each limit's value bytes is parsed as a base-10 long, so it must contain
        // only decimal digits, or Long.parseLong throws NumberFormatException.
        m_ContactlessTransLimit = Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT))).getHexValue());
        m_ContactlessCVMLimit = Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT))).getHexValue());
        m_ContactlessFloorLimit = Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT))).getHexValue());
        m_FloorLimit = Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT))).getHexValue());
    }

    public boolean isM_ActiveCTLCheck() {
        return m_ActiveCTLCheck;
    }

    public void setM_ActiveCTLCheck(boolean active_CTL_Check) {
        m_ActiveCTLCheck = active_CTL_Check;
    }

    public long getM_ContactlessTransLimit() {
        return m_ContactlessTransLimit;
    }

    public void setM_ContactlessTransLimit(long contactless_Trans_Limit) {
        m_ContactlessTransLimit = contactless_Trans_Limit;
    }

    public boolean isM_ActiveCVMCheck() {
        return m_ActiveCVMCheck;
    }

    public void setM_ActiveCVMCheck(boolean active_CVM_Check) {
        m_ActiveCVMCheck = active_CVM_Check;
    }

    public long getM_ContactlessCVMLimit() {
        return m_ContactlessCVMLimit;
    }

    public void setM_ContactlessCVMLimit(long contactless_CVM_Limit) {
        m_ContactlessCVMLimit = contactless_CVM_Limit;
    }

    public boolean isM_ActiveCFLCheck() {
        return m_ActiveCFLCheck;
    }

    public void setM_ActiveCFLCheck(boolean active_CFL_Check) {
        m_ActiveCFLCheck = active_CFL_Check;
    }

    public boolean isM_ContactlessFloorLimitExist() {
        return m_ContactlessFloorLimitExist;
    }

    public void setM_ContactlessFloorLimitExist(boolean contactless_Floor_Limit_Exist) {
        m_ContactlessFloorLimitExist = contactless_Floor_Limit_Exist;
    }

    public long getM_ContactlessFloorLimit() {
        return m_ContactlessFloorLimit;
    }

    public void setM_ContactlessFloorLimit(long contactless_Floor_Limit) {
        m_ContactlessFloorLimit = contactless_Floor_Limit;
    }

    public long getM_FloorLimit() {
        return m_FloorLimit;
    }

    public void setM_FloorLimit(long floor_Limit) {
        m_FloorLimit = floor_Limit;
    }

    public boolean isM_ActiveStatusCheck() {
        return m_ActiveStatusCheck;
    }

    public void setM_ActiveStatusCheck(boolean active_Status_Check) {
        m_ActiveStatusCheck = active_Status_Check;
    }

    public boolean isM_ActiveStatusPath() {
        return m_ActiveStatusPath;
    }

    public void setM_ActiveStatusPath(boolean active_Status_Path) {
        this.m_ActiveStatusPath = active_Status_Path;
    }

    public boolean isM_ActiveZeroAmtCheck() {
        return m_ActiveZeroAmtCheck;
    }

    public void setM_ActiveZeroAmtCheck(boolean active_Zero_Amt_Check) {
        m_ActiveZeroAmtCheck = active_Zero_Amt_Check;
    }

    public boolean isM_ZeroAmtPath() {
        return m_ZeroAmtPath;
    }

    public void setM_ZeroAmtPath(boolean zero_Amt_Path) {
        m_ZeroAmtPath = zero_Amt_Path;
    }

    /**
     * m_FloorlimitCheck is the only flag that starts true, and it is the fifth pair in the flag
     * string.
     */
    public boolean isM_FloorlimitCheck() {
        return m_FloorlimitCheck;
    }

    public void setM_FloorlimitCheck(boolean floorlimit_Check) {
        m_FloorlimitCheck = floorlimit_Check;
    }


}
