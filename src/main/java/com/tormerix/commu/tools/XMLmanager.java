/*
 * Reads single configuration values from an XML file in the app's assets. getNodeString and
 * getNodeInt open the asset and pass it to getTagString or getTagInt, which scan it with a pull
 * parser. Every failure becomes an InitException: ASSERTXML_MISS when the asset cannot be opened
 * and XMLPARAM_MISS otherwise. getCommuType turns the text of the type element into a CommuType
 * code. No state is kept between calls, so each call opens and parses the file again.
 */
package com.tormerix.commu.tools;

import android.content.Context;
import android.util.Xml;

import com.tormerix.commu.define.CommuType;
import com.tormerix.commu.define.ErrorCode;
import com.tormerix.commu.exception.InitException;
import com.tormerix.log.LogUtil;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class XMLmanager {

	//以String方式获得XML配置参数
	public String getNodeString(Context context, String xmlfilename, String nodename) throws InitException{
		
		InputStream is = null;
		String NodeString = null;
		try {
			is  = context.getAssets().open(xmlfilename);
		} catch (Exception e) {
			// Any failure to open the asset is reported as ASSERTXML_MISS, not only a missing
			// file.
			throw new InitException(ErrorCode.ASSERTXML_MISS,"The XML " +
					"configuration file does not exist.");
		}
		try {
			NodeString = getTagString(is, nodename);
			is.close();
			is=null;
			
			if(NodeString==null){
				throw new InitException(ErrorCode.XMLPARAM_MISS,"The XML" +
						" configuration parameters do not exist.");
			}
		}catch (Exception e) {
			// This catch also receives the InitException thrown just above for a missing node, so
			// a missing node and a parse error both end with this message.
			throw new InitException(ErrorCode.XMLPARAM_MISS,"There are errors in the" +
					" XML configuration parameters.");
		}
		return NodeString;
	}
	//以Integer方式获得XML配置参数
	public int getNodeInt(Context context, String xmlfilename, String nodename) throws InitException{
		InputStream is = null;
		try {
			is  = context.getAssets().open(xmlfilename);
		} catch (IOException e) {
			throw new InitException(ErrorCode.ASSERTXML_MISS,"The XML " +
					"configuration file does not exist");
		}
		int Nodeint;
		try {
			Nodeint = getTagInt(is, nodename);
			is.close();
			is=null;
			// -12345 is the not-found result of getTagInt, so a node whose value is -12345 is also
			// reported as missing.
			if(Nodeint==-12345){
				throw new InitException(ErrorCode.XMLPARAM_MISS,"The XML" +
						" configuration parameters does not exist.");
			}
		} catch (Exception e) {
			// A non-numeric value makes Integer.parseInt throw NumberFormatException, and its
			// message is passed on here.
			throw new InitException(ErrorCode.XMLPARAM_MISS,e.getMessage());
		}
		return Nodeint;
	}
	//以String方式解析XML,并返回要解析的参数
	public String getTagString(InputStream is, String tag) throws Exception{
		String tagString = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

	    int eventType = parser.getEventType();

	    while(eventType != XmlPullParser.END_DOCUMENT){
	    	switch(eventType){
	    		case XmlPullParser.START_TAG:
        		// On a matching start tag the parser moves one event ahead and takes that event's
        		// text, so <port>8080</port> gives "8080". For an empty element the next event is
        		// END_TAG and getText returns null. Later matches overwrite earlier ones, so the
        		// last occurrence wins.
        		if(parser.getName().equals(tag)){
        			eventType=parser.next();
        			tagString=parser.getText();
        		}
        		break;
	    	}
	    	
	    	eventType = parser.next();
        }
		return tagString;
	}
	//以Integer方式解析XML,并返回要解析的参数
	public int getTagInt(InputStream is, String tag) throws Exception{
		String tagInt = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");

	    int eventType = parser.getEventType();

	    while(eventType != XmlPullParser.END_DOCUMENT){
	    	switch(eventType){
	    		case XmlPullParser.START_TAG:
	    			LogUtil.si(XMLmanager.class, "XmlPullParser.START_TAG = "+parser.getName());
        		if(parser.getName().equals(tag)){         			
        			eventType=parser.next();
        			tagInt=parser.getText();  
        			LogUtil.si(XMLmanager.class, "tagInt = "+tagInt);
        		}
        		break;
	    	}
	    	
	    	eventType = parser.next();
        }
		if(tagInt!=null) {
			// parseInt does not trim, so surrounding whitespace inside the element, such as a
			// newline, makes it throw.
			return Integer.parseInt(tagInt);
		}
		return -12345;
	}
	//获得通讯方式
	public int getCommuType(String type) throws Exception{
		// The comparison is made after trimming but is case-sensitive, so "Socket" throws
		// InitException. A null type throws NullPointerException.
		if(type.trim().equals("socket")){
			return CommuType.SOCKET;
		}else if(type.trim().equals("http")){
			return CommuType.HTTP;
		}else if(type.trim().equals("bluetooth")){
			return CommuType.BLUETOOTH;
		}else if(type.trim().equals("dial")){
			return CommuType.DIAL;
		}else if(type.trim().equals("sound")){
			return CommuType.SOUND;
		}else if(type.trim().equals("webservice")){
			return CommuType.WEBSERVICE;
		}else{
			throw new InitException(ErrorCode.XMLPARAM_MISS,"The communication type is Unknown ");
		}
	}
}
