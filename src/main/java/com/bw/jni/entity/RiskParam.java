/*
 * Holds terminal risk-management settings, nine on/off switches and four amount limits, and
 * converts them to and from BER-TLV. build packs the switches into one value under 9F01, one byte
 * each, and writes the limits under 9F02 to 9F05. parser reads the same layout back from a hex
 * string. The switch order is fixed in build and repeated in parser, so both must change together.
 */
package com.bw.jni.entity;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;

/**
 * 用于描述风险参数
 *
 */
public class RiskParam implements Serializable {
    /**
     * Tag for the nine-byte switch block, not for a single flag.
     */
    private static final String TAG_RISK = "9F01";
    private static final String TAG_RISK_CONTACTLESS_TRANS_LIMIT = "9F02"; // 非接触交易限额
    private static final String TAG_RISK_CONTACTLESS_CVM_LIMIT = "9F03"; // 非接触强制CVM限额
    private static final String TAG_RISK_CONTACTLESS_FLOOR_LIMIT = "9F04"; // 非接触下的应用参数中，存在终端最低限额时，此标签的取值才有意义
    private static final String TAG_RISK_FLOOR_LIMIT = "9F05"; // 联机终端最低限额

    // 功能配置 ARRAY[9] 取值范围：0, 1(具体功能请参考实际应用)
    /**
     * 是否需要进行非接限额检查
     */
    private boolean m_ActiveCTLCheck;

    /**
     * 非接交易限额，在需要进行非接限额检查的前提下，当交易金额大于此项时，需执行联机交易
     */
    private int m_ContactlessTransLimit;

    /**
     * 是否需要进行非接CVM限额检查
     */
    private boolean m_ActiveCVMCheck;
    /**
     * 非接CVM限额，在需要进行非接CVM限额检查的前提下，当交易金额大于此项时，需输入密码
     */
    private int m_ContactlessCVMLimit;

    /**
     * 是否需要进行非接终端最低限额检查
     */
    private boolean m_ActiveCFLCheck;
    /**
     * 非接终端最低限额检查是否存在
     */
    private boolean m_ContactlessFloorLimitExist;
    /**
     * 非接终端最低限额，在对应的应用参数中，存在非接终端最低限额时，可执行本标签
     */
    private int m_ContactlessFloorLimit;
    /**
     * 联机终端最低限额
     */
    private int m_FloorLimit;
    /**
     * 是否需要进行终端行为分析（必须进行）
     */
    private boolean m_ActiveStatusCheck;
    /**
     * 联机终端行为分析通过与否 <br>
     * true：终端行为分析通过 <br>
     * false：终端行为分析不通过
     */
    private boolean m_StatusPath;

    /**
     * 是否进行金额为0检查
     **/
    private boolean m_ActiveZeroAmtCheck;

    /**
     * 0元检查通过是否联机发现：<br>
     * true：需要联机发现；<br>
     * false:不需要联机发现
     **/
    private boolean m_ZeroAmtPath;

    /**
     * 是否进行最低限额检查
     **/
    private boolean m_FloorLimitCheck;

    /**
     * Encodes one switch as a two-character hex byte, "01" for true and "00" for false, and
     * appends it to the running config string.
     */
    private void setConfig(boolean t, StringBuilder mConfig) {
        if (t) {
            mConfig.append("01");
        } else {
            mConfig.append("00");
        }
    }

    public RiskParam() {
        super();
    }

    public byte[] build() {
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        // Collects the nine switch bytes as hex text, which ends up 18 characters long, or 9
        // bytes.
        StringBuilder mConfigBuilder = new StringBuilder();

        // This order sets byte positions 0 to 8 of the 9F01 value and differs from the field
        // order. m_FloorLimitCheck is byte 4, between the contactless floor-limit-exists flag and
        // the status-check flag. For example, with only m_ActiveCTLCheck and m_ZeroAmtPath true
        // the text is "010000000000000001".
        setConfig(this.m_ActiveCTLCheck,mConfigBuilder);
        setConfig(this.m_ActiveCVMCheck,mConfigBuilder);
        setConfig(this.m_ActiveCFLCheck,mConfigBuilder);
        setConfig(this.m_ContactlessFloorLimitExist,mConfigBuilder);
        setConfig(this.m_FloorLimitCheck,mConfigBuilder);
        setConfig(this.m_ActiveStatusCheck,mConfigBuilder);
        setConfig(this.m_StatusPath,mConfigBuilder);
        setConfig(this.m_ActiveZeroAmtCheck,mConfigBuilder);
        setConfig(this.m_ZeroAmtPath ,mConfigBuilder);

        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RISK)),
                HexUtil.parseHex(mConfigBuilder.toString())));

        // The third argument is the byte length passed to addIntAsHex. It is the decimal digit
        // count rounded up to an even number and halved: 12345 has five digits and gets (5+1)/2 =
        // 3 bytes, while 100 gets 2. parser reads the hex text of each limit as a decimal number,
        // so the round trip depends on each limit being stored as its decimal digits, two per
        // byte.
        mBerTlvBuilder.addIntAsHex(new BerTag(HexUtil.parseHex(TAG_RISK_CONTACTLESS_TRANS_LIMIT)),
                this.m_ContactlessTransLimit, (String.valueOf(this.m_ContactlessTransLimit).length() + 1) / 2);

        mBerTlvBuilder.addIntAsHex(new BerTag(HexUtil.parseHex(TAG_RISK_CONTACTLESS_CVM_LIMIT)),
                this.m_ContactlessCVMLimit, (String.valueOf(this.m_ContactlessCVMLimit).length() + 1) / 2);

        mBerTlvBuilder.addIntAsHex(new BerTag(HexUtil.parseHex(TAG_RISK_CONTACTLESS_FLOOR_LIMIT)),
                this.m_ContactlessFloorLimit, (String.valueOf(this.m_ContactlessFloorLimit).length() + 1) / 2);

        // Zero has one digit, so a zero limit is still written with a length of 1 byte.
        mBerTlvBuilder.addIntAsHex(new BerTag(HexUtil.parseHex(TAG_RISK_FLOOR_LIMIT)),
                this.m_FloorLimit, (String.valueOf(this.m_FloorLimit).length() + 1) / 2);

        return mBerTlvBuilder.buildArray();

    }

    public void parser(String hex){
        BerTlvParser mParser = new BerTlvParser();
        // Input is decoded with HexUtil.parseHex, unlike the revocation and RuPay parsers, which
        // use BCDHelper.StrToBCD.
        BerTlvs mBerTlvs = mParser.parse(HexUtil.parseHex(hex));
        // 9F01 must be present, because find returns null otherwise and getBytesValue then throws
        // NullPointerException.
        byte[] mValue = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RISK))).getBytesValue();
        // The switch bytes are turned back into hex text so that each switch can be read as a
        // two-character slice.
        String mConfigValue = HexUtil.toHexString(mValue, 0, mValue.length);
        // start and end move a two-character window forward one byte per switch, in the same order
        // build writes them. The value must hold at least nine bytes or substring throws
        // StringIndexOutOfBoundsException, and any extra bytes are ignored.
        int end = 2;
        int start = 0;
        // Only the exact byte 01 counts as true; 00 and every other value read as false.
        this.m_ActiveCTLCheck = (mConfigValue.substring(start,end).equals("01"));
        end+=2;start+=2;
        this.m_ActiveCVMCheck = (mConfigValue.substring(start,end).equals("01"));
        end+=2;start+=2;
        this.m_ActiveCFLCheck = (mConfigValue.substring(start,end).equals("01"));
        end+=2;start+=2;
        this.m_ContactlessFloorLimitExist = (mConfigValue.substring(start,end).equals("01"));
        end+=2;start+=2;
        this.m_FloorLimitCheck = (mConfigValue.substring(start,end).equals("01"));
        end+=2;start+=2;
        this.m_ActiveStatusCheck = (mConfigValue.substring(start,end).equals("01"));
        end+=2;start+=2;
        this.m_StatusPath = (mConfigValue.substring(start,end).equals("01"));
        end+=2;start+=2;
        this.m_ActiveZeroAmtCheck = (mConfigValue.substring(start,end).equals("01"));
        end+=2;start+=2;
        this.m_ZeroAmtPath = (mConfigValue.substring(start,end).equals("01"));

        // Integer.parseInt reads the hex text of the value in base 10, so the bytes 01 23 45
        // become "012345" and then 12345. A value holding hex letters A to F throws
        // NumberFormatException, and a missing tag throws NullPointerException because find
        // returns null.
        this.m_ContactlessTransLimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
                TAG_RISK_CONTACTLESS_TRANS_LIMIT))).getHexValue());

        this.m_ContactlessCVMLimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
                TAG_RISK_CONTACTLESS_CVM_LIMIT))).getHexValue());

        this.m_ContactlessFloorLimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
                TAG_RISK_CONTACTLESS_FLOOR_LIMIT))).getHexValue());

        this.m_FloorLimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
                TAG_RISK_FLOOR_LIMIT))).getHexValue());
    }

    public boolean isM_ActiveCTLCheck() {
        return m_ActiveCTLCheck;
    }

    /**
     * 是否需要进行非接限额检查
     **/
    public void setM_ActiveCTLCheck(boolean m_ActiveCTLCheck) {
        this.m_ActiveCTLCheck = m_ActiveCTLCheck;
    }

    /**
     * Written by build under 9F02, with a byte length that depends on its decimal digit count.
     */
    public int getM_ContactlessTransLimit() {
        return m_ContactlessTransLimit;
    }

    /**
     * 非接交易限额，在需要进行非接限额检查的前提下，当交易金额大于此项时，需执行联机交易
     **/
    public void setM_ContactlessTransLimit(int m_ContactlessTransLimit) {
        this.m_ContactlessTransLimit = m_ContactlessTransLimit;
    }

    public boolean isM_ActiveCVMCheck() {
        return m_ActiveCVMCheck;
    }

    /**
     * 是否需要进行非接CVM限额检查
     **/
    public void setM_ActiveCVMCheck(boolean m_ActiveCVMCheck) {
        this.m_ActiveCVMCheck = m_ActiveCVMCheck;
    }

    public int getM_ContactlessCVMLimit() {
        return m_ContactlessCVMLimit;
    }

    /**
     * 非接CVM限额，在需要进行非接CVM限额检查的前提下，当交易金额大于此项时，需输入密码
     **/
    public void setM_ContactlessCVMLimit(int m_ContactlessCVMLimit) {
        this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
    }

    public boolean isM_ActiveCFLCheck() {
        return m_ActiveCFLCheck;
    }

    /**
     * 是否需要进行非接终端最低限额检查
     **/
    public void setM_ActiveCFLCheck(boolean m_ActiveCFLCheck) {
        this.m_ActiveCFLCheck = m_ActiveCFLCheck;
    }

    public boolean isM_ContactlessFloorLimitExist() {
        return m_ContactlessFloorLimitExist;
    }

    /**
     * 非接终端最低限额检查是否存在
     **/
    public void setM_ContactlessFloorLimitExist(
            boolean m_ContactlessFloorLimitExist) {
        this.m_ContactlessFloorLimitExist = m_ContactlessFloorLimitExist;
    }

    public int getM_ContactlessFloorLimit() {
        return m_ContactlessFloorLimit;
    }

    /**
     * 非接终端最低限额，在对应的应用参数中，存在非接终端最低限额时，可执行本标签
     **/
    public void setM_ContactlessFloorLimit(int m_ContactlessFloorLimit) {
        this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
    }

    /**
     * Written by build under 9F05 and read back from that tag by parser.
     */
    public int getM_FloorLimit() {
        return m_FloorLimit;
    }

    /**
     * 联机终端最低限额
     **/
    public void setM_FloorLimit(int m_FloorLimit) {
        this.m_FloorLimit = m_FloorLimit;
    }

    public boolean isM_ActiveStatusCheck() {
        return m_ActiveStatusCheck;
    }

    /**
     * 是否需要进行终端行为分析（必须进行）
     **/
    public void setM_ActiveStatusCheck(boolean m_ActiveStatusCheck) {
        this.m_ActiveStatusCheck = m_ActiveStatusCheck;
    }

    public boolean isM_StatusPath() {
        return m_StatusPath;
    }

    /**
     * 联机终端行为分析通过与否<br>
     * true：终端行为分析通过<br>
     * false：终端行为分析不通过<br>
     **/
    public void setM_StatusPath(boolean m_StatusPath) {
        this.m_StatusPath = m_StatusPath;
    }

    public boolean isM_ActiveZeroAmtCheck() {
        return m_ActiveZeroAmtCheck;
    }

    /**
     * 是否进行金额为0检查
     **/
    public void setM_ActiveZeroAmtCheck(boolean m_ActiveZeroAmtCheck) {
        this.m_ActiveZeroAmtCheck = m_ActiveZeroAmtCheck;
    }

    public boolean isM_ZeroAmtPath() {
        return m_ZeroAmtPath;
    }

    /**
     * 0元检查通过是否联机发现：<br>
     * true：需要联机发现；<br>
     * false:不需要联机发现
     **/
    public void setM_ZeroAmtPath(boolean m_ZeroAmtPath) {
        this.m_ZeroAmtPath = m_ZeroAmtPath;
    }

    /**
     * Carried as byte 4 of the 9F01 switch block, not in the position its declaration order
     * suggests.
     */
    public boolean isM_FloorLimitCheck() {
        return m_FloorLimitCheck;
    }

    /**
     * 是否进行最低限额检查
     **/
    public void setM_FloorLimitCheck(boolean m_FloorLimitCheck) {
        this.m_FloorLimitCheck = m_FloorLimitCheck;
    }

}
