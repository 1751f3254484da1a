/*
 * Passes verification strings to a native library that is loaded once when the class initialises;
 * the load outcome is recorded in the shared Property singleton. Callers take the single instance
 * from getInstance, call init to copy that recorded flag into isLibExist, and then use the verify
 * methods, which reach a native call only while the flag is true. The scan, search, magnetic card,
 * ICC, PICC and print helpers each route a fixed keyword through verifyData rather than calling
 * the native methods themselves.
 */
package com.tormerix.verify;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;

public class DataVerify {
	private static final String scan = "scan";
	private static final String search = "search";
	private static final String mag = "mag";
	private static final String icc = "icc";
	private static final String picc = "picc";
	private static final String print = "print";
	/**
	 * Starts true; only init replaces it with the flag recorded by the static block.
	 */
	private boolean isLibExist = true;
	static{
		// Any Throwable is caught, including the UnsatisfiedLinkError raised when the library is
		// absent, so class initialisation still succeeds and the absence is recorded instead.
		try {
			LogUtil.si(DataVerify.class, "System.loadLibrary");
			System.loadLibrary("bw_verify");
			LogUtil.si(DataVerify.class, "System.loadLibrary success");
			Property.getInstance().setIsLibExist(true);
		} catch (Throwable e) {
			LogUtil.si(DataVerify.class, "No verify library");
			Property.getInstance().setIsLibExist(false);
		}
	}
	private DataVerify(){}
	private static DataVerify instance = null;


	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DataVerify getInstance(){
		if(instance == null)
			instance = new DataVerify();
		return instance;
	}

	private native void VerifyData(String value);
	private native void VerifyPrint(String value);
	private native void VerifySelf(String value);

	public void verifyData(String data){
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			VerifyData(data);
	}
	public void verifyPrint(String value){
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			VerifyPrint(value);
	}
	public void verifySelf(String value){
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			VerifySelf(value);
	}
	/**
	 * scan
	 */
	public void verifyScan(){
		LogUtil.si(DataVerify.class, "verifyScan>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			verifyData(scan);
	}
	/**
	 * search
	 */
	public void verifySearch(){
		LogUtil.si(DataVerify.class, "verifySearch>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			verifyData(search);
	}

	/**
	 * Mag
	 */
	public void verifyMag(){
		LogUtil.si(DataVerify.class, "verifyMag>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			verifyData(mag);
	}

	/**
	 * ICC
	 */
	public void verifyIcc(){
		LogUtil.si(DataVerify.class, "verifyIcc>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			verifyData(icc);
	}
	/**
	 * PICC
	 */
	public void verifyPicc(){
		LogUtil.si(DataVerify.class, "verifyPicc>>>");
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			verifyData(picc);
	}
	/**
	 * print
	 * @param value
	 */
	public void verifyPrint(int value){
		// Sends "print" and the number separated by a space through VerifyData, not VerifyPrint;
		// for example, 3 gives "print 3".
		LogUtil.si(DataVerify.class, "verifyPrint>>>"+value);
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
		if(isLibExist)
			verifyData(print+" "+value);
	}

	public void init() {
		LogUtil.si(DataVerify.class, "init");
		isLibExist = Property.getInstance().getIsLibExist();
		LogUtil.si(DataVerify.class, "isLibExist:" + isLibExist);
	}
}
