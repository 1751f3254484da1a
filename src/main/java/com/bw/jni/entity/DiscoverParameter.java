/*
 * Holds a fixed set of Discover kernel switches plus one default risk parameter block, and
 * converts them to and from a BER-TLV byte form. build writes the twelve flags in a fixed order,
 * one two-character "01"/"00" pair each, and passes that string through BCDHelper to form the
 * value of tag 9F01. It then adds the bytes produced by the QvsdcRiskParam under tag 9F02. parser
 * reverses this: it reads the 9F01 value back into a string, walks the pairs in the same order,
 * and rebuilds the risk parameter from 9F02. Only position identifies each flag, so the order in
 * build and parser must stay identical.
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

public class DiscoverParameter implements Serializable,IKernel {
	private static final long serialVersionUID = 1L;
	/**
	 * TAG application capabilities information
	 */
	private static final String TAG_QVSDC = "9F01";
	/**
	 * Tag whose value is the byte output of m_RiskParam_Default.build().
	 */
	private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";

	/**
	 * whether support mag stripe mode
	 */
	private boolean m_Support_Magstripe_Mode = true;
	/**
	 * whether support EMV mode
	 */
	private boolean m_Support_Emv_Mode = true;
	/**
	 * whether support Contact CVM
	 */
	private boolean m_Support_Contact = true;
	/**
	 * whether is offline only
	 */
	private boolean m_Offline_Only = false;
	/**
	 * whether support Online PIN
	 */
	private boolean m_Support_Online_PIN = true;
	/**
	 * whether support signature
	 */
	private boolean m_Support_Signature = true;
	/**
	 * whether support Issuer script update
	 */
	private boolean m_Support_IssuerScriptUpdate = true;
	/**
	 * whether support CDCVM
	 */
	private boolean m_Support_CDCVM = true;
	/**
	 * whether support status check
	 */
	private boolean m_Support_Status_Check = true;
	/**
	 * wheher support dCVV
	 */
	private boolean m_Supported_DCVV = true;
	/**
	 * whether support alternative interface
	 */
	private boolean m_Support_Alternative_Interface = true;
	/**
	 * whether support exception file
	 */
	private boolean m_Support_ExceptionFile = true;
	
	/**
	 *  Risk Management Reference Data for Default Key
	 */
	private QvsdcRiskParam m_RiskParam_Default = new QvsdcRiskParam();

	/**
	 * Leaves every flag at its field default, which is true for all flags except m_Offline_Only,
	 * which is false.
	 */
	public DiscoverParameter() {
		
	}
	
	/**
	 * Appends exactly one pair per call, "01" for true and "00" for false, so the twelve calls in
	 * build produce a 24-character string.
	 */
	private void setConfig(boolean is, StringBuilder mConfig){
		if(is){
			mConfig.append("01");
		}else{
			mConfig.append("00");
		}
	}
	
	/**
	 * building DiscoverParameter of the string
	 * @return
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		StringBuilder mConfigStr = new StringBuilder();
		// With the defaults this order yields 010101000101010101010101: pairs one to three and
		// five to twelve are 01, and the fourth pair (offline only) is 00.
		setConfig(m_Support_Magstripe_Mode, mConfigStr);
		setConfig(m_Support_Emv_Mode, mConfigStr);
		setConfig(m_Support_Contact, mConfigStr);
		setConfig(m_Offline_Only,mConfigStr);
		setConfig(m_Support_Online_PIN,mConfigStr);
		setConfig(m_Support_Signature,mConfigStr);
		setConfig(m_Support_IssuerScriptUpdate,mConfigStr);
		setConfig(m_Support_CDCVM,mConfigStr);
		setConfig(m_Support_Status_Check,mConfigStr);
		setConfig(m_Supported_DCVV,mConfigStr);
		setConfig(m_Support_Alternative_Interface,mConfigStr);
		setConfig(m_Support_ExceptionFile,mConfigStr);
		// The flag string goes through BCDHelper.StrToBCD to become the 9F01 value, and parser
		// turns it back with BCDHelper.bcdToString, so these two helpers must stay paired.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), BCDHelper.StrToBCD(mConfigStr.toString())));
		// build() is called on m_RiskParam_Default here, so it must be non-null; both the field
		// initialiser and parser assign a fresh instance.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)), m_RiskParam_Default.build()));
		byte[] build = mBerTlvBuilder.buildArray();
		// Passes the whole encoded TLV, rendered back to a string by BCDHelper, to LogUtil.si
		// before returning it.
		LogUtil.si(getClass(), "DiscoverParameter:"+BCDHelper.bcdToString(build, 0, build.length));
		return build;
	}

	/**
	 * parser the string of DiscoverParameter
	 * @param str
	 */
	@Override
	public void parser(String str) {
		BerTlvParser mParser = new BerTlvParser();
		// The input is the string form that BCDHelper.StrToBCD turns into TLV bytes, the same form
		// build logs.
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(str));
		// Precondition: the input must contain tag 9F01, because find gives null for an absent tag
		// and the chained getBytesValue call would then throw.
		byte[] data = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue();
		String mConfigStr = BCDHelper.bcdToString(data, 0, data.length);
		// start and end mark a two-character window that moves by two after each flag, so flag n
		// (counting from zero) is read from characters 2n to 2n+2. The decoded value must
		// therefore reach at least 24 characters, or substring throws.
		int end = 2;
		int start = 0;
		// Only an exact "01" counts as true; any other pair, such as "00" or "02", sets the flag
		// to false.
		m_Support_Magstripe_Mode = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_Emv_Mode = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_Contact = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Offline_Only = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_Online_PIN = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_Signature = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_IssuerScriptUpdate = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_CDCVM = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_Status_Check = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Supported_DCVV = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_Alternative_Interface = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		m_Support_ExceptionFile = mConfigStr.substring(start, end).equals("01");
		// The risk parameter is replaced with a new instance rather than updated, so nothing from
		// an earlier value survives. Tag 9F02 must be present, for the same reason as 9F01.
		m_RiskParam_Default = new QvsdcRiskParam();
		m_RiskParam_Default.parser(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))).getHexValue());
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

	public boolean isM_Support_Contact() {
		return m_Support_Contact;
	}

	public void setM_Support_Contact(boolean m_Support_Contact) {
		this.m_Support_Contact = m_Support_Contact;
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

	public boolean isM_Support_IssuerScriptUpdate() {
		return m_Support_IssuerScriptUpdate;
	}

	public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
		this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
	}

	public boolean isM_Support_CDCVM() {
		return m_Support_CDCVM;
	}

	public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
		this.m_Support_CDCVM = m_Support_CDCVM;
	}

	public boolean isM_Support_Status_Check() {
		return m_Support_Status_Check;
	}

	public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
		this.m_Support_Status_Check = m_Support_Status_Check;
	}

	public boolean isM_Supported_DCVV() {
		return m_Supported_DCVV;
	}

	public void setM_Supported_DCVV(boolean m_Supported_DCVV) {
		this.m_Supported_DCVV = m_Supported_DCVV;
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

	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}

	public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
		this.m_RiskParam_Default = m_RiskParam_Default;
	}
	
}
