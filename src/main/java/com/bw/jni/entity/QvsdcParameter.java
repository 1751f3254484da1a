/*
 * Holds the qVSDC kernel configuration and converts it to and from one BER-TLV byte stream:
 * nineteen on/off options, four QvsdcRiskParam sets, and an array of up to sixteen QvsdcDrlParam
 * entries. build writes the options as a run of "01"/"00" pairs under tag 9F01. It embeds the
 * default, cash, cashback and purchase risk sets' own encodings under 9F02 to 9F05, then appends
 * each non-null DRL entry under 5F01 onward. parser takes a string in the same layout and refills
 * every field, replacing the risk and DRL objects. Options are identified only by position, so
 * build and parser must keep the same order.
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
 * 顶级结构体
 */
public class QvsdcParameter implements Serializable, IKernel {

    private static final long serialVersionUID = 1L;
    /**
     * Outer tag for the option pairs. The risk sets sit as plain values under 9F02 to 9F05 and are
     * decoded by QvsdcRiskParam on their own, so its reuse of the same tag numbers stays at a
     * separate level.
     */
    private static final String TAG_QVSDC = "9F01";
    private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";
    private static final String TAG_QVSDC_RISK_CASH = "9F03";
    private static final String TAG_QVSDC_RISK_CASHBACK = "9F04";
    private static final String TAG_QVSDC_RISK_PURCHASE = "9F05";
    private static final String TAG_QVSDC_DRL = "5F01";
    //是否支持 qVsdc
    private boolean m_Support_QVSDC = true;
    //是否支持接触
    private boolean m_Support_Contact = true;
    // 属性：缺省为脱机+在线
    private boolean m_Offline_Only = false;
    // 属性：缺省为脱机+在线
    private boolean m_Online_Only = false;
    //是否支持联机密码验证
    private boolean m_Support_Online_PIN = true;
    //是否支持签名
    private boolean m_Support_Signature = true;
    //是否支持联机动态数据认证
    private boolean m_Support_Online_ODA = false;
    //是否支持 Maginstripe Mode
    private boolean m_Support_MSD = false;
    //是否支持 Script update
    private boolean m_Support_IssuerScriptUpdate = true;
    //是否支持消费者设备持卡人验证(CDCVM)
    private boolean m_Support_CDCVM = true;
    //是否使能 Exception file check(黑名单)
    private boolean m_Support_ExceptionFile = true;
    //是否支持取现交易
    private boolean m_Support_CASH = true;
    //是否支持返现交易
    private boolean m_Support_CASHBACK = true;
    //是否支持退货交易
    private boolean m_Support_REFUND = true;
    //是否使能 DRL(动态限制)
    private boolean m_Support_DRL = false;
    //是否支持返现交易处理限制
    private boolean m_Support_ProcRestriction_CASHBACK = false;
    //是否支持取现交易处理限制
    private boolean m_Support_ProcRestriction_CASH = false;
    //是否支持快速动态数据认证
    private boolean m_Support_FDDA = true;
    //是否支持静态数据认证
    private boolean m_Support_SDA = true;
    //基本配置参数缺省值
    private QvsdcRiskParam m_RiskParam_Default = new QvsdcRiskParam();

    // 基本配置参数-类型相关参数
    private QvsdcRiskParam m_RiskParam_Cash = new QvsdcRiskParam();

    // 基本配置参数-类型相关参数
    private QvsdcRiskParam m_RiskParam_Cashback = new QvsdcRiskParam();

    // 基本配置参数-类型相关参数
    private QvsdcRiskParam m_RiskParam_Purchase = new QvsdcRiskParam();

    // 缺省16个元素的数组
    private QvsdcDrlParam[] mDrlParams = new QvsdcDrlParam[16];

    /**
     * Appends "01" for true and "00" for false, so each option takes exactly two characters of the
     * config string; parser slices at that fixed width.
     */
    private void setConfig(boolean option, StringBuilder config) {
        if (option) {
            config.append("01");
        } else {
            config.append("00");
        }
    }

    /**
     * Encodes the whole configuration in a fixed order. Each nested risk set is built, and logs
     * its own output, as it is added. The DRL array's length, not a fixed count, decides how many
     * 5F tags are tried.
     */
    @Override
    public byte[] build() {
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        StringBuilder mConfigStr = new StringBuilder();
        // Nineteen pairs are written in this order, giving a 38-character string; with the
        // defaults it starts "0101000001010000". parser always reads the first seventeen and reads
        // the last two (FDDA, SDA) only when the string is long enough.
        setConfig(m_Support_QVSDC, mConfigStr);
        setConfig(m_Support_Contact, mConfigStr);
        setConfig(m_Offline_Only, mConfigStr);
        setConfig(m_Online_Only, mConfigStr);
        setConfig(m_Support_Online_PIN, mConfigStr);
        setConfig(m_Support_Signature, mConfigStr);
        setConfig(m_Support_Online_ODA, mConfigStr);
        setConfig(m_Support_MSD, mConfigStr);
        setConfig(m_Support_IssuerScriptUpdate, mConfigStr);
        setConfig(m_Support_CDCVM, mConfigStr);
        setConfig(m_Support_ExceptionFile, mConfigStr);
        setConfig(m_Support_CASH, mConfigStr);
        setConfig(m_Support_CASHBACK, mConfigStr);
        setConfig(m_Support_REFUND, mConfigStr);
        setConfig(m_Support_DRL, mConfigStr);
        // The CASH restriction is written before CASHBACK, the reverse of the field declaration
        // order; parser reads them in this same order.
        setConfig(m_Support_ProcRestriction_CASH, mConfigStr);
        setConfig(m_Support_ProcRestriction_CASHBACK, mConfigStr);
        setConfig(m_Support_FDDA, mConfigStr);
        setConfig(m_Support_SDA, mConfigStr);
        mBerTlvBuilder.addBerTlv(new BerTlv(
                new BerTag(HexUtil.parseHex(TAG_QVSDC)),
                BCDHelper.StrToBCD(mConfigStr.toString())));
        mBerTlvBuilder.addBerTlv(new BerTlv(
                new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)),
                m_RiskParam_Default.build()));
        mBerTlvBuilder.addBerTlv(new BerTlv(
                new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CASH)),
                m_RiskParam_Cash.build()));
        mBerTlvBuilder.addBerTlv(new BerTlv(
                new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CASHBACK)),
                m_RiskParam_Cashback.build()));
        mBerTlvBuilder.addBerTlv(new BerTlv(
                new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_PURCHASE)),
                m_RiskParam_Purchase.build()));
        // Slot i-1 goes under the two-byte tag 5F followed by i, so slot 0 is 5F01 and slot 15 is
        // 5F10; null slots are skipped rather than written empty.
        for (int i = 1; i <= mDrlParams.length; i++) {
            if (mDrlParams[i - 1] != null)
                mBerTlvBuilder.addBerTlv(new BerTlv(
                        new BerTag(new byte[]{(byte)0x5F,(byte)i}),
                        mDrlParams[i - 1].build()));
        }
        byte[] data = mBerTlvBuilder.buildArray();
        // Logs the full encoded stream as text via BCDHelper.bcdToString before returning it.
        LogUtil.si(getClass(), "" + BCDHelper.bcdToString(data, 0, data.length));
        return data;
    }

    /**
     * Rebuilds every field from a string in the layout build produces; the string is turned into
     * bytes by BCDHelper.StrToBCD and then parsed as BER-TLV.
     */
    @Override
    public void parser(String data) {
        BerTlvParser mParser = new BerTlvParser();
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(data));
        // The 9F01 element must be present, because find returns null for a missing tag and the
        // value is read straight from the result.
        byte[] temb = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue();

        // Each option is read as a two-character slice compared with "01", so any other pair, such
        // as "00" or "FF", gives false.
        String configStr = BCDHelper.bcdToString(temb, 0, temb.length);
        // tempstart and tmpend advance together by two, so each slice covers one option; after the
        // seventeenth (ProcRestriction_CASHBACK), tmpend is 34.
        int tmpend = 2;
        int tempstart = 0;
        m_Support_QVSDC = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_Contact = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Offline_Only = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Online_Only = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_Online_PIN = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_Signature = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_Online_ODA = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_MSD = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_IssuerScriptUpdate = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_CDCVM = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_ExceptionFile = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_CASH = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_CASHBACK = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_REFUND = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_DRL = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_ProcRestriction_CASH = configStr.substring(tempstart, tmpend).equals("01");
        tmpend += 2;
        tempstart += 2;
        m_Support_ProcRestriction_CASHBACK = configStr.substring(tempstart, tmpend).equals("01");
        // FDDA/SDA 标志只在配置串足够长时存在
        if (configStr.length() > tmpend) {
            // The length check compares against 34, the end of the seventeenth pair. A
            // 38-character string from build yields FDDA at 34..36 and SDA at 36..38. A
            // 34-character string leaves both flags at their current values, which are true for a
            // new object.
            tmpend += 2;
            tempstart += 2;
            m_Support_FDDA = configStr.substring(tempstart, tmpend).equals("01");
            tmpend += 2;
            tempstart += 2;
            m_Support_SDA = configStr.substring(tempstart, tmpend).equals("01");
        }
        // Each risk set is replaced by a fresh object before parsing, so a QvsdcRiskParam obtained
        // earlier through a getter is not updated. Tags 9F02 to 9F05 must each be present, for the
        // same reason as 9F01.
        m_RiskParam_Default = new QvsdcRiskParam();
        m_RiskParam_Default.parser(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))).getHexValue());
        m_RiskParam_Cash = new QvsdcRiskParam();
        m_RiskParam_Cash.parser(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CASH))).getHexValue());
        m_RiskParam_Cashback = new QvsdcRiskParam();
        m_RiskParam_Cashback.parser(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CASHBACK))).getHexValue());
        m_RiskParam_Purchase = new QvsdcRiskParam();
        m_RiskParam_Purchase.parser(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_PURCHASE))).getHexValue());
        // Looks up 5F01 onward for each slot of the current array, which may have been replaced
        // through setDrlParams.
        for (int i = 1; i <= mDrlParams.length; i++) {
            BerTlv tempTLV = mBerTlvs.find(new BerTag(new byte[]{(byte)0x5F,(byte)i}));
            if (tempTLV != null) {
                mDrlParams[i - 1] = new QvsdcDrlParam();
                mDrlParams[i - 1].parser(tempTLV.getHexValue());
            } else {
                // A missing tag still fills the slot with a new default QvsdcDrlParam. After
                // parser, no slot is null, so a later build writes every slot, including ones
                // absent from the input.
                mDrlParams[i - 1] = new QvsdcDrlParam();
            }
        }
    }

    public boolean isM_Support_QVSDC() {
        return m_Support_QVSDC;
    }

    public void setM_Support_QVSDC(boolean support_QVSDC) {
        m_Support_QVSDC = support_QVSDC;
    }

    public boolean isM_Support_Contact() {
        return m_Support_Contact;
    }

    public void setM_Support_Contact(boolean support_Contact) {
        m_Support_Contact = support_Contact;
    }

    public boolean isM_Offline_Only() {
        return m_Offline_Only;
    }

    public void setM_Offline_Only(boolean offline_Only) {
        m_Offline_Only = offline_Only;
    }

    public boolean isM_Online_Only() {
        return m_Online_Only;
    }

    public void setM_Online_Only(boolean online_Only) {
        m_Online_Only = online_Only;
    }

    public boolean isM_Support_Online_PIN() {
        return m_Support_Online_PIN;
    }

    public void setM_Support_Online_PIN(boolean support_Online_PIN) {
        m_Support_Online_PIN = support_Online_PIN;
    }

    public boolean isM_Support_Signature() {
        return m_Support_Signature;
    }

    public void setM_Support_Signature(boolean support_Signature) {
        m_Support_Signature = support_Signature;
    }

    public boolean isM_Support_Online_ODA() {
        return m_Support_Online_ODA;
    }

    public void setM_Support_Online_ODA(boolean support_Online_ODA) {
        m_Support_Online_ODA = support_Online_ODA;
    }

    public boolean isM_Support_MSD() {
        return m_Support_MSD;
    }

    public void setM_Support_MSD(boolean support_MSD) {
        m_Support_MSD = support_MSD;
    }

    public boolean isM_Support_IssuerScriptUpdate() {
        return m_Support_IssuerScriptUpdate;
    }

    public void setM_Support_IssuerScriptUpdate(boolean support_IssuerScriptUpdate) {
        m_Support_IssuerScriptUpdate = support_IssuerScriptUpdate;
    }

    public boolean isM_Support_CDCVM() {
        return m_Support_CDCVM;
    }

    public void setM_Support_CDCVM(boolean support_CDCVM) {
        m_Support_CDCVM = support_CDCVM;
    }

    public boolean isM_Support_ExceptionFile() {
        return m_Support_ExceptionFile;
    }

    public void setM_Support_ExceptionFile(boolean support_ExceptionFile) {
        m_Support_ExceptionFile = support_ExceptionFile;
    }

    public boolean isM_Support_CASH() {
        return m_Support_CASH;
    }

    public void setM_Support_CASH(boolean support_CASH) {
        m_Support_CASH = support_CASH;
    }

    public boolean isM_Support_CASHBACK() {
        return m_Support_CASHBACK;
    }

    public void setM_Support_CASHBACK(boolean support_CASHBACK) {
        m_Support_CASHBACK = support_CASHBACK;
    }

    public boolean isM_Support_REFUND() {
        return m_Support_REFUND;
    }

    public void setM_Support_REFUND(boolean support_REFUND) {
        m_Support_REFUND = support_REFUND;
    }

    public boolean isM_Support_DRL() {
        return m_Support_DRL;
    }

    public void setM_Support_DRL(boolean support_DRL) {
        m_Support_DRL = support_DRL;
    }

    /**
     * Returns the live object, so changes made to it show up in the next build.
     */
    public QvsdcRiskParam getM_RiskParam_Default() {
        return m_RiskParam_Default;
    }

    public void setM_RiskParam_Default(QvsdcRiskParam riskParam_Default) {
        m_RiskParam_Default = riskParam_Default;
    }

    public QvsdcRiskParam getM_RiskParam_Cash() {
        return m_RiskParam_Cash;
    }

    public void setM_RiskParam_Cash(QvsdcRiskParam riskParam_Cash) {
        m_RiskParam_Cash = riskParam_Cash;
    }

    public QvsdcRiskParam getM_RiskParam_Cashback() {
        return m_RiskParam_Cashback;
    }

    public void setM_RiskParam_Cashback(QvsdcRiskParam riskParam_Cashback) {
        m_RiskParam_Cashback = riskParam_Cashback;
    }

    public QvsdcRiskParam getM_RiskParam_Purchase() {
        return m_RiskParam_Purchase;
    }

    public void setM_RiskParam_Purchase(QvsdcRiskParam riskParam_Purchase) {
        m_RiskParam_Purchase = riskParam_Purchase;
    }

    public boolean isM_Support_ProcRestriction_CASHBACK() {
        return m_Support_ProcRestriction_CASHBACK;
    }

    public void setM_Support_ProcRestriction_CASHBACK(boolean support_ProcRestriction_CASHBACK) {
        m_Support_ProcRestriction_CASHBACK = support_ProcRestriction_CASHBACK;
    }

    public boolean isM_Support_ProcRestriction_CASH() {
        return m_Support_ProcRestriction_CASH;
    }

    public void setM_Support_ProcRestriction_CASH(boolean support_ProcRestriction_CASH) {
        m_Support_ProcRestriction_CASH = support_ProcRestriction_CASH;
    }

    public boolean isM_Support_FDDA() {
        return m_Support_FDDA;
    }

    public void setM_Support_FDDA(boolean support_FDDA) {
        m_Support_FDDA = support_FDDA;
    }

    public boolean isM_Support_SDA() {
        return m_Support_SDA;
    }

    public void setM_Support_SDA(boolean support_SDA) {
        m_Support_SDA = support_SDA;
    }

    /**
     * Returns the array itself, so writing a slot changes what build emits under the matching 5F
     * tag.
     */
    public QvsdcDrlParam[] getDrlParams() {
        return mDrlParams;
    }

    /**
     * The new array's length sets how many 5F tags build and parser handle; it must not be null,
     * since both methods read its length.
     */
    public void setDrlParams(QvsdcDrlParam[] drlParams) {
        mDrlParams = drlParams;
    }
}
