/*
 * Holds one AID's terminal parameter set and converts it to and from a BER-TLV byte string under
 * 9Fxx tags. build packs each field as a TLV: amounts and percentages become BCD through
 * BCDHelper, and boolean options become either present-or-absent tags or bits of a 20-byte
 * contactless block. parser does the reverse from a hex string. The two share only the instance
 * fields, so parser overwrites the state that build reads, and a parsed object can be rebuilt
 * directly.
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

public class AidKernel implements Serializable,IKernel{
	private static final long serialVersionUID = 1L;
	/**
	 * Each constant tags one field in both build and parser, so changing a value changes the
	 * format in both directions. 9F06 is also the wrapper tag that AidListKernel puts around each
	 * whole entry; that works because the entries sit one level down, inside that wrapper.
	 */
	private static final String TAG_AID_AID = "9F01";
	private static final String TAG_AID_APP_VER = "9F02";
	private static final String TAG_AID_MACH_FLAG = "9F03";
	private static final String TAG_AID_DEFAULT_DDOL = "9F04";
	private static final String TAG_AID_TAC_DENIAL = "9F05";
	private static final String TAG_AID_TAC_ONLINE = "9F06";
	private static final String TAG_AID_TAC_DEFAULT = "9F07";
	private static final String TAG_AID_TERMINALFLOORLIMIT = "9F08";
	private static final String TAG_AID_TRESHOLDVALUE = "9F09";
	private static final String TAG_AID_TARGETPERCENTAGE = "9F10";
	private static final String TAG_AID_MAXTARGETPERCENTAGE = "9F11";
	private static final String TAG_AID_EC_TRANS_LIMIT ="9F12";
	private static final String TAG_AID_CONTACTLESSMAXTRANSAMOUNT = "9F13";
	private static final String TAG_AID_CONTACTLESSFLOORLIMIT = "9F14";
	private static final String TAG_AID_CONTACTLESSCVMAMOUNT = "9F15";
	private static final String TAG_AID_DEFAULT_TDOL = "9F16";
	private static final String TAG_AID_USE_TC = "9F17";
	private static final String TAG_AID_TERMINAL_CAPABILITIES = "9F18";

	/**
	 * Tag of the 20-byte block whose layout is described in build; unlike the optional terminal
	 * fields, build writes it on every call.
	 */
	private static final String TAG_AID_CONTACTLESS_CONFIG = "9F19";
	//terminal type
	private static final String TAG_AID_TERMINAL_TYPE = "9F20";
	//terminal risk management data
	private static final String TAG_AID_TERMINAL_RISKMANAGEMENTDATA = "9F21";

	private byte[] m_pAID;                                	//AID value                                         9F01
	private byte[] m_pAppVer;                        		//application version number                  		9F02
	/**
	 * Encoded by presence only: build writes 9F03 with value 0x01 when true, and parser sets true
	 * whenever the tag exists, whatever its value.
	 */
	private boolean m_MatchFlag;							//match flag                                      	9F03
	private byte[] m_Default_DDOL;                       	//Default Dynamic Data Object List               	9F04
	private byte[] m_Default_TDOL;							//Default TDOL							    		9F16	
	private byte[] m_TAC_Denial;                        	//Terminal Action Code Denial                    	9F05
	private byte[] m_TAC_Online;                         	//Terminal Action Code Online                     	9F06
	private byte[] m_TAC_Default;                        	//Terminal Action Code Default                     	9F07
	/**
	 * Amounts and percentages are held as plain numbers; build converts them to BCD and parser
	 * converts them back.
	 */
	private long m_TerminalFloorLimit;                       	//Terminal Floor Limit							9F08
	private long m_TresholdValue;  											//Treshold value: If using a Random Transaction Selection				9F09
	private int m_TargetPercentage;             				//Target Percentage: Used by Random Transaction Selection	9F10
	private int m_MaxTargetPercentage;			               	//MAX Target Percentage: Used by Random Transaction Selection 	9F11
	private long m_EC_Trans_Limit;							 //EC transaction limit							9F12
	private long m_ContactlessMaxTransAmount;		//MAXTransAmount: for Contactless transactions 				9F13
	private long m_ContactlessFloorLimit;							//FloorLimt for contactless transactions                                                            9F14
	private long m_ContactlessCVMAmount;							//CVM Amount for contactless transactions                                               9F15
	/**
	 * Same presence-only encoding as m_MatchFlag, under 9F17.
	 */
	private boolean m_useTC = false;								//9F17
	/**
	 * These three are written only when non-null, and parser leaves them untouched when their tags
	 * are missing.
	 */
	private byte [] m_TerminalCapabilities;
	private byte [] m_TerminalType;	
	private byte [] m_TerminalRiskManagementData;
	
	/**
	 * Each use flag sets one bit in byte 0 of the contactless block and decides whether the
	 * matching value below is written or read.
	 */
	private boolean m_useVisaTTQ;
	private boolean m_useMasterNoCvm;
	private boolean m_useActiveStatusCheck;
	private boolean m_useZeroAmountCheck;
	
	/**
	 * parser always fills exactly 4 bytes from block offset 1, while build copies the array's full
	 * length starting at offset 1.
	 */
	private byte [] m_VisaTTQ;
	/**
	 * Only the first byte is carried, at block offset 5.
	 */
	private byte [] m_MasterNoCvm;

	/**
	 * Stored as 0x01 or 0x00 at block offsets 6, 7 and 8; parser treats any non-zero byte as true.
	 */
	private boolean m_ActiveStatusCheck;
	private boolean m_ActiveZeroAmtCheck;
	private boolean m_ZeroAmtPath;

	/**
	* 将当前对象组包成数组
	* @return 组好的包.
	*/
	@Override
	public byte[] build(){
		// Field order here sets the byte order of the output; parser looks tags up by value, so it
		// does not depend on this order.
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_AID)),m_pAID));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_APP_VER)),m_pAppVer));
		if(m_MatchFlag){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_MACH_FLAG)),new byte[]{(byte) 0x01}));
		}
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_DEFAULT_DDOL)),m_Default_DDOL));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_DEFAULT_TDOL)),m_Default_TDOL));
		
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TAC_DENIAL)),m_TAC_Denial));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TAC_ONLINE)),m_TAC_Online));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TAC_DEFAULT)),m_TAC_Default));
		// Amounts go through their decimal string into BCDHelper.StrToBCD. parser reads the
		// value's hex text back with Long.parseLong, so the bytes must hold decimal digits; for
		// example, bytes 0x50 0x00 read back as 5000.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TERMINALFLOORLIMIT)),BCDHelper.StrToBCD(m_TerminalFloorLimit+"")));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TRESHOLDVALUE)),BCDHelper.StrToBCD(m_TresholdValue+"")));
		
		// Zero percentages are left out entirely, and parser maps a missing tag back to 0, so 0
		// round-trips without any TLV.
		if(m_TargetPercentage != 0){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TARGETPERCENTAGE)),BCDHelper.StrToBCD(m_TargetPercentage+"")));
		}
		if(m_MaxTargetPercentage != 0){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_MAXTARGETPERCENTAGE)),BCDHelper.StrToBCD(m_MaxTargetPercentage+"")));
		}
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_EC_TRANS_LIMIT)),BCDHelper.StrToBCD(m_EC_Trans_Limit+"")));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSMAXTRANSAMOUNT)),BCDHelper.StrToBCD(m_ContactlessMaxTransAmount+"")));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSFLOORLIMIT)),BCDHelper.StrToBCD(m_ContactlessFloorLimit+"")));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSCVMAMOUNT)),BCDHelper.StrToBCD(m_ContactlessCVMAmount+"")));
		
		if (m_useTC){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_USE_TC)),new byte[]{(byte)0x01}));
		}
		if (m_TerminalCapabilities != null){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_CAPABILITIES)),m_TerminalCapabilities));
		}
		if (m_TerminalType != null){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_TYPE)),m_TerminalType));
		}
		if (m_TerminalRiskManagementData != null){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_RISKMANAGEMENTDATA)),m_TerminalRiskManagementData));
		}
	
		/*
		 * contactless configuration
		 * byte[0] : bit0: Visa TTQ Config Enable
		 *  		 bit1: Mastercard No CVM Config Enable
		 *  		 bit2: Active Status Check Enable
		 *           bit3: Zero Amount Check Enable
		 * byte[1-4]: Visa TTQ Config
		 * byte[5]  : Mastercard No CVM Config
		 * byte[6]  : Active Status Check
		 * byte[7]  : Zero Amount Check 
		 * byte[8]  : Zero Amount Path
		 */
		{
			// The block is always 20 bytes, and flags that are off leave their bytes zero. For
			// example, Visa TTQ plus the zero-amount check gives byte 0 = 0x09, the TTQ in bytes
			// 1-4, and the two zero-amount flags in bytes 7 and 8.
			byte	[] tmp = new byte [20];
			if (m_useVisaTTQ){
				tmp[0] |= (byte)0x01;
				// A flag can be set with a null value; then only the bit is written and the value
				// bytes stay zero.
				if (m_VisaTTQ != null)
					System.arraycopy(m_VisaTTQ, 0, tmp, 1, m_VisaTTQ.length);
			}
			if (m_useMasterNoCvm){
				tmp[0] |= (byte)0x02;
				if (m_MasterNoCvm != null)
					System.arraycopy(m_MasterNoCvm, 0, tmp, 5, 1);
			}
			if (m_useActiveStatusCheck){
				tmp[0] |= (byte)0x04;
				tmp[6] = (byte)(m_ActiveStatusCheck ? 0x01 : 0x00);
			}
			if (m_useZeroAmountCheck){
				tmp[0] |= (byte)0x08;
				tmp[7] = (byte)(m_ActiveZeroAmtCheck ? 0x01 : 0x00);
				tmp[8] = (byte)(m_ZeroAmtPath ? 0x01 : 0x00);
			}
			// Written even when no flag is set, as 20 zero bytes, which parser reads as all four
			// features off.
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESS_CONFIG)),tmp));
		}
		
		// Logged on every call, including each nested call made by AidListKernel.build.
		byte[] build = mBerTlvBuilder.buildArray();
		LogUtil.si(getClass(), "AidKernel：" + BCDHelper.bcdToString(build, 0, build.length));
		return build;
	}
	/**
	* 从指定HEX字符串中解析对象
	* @param tlvHex 指定HEX字符串
	*/
	@Override
	public void parser(String tlvHex){
		// tlvHex is turned into bytes with BCDHelper.StrToBCD before parsing; every later lookup
		// is by tag within the parsed TLVs.
		BerTlvParser mParser = new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(tlvHex));
		// AID, version, both DOLs, the TACs and every amount tag are required. find returns null
		// for a missing tag, and the chained getBytesValue or getHexValue then throws
		// NullPointerException, leaving the object partly filled by the setters already called.
		setM_pAID(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_AID))).getBytesValue());
		setM_pAppVer(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_APP_VER))).getBytesValue());
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_MACH_FLAG))) != null){
			setM_MatchFlag(true);
		}else{
			setM_MatchFlag(false);
		}
		setM_Default_DDOL(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_DEFAULT_DDOL))).getBytesValue());
		setM_Default_TDOL(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_DEFAULT_TDOL))).getBytesValue());
		setM_TAC_Denial(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TAC_DENIAL))).getBytesValue());
		setM_TAC_Online(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TAC_ONLINE))).getBytesValue());
		setM_TAC_Default(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TAC_DEFAULT))).getBytesValue());
		// The hex text is parsed as decimal, so a value byte with a nibble above 9, such as 0x1A,
		// makes Long.parseLong throw NumberFormatException.
		setM_TerminalFloorLimit(Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINALFLOORLIMIT))).getHexValue()));
		setM_TresholdValue(Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TRESHOLDVALUE))).getHexValue()));
		// Looked up twice, once to test presence and once to read; an absent tag means 0,
		// mirroring build.
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TARGETPERCENTAGE))) != null){
			setM_TargetPercentage(Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TARGETPERCENTAGE))).getHexValue()));
		}
		else{
			setM_TargetPercentage(0);
		}
		
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_MAXTARGETPERCENTAGE))) != null){
			setM_MaxTargetPercentage(Integer.parseInt(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_MAXTARGETPERCENTAGE))).getHexValue()));
		}
		else{
			setM_MaxTargetPercentage(0);
		}
		
		setM_EC_Trans_Limit(Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_EC_TRANS_LIMIT))).getHexValue()));
		setM_ContactlessMaxTransAmount(Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSMAXTRANSAMOUNT))).getHexValue()));
		setM_ContactlessFloorLimit(Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSFLOORLIMIT))).getHexValue()));
		setM_ContactlessCVMAmount(Long.parseLong(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESSCVMAMOUNT))).getHexValue()));
		
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_USE_TC))) != null){
			setM_useTC(true);
		}else{
			setM_useTC(false);
		}
		// When these tags are absent, the fields keep whatever they held before, unlike the
		// presence flags above, which are reset to false.
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_CAPABILITIES))) != null){
			m_TerminalCapabilities = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_CAPABILITIES))).getBytesValue();
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_TYPE))) != null){
			m_TerminalType = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_TYPE))).getBytesValue();
		}
		if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_RISKMANAGEMENTDATA))) != null){
			m_TerminalRiskManagementData = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_TERMINAL_RISKMANAGEMENTDATA))).getBytesValue();
		}
		// Only bits set in byte 0 are acted on; a clear bit leaves the matching use flag and value
		// as they were. The else branch clears the four use flags only when the whole block is
		// missing. If a set bit needs an offset beyond the block's length (up to offset 8), an
		// ArrayIndexOutOfBoundsException is thrown.
		if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESS_CONFIG))) != null) {
			byte [] tmp = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_AID_CONTACTLESS_CONFIG))).getBytesValue();
			// Each bit test mirrors the bit that build sets; for example, byte 0 = 0x0C enables
			// only the active status and zero-amount checks.
			if((tmp[0] & (byte)0x01) == (byte)0x01){
				m_VisaTTQ = new byte[4];
				m_useVisaTTQ = true;
				System.arraycopy(tmp, 1, m_VisaTTQ, 0, 4);
			}
	
			if((tmp[0] & (byte)0x02) == (byte)0x02){
				m_MasterNoCvm = new byte[1];
				m_useMasterNoCvm = true;
				System.arraycopy(tmp, 5, m_MasterNoCvm, 0, 1);
			}
			if((tmp[0] & (byte)0x04) == (byte)0x04){
				m_useActiveStatusCheck = true;
				m_ActiveStatusCheck = (tmp[6] != (byte)0x00);
			}
			if ((tmp[0] & (byte)0x08)== (byte)0x08){
				m_useZeroAmountCheck = true;
				m_ActiveZeroAmtCheck = (tmp[7] != (byte)0x00);	
				m_ZeroAmtPath = (tmp[8] != (byte)0x00);
			}
		}
		else {
			m_useVisaTTQ = false;
			m_useMasterNoCvm = false;
			m_useActiveStatusCheck = false;
			m_useZeroAmountCheck = false;
		}
	}
	/**
	 * Accessors store and return the given arrays themselves, so a caller changing an array
	 * afterwards changes what build writes.
	 */
	public byte[] getM_pAID() {
		return m_pAID;
	}
	public void setM_pAID(byte[] m_pAID) {
		this.m_pAID = m_pAID;
	}
	public byte[] getM_pAppVer() {
		return m_pAppVer;
	}
	public void setM_pAppVer(byte[] m_pAppVer) {
		this.m_pAppVer = m_pAppVer;
	}
	public boolean getM_MatchFlag() {
		return m_MatchFlag;
	}
	public void setM_MatchFlag(boolean m_MatchFlag) {
		this.m_MatchFlag = m_MatchFlag;
	}
	public byte[] getM_Default_DDOL() {
		return m_Default_DDOL;
	}
	public void setM_Default_DDOL(byte[] m_Default_DDOL) {
		this.m_Default_DDOL = m_Default_DDOL;
	}
	public byte[] getM_Default_TDOL() {
		return m_Default_TDOL;
	}
	public void setM_Default_TDOL(byte[] m_Default_TDOL) {
		this.m_Default_TDOL = m_Default_TDOL;
	}
	public byte[] getM_TAC_Denial() {
		return m_TAC_Denial;
	}
	public void setM_TAC_Denial(byte[] m_TAC_Denial) {
		this.m_TAC_Denial = m_TAC_Denial;
	}
	public byte[] getM_TAC_Online() {
		return m_TAC_Online;
	}
	public void setM_TAC_Online(byte[] m_TAC_Online) {
		this.m_TAC_Online = m_TAC_Online;
	}
	public byte[] getM_TAC_Default() {
		return m_TAC_Default;
	}
	public void setM_TAC_Default(byte[] m_TAC_Default) {
		this.m_TAC_Default = m_TAC_Default;
	}
	public long getM_TerminalFloorLimit() {
		return m_TerminalFloorLimit;
	}
	public void setM_TerminalFloorLimit(long m_TerminalFloorLimit) {
		this.m_TerminalFloorLimit = m_TerminalFloorLimit;
	}
	public long getM_TresholdValue() {
		return m_TresholdValue;
	}
	public void setM_TresholdValue(long m_TresholdValue) {
		this.m_TresholdValue = m_TresholdValue;
	}
	public int getM_TargetPercentage() {
		return m_TargetPercentage;
	}
	public void setM_TargetPercentage(int m_TargetPercentage) {
		this.m_TargetPercentage = m_TargetPercentage;
	}
	public int getM_MaxTargetPercentage() {
		return m_MaxTargetPercentage;
	}
	public void setM_MaxTargetPercentage(int m_MaxTargetPercentage) {
		this.m_MaxTargetPercentage = m_MaxTargetPercentage;
	}
	public long getM_EC_Trans_Limit() {
		return m_EC_Trans_Limit;
	}
	public void setM_EC_Trans_Limit(long m_EC_Trans_Limit) {
		this.m_EC_Trans_Limit = m_EC_Trans_Limit;
	}
	public long getM_ContactlessMaxTransAmount() {
		return m_ContactlessMaxTransAmount;
	}
	public void setM_ContactlessMaxTransAmount(long m_ContactlessMaxTransAmount) {
		this.m_ContactlessMaxTransAmount = m_ContactlessMaxTransAmount;
	}
	public long getM_ContactlessFloorLimit() {
		return m_ContactlessFloorLimit;
	}
	public void setM_ContactlessFloorLimit(long m_ContactlessFloorLimit) {
		this.m_ContactlessFloorLimit = m_ContactlessFloorLimit;
	}
	public long getM_ContactlessCVMAmount() {
		return m_ContactlessCVMAmount;
	}
	public void setM_ContactlessCVMAmount(long m_ContactlessCVMAmount) {
		this.m_ContactlessCVMAmount = m_ContactlessCVMAmount;
	}
	public boolean isM_useTC() {
		return m_useTC;
	}
	public void setM_useTC(boolean m_useTC) {
		this.m_useTC = m_useTC;
	}
	public byte[] getM_TerminalType() {
		return m_TerminalType;
	}
	public void setM_TerminalType(byte[] m_TerminalType) {
		this.m_TerminalType = m_TerminalType;
	}
	public byte[] getM_TerminalCapabilities() {
		return m_TerminalCapabilities;
	}
	public void setM_TerminalCapabilities(byte[] m_TerminalCapabilities) {
		this.m_TerminalCapabilities = m_TerminalCapabilities;
	}
	public byte[] getM_TerminalRiskManagementData() {
		return m_TerminalRiskManagementData;
	}
	public void setM_TerminalRiskManagementData(byte[] m_TerminalRiskManagementData) {
		this.m_TerminalRiskManagementData = m_TerminalRiskManagementData;
	}
	public boolean isM_useVisaTTQ() {
		return m_useVisaTTQ;
	}
	public boolean isM_useMasterNoCvm() {
		return m_useMasterNoCvm;
	}
	public byte[] getM_VisaTTQ() {
		return m_VisaTTQ;
	}
	public byte[] getM_MasterNoCvm() {
		return m_MasterNoCvm;
	}
	/**
	 * Setting a use flag without its value makes build write only the flag bit, and setting a
	 * value without its flag makes build drop the value.
	 */
	public void setM_useVisaTTQ(boolean use) {
		this.m_useVisaTTQ = use;
	}
	public void setM_useMasterNoCvm(boolean use) {
		this.m_useMasterNoCvm = use;
	}
	public void setM_VisaTTQ(byte[] m_VisaTTQ) {
		this.m_VisaTTQ = m_VisaTTQ;
	}
	public void setM_MasterNoCvm(byte[] m_MasterNoCvm) {
		this.m_MasterNoCvm = m_MasterNoCvm;
	}
	
	public boolean isM_ActiveStatusCheck() {
		return m_ActiveStatusCheck;
	}
	public void setM_ActiveStatusCheck(boolean m_ActiveStatusCheck) {
		this.m_ActiveStatusCheck = m_ActiveStatusCheck;
	}
	public void setM_useActiveStatusCheck(boolean useActiveStatusCheck){
		this.m_useActiveStatusCheck = useActiveStatusCheck;
	}
	public boolean isM_useActiveStatusCheck() {
		return m_useActiveStatusCheck;
	}
	public boolean isM_ActiveZeroAmtCheck() {
		return m_ActiveZeroAmtCheck;
	}
	public void setM_ActiveZeroAmtCheck(boolean m_ActiveZeroAmtCheck) {
		this.m_ActiveZeroAmtCheck = m_ActiveZeroAmtCheck;
	}
	public boolean isM_useZeroAmountCheck() {
		return m_useZeroAmountCheck;
	}
	public void setM_useZeroAmountCheck(boolean m_useZeroAmountCheck) {
		this.m_useZeroAmountCheck = m_useZeroAmountCheck;
	}
	public boolean isM_ZeroAmtPath() {
		return m_ZeroAmtPath;
	}
	public void setM_ZeroAmtPath(boolean m_ZeroAmtPath) {
		this.m_ZeroAmtPath = m_ZeroAmtPath;
	}
	
	@Override
	public String toString() {
		// Shows only the AID and needs m_pAID to be set, since its length is read directly.
		return "[AID=" + BCDHelper.bcdToString(m_pAID, 0, m_pAID.length)+"]";
	}
}
