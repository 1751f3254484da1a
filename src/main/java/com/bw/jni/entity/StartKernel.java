/*
 * Builds and parses the BER-TLV message that starts a card transaction: transaction type, amount,
 * other amount, date, time, a counter, kernel start and version values, and several on/off
 * options. A caller fills the fields either through the two-argument constructor or through the
 * setters, then calls build() to get the encoded bytes. The two-argument constructor stamps the
 * current date and time and reads the counter from GlobalTransData. parser() goes the other way,
 * filling fields from a hex string, but it resets the counter, log flag, kernel start and kernel
 * version to fixed values instead of reading them.
 */
package com.bw.jni.entity;

import android.util.Log;

import com.tormerix.utils.GlobalTransData;
import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements IKernel's build/parser pair; Serializable, so all the fields below travel with an
 * instance, under a fixed serialVersionUID of 1.
 */
public class StartKernel implements Serializable,IKernel{
	private static final long serialVersionUID = 1L;

	/**
	 * Transaction type codes for setTransType(). build() sends the decimal text of the chosen
	 * value through BCDHelper.StrToBCD, and parser() reads the two digits back as decimal, so 0x0A
	 * travels as the digits 10 and returns as 10.
	 */
	public final static int TRANSACTION_TYPE_VISA_SALE = 0x00;
	public final static int TRANSACTION_TYPE_VISA_REFUND = 0x01;
	public final static int TRANSACTION_TYPE_VISA_CASH = 0x02;
	public final static int TRANSACTION_TYPE_VISA_CASHBACK = 0x03;
	public final static int TRANSACTION_TYPE_EMV_GOODS = 0x05;
	public final static int TRANSACTION_TYPE_EMV_CASH = 0x06;
	public final static int TRANSACTION_TYPE_EMV_CASHBACK = 0x07;
	public final static int TRANSACTION_TYPE_EMV_SERVICE = 0x08;
	public final static int TRANSACTION_TYPE_EMV_INQUIRY = 0x09;
	public final static int TRANSACTION_TYPE_EMV_TRANSFER = 0x0A;
	public final static int TRANSACTION_TYPE_EMV_PAYMENT = 0x0B;
	public final static int TRANSACTION_TYPE_EMV_ADMIN = 0x0C;
	public final static int TRANSACTION_TYPE_EMV_DEPOSIT = 0x0D;
	public final static int TRANSACTION_TYPE_RUPAY_MONEY_ADD = 0x0E;
	public final static int TRANSACTION_TYPE_RUPAY_BALANCE_ENQUIRY = 0x0F;
	public final static int TRANSACTION_TYPE_RUPAY_VOID = 0x10;
	public final static int TRANSACTION_TYPE_RUPAY_SERVICE_CREATION = 0x11;
	public final static int TRANSACTION_TYPE_RUPAY_SERVICE_UPDATE = 0x12;
	public final static int TRANSACTION_TYPE_RUPAY_UPDATE_BALANCE = 0x13;
	public final static int TRANSACTION_TYPE_PURE_RETRIEVE_APP = 0x15;
	public final static int TRANSACTION_TYPE_PURE_UPDATE_APP = 0x16;
	public final static int TRANSACTION_TYPE_PURE_AUTH_APP = 0x17;

	/**
	 * Tags written and read in the message. Each option flag tag (9F70, 9F75 to 9F7A, 9F7D) is
	 * emitted only when its field is true, always with the one-byte value 01, and is absent
	 * otherwise.
	 */
	private final static String TAG_TRANS_TYPE = "9C";
	private final static String TAG_TRANS_AMT = "9F02";
	private final static String TAG_TRANS_CASH = "9F03";
	private final static String TAG_TRANS_DATE = "9A";
	private final static String TAG_TRANS_TIME = "9F21";
	private final static String TAG_TRANS_LOG = "9F70";
	private final static String TAG_TRANS_RANDOM = "9F71";
	private final static String TAG_TRANS_TARNS_COUNTER = "9F72";
	private final static String TAG_TRANS_KERNEL_VERSION = "9F73";
	private final static String TAG_TRANS_KERNEL_START = "9F74";
	private final static String TAG_TRANS_SELECT_AID = "9F75";
	private final static String TAG_TRANS_SET_CALLBACK_TYPE = "9F76";
	private final static String TAG_KERNEL_REFUND_NOT_AAC = "9F77";
	private final static String TAG_KERNEL_INSERT_CARD_MC = "9F79";
	private final static String TAG_KERNEL_PRIORITY_DEBIT = "9F7A";
	private final static String TAG_KERNEL_MASK_LOG = "9F7B";
	private final static String TAG_KERNEL_END_NEXT_MC = "9F7C";
	private final static String TAG_KERNEL_NO_SERVICE_DECLINE = "9F7D";

	/**
	 * Held as an int and packed from its decimal text. parser() sets -1 when the type tag is
	 * present but empty, and leaves the field unchanged when the tag is missing.
	 */
	private int TransType ;
	/**
	 * Amounts are kept as strings. build() sends their character bytes and turns null into an
	 * empty value. parser() stores the hex text of the received value instead.
	 */
	private String TransAmt ;
	private String TransCash ;
	/**
	 * build() parses these as hex, so each must hold an even count of hex digits: six characters,
	 * two each for year, month and day, or for hours, minutes and seconds.
	 */
	private String TransDate ;
	private String TransTime ;
	/**
	 * Defaults to true, so tag 9F70 is sent unless openLog(false) or setTransLog(false) is called;
	 * parser() forces it back to true.
	 */
	private boolean TransLog = true;
	/**
	 * build() parses the int's decimal text as hex. For example, 0x10 is 16, so tag 9F74 carries
	 * byte 0x16; 0x0E is 14, so tag 9F73 carries byte 0x14.
	 */
	private int TransKernelStart ;
	private int TransKernelVersion ;

	private boolean SelectAid = false;
	private boolean SetCallBack = false;

	private boolean setRefundNoAAC = false;
	private boolean setMCInsertCard = false;// MC插卡
	private boolean setPriorityDebit = false;// 优先选择借记应用
	private boolean notServiceDecline = false;

	public boolean isSelectAid() {
		return SelectAid;
	}

	public void setSelectAid(boolean selectAid) {
		SelectAid = selectAid;
	}

	/**
	 * Sent as the character bytes of the string, so it must be set before build(). The no-argument
	 * constructor leaves it null, and String.getBytes on null would throw.
	 */
	private String TarnsCounter ;



	public boolean isSetCallBack() {
		return SetCallBack;
	}

	public void setSetCallBack(boolean setCallBack) {
		SetCallBack = setCallBack;
	}

	/**
	 * Sets type 0x05, the same value as TRANSACTION_TYPE_EMV_GOODS. It reads the counter from the
	 * shared GlobalTransData once, here, so the instance keeps the counter value of the moment it
	 * was created.
	 */
	public StartKernel(String TransAmt,String otherAmt){
		this.TransAmt = TransAmt;
		this.TransCash = otherAmt;
		TransType = 0x05;
		// Formats the current time as yyyyMMddHHmmss in the default time zone and slices it:
		// characters 2 to 8 give the two-digit year, month and day, and characters 8 to 14 give
		// the hours, minutes and seconds.
		SimpleDateFormat dateFormat= new SimpleDateFormat("yyyyMMddHHmmss");
		Date date   =   new   Date(System.currentTimeMillis());
		String result = dateFormat.format(date);
		TransDate = result.substring(2, 8);
		TransTime = result.substring(8, 14);
		TarnsCounter = String.valueOf(GlobalTransData.getInstance().getRfcount());
		TransKernelStart = 0x10;
		TransKernelVersion = 0x0E;
	}

	public void openLog(boolean logtag){
		TransLog = logtag;
	}

	/**
	 * Leaves every string null and every int 0, so TransDate, TransTime and TarnsCounter must be
	 * set, by parser() or the setters, before build() is called.
	 */
	public StartKernel() {

	}

	@Override
	public byte[] build() {
		// Appends tags in a fixed order, the always-present ones first, then the optional flags
		// whose fields are true.
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		// The type is packed from its decimal text, matching the two-digit decode in parser().
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_TYPE)), BCDHelper.StrToBCD(String.valueOf(TransType))));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_AMT)), (TransAmt==null)?new byte[0]:TransAmt.getBytes()));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_CASH)), (TransCash==null)?new byte[0]:TransCash.getBytes()));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_DATE)), HexUtil.parseHex(TransDate)));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_TIME)), HexUtil.parseHex(TransTime)));
		// Only tag 9F70 depends on TransLog; the counter and the kernel values below are always
		// written.
		if (TransLog==true) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_LOG)), HexUtil.parseHex("01")));
		}
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_TARNS_COUNTER)), TarnsCounter.getBytes()));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_KERNEL_VERSION)), HexUtil.parseHex(String.valueOf(TransKernelVersion))));
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_KERNEL_START)), HexUtil.parseHex(String.valueOf(TransKernelStart))));
		if (SelectAid==true) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_SELECT_AID)), HexUtil.parseHex("01")));
		}
		if (SetCallBack==true) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_TRANS_SET_CALLBACK_TYPE)), HexUtil.parseHex("01")));
		}
		if (setRefundNoAAC==true) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_KERNEL_REFUND_NOT_AAC)), HexUtil.parseHex("01")));
		}
		if(setMCInsertCard==true){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_KERNEL_INSERT_CARD_MC)), HexUtil.parseHex("01")));
		}
		if(setPriorityDebit==true){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_KERNEL_PRIORITY_DEBIT)), HexUtil.parseHex("01")));
		}

		if(notServiceDecline==true){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_KERNEL_NO_SERVICE_DECLINE)), HexUtil.parseHex("01")));
		}
		byte[] build = mBerTlvBuilder.buildArray();
		// Logs the whole encoded message, amounts included, at info level before returning it.
		Log.i("StartKernel", "StartKernel:"+BCDHelper.bcdToString(build, 0, build.length));
		return build;
	}

	public int getTransType() {
		return TransType;
	}

	public void setTransType(int transType) {
		TransType = transType;
	}

	public String getTransAmt() {
		return TransAmt;
	}

	public void setTransAmt(String transAmt) {
		TransAmt = transAmt;
	}

	public String getTransCash() {
		return TransCash;
	}

	public void setTransCash(String transCash) {
		TransCash = transCash;
	}

	public String getTransDate() {
		return TransDate;
	}

	public void setTransDate(String transDate) {
		TransDate = transDate;
	}

	public String getTransTime() {
		return TransTime;
	}

	public void setTransTime(String transTime) {
		TransTime = transTime;
	}

	public String getTarnsCounter() {
		return TarnsCounter;
	}

	public void setTarnsCounter(String tarnsCounter) {
		TarnsCounter = tarnsCounter;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public boolean isTransLog() {
		return TransLog;
	}

	public void setTransLog(boolean transLog) {
		TransLog = transLog;
	}

	public int getTransKernelStart() {
		return TransKernelStart;
	}

	public void setTransKernelStart(int transKernelStart) {
		TransKernelStart = transKernelStart;
	}

	public int getTransKernelVersion() {
		return TransKernelVersion;
	}

	public void setTransKernelVersion(int transKernelVersion) {
		TransKernelVersion = transKernelVersion;
	}

	@Override
	public void parser(String StartKernelData) {

		BerTlvParser mBerTlvParser = new BerTlvParser();
		// BCDHelper.StrToBCD converts the input text into bytes before TLV parsing, so the
		// argument is the text form of the message.
		BerTlvs mBerTlvs = mBerTlvParser.parse(BCDHelper.StrToBCD(StartKernelData));
         BerTlv TAG_TRANS_AMT_TLV = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_AMT)));
         BerTlv TAG_TRANS_CASH_TLV = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_CASH)));
         BerTlv TAG_TRANS_TYPE_TLV = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_TYPE)));
         BerTlv TAG_TRANS_DATE_TLV = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_DATE)));
         BerTlv TAG_TRANS_TIME_TLV = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_TRANS_TIME)));
         // A missing amount tag clears the field to null, which build() then sends as an empty
         // value.
         if (TAG_TRANS_AMT_TLV==null) {
			TransAmt = null;
		}else {
			TransAmt = TAG_TRANS_AMT_TLV.getHexValue();
		}

		if (TAG_TRANS_CASH_TLV==null) {
			TransCash = null;
		}else {
			TransCash = TAG_TRANS_CASH_TLV.getHexValue();
		}

		// When the date or time tag is missing, a fixed fallback is taken from this constant: its
		// first six characters for the date and its last six for the time.
		String tempTime = "180828212020";
		if (TAG_TRANS_DATE_TLV==null) {
			TransDate = tempTime.substring(0, 6);
		}else {
			TransDate = TAG_TRANS_DATE_TLV.getHexValue();
		}
		if (TAG_TRANS_TIME_TLV==null) {
			TransTime = tempTime.substring(6,12);
		}else {
			TransTime = TAG_TRANS_TIME_TLV.getHexValue();
		}


		// These four fields are never read from the input. Every parse resets them to fixed values
		// and overwrites whatever the setters stored.
		TarnsCounter = "120";

		TransLog = true;
		TransKernelStart = 0x10;
		TransKernelVersion = 0x0E;
		// A missing type tag leaves TransType as it was, which is 0 on a fresh no-argument
		// instance.
		if (TAG_TRANS_TYPE_TLV==null) {

		}else {
			if (TAG_TRANS_TYPE_TLV.getBytesValue()==null) {
				TransType = -1;
			}else if (TAG_TRANS_TYPE_TLV.getBytesValue().length==0) {
				TransType = -1;
			}else {
				// The type byte holds two BCD digits, as build() packs them, and is read back as decimal.
				TransType = ((TAG_TRANS_TYPE_TLV.getBytesValue()[0] >> 4) & 0x0F) * 10 + (TAG_TRANS_TYPE_TLV.getBytesValue()[0] & 0x0F);
			}

		}

	}

	/**
	 * The option getters and setters only store the flag; build() turns each true flag into its
	 * tag with value 01.
	 */
	public boolean isSetRefundNoAAC() {
		return setRefundNoAAC;
	}

	public void setSetRefundNoAAC(boolean setRefundNoAAC) {
		this.setRefundNoAAC = setRefundNoAAC;
	}

	public boolean isSetMCInsertCard() {
		return setMCInsertCard;
	}

	public void setSetMCInsertCard(boolean setMCInsertCard) {
		this.setMCInsertCard = setMCInsertCard;
	}

	public boolean isSetPriorityDebit() {
		return setPriorityDebit;
	}

	public void setSetPriorityDebit(boolean setPriorityDebit) {
		this.setPriorityDebit = setPriorityDebit;
	}

	public boolean isNotServiceDecline() {
		return notServiceDecline;
	}

	public void setNotServiceDecline(boolean notServiceDecline) {
		this.notServiceDecline = notServiceDecline;
	}

}
