/*
 * Holds one dynamic transaction parameter set and converts it to and from a flat BER-TLV byte
 * array. The set is an AID, two templates, the ATOL, MTOL and ATDTOL byte strings, terminal
 * transaction data, supported transaction types and four risk groups. build writes each non-null
 * field under its own tag from 9F01 to 9F12, and each RiskParam's own build output becomes the
 * value of its tag. parser reads the same tags back from a hex string, so the tag constants are
 * the only contract between the two methods. PureParameter stores the array from build as the
 * value of a 5Fxx tag.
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
 * 动态交易参数
 */

public class PureDynamicTransParameter implements Serializable,IKernel
{
	
	/**
	 * These tags only have meaning inside this structure's value. PureParameter reuses 9F01 to
	 * 9F05 for other fields, and no clash arises because this whole array sits as the value of a
	 * 5Fxx tag. Under BER, the tag bytes 5F and 9F mark primitive tags, so the parser keeps that
	 * value as opaque bytes instead of descending into it.
	 */
	private static final String TAG_DTP_AID 								= "9F01";/** AID */
	private static final String TAG_DTP_SLOT_READ_TEMP 					= "9F02";
	private static final String TAG_DTP_SLOT_UPDATE_TEMP 					= "9F03";
	private static final String TAG_DTP_TRANS_ATOL 						= "9F04";
	private static final String TAG_DTP_TRANS_MTOL 						= "9F05";
	private static final String TAG_DTP_ATDTOL 							= "9F06";
	private static final String TAG_DTP_TREMIANL_TRANS_DATA 				= "9F07";
	private static final String TAG_DTP_SUPPORT_TRANS_TYPE 				= "9F08";
	private static final String TAG_DTP_RISK_PURCHASE 					= "9F09";
	private static final String TAG_DTP_RISK_CASH 						= "9F10";
	private static final String TAG_DTP_RISK_CASH_BACK 					= "9F11";
	private static final String TAG_DTP_RISK_REFUND 						= "9F12";
	
	private byte[] m_AID; 
	
	private byte[] m_SlotReadTemplate;
	
	private byte[] m_SlotUpdateTemplate;
	
	private byte[] m_ATOL;
	
	private byte[] m_MTOL;
	
	private byte[] m_ATDTOL;
	
	private byte[] m_TerminalTransData;
	
	private byte[] m_SupportTransType;
	
	/**
	 * Each risk group is encoded by calling its own build, and a null group means its tag is left
	 * out of the output.
	 */
	private RiskParam m_RiskParamPurchase;
	
	private RiskParam m_RiskParamCash;
	
	private RiskParam m_RiskParamCashBack;
	
	private RiskParam m_RiskParamRefund;
	
	/**
	 * Leaves every field null, so build on a fresh instance adds no TLVs until fields are set or
	 * parser runs.
	 */
	public PureDynamicTransParameter(){}
	
	/**
	 * Delegates to the two-argument constructor, passing a support-transaction-type array parsed
	 * from a literal hex string instead of null.
	 */
	public PureDynamicTransParameter(byte[] AID)
	{
		this(AID, HexUtil.parseHex("")); 
	}
	
	/**
	 * Stores both arrays by reference, so if a caller later changes them, build writes the changed
	 * bytes.
	 */
	public PureDynamicTransParameter(byte[] AID, byte[] SupportTransType)
	{
		this();
		this.m_AID = AID;
		this.m_SupportTransType = SupportTransType;
	}

	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		
		if(m_AID != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_AID)), m_AID));
		if(m_SlotReadTemplate != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_SLOT_READ_TEMP)), m_SlotReadTemplate));
		if(m_SlotUpdateTemplate != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_SLOT_UPDATE_TEMP)), m_SlotUpdateTemplate));
		if(m_ATOL != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_TRANS_ATOL)), m_ATOL));
		if(m_MTOL != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_TRANS_MTOL)), m_MTOL));
		if(m_ATDTOL != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_ATDTOL)), m_ATDTOL));
		if(m_TerminalTransData != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_TREMIANL_TRANS_DATA)), m_TerminalTransData));
		if(m_SupportTransType != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_SUPPORT_TRANS_TYPE)), m_SupportTransType));
		// The nested RiskParam is first encoded to its own TLV bytes, and that array becomes the
		// value of the outer tag. RiskParam.parser can later parse the same bytes again.
		if(m_RiskParamPurchase != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_PURCHASE)), 
							m_RiskParamPurchase.build()));
	
		if(m_RiskParamCash != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_CASH)), 
							m_RiskParamCash.build()));
		if(m_RiskParamCashBack != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_CASH_BACK)), 
							m_RiskParamCashBack.build()));
		if(m_RiskParamRefund != null)
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_REFUND)), 
							m_RiskParamRefund.build()));
			
		return mBerTlvBuilder.buildArray();
	}

	@Override
	public void parser(String hex) {
		BerTlvParser mParser = new BerTlvParser();
		BerTlvs mTLvs = mParser.parse(HexUtil.parseHex(hex));
		
		BerTlv tlv = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_AID)));
		
		if(tlv != null)m_AID = tlv.getBytesValue();
		
		tlv = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_SLOT_READ_TEMP)));
		
		if(tlv != null)m_SlotReadTemplate = tlv.getBytesValue();
		
		tlv = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_SLOT_UPDATE_TEMP)));
		
		if(tlv != null)m_SlotUpdateTemplate = tlv.getBytesValue();
		
		tlv = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_TRANS_ATOL)));
		
		if(tlv != null)m_ATOL = tlv.getBytesValue();
		
		tlv = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_TRANS_MTOL)));
		
		if(tlv != null)m_MTOL = tlv.getBytesValue();
		
		tlv = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_ATDTOL)));
		
		if(tlv != null)m_ATDTOL = tlv.getBytesValue();
		
		tlv = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_TREMIANL_TRANS_DATA)));
		
		if(tlv != null)m_TerminalTransData = tlv.getBytesValue();
		
		
		tlv = mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_SUPPORT_TRANS_TYPE)));
		
		if(tlv != null)m_SupportTransType = tlv.getBytesValue();
				
		// Unlike the byte fields, each risk group is replaced by a fresh RiskParam on every call,
		// even when its tag is absent. After parser these four fields are never null, so a later
		// build always writes 9F09 to 9F12 from those instances.
		m_RiskParamPurchase = new RiskParam();
		if(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_PURCHASE))) != null)
			m_RiskParamPurchase.parser(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_PURCHASE))).getHexValue());
		
		m_RiskParamCash = new RiskParam();
		if(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_CASH))) != null)
			m_RiskParamCash.parser(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_CASH))).getHexValue());
		
		m_RiskParamCashBack = new RiskParam();
		if(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_CASH_BACK))) != null)
			m_RiskParamCashBack.parser(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_CASH_BACK))).getHexValue());
		
		m_RiskParamRefund = new RiskParam();
		if(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_REFUND))) != null)
			m_RiskParamRefund.parser(mTLvs.find(new BerTag(HexUtil.parseHex(TAG_DTP_RISK_REFUND))).getHexValue());
	}

	/**
	 * The getters return the stored array reference itself, so changing the returned array changes
	 * what build emits.
	 */
	public byte[] getM_AID() {
		return m_AID;
	}

	public void setM_AID(byte[] m_AID) {
		this.m_AID = m_AID;
	}

	public byte[] getM_SlotReadTemplate() {
		return m_SlotReadTemplate;
	}

	public void setM_SlotReadTemplate(byte[] m_SlotReadTemplate) {
		this.m_SlotReadTemplate = m_SlotReadTemplate;
	}

	public byte[] getM_SlotUpdateTemplate() {
		return m_SlotUpdateTemplate;
	}

	public void setM_SlotUpdateTemplate(byte[] m_SlotUpdateTemplate) {
		this.m_SlotUpdateTemplate = m_SlotUpdateTemplate;
	}

	public byte[] getM_ATOL() {
		return m_ATOL;
	}

	public void setM_ATOL(byte[] m_ATOL) {
		this.m_ATOL = m_ATOL;
	}

	public byte[] getM_MTOL() {
		return m_MTOL;
	}

	public void setM_MTOL(byte[] m_MTOL) {
		this.m_MTOL = m_MTOL;
	}

	public byte[] getM_ATDTOL() {
		return m_ATDTOL;
	}

	public void setM_ATDTOL(byte[] m_ATDTOL) {
		this.m_ATDTOL = m_ATDTOL;
	}

	public byte[] getM_TerminalTransData() {
		return m_TerminalTransData;
	}

	public void setM_TerminalTransData(byte[] m_TerminalTransData) {
		this.m_TerminalTransData = m_TerminalTransData;
	}

	public byte[] getM_SupportTransType() {
		return m_SupportTransType;
	}

	public void setM_SupportTransType(byte[] m_SupportTransType) {
		this.m_SupportTransType = m_SupportTransType;
	}

	public RiskParam getM_RiskParamPurchase() {
		return m_RiskParamPurchase;
	}

	public void setM_RiskParamPurchase(RiskParam m_RiskParamPurchase) {
		this.m_RiskParamPurchase = m_RiskParamPurchase;
	}

	public RiskParam getM_RiskParamCash() {
		return m_RiskParamCash;
	}

	public void setM_RiskParamCash(RiskParam m_RiskParamCash) {
		this.m_RiskParamCash = m_RiskParamCash;
	}

	public RiskParam getM_RiskParamCashBack() {
		return m_RiskParamCashBack;
	}

	public void setM_RiskParamCashBack(RiskParam m_RiskParamCashBack) {
		this.m_RiskParamCashBack = m_RiskParamCashBack;
	}

	public RiskParam getM_RiskParamRefund() {
		return m_RiskParamRefund;
	}

	public void setM_RiskParamRefund(RiskParam m_RiskParamRefund) {
		this.m_RiskParamRefund = m_RiskParamRefund;
	}
	
	
}
