/*
 * Holds eleven on/off kernel options and a nested QvsdcRiskParam, and converts them to and from a
 * BER-TLV byte record. build writes the flags as two-character "01"/"00" pairs in a fixed order
 * under tag 9F01, then adds the risk parameters' own encoding under tag 9F02. parser reads a hex
 * string back into the same fields, so build and parser must keep the same flag order.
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

public class QuicsParameter implements Serializable, IKernel {


	private static final long serialVersionUID = 1L;
	/**
	 * These tag values only label entries inside this record; QvsdcDrlParam uses the same numbers
	 * for unrelated entries.
	 */
	private static final String TAG_QVSDC = "9F01";
	private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";

	/**
	 * build emits these defaults for an instance that has not been set or parsed, giving the flag
	 * string 0001000001010001010101.
	 */
	private boolean m_Support_PBOC = false;
	private boolean m_Support_QPBOC = true;
	private boolean m_Support_Contactless = false;
	private boolean m_Offline_Only = false;
	private boolean m_Support_Online_PIN = true;
	private boolean m_Support_Signature = true;
	private boolean m_Support_Online_ODA = false;
	private boolean m_Support_Status_Check = true;
	private boolean m_Support_CDCVM = true;
	private boolean m_Support_ExceptionFile = true;
	private boolean m_Support_SM = true;
	private QvsdcRiskParam m_RiskParam_Default = new QvsdcRiskParam();
	
	/**
	 * Appends exactly two characters per flag, so flag n (counting from zero) takes characters 2n
	 * to 2n+1 of the string that parser slices.
	 */
	private void setConfig(boolean is,StringBuilder mConfig){
		if(is){
			mConfig.append("01");
		}else{
			mConfig.append("00");
		}
	}

	/**
	 * Calls setConfig once per flag in the order parser reads them; reordering or inserting a call
	 * shifts every later flag unless parser's substring offsets change the same way.
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		StringBuilder mConfigStr =  new StringBuilder() ;
		setConfig(m_Support_PBOC,mConfigStr);
		setConfig(m_Support_QPBOC,mConfigStr);
		setConfig(m_Support_Contactless,mConfigStr);
		setConfig(m_Offline_Only,mConfigStr);
		setConfig(m_Support_Online_PIN,mConfigStr);
		setConfig(m_Support_Signature,mConfigStr);
		setConfig(m_Support_Online_ODA,mConfigStr);
		setConfig(m_Support_Status_Check,mConfigStr);
		setConfig(m_Support_CDCVM,mConfigStr);
		setConfig(m_Support_ExceptionFile,mConfigStr);
		setConfig(m_Support_SM,mConfigStr);
		// The whole 22-character flag string becomes the value of a single 9F01 entry.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), BCDHelper.StrToBCD(mConfigStr.toString())));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)), m_RiskParam_Default.build()));
		byte[] build = mBerTlvBuilder.buildArray();
		LogUtil.si(getClass(), "QpbocParameter:" + BCDHelper.bcdToString(build, 0, build.length));
		return build;
	}




	/**
	 * Requires str to contain both 9F01 and 9F02; if 9F02 is absent, find returns null and the
	 * last call throws after the flags have already been overwritten.
	 */
	@Override
	public void parser(String str) {
		BerTlvParser mParser = new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(str));
		byte[] data = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue();	
		String mConfigStr = BCDHelper.bcdToString(data, 0, data.length);

		// A flag is true only for the exact pair "01"; any other pair, such as "02", reads as
		// false, and a flag value shorter than 22 characters makes substring throw.
		m_Support_PBOC			=		mConfigStr.substring(0, 2).equals("01")?true:false;
		m_Support_QPBOC			=		mConfigStr.substring(2, 4).equals("01")?true:false;
		m_Support_Contactless	=		mConfigStr.substring(4, 6).equals("01")?true:false;
		m_Offline_Only			=		mConfigStr.substring(6, 8).equals("01")?true:false;
		m_Support_Online_PIN	=		mConfigStr.substring(8, 10).equals("01")?true:false;
		m_Support_Signature		=		mConfigStr.substring(10, 12).equals("01")?true:false;
		m_Support_Online_ODA	= 		mConfigStr.substring(12, 14).equals("01")?true:false;
		m_Support_Status_Check	= 		mConfigStr.substring(14, 16).equals("01")?true:false;
		m_Support_CDCVM			= 		mConfigStr.substring(16, 18).equals("01")?true:false;
		m_Support_ExceptionFile	= 		mConfigStr.substring(18, 20).equals("01")?true:false;
		m_Support_SM			=		mConfigStr.substring(20, 22).equals("01")?true:false;
		// Replaces the risk object rather than updating it, so a reference obtained earlier from
		// getM_RiskParam_Default does not reflect the parsed values.
		m_RiskParam_Default = new QvsdcRiskParam();
		m_RiskParam_Default.parser(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))).getHexValue());

	}
	public boolean isM_Support_PBOC() {
		return m_Support_PBOC;
	}
	public void setM_Support_PBOC(boolean m_Support_PBOC) {
		this.m_Support_PBOC = m_Support_PBOC;
	}
	public boolean isM_Support_QPBOC() {
		return m_Support_QPBOC;
	}
	public void setM_Support_QPBOC(boolean m_Support_QPBOC) {
		this.m_Support_QPBOC = m_Support_QPBOC;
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
	public void setM_Offline_Only(boolean m_Support_Online) {
		this.m_Offline_Only = m_Support_Online;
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
	public boolean isM_Support_Online_ODA() {
		return m_Support_Online_ODA;
	}
	public void setM_Support_Online_ODA(boolean m_Support_Online_ODA) {
		this.m_Support_Online_ODA = m_Support_Online_ODA;
	}
	public boolean isM_Support_Status_Check() {
		return m_Support_Status_Check;
	}
	public void setM_Support_Status_Check(boolean m_Support_Status_Check) {
		this.m_Support_Status_Check = m_Support_Status_Check;
	}
	public boolean isM_Support_CDCVM() {
		return m_Support_CDCVM;
	}
	public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
		this.m_Support_CDCVM = m_Support_CDCVM;
	}
	public boolean isM_Support_ExceptionFile() {
		return m_Support_ExceptionFile;
	}
	public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
		this.m_Support_ExceptionFile = m_Support_ExceptionFile;
	}
	public boolean isM_Support_SM() {
		return m_Support_SM;
	}
	public void setM_Support_SM(boolean m_Support_SM) {
		this.m_Support_SM = m_Support_SM;
	}
	public QvsdcRiskParam getM_RiskParam_Default() {
		return m_RiskParam_Default;
	}
	/**
	 * Passing null makes the next build throw, since build calls m_RiskParam_Default.build()
	 * without a check.
	 */
	public void setM_RiskParam_Default(QvsdcRiskParam m_RiskParam_Default) {
		this.m_RiskParam_Default = m_RiskParam_Default;
	}
}
