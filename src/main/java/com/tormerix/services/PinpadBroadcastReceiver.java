/*
 * Single-use receiver that turns a PIN-pad result broadcast into one call on an
 * OnPinInputListener. It unregisters itself from the stored context as soon as a broadcast
 * arrives, so it has to be registered through that same context. A resultCode of 0 calls
 * onConfirm, -1 calls onCancel, and any other code is passed to onError.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.log.LogUtil;

public class PinpadBroadcastReceiver extends BroadcastReceiver{

	private OnPinInputListener pinpad_callback= null;
	private Context mContext;
	
	public PinpadBroadcastReceiver(OnPinInputListener callback, Context context) {
		pinpad_callback = callback;
		mContext = context;
	}
     public void onReceive(Context context, Intent intent) {
    	 LogUtil.si(getClass(), "进入PinpadBroadcastReceiver");
    	 LogUtil.si(getClass(), "Enter the PinpadBroadcastReceiver");
    	 LogUtil.si(getClass(), "接收广播recvpinblock");
    	 LogUtil.si(getClass(), "Receiving broadcast recvpinblock");
    	 // A broadcast without resultCode defaults to -1, so it is handled as a cancel.
    	 int resultCode=intent.getIntExtra("resultCode", -1);
    	 LogUtil.si(getClass(), "resultCode = " + resultCode);
    	 // Unregistering before dispatch ignores later broadcasts; this call is outside the try,
    	 // so its exceptions reach the caller.
    	 mContext.unregisterReceiver(this);
    	 try {
			if (0 == resultCode) {
				LogUtil.si(getClass(), "onFinish");
				byte[] data = intent .getByteArrayExtra("resultData");
				if (data != null) {
					LogUtil.si(getClass(), "存在data数据");
					LogUtil.si(getClass(), "Existing data data");
					pinpad_callback.onConfirm(data, false);
				} else {
					LogUtil.si(getClass(), "直接确认");
					LogUtil.si(getClass(), "Directly to confirm");
					// When resultData is missing, data is null here, and the true flag marks
					// confirmation without a PIN block.
					pinpad_callback.onConfirm(data, true);
				}
			} else if (-1 == resultCode) {
				pinpad_callback.onCancel();
			} else {
				pinpad_callback.onError(resultCode);
			}
		} catch (Exception e) {}
    	 
    }
    
}
