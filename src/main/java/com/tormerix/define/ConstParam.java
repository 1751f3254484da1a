/*
 * Shared constants: file-system paths, transaction-medium flags, a view-index key, a qPBOC waiting
 * code, PBOC flow modes and sequential ids.
 */
package com.tormerix.define;

public class ConstParam {
	
	public static final String BILL_Path = "/sdcard/com.android.cuppos_aidl/sign/sign/";
	public static final String SD_Path = "/sdcard/";
    public static final String SYSTEM_FONTS_Path = "/system/fonts/";
    public static final String ASSERT_FONTS_Path="/sdcard/fonts/";
	
	/**
	 * The BUSI_* values are single bits from 1 to 64, so media can be combined with |. For
	 * example, BUSI_ICC | BUSI_EC gives 2 | 8 = 10. BUSI_NOTDEF (0) means no bit is set.
	 */
	public static int BUSI_NOTDEF = 0; 
	public static int BUSI_MAG = (1<<0);
	public static int BUSI_ICC = (1<<1);
	public static int BUSI_PICC = (1<<2);
	public static int BUSI_EC = (1<<3);
    public static int BUSI_QPBOC = (1<<4);
    public static int BUSI_MOBILECARD = (1<<5);
    public static int BUSI_OTHER = (1<<6);
    
    public static final String VIEWINDEX = "viewIndex";
    
    public static final int VT_QPBOC_WATING = 110;
    
    public static final int PBOC_FULL = 0x00;//PBOC全流程
    public static final int PBOC_SIMPLE = 0x01;//PBOC简易流程（无中间结果）
    
	 /**
	  * These ids run from 0 to 11 in steps of one and must stay distinct.
	  */
	 public static final int lyheader = 0;

	    public static final int ibBack = 1;

	    public static final int auto_focus = 2;
	    
	    public static final int decode = 3;
	    
	    public static final int decode_failed = 4;

	    public static final int decode_succeeded = 5;

	    public static final int encode_failed = 6;

	    public static final int encode_succeeded = 7;

	    public static final int launch_product_query = 8;

	    public static final int quit = 9;

	    public static final int restart_preview = 10;

	    public static final int return_scan_result = 11;

}
