/*
 * Bridges an external location service to a callback. Construction starts the service by explicit
 * action and package; if that fails, the binder is marked unusable and the constructor throws.
 * startGPS registers a receiver for location broadcasts and sends a start broadcast, optionally
 * with interval and mode extras. Each incoming fix updates one shared GpsSource and is handed to
 * the most recently supplied callback. closeGPS unregisters the receiver and broadcasts a stop, so
 * it has to follow a startGPS call.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GpsSource;
import com.tormerix.log.LogUtil;

/**
 * GPS类
 */
public class GPSBinder extends BaseService {
    /**
     * Reused for every fix: the receiver creates it on the first broadcast and refills the same
     * object afterwards.
     */
    private GpsSource gps = null;
    /**
     * Set to false only when starting the service throws; nothing resets it to true.
     */
    private boolean ifCanGpsWork = true;
    /**
     * Holds one callback at a time; each startGPS call replaces the previous one.
     */
    private OnGpsCallBack gpsCallBack = null;

    public GPSBinder(@NonNull Context context) throws Exception {
        LogUtil.si(getClass(), "创建GPS句柄");
        LogUtil.si(getClass(), "Create a GPS handle");
        androidContext = context;
        initGPS();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                LogUtil.si(getClass(), "获取GPS定位广播");
                LogUtil.si(getClass(), "Get GPS location broadcasts");
                // Only this action is handled; any other intent is ignored.
                if (action.equals("bd.request.location")) {
                    LogUtil.si(getClass(), intent.getStringExtra("latitude"));// 纬度
                    LogUtil.si(getClass(), intent.getStringExtra("lontitude"));// 经度
                    LogUtil.si(getClass(), intent.getStringExtra("time"));// 时间
                    LogUtil.si(getClass(), intent.getStringExtra("radius"));// 半径
                    LogUtil.si(getClass(), intent.getStringExtra("msg"));// 位置信息
                    if (gps == null) {
                        gps = new GpsSource();
                    }
                    gps.initGps(intent);
                    // Fixes that arrive before a callback is set still update gps but reach no
                    // one.
                    if (gpsCallBack != null) {
                        gpsCallBack.onGetGps(gps);
                    }
                }

            }
        }

    };

    // 启动GPS服务
    @JavascriptInterface
    private void initGPS() throws Exception {
        LogUtil.si(getClass(), "初始化GPS服务");
        LogUtil.si(getClass(), "Initialize the GPS service");

        try {
            Intent gpsservice = new Intent();
            gpsservice.setAction("com.mdm.location.service");
            gpsservice.setPackage("com.mdm.location");
            androidContext.startService(gpsservice);
        } catch (Exception e) {
            // Lets later startGPS calls report the missing service through onError.
            ifCanGpsWork = false;
            throw new Exception("Please ensure that the GPS service apk exists in the system!");
        }
    }

    @JavascriptInterface
    public void startGPS(@NonNull OnGpsCallBack callBack) {
        LogUtil.si(getClass(), "启动GPS服务请求");
        LogUtil.si(getClass(), "Start the GPS service request");
        // There is no return after onError, so the receiver is still registered and the start
        // broadcast is still sent.
        if (!ifCanGpsWork) {
            callBack.onError("GPS service is not installed，unable to provide service");
        }
        gpsCallBack = callBack;
        IntentFilter filter_dynamic = new IntentFilter();
        filter_dynamic.addAction("bd.request.location");
        androidContext.registerReceiver(mReceiver, filter_dynamic);
        Intent it = new Intent();
        it.setAction("bd.start.location");
        androidContext.sendBroadcast(it);
    }

    /**
     * Delegates with locationMode 0 and repeated updates, that is, isOnceLocation false.
     */
    public void startGPS(@NonNull OnGpsCallBack callBack, String locationType, int interval) {
        startGPS(callBack, locationType, interval, 0, false);
    }

    /* Start the GPS service request
     * @param: callBack 定位结果回调
     * @param: locationType 位置更新类型
     * @param: interval 时间间隔
     * @param: locationMode 定位模式
     * @param: isOnceLocation 是否只定位一次
     *          true 只定位一次
     *          false 以interval为间隔执行定位
     */
    public void startGPS(@NonNull OnGpsCallBack callBack, String locationType, int interval, int locationMode, boolean isOnceLocation) {
        LogUtil.si(getClass(), "启动GPS服务请求");
        LogUtil.si(getClass(), "Start the GPS service request");
        if (!ifCanGpsWork) {
            callBack.onError("GPS service is not installed，unable to provide service");
        }
        gpsCallBack = callBack;
        IntentFilter filter_dynamic = new IntentFilter();
        filter_dynamic.addAction("bd.request.location");
        androidContext.registerReceiver(mReceiver, filter_dynamic);
        Intent it = new Intent();
        it.setAction("bd.start.location");
        // The extras carry the caller's options under fixed keys: interval and locationMode as
        // int, locationType as String and isOnceLocation as boolean.
        it.putExtra("interval", interval);   // 时间
        it.putExtra("locationType", locationType); //位置更新方式
        it.putExtra("isOnceLocation", isOnceLocation);
        it.putExtra("locationMode", locationMode);
        androidContext.sendBroadcast(it);
    }

    @JavascriptInterface
    public void closeGPS() {
        LogUtil.si(getClass(), "关闭GPS服务");
        LogUtil.si(getClass(), "Close the GPS service");
        // Context.unregisterReceiver throws IllegalArgumentException if the receiver is not
        // registered, so calling this before startGPS, or twice, fails before the stop broadcast
        // is sent. The callback is kept after closing.
        androidContext.unregisterReceiver(mReceiver);
        Intent it = new Intent();
        it.setAction("bd.stop.location");
        androidContext.sendBroadcast(it);
    }
}
