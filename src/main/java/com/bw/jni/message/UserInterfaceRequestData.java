/*
 * Holds one user-interface request decoded from a fixed 22-byte layout: message identifier,
 * status, hold time, language preference, value qualifier, value and currency code. The byte
 * constants list the codes that MessageIdentifier, Status and ValueQualifier are compared against.
 * The buffer constructor fills every field in one pass, while the no-argument constructor leaves
 * them for the caller to set directly. toString renders all seven fields as text.
 */
package com.bw.jni.message;

import com.bw.jni.util.BCDHelper;

import java.io.Serializable;

public class UserInterfaceRequestData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Codes for MessageIdentifier. The values are not contiguous, so a range check cannot stand in
	 * for matching a named constant.
	 */
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_APPROVED = 0x03 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_ONLINE_REQUEST_APPROVED = 0x04 ; 
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_ONLINE_DECLINED = 0x05 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_OFFLINE_DECLINED = 0x06 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_DECLINED = 0x07 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_TERMINATED_CONTACT = 0x08 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_TERMINATED_SWIPE = 0x09 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_PRESENT_CARD = 0x15 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_PROCESSING = 0x16 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_CARD_READ_OK = 0x17 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_APPROVED_SIGN = 0x1A ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_AUTHORISING_PLEASE_WAIT = 0x1B ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_ERROR_OTHER_CARD = 0x1C ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_INSERT_CARD = 0x1D ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_CLEAR_DISPLAY = 0x1E ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_SEE_PHONE = 0x20 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_TRY_AGAIN = 0x21 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_APPLICATIN_BLOCKED = 0x22 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_SECOND_TAP_TIMEOUT = 0x23 ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_TERMINATED = 0x24 ;
	public static final byte UIRD_MESSAGE_ID_RESTART_IN_PPSE = 0x25;
	public static final byte UIRD_MESSAGE_ID_LOOK_HANDSET = 0x26;
	public static final byte UIRD_MESSAGE_ID_DECLINED_NO_SERVICE = 0x27;
	
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_NO_APP = 0x34; // Present Another Card
	public static final byte UIRD_MESSAGE_ID_PURE_TIPS_VIEW = 0x3A; //Pin Retry Tips Only.

	public static final byte UIRD_MESSAGE_ID_REMOVE_CARD = 0x10;
	
	public static final byte UIRD_MESSAGE_ID_INSERT_SWIPE_CARD =0x18;

	// Combination Services messages Decreasing order of significance
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_TSI = (byte) 0xFC ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_TVR = (byte) 0xFD ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_PLEASE_HEAVY_BRUSH = (byte) 0xFE ;
	public static final byte CONTACTLESS_UIRD_MESSAGE_ID_NA = (byte) 0xFF ;

	/**
	 * Codes for Status. From SELECT_NEXT onward these sit one above the UIM_STATUS constants of
	 * the same name, for example 0x09 here against 0x08 there, so the two sets cannot be swapped.
	 */
	public static final byte CONTACTLESS_UIRD_STATUS_NOT_READY = 0x00 ;
	public static final byte CONTACTLESS_UIRD_STATUS_IDLE = 0x01 ;
	public static final byte CONTACTLESS_UIRD_STATUS_READY_TO_READ = 0x02 ;
	public static final byte CONTACTLESS_UIRD_STATUS_PROCESSING = 0x03 ;
	public static final byte CONTACTLESS_UIRD_STATUS_CARD_READ_SUCCESSFULLY = 0x04 ;
	public static final byte CONTACTLESS_UIRD_STATUS_PROCESSING_ERROR = 0x05 ;
	public static final byte UIRD_STATUS_SELECT_NEXT = (byte) 0x09 ;
	public static final byte UIRD_STATUS_UNKNOWN_RESULT = (byte) 0x0A ;
	public static final byte UIRD_STATUS_NO_COMPLETED = (byte) 0x0B ;
	public static final byte UIRD_STATUS_TRANS_COMPLETED_ERROR = (byte) 0x0C ;
	public static final byte UIRD_STATUS_NO_FINANCIAL_COMPLETED = (byte) 0x0D ;
	public static final byte UIRD_STATUS_NO_FINANCIAL_TERMINATE = (byte) 0x0E ;
	
	/**
	 * Codes for ValueQualifier, telling whether Value holds an amount, a balance or nothing.
	 */
	public static final byte CONTACTLESS_UIRD_VALUE_QUALIFIER_NONE = 0x00;
	public static final byte CONTACTLESS_UIRD_VALUE_QUALIFIER_AMOUNT = 0x10;
	public static final byte CONTACTLESS_UIRD_VALUE_QUALIFIER_BALANCE = 0x20;

	/**
	 * Taken unchanged from buffer[0].
	 */
	public byte MessageIdentifier;
	
	public byte Status;
	
	/**
	 * BCD digits decoded from the three bytes at offsets 2 to 4.
	 */
	public String HoldTime;
	
	/**
	 * BCD digits decoded from the eight bytes at offsets 5 to 12.
	 */
	public String LanguagePreference;
	
	/**
	 * Raw byte at offset 13, not BCD-decoded.
	 */
	public byte ValueQualifier;
	
	/**
	 * BCD digits decoded from the six bytes at offsets 14 to 19.
	 */
	public String Value;
	
	/**
	 * BCD digits decoded from the two bytes at offsets 20 and 21.
	 */
	public String CurrencyCode;
	
	/**
	 * A second status set that no field or constructor of this class reads or writes.
	 */
	public static final byte UIM_STATUS_REMOVE_CARD = 0x00;
	public static final byte UIM_STATUS_DDA_SUCCESS = 0x01;
	public static final byte UIM_STATUS_SDA_SUCCESS = 0x02;
	public static final byte UIM_STATUS_DDA_FAILURE = 0x03;
	public static final byte UIM_STATUS_SDA_FAILURE = 0x04;
	public static final byte UIM_STATUS_APPLICATION_EXPIRED = 0x05;
	public static final byte UIM_STATUS_PAN_EXCEPTION = 0x06;
	public static final byte UIM_STATUS_QPBOC_EXPIRED_ONLINE = 0x07;
	public static final byte UIM_STATUS_SELECT_NEXT = 0x08;
	public static final byte UIM_STATUS_UNKNOWN_RESULT = 0x09;
	public static final byte UIM_STATUS_NO_COMPLETED = 0x0A;
	public static final byte UIM_STATUS_TRANS_COMPLETED_ERROR = 0x0B;
	public static final byte UIM_STATUS_NO_FINANCIAL_COMPLETED = 0x0C;
	public static final byte UIM_STATUS_NO_FINANCIAL_TERMINATE = 0x0D;
	public static final byte UIM_STATUS_EMV_UNKNOWM_TAG = 0x0E;
	public static final byte UIM_STATUS_EMV_DATA_LENGTH_ERROR = 0x0F;
	public static final byte UIM_STATUS_EMV_MEMORY_NOT_ENOUGH = 0x10;
		
	/**
	 * Leaves the byte fields at 0 and the String fields at null.
	 */
	public UserInterfaceRequestData() {

	}
	
	/**
	 * The fields abut with no gaps: 0, 1, 2+3=5, 5+8=13, 14, 14+6=20, 20+2=22. The buffer
	 * therefore needs at least 22 bytes. A null buffer fails at buffer[0], and one shorter than 14
	 * bytes fails at buffer[13] with ArrayIndexOutOfBoundsException.
	 */
	public UserInterfaceRequestData(byte[] buffer)
	{
		this.MessageIdentifier = buffer[0];
		this.Status = buffer[1];
		// The last two arguments act as offset and byte count, which is what makes each field
		// start where the previous one ended.
		this.HoldTime = BCDHelper.bcdToString(buffer, 2, 3);
		this.LanguagePreference = BCDHelper.bcdToString(buffer, 5, 8);
		this.ValueQualifier = buffer[13] ;
		this.Value = BCDHelper.bcdToString(buffer, 14, 6);
		this.CurrencyCode = BCDHelper.bcdToString(buffer, 20, 2);
	}

	/**
	 * Byte fields concatenate as signed decimals, so a MessageIdentifier of 0xFC prints as -4 and
	 * 0xFF prints as -1.
	 */
	@Override
	public String toString() {
		return "UserInterfaceRequestData [MessageIdentifier="
				+ MessageIdentifier + ", Status=" + Status + ", HoldTime="
				+ HoldTime + ", LanguagePreference=" + LanguagePreference
				+ ", ValueQualifier=" + ValueQualifier + ", Value=" + Value
				+ ", CurrencyCode=" + CurrencyCode + "]";
	}
	
	
}
