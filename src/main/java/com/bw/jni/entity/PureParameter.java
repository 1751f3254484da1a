/*
 * Models a kernel configuration: twenty-one boolean options, a default risk group, three opaque
 * byte fields and a list of PureDynamicTransParameter sets, converted to and from BER-TLV. build
 * packs the booleans into a single 9F01 value of one byte per flag, adds 9F02 to 9F05 when
 * present, and wraps each non-null dynamic set's build output under tag 5F plus its one-based
 * index. The result is logged as hex and returned. parser reverses this, reading the flags back in
 * the same order and creating dynamic sets only for tags 5F01 to 5F04. Only a flag's position
 * identifies it, so build and parser must list the flags in exactly the same order.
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

public class PureParameter implements Serializable,IKernel
{
	
	private static final String TAG_CONFIG 					= "9F01" ;/** Configuration; */
	private static final String TAG_QVSDC_RISK_DEFAULT  	= "9F02" ;/** qVSDC Risk Management Default Settings; */
	private static final String TAG_PURE_OPTIONS_IMP 		= "9F03" ;/** Impact of Options on Risk Management; */
	private static final String TAG_PURE_AAT_TRANS_TYPE 	= "9F04" ;/** Application Activation Transaction Type(s); */
	private static final String TAG_PURE_ABSENT_TAG 		= "9F05" ;/** Absent Tags; */
	
	/**
	 * This bound applies only to parser, which looks for indexes 1 to 4. build writes one tag for
	 * each non-null element, whatever the array length, so elements beyond the fourth are not read
	 * back.
	 */
	private static final int MAX_DTP = 4;
	
	/**
	 * Each boolean flag takes one byte of the 9F01 value, at the position given by its place in
	 * the build and parser sequences.
	 */
	private boolean m_SupportContactLess;
	
	private boolean m_SupportContact;
	
	private boolean m_OfflineOnly;
	
	private boolean m_OnlineOnly;
	
	private boolean m_SupportOnlinePIN;
	
	private boolean m_SupportSignature;
	
	private boolean m_SupportOnlineTap;
	
	private boolean m_SupportCDCVM;
	
	private boolean m_SupportRecoverECHO;
	
	private boolean m_SupportLongTap;
	
	private boolean m_SupportAuthApp;
	
	private boolean m_SupportBalance;
	
	private boolean m_SupportDecline;
	
	private boolean m_SupportOfflineCAM;  
	
	private boolean m_SupportReliableTIP;
	
	private boolean m_SupportSDA;
	
	private boolean m_SupportDDA;
	
	private boolean m_SupportCVM;
	
	private boolean m_SupportTRM;
	
	private boolean m_SupportCDA;
	
	private boolean m_SetRfuBits;
	
	private byte[] m_ImpOptions;
	
	private byte[] m_AATTransType;
	
	private byte[] m_AbsentTag;
	
	private RiskParam m_RiskParamDefault;

	
	/** 动态交易参数列表 **/
	private PureDynamicTransParameter[] m_DynTransParamList;
	
	/**
	 * Appends "01" for true and "00" for false, so each flag becomes one byte once the string is
	 * parsed as hex. For example, with the first two flags true and the rest false, the string is
	 * "0101" followed by nineteen "00" pairs, 42 characters in all.
	 */
	private void setConfig(boolean flag, StringBuilder mConfig){
		
		if(flag){
			mConfig.append("01");
		}else{
			mConfig.append("00");
		}
	}

	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		
		StringBuilder mConfigBuilder = new StringBuilder();
		setConfig(m_SupportContactLess,				mConfigBuilder);
		setConfig(m_SupportContact,					mConfigBuilder);
		setConfig(m_OfflineOnly,						mConfigBuilder);
		setConfig(m_OnlineOnly,						mConfigBuilder);
		setConfig(m_SupportOnlinePIN,  				mConfigBuilder);
		setConfig(m_SupportSignature, 				mConfigBuilder);
		setConfig(m_SupportOnlineTap, 				mConfigBuilder);
		setConfig(m_SupportCDCVM,     				mConfigBuilder);
		setConfig(m_SupportRecoverECHO, 				mConfigBuilder);
		setConfig(m_SupportLongTap,     			mConfigBuilder);
		setConfig(m_SupportAuthApp,					mConfigBuilder);
		setConfig(m_SupportBalance,					mConfigBuilder);
		setConfig(m_SupportDecline,					mConfigBuilder);
		setConfig(m_SupportOfflineCAM,				mConfigBuilder);
		setConfig(m_SupportReliableTIP,				mConfigBuilder);
		setConfig(m_SupportSDA,						mConfigBuilder);
		setConfig(m_SupportDDA,						mConfigBuilder);
		setConfig(m_SupportCVM,						mConfigBuilder);
		setConfig(m_SupportTRM,						mConfigBuilder);
		setConfig(m_SupportCDA,						mConfigBuilder);
		setConfig(m_SetRfuBits,						mConfigBuilder);
		
		// Unlike the optional fields, 9F01 is always written, even when every flag is false.
		// Output from build therefore always carries the 21-byte configuration value that parser
		// requires.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG)), HexUtil.parseHex(mConfigBuilder.toString())));
		
		
		// The remaining top-level fields are optional, and a null field simply has no tag in the
		// output.
		if(m_RiskParamDefault != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)), m_RiskParamDefault.build()));
		if(m_ImpOptions != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PURE_OPTIONS_IMP)), m_ImpOptions));
		if(m_AATTransType != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PURE_AAT_TRANS_TYPE)), m_AATTransType));
		if(m_AbsentTag != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PURE_ABSENT_TAG)), m_AbsentTag));
		
		// Because i starts at 1, element 0 is written as 5F01, element 1 as 5F02, and so on. A
		// null element is skipped but keeps its number, so the list {a, null, c} yields 5F01 and
		// 5F03, and parser restores c into slot 2.
		if(m_DynTransParamList != null){
			for(int i = 1; i <= m_DynTransParamList.length; i++)
			{
				if(m_DynTransParamList[i-1] != null)
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(new byte[]{(byte)0x5F,(byte)i}), m_DynTransParamList[i-1].build()));
			}
		}
		

		byte[] build = mBerTlvBuilder.buildArray();
		
		// Logs the complete encoded array as hex before returning it to the caller.
		LogUtil.si(getClass(),"" + HexUtil.toHexString(build) );
		
		return build;
		
	}

	@Override
	public void parser(String hex) {
		
		BerTlvParser mParser = new BerTlvParser();
		BerTlvs mTLvs = mParser.parse(HexUtil.parseHex(hex));
		
		// The input must contain tag 9F01, because the found TLV is used without a null check. Its
		// value must also hold at least 21 bytes, or one of the substring calls below throws
		// StringIndexOutOfBoundsException.
		byte[] mValue = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG))).getBytesValue();
		// Two hex characters per byte, so flag n (counting from 0) sits at characters 2n to 2n+2.
		String mConfigValue = HexUtil.toHexString(mValue, 0, mValue.length);
		
		// each flag occupies two hex characters of the configuration value
		int end = 2;
		int start = 0;
		
		// Each step compares one two-character slice with "01", so any byte other than 01 reads as
		// false, not only 00. Both bounds then advance by two: contactless reads 0..2, contact
		// reads 2..4, and so on.
		m_SupportContactLess = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		
		m_SupportContact = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_OfflineOnly= mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_OnlineOnly = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
				
		m_SupportOnlinePIN  = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportSignature = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportOnlineTap = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportCDCVM     = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		
		m_SupportRecoverECHO = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportLongTap     = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportAuthApp     = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportBalance     = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		
		m_SupportDecline     = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportOfflineCAM  = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportReliableTIP = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportSDA         = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;	
		
		
		m_SupportDDA = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportCVM = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportTRM = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;
		m_SupportCDA = mConfigValue.substring(start, end).equals("01") ; start+=2; end+= 2;					
		
		// The twenty-first flag reads characters 40..42, and nothing after them is examined.
		m_SetRfuBits = mConfigValue.substring(start, end).equals("01") ;
				
		
		// The default risk group is always replaced, so it is never null after parser, even when
		// 9F02 is absent.
		m_RiskParamDefault = new RiskParam();
		if(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))) != null)
			m_RiskParamDefault.parser(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT))).getHexValue());
		
		// These three byte fields change only when their tag is present, otherwise they keep their
		// earlier value.
		if(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_PURE_OPTIONS_IMP))) != null)
		m_ImpOptions = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_PURE_OPTIONS_IMP))).getBytesValue();
		
		if(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_PURE_AAT_TRANS_TYPE))) != null)
		m_AATTransType = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_PURE_AAT_TRANS_TYPE))).getBytesValue();
		
		if(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_PURE_ABSENT_TAG))) != null)
		m_AbsentTag = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_PURE_ABSENT_TAG))).getBytesValue();
		
		// Always allocates a new array of four slots. Slots whose 5Fxx tag is absent stay null, so
		// a build after parser writes back only the tags that were present.
		m_DynTransParamList = new PureDynamicTransParameter[MAX_DTP];	
		for(int i = 1; i <= MAX_DTP; i++)
		{
			// The tag is the byte 5F followed by the index as one byte, the same scheme build
			// uses.
			BerTlv mDrlTlv = mTLvs.find(new BerTag(new byte[]{(byte)0x5F,(byte)i}));
			if(mDrlTlv != null){
				m_DynTransParamList[i-1] =  new PureDynamicTransParameter();
				// The nested value is passed on as hex so that PureDynamicTransParameter.parser
				// runs its own TLV parse on those bytes.
				m_DynTransParamList[i-1].parser(mDrlTlv.getHexValue());
			}
		}
		
	}

	public boolean isM_SupportContactLess() {
		return m_SupportContactLess;
	}

	public void setM_SupportContactLess(boolean m_SupportContactLess) {
		this.m_SupportContactLess = m_SupportContactLess;
	}

	public boolean isM_SupportContact() {
		return m_SupportContact;
	}

	public void setM_SupportContact(boolean m_SupportContact) {
		this.m_SupportContact = m_SupportContact;
	}

	public boolean isM_OfflineOnly() {
		return m_OfflineOnly;
	}

	public void setM_OfflineOnly(boolean m_OfflineOnly) {
		this.m_OfflineOnly = m_OfflineOnly;
	}

	public boolean isM_OnlineOnly() {
		return m_OnlineOnly;
	}

	public void setM_OnlineOnly(boolean m_OnlineOnly) {
		this.m_OnlineOnly = m_OnlineOnly;
	}

	public boolean isM_SupportOnlinePIN() {
		return m_SupportOnlinePIN;
	}

	public void setM_SupportOnlinePIN(boolean m_SupportOnlinePIN) {
		this.m_SupportOnlinePIN = m_SupportOnlinePIN;
	}

	public boolean isM_SupportSignature() {
		return m_SupportSignature;
	}

	public void setM_SupportSignature(boolean m_SupportSignature) {
		this.m_SupportSignature = m_SupportSignature;
	}

	public boolean isM_SupportOnlineTap() {
		return m_SupportOnlineTap;
	}

	public void setM_SupportOnlineTap(boolean m_SupportOnlineTap) {
		this.m_SupportOnlineTap = m_SupportOnlineTap;
	}

	public boolean isM_SupportCDCVM() {
		return m_SupportCDCVM;
	}

	public void setM_SupportCDCVM(boolean m_SupportCDCVM) {
		this.m_SupportCDCVM = m_SupportCDCVM;
	}

	public boolean isM_SupportRecoverECHO() {
		return m_SupportRecoverECHO;
	}

	public void setM_SupportRecoverECHO(boolean m_SupportRecoverECHO) {
		this.m_SupportRecoverECHO = m_SupportRecoverECHO;
	}

	public boolean isM_SupportLongTap() {
		return m_SupportLongTap;
	}

	public void setM_SupportLongTap(boolean m_SupportLongTap) {
		this.m_SupportLongTap = m_SupportLongTap;
	}

	public boolean isM_SupportAuthApp() {
		return m_SupportAuthApp;
	}

	public void setM_SupportAuthApp(boolean m_SupportAuthApp) {
		this.m_SupportAuthApp = m_SupportAuthApp;
	}

	public boolean isM_SupportBalance() {
		return m_SupportBalance;
	}

	public void setM_SupportBalance(boolean m_SupportBalance) {
		this.m_SupportBalance = m_SupportBalance;
	}

	public boolean isM_SupportDecline() {
		return m_SupportDecline;
	}

	public void setM_SupportDecline(boolean m_SupportDecline) {
		this.m_SupportDecline = m_SupportDecline;
	}

	public boolean isM_SupportOfflineCAM() {
		return m_SupportOfflineCAM;
	}

	public void setM_SupportOfflineCAM(boolean m_SupportOfflineCAM) {
		this.m_SupportOfflineCAM = m_SupportOfflineCAM;
	}

	public boolean isM_SupportReliableTIP() {
		return m_SupportReliableTIP;
	}

	public void setM_SupportReliableTIP(boolean m_SupportReliableTIP) {
		this.m_SupportReliableTIP = m_SupportReliableTIP;
	}

	public boolean isM_SupportSDA() {
		return m_SupportSDA;
	}

	public void setM_SupportSDA(boolean m_SupportSDA) {
		this.m_SupportSDA = m_SupportSDA;
	}

	public boolean isM_SupportDDA() {
		return m_SupportDDA;
	}

	public void setM_SupportDDA(boolean m_SupportDDA) {
		this.m_SupportDDA = m_SupportDDA;
	}

	public boolean isM_SupportCVM() {
		return m_SupportCVM;
	}

	public void setM_SupportCVM(boolean m_SupportCVM) {
		this.m_SupportCVM = m_SupportCVM;
	}

	public boolean isM_SupportTRM() {
		return m_SupportTRM;
	}

	public void setM_SupportTRM(boolean m_SupportTPM) {
		this.m_SupportTRM = m_SupportTPM;
	}

	public boolean isM_SupportCDA() {
		return m_SupportCDA;
	}

	public void setM_SupportCDA(boolean m_SupportCDA) {
		this.m_SupportCDA = m_SupportCDA;
	}

	public boolean isM_SetRfuBits() {
		return m_SetRfuBits;
	}

	public void setM_SetRfuBits(boolean m_SetRfuBits) {
		this.m_SetRfuBits = m_SetRfuBits;
	}

	public byte[] getM_ImpOptions() {
		return m_ImpOptions;
	}

	public void setM_ImpOptions(byte[] m_ImpOptions) {
		this.m_ImpOptions = m_ImpOptions;
	}

	public byte[] getM_AATTransType() {
		return m_AATTransType;
	}

	public void setM_AATTransType(byte[] m_AATTransType) {
		this.m_AATTransType = m_AATTransType;
	}

	public byte[] getM_AbsentTag() {
		return m_AbsentTag;
	}

	public void setM_AbsentTag(byte[] m_AbsentTag) {
		this.m_AbsentTag = m_AbsentTag;
	}

	public RiskParam getM_RiskParamDefault() {
		return m_RiskParamDefault;
	}

	public void setM_RiskParamDefault(RiskParam m_RiskParamDefault) {
		this.m_RiskParamDefault = m_RiskParamDefault;
	}

	/**
	 * Returns the stored array itself, so replacing an element in it changes what the next build
	 * writes.
	 */
	public PureDynamicTransParameter[] getM_DynTransParamList() {
		return m_DynTransParamList;
	}

	public void setM_DynTransParamList(
			PureDynamicTransParameter[] m_DynTransParamList) {
		this.m_DynTransParamList = m_DynTransParamList;
	}
	
	
	
}
