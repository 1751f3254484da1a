/*
 * Holds terminal and merchant parameters as raw byte arrays and converts them to and from a
 * BER-TLV message, one tag per field. build() writes only the non-null fields, in a fixed order,
 * and logs the result. parser() reads a hex string and replaces only the fields whose tags it
 * finds. toString() renders every field through BCDHelper for debugging. These tag numbers overlap
 * StartKernel's with different meanings, so parsing one class's message with the other would put
 * values in the wrong fields; for example, StartKernel's amount at 9F02 would land in
 * m_TerminalCountryCode.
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
 * Serializable with a fixed serialVersionUID of 1; its whole state is the byte-array fields below.
 */
public class TerminalInfoKernel implements Serializable,IKernel{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each tag maps to one field and is used by both build() and parser(), so editing a tag value
	 * changes both directions at once.
	 */
	private final static String TAG_PARAM_TERMINAL_ID = "9F01";

	private final static String TAG_PARAM_TERMINAL_COUNTRY_CODE = "9F02";

	private final static String TAG_PARAM_TERMINAL_ENTRY_MODE = "9F03";

	private final static String TAG_PARAM_MERCHANT_MERCHANT_ID = "9F04";

	private final static String TAG_PARAM_MERCHANT_CATEGORY_CODE = "9F05";
	
	private final static String TAG_PARAM_MERCHANT_LOCATION = "9F06";
	
	private final static String TAG_PARAM_TRANS_CURRENCY_CODE = "9F07";
	
	private final static String TAG_PARAM_TRANS_CURRENCY_EXP = "9F08";
	
	private final static String TAG_PARAM_TRANS_REF_CURRENCY_CODE = "9F09";
	
	private final static String TAG_PARAM_TRANS_REF_CURRENCY_EXP = "9F10";

	private final static String TAG_PARAM_IFD_SERIAL_NUMBER = "9F11";

	/**
	 * Setters store the caller's array reference without copying, so changing that array after the
	 * call changes what build() sends. A null field means its tag is left out of the message.
	 */
	private byte[] m_TerminalID;
	
	private byte[] m_TerminalCountryCode;
	
	private byte[] m_TerminalEntryMode;
	
	private byte[] m_Merchant_ID;
	
	private byte[] m_Merchant_Category_Code;
	
	private byte[] m_Merchant_Location;
	
	private byte[] m_Trans_Currency_Code;
	
	private byte[]  m_Trans_Currency_Exp;
	
	private byte[] m_Trans_Ref_Currency_Code;
	
	private byte[] m_Trans_Ref_Currency_Exp;

	private byte[] m_IFD_Serial_Number;

	public byte[] getM_TerminalID() {
		return m_TerminalID;
	}
	public void setM_TerminalID(byte[] m_TerminalID) {
		this.m_TerminalID = m_TerminalID;
	}
	public byte[] getM_TerminalCountryCode() {
		return m_TerminalCountryCode;
	}
	public void setM_TerminalCountryCode(byte[] m_TerminalCountryCode) {
		this.m_TerminalCountryCode = m_TerminalCountryCode;
	}
	public byte[] getM_Merchant_ID() {
		return m_Merchant_ID;
	}
	public void setM_Merchant_ID(byte[] m_Merchant_ID) {
		this.m_Merchant_ID = m_Merchant_ID;
	}
	public byte[] getM_Merchant_Category_Code() {
		return m_Merchant_Category_Code;
	}
	public void setM_Merchant_Category_Code(byte[] m_Merchant_Category_Code) {
		this.m_Merchant_Category_Code = m_Merchant_Category_Code;
	}
	public byte[] getM_Merchant_Location() {
		return m_Merchant_Location;
	}
	public void setM_Merchant_Location(byte[] m_Merchant_Location) {
		this.m_Merchant_Location = m_Merchant_Location;
	}
	public byte[] getM_Trans_Currency_Code() {
		return m_Trans_Currency_Code;
	}
	public void setM_Trans_Currency_Code(byte[] m_Trans_Currency_Code) {
		this.m_Trans_Currency_Code = m_Trans_Currency_Code;
	}
	public byte[] getM_Trans_Ref_Currency_Code() {
		return m_Trans_Ref_Currency_Code;
	}
	public void setM_Trans_Ref_Currency_Code(byte[] m_Trans_Ref_Currency_Code) {
		this.m_Trans_Ref_Currency_Code = m_Trans_Ref_Currency_Code;
	}
	public byte[] getM_Trans_Currency_Exp() {
		return m_Trans_Currency_Exp;
	}
	public void setM_Trans_Currency_Exp(byte[] m_Trans_Currency_Exp) {
		this.m_Trans_Currency_Exp = m_Trans_Currency_Exp;
	}
	public byte[] getM_Trans_Ref_Currency_Exp() {
		return m_Trans_Ref_Currency_Exp;
	}
	public void setM_Trans_Ref_Currency_Exp(byte[] m_Trans_Ref_Currency_Exp) {
		this.m_Trans_Ref_Currency_Exp = m_Trans_Ref_Currency_Exp;
	}
	public byte[] getM_TerminalEntryMode() {
		return m_TerminalEntryMode;
	}
	public void setM_TerminalEntryMode(byte[] m_TerminalEntryMode) {
		this.m_TerminalEntryMode = m_TerminalEntryMode;
	}
	public byte[] getM_IFD_Serial_Number() {
		return m_IFD_Serial_Number;
	}

	public void setM_IFD_Serial_Number(byte[] m_IFD_Serial_Number) {
		this.m_IFD_Serial_Number = m_IFD_Serial_Number;
	}
	
	/**
	 * Writes fields in tag order, 9F01 through 9F11, skipping each null field rather than sending
	 * an empty value.
	 */
	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		if (m_TerminalID !=null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ID)), m_TerminalID));		
		}
		
		if (m_TerminalCountryCode !=null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_COUNTRY_CODE)), m_TerminalCountryCode));	
		}
		if (m_TerminalEntryMode !=null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ENTRY_MODE)), m_TerminalEntryMode));	
		}
		if (m_Merchant_ID !=null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_MERCHANT_ID)), m_Merchant_ID));	
		}
		if (m_Merchant_Category_Code!=null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_CATEGORY_CODE)), m_Merchant_Category_Code));	
		}
		if (m_Merchant_Location!=null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_LOCATION)), m_Merchant_Location));
		}
		if (m_Trans_Currency_Code != null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_CODE)), m_Trans_Currency_Code));
		}
		if (m_Trans_Currency_Exp != null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_EXP)), m_Trans_Currency_Exp));
		}
		if (m_Trans_Ref_Currency_Code != null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_CODE)), m_Trans_Ref_Currency_Code));	
		}
		if (m_Trans_Ref_Currency_Exp != null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_EXP)), m_Trans_Ref_Currency_Exp));
		}

		if (m_IFD_Serial_Number != null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PARAM_IFD_SERIAL_NUMBER)), m_IFD_Serial_Number));
		}
		byte[] build = mBerTlvBuilder.buildArray();
		// Logs the full encoded parameters through LogUtil.si before returning them.
		LogUtil.si(getClass(), "TerminalInfoKernel:" + BCDHelper.bcdToString(build, 0, build.length));
		return build;
	}
	@Override
	public void parser(String terminalData) {
		BerTlvParser mParser = new BerTlvParser();
		// BCDHelper.StrToBCD converts the input text into bytes before TLV parsing, so the
		// argument is the text form of the message.
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(terminalData));
		// Each tag is looked up twice, once for the presence test and once for the value. A tag
		// absent from the input keeps the field's previous value, so parsing into a reused
		// instance can leave values from earlier calls alongside the new ones.
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ID)))!=null) {
			this.m_TerminalID = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ID))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_COUNTRY_CODE)))!=null) {
			this.m_TerminalCountryCode = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_COUNTRY_CODE))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ENTRY_MODE)))!=null) {
			this.m_TerminalEntryMode = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TERMINAL_ENTRY_MODE))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_MERCHANT_ID)))!=null) {
			this.m_Merchant_ID = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_MERCHANT_ID))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_CATEGORY_CODE)))!=null) {
			this.m_Merchant_Category_Code = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_CATEGORY_CODE))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_LOCATION)))!=null) {
			this.m_Merchant_Location = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_MERCHANT_LOCATION))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_CODE)))!=null) {
			this.m_Trans_Currency_Code = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_CODE))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_EXP)))!=null) {
			this.m_Trans_Currency_Exp = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_CURRENCY_EXP))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_CODE)))!=null) {
			this.m_Trans_Ref_Currency_Code = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_CODE))).getBytesValue();	
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_EXP)))!=null) {
			this.m_Trans_Ref_Currency_Exp = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_TRANS_REF_CURRENCY_EXP))).getBytesValue();	
		}

		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_IFD_SERIAL_NUMBER)))!=null) {
			this.m_IFD_Serial_Number = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_PARAM_IFD_SERIAL_NUMBER))).getBytesValue();
		}
	}
	/**
	 * Null-tolerant wrapper for toString(); the null it returns prints as the text null when
	 * concatenated.
	 */
	private String bcdToString(byte[] mByte){
		if (mByte == null) {
			return null;
		}
		return BCDHelper.bcdToString(mByte, 0, mByte.length);
	}
	/**
	 * Renders every field, set or not, in the same order build() writes them, each through the
	 * null-tolerant helper above.
	 */
	@Override
	public String toString() {
		return "TerminalInfoKernel [" +
				"m_TerminalID=" +
				bcdToString(m_TerminalID) +
				", m_TerminalCountryCode=" +
				bcdToString(m_TerminalCountryCode) +
				", m_TerminalEntryMode=" +
				bcdToString(m_TerminalEntryMode) +
				", m_Merchant_ID=" +
				bcdToString(m_Merchant_ID) +
				", m_Merchant_Category_Code=" +
				bcdToString(m_Merchant_Category_Code) +
				", m_Merchant_Location=" +
				bcdToString(m_Merchant_Location) +
				", m_Trans_Currency_Code=" +
				bcdToString(m_Trans_Currency_Code) +
				", m_Trans_Currency_Exp=" +
				bcdToString(m_Trans_Currency_Exp) +
				", m_Trans_Ref_Currency_Code=" +
				bcdToString(m_Trans_Ref_Currency_Code) +
				", m_Trans_Ref_Currency_Exp=" +
				bcdToString(m_Trans_Ref_Currency_Exp) +
				", m_IFD_Serial_Number=" +
				bcdToString(m_IFD_Serial_Number) + "]";
	}
	
}
