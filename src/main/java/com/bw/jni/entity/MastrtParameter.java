/*
 * Holds one kernel's terminal configuration as byte fields plus four decimal limits, and converts
 * it to and from a BER-TLV byte string. The constructor fills in defaults. The 9F1D value is taken
 * from the shared GlobalTransData instance at that moment. Setters or parser can replace any of
 * these values afterwards. build encodes every field under its tag, turning each limit into a
 * twelve-digit zero-padded string first, and parser undoes the limit encoding by reading each
 * limit's hex text as a decimal number.
 */
package com.bw.jni.entity;

import com.tormerix.utils.GlobalTransData;
import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;

public class MastrtParameter implements Serializable, IKernel {

	private static final long serialVersionUID = 1L;
	/**
	 * Each tag string is turned into a BerTag with HexUtil.parseHex in both build and parser, so
	 * editing a constant here changes the written tag and the looked-up tag together.
	 */
	private static final String TAG_SECURITY_CAP = "DF811F";
	private static final String TAG_CARD_DATA_INPUT_CAP = "DF8117";
	private static final String TAG_CVM_CAP_CVM_REQ = "DF8118";
	private static final String TAG_CVM_CAP_NO_CVM_REQ = "DF8119";
	private static final String TAG_MS_CVM_CAP_CVM_REQ = "DF811E";

	private static final String TAG_MS_CVM_CAP_NO_CVM_REQ = "DF812C";

	private static final String TAG_KERNEL_CONFIG = "DF811B";

	private static final String TAG_DEFAULT_UDOL = "DF811A";
	private static final String TAG_TERMINAL_APP_VERSION = "9F6D";

	private static final String TAG_MASTER_TRAN_CAT_CODE = "9F53";

	private static final String TAG_RCFL = "DF8123";

	private static final String TAG_MASTER_RCTL_NO_ODCVM = "DF8124";
	private static final String TAG_MASTER_RCTL_ODCVM = "DF8125";
	private static final String TAG_MASTER_CVM_REQ_LIMIT = "DF8126";
	private static final String TAG_TERMINAL_RISK_MANAGEMENT_DATA = "9F1D";

	private byte[] m_SecurityCap;
	private byte[] m_CardDataInputCap;
	private byte[] m_CvmCapCvmReq;
	private byte[] m_CvmCapNoCvmReq;
	private byte[] m_MS_CvmCapCvmReq;
	private byte[] m_MS_CvmCapNoCvmReq;
	private byte[] m_KernelConfig;
	private byte[] m_DefaultUdol;
	private byte[] m_AppVersion;
	private byte[] m_CategoryCode;
	private byte[] m_TRMD;

	/**
	 * Limits are held as plain decimal counts; build writes each as exactly twelve digits, so a
	 * count longer than twelve digits loses its leading digits in fillString.
	 */
	private long m_ContactlessFloorLimit = 10000;
	private long m_ContactlessTransLimitOdCvm;
	private long m_ContactlessTransLimitNoODCvm;
	private long m_ContactlessCVMLimit = 2000;

	public MastrtParameter() {
		m_ContactlessTransLimitNoODCvm = 20000;
		m_ContactlessTransLimitOdCvm = 25000;
		m_SecurityCap = BCDHelper
				.StrToBCD("08");
		m_CardDataInputCap = BCDHelper
				.StrToBCD("00");
		m_CvmCapCvmReq = BCDHelper
				.StrToBCD("60");
		m_CvmCapNoCvmReq = BCDHelper
				.StrToBCD("08");
		m_MS_CvmCapCvmReq = BCDHelper
				.StrToBCD("10");
		m_MS_CvmCapNoCvmReq = BCDHelper
				.StrToBCD("00");
		m_KernelConfig = BCDHelper
				.StrToBCD("20");
		m_DefaultUdol = BCDHelper
				.StrToBCD("9F6A04");
		m_AppVersion = BCDHelper
				.StrToBCD("0001");
		m_CategoryCode = BCDHelper
				.StrToBCD("10");
		// The 9F1D value is computed from the shared GlobalTransData text only once, here; later
		// changes to that shared value are not seen by this object unless setM_TRMD is called.
		m_TRMD = BCDHelper.StrToBCD(GlobalTransData.getInstance().m_TRMD);

	}

	@Override
	public byte[] build() {
		// Tags are appended in this fixed sequence and the builder emits them in the same order,
		// so the output layout follows the order of these calls.
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_SECURITY_CAP)),
				m_SecurityCap));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CARD_DATA_INPUT_CAP)),
				m_CardDataInputCap));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CVM_CAP_CVM_REQ)),
				m_CvmCapCvmReq));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CVM_CAP_NO_CVM_REQ)),
				m_CvmCapNoCvmReq));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MS_CVM_CAP_CVM_REQ)),
				m_MS_CvmCapCvmReq));

		mBerTlvBuilder.addBerTlv(new BerTlv(
				new BerTag(HexUtil.parseHex(TAG_MS_CVM_CAP_NO_CVM_REQ)), m_MS_CvmCapNoCvmReq));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_KERNEL_CONFIG)),
				m_KernelConfig));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_DEFAULT_UDOL)),
				m_DefaultUdol));

		mBerTlvBuilder.addBerTlv(new BerTlv(
				new BerTag(HexUtil.parseHex(TAG_TERMINAL_APP_VERSION)), m_AppVersion));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MASTER_TRAN_CAT_CODE)), m_CategoryCode));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(
				TAG_TERMINAL_RISK_MANAGEMENT_DATA)), m_TRMD));

		// Worked example: the default floor limit 10000 becomes "000000010000" through fillString,
		// and StrToBCD converts that text into the value stored under DF8123; the three limits
		// below use the same steps.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_RCFL)),
				BCDHelper.StrToBCD(fillString(m_ContactlessFloorLimit + "", 12))));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MASTER_RCTL_NO_ODCVM)),
				BCDHelper.StrToBCD(fillString(m_ContactlessTransLimitNoODCvm
						+ "", 12))));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MASTER_RCTL_ODCVM)),
				BCDHelper.StrToBCD(fillString(m_ContactlessTransLimitOdCvm
						+ "", 12))));

		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_MASTER_CVM_REQ_LIMIT)),
				BCDHelper.StrToBCD(fillString(m_ContactlessCVMLimit + "", 12))));

		// The encoded list is also printed as text through bcdToString before it is returned.
		byte[] data = mBerTlvBuilder.buildArray();

		System.out.println("MastrtParameter "
				+ BCDHelper.bcdToString(data, 0, data.length));

		return data;
	}

	@Override
	public void parser(String data) {

		BerTlvParser mParser = new BerTlvParser();
		// The input is hex text, converted to bytes by StrToBCD before parsing, so a string
		// produced from build's output can be fed back here.
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(data));

		// These eight tags and the four limit tags below are read without a null check, so the
		// input must contain each of them. If one is missing, dereferencing the result of find
		// stops the method partway, and the fields already assigned keep their new values.
		m_SecurityCap = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_SECURITY_CAP))).getBytesValue();
		m_CardDataInputCap = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CARD_DATA_INPUT_CAP))).getBytesValue();
		m_CvmCapCvmReq = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CVM_CAP_CVM_REQ))).getBytesValue();
		m_CvmCapNoCvmReq = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CVM_CAP_NO_CVM_REQ))).getBytesValue();
		m_MS_CvmCapCvmReq = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_MS_CVM_CAP_CVM_REQ))).getBytesValue();
		m_MS_CvmCapNoCvmReq = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_MS_CVM_CAP_NO_CVM_REQ))).getBytesValue();
		m_KernelConfig = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_KERNEL_CONFIG))).getBytesValue();
		m_DefaultUdol = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_DEFAULT_UDOL))).getBytesValue();
		// Only these three tags are optional. When one is absent its field keeps whatever it held
		// before: the constructor default, a setter value or an earlier parse.
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_TERMINAL_APP_VERSION))) != null) {
			m_AppVersion = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_TERMINAL_APP_VERSION))).getBytesValue();
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_MASTER_TRAN_CAT_CODE))) != null) {
			m_CategoryCode = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_MASTER_TRAN_CAT_CODE))).getBytesValue();
		}
		if (mBerTlvs
				.find(new BerTag(HexUtil.parseHex(TAG_TERMINAL_RISK_MANAGEMENT_DATA))) != null) {
			m_TRMD = mBerTlvs
					.find(new BerTag(HexUtil.parseHex(TAG_TERMINAL_RISK_MANAGEMENT_DATA)))
					.getBytesValue();
		}
		// Limits are read back by parsing the hex text of a BCD value as a decimal long, so
		// "000000020000" becomes 20000. Any non-digit nibble
		// makes parseLong throw.
		m_ContactlessTransLimitNoODCvm = Long.parseLong(mBerTlvs.find(
				new BerTag(HexUtil.parseHex(TAG_MASTER_RCTL_NO_ODCVM))).getHexValue());
		m_ContactlessTransLimitOdCvm = Long.parseLong(mBerTlvs.find(
				new BerTag(HexUtil.parseHex(TAG_MASTER_RCTL_ODCVM))).getHexValue());
		m_ContactlessCVMLimit = Long.parseLong(mBerTlvs.find(
				new BerTag(HexUtil.parseHex(TAG_MASTER_CVM_REQ_LIMIT))).getHexValue());
		// The floor limit is read last, so if any earlier limit fails to parse, this field keeps
		// its previous value.
		m_ContactlessFloorLimit = Long.parseLong(mBerTlvs.find(
				new BerTag(HexUtil.parseHex(TAG_RCFL))).getHexValue());
	}

	/* Left-pads with '0' to maxLength; longer input keeps only its last maxLength chars. */
	public static String fillString(String str, int maxLength) {
		// A null str is treated as empty, so fillString(null, 12) returns twelve zeros.
		String s = str;
		if (s == null) {
			s = "";
		}
		int continueLength = s.length();
		// Example: "1234567890123" with maxLength 12 has length 13, so the substring from index 1
		// gives "234567890123".
		if (continueLength >= maxLength) {
			return s.substring(continueLength - maxLength, continueLength);
		}

		StringBuffer sbuf = new StringBuffer();
		// Example: "2000" with maxLength 12 gives fillWidth 8, so eight zeros are appended before
		// the text, producing "000000002000".
		int fillWidth = maxLength - s.length();
		for (int i = 0; i < fillWidth; i++) {
			sbuf.append("0");
		}
		sbuf.append(s);
		return sbuf.toString();
	}

	/**
	 * Getters return the stored array itself, so a caller that modifies it also changes what the
	 * next build writes.
	 */
	public byte[] getM_SecurityCap() {
		return m_SecurityCap;
	}

	/**
	 * Setters keep the caller's array reference rather than a copy, so changes the caller makes to
	 * that array afterwards appear in the next build.
	 */
	public void setM_SecurityCap(byte[] m_emv_securityCapabilitity) {
		this.m_SecurityCap = m_emv_securityCapabilitity;
	}

	public byte[] getM_CardDataInputCap() {
		return m_CardDataInputCap;
	}

	public void setM_CardDataInputCap(byte[] m_cardDataInCapabilityly) {
		this.m_CardDataInputCap = m_cardDataInCapabilityly;
	}

	public byte[] getM_CvmCapCvmReq() {
		return m_CvmCapCvmReq;
	}

	public void setM_CvmCapCvmReq(byte[] m_cvmCap_CvmReq) {
		this.m_CvmCapCvmReq = m_cvmCap_CvmReq;
	}

	public byte[] getM_CvmCapNoCvmReq() {
		return m_CvmCapNoCvmReq;
	}

	public void setM_CvmCapNoCvmReq(byte[] m_cvmCap_noCvmReq) {
		this.m_CvmCapNoCvmReq = m_cvmCap_noCvmReq;
	}
	
	/**
	 * Replaces the value taken from GlobalTransData at construction; this class has no matching
	 * getter for it.
	 */
	public void setM_TRMD(byte[] trmd) {
		this.m_TRMD = trmd;
	}

	public byte[] getM_MS_CvmCapCvmReq() {
		return m_MS_CvmCapCvmReq;
	}

	public void setM_MS_CvmCapCvmReq(byte[] m_MS_cvmCap_CvmReq) {
		this.m_MS_CvmCapCvmReq = m_MS_cvmCap_CvmReq;
	}

	public byte[] getM_MS_CvmCapNoCvmReq() {
		return m_MS_CvmCapNoCvmReq;
	}

	public void setM_MS_CvmCapNoCvmReq(byte[] m_MS_cvmCap_noCvmReq) {
		this.m_MS_CvmCapNoCvmReq = m_MS_cvmCap_noCvmReq;
	}

	public byte[] getM_KernelConfig() {
		return m_KernelConfig;
	}

	public void setM_KernelConfig(byte[] m_kernelConfigurauon) {
		this.m_KernelConfig = m_kernelConfigurauon;
	}

	public byte[] getM_DefaultUdol() {
		return m_DefaultUdol;
	}

	public void setM_DefaultUdol(byte[] m_defaultUdol) {
		this.m_DefaultUdol = m_defaultUdol;
	}

	/**
	 * Limit setters accept any long with no range check; build then keeps only the last twelve
	 * characters of its decimal text.
	 */
	public long getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}

	public void setM_ContactlessFloorLimit(long m_ccFloorLimit) {
		this.m_ContactlessFloorLimit = m_ccFloorLimit;
	}

	public long getM_ContactlessTransLimitOdCvm() {
		return m_ContactlessTransLimitOdCvm;
	}

	public void setM_ContactlessTransLimitOdCvm(long m_ccTransLimitOdcvm) {
		this.m_ContactlessTransLimitOdCvm = m_ccTransLimitOdcvm;
	}

	public long getM_ContactlessTransLimitNoODCvm() {
		return m_ContactlessTransLimitNoODCvm;
	}

	public void setM_ContactlessTransLimitNoODCvm(long m_ccTransLimitNoOdcvm) {
		this.m_ContactlessTransLimitNoODCvm = m_ccTransLimitNoOdcvm;
	}

	public long getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}

	public void setM_ContactlessCVMLimit(long m_ccTransCvmLimit) {
		this.m_ContactlessCVMLimit = m_ccTransCvmLimit;
	}

}
