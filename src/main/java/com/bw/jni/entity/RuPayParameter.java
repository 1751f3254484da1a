/*
 * Holds the RuPay contactless kernel settings and converts them to and from one BER-TLV byte
 * string. build() packs seven on/off flags into tag 9F01 and writes each limit and the recovery
 * time limit as digit values under 9F02 to 9F05 and 9F07. It adds the key under 9F06 when one is
 * set and nests each service's own TLV under tags 5F 01 to 5F 14. parser() reverses this from a
 * hex string, filling the same fields and replacing every service slot with a fresh
 * RuPayServicesParam. The getters and setters share this state with both methods, so whatever is
 * set before build() is what gets encoded.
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

public class RuPayParameter implements Serializable,IKernel {
	private static final long serialVersionUID = 1L;
	
    private static final String TAG_RUPAY_PRMISS_KEY = "9F06";
    private static final String TAG_RUPAY_RECOVERY_TIME_LIMIT = "9F07";
    private static final String TAG_QVSDC = "9F01";
    private static final String TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT = "9F02";
    private static final String TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT = "9F03";
    private static final String TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT = "9F04";
    private static final String TAG_QVSDC_RISK_FLOORLIMIT = "9F05";
    
    /**
     * Defaults apply when the object is filled by setters rather than by parser: service creation
     * off, floor limit check on, recovery time limit 0.
     */
    private boolean m_Support_ServiceCreation = false;
    private boolean m_ActiveCTLCheck;
    private int m_ContactlessTransLimit;
    private boolean m_ActiveCVMCheck;
    private int m_ContactlessCVMLimit;
    private boolean m_ActiveCFLCheck;
    private boolean m_ContactlessFloorLimitExist;
    private boolean m_FloorlimitCheck = true;
    private int m_ContactlessFloorLimit;
    private int m_FloorLimit;
    private int m_RecoveryTimelimit = 0;
    private boolean m_Support_TerminalOfflineOnly;
    private byte[] m_PRMissKey;
    /**
     * Twenty service slots; the entry at index k is encoded under tag 5F followed by byte k+1. The
     * loops in build and parser take their bound from this array's length, so an array of another
     * size passed to the setter changes how many tags are written or read.
     */
    private RuPayServicesParam[] m_RuPayServicesParams = new RuPayServicesParam[20];
    
	/**
	 * Appends "01" for true or "00" for false, so each flag becomes two hex digits, one byte once
	 * converted.
	 */
	private void setConfig(boolean isTrue, StringBuilder mConfig) {
		if (isTrue)
			mConfig.append("01");
		else
			mConfig.append("00");
	}
	
	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        StringBuilder mConfigStr = new StringBuilder();
        
        // The order of these calls is the byte order inside tag 9F01 and must match the reading
        // order in parser. With every flag off except the floor limit check, the string is
        // 00000000000100, seven bytes.
        setConfig(m_Support_ServiceCreation, mConfigStr);
        setConfig(m_ActiveCTLCheck, mConfigStr);
        setConfig(m_ActiveCVMCheck, mConfigStr);
        setConfig(m_ActiveCFLCheck, mConfigStr);
        setConfig(m_ContactlessFloorLimitExist, mConfigStr);
        setConfig(m_FloorlimitCheck, mConfigStr);
        setConfig(m_Support_TerminalOfflineOnly, mConfigStr);
        
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), BCDHelper.StrToBCD(mConfigStr.toString())));

        // Each limit is written as the decimal text of the int passed through BCDHelper.StrToBCD;
        // parser reads it back by treating the value's hex text as a decimal number.
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT)),
        		BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessTransLimit).toString())));
         
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT)),
        		BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessCVMLimit).toString())));

        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT)),
        		BCDHelper.StrToBCD(new StringBuilder().append(m_ContactlessFloorLimit).toString())));

        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_FLOORLIMIT)),
        		BCDHelper.StrToBCD(new StringBuilder().append(m_FloorLimit).toString()))); 
        
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_RECOVERY_TIME_LIMIT)),
        		BCDHelper.StrToBCD(new StringBuilder().append(m_RecoveryTimelimit).toString()))); 
        // The key tag is left out entirely when no key is set, and parser only assigns the key
        // when the tag is present.
        if (m_PRMissKey != null) {
        	mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMISS_KEY)), m_PRMissKey));
        }
        
        // Empty slots and slots without a service ID are skipped, which also drops the blank
        // objects parser places in slots whose tag was missing.
        for (int i = 1; i <= m_RuPayServicesParams.length; i++) {
            if (m_RuPayServicesParams[i-1] != null && m_RuPayServicesParams[i-1].getM_ServiceID() != null) {
                mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(new byte[] { (byte)0x5F, (byte)i }), 
                		m_RuPayServicesParams[i-1].build()));
            }           
        }

        byte[] build = mBerTlvBuilder.buildArray();
        // Logs the whole encoded TLV as hex text before returning it.
        LogUtil.si(getClass(), new StringBuilder().append("").append(BCDHelper.bcdToString(build, 0, build.length)).toString());
        return build;
    }

	@Override
	public void parser(String tlvHex) {
		BerTlvParser mParser = new BerTlvParser();
        // The hex input is turned into bytes with BCDHelper.StrToBCD before TLV parsing.
        BerTlvs mBerTlvs = mParser.parse(
        		BCDHelper.StrToBCD(tlvHex));
        
        // Tag 9F01 is required: if it is missing, find returns null and getBytesValue throws. A
        // value shorter than six bytes makes the substring calls below throw.
        byte[] data = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue();
        String mConfigStr = BCDHelper.bcdToString(data, 0, data.length);
        // each config flag occupies two hex digits
        int start = 0;
        int end = 2;
        
        m_Support_ServiceCreation = mConfigStr.substring(start, end).equals("01");
        start += 2;
        end += 2;
        m_ActiveCTLCheck = mConfigStr.substring(start, end).equals("01");
        start += 2;
        end += 2;
        m_ActiveCVMCheck = mConfigStr.substring(start, end).equals("01");
        start += 2;
        end += 2;
        m_ActiveCFLCheck = mConfigStr.substring(start, end).equals("01");
        start += 2;
        end += 2;
        m_ContactlessFloorLimitExist = mConfigStr.substring(start, end).equals("01");
        start += 2;
        end += 2;
        m_FloorlimitCheck = mConfigStr.substring(start, end).equals("01");
        // The seventh flag is optional, so six-byte configs are still read; when it is absent,
        // m_Support_TerminalOfflineOnly keeps its current value rather than being reset.
        if (mConfigStr.length() >= (end + 2)) {
            start += 2;
            end += 2;
            m_Support_TerminalOfflineOnly = mConfigStr.substring(start, end).equals("01");
        }
        
        // All four limit tags are required. getHexValue of bytes 15 00 gives "1500", which is
        // parsed as 1500, while hex digits A to F in a value make parseInt throw
        // NumberFormatException.
        m_ContactlessTransLimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
        		TAG_QVSDC_RISK_CONTACTLESSTRANSLIMIT))).getHexValue());

        m_ContactlessCVMLimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
        		TAG_QVSDC_RISK_CONTACTLESSCVMLIMIT))).getHexValue());

        m_ContactlessFloorLimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
        		TAG_QVSDC_RISK_CONTACTLESSFLOORLIMIT))).getHexValue());

        m_FloorLimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
        		TAG_QVSDC_RISK_FLOORLIMIT))).getHexValue());

        // When 9F06 or 9F07 is absent, the field keeps whatever it held before, so parsing into a
        // reused object can carry over a previous key or time limit.
        if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMISS_KEY))) != null) {
        	m_PRMissKey = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_PRMISS_KEY))).getBytesValue();
        }

        if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_RECOVERY_TIME_LIMIT))) != null) {
        	m_RecoveryTimelimit = Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(
        			TAG_RUPAY_RECOVERY_TIME_LIMIT))).getHexValue());
        }

        // Every slot is overwritten with a new RuPayServicesParam and filled only if its 5F tag
        // exists, so after parsing no slot is null and earlier service objects are discarded.
        for (int i = 1; i <= m_RuPayServicesParams.length; i++) {
        	BerTlv mDrlTlv = mBerTlvs.find(new BerTag(new byte[] { (byte)0x5F, (byte)i }));
        	m_RuPayServicesParams[i-1] = new RuPayServicesParam();
        	if (mDrlTlv != null) {
        		m_RuPayServicesParams[i-1].parser(mDrlTlv.getHexValue());
        	}
        }
	}
	
	public boolean isM_Support_ServiceCreation() {
		return m_Support_ServiceCreation;
	}

	public void setM_Support_ServiceCreation(boolean m_Support_ServiceCreation) {
		this.m_Support_ServiceCreation = m_Support_ServiceCreation;
	}

	public boolean isM_ActiveCTLCheck() {
		return m_ActiveCTLCheck;
	}

	public void setM_ActiveCTLCheck(boolean m_ActiveCTLCheck) {
		this.m_ActiveCTLCheck = m_ActiveCTLCheck;
	}

	public int getM_ContactlessTransLimit() {
		return m_ContactlessTransLimit;
	}

	public void setM_ContactlessTransLimit(int m_ContactlessTransLimit) {
		this.m_ContactlessTransLimit = m_ContactlessTransLimit;
	}

	public boolean isM_ActiveCVMCheck() {
		return m_ActiveCVMCheck;
	}

	public void setM_ActiveCVMCheck(boolean m_ActiveCVMCheck) {
		this.m_ActiveCVMCheck = m_ActiveCVMCheck;
	}

	public int getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}

	public void setM_ContactlessCVMLimit(int m_ContactlessCVMLimit) {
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

	public void setM_ContactlessFloorLimitExist(
			boolean m_ContactlessFloorLimitExist) {
		this.m_ContactlessFloorLimitExist = m_ContactlessFloorLimitExist;
	}

	public boolean isM_FloorlimitCheck() {
		return m_FloorlimitCheck;
	}

	public void setM_FloorlimitCheck(boolean m_FloorlimitCheck) {
		this.m_FloorlimitCheck = m_FloorlimitCheck;
	}

	public int getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	public void setM_ContactlessFloorLimit(int m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
	}

	public int getM_FloorLimit() {
		return m_FloorLimit;
	}

	public void setM_FloorLimit(int m_FloorLimit) {
		this.m_FloorLimit = m_FloorLimit;
	}

	/**
	 * Returns the live array, so changes to its entries affect the next build().
	 */
	public RuPayServicesParam[] getM_RuPayServicesParams() {
		return m_RuPayServicesParams;
	}

	public void setM_RuPayServicesParams(RuPayServicesParam[] m_RuPayServicesParams) {
		this.m_RuPayServicesParams = m_RuPayServicesParams;
	}

	public byte[] getM_PRMissKey() {
		return m_PRMissKey;
	}

	public void setM_PRMissKey(byte[] m_PRMissKey) {
		this.m_PRMissKey = m_PRMissKey;
	}

	public boolean isM_Support_TerminalOfflineOnly() {
		return m_Support_TerminalOfflineOnly;
	}

	public void setM_Support_TerminalOfflineOnly(
			boolean m_Support_TerminalOfflineOnly) {
		this.m_Support_TerminalOfflineOnly = m_Support_TerminalOfflineOnly;
	}

	public int getM_RecoveryTimelimit() {
		return m_RecoveryTimelimit;
	}

	public void setM_RecoveryTimelimit(int m_RecoveryTimelimit) {
		this.m_RecoveryTimelimit = m_RecoveryTimelimit;
	}
}
