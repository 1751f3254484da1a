/*
 * Stores and reads named byte blobs through PosSecurityManager key entries, and reports whether
 * the system debuggable property is set. Both persist calls first require a current SDK version
 * newer than 2.0.17_20161222 and a device with the persist API, and throw otherwise.
 */
package com.tormerix.utils;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PersistFileTools {
	
	private static final String DEBUG = "ro.debuggable";
	
	private static final String PinOperateLog = "PinOperateLog";
	
	private static PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	//写入持久化文件
	public static boolean PersistSet(String filename,byte[] value) throws Exception{
		// The gates run before the null checks, so a too-old SDK throws even for null arguments,
		// and past them a null filename or value returns false. The version gate needs the current
		// number after '_' to be strictly greater than 20161222.
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		if(filename == null){
			return false;
		}
		if(value == null){
			return false;
		}else{
			int ret = mPosSecManager.PedSetKeyEntry(filename, value);
			// Any non-zero code from the key-entry store maps to false, not to an exception.
			if(ret == 0){
				return true;
			}
		}
		return false;
	}
	
	//读取持久化文件
	public static byte[] PersistGet(String filename) throws Exception {
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		PosByteArray posByteArray = new PosByteArray();
		int ret = mPosSecManager.PedGetKeyEntry(filename,posByteArray);
		if(ret==0){
			// Returns null for any non-zero code, so callers cannot tell a missing entry from
			// another failure.
			return posByteArray.buffer;
		}else{
			return null;
		}
	}
	
	//添加调试日志 暂时停用
	public static void addPersistLog(String log){
		
	}
	
	//获取文件内容 暂时停用
	public static String getPersistLog(){
		return null;
		
	}
	
	/**
	 * 判断是否是Debug模式
	 * @return
	 */
	public static boolean ifDebugMode(){
		LogUtil.si(PersistFileTools.class, "ifDebugMode");
		String debug = AppUtil.getProp(DEBUG, "0");
		LogUtil.si(PersistFileTools.class, "debug = " + debug);
		// Only the exact string 1 counts; an absent property falls back to 0 and reads as not
		// debug.
		if(debug.equals("1")){
			return true;
		}else{
			return false;
		}
		
	}
}
