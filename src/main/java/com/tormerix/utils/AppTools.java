/*
 * Static helpers shared across the services: PNG round-tripping of Bitmaps, an elapsed-time check,
 * gates that compare a required SDK version string against ServiceManager's SDK_VERSION, a boolean
 * check that throws, and normalisation of a device serial number prefix. The methods keep no state
 * of their own, and the version gates read the ServiceManager singleton each time they run.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AppTools {
	/**
	 * 将图片转换成字节数组，用于二维码编码
	 * @param bitmap 图片
	 * @return 字节数组
	 */
	public static byte[] getBytes(Bitmap bitmap) {
		LogUtil.si(AppTools.class, "Convert from bitmap to byte array");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// The caller's bitmap is recycled here, so it cannot be drawn or reused after this call.
		bitmap.recycle();
		byte[] bits = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtil.si(AppTools.class, "Convert from bitmap to byte array over");
		return bits;
	}

	/**
	 * 将字节数组转换成图片，用于解码二维码
	 * @param data 字节数组
	 * @return Bitmap
	 */
	public static Bitmap getBitmap(byte[] data) {
		if (data != null) {
			// decodeByteArray yields null for bytes it cannot decode, so callers must handle null
			// from either branch.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return null;
	}

	public static boolean isTimeout(long beginTime, int timeout) {
		// A negative timeout never expires; unlike SerialPortBinder.isTimeout there is no 20 ms
		// slack, so timeout 0 expires once a millisecond has passed.
		if (timeout >= 0) {
			if (System.currentTimeMillis() - beginTime > timeout)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * 验证当前 SDK 版本是否高于 sdkVer
	 * @param sdkVer
	 * @throws Exception
	 */
	public static void validateSdkVersion(String sdkVer) throws Exception {
		// A requirement without both '.' and '_' is skipped silently, while a current version
		// lacking them is rejected below.
		if (sdkVer == null || !sdkVer.contains(".") || !sdkVer.contains("_"))
			return;

		if (ServiceManager.getInstence().SDK_VERSION == null
				|| !ServiceManager.getInstence().SDK_VERSION.contains(".") || !ServiceManager.getInstence().SDK_VERSION.contains("_")) {
			throw new Exception("It is not allowed to perform this operation on a lower than "+sdkVer+" version.");
		}
		String[] versionT = sdkVer.split("_");
		String[] versionS = ServiceManager.getInstence().SDK_VERSION.split("_");
		// Only the integer after the first '_' is compared and the dotted part is ignored; for
		// example, 2.0.17_20161222 yields 20161222, and parseInt throws on non-numeric text.
		int versiondataT = Integer.parseInt(versionT[1]);
		int versiondataS = Integer.parseInt(versionS[1]);
		
		// A strictly newer version is required, so a current version with the same number as the
		// requirement throws.
		if( versiondataS <= versiondataT ){
			throw new Exception("It is not allowed to perform this operation on a lower than "+sdkVer+" version");
		}
	}
	/**
	 * 验证当前的 SDK 版本是否不低于 sdkVer
	 * @param sdkVer
	 * @throws Exception
	 */
	public static void validateSdkVersionL(String sdkVer) throws Exception{
		LogUtil.si(AppTools.class, "validateSdkVersionL");
		if (sdkVer == null || !sdkVer.contains(".") || !sdkVer.contains("_"))
			return;

		if (ServiceManager.getInstence().SDK_VERSION == null
				|| !ServiceManager.getInstence().SDK_VERSION.contains(".") || !ServiceManager.getInstence().SDK_VERSION.contains("_")) {
			throw new Exception("It's not allowed to be below "+sdkVer+" this operation is performed on the version");
		}
		String[] versionT = sdkVer.split("_");
		String[] versionS = ServiceManager.getInstence().SDK_VERSION.split("_");
		int versiondataT = Integer.parseInt(versionT[1]);
		int versiondataS = Integer.parseInt(versionS[1]);
		// Unlike validateSdkVersion, an equal number passes here, and only a smaller one throws.
		if( versiondataS < versiondataT ){
			throw new Exception("It's not allowed to be below "+sdkVer+" this operation is performed on the version");
		}
	}
	
	
	/**
	 * 验证接口是否存在，不存在时抛出异常
	 * @param isExist 
	 * @throws Exception
	 */
	public static void validateApiIsExist(boolean isExist) throws Exception{
		if(!isExist){
			throw new Exception("The device has not been opened，wrong operation!");
		}
	}
	
	/**
	 * 转化设备序列号
	 * @param sn
	 * @return
	 */
	public static String getFixedDeviceSn(String sn){
		LogUtil.si(AppTools.class, "getFixedDeviceSn = " + sn);
		String fixedSn = sn;
		String head = "0000150400001504";
		
		if(sn.startsWith(head)){
			LogUtil.se(AppTools.class, "You need to process the serial number!");
			// String.replace swaps every occurrence, not just the prefix; for example,
			// 0000150400001504AB becomes 00001504AB.
			fixedSn = sn.replace(head, "00001504");
		}
		LogUtil.si(AppTools.class, "fixedSn = " + fixedSn);
		return fixedSn;
	}
}
