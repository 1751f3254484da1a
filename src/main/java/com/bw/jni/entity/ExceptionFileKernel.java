/*
 * Holds one exception file entry, a PAN and a serial number as raw bytes, and converts it to
 * BER-TLV bytes under 9F01 and 9F02 and back.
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

public class ExceptionFileKernel implements Serializable,IKernel{
	private static final long serialVersionUID = 1L;
	private static final String TAG_EXCEPTIONFILE_PAN = "9F01";
	private static final String TAG_EXCEPTIONFILE_SERIAL_NO = "9F02";
	private byte[] m_pPan;
	private byte[] m_pSerialNo;
	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		// Both tags are always written, PAN first and then serial number.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_EXCEPTIONFILE_PAN)), m_pPan));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_EXCEPTIONFILE_SERIAL_NO)), m_pSerialNo));
		byte [] build = mBerTlvBuilder.buildArray();
		return build;
	}

	@Override
	public void parser(String data) {
		BerTlvParser mParser = new BerTlvParser();
		// The input goes through BCDHelper.StrToBCD rather than the HexUtil.parseHex used
		// elsewhere. Both tags must be present, because the result of each find is dereferenced
		// directly.
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(data));
		setM_pPan(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_EXCEPTIONFILE_PAN))).getBytesValue());
		setM_pSerialNo(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_EXCEPTIONFILE_SERIAL_NO))).getBytesValue());
	}
	public byte[] getM_pPan() {
		return m_pPan;
	}

	public void setM_pPan(byte[] m_pPan) {
		this.m_pPan = m_pPan;
	}

	public byte[] getM_pSerialNo() {
		return m_pSerialNo;
	}

	public void setM_pSerialNo(byte[] m_pSerialNo) {
		this.m_pSerialNo = m_pSerialNo;
	}

}
