package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.log.LogUtil;

/**
 * Delivers one barcode scan result from a broadcast to the callback; unless built with
 * needcontinue true it unregisters itself on the first broadcast, and a continuous one once the
 * scan has ended (a result code other than 0).
 */
public class BarcodeBroadcastReceiver extends BroadcastReceiver
{
    private OnBarcodeCallBack barcode_callback = null;
    private Context mContext;
    private boolean ifNeedcontinue = false;

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callback, Context c)
    {
        barcode_callback = callback;
        this.mContext = c;
        ifNeedcontinue = false;
    }

    public BarcodeBroadcastReceiver(OnBarcodeCallBack callback, Context c, boolean needcontinue)
    {
        barcode_callback = callback;
        this.mContext = c;
        ifNeedcontinue = needcontinue;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        LogUtil.si(getClass(), "进入BarcodeBroadcastReceiver");
        LogUtil.si(getClass(), "Enter the BarcodeBroadcastReceiver");
        LogUtil.si(getClass(), "接收广播BarcodeResultAction");
        LogUtil.si(getClass(), "Receive broadcast BarcodeResultAction");
        String resultString = intent.getStringExtra("code");
        // The scan screens put resultCode: 0 decoded, 1 timeout; a broadcast without it counts as
        // 1 and is reported through onFinish.
        int code = intent.getIntExtra("resultCode", 1);
        LogUtil.si(getClass(), "resultString = " + resultString);
        LogUtil.si(getClass(), "code = " + code);
        // The receiver is unregistered before the callback runs, so a one-shot receiver, or a
        // continuous one whose scan has ended, gets no further broadcasts even if the callback throws.
        if(!ifNeedcontinue || code != 0)
            mContext.unregisterReceiver(this);
        try
        {
            if (code != 0)    //扫描失败
            {
                LogUtil.si(getClass(), "onFinish");
                barcode_callback.onFinish(code, resultString);
            } else    //扫描成功
            {
                LogUtil.si(getClass(), "回调扫描结果给上层");
                LogUtil.si(getClass(), "The callback results are given to the upper class");
                barcode_callback.onScanResult(resultString);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
