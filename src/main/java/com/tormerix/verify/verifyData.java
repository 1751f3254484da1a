/*
 * Carries the app and transaction details handed to verification and renders them three ways: a
 * labelled dump, a "##"-joined record of every field except type and printStr, and the print text
 * alone.
 */
package com.tormerix.verify;

public class verifyData {

	public int type;
	public String apVersion;
	public String sdkVersion;
	public String appVersion;
	public String appPackageName;
	public String appName;
	public String amt;
	public String time;
	public String cardType;
	public String cardNo;
	public String printStr;
	public verifyData() {
		type = 0;
		apVersion = null;
		sdkVersion = null;
		appVersion = null;
		appPackageName = null;
		appName = null;
		amt = null;
		time = null;
		cardType = null;
		cardNo = null;
		printStr = null;
	}
	@Override
	public String toString() {
		return "verifyData [type=" + type + ", apVersion=" + apVersion + ", sdkVersion="
				+ sdkVersion + ", appVersion=" + appVersion + ", appPackageName=" + appPackageName
				+ ", appName=" + appName + ", amt=" + amt + ", time=" + time + ", cardType="
				+ cardType + ", cardNo=" + cardNo + ", printStr=" + printStr + "]";
	}

	public String toDString(){
		// Null fields appear as the text "null", so the record always has nine parts separated by
		// eight "##" markers.
		return apVersion + "##" + sdkVersion + "##" + appVersion + "##" + appPackageName + "##"
				+ appName + "##" + amt + "##" + time + "##" + cardType + "##" + cardNo;
	}
	public String toPString(){
		return printStr;
	}
	/**
	 * Resets only the per-transaction fields; type and the version and app fields carry over to
	 * the next transaction.
	 */
	public void Clear() {
		amt = null;
		time = null;
		cardType = null;
		cardNo = null;
		printStr = null;
	}
}
