/*
 * Holds the string keys and int result codes for requesting a PIN block and reading the result,
 * plus a system property name and a directory path.
 */
package com.tormerix.define;

/**
 * Desc PinPadType
 */
public class PinpadType {



    public static final String pinpadsupport	= "ro.scan.ifpinpadservicesupport";
    public static final String getpinblock		= "startgetpinblock";
    public static final String recvpinblock		= "recvpinblock";//PIN block
    public static final String tpkindex			= "tpkindex";//TPK index
    public static final String pan				= "panblock";
    public static final String amt				= "amount";//amount
    public static final String lenlimit			= "lenlimit";//PIN length
    public static final String timeout			= "timeout";
    public static final String format			= "format";//format
    public static final String beep				= "beep";

    /**
     * These result codes are 0 for success and negative for cancel (-1) or timeout (-2). They
     * differ from PinpadErrorCode, where a timeout is 35.
     */
    public static final int OK 					= 0;
    public static final int CANCEL 				= -1;
    public static final int TIMEOUT 			= -2;
    /**
     * resultCode and resultData are key names under which the values above and their data are
     * looked up.
     */
    public static final String resultCode		= "resultCode";
    public static final String resultData		= "resultData";

    public static final String beepPath			= "/sdcard/pinpadService/raw/";
}
