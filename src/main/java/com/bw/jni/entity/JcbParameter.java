/*
 * Holds the JCB contactless kernel settings and converts them to and from a BER-TLV byte block.
 * The block has fifteen boolean flags packed one byte each under tag 9F01, an optional risk block
 * under 9F02, an optional on-device risk block under 9F07, and raw transit bytes under 5F01 and
 * 5F02. build() emits these in that order and delegates the two nested blocks to their own
 * build(). parser(String) takes the hex text of such a block, fills the fields back, and hands the
 * nested blocks' hex values to their own parser. The inner RiskOnDeviceParam follows the same
 * build/parse pattern for its own two tags.
 */
package com.bw.jni.entity;

import com.tormerix.log.LogUtil;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;

/**
 * Implements the IKernel build/parser pair with one shared tag layout, so a parsed block rebuilds
 * to the same tags, except that parser always creates both nested risk objects.
 */
public class JcbParameter implements Serializable,IKernel {
    private static final long serialVersionUID = 1L;

    //9F01
    private boolean supportSignature;
    private boolean supportOnlinePIN;
    private boolean supportCDCVM;
    private boolean transitReader;
    private boolean supportEmvContact;
    private boolean supportContactOfflinePIN;
    private boolean supportIssuerUpdate;
    private boolean supportStatusCheck;
    private boolean supportOfflineDataAuth;
    private boolean supportExceptionFile;
    private boolean supportRandomTransSelect;
    private boolean supportMagStripeMode;
    private boolean supportEmvMode;
    private boolean supportLegacyMode;
    private boolean offlineOnly;

    //9F02
    private RiskParam riskParam;

    //5F01: JCB_TRANSIT_AGENT_ID
    private byte[] transitAgentID;

    //5F02: JCB_TRANSIT_RELATED_DATA
    private byte[] transitRelatedData;

    //9F07
    private RiskOnDeviceParam riskOnDeviceParam;

    /**
     * Tags are kept as hex text and turned into bytes with HexUtil.parseHex at each use;
     * RiskOnDeviceParam reuses 9F01 and 9F02 with other meanings, which works because each block
     * is parsed on its own.
     */
    private static final String TAG_CONTACTLESS = "9F01";
    private static final String TAG_CONTACTLESS_RISK = "9F02";
    private static final String TAG_CONTACTLESS_RISK_ON_DEVICE = "9F07";

    private static final String TAG_JCB_TRANSIT_AGENT_ID = "5F01";
    private static final String TAG_JCB_TRANSIT_RELATED_DATA = "5F02";

    /**
     * Appends one byte's worth of hex text per flag: true gives "01" and false gives "00", so
     * flags true, false yield "0100" (bytes 01 00); the order of calls in build fixes each flag's
     * byte position.
     */
    private void SetConfig(boolean is, StringBuilder config) {
        if (is)
            config.append("01");
        else
            config.append("00");
    }

    @Override
    public byte[] build() {
        BerTlvBuilder tlvBuilder = new BerTlvBuilder();

        //9f01
        StringBuilder configBuilder = new StringBuilder();
        // Fifteen calls produce 30 hex characters, a 15-byte 9F01 value; reordering or adding a
        // flag here needs the same change to the offsets read in parser.
        SetConfig(supportSignature, configBuilder);
        SetConfig(supportOnlinePIN, configBuilder);
        SetConfig(supportCDCVM, configBuilder);
        SetConfig(transitReader, configBuilder);
        SetConfig(supportEmvContact, configBuilder);
        SetConfig(supportContactOfflinePIN, configBuilder);
        SetConfig(supportIssuerUpdate, configBuilder);
        SetConfig(supportStatusCheck, configBuilder);
        SetConfig(supportOfflineDataAuth, configBuilder);
        SetConfig(supportExceptionFile, configBuilder);
        SetConfig(supportRandomTransSelect, configBuilder);
        SetConfig(supportMagStripeMode, configBuilder);
        SetConfig(supportEmvMode, configBuilder);
        SetConfig(supportLegacyMode, configBuilder);
        SetConfig(offlineOnly, configBuilder);

        // The 9F01 element is written in every case, even when all flags are false (fifteen 00
        // bytes).
        tlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONTACTLESS)), HexUtil.parseHex(configBuilder.toString())));

        //9f02
        if (riskParam != null) {
            // The nested block is built first and wrapped as the value of 9F02; a null riskParam
            // leaves the tag out entirely, and the same holds for 9F07 below.
            tlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONTACTLESS_RISK)), riskParam.build()));
        }

        //9f07
        if (riskOnDeviceParam != null)
            tlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONTACTLESS_RISK_ON_DEVICE)), riskOnDeviceParam.build()));

        //5f01
        if (transitAgentID != null) {
            // Transit bytes are written exactly as given, with no length or content check; a null
            // array leaves the tag out.
            tlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_JCB_TRANSIT_AGENT_ID)), transitAgentID));
        }

        //5f02
        if (transitRelatedData != null) {
            tlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_JCB_TRANSIT_RELATED_DATA)), transitRelatedData));
        }

        byte[] build = tlvBuilder.buildArray();

        // The whole encoded block is logged as hex before it is returned.
        LogUtil.si(getClass(), "JcbParameter:" + HexUtil.toHexString(build));

        return build;
    }

    @Override
    public void parser(String data) {
        BerTlvParser tlvParser = new BerTlvParser();
        // data must be hex text of a BER-TLV list; only its top level is searched here, and the
        // nested blocks are parsed later from their own hex values.
        BerTlvs tlvs = tlvParser.parse(HexUtil.parseHex(data));

        // 9F01 must be present: find returns null for a missing tag, as the checks further down
        // rely on, and calling getBytesValue on null throws NullPointerException.
        byte[] value = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONTACTLESS))).getBytesValue();
        String configValue = HexUtil.toHexString(value, 0, value.length);

        // start and end walk the hex text two characters (one byte) at a time, and byte n maps to
        // the flag written n-th in build. Only the exact byte 01 reads as true, so 02 or FF read
        // as false. A value shorter than 15 bytes makes substring throw
        // StringIndexOutOfBoundsException, and extra bytes are ignored.
        int end = 2;
        int start = 0;
        this.supportSignature = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportOnlinePIN = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportCDCVM = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.transitReader = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportEmvContact = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportContactOfflinePIN = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportIssuerUpdate = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportStatusCheck = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportOfflineDataAuth = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportExceptionFile = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportRandomTransSelect = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportMagStripeMode = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportEmvMode = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.supportLegacyMode = configValue.substring(start, end).equals("01");
        end += 2;
        start += 2;
        this.offlineOnly = configValue.substring(start, end).equals("01");

        // Both nested objects are replaced with fresh instances even when their tags are absent,
        // so after parser they are never null and a later build emits 9F02 and 9F07 from whatever
        // those fresh objects build.
        riskParam = new RiskParam();
        BerTlv find = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONTACTLESS_RISK)));
        if (find != null)
            riskParam.parser(find.getHexValue());
        riskOnDeviceParam = new RiskOnDeviceParam();
        find = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONTACTLESS_RISK_ON_DEVICE)));
        if (find != null)
            riskOnDeviceParam.parser(find.getHexValue());

        // Unlike the risk objects, the transit arrays are assigned only when their tags are found,
        // so values left from an earlier parse or setter survive when the tags are missing.
        find = tlvs.find(new BerTag(HexUtil.parseHex(TAG_JCB_TRANSIT_AGENT_ID)));
        if (find != null)
            this.transitAgentID = find.getBytesValue();
        find = tlvs.find(new BerTag(HexUtil.parseHex(TAG_JCB_TRANSIT_RELATED_DATA)));
        if (find != null)
            this.transitRelatedData = find.getBytesValue();
    }

    public boolean isSupportSignature() {
        return supportSignature;
    }

    public void setSupportSignature(boolean supportSignature) {
        this.supportSignature = supportSignature;
    }

    public boolean isSupportOnlinePIN() {
        return supportOnlinePIN;
    }

    public void setSupportOnlinePIN(boolean supportOnlinePIN) {
        this.supportOnlinePIN = supportOnlinePIN;
    }

    public boolean isSupportCDCVM() {
        return supportCDCVM;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        this.supportCDCVM = supportCDCVM;
    }

    public boolean isTransitReader() {
        return transitReader;
    }

    public void setTransitReader(boolean transitReader) {
        this.transitReader = transitReader;
    }

    public boolean isSupportEmvContact() {
        return supportEmvContact;
    }

    public void setSupportEmvContact(boolean supportEmvContact) {
        this.supportEmvContact = supportEmvContact;
    }

    public boolean isSupportContactOfflinePIN() {
        return supportContactOfflinePIN;
    }

    public void setSupportContactOfflinePIN(boolean supportContactOfflinePIN) {
        this.supportContactOfflinePIN = supportContactOfflinePIN;
    }

    public boolean isSupportIssuerUpdate() {
        return supportIssuerUpdate;
    }

    public void setSupportIssuerUpdate(boolean supportIssuerUpdate) {
        this.supportIssuerUpdate = supportIssuerUpdate;
    }

    public boolean isSupportStatusCheck() {
        return supportStatusCheck;
    }

    public void setSupportStatusCheck(boolean supportStatusCheck) {
        this.supportStatusCheck = supportStatusCheck;
    }

    public boolean isSupportOfflineDataAuth() {
        return supportOfflineDataAuth;
    }

    public void setSupportOfflineDataAuth(boolean supportOfflineDataAuth) {
        this.supportOfflineDataAuth = supportOfflineDataAuth;
    }

    public boolean isSupportExceptionFile() {
        return supportExceptionFile;
    }

    public void setSupportExceptionFile(boolean supportExceptionFile) {
        this.supportExceptionFile = supportExceptionFile;
    }

    public boolean isSupportRandomTransSelect() {
        return supportRandomTransSelect;
    }

    public void setSupportRandomTransSelect(boolean supportRandomTransSelect) {
        this.supportRandomTransSelect = supportRandomTransSelect;
    }

    public boolean isSupportMagStripeMode() {
        return supportMagStripeMode;
    }

    public void setSupportMagStripeMode(boolean supportMagStripeMode) {
        this.supportMagStripeMode = supportMagStripeMode;
    }

    public boolean isSupportEmvMode() {
        return supportEmvMode;
    }

    public void setSupportEmvMode(boolean supportEmvMode) {
        this.supportEmvMode = supportEmvMode;
    }

    public boolean isSupportLegacyMode() {
        return supportLegacyMode;
    }

    public void setSupportLegacyMode(boolean supportLegacyMode) {
        this.supportLegacyMode = supportLegacyMode;
    }

    public boolean isOfflineOnly() {
        return offlineOnly;
    }

    public void setOfflineOnly(boolean offlineOnly) {
        this.offlineOnly = offlineOnly;
    }

    public RiskParam getRiskParam() {
        return riskParam;
    }

    public void setRiskParam(RiskParam riskParam) {
        this.riskParam = riskParam;
    }

    public byte[] getTransitAgentID() {
        return transitAgentID;
    }

    /**
     * The array is stored by reference, so later changes the caller makes to it show up in the
     * next build.
     */
    public void setTransitAgentID(byte[] transitAgentID) {
        this.transitAgentID = transitAgentID;
    }

    public byte[] getTransitRelatedData() {
        return transitRelatedData;
    }

    public void setTransitRelatedData(byte[] transitRelatedData) {
        this.transitRelatedData = transitRelatedData;
    }

    public RiskOnDeviceParam getRiskOnDeviceParam() {
        return riskOnDeviceParam;
    }

    public void setRiskOnDeviceParam(RiskOnDeviceParam riskOnDeviceParam) {
        this.riskOnDeviceParam = riskOnDeviceParam;
    }

    /**
     * Null-tolerant hex formatting for toString: a missing array prints as empty text rather than
     * "null".
     */
    private String toString(byte[] data) {
        if (data == null)
            return "";

        return HexUtil.toHexString(data);
    }

    @Override
    public String toString() {
        // Nested objects go through String.valueOf, so an absent risk block prints as null while
        // absent transit arrays print as empty.
        return "JcbParameter{" +
                "supportSignature=" + supportSignature +
                ", supportOnlinePIN=" + supportOnlinePIN +
                ", supportCDCVM=" + supportCDCVM +
                ", transitReader=" + transitReader +
                ", supportEmvContact=" + supportEmvContact +
                ", supportContactOfflinePIN=" + supportContactOfflinePIN +
                ", supportIssuerUpdate=" + supportIssuerUpdate +
                ", supportStatusCheck=" + supportStatusCheck +
                ", supportOfflineDataAuth=" + supportOfflineDataAuth +
                ", supportExceptionFile=" + supportExceptionFile +
                ", supportRandomTransSelect=" + supportRandomTransSelect +
                ", supportMagStripeMode=" + supportMagStripeMode +
                ", supportEmvMode=" + supportEmvMode +
                ", supportLegacyMode=" + supportLegacyMode +
                ", offlineOnly=" + offlineOnly +
                ", riskParam=" + String.valueOf(riskParam) +
                ", riskOnDeviceParam=" + String.valueOf(riskOnDeviceParam) +
                ", transitAgentID=" + toString(transitAgentID) +
                ", transitRelatedData=" + toString(transitRelatedData) +
                '}';
    }

    /**
     * As a non-static inner class, each instance is tied to an enclosing JcbParameter. Code
     * outside must create it as outer.new RiskOnDeviceParam(), and serializing it also serializes
     * that outer object.
     */
    public class RiskOnDeviceParam implements Serializable,IKernel {
        private static final long serialVersionUID = 1L;
        //9F01 Active EMV-Style Contactless Transactions Check
        private boolean activeCTLCheck;
        //9F02 Contactless Transaction Limit (on Device)
        private int contactlessTransLimit;
        private static final String TAG_RISK_ON_DEVICE = "9F01";
        private static final String TAG_RISK_ON_DEVICE_CONTACTLESS_TRANS_LIMIT = "9F02";

        /**
         * Same one-byte 01/00 encoding as the outer SetConfig, here for a single flag.
         */
        private void setConfig(boolean is, StringBuilder config) {
            if (is)
                config.append("01");
            else
                config.append("00");
        }

        @Override
        public byte[] build() {
            BerTlvBuilder tlvBuilder = new BerTlvBuilder();
            //9F01 : active ctl check
            StringBuilder configBuilder = new StringBuilder();
            setConfig(activeCTLCheck, configBuilder);
            // 9F01 here is one byte holding the check flag. The following 9F02 carries the limit
            // with a byte length of (decimal digit count + 1) / 2: 5000 has 4 digits and gets 2
            // bytes, and 500 has 3 digits and also gets 2.
            tlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RISK_ON_DEVICE)), HexUtil.parseHex(configBuilder.toString())));
            //9F02: transaction limit
            tlvBuilder.addIntAsHex(new BerTag(HexUtil.parseHex(TAG_RISK_ON_DEVICE_CONTACTLESS_TRANS_LIMIT)), contactlessTransLimit, (String.valueOf(contactlessTransLimit).length() + 1) / 2);
            return tlvBuilder.buildArray();
        }

        @Override
        public void parser(String data) {
            BerTlvParser tlvParser = new BerTlvParser();
            BerTlvs tlvs = tlvParser.parse(HexUtil.parseHex(data));
            // Same precondition as the outer parser: 9F01 must exist with at least one byte, and
            // only 01 reads as true.
            byte[] value = tlvs.find(new BerTag(HexUtil.parseHex(TAG_RISK_ON_DEVICE))).getBytesValue();
            String configValue = HexUtil.toHexString(value, 0, value.length);

            int end = 2;
            int start = 0;
            this.activeCTLCheck = configValue.substring(start, end).equals("01");
            // The limit's hex text is parsed as a decimal number, so bytes 50 00 give "5000" and
            // thus 5000. A missing 9F02 throws NullPointerException, and hex digits A-F make
            // parseInt throw NumberFormatException.
            contactlessTransLimit = Integer.parseInt(tlvs.find(new BerTag(HexUtil.parseHex(TAG_RISK_ON_DEVICE_CONTACTLESS_TRANS_LIMIT))).getHexValue());
        }


        public boolean isActiveCTLCheck() {
            return activeCTLCheck;
        }

        public void setActiveCTLCheck(boolean activeCTLCheck) {
            this.activeCTLCheck = activeCTLCheck;
        }

        public int getContactlessTransLimit() {
            return contactlessTransLimit;
        }

        public void setContactlessTransLimit(int contactlessTransLimit) {
            this.contactlessTransLimit = contactlessTransLimit;
        }

        @Override
        public String toString() {
            return "RiskOnDeviceParam{" +
                    "activeCTLCheck=" + activeCTLCheck +
                    ", contactlessTransLimit=" + contactlessTransLimit +
                    '}';
        }
    }


}
