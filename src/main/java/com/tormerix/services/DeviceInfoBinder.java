/*
 * Exposes device details to JavaScript in a WebView: version strings read from PosAccessoryManager
 * by numeric selector, manufacturer and model from Build, and the accessory clock as raw bytes.
 * Each call queries the platform directly, and nothing is cached between calls.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * Device Information Service
 *
 */

public class DeviceInfoBinder extends BaseService {
    /**
     * Only stores the context in the inherited field; no hardware access happens until a getter
     * runs.
     */
    public DeviceInfoBinder(@NonNull Context context) {
        androidContext = context;
    }

    @JavascriptInterface
    @SuppressLint("NewApi")
    public String getSN() throws Exception {
        // Queries getVersion(7) twice, once for the log and once for the returned value.
        LogUtil.si(getClass(), "getSN :" + PosAccessoryManager.getDefault().getVersion(7));
        return PosAccessoryManager.getDefault().getVersion(7);
    }

    @Deprecated
    @JavascriptInterface
    public String getVID() throws Exception {
        return null;
    }

    @JavascriptInterface
    public String getVName() throws Exception {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getKSN() throws Exception {
         return PosAccessoryManager.getDefault().getVersion(8);
    }

    @JavascriptInterface
    public String getSDKVersion() throws Exception {
        return "2.0.37.20240626";
    }

    public String getDeviceType() throws Exception {
        return Build.MODEL;
    }

    @JavascriptInterface
    public void setSpTime(@NonNull byte[] sptime) throws Exception {
        PosAccessoryManager.getDefault().setDateTime(sptime);
    }

    @JavascriptInterface
    public byte[] getSpTime() throws Exception {
        return PosAccessoryManager.getDefault().getDateTime();
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return PosAccessoryManager.getDefault().getVersion(3);
    }

    @JavascriptInterface
    public String getSystemSpVersion() {
        // Reads the same selector as getSpVersion, so both methods return the same string.
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    @JavascriptInterface
    public String getSpVersion() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }
}
