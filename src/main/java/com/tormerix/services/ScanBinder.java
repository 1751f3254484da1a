/*
 * Starts and stops barcode scans for callers that reach this object through @JavascriptInterface.
 * Each start method checks its timeout and callback, keeps the callback, writes the timeout into
 * the shared GlobalTransData singleton and registers a new BarcodeBroadcastReceiver for the
 * current ScanBroadCast action. It then reads system properties to pick one path: a SPECIAL_SCAN
 * or ZXING_SCAN broadcast to a system scan service, or a local capture activity launched after
 * DataVerify's check. stopScan broadcasts stop actions and unregisters the latest receiver. The
 * setters change state that is read only by the next start call, so they must run before it.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

/**
 * 扫码
 */
public class ScanBinder extends BaseService {

    /**
     * Callback from the most recent start call; each start overwrites it before building the
     * receiver that is handed this same object.
     */
    private OnBarcodeCallBack barcode_callback = null;
    /**
     * Only the receiver from the latest start call is kept here, and it is the one stopScan
     * unregisters.
     */
    private BarcodeBroadcastReceiver receiver = null;
    /**
     * Action that result broadcasts must carry to reach the receiver; it is read when a start call
     * builds its IntentFilter.
     */
    private String ScanBroadCast = "BarcodeResultAction";
    /**
     * Extra sent as "continueTimeout" only by the two Uninterrupt methods on their broadcast
     * paths; it stays 0 until setContinueScanTimeout is called.
     */
    private int continueTimeout = 0;
    /**
     * The context kept in the inherited androidContext field is used for every receiver
     * registration, broadcast and activity launch below.
     */
    public ScanBinder(@NonNull Context c) {
        LogUtil.si(getClass(),"创建扫码句柄");
        LogUtil.si(getClass(),"Create the scan handle");
        androidContext = c;
    }

    /**
     * Single-shot scan. Dispatch: only an exact "true" in ro.scan.ifscanservicesupport selects the
     * service, and then only "true" from the usespecialscan properties selects SPECIAL_SCAN.
     * Example: service "true", ro.scan.ifusespecialscan unset and persist.sys.usespecialscan
     * "false" give a ZXING_SCAN broadcast.
     */
    @JavascriptInterface
    public void startScan(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
        // Both checks run before any field or global is touched, so if either throws, the earlier
        // callback, timeout and receiver are left as they were.
        validateMinNumber(timeout, "timeout", 0L);
        validateNull(barcodeCallBack, "barcodeCallBack");
        barcode_callback = barcodeCallBack;
        // Stored as a long, but every broadcast below casts it to int, so a value such as
        // 3000000000 arrives as -1294967296.
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        // These checks only log; the method carries on either way.
        if (receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if (filter==null){
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
        }
        if (androidContext==null){
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
        }

        LogUtil.si(getClass(),"GlobalTransData.getInstance().ScanTimeout："+GlobalTransData.getInstance().ScanTimeout);
        // The receiver is registered before any scan is requested, so a result broadcast sent
        // right after the request can still be delivered.
        androidContext.registerReceiver(receiver, filter);

        // With a null default, an unset property fails the equals test and the method falls
        // through to the local activity.
        String ifScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport",null) ;
        if (ifScanServiceSupport!=null&&ifScanServiceSupport.equals("true")){
            LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");
            // The ro.scan property wins; persist.sys.usespecialscan is read only when the ro value
            // comes back null.
            String ifSpecialScanSupport = AppUtil.getProp("ro.scan.ifusespecialscan",null) ;
            if (ifSpecialScanSupport == null) {
                ifSpecialScanSupport = AppUtil.getProp("persist.sys.usespecialscan",null) ;
            }
            if (ifSpecialScanSupport!=null&&ifSpecialScanSupport.equals("true")) {
                LogUtil.si(getClass(),"系统配置使用特殊扫码！");
                LogUtil.si(getClass(),"Special scan code for system configuration!");
                // A default of "1" is supplied, so the persist.sys fallback below is reached only
                // when getProp returns null despite that default.
                String scanspecialType = AppUtil.getProp("ro.scan.specialscantype","1") ;
                if (scanspecialType == null) {
                    scanspecialType = AppUtil.getProp("persist.sys.specialscantype",null) ;
                }
                LogUtil.si(getClass(),"扫码编码"+scanspecialType);
                LogUtil.si(getClass(),"Sweep code coding "+scanspecialType);

                final Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                // The extra key is the property name itself, carrying the type string read above.
                intent.putExtra("ro.scan.specialscantype",scanspecialType) ;
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                // This extra flag is added only when running on API level 26 or higher.
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            }
            // Returning here skips DataVerify and the local activity, so the service path never
            // runs verifyScan.
            return;
        }
        // Runs only on the local path; if it throws, the exception reaches the caller and no
        // activity is started, with the receiver already registered.
        DataVerify.getInstance().verifyScan();
        Intent it = new Intent();
        // NEW_TASK lets startActivity work from a context that is not an Activity, which Android
        // requires.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(androidContext, MipcaActivityCapture.class);
        androidContext.startActivity(it);
    }

    /**
     * Same flow as the two-argument startScan, plus ifneedSwich. The flag reaches only the
     * SPECIAL_SCAN broadcast; the ZXING_SCAN and local-activity paths drop it.
     */
    @JavascriptInterface
    public void startScan(long timeout,boolean ifneedSwich, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0L);
        validateNull(barcodeCallBack, "barcodeCallBack");
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        if (receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if (filter==null){
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
        }
        if (androidContext==null){
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
        }

        LogUtil.si(getClass(),"GlobalTransData.getInstance().ScanTimeout："+GlobalTransData.getInstance().ScanTimeout);
        androidContext.registerReceiver(receiver, filter);

        String ifScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport",null) ;
        if (ifScanServiceSupport!=null&&ifScanServiceSupport.equals("true")){
            LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");
            String ifSpecialScanSupport = AppUtil.getProp("ro.scan.ifusespecialscan",null) ;
            if (ifSpecialScanSupport == null) {
                ifSpecialScanSupport = AppUtil.getProp("persist.sys.usespecialscan",null) ;
            }
            if (ifSpecialScanSupport!=null&&ifSpecialScanSupport.equals("true")) {
                LogUtil.si(getClass(),"系统配置使用特殊扫码！");
                LogUtil.si(getClass(),"Special scan code for system configuration!");
                String scanspecialType = AppUtil.getProp("ro.scan.specialscantype","1") ;
                if (scanspecialType == null) {
                    scanspecialType = AppUtil.getProp("persist.sys.specialscantype",null) ;
                }
                LogUtil.si(getClass(),"扫码编码"+scanspecialType);
                LogUtil.si(getClass(),"Sweep code coding "+scanspecialType);

                final Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scanspecialType) ;
                // The extra key is spelled "ifneedswitch", unlike the parameter name, and the
                // service side must read that key.
                intent.putExtra("ifneedswitch",ifneedSwich);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            }
            return;
        }
        DataVerify.getInstance().verifyScan();
        Intent it = new Intent();
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(androidContext, MipcaActivityCapture.class);
        androidContext.startActivity(it);
    }

    /**
     * Sends stop requests and detaches the latest receiver. Every step sits in one try block, so a
     * failure is printed rather than thrown to the caller.
     */
    @JavascriptInterface
    public void stopScan(){
        LogUtil.si(getClass(),"准备关闭扫码");
        try {
            // STOP_SCAN goes to the system scan service, matching the SPECIAL_SCAN and ZXING_SCAN
            // requests.
            Intent intent = new Intent("android.intent.action.STOP_SCAN");
            if (Build.VERSION.SDK_INT >= 26) {
                intent.addFlags(16777216);
            }
            androidContext.sendBroadcast(intent);
            // A second, plain "finishBarcodeAction" broadcast is sent with no flags or extras,
            // after STOP_SCAN.
            androidContext.sendBroadcast(new Intent("finishBarcodeAction"));
            // Null only if no start call ever ran. The field is not cleared afterwards, so calling
            // stopScan again unregisters the same receiver, and Android's IllegalArgumentException
            // lands in the catch below.
            if (receiver!=null) {
                androidContext.unregisterReceiver(receiver);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Continuous-scan version of startScan. The receiver is built with a third argument of true,
     * and "ifContinue" true is sent on all three paths. continueTimeout goes out only on the two
     * broadcast paths.
     */
    @JavascriptInterface
    public void startScanUninterrupt(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack)throws Exception{
        LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0L);
        validateNull(barcodeCallBack, "barcodeCallBack");
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        // The true argument sets these receivers apart from the ones built by startScan and
        // startTargetScan.
        receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext,true);
        IntentFilter filter = new IntentFilter(ScanBroadCast);

        if (receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if (filter==null){
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
        }
        // Unlike the other start methods, this check logs only the English message.
        if (androidContext==null){
            LogUtil.si(getClass(),"mContext is empty");
        }
        androidContext.registerReceiver(receiver, filter);
        String ifScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport",null) ;
        if (ifScanServiceSupport!=null&&ifScanServiceSupport.equals("true")){
            LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");
            String ifSpecialScanSupport = AppUtil.getProp("ro.scan.ifusespecialscan",null) ;
            if (ifSpecialScanSupport == null) {
                ifSpecialScanSupport = AppUtil.getProp("persist.sys.usespecialscan",null) ;
            }
            if (ifSpecialScanSupport!=null&&ifSpecialScanSupport.equals("true")) {
                LogUtil.si(getClass(),"系统配置使用特殊扫码！");
                LogUtil.si(getClass(),"Special scan code for system configuration!");
                String scanspecialType = AppUtil.getProp("ro.scan.specialscantype","1") ;
                if (scanspecialType == null) {
                    scanspecialType = AppUtil.getProp("persist.sys.specialscantype",null) ;
                }
                LogUtil.si(getClass(),"扫码编码"+scanspecialType);
                LogUtil.si(getClass(),"Sweep code coding "+scanspecialType);

                final Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scanspecialType) ;
                intent.putExtra("ifContinue", true);
                // Value from setContinueScanTimeout, or 0 if it was never called; it is sent
                // separately from the "timeout" extra.
                intent.putExtra("continueTimeout", continueTimeout);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("ifContinue", true);
                intent.putExtra("continueTimeout", continueTimeout);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            }
            return;
        }
        DataVerify.getInstance().verifyScan();
        Intent it = new Intent();
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(androidContext, MipcaActivityCapture.class);
        // The local activity gets "ifContinue" but neither continueTimeout nor any timeout extra;
        // the scan timeout reaches it only through GlobalTransData.
        it.putExtra("ifContinue", true);
        androidContext.startActivity(it);
    }

    /**
     * Continuous scan that also sends the target int. Example: target 2 with the special-scan
     * properties set sends SPECIAL_SCAN with target 2, ifContinue true, continueTimeout and the
     * int timeout.
     */
    @JavascriptInterface
    public void startTargetScanUninterrupt(int target,long timeout, @NonNull OnBarcodeCallBack barcodeCallBack)throws Exception{
        LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0L);
        validateNull(barcodeCallBack, "barcodeCallBack");
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext,true);
        IntentFilter filter = new IntentFilter(ScanBroadCast);

        if (receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if (filter==null){
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
        }
        if (androidContext==null){
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
        }

        androidContext.registerReceiver(receiver, filter);
        String ifScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport",null) ;
        if (ifScanServiceSupport!=null&&ifScanServiceSupport.equals("true")){
            LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");
            String ifSpecialScanSupport = AppUtil.getProp("ro.scan.ifusespecialscan",null) ;
            if (ifSpecialScanSupport == null) {
                ifSpecialScanSupport = AppUtil.getProp("persist.sys.usespecialscan",null) ;
            }
            if (ifSpecialScanSupport!=null&&ifSpecialScanSupport.equals("true")) {
                LogUtil.si(getClass(),"系统配置使用特殊扫码！");
                LogUtil.si(getClass(),"Special scan code for system configuration!");
                String scanspecialType = AppUtil.getProp("ro.scan.specialscantype","1") ;
                if (scanspecialType == null) {
                    scanspecialType = AppUtil.getProp("persist.sys.specialscantype",null) ;
                }
                LogUtil.si(getClass(),"扫码编码"+scanspecialType);
                LogUtil.si(getClass(),"Sweep code coding "+scanspecialType);

                final Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scanspecialType) ;
                // The target is passed as an int extra with no range check here; its meaning is
                // left to the receiving service.
                intent.putExtra("target",target) ;
                intent.putExtra("ifContinue", true);
                intent.putExtra("continueTimeout", continueTimeout);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("ifContinue", true);
                // Extra order differs from the SPECIAL_SCAN branch, but the keys and values are
                // the same apart from the special-scan type.
                intent.putExtra("target",target) ;
                intent.putExtra("continueTimeout", continueTimeout);
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            }
            return;
        }
        DataVerify.getInstance().verifyScan();
        Intent it = new Intent();
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(androidContext, MipcaActivityCapture.class);
        // On the local path the target is dropped; only "ifContinue" reaches MipcaActivityCapture.
        it.putExtra("ifContinue", true);
        androidContext.startActivity(it);
    }

    /**
     * Single-shot scan that sends the target to the scan service. The receiver is built without
     * the continuous flag, and no ifContinue or continueTimeout extras are sent.
     */
    @JavascriptInterface
    public void startTargetScan(int target,long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0L);
        validateNull(barcodeCallBack, "barcodeCallBack");
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        if (receiver==null){
            LogUtil.si(getClass(),"receiver为空");
            LogUtil.si(getClass(),"receiver is empty");
        }
        if (filter==null){
            LogUtil.si(getClass(),"filter为空");
            LogUtil.si(getClass(),"filter is empty");
        }
        if (androidContext==null){
            LogUtil.si(getClass(),"mContext为空");
            LogUtil.si(getClass(),"mContext is empty");
        }

        androidContext.registerReceiver(receiver, filter);
        String ifScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport",null) ;
        if (ifScanServiceSupport!=null&&ifScanServiceSupport.equals("true")){
            LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");
            String ifSpecialScanSupport = AppUtil.getProp("ro.scan.ifusespecialscan",null) ;
            if (ifSpecialScanSupport == null) {
                ifSpecialScanSupport = AppUtil.getProp("persist.sys.usespecialscan",null) ;
            }
            if (ifSpecialScanSupport!=null&&ifSpecialScanSupport.equals("true")) {
                LogUtil.si(getClass(),"系统配置使用特殊扫码！");
                LogUtil.si(getClass(),"Special scan code for system configuration!");
                String scanspecialType = AppUtil.getProp("ro.scan.specialscantype","1") ;
                if (scanspecialType == null) {
                    scanspecialType = AppUtil.getProp("persist.sys.specialscantype",null) ;
                }
                LogUtil.si(getClass(),"扫码编码"+scanspecialType);
                LogUtil.si(getClass(),"Sweep code coding "+scanspecialType);

                final Intent intent = new Intent("android.intent.action.SPECIAL_SCAN");
                intent.putExtra("ro.scan.specialscantype",scanspecialType) ;
                // The target goes to both service broadcasts, while the local activity below gets
                // no extras at all.
                intent.putExtra("target",target) ;
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("android.intent.action.ZXING_SCAN");
                intent.putExtra("target",target) ;
                intent.putExtra("timeout", (int) GlobalTransData.getInstance().ScanTimeout);
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.addFlags(16777216);
                }
                androidContext.sendBroadcast(intent);
            }
            return;
        }

        // Same local path as startScan; the target has no effect when no scan service is
        // configured.
        DataVerify.getInstance().verifyScan();
        Intent it = new Intent();
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(androidContext, MipcaActivityCapture.class);
        androidContext.startActivity(it);
    }

    /**
     * Deprecated single-shot scan with a narrower dispatch. It skips the special-scan properties
     * and always sends ZXING_SCAN when the service is present. Without the service it launches
     * ZbarScanActivity instead of MipcaActivityCapture and skips DataVerify.
     */
    @Deprecated
    @JavascriptInterface
    public void startScanZbar(long timeout, @NonNull OnBarcodeCallBack barcodeCallBack) throws Exception {
        LogUtil.si(getClass(),"跳转到扫码界面");
        LogUtil.si(getClass(),"Jump to the scan interface");
        validateMinNumber(timeout, "timeout", 0L);
        validateNull(barcodeCallBack, "barcodeCallBack");
        barcode_callback = barcodeCallBack;
        GlobalTransData.getInstance().ScanTimeout = timeout;
        receiver = new BarcodeBroadcastReceiver(barcode_callback, androidContext);
        IntentFilter filter = new IntentFilter(ScanBroadCast);
        // The null-check logging used by the other start methods is absent here; registration
        // comes straight after the filter is built.
        androidContext.registerReceiver(receiver, filter);
        String ifScanServiceSupport = AppUtil.getProp("ro.scan.ifscanservicesupport",null);
        if (ifScanServiceSupport!=null&&ifScanServiceSupport.equals("true")){
            LogUtil.si(getClass(),"存在扫码服务，不使用本地资源");
            LogUtil.si(getClass(),"There is a scan service，do not use local resources");
            Intent intent = new Intent("android.intent.action.ZXING_SCAN");
            // Here the timeout is put as a long extra, unlike the int cast elsewhere, so a reader
            // must fetch "timeout" as a long to see it.
            intent.putExtra("timeout", GlobalTransData.getInstance().ScanTimeout);
            if (Build.VERSION.SDK_INT >= 26) {
                intent.addFlags(16777216);
            }
            androidContext.sendBroadcast(intent);
            return;
        }
        // No DataVerify check comes before this launch, unlike every other local path in this
        // class.
        Intent it = new Intent();
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setClass(androidContext, ZbarScanActivity.class);
        androidContext.startActivity(it);
    }

    /**
     * 修改广播
     * @param msg action of the scan result broadcast
     */
    @JavascriptInterface
    public void setScanBroadCast(String msg) {
        // Only IntentFilters built by later start calls use the new action; a receiver that is
        // already registered keeps the action it was registered with.
        ScanBroadCast = msg;
    }

    /**
     * Takes effect only on the next startScanUninterrupt or startTargetScanUninterrupt call, which
     * copy the field into their broadcasts.
     */
    @JavascriptInterface
    public void setContinueScanTimeout(int ms) { continueTimeout = ms; }

    /**
     * Writes the string "true" or "false" to the "ifneedinvert" property; nothing in this class
     * reads it back.
     */
    @JavascriptInterface
    public void setIfneedInvert(boolean invert) {
        // Both branches differ only in the literal, so the stored value always mirrors the boolean
        // argument.
        if(invert){
            AppUtil.setProp("ifneedinvert", "true");
        }else{
            AppUtil.setProp("ifneedinvert", "false");
        }
    }

    /**
     * Writes the three properties the start methods read. If the writes take effect, later start
     * calls see service support and special scan set to "true" with type "1", and they send
     * SPECIAL_SCAN broadcasts instead of opening a local activity.
     */
    @JavascriptInterface
    public void initForScanService() {
        AppUtil.setProp("ro.scan.ifscanservicesupport","true");
        AppUtil.setProp("ro.scan.ifusespecialscan","true");
        // "1" matches the default the start methods pass to getProp for ro.scan.specialscantype,
        // so the type sent is "1" whether or not this write succeeds.
        AppUtil.setProp("ro.scan.specialscantype","1");
    }
}
