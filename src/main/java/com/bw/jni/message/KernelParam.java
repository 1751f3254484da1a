/*
 * Defines shared constants and holds no logic: transaction-type codes, hex tag strings, command
 * bytes, signal bytes and error codes. The tag strings are hex text that callers turn into BER
 * tags with HexUtil.parseHex, as KernelDataRecord does with TAG_KERNEL_DATA_RECORD. The
 * transaction-type codes are the inputs that KernelMsg.getTransText maps to names.
 */
package com.bw.jni.message;

/**
 * Proprietary Tag and value related Define
 *
 */
public class KernelParam {

	/**
	 * KernelMsg.getTransText names codes 0x00–0x03 and 0x05–0x0D; for 0x04 and for the later codes
	 * in this group it returns an empty string.
	 */
	public static final int TRANSACTION_TYPE_VISA_SALE                      = 0x00;
	public static final int TRANSACTION_TYPE_VISA_REFUND                    = 0x01;
	public static final int TRANSACTION_TYPE_VISA_CASH                      = 0x02;
	public static final int TRANSACTION_TYPE_VISA_CASHBACK                  = 0x03;
	public static final int TRANSACTION_TYPE_VISA_CASH_DISBURSEMENT         = 0x04;
	public static final int TRANSACTION_TYPE_EMV_GOODS                      = 0x05;
	public static final int TRANSACTION_TYPE_EMV_CASH                       = 0x06;
	public static final int TRANSACTION_TYPE_EMV_CASHBACK                   = 0x07;
	public static final int TRANSACTION_TYPE_EMV_SERVICE                    = 0x08;
	public static final int TRANSACTION_TYPE_EMV_INQUIRY                    = 0x09;
	public static final int TRANSACTION_TYPE_EMV_TRANSFER                   = 0x0A;
	public static final int TRANSACTION_TYPE_EMV_PAYMENT                    = 0x0B;
	public static final int TRANSACTION_TYPE_EMV_ADMIN                      = 0x0C;
	public static final int TRANSACTION_TYPE_EMV_DEPOSIT                    = 0x0D;
	/**
	 * 0x6c and 0x6d lie outside the 0x00–0x13 run used by the other int constants in this group.
	 */
	public static final int TRANSACTION_QVSDC_RETURN_TO_TAP_CARD			= 0x6c;
	public static final int TRANSACTION_QVSDC_RETURN_TO_2ND_TAP_CARD		= 0x6d;
	public static final int TRANSACTION_VERSION_DEFAULT                     = 0x0E;
	public static final int TRANSACTION_VERSION_CERTIFIED                   = 0x0F;
	/**
	 * This numbering is separate from OutcomeParameterSet.CONTACTLESS_OPS_START_A..D (0x00–0x30);
	 * for example, 0x10 is START_CODE_A here but CONTACTLESS_OPS_START_B there.
	 */
	public static final int TRANSACTION_START_CODE_A                        = 0x10;
	public static final int TRANSACTION_START_CODE_B                        = 0x11;
	public static final int TRANSACTION_START_CODE_C                        = 0x12;
	public static final int TRANSACTION_START_CODE_D                        = 0x13;

	// BW Proprietary data Tag
	public static final String TAG_APDU_EXCHANGE					= "DF01";
	/**
	 * Each tag is written as four hex digits; KernelDataRecord.getDataTlv and EmvGetTlvData take
	 * tags in this same string form.
	 */
	public static final String TAG_LCD_MESSAGE_ID					= "DF02";
	public static final String TAG_UNPREDICATABLE_NUMBER			= "DF03";
	public static final String TAG_DETECT_BREAK						= "DF04";
	public static final String TAG_APDU_RECEIVE_ERR					= "DF05";
	public static final String TAG_APDU_RECEIVE						= "DF06";
	public static final String TAG_APDU_RECEIVE_SW					= "DF07";
	public static final String TAG_SECOND_TAP_CARD					= "DF08";
	public static final String TAG_ONLINE_PIN_CARD					= "DF09";
	public static final String TAG_ONLINE_PIN						= "DF0A";
	public static final String TAG_REQUSET_AC						= "DF0B";
	public static final String TAG_REQUSET_ISSUE_AUTH_DATA			= "DF0C";
	public static final String TAG_REQUSET_AUTH_CODE				= "DF0D";
	public static final String TAG_REQUSET_ISSUE_SCRIPT				= "DF0E";
	public static final String TAG_KERNEL_MODE						= "DF0F";
	public static final String TAG_REQUEST_WRITE_STORE				= "DF2A";

	/**
	 * setIccDataRecord uses this tag to wrap the raw record bytes in a BerTlvBuilder.
	 */
	public static final String TAG_KERNEL_DATA_RECORD				= "9F71";
	public static final String TAG_OUTCOME_PARAMETER_SET			= "9F72";
	public static final String TAG_USER_INTERFACE_REQUEST_DATA		= "9F73";

	// VISA Kernel CMD
	public static final byte CMD_NOTHING_TO_DO						= (byte)0xD0;
	/**
	 * Values of 0x80 or more need the (byte) cast and are stored as negative numbers; for example,
	 * 0xD1 becomes -47. A received byte must therefore be compared with these constants, because
	 * comparing a byte with the int literal 0xD1 is always false.
	 */
	public static final byte CMD_REQUEST_UNPREDICATABLE_NUMBER		= (byte)0xD1;
	public static final byte CMD_REQUEST_DETECT_BREAK				= (byte)0xD2;
	public static final byte CMD_DISPLAY_UIRD_MSG					= (byte)0xD3;
	public static final byte CMD_DISPLAY_TRANS_REPORT				= (byte)0xD4;
	public static final byte CMD_TRANSACTION_FINACIAL_REQUEST       = (byte)0xD5;
	public static final byte CMD_TRANSACTION_AUTH_REQUSET			= (byte)0xD6;
	public static final byte CMD_SECOND_TAP_CARD					= (byte)0xD7;
	public static final byte CMD_CVM_ONLINE_PIN						= (byte)0xD8;
	public static final byte CMD_TRANSACTION_DECLINED				= (byte)0xD9;
	public static final byte CMD_TRANSACTION_TERMINATE				= (byte)0xDA;
	public static final byte CMD_TRANSACTION_ITEM_REQUEST			= (byte)0xDB;
	public static final byte CMD_TRANSACTION_FIELD_OFF				= (byte)0xDC;
	public static final byte CMD_CARDHOLDER_CONFIRMATION			= (byte)0xDD;
	public static final byte CMD_CVM_OFFLINE_PIN					= (byte)0xDE;
	public static final byte CMD_GET_TXN_LOG						= (byte)0xDF;
	public static final byte CMD_TRANSMIT_DEK		= (byte)0xE1;
	public static final byte CMD_TRANSMIT_APDU_KERNEL	= (byte)0xE2;
	public static final byte CMD_KERNEL_MODE		= (byte)0xE3;

	// EMV Kernel CMD
	public static final byte CMD_BERFORE_GAC_REQUEST				= (byte)0xE6;
	/**
	 * The EMV kernel commands use 0xE6–0xE8, apart from the 0xD0–0xE3 range of the contactless
	 * commands above.
	 */
	public static final byte CMD_BERFORE_GPO_REQUEST				= (byte)0xE7;
	public static final byte CMD_AFTER_RECORD_REQUEST				= (byte)0xE8;

	// Corresponding Signal For CMD
	public static final byte CORRESPONDING_SIGNAL					= 0x71;
	/**
	 * The signal values run from 0xA0 to 0xA6 and are stored as negative bytes, like the commands;
	 * CORRESPONDING_SIGNAL is below 0x80 and fits without a cast.
	 */
	public static final byte CORRESPONDING_SIGNAL_ACT				= (byte)0xA0;
	public static final byte CORRESPONDING_SIGNAL_STOP				= (byte)0xA1;
	public static final byte CORRESPONDING_SIGNAL_CLEAN				= (byte)0xA2;
	public static final byte CORRESPONDING_SIGNAL_DET				= (byte)0xA3;
	public static final byte CORRESPONDING_SIGNAL_RA				= (byte)0xA4;
	public static final byte CORRESPONDING_SIGNAL_L1RSP				= (byte)0xA5;
	public static final byte CORRESPONDING_SIGNAL_TIMEOUT			= (byte)0xA6;

	/**
	 * Small positive codes that need no cast.
	 */
	public static final byte CONTACTLESS_EI_L1_TIMEOUT_ERROR         = 0x01;
	public static final byte CONTACTLESS_EI_L1_TRANSMISSION_ERROR    = 0x02;
	public static final byte CONTACTLESS_EI_L1_PROTOCOL_ERROR        = 0x03;

}
