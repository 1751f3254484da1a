/*
 * Integer codes for the supported transport kinds, plus the asset file name and the element names
 * read from it; XMLmanager.getCommuType maps the "type" text to these codes.
 */
package com.tormerix.commu.define;

public class CommuType {

	public static final int SOCKET = 0x00;
	public static final int HTTP = 0x01;
	public static final int BLUETOOTH = 0x02;
	public static final int DIAL = 0x03;
	public static final int SOUND = 0x04;
	public static final int WEBSERVICE = 0x05;
	
	public static final String XMLFILE = "commu.xml";

	public static final String COMMUTYPE = "type";
	public static final String IP = "ip";
	public static final String PORT = "port";
	public static final String TIMEOUT = "timeout";
	public static final String IFSSL = "ifSSL";
	public static final String CER = "cer";
    
}
