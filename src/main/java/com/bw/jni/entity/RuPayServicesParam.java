/*
 * Encodes one RuPay service entry as BER-TLV and decodes it back; RuPayParameter nests it under a
 * 5F tag. build() writes the active flag as one byte under 9F01 and adds service ID, qualifier and
 * data under 9F02 to 9F04 only when they are set. It then appends each acquirer entry under 5F 01
 * to 5F 0A. parser() reads the same tags from a hex string and replaces every acquirer slot with a
 * new RuPayPRMacqParam.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;

public class RuPayServicesParam implements Serializable {
	private boolean m_Active;
    private static final String TAG_RUPAY_SERVICE_ACTIVE = "9F01";
    private static final String TAG_RUPAY_SERVICE_SERVICE_ID = "9F02";
    private static final String TAG_RUPAY_SERVICE_SERVICE_QUALIFIER = "9F03";
    private static final String TAG_RUPAY_SERVICE_SERVICE_DATA = "9F04";
	private String m_ServiceID;
	private byte[] m_ServiceQualifier;
	private byte[] m_ServiceData;
	/**
	 * Ten acquirer slots; the array length bounds both loops and sets the highest 5F tag used.
	 */
	private RuPayPRMacqParam[] m_RuPayPRMacqParams = new RuPayPRMacqParam[10];
	
 	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		
        if (m_Active) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_ACTIVE)), BCDHelper.StrToBCD("01")));
        } else {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_ACTIVE)), BCDHelper.StrToBCD("00")));
        }
        
        if (m_ServiceID != null) {
        	// The ID is stored as the bytes from String.getBytes(), which uses the platform
        	// default charset, and parser reads it back with getTextValue.
        	mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_ID)), m_ServiceID.getBytes()));
		}
        
        if (m_ServiceQualifier != null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_QUALIFIER)), m_ServiceQualifier));
		}
        
		if (m_ServiceData != null) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_DATA)), m_ServiceData));
		}
		
		// each acquirer entry is stored under tag 5F + its 1-based index
		for (int i = 1; i <= m_RuPayPRMacqParams.length; i++) {
			// Only slots with a key are written, so the empty objects parser creates for missing
			// tags are not re-encoded.
			if (m_RuPayPRMacqParams[i-1] != null && m_RuPayPRMacqParams[i-1].getM_PRMacqKey() != null) {
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(new byte[] { (byte)0x5F, (byte)i }), m_RuPayPRMacqParams[i-1].build()));
			}
		}
		
		return mBerTlvBuilder.buildArray();
	}
	
	public void parser(String tlvHex) {
		BerTlvParser mParser = new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(tlvHex));
		
		// Tag 9F01 is required, and a missing tag leads to a NullPointerException. Only the first
		// byte decides m_Active, with 01 meaning true.
		byte[] data = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_ACTIVE))).getBytesValue();
        String mConfigStr = BCDHelper.bcdToString(data, 0, data.length);
        int start = 0;
        int end = 2;
        
        m_Active = mConfigStr.substring(start, end).equals("01");
        
        // When an optional tag is absent, the field keeps its previous value instead of being
        // cleared.
        if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_ID))) != null) {
        	m_ServiceID = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_ID))).getTextValue();
		}
		
        if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_QUALIFIER))) != null) {
        	m_ServiceQualifier = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_QUALIFIER))).getBytesValue();
		}
		
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_DATA))) != null) {
			m_ServiceData = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_RUPAY_SERVICE_SERVICE_DATA))).getBytesValue();
		}
        
        // As in RuPayParameter.parser, every slot gets a new object, filled only when tag 5F i is
        // present.
        for (int i = 1; i <= m_RuPayPRMacqParams.length; i++) {
        	BerTlv mDrlTlv = mBerTlvs.find(new BerTag(new byte[] { (byte)0x5F, (byte)i }));
        	m_RuPayPRMacqParams[i-1] = new RuPayPRMacqParam();
        	if (mDrlTlv != null) {
        		m_RuPayPRMacqParams[i-1].parser(mDrlTlv.getHexValue());
        	}
        }
	}
	
	public boolean isM_Active() {
		return m_Active;
	}
	public void setM_Active(boolean m_Active) {
		this.m_Active = m_Active;
	}
	public String getM_ServiceID() {
		return m_ServiceID;
	}
	public void setM_ServiceID(String m_ServiceID) {
		this.m_ServiceID = m_ServiceID;
	}
	public byte[] getM_ServiceQualifier() {
		return m_ServiceQualifier;
	}
	public void setM_ServiceQualifier(byte[] m_ServiceQualifier) {
		this.m_ServiceQualifier = m_ServiceQualifier;
	}
	public byte[] getM_ServiceData() {
		return m_ServiceData;
	}
	public void setM_ServiceData(byte[] m_ServiceData) {
		this.m_ServiceData = m_ServiceData;
	}
	public RuPayPRMacqParam[] getM_RuPayPRMacqParams() {
		return m_RuPayPRMacqParams;
	}

	public void setM_RuPayPRMacqParams(RuPayPRMacqParam[] m_RuPayPRMacqParams) {
		this.m_RuPayPRMacqParams = m_RuPayPRMacqParams;
	}
	
	/**
	 * Gives the hex text of a byte array, or null for a null array, so toString can show fields
	 * that are not set.
	 */
	private String BCD(byte[] data) {
		if (data == null) {
			return null;
		}
		return BCDHelper.bcdToString(data, 0, data.length);
	}

	/**
	 * Joins the active flag, service ID, qualifier and data (the last two as hex) with no
	 * separators; a null field appears as the text null. Acquirer entries are not included.
	 */
	@Override
	public String toString() {
		return new StringBuilder("")
			.append(m_Active).append("")
			.append(m_ServiceID).append("")
			.append(BCD(m_ServiceQualifier)).append("")
			.append(BCD(m_ServiceData)).append("")
			.toString();
	}
	
}
