/*
 * Keeps one shared manager that owns a single cached instance of each device binder it holds, and
 * hands them out only after a setup call. Callers get the manager through getInstence, call init,
 * initForNoSP or forceinit with a Context, and then use the getters. Each getter throws
 * AidlServiceException until bInitDevice is true; after that it returns the cached binder or
 * builds it once. Setup also logs device and app versions, stores them in the GlobalTransData
 * singleton, and initialises Property, DataVerify and related helpers before the binders that may
 * depend on them are created.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.battery.BatteryBind;
import com.tormerix.define.Property;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.bw.jni.LoadParam;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All state lives in the one instance returned by getInstence; androidContext is inherited from
 * BaseService and is shared by every binder created here.
 */
public class ServiceManager extends BaseService{
	
	private static final String TAG = "ServiceManager";
	/**
	 * Empty until an init path reads the SDK version from PosAccessoryManager; it stays empty, or
	 * keeps its earlier value, if that read throws, because the exception is swallowed.
	 */
	public String SDK_VERSION = "";

	/**
	 * Created lazily on the first getInstence call and never cleared.
	 */
	private static ServiceManager instence = null;
	
	private BeeperBinder beep = null;
	private DeviceInfoBinder deviceinfo = null;
	private LEDBinder led = null;
	private PBOCBinder pboc = null;
	private PinpadBinder pinpad = null;
	private PrinterBinder printer = null;
	private ScanBinder scan = null;
	private GPSBinder gps = null;
	private SerialPortBinder serialPort = null;
	private BatteryBind battery = null;

	/**
	 * Gate checked by every getter and by releasePrinter. Only the three setup methods set it, and
	 * nothing resets it to false.
	 */
	private boolean bInitDevice = false;
	
	/**
	 * Private so that getInstence is the only way to obtain a manager.
	 */
	private ServiceManager() {

	}

	/**
	 * Check-then-create with no locking. The first caller builds the instance, and every later
	 * call returns the same object.
	 */
	@JavascriptInterface
	public static ServiceManager getInstence() {
		if(instence == null) {
			instence = new ServiceManager();
		}
		return instence;
	}

	/**
	 * Shorthand for init(context, true), so the print helper DataCollecter is always initialised
	 * on this path.
	 */
	@JavascriptInterface
	public void init(@NonNull Context context ) {
		init(context, true);
	}

	/**
	 * Full setup. It logs versions, records app identity, initialises the helper singletons, then
	 * creates every binder whose field is still null. Calling it again keeps existing binders and
	 * only fills in the missing ones. isSupportPrintSo false skips DataCollecter.init but still
	 * creates the PrinterBinder.
	 */
	public void init(@NonNull Context context, boolean isSupportPrintSo) {
		// Must be assigned first, because LanguageUtils, Property, GlobalTransData and every
		// binder constructor below read it.
		androidContext = context;
		LanguageUtils.getInstanse().init(androidContext);
		// Logging is switched on for the duration of setup and switched off again at the end of
		// this method.
		LogUtil.openAllLog();

		// Every version query sits in one try block, so a failure at any call skips the rest,
		// including the SDK_VERSION and apVersion assignments, and setup continues silently.
		try {

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(1));

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(3));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(7));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(8));

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(4));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(9));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(2));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(6));

			// The SDK version is read once into the public field and reused for the log lines and
			// for apVersion below.
			SDK_VERSION = PosAccessoryManager.getDefault().getVersion(5);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK版本：" + SDK_VERSION);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK version：" + SDK_VERSION);
			// apVersion is the AP version string joined directly to the SDK version string with no
			// separator. For example, "A1" and "S2" give "A1S2".
			GlobalTransData.getInstance().apVersion = String.valueOf(PosAccessoryManager.getDefault().getVersion(3)) + PosAccessoryManager.getDefault().getVersion(5);

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK版本：2.0.37.20240626");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK version：2.0.37.20240626");

		} catch ( Exception exception ){
		}

		// Set outside the try block, so it is recorded even when every version query above fails.
		GlobalTransData.getInstance().sdkVersion = "2.0.37.20240626";

		try {
			// Looks up this app's own package. The catch below only prints the stack trace, so
			// appVersion, appName and appPackageName keep their earlier values if the lookup
			// fails.
			PackageInfo pinfo = androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), 16384);
			GlobalTransData.getInstance().appVersion = pinfo.versionName;
			GlobalTransData.getInstance().appName = pinfo.applicationInfo.loadLabel(androidContext.getPackageManager()).toString();
			GlobalTransData.getInstance().appPackageName = pinfo.packageName;

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App版本：" + GlobalTransData.getInstance().appVersion);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App version：" + GlobalTransData.getInstance().appVersion);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App名称：" + GlobalTransData.getInstance().appName);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App name：" + GlobalTransData.getInstance().appName);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App包名：" + GlobalTransData.getInstance().appPackageName);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App package name：" + GlobalTransData.getInstance().appPackageName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        // Property is initialised before any binder exists, so its nopci flag is ready when
        // getPboc and getPinpad check it.
        Property.getInstance().init(androidContext);
		DataVerify.getInstance().init();
		// Only the print helper depends on the flag. The PrinterBinder further down is created
		// regardless.
		if (isSupportPrintSo){ // 是否支持打印功能
			DataCollecter.init();
		}
		// Runs after the package fields are assigned above, with the same Context.
		GlobalTransData.getInstance().init(androidContext);
		
		// Each binder is created only when its field is null, so a repeated init reuses instances
		// from an earlier init or getter call.
		if (beep == null) {
			beep = new BeeperBinder(androidContext);
		}

		if (deviceinfo == null) {
			deviceinfo = new DeviceInfoBinder(androidContext);
		}

		if (led == null) {
			led = new LEDBinder(androidContext);
		}

		if (pinpad == null) {
			pinpad = new PinpadBinder(androidContext);
		}
		
		if (printer == null) {
			printer = new PrinterBinder(androidContext);
		}
		
		if (pboc == null) {
			pboc = new PBOCBinder(androidContext);
		}
		
		if (scan == null) {
			scan = new ScanBinder(androidContext);
		}
		
		// GPS construction is the only binder creation wrapped in a try block here. On failure the
		// message is logged, gps stays null, and getGPS will try to build it again on first use.
		if (gps == null) {
			try {
				gps = new GPSBinder(androidContext);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.si(getClass(), LogUtil.LOG_INIT, e.getMessage());
			}
		}
		
		if (serialPort == null) {
			serialPort = new SerialPortBinder(androidContext);
		}

		LogUtil.si(getClass(), "Build.MODEL:" + Build.MODEL);
		// The battery binder is created during setup only when Build.MODEL contains this
		// substring. On other models, getBattery still builds one on demand.
		if(Build.MODEL.contains("P8000")){
			if(battery == null){
				battery = new BatteryBind(androidContext);
			}
		}

	    // The flag is set before the parameter file move and the log close. If MoveParaFile
	    // throws, the getters already treat the manager as initialised.
	    bInitDevice = true;

        // 数据迁移初始化
        LoadParam.MoveParaFile();

		// Pairs with openAllLog at the top, so log output after setup is off again.
		LogUtil.closeLog();

	}
	/**
	 * 初始化Binder
	 * @param context Context
	 */

	@JavascriptInterface
	public void initForNoSP(@NonNull Context context ) {
		// Same setup sequence as init, but it enables logging with openLog instead of openAllLog,
		// always initialises DataCollecter, and skips the parameter file move.
		androidContext = context;
		LanguageUtils.getInstanse().init(androidContext);
		LogUtil.openLog();
		try {

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP版本：" + PosAccessoryManager.getDefault().getVersion(1));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SP version：" + PosAccessoryManager.getDefault().getVersion(1));

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP版本：" + PosAccessoryManager.getDefault().getVersion(3));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_AP version：" + PosAccessoryManager.getDefault().getVersion(3));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN版本：" + PosAccessoryManager.getDefault().getVersion(7));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN version：" + PosAccessoryManager.getDefault().getVersion(7));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2版本：" + PosAccessoryManager.getDefault().getVersion(8));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_DSN2 version：" + PosAccessoryManager.getDefault().getVersion(8));

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW版本：" + PosAccessoryManager.getDefault().getVersion(4));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_HW version：" + PosAccessoryManager.getDefault().getVersion(4));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL版本：" + PosAccessoryManager.getDefault().getVersion(9));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_KERNEL version：" + PosAccessoryManager.getDefault().getVersion(9));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP版本：" + PosAccessoryManager.getDefault().getVersion(2));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_MP version：" + PosAccessoryManager.getDefault().getVersion(2));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN版本：" + PosAccessoryManager.getDefault().getVersion(6));
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_PSN version：" + PosAccessoryManager.getDefault().getVersion(6));

			SDK_VERSION = PosAccessoryManager.getDefault().getVersion(5);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK版本：" + SDK_VERSION);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "VERSION_TYPE_SDK version：" + SDK_VERSION);
			GlobalTransData.getInstance().apVersion = String.valueOf(PosAccessoryManager.getDefault().getVersion(3)) + PosAccessoryManager.getDefault().getVersion(5);

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK版本：2.0.37.20240626");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "SDK version：2.0.37.20240626");

		} catch ( Exception exception ){
		}

		GlobalTransData.getInstance().sdkVersion = "2.0.37.20240626";

		try {
			PackageInfo pinfo = androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), 16384);
			GlobalTransData.getInstance().appVersion = pinfo.versionName;
			GlobalTransData.getInstance().appName = pinfo.applicationInfo.loadLabel(androidContext.getPackageManager()).toString();
			GlobalTransData.getInstance().appPackageName = pinfo.packageName;

			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App版本：" + GlobalTransData.getInstance().appVersion);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App version：" + GlobalTransData.getInstance().appVersion);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App名称：" + GlobalTransData.getInstance().appName);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App name：" + GlobalTransData.getInstance().appName);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App包名：" + GlobalTransData.getInstance().appPackageName);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "App package name：" + GlobalTransData.getInstance().appPackageName);


		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Property.getInstance().init(androidContext);
		DataVerify.getInstance().init();
		// Unlike init, there is no flag here, so the print helper is always initialised even
		// though no PrinterBinder is created on this path.
		DataCollecter.init();
		GlobalTransData.getInstance().init(androidContext);


		// Only the beeper, device info, LED, scan, GPS and serial port binders are pre-created
		// here. Pinpad, printer, EMV and battery are built lazily by their getters on first use.
		if (beep == null) {
			beep = new BeeperBinder(androidContext);
		}

		if (deviceinfo == null) {
			deviceinfo = new DeviceInfoBinder(androidContext);
		}

		if (led == null) {
			led = new LEDBinder(androidContext);
		}


		if (scan == null) {
			scan = new ScanBinder(androidContext);
		}

		if (gps == null) {
			try {
				gps = new GPSBinder(androidContext);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.si(getClass(), LogUtil.LOG_INIT, e.getMessage());
			}
		}

		if (serialPort == null) {
			serialPort = new SerialPortBinder(androidContext);
		}

		// Set after all pre-creation, so getters for binders skipped above fall through to lazy
		// construction rather than the not-initialised error.
		bInitDevice = true;
		LogUtil.closeLog();

	}

	

	/**
	 * 获取蜂鸣器控制类对象实例
	 * @return BeeperBinder实例
	 */
	@JavascriptInterface
	public BeeperBinder getBeeper() throws Exception {
		// Checks run in a fixed order: version, then the init flag, then the cache. Because
		// ifVersionPerfect returns true, only the init check can throw here.
		if (!ifVersionPerfect()) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "getBeeper " + "版本异常");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "getBeeper " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		
		// Without a prior init call, this throws instead of building a binder with a null
		// androidContext.
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		// Returns the instance made during init when there is one, so all callers share a single
		// beeper binder.
		if (beep != null) {
			return beep;
		}
		
		beep = new BeeperBinder(androidContext);
		return beep;
	}
	
	/**
	 * 获取硬件的信息
	 * @return 底层实例
	 */
	@JavascriptInterface
	public DeviceInfoBinder getDeviceinfo() throws Exception {
		if (!ifVersionPerfect()) {

			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getDeviceinfo " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getDeviceinfo " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		if (deviceinfo != null) {
			return deviceinfo;
		}
		
		deviceinfo = new DeviceInfoBinder(androidContext);
		return deviceinfo;
	}
	
	/**
	 * 获取led控制类实例
	 * @return 底层实例
	 */
	@JavascriptInterface
	public LEDBinder getLed() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getLed " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getLed " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		if (led != null) {
			return led;
		}
		
		led = new LEDBinder(androidContext);
		return led;
	}
	
	/**
	 * 获取emv控制类实例
	 * @return 底层实例
	 */
	@JavascriptInterface
	public PBOCBinder getPboc() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPboc " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPboc " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		// Checked after the init gate but before the cache, so on a device where Property marks
		// nopci, even a PBOCBinder already built by init is never returned.
		if( Property.getInstance().nopci ){
			throw new AidlServiceException("this is no pci device,can not use this function!");
		}
		
		if (pboc != null) {
			return pboc;
		}
		
		pboc = new PBOCBinder(androidContext);
		return pboc;
	}
	
	/**
	 * 获取pinpad控制类实例
	 * @return 底层实例
	 */
	@JavascriptInterface
	public PinpadBinder getPinpad() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPinpad " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPinpad " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
				
		// Same nopci rule as getPboc. The pinpad instance created by init stays unreachable
		// through this getter when the flag is set.
		if( Property.getInstance().nopci ){
			throw new AidlServiceException("this is no pci device,can not use this function!");
		}	
		
		if (pinpad != null) {
			return pinpad;
		}
		
		pinpad = new PinpadBinder(androidContext);
		return pinpad;
	}
	
	/**
	 * 获取printer控制类实例
	 * @return 底层实例
	 */
	@JavascriptInterface
	public PrinterBinder getPrinter() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPrinter " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPrinter " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		if (printer != null) {
			return printer;
		}
		printer = new PrinterBinder(androidContext);
		return printer;
	}
	
	/**
	 * 释放printer对象实例
	 * 
	 * @throws Exception
	 */
	public void releasePrinter() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPrinter " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getPrinter " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		// Releases the binder and clears the field, so the next getPrinter call constructs a fresh
		// PrinterBinder. Calling it when no printer exists does nothing beyond the two checks.
		if (printer != null) {
			printer.release();
			printer = null;
		}
		
		return;
	}
	
	/**
	 * 获取scan控制类实例
	 * @return 底层实例
	 */
	@JavascriptInterface
	public ScanBinder getScan() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getScan " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getScan " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		if (scan != null) {
			return scan;
		}
		scan = new ScanBinder(androidContext);
		return scan;
	}
	
	/**
	 * 获取GPS控制类实例
	 * @return 底层实例
	 */
	@JavascriptInterface
	public GPSBinder getGPS() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getGPS " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getGPS " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		if (gps != null) {
			return gps;
		}
		
		gps = new GPSBinder(androidContext);
		return gps;
	}

	/**
	 * Follows the same check order as the other getters but has no model check. It builds a
	 * BatteryBind on any device where init did not already create one.
	 */
	public BatteryBind getBattery() throws Exception {
		LogUtil.si(getClass(),"getBattery");
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getBattery " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getBattery " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		if (battery != null) {
			return battery;
		}
		battery = new BatteryBind(androidContext);
		return battery;
	}

	/**
	 * 获取串口
	 * @return 底层实例
	 */
	@JavascriptInterface
	public SerialPortBinder getSerialPort() throws Exception {
		if (!ifVersionPerfect()) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getSerialPort " + "版本异常");
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getSerialPort " + "version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		
		if (!bInitDevice) {
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager" + "未初始化!");
			LogUtil.se(ServiceManager.class, LogUtil.LOG_INIT, "ServiceManager " + "is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
		
		if (serialPort != null) {
			return serialPort;

		}
		serialPort = new SerialPortBinder(androidContext);
		return serialPort;
	}
	
	/**
	 * Always returns true, so the version branch in each getter never throws.
	 */
	private boolean ifVersionPerfect() throws Exception {
		return true;
	}
	
	private byte[] getVersionCodes(@NonNull String version) throws Exception {
		byte[] ret = new byte[3];
		LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getVersionCodes:" + version);
		LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getVersionCodes:" + "version.split().length" + version.split("\\.").length);
		String[] versionArrayStrings = version.split("\\.");
		LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "getVersionCodes:" + "versionArrayStrings.length" + versionArrayStrings.length);
		// Fewer than three parts, for example "1.2", raises AidlServiceException before any
		// parsing.
		if (versionArrayStrings.length < 3) {
			throw new AidlServiceException("Version number is abnormal");
		}
		for (int i = 0; i < versionArrayStrings.length; i++) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "获取版本号字符串数组" + i + ": " + versionArrayStrings[i]);
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "Gets an array of version number strings" + i + ": " + versionArrayStrings[i]);
		}
		// Byte.parseByte accepts only -128 to 127, so a part like "200" or a non-numeric part
		// throws NumberFormatException.
		ret[0] = Byte.parseByte(versionArrayStrings[0]);
		ret[1] = Byte.parseByte(versionArrayStrings[1]);
		ret[2] = Byte.parseByte(versionArrayStrings[2]);

		for (int i = 0; i < ret.length; i++) {
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "获取版本号byte数组" + i + ": " + ret[i]);
			LogUtil.si(ServiceManager.class, LogUtil.LOG_INIT, "Gets the version number byte array" + i + ": " + ret[i]);
		}

		return ret;
	}

	/**
	 * Rebuilds every binder unconditionally, replacing any existing instances except battery, then
	 * reinitialises Property and reports success through the listener.
	 */
	@JavascriptInterface
	public void forceinit(@NonNull Context context, @NonNull OnInitListener initListener) {
		// 无论是否已初始化，都重新创建各Binder实例
		androidContext = context;
		beep = new BeeperBinder(androidContext);
		deviceinfo = new DeviceInfoBinder(androidContext);
		led = new LEDBinder(androidContext);
		pinpad = new PinpadBinder(androidContext);
		printer = new PrinterBinder(androidContext);
		pboc = new PBOCBinder(androidContext);
		scan = new ScanBinder(androidContext);
		// A GPS constructor failure is only logged. gps keeps its previous instance, or stays
		// null, and onSucc is still called.
		try {
			gps = new GPSBinder(context);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.si(getClass(), LogUtil.LOG_INIT, e.getMessage());
		}
		serialPort = new SerialPortBinder(androidContext);
		Property.getInstance().init(androidContext);
		bInitDevice = true;
		// The listener is called synchronously on the caller's thread, after bInitDevice is
		// already true.
		initListener.onSucc();
	}
	
	/**
	 * Reads the SP time through the device info binder, so deviceinfo must already be built by one
	 * of the setup methods.
	 */
	private void synchSpTime() throws Exception {
		LogUtil.si(getClass(), LogUtil.LOG_INIT, "获取SP时间");
		LogUtil.si(getClass(), LogUtil.LOG_INIT, "Acquisition of SP time");
		byte[] time = deviceinfo.getSpTime();
		LogUtil.si(getClass(), LogUtil.LOG_INIT, "获取SP时间:" + BCDHelper.hex2DebugHexString(time, time.length));
		LogUtil.si(getClass(), LogUtil.LOG_INIT, "Acquisition of SP time:" + BCDHelper.hex2DebugHexString(time, time.length));
		// The pattern yields a 14-digit local-time string, for example "20000102030405", which is
		// then BCD-encoded.
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");// 设置日期格式
		String date = df.format(new Date());// new Date()为获取当前系统时间
		LogUtil.si(getClass(), LogUtil.LOG_INIT, "获取系统时间:" + date);
		LogUtil.si(getClass(), LogUtil.LOG_INIT, "Acquisition system time:" + date);
		// The full digit string and its length go to stringToBcd. The comparison below uses this
		// result starting at its second byte.
		byte[] system_time = BCDHelper.stringToBcd(date, date.length());
		// Compares the first five bytes of the SP time with bytes 1 to 5 of the encoded system
		// time. The SP is written only when they differ.
		if (!BCDHelper.memcmp(time, 0, system_time, 1, 5)) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "sp时间与系统时间不匹配，同步！");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "Sp time does not match system time，synchronizing！");
			// Overwrites just those five bytes in the SP buffer, so any bytes after them keep the
			// values the SP returned, and then writes the buffer back.
			System.arraycopy(system_time, 1, time, 0, 5);
			deviceinfo.setSpTime(time);
		}
	}


	/**
	 * Holds 0x00 or 0x01. It starts at 0x00, and the setter refuses any other value.
	 */
	private int VerifyFlag = 0x00;

	public int getVerifyFlag() {
		return VerifyFlag;
	}


	public void setVerifyFlag(int verifyFlag) {
		// Any value other than 0x00 or 0x01 is ignored without an error. For example,
		// setVerifyFlag(2) leaves the previous flag unchanged.
		if( verifyFlag == 0x00 || verifyFlag == 0x01 ){
			VerifyFlag = verifyFlag;
		}
	}


	public void verifyData(String jniData){
	}

	public void verifyPrint(String jniData){
	}

	public void verifySelf(String jniData){
	}

}
