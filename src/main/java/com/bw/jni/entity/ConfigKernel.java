/*
 * Keeps a set of terminal configuration options in memory and converts them to and from a BER-TLV
 * byte stream. The 25 boolean flags are packed into one value under tag 9F01, two single-byte
 * method codes go under 9F02 and 9F03, and three raw byte arrays go under 9F04 to 9F06. build()
 * reads the current fields and emits the encoded bytes, while parser() takes hex text and
 * overwrites the fields it finds there. Both walk the flags in one fixed order, and that order is
 * the only thing tying a flag to its position. Field initializers supply the values used before
 * any setter or parser() call.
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

/**
 * No method here is synchronized, and build(), parser() and the setters all read or write the same
 * instance fields.
 */
public class ConfigKernel {
	
	/**
	 * Tags are kept as hex text, and every use passes them through HexUtil.parseHex, so "9F01"
	 * becomes the two-byte tag 0x9F 0x01 in both build() and parser().
	 */
	private final static String TAG_CONFIG = "9F01";
	private final static String TAG_CONFIG_CODE_METHOD = "9F02";
	private final static String TAG_CONFIG_CDA_METHOD = "9F03";
	private final static String TAG_CONFIG_TERMINAL_TYPE = "9F04";	
	private final static String TAG_CONFIG_TERMINAL_CAPABILITIES = "9F05";
	private final static String TAG_CONFIG_ADDTIONAL_TERMINAL_CAPABILITIES = "9F06";
	
	/**
	 * This declaration order mirrors the setConfig calls in build() and the substring offsets in
	 * parser(). A new flag must take the same position in both methods, or every later flag moves
	 * by two characters.
	 */
	private boolean m_PSE  = true;						
	private boolean m_CardHolderConfirm = true  ; 
	private boolean m_PreferredDisplayOrder   = false;  
	private boolean m_LanguateSelect   =  true ;		
	private boolean m_RevocationOfIssuerPublicKey   =  true ; 
	private boolean m_Default_DDOL    =  true;       
	private boolean m_Bypass_PIN_Entry   =  true;    
	private boolean m_Subsequent_Bypass_PIN_Entry   =  true; 
	private boolean m_Getdata_For_PIN_Try_Counter =  true;  
	private boolean m_Floor_Limit_Checking   =  true;      
	private boolean m_Random_Transaction_Selection  = true;
	private boolean m_Velocity_Checking    =  true;	
	private boolean m_TransactionLog	 =  true;			
	private boolean m_Exception_File	 = true;	
	private boolean m_TerminalActionCode	 =  true;	
	private boolean m_TAC_IAC_Default_SkipedWhenUnableToGoOnline =  false;	
	private boolean m_CDA_FailureDetectedPriorTerminalActionAnalysis =   true;		 
	private boolean m_ForcedOnline   = false;				   
	private boolean m_ForcedAcceptance   = false;
	private boolean m_Advices     = true;
	private boolean m_Issuer_Referral   =  true;
	private boolean m_BatchDataCapture	 = true;
	private boolean m_OnlineDataCapture    = false  ; 
	private boolean m_Default_TDOL  = true;
	private boolean m_Terminal_SupportAccountTypeSelection = false;
	
	
	
	/**
	 * The defaults match the public constants below: 0x01 equals
	 * EMV_DEFAULT_ACTION_CODE_AFTER_GAC1 and 0x00 equals EMV_CDA_MODE1. The setters accept any
	 * byte, not just these values.
	 */
	private byte m_DefaultActionCodeMethod = 0x01;
	private byte m_CDA_Method = 0x00;
	
	
	
	
	
	
	
	
	/**
	 * These arrays are written unchanged by build(). Their defaults come from BCDHelper.StrToBCD
	 * applied to hex text, so for example "E0E9C8" is the source of the capabilities value.
	 */
	private byte[] m_TerminalType = BCDHelper.StrToBCD("22");					
	private byte[] m_TerminalCapabilities = BCDHelper.StrToBCD("E0E9C8");
	private byte[] m_AddtionalTerminalCapabilities = BCDHelper.StrToBCD("F000F0F001");
	  
	
	
	
	
	/**
	 * These are the four named codes, 0x00 to 0x03, for setM_CDA_Method. Nothing in this class
	 * checks that a value that is set or parsed falls in this range.
	 */
	public final static byte EMV_CDA_MODE1 = 0x00;
	public final static byte EMV_CDA_MODE2 = 0x01;
	public final static byte EMV_CDA_MODE3 = 0x02;
	public final static byte EMV_CDA_MODE4 = 0x03;	
	
	/**
	 * These are the two named codes for setM_DefaultActionCodeMethod, and the field defaults to
	 * the second one, 0x01.
	 */
	public final static byte EMV_DEFAULT_ACTION_CODE_BEFOR_GAC1 = 0x00;
	public final static byte EMV_DEFAULT_ACTION_CODE_AFTER_GAC1 = 0x01;
	
	
	
		/**
		 * Appends "01" for true and "00" for false, so each flag adds exactly two characters to
		 * the builder. parser() relies on that fixed width to find each flag by its offset.
		 */
		private void setConfig(boolean is ,StringBuilder mConfig){
			if(is)
				mConfig.append("01");
			else
				mConfig.append("00");
		}
		
		/**
		 * Encodes the current fields as six TLVs in the fixed tag order 9F01 to 9F06, logs the
		 * result and returns it. It reads the fields but never changes them.
		 */
		public byte[] build(){
			BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();		
			// With all 25 flags appended the text is 50 characters long. With the defaults it
			// starts "0101000101", because PSE, CardHolderConfirm, LanguateSelect and
			// RevocationOfIssuerPublicKey are true and PreferredDisplayOrder is false.
			StringBuilder mConfigStr = new StringBuilder();						
			setConfig(m_PSE,mConfigStr);						
			setConfig(m_CardHolderConfirm,mConfigStr);							
			setConfig(m_PreferredDisplayOrder ,mConfigStr);	
			setConfig(m_LanguateSelect ,mConfigStr);				
			setConfig(m_RevocationOfIssuerPublicKey ,mConfigStr);			
			setConfig(m_Default_DDOL ,mConfigStr);						
			setConfig(m_Bypass_PIN_Entry ,mConfigStr);			
			setConfig(m_Subsequent_Bypass_PIN_Entry,mConfigStr);	
			setConfig(m_Getdata_For_PIN_Try_Counter,mConfigStr);	
			setConfig(m_Floor_Limit_Checking,mConfigStr);            
			setConfig(m_Random_Transaction_Selection,mConfigStr);     
			setConfig(m_Velocity_Checking,mConfigStr);    
			setConfig(m_TransactionLog,mConfigStr);	    
			setConfig(m_Exception_File,mConfigStr);	          
			setConfig(m_TerminalActionCode,mConfigStr);	          
			setConfig(m_TAC_IAC_Default_SkipedWhenUnableToGoOnline,mConfigStr);	
			setConfig(m_CDA_FailureDetectedPriorTerminalActionAnalysis,mConfigStr);				 
			setConfig(m_ForcedOnline,mConfigStr);				    
			setConfig(m_ForcedAcceptance,mConfigStr); 
			setConfig(m_Advices,mConfigStr);					    
			setConfig(m_Issuer_Referral,mConfigStr); 
			setConfig(m_BatchDataCapture,mConfigStr); 
			setConfig(m_OnlineDataCapture,mConfigStr); 
			setConfig(m_Default_TDOL,mConfigStr); 
			setConfig(m_Terminal_SupportAccountTypeSelection,mConfigStr);				
			// The 50-character flag text goes through StrToBCD to form the 9F01 value. parser()
			// turns it back into text with bcdToString before slicing it.
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG)),BCDHelper.StrToBCD(mConfigStr.toString())));
			// ""+byte gives the decimal text of the signed byte, so the default 1 becomes "1"
			// before StrToBCD. parser() reads this value back with getIntValue rather than as
			// text.
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_CODE_METHOD)),BCDHelper.StrToBCD(""+(m_DefaultActionCodeMethod))));
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_CDA_METHOD)),BCDHelper.StrToBCD(""+(m_CDA_Method))));			
			// The stored arrays are handed to BerTlv as they are, with no length check at this
			// point.
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_TERMINAL_TYPE)),m_TerminalType));
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_TERMINAL_CAPABILITIES)),m_TerminalCapabilities));
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONFIG_ADDTIONAL_TERMINAL_CAPABILITIES)),m_AddtionalTerminalCapabilities));
			
			// buildArray serialises the TLVs in the order they were added above.
			byte[] build = mBerTlvBuilder.buildArray();
			// Every call logs the whole encoded output, turned into text by bcdToString, before
			// returning it.
			LogUtil.si(getClass(),"ConfigKernel:"+BCDHelper.bcdToString(build, 0, build.length));
			return build;
		}	
		
		/**
		 * Expects hex text of a TLV stream such as the one build() produces. The text is converted
		 * with StrToBCD and parsed, then each known tag that is present updates its fields. The
		 * fields for 9F01, 9F02 and 9F03 keep their previous values when their tag is absent,
		 * while 9F04 to 9F06 are read unconditionally.
		 */
		public void parser(String str){
			BerTlvParser mParser = new BerTlvParser();
			// Nothing here catches exceptions, so any error raised while converting or parsing str
			// reaches the caller, and the fields are left as they were.
			BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(str));
			// Each find runs twice, once for the null test and once for the read. Once converted
			// back to text, the value must hold at least 50 characters, or a substring call below
			// throws StringIndexOutOfBoundsException.
			if (mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG))) != null) {
				byte[] data = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG))).getBytesValue();	
				// each flag is two hex digits, in the same order as written by build()
				String mConfigStr = BCDHelper.bcdToString(data, 0, data.length);					
				// Flag n, counting from 0, sits at characters 2n to 2n+2. For example,
				// m_Velocity_Checking is flag 11, so it is read from 22 to 24. Only the exact pair
				// "01" gives true; any other pair, such as "00" or "11", gives false.
				m_PSE = mConfigStr.substring(0,2).equals("01");						
				m_CardHolderConfirm = mConfigStr.substring(2,4).equals("01") ;							
				m_PreferredDisplayOrder = mConfigStr.substring(4,6).equals("01") ;				
				m_LanguateSelect = mConfigStr.substring(6,8).equals("01") ;			
				m_RevocationOfIssuerPublicKey = mConfigStr.substring(8,10).equals("01");			
				m_Default_DDOL = mConfigStr.substring(10,12).equals("01") ;						
				m_Bypass_PIN_Entry = mConfigStr.substring(12,14).equals("01") ;			
				m_Subsequent_Bypass_PIN_Entry = mConfigStr.substring(14,16).equals("01");	
				m_Getdata_For_PIN_Try_Counter = mConfigStr.substring(16,18).equals("01");	
				m_Floor_Limit_Checking = mConfigStr.substring(18,20).equals("01");            
				m_Random_Transaction_Selection = mConfigStr.substring(20,22).equals("01");     
				m_Velocity_Checking = mConfigStr.substring(22,24).equals("01");    
				m_TransactionLog = mConfigStr.substring(24,26).equals("01");	    
				m_Exception_File = mConfigStr.substring(26,28).equals("01");	          
				m_TerminalActionCode = mConfigStr.substring(28,30).equals("01");	          
				m_TAC_IAC_Default_SkipedWhenUnableToGoOnline =  mConfigStr.substring(30,32).equals("01");	
				m_CDA_FailureDetectedPriorTerminalActionAnalysis =  mConfigStr.substring(32,34).equals("01");				 
				m_ForcedOnline = mConfigStr.substring(34,36).equals("01");				    
				m_ForcedAcceptance = mConfigStr.substring(36,38).equals("01"); 
				m_Advices = mConfigStr.substring(38,40).equals("01");					    
				m_Issuer_Referral= mConfigStr.substring(40,42).equals("01"); 
				m_BatchDataCapture= mConfigStr.substring(42,44).equals("01"); 
				m_OnlineDataCapture= mConfigStr.substring(44,46).equals("01"); 
				m_Default_TDOL= mConfigStr.substring(46,48).equals("01"); 
				// Characters past offset 50 are ignored, so a longer value still sets its first 25
				// flags.
				m_Terminal_SupportAccountTypeSelection= mConfigStr.substring(48,50).equals("01"); 					
			}
			if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_CODE_METHOD)))!=null){
				// getIntValue turns the value bytes into an int, and the cast keeps only its low
				// eight bits.
				m_DefaultActionCodeMethod =(byte)(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_CODE_METHOD))).getIntValue());
			}
			// The CDA method code follows the same rule: it is parsed with getIntValue and a cast,
			// and left unchanged when 9F03 is missing.
			if(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_CDA_METHOD)))!=null)
				m_CDA_Method = (byte)(mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_CDA_METHOD))).getIntValue());
			// These three lookups have no null check, so the input must contain 9F04, 9F05 and
			// 9F06. Otherwise find returns null and getBytesValue throws NullPointerException, and
			// the flags and method codes already assigned above stay changed.
			m_TerminalType  = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_TERMINAL_TYPE ))).getBytesValue();
			m_TerminalCapabilities = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_TERMINAL_CAPABILITIES ))).getBytesValue();
			m_AddtionalTerminalCapabilities = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONFIG_ADDTIONAL_TERMINAL_CAPABILITIES ))).getBytesValue();
		}
		
		
		
		/**
		 * Each boolean getter and setter pair below reads or writes one field with no other
		 * effect, and a change shows up in the next build() output.
		 */
		public boolean isM_PSE() {
			return m_PSE;
		}
	
		public void setM_PSE(boolean m_PSE) {
			this.m_PSE = m_PSE;
		}
	
		public boolean isM_CardHolderConfirm() {
			return m_CardHolderConfirm;
		}
	
		public void setM_CardHolderConfirm(boolean m_CardHolderConfirm) {
			this.m_CardHolderConfirm = m_CardHolderConfirm;
		}
	
		public boolean isM_PreferredDisplayOrder() {
			return m_PreferredDisplayOrder;
		}
	
		public void setM_PreferredDisplayOrder(boolean m_PreferredDisplayOrder) {
			this.m_PreferredDisplayOrder = m_PreferredDisplayOrder;
		}
	
		public boolean isM_LanguateSelect() {
			return m_LanguateSelect;
		}
	
		public void setM_LanguateSelect(boolean m_LanguateSelect) {
			this.m_LanguateSelect = m_LanguateSelect;
		}
	
		public boolean isM_RevocationOfIssuerPublicKey() {
			return m_RevocationOfIssuerPublicKey;
		}
	
		public void setM_RevocationOfIssuerPublicKey(
				boolean m_RevocationOfIssuerPublicKey) {
			this.m_RevocationOfIssuerPublicKey = m_RevocationOfIssuerPublicKey;
		}
	
		public boolean isM_Default_DDOL() {
			return m_Default_DDOL;
		}
	
		public void setM_Default_DDOL(boolean m_Default_DDOL) {
			this.m_Default_DDOL = m_Default_DDOL;
		}
	
		public boolean isM_Bypass_PIN_Entry() {
			return m_Bypass_PIN_Entry;
		}
	
		public void setM_Bypass_PIN_Entry(boolean m_Bypass_PIN_Entry) {
			this.m_Bypass_PIN_Entry = m_Bypass_PIN_Entry;
		}
	
		public boolean isM_Subsequent_Bypass_PIN_Entry() {
			return m_Subsequent_Bypass_PIN_Entry;
		}
	
		public void setM_Subsequent_Bypass_PIN_Entry(
				boolean m_Subsequent_Bypass_PIN_Entry) {
			this.m_Subsequent_Bypass_PIN_Entry = m_Subsequent_Bypass_PIN_Entry;
		}
	
		public boolean isM_Getdata_For_PIN_Try_Counter() {
			return m_Getdata_For_PIN_Try_Counter;
		}
	
		public void setM_Getdata_For_PIN_Try_Counter(
				boolean m_Getdata_For_PIN_Try_Counter) {
			this.m_Getdata_For_PIN_Try_Counter = m_Getdata_For_PIN_Try_Counter;
		}
	
		public boolean isM_Floor_Limit_Checking() {
			return m_Floor_Limit_Checking;
		}
	
		public void setM_Floor_Limit_Checking(boolean m_Floor_Limit_Checking) {
			this.m_Floor_Limit_Checking = m_Floor_Limit_Checking;
		}
	
		public boolean isM_Random_Transaction_Selection() {
			return m_Random_Transaction_Selection;
		}
	
		public void setM_Random_Transaction_Selection(
				boolean m_Random_Transaction_Selection) {
			this.m_Random_Transaction_Selection = m_Random_Transaction_Selection;
		}
	
		public boolean isM_Velocity_Checking() {
			return m_Velocity_Checking;
		}
	
		public void setM_Velocity_Checking(boolean m_Velocity_Checking) {
			this.m_Velocity_Checking = m_Velocity_Checking;
		}
	
		public boolean isM_TransactionLog() {
			return m_TransactionLog;
		}
	
		public void setM_TransactionLog(boolean m_TransactionLog) {
			this.m_TransactionLog = m_TransactionLog;
		}
	
		public boolean isM_Exception_File() {
			return m_Exception_File;
		}
	
		public void setM_Exception_File(boolean m_Exception_File) {
			this.m_Exception_File = m_Exception_File;
		}
	
		public boolean isM_TerminalActionCode() {
			return m_TerminalActionCode;
		}
	
		public void setM_TerminalActionCode(boolean m_TerminalActionCode) {
			this.m_TerminalActionCode = m_TerminalActionCode;
		}
	
		public boolean isM_TAC_IAC_Default_SkipedWhenUnableToGoOnline() {
			return m_TAC_IAC_Default_SkipedWhenUnableToGoOnline;
		}
	
		public void setM_TAC_IAC_Default_SkipedWhenUnableToGoOnline(
				boolean m_TAC_IAC_Default_SkipedWhenUnableToGoOnline) {
			this.m_TAC_IAC_Default_SkipedWhenUnableToGoOnline = m_TAC_IAC_Default_SkipedWhenUnableToGoOnline;
		}
	
		public boolean isM_CDA_FailureDetectedPriorTerminalActionAnalysis() {
			return m_CDA_FailureDetectedPriorTerminalActionAnalysis;
		}
	
		public void setM_CDA_FailureDetectedPriorTerminalActionAnalysis(
				boolean m_CDA_FailureDetectedPriorTerminalActionAnalysis) {
			this.m_CDA_FailureDetectedPriorTerminalActionAnalysis = m_CDA_FailureDetectedPriorTerminalActionAnalysis;
		}
	
		
		/**
		 * Returns the stored byte, which can be any value set through the setter or parsed from
		 * 9F02, not only the two named constants.
		 */
		public byte getM_DefaultActionCodeMethod() {
			return m_DefaultActionCodeMethod;
		}
	
		public void setM_DefaultActionCodeMethod(byte m_DefaultActionCodeMethod) {
			this.m_DefaultActionCodeMethod = m_DefaultActionCodeMethod;
		}
	
		/**
		 * Like the action code method, this can hold any byte. EMV_CDA_MODE1 to EMV_CDA_MODE4
		 * (0x00 to 0x03) are the only named values.
		 */
		public byte getM_CDA_Method() {
			return m_CDA_Method;
		}
	
		public void setM_CDA_Method(byte m_CDA_Method) {
			this.m_CDA_Method = m_CDA_Method;
		}
	
		public boolean isM_ForcedOnline() {
			return m_ForcedOnline;
		}
	
		public void setM_ForcedOnline(boolean m_ForcedOnline) {
			this.m_ForcedOnline = m_ForcedOnline;
		}
	
		public boolean isM_ForcedAcceptance() {
			return m_ForcedAcceptance;
		}
	
		public void setM_ForcedAcceptance(boolean m_ForcedAcceptance) {
			this.m_ForcedAcceptance = m_ForcedAcceptance;
		}
	
		public boolean isM_Advices() {
			return m_Advices;
		}
	
		public void setM_Advices(boolean m_Advices) {
			this.m_Advices = m_Advices;
		}
	
		public boolean isM_Issuer_Referral() {
			return m_Issuer_Referral;
		}
	
		public void setM_Issuer_Referral(boolean m_Issuer_Referral) {
			this.m_Issuer_Referral = m_Issuer_Referral;
		}
	
		public boolean isM_BatchDataCapture() {
			return m_BatchDataCapture;
		}
	
		public void setM_BatchDataCapture(boolean m_BatchDataCapture) {
			this.m_BatchDataCapture = m_BatchDataCapture;
		}
	
		public boolean isM_OnlineDataCapture() {
			return m_OnlineDataCapture;
		}
	
		public void setM_OnlineDataCapture(boolean m_OnlineDataCapture) {
			this.m_OnlineDataCapture = m_OnlineDataCapture;
		}
	
		public boolean isM_Default_TDOL() {
			return m_Default_TDOL;
		}
	
		public void setM_Default_TDOL(boolean m_Default_TDOL) {
			this.m_Default_TDOL = m_Default_TDOL;
		}
	
		public boolean isM_Terminal_SupportAccountTypeSelection() {
			return m_Terminal_SupportAccountTypeSelection;
		}
	
		public void setM_Terminal_SupportAccountTypeSelection(
				boolean m_Terminal_SupportAccountTypeSelection) {
			this.m_Terminal_SupportAccountTypeSelection = m_Terminal_SupportAccountTypeSelection;
		}
	
		/**
		 * The byte-array getters return the field reference itself, so writing into the returned
		 * array changes what build() and toString() produce later.
		 */
		public byte[] getM_TerminalType() {
			return m_TerminalType;
		}
	
		/**
		 * Stores the caller's array without copying it, so later edits by the caller reach this
		 * object. A null stored here makes toString() throw, because it reads .length.
		 */
		public void setM_TerminalType(byte[] m_TerminalType) {
			this.m_TerminalType = m_TerminalType;
		}
	
		public byte[] getM_TerminalCapabilities() {
			return m_TerminalCapabilities;
		}
	
		public void setM_TerminalCapabilities(byte[] m_TerminalCapabilities) {
			this.m_TerminalCapabilities = m_TerminalCapabilities;
		}
	
		public byte[] getM_AddtionalTerminalCapabilities() {
			return m_AddtionalTerminalCapabilities;
		}
	
		public void setM_AddtionalTerminalCapabilities(
				byte[] m_AddtionalTerminalCapabilities) {
			this.m_AddtionalTerminalCapabilities = m_AddtionalTerminalCapabilities;
		}

		/**
		 * Lists every field. The three byte arrays are shown through bcdToString with their full
		 * length, so each must be non-null.
		 */
		@Override
		public String toString() {
			return "ConfigKernel [m_PSE=" + m_PSE + ", m_CardHolderConfirm="
					+ m_CardHolderConfirm + ", m_PreferredDisplayOrder="
					+ m_PreferredDisplayOrder + ", m_LanguateSelect="
					+ m_LanguateSelect + ", m_RevocationOfIssuerPublicKey="
					+ m_RevocationOfIssuerPublicKey + ", m_Default_DDOL="
					+ m_Default_DDOL + ", m_Bypass_PIN_Entry="
					+ m_Bypass_PIN_Entry + ", m_Subsequent_Bypass_PIN_Entry="
					+ m_Subsequent_Bypass_PIN_Entry
					+ ", m_Getdata_For_PIN_Try_Counter="
					+ m_Getdata_For_PIN_Try_Counter + ", m_Floor_Limit_Checking="
					+ m_Floor_Limit_Checking + ", m_Random_Transaction_Selection="
					+ m_Random_Transaction_Selection + ", m_Velocity_Checking="
					+ m_Velocity_Checking + ", m_TransactionLog="
					+ m_TransactionLog + ", m_Exception_File=" + m_Exception_File
					+ ", m_TerminalActionCode=" + m_TerminalActionCode
					+ ", m_TAC_IAC_Default_SkipedWhenUnableToGoOnline="
					+ m_TAC_IAC_Default_SkipedWhenUnableToGoOnline
					+ ", m_CDA_FailureDetectedPriorTerminalActionAnalysis="
					+ m_CDA_FailureDetectedPriorTerminalActionAnalysis
					+ ", m_ForcedOnline=" + m_ForcedOnline
					+ ", m_ForcedAcceptance=" + m_ForcedAcceptance + ", m_Advices="
					+ m_Advices + ", m_Issuer_Referral=" + m_Issuer_Referral
					+ ", m_BatchDataCapture=" + m_BatchDataCapture
					+ ", m_OnlineDataCapture=" + m_OnlineDataCapture
					+ ", m_Default_TDOL=" + m_Default_TDOL
					+ ", m_Terminal_SupportAccountTypeSelection="
					+ m_Terminal_SupportAccountTypeSelection
					+ ", m_DefaultActionCodeMethod=" + m_DefaultActionCodeMethod
					+ ", m_CDA_Method=" + m_CDA_Method + ", m_TerminalType="
					+ BCDHelper.bcdToString(m_TerminalType,0,m_TerminalType.length) + ", m_TerminalCapabilities="
					+ BCDHelper.bcdToString(m_TerminalCapabilities,0,m_TerminalCapabilities.length) + ", m_AddtionalTerminalCapabilities="
					+ BCDHelper.bcdToString(m_AddtionalTerminalCapabilities,0,m_AddtionalTerminalCapabilities.length) + "]";
		}		
		
}
