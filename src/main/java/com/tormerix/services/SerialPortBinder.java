/*
 * Exposes one TTY serial port to JavaScript code in a WebView through TtyDevice: open or openEx
 * first, then init, then readData and sendData, and finally close. The single mTtyDevice field is
 * the shared state. open and openEx each build a new TtyDevice and replace it, and every other
 * public method dereferences it, so one of them must run first. Failures surface as a thrown
 * Exception carrying the native return code, while success always returns true. Reads poll the
 * device until bytes arrive, the error code -1 comes back, or the timeout checked by isTimeout
 * expires.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.odm.tty.TtyDevice;

public class SerialPortBinder extends BaseService{

	// 传统串口
	
    private static final String TTY_DEV = "/dev/ttyGS1";
	
	// p200L串口
	private static final String TTY_DEV_P2000L = "/dev/ttyGS0";


	/**
	 * The one-argument readData reads into a buffer of this size, so one call returns at most 1024
	 * bytes.
	 */
	private static final int READ_BUF_LENGTH = 1024;

	// 设备类
	private TtyDevice mTtyDevice;

	/**
	 * Keeps the context in the inherited androidContext field; no device is created here, so
	 * mTtyDevice stays null until open or openEx runs.
	 */
	public SerialPortBinder(@NonNull Context context) {
		androidContext = context;
		LogUtil.si(getClass(), "安卓sdk版本 " + Build.VERSION.SDK_INT);
		LogUtil.si(getClass(), "android sdk version " + Build.VERSION.SDK_INT);
	}

	/**
	 * 关闭串口
	 * 
	 * @return true: 成功
	 */
	@JavascriptInterface
	public boolean close() throws Exception {
		LogUtil.si(getClass(), "close");
		// Closing a port that is not open is an error rather than a no-op.
		if (!mTtyDevice.isOpened()){
			LogUtil.si(getClass(), "not opened");
			throw new Exception("Unopened serial port");
		}
		int ret = mTtyDevice.ttyClose();
		if (ret != 0){
			LogUtil.si(getClass(), "init error: " + ret);
			throw new Exception("Serial port closure failed");
		}
		
		return true;
	}

	/**
	 * 初始化
	 * 
	 * @param botratebyte
	 *            : 波特率参数
	 * @param dataBits
	 *            : 数据位
	 * @param StopBits
	 *            : 停止位
	 * @param parity
	 *            : 校验位
	 * @param ifUsb
	 *            : 是否按USB串口初始化
	 * @return
	 * @throws Exception
	 * 
	 */
	@JavascriptInterface
	public boolean init(int botratebyte, byte dataBits, byte parity, byte StopBits, boolean ifUsb) throws Exception {
		LogUtil.si(getClass(), "init");
		if (!mTtyDevice.isOpened()){
			LogUtil.si(getClass(), "init error, not opened");
			throw new Exception("Init failed,Unopened serial port");
		}
		int ret = 0;
		if (ifUsb) {
			// USB mode ignores the baud, data bit, parity and stop bit arguments entirely.
			ret = mTtyDevice.ttyUsbInit(true);
			if (ret != 0) {
				LogUtil.si(getClass(), "open2 error: " + ret);
				throw new Exception("ttyUsbInit failed " + ret);
			}
		} else {
			// The native call takes baud, data bits, stop bits, parity, which is a different order
			// from this method's parameters, so keep the swap in mind when changing either
			// signature.
			ret = mTtyDevice.ttyInit(botratebyte, dataBits, StopBits, parity);
			if (ret != 0) {
				LogUtil.si(getClass(), "init error: " + ret);
				throw new Exception("ttyInit failed " + ret);
			}
		}

		return true;
	}

	/**
	 * 打开串口
	 * 
	 * @return
	 * @throws Exception
	 */
	@JavascriptInterface
	public boolean open() throws Exception {
		// Below API 22 the device node is TTY_DEV, and from API 22 on it is TTY_DEV_P2000L; for
		// example, API 21 opens TTY_DEV.
		if (Build.VERSION.SDK_INT < 22) {
			LogUtil.si(getClass(), TTY_DEV + "串口");
			LogUtil.si(getClass(), TTY_DEV + " port");
			mTtyDevice = new TtyDevice(TTY_DEV);
		} else {
			LogUtil.si(getClass(), TTY_DEV_P2000L + "串口");
			LogUtil.si(getClass(), TTY_DEV_P2000L + " port");
			mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
		}

		// Only a negative result counts as failure; zero and positive values are success.
		int ret = mTtyDevice.ttyOpen(1026);
		if (ret < 0) {
			LogUtil.si(getClass(), "open1 error: " + ret);
			throw new Exception("ttyOpen failed " + ret);
		}
		return true;
	}

	/**
	 * 打开指定的串口
	 * 
	 * @param ttyDev 串口的设备号
	 * @return
	 * @throws Exception
	 */
	public boolean openEx(String ttyDev) throws Exception {
		LogUtil.si(getClass(), "openEx: " + ttyDev);
		// Same steps as open, but the caller picks the device path, bypassing the API-level
		// choice.
		mTtyDevice = new TtyDevice(ttyDev);

		int ret = mTtyDevice.ttyOpen(1026);
		if (ret < 0) {
			LogUtil.si(getClass(), "open1 error: " + ret);
			throw new Exception("ttyOpen failed " + ret);
		}
		return true;
	}

	/**
	 * 接收数据
	 * 
	 * @param timeout
	 *            毫秒,读取数据的超时设置，当timeout < 0 时表示不做超时设定，让其一直等待读取数据；当timeout == 0 时表示立刻返回；
	 *            当 timeout > 0 时表示超时时间
	 * @return 数据
	 */
	@JavascriptInterface
	public byte[] readData(int timeout) throws Exception {
		LogUtil.si(getClass(), "readData ");
		validateMinNumber(timeout, "timeout", 0);
		
		if (!mTtyDevice.isOpened()){
			LogUtil.si(getClass(), "readData error, not opened");
			throw new Exception("readData error,Unopened serial port");
		}
		LogUtil.si(getClass(), "timeout:" + timeout);
		// 读取数据的超时时间
		long beginTime = System.currentTimeMillis();
		// 读取的数据缓冲区
		byte[] readBuf = new byte[READ_BUF_LENGTH];
		int readRet;
		// 返回 -1 表示读取出错，其他非正值继续重试
		do {
			// 判断是否超时
			if (isTimeout(beginTime, timeout)) {
				throw new Exception("A serial port timeout");
			}
			readRet = mTtyDevice.ttyRead(readBuf);
			LogUtil.si(getClass(), "readRet:" + readRet);
			// Any positive count ends the call, and the result is copied into an array of exactly
			// that length; for example, 7 bytes read gives a 7-byte array, not 1024.
			if (readRet > 0) {
				LogUtil.si(getClass(), "read ok:" + readRet);
				byte[] res = new byte[readRet];
				System.arraycopy(readBuf, 0, res, 0, readRet);
				return res;
			}
		} while (readRet != -1);
		throw new Exception("ttyReadBlock error " + readRet);
	}

	/**
	 * 接收数据
	 * 
	 * @param timeout
	 *            毫秒,读取数据的超时设置，当timeout < 0 时表示不做超时设定，让其一直等待读取数据；当timeout == 0 时表示立刻返回；
	 *            当 timeout > 0 时表示超时时间
	 * @param expLen
	 *            指定读取的长度
	 * @return 数据
	 */

	public byte[] readData(int timeout, int expLen) throws Exception {
		LogUtil.si(getClass(), "readData");
		validateMinNumber(timeout, "timeout", 0);
		
		if (!mTtyDevice.isOpened()){
			LogUtil.si(getClass(), "readData error, not opened");
			throw new Exception("readData error,Unopened serial port");
		}
		LogUtil.si(getClass(), "timeout:" + timeout);
		LogUtil.si(getClass(), "expLen:" + expLen);
		// 读取数据的超时时间
		long beginTime = System.currentTimeMillis();

		// 读取的数据缓冲区
		byte[] readBuf = new byte[expLen + 1];
		int readRet;
		// 返回 -1 表示读取出错，其他非正值继续重试
		do {
			// 判断是否超时
			if (isTimeout(beginTime, timeout)) {
				throw new Exception("A serial port timeout");
			}

			readRet = mTtyDevice.ttyRead(readBuf, expLen);
			LogUtil.si(getClass(), "readRet:" + readRet);
			// The count is not compared with expLen, so a short read is returned as it is and the
			// caller must gather the rest.
			if (readRet > 0) {
				LogUtil.si(getClass(), "read ok:" + readRet);
				byte[] res = new byte[readRet];
				System.arraycopy(readBuf, 0, res, 0, readRet);
				return res;
			}
		} while (readRet != -1);
		throw new Exception("ttyReadBlock error " + readRet);

	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 *            数据
	 * @return true 发送成功，失败时抛出异常
	 */
	@JavascriptInterface
	public boolean sendData(byte[] data) throws Exception {
		LogUtil.si(getClass(), "sendData");
		validateNull(data, "data");

		if (!mTtyDevice.isOpened()){
			LogUtil.si(getClass(), "readData error, not opened");
			throw new Exception("readData error,Unopened serial port");
		}
		// 发送的长度
		int writeRet = 0;

		if (mTtyDevice.isOpened() && data != null) {
			writeRet = mTtyDevice.ttyWrite(data);
			// Only a complete write succeeds; a partial count, such as 3 of 8 bytes, raises an
			// exception carrying 3.
			if (writeRet == data.length) {
				LogUtil.si(getClass(), "sendData:" + BCDHelper.bcdToString(data, 0, data.length));
				return true;
			} else {
				LogUtil.si(getClass(), "sendData error:" + writeRet);
				throw new Exception("The serial port sends the data exception " + writeRet);
			}
		} else {
			LogUtil.si(getClass(), "not opened or data null");
			throw new Exception("The serial port sends the data exception not opened or data null");
		}
	}

	
	/**
	 * 判断读取数据是否超时
	 * 
	 * @param beginTime
	 * @param timeout
	 * @return
	 */
	private boolean isTimeout(long beginTime, int timeout) {
		LogUtil.si(getClass(), "isTimeout: beginTime = " + beginTime + " timeout = " + timeout);
		if (timeout < 0) {
			return false;
		} else {
			// Adds 20 ms of slack: with timeout 100 the read gives up only once more than 120 ms
			// have passed since beginTime.
			if ((System.currentTimeMillis() - beginTime) > timeout + 20) {
				return true;
			} else {
				return false;
			}
		}
	}
}
