/*
 * Holds one set of contactless limits and check switches and encodes it as a BER-TLV record using
 * tags 9F01 to 9F09; every entry except 9F01 is written only when its field calls for it. build
 * turns the fields into entries, and parser reads a hex string back into the same fields. A
 * missing tag carries meaning: a missing limit tag gives -1, and a missing check tag turns that
 * check off. main builds a sample, parses its output into a second instance and prints both
 * encodings for comparison.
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

public class QvsdcDrlParam implements Serializable {
	private static final String TAG_QVSDC_DRL_ACTIVE = "9F01";
	private static final String TAG_QVSDC_DRL_PROGRAME_ID = "9F02";
	private static final String TAG_QVSDC_DRL_CONTACTLESSTRANSLIMIT = "9F03";
	private static final String TAG_QVSDC_DRL_CONTACTLESSCVMLIMIT = "9F04";
	private static final String TAG_QVSDC_DRL_CONTACTLESSFLOORLIMIT = "9F05";
	private static final String TAG_QVSDC_DRL_ACTIVE_STATUS_CHECK = "9F06";
	private static final String TAG_QVSDC_DRL_ACTIVE_STATUS_PATH = "9F07";
	private static final String TAG_QVSDC_DRL_ZERO_AMT_CHECK = "9F08";
	private static final String TAG_QVSDC_DRL_ZERO_AMT_PATH = "9F09";
	/**
	 * Always encoded under 9F01, and parser requires that entry.
	 */
	private boolean m_Active; // true 有效 false 无效
	private String m_AppProgrameID;
	/**
	 * All three limits share this -1 rule, but a new instance starts at 0, so build writes all
	 * three as zero until they are set to -1 or parsed from a record that lacks them.
	 */
	private long m_ContactlessTransLimit; //-1 表示无该tag
	private long m_ContactlessCVMLimit;
	private long m_ContactlessFloorLimit;
	private boolean m_ActiveStatusCheck;
	/**
	 * Both path flags default to true and are encoded only when their check flag is true;
	 * otherwise build writes neither tag, and parser leaves the path flag unchanged.
	 */
	private boolean m_ActiveStatusPath = true;
	private boolean m_ActiveZeroAmtCheck;
	private boolean m_ZeroAmtPath = true;
	
	/**
	 * The program ID stays null and the zero-amount check stays off, so the sample has no 9F02,
	 * 9F08 or 9F09 entries. Each build call encodes the unchanged fields again.
	 */
	public static void main(String[] args){
		QvsdcDrlParam mDrlParam = new QvsdcDrlParam();
		mDrlParam.m_Active = true;
		mDrlParam.m_ActiveStatusCheck = true;
		mDrlParam.m_ActiveStatusPath = true;
		mDrlParam.m_ContactlessCVMLimit = 1000;
		mDrlParam.m_ContactlessFloorLimit = 2000;
		mDrlParam.m_ContactlessTransLimit = 3000;
		
		QvsdcDrlParam mDrlParam1 = new QvsdcDrlParam();
		System.out.println(BCDHelper.bcdToString(mDrlParam.build(),0, mDrlParam.build().length));
		mDrlParam1.parser(BCDHelper.bcdToString(mDrlParam.build(),0, mDrlParam.build().length));
		System.out.println(BCDHelper.bcdToString(mDrlParam1.build(),0, mDrlParam1.build().length));
		
	}
	public byte[] build(){
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		if(m_Active){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE)), BCDHelper.StrToBCD("01")));
		}else{
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE)), BCDHelper.StrToBCD("00")));
		}
		// A null program ID omits 9F02; getBytes encodes the ID with the platform default charset.
		if(m_AppProgrameID!=null){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_PROGRAME_ID)), m_AppProgrameID.getBytes()));
		}
		
		// Each limit is written as a 12-digit zero-padded decimal string before packing; for
		// example, 3000 becomes 000000003000.
		if(m_ContactlessTransLimit!=-1){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSTRANSLIMIT)), BCDHelper.StrToBCD(String.format("%012d", m_ContactlessTransLimit))));
		}
		if(m_ContactlessCVMLimit!=-1){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSCVMLIMIT)), BCDHelper.StrToBCD(String.format("%012d", m_ContactlessCVMLimit))));
		}
		if(m_ContactlessFloorLimit!=-1){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSFLOORLIMIT)), BCDHelper.StrToBCD(String.format("%012d", m_ContactlessFloorLimit))));
		}
		
		// The path entry is written inside this branch because parser looks for it only after
		// finding the check entry, and it must be present there.
		if(m_ActiveStatusCheck){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_CHECK)), BCDHelper.StrToBCD("01")));
			if(m_ActiveStatusPath){
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_PATH)), BCDHelper.StrToBCD("01")));
			}else{
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_PATH)), BCDHelper.StrToBCD("00")));
			}	
		}
		
		if(m_ActiveZeroAmtCheck){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_CHECK)), BCDHelper.StrToBCD("01")));
			if(m_ZeroAmtPath){
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_PATH)), BCDHelper.StrToBCD("01")));
			}else{
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_PATH)), BCDHelper.StrToBCD("00")));
			}	
		}
		return mBerTlvBuilder.buildArray();
	}
	
	/**
	 * m_AppProgrameID and the two path flags keep their earlier values when their tags are absent;
	 * every other field is reassigned on each call.
	 */
	public void parser(String str){
		BerTlvParser mParser =  new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(str));
		// Throws if 9F01 is missing, since find then returns null; only the first two characters
		// of its value are examined.
		byte[] data = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE))).getBytesValue();
		String mConfigStr = BCDHelper.bcdToString(data, 0, data.length);
		m_Active = mConfigStr.substring(0, 2).equals("01")?true:false;
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_PROGRAME_ID)))!=null){
			m_AppProgrameID = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_PROGRAME_ID))).getTextValue();
		}
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSTRANSLIMIT)))!=null){
			// Long.parseLong reads the value's hex text in base 10, so a value holding any hex
			// digit A-F throws NumberFormatException.
			m_ContactlessTransLimit = Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSTRANSLIMIT))).getHexValue());
		}else{
			m_ContactlessTransLimit = -1;
		}
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSCVMLIMIT)))!=null){
			m_ContactlessCVMLimit = Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSCVMLIMIT))).getHexValue());
		}else{
			m_ContactlessCVMLimit = -1;
		}
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSFLOORLIMIT)))!=null){
			m_ContactlessFloorLimit = Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_CONTACTLESSFLOORLIMIT))).getHexValue());
		}else{
			m_ContactlessFloorLimit = -1;
		}
		// Only the presence of 9F06 is tested, not its value, so an entry holding 00 still turns
		// the check on.
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_CHECK)))!=null){
			m_ActiveStatusCheck = true;
			// Only an integer value of exactly 1 gives true; any other value, such as 2, gives
			// false, and a missing 9F07 makes this line throw.
			if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ACTIVE_STATUS_PATH))).getIntValue()==1){
				m_ActiveStatusPath = true;
			}else{
				m_ActiveStatusPath = false;
			}
		}else{
			m_ActiveStatusCheck = false;
		}
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_CHECK)))!=null){
			m_ActiveZeroAmtCheck = true;
			if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_DRL_ZERO_AMT_PATH))).getIntValue()==1){
				m_ZeroAmtPath = true;
			}else{
				m_ZeroAmtPath = false;
			}
		}else{
			m_ActiveZeroAmtCheck = false;
		}
	}
	
	
	public boolean isM_Active() {
		return m_Active;
	}
	public void setM_Active(boolean m_Active) {
		this.m_Active = m_Active;
	}
	public String getM_AppProgrameID() {
		return m_AppProgrameID;
	}
	public void setM_AppProgrameID(String m_AppProgrameID) {
		this.m_AppProgrameID = m_AppProgrameID;
	}
	public long getM_ContactlessTransLimit() {
		return m_ContactlessTransLimit;
	}
	/**
	 * These setters take int, so they cannot set a limit above Integer.MAX_VALUE, although the
	 * fields are long and parser can store larger values.
	 */
	public void setM_ContactlessTransLimit(int m_ContactlessTransLimit) {
		this.m_ContactlessTransLimit = m_ContactlessTransLimit;
	}
	public long getM_ContactlessCVMLimit() {
		return m_ContactlessCVMLimit;
	}
	public void setM_ContactlessCVMLimit(int m_ContactlessCVMLimit) {
		this.m_ContactlessCVMLimit = m_ContactlessCVMLimit;
	}
	public long getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}
	public void setM_ContactlessFloorLimit(int m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
	}
	public boolean isM_ActiveStatusCheck() {
		return m_ActiveStatusCheck;
	}
	public void setM_ActiveStatusCheck(boolean m_ActiveStatusCheck) {
		this.m_ActiveStatusCheck = m_ActiveStatusCheck;
	}
	public boolean isM_ActiveStatusPath() {
		return m_ActiveStatusPath;
	}
	public void setM_ActiveStatusPath(boolean m_ActiveStatusPath) {
		this.m_ActiveStatusPath = m_ActiveStatusPath;
	}
	public boolean isM_ActiveZeroAmtCheck() {
		return m_ActiveZeroAmtCheck;
	}
	public void setM_ActiveZeroAmtCheck(boolean m_ActiveZeroAmtCheck) {
		this.m_ActiveZeroAmtCheck = m_ActiveZeroAmtCheck;
	}
	public boolean isM_ZeroAmtPath() {
		return m_ZeroAmtPath;
	}
	public void setM_ZeroAmtPath(boolean m_ZeroAmtPath) {
		this.m_ZeroAmtPath = m_ZeroAmtPath;
	}
	
}
