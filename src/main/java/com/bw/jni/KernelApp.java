/*
 * Acts as the single entry point to the EMV kernel. One eagerly created instance owns a
 * `KernelFun` and a `KernelDispatcher` built on it. `initParams` stores the start parameters and
 * passes them to the current dispatcher, and `startTrans` then puts them on that dispatcher's
 * queue. Results arrive through `setPiccData` and are read back by tag through the TLV getters.
 */
package com.bw.jni;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.BytesUtil;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;

public class KernelApp implements IKernelApp{
	private static final String TAG = "com.tormerix.fun.KernelApp";
	/**
	 * Created when the class loads, so the constructor's `KernelFun` and first dispatcher exist
	 * before any caller runs.
	 */
	private static KernelApp mKernelApp = new KernelApp();
	private IKernelFun mFun;
	private KernelDataRecord mDataRecord = null;
	private KernelDispatcher dispatcher;
	private StartKernel kernel;
	private byte status = 0;

	private KernelApp(){
		mFun = new KernelFun();
		// This first dispatcher is built but not started; only `start()` launches one.
		dispatcher = new KernelDispatcher(mFun);
	}

	public static KernelApp getKernelApp() {
		return mKernelApp;
	}

	public void setKernelView(IKernelView mView) {
		mFun.setKernelView(mView);
	}

	public void start() {
		// Clears the kernel and stops any running dispatcher first, so calling start twice does
		// not leave two dispatchers running; a quit dispatcher never runs, so a new one starts.
		quit();
		// The replacement shares the same `KernelFun`, so a view set earlier through
		// `setKernelView` stays in effect.
		dispatcher = new KernelDispatcher(mFun);
		LogUtil.si(getClass(), "dispatcher");
		dispatcher.start();
	}

	public void clear() {
		mFun.KernelClear();
	}

	public void quit() {
		clear();
		dispatcher.quit();
	}

	@Override
	public String callbackProcessEntryPoint(int type, byte[] data, int retLen) {
		return dispatcher.CallbackProcessKernel(type, data, retLen);
	}

	public int cleanKernel() {
		return 0;
	}
	/**
	 * Goes to whichever dispatcher is current, and `start()` swaps that dispatcher out, so call
	 * this after `start()` to reach the running one.
	 */
	public void initParams(StartKernel mKernel) {
		kernel = mKernel;
		dispatcher.initParams(kernel);
	}
	public StartKernel getStartKernel() {
		return kernel;
	}
	public void startTrans() {
		try {
			LogUtil.si(getClass(), "startTrans mQueue.put ");
			// `put` can block. If the thread is interrupted, the exception is only printed and the
			// caller is not told.
			dispatcher.mQueue.put(kernel);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setPiccData(KernelDataRecord data) {
		this.mDataRecord  = data;
	}

	public String getTlvData(String tlv) {
		return mDataRecord.getDataTlv(tlv);
	}
	
	/**
	 * `Integer.toHexString` gives lowercase digits with no leading zeros, for example 0x9F02
	 * becomes "9f02". Unlike the byte getters, a null record throws here.
	 */
	public String getTlvData(int tlv) {
		return mDataRecord.getDataTlv(Integer.toHexString(tlv));
	}

	public byte[] getTlvDataByte(String tlv) {
		LogUtil.si(getClass(), mDataRecord==null?"mDataRecord为null":"mDataRecord不为null");
		String tmp = null;
		try {
			tmp = mDataRecord.getDataTlv(tlv);
		}catch (Exception e) {
			return null;
		}
		LogUtil.si(getClass(), "tmp = "+tmp);
		// The hex string is packed back into bytes over its full length. A missing tag, or any
		// exception such as a null record, yields null.
		return tmp != null ? BCDHelper.stringToBcd(tmp, tmp.length()) : null;
	}

	public byte[] getTlvDataByte(int tlv) {
		String tmp = null;
		try {
			tmp =  mDataRecord.getDataTlv(Integer.toHexString(tlv));
		}catch (Exception e){
			return null;
		}
		return tmp != null ? BCDHelper.stringToBcd(tmp, tmp.length()) : null;

	}


	public byte[] getTlvDataByte_New(int tlv){
		try {
			return mDataRecord.EmvGetTlvData(Integer.toHexString(tlv));
		}catch (Exception e) {
			return null;
		}
	}
	public byte[] getTlvDataByte(short tlv) {
		// The short tag is first split into bytes and then rendered as a digit string for the
		// string-keyed lookup.
		byte[] tlvdata = BytesUtil.shortToBytes(tlv);
		String tlvs = BCDHelper.bcdToString(tlvdata, 0, tlvdata.length);
		String tmp = null;
		LogUtil.si(getClass(), mDataRecord==null?"mDataRecord为null":"mDataRecord不为null");
		LogUtil.si(getClass(), "tlvs == "+tlvs);
		try {
			tmp = mDataRecord.getDataTlv(tlvs);
		}catch (Exception e) {
			return null;
		}
		LogUtil.si(getClass(), "tmp = "+tmp);
		return tmp != null ? BCDHelper.stringToBcd(tmp, tmp.length()) : null;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

}
