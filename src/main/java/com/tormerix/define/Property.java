/*
 * Holds process-wide device capability flags and settings for the POS SDK, reached through
 * getInstance. init probes the installed SDK by reflection: each probe looks up a class, method or
 * field by name, sets one flag true when the lookup succeeds and false when it throws, and logs
 * the result, so callers can branch on the flags instead of calling absent APIs. init also tries
 * to load a native kernel library, reads getNumberOfSp into spNum, writes a version string through
 * AppUtil.setProp and records the app's external files path. The remaining flags are plain values
 * set by callers through setters or public fields, and the beep settings are static, so they are
 * shared by every instance.
 */
package com.tormerix.define;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.servicemanager.PosServiceManager;

import java.io.File;

public class Property {
	/**
	 * Singleton slot, filled lazily by getInstance or by init; the private constructor stops other
	 * code from creating further objects.
	 */
	private static Property instance = null;
	private boolean isLibExist = false;
	private boolean isPrintLibExist = false;
	private boolean isCardReaderExist = false;
	private boolean isPersistApiExist = false;
	private boolean ifGetSpNumApiExist = false;
	/**
	 * Starts true, but init overwrites it with whether the native kernel library loaded.
	 */
	private boolean ifSupportOverseaCards = true;
	public boolean ifEmvParamSetBySdk = true;
	public boolean ifSupportEncPinVerify = false;
	public boolean ifSupportCardType = false;
	public boolean ifSupportSetAidCapability = false;
	public boolean ifSupportSetAidExCapability = false;
	public boolean ifSupportSetContactlessAmtNULL = false;
	/**
	 * Defaults to 1, and init resets it to 1 whenever getNumberOfSp cannot be found or throws.
	 */
	public int spNum = 1;
	/**
	 * System property key, read once in the constructor.
	 */
	private static final String NO_PCI = "ro.nopci";
	public boolean nopci = false;
	public boolean ifForceSupportPinByPass = true;
	public boolean eDataMode = false;
	/**
	 * Stays empty until init finds an external files directory.
	 */
	private String appPath = "";
	private int contatctlessLedDisplay = 0;
	private boolean ifSupportPrintOptimization = false;
	private boolean ifSupportPinPadCancleMode = false;
	private boolean ifSupportSetEmvTlv = false;
	private boolean ifSupportContactLessBeforCallBack = false;
	private boolean ifSupportContactBeforCallBack = false;
	private boolean isSupportContactlessSelectAid = false;
	private boolean isSupportSetContactlessCallBackType = false;
	private boolean isSupportContactCreateService = false;
	private boolean isSupportContactlessRefundNotForceAAC = false;
	private boolean isSupportContactlessUpdateScript = false;
	private boolean isSupportContactlessMcInsertCard = false;
	private boolean isSupportNoServiceDecline = false;

	/**
	 * Static, so setBeepFreq, setBeepTime and setIfSupportEmvBeep called on any instance change
	 * the values that every caller sees.
	 */
	public static int BeepFreq = 2000;
	public static int BeepTime = 100;
	public static boolean ifSupportEmvBeep = true;

	public void setIfSupportEmvBeep(boolean ifSupportEmvBeep) {
		Property.ifSupportEmvBeep = ifSupportEmvBeep;
	}

	public boolean isIfSupportEmvBeep() {
		return ifSupportEmvBeep;
	}

	/**
	 * Writes the static field through this, so the value is shared and not per instance.
	 */
	public void setBeepFreq(int beepFreq) {
		this.BeepFreq = beepFreq;
	}
	public void setBeepTime(int beepTime){
		this.BeepTime = beepTime;
	}

	/**
	 * Reads the property with a default of "false"; nopci becomes true only for the exact
	 * lowercase string "true", so a value of "TRUE" or "1" leaves it false.
	 */
	private Property() {
		String prop = AppUtil.getProp(NO_PCI, "false");
        nopci = prop.equals("true") ? true : false;
    }


	/**
	 * Callers should run this before relying on the probed flags, which hold their field defaults
	 * until then. Each probe has its own try block, so a failed lookup is caught and logged and
	 * does not stop the probes after it. A non-null context is needed for the storage path at the
	 * end.
	 */
	public void init(@NonNull Context context) {
		if (null == instance) {
			instance = new Property();
		}
		// Both the class and a PedSetKeyEntry(String, byte[]) overload must exist; a method of
		// that name with other parameter types still throws NoSuchMethodException.
		try {
			Class<?> cls_persist = Class
					.forName("com.pos.sdk.security.PosSecurityManager");
			cls_persist.getMethod("PedSetKeyEntry", String.class, byte[].class);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在persist安全类接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT,"persist security class interface exist");
			isPersistApiExist = true;
		} catch (ClassNotFoundException e1) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosSecurityManager类");
			LogUtil.si(getClass(), LogUtil.LOG_INIT,"There is no PosSecurityManager class");
			isPersistApiExist = false;
		} catch (NoSuchMethodException e2) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PedSetKeyEntry方法");
			LogUtil.si(getClass(), LogUtil.LOG_INIT,"There is no PedSetKeyEntry method");
			isPersistApiExist = false;
		} catch (SecurityException e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
			isPersistApiExist = false;
		}

		// Any exception in this block, including one thrown by the version checks after the class
		// is found, leaves isCardReaderExist false.
		try {
			Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在PosCardReaderManager类");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "PosCardReaderManager exist");
			isCardReaderExist = true;
			// The Android API level picks the check: below 22 calls validateSdkVersion, and 22 or
			// above calls validateSdkVersionL.
			if (Build.VERSION.SDK_INT < 22) {
				LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT < 22");
				AppTools.validateSdkVersion("2.0.38_20171204");
			} else {
				LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT >= 22");
				AppTools.validateSdkVersionL("2.1.36_20171110");
			}

		} catch (Exception e) {
			isCardReaderExist = false;
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosCardReaderManager类");
			LogUtil.si(getClass(), LogUtil.LOG_INIT,"There is no PosCardReaderManager class");
		}

		// Records only whether getNumOfSpCount exists; the count itself is read later through
		// getNumberOfSp.
		try {
			Class<?> cls_service = Class
					.forName("com.pos.sdk.servicemanager.PosServiceManager");
			cls_service.getMethod("getNumOfSpCount");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "getNumOfSpCount interface exist");
			ifGetSpNumApiExist = true;
		} catch (ClassNotFoundException e1) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosServiceManager class");
			ifGetSpNumApiExist = false;
		} catch (NoSuchMethodException e2) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumOfSpCount method");
			ifGetSpNumApiExist = false;
		} catch (SecurityException e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
			ifGetSpNumApiExist = false;
		}

		// setProp writes the same key and value in both branches, so this probe changes only which
		// lines are logged.
		try {
			Class<?> cls_accessory = Class
					.forName("com.pos.sdk.accessory.PosAccessoryManager");
			cls_accessory.getMethod("setProperty", String.class, String.class);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在setProperty安全类接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a setProperty security class interface");
			AppUtil.setProp("sys.pos.main_sdk_version", "2.0.37.20240626");
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在setProperty安全接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no setProperty security interface");
			AppUtil.setProp("sys.pos.main_sdk_version", "2.0.37.20240626");

		}

		// Catches Throwable because a missing or unloadable native library raises
		// UnsatisfiedLinkError, an Error that catch (Exception) would not catch.
		try {
			System.loadLibrary("BW_POS_Kernel_v1.0");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在BW_POS_Kernel_v1.0");
			ifSupportOverseaCards = true;
		} catch (Throwable e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在BW_POS_Kernel_v1.0");
			ifSupportOverseaCards = false;
		}

		// The reflective lookup runs first, so a device without getNumberOfSp lands in the catch
		// with spNum = 1 instead of raising NoSuchMethodError, an Error, at the direct call. Any
		// exception from that call also gives 1.
		try {
			Class<?> cls_service = Class
					.forName("com.pos.sdk.servicemanager.PosServiceManager");
			cls_service.getMethod("getNumberOfSp");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在getNumberOfSp安全类接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a getNumberOfSp class interface");
			spNum = PosServiceManager.getDefault().getNumberOfSp();
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在getNumberOfSp安全接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumberOfSp interface");
			spNum = 1;
		}
		try {
			Class<?> cls_persist = Class
					.forName("com.pos.sdk.emvcore.PosEmvCoreManager");
			cls_persist.getMethod("EmvGetIccRsaPinKey", PedRsaPinKey.class);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在EmvGetIccRsaPinKey脱机密文PIN接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a EmvGetIccRsaPinKey class interface");
			ifSupportEncPinVerify = true;
		} catch (Exception e1) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在EmvGetIccRsaPinKey脱机密文PIN接口");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no EmvGetIccRsaPinKey interface");
			ifSupportEncPinVerify = false;
		}
		// getField finds only public fields, including inherited ones, so a non-public Capability
		// field counts as absent.
		try {
			Class<?> cls_persist = Class
					.forName("com.pos.sdk.emvcore.PosEmvAppList");
			cls_persist.getField("Capability");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a field Capability");
			ifSupportSetAidCapability = true;
		} catch (Exception e1) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no field Capability");
			ifSupportSetAidCapability = false;
		}
		try {
			Class<?> cls_persist = Class
					.forName("com.pos.sdk.emvcore.PosEmvAppList");
			cls_persist.getField("ExCapability");
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a field ExCapability");
			ifSupportSetAidExCapability = true;
		} catch (Exception e1) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no field ExCapability");
			ifSupportSetAidExCapability = false;
		}


		// Matches only the exact signature (byte[], int, boolean).
		try {
			Class<?> cls_persist = Class
					.forName("com.pos.sdk.security.PosSecurityManager");
			cls_persist.getMethod("PedSetKeyLayoutEx", byte[].class, int.class, boolean.class);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a PedSetKeyLayoutEx class interface");
			ifSupportPinPadCancleMode = true;
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PedSetKeyLayoutEx interface");
			ifSupportPinPadCancleMode = false;
		}

		try {
			Class<?> cls_persist = Class
					.forName("com.pos.sdk.emvcore.PosEmvCoreManager");
			cls_persist.getMethod("EmvSetTlvData", int.class, byte[].class, int.class);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a EmvSetTlvData class interface");
			ifSupportSetEmvTlv = true;
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no EmvSetTlvData interface");
			ifSupportSetEmvTlv = false;
		}

		// isSupportContactCreateService is set from whether EmvSetRuPayServicesParam(byte[], int)
		// exists; no method matching the flag's name is looked up.
		try {
			Class<?> cls_persist = Class
					.forName("com.pos.sdk.emvcore.PosEmvCoreManager");
			cls_persist.getMethod("EmvSetRuPayServicesParam", byte[].class, int.class);
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a isSupportContactCreateService class interface");
			isSupportContactCreateService = true;
		} catch (Exception e) {
			LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no isSupportContactCreateService interface");
			isSupportContactCreateService = false;
		}

		// getExternalFilesDir returns null when external storage is unavailable. appPath then
		// keeps its empty default.
		File externalDir = context.getExternalFilesDir("");
		if (externalDir != null) {
			appPath = externalDir.getPath();
		}

		// Logs the final values, including flags that init does not probe and that keep their
		// defaults or any values set earlier through setters.
		LogUtil.si(getClass(), "isLibExist:" + isLibExist);
		LogUtil.si(getClass(), "isPrintLibExist:" + isPrintLibExist);
		LogUtil.si(getClass(), "isCardReaderExist:" + isCardReaderExist);
		LogUtil.si(getClass(), "isPersistApiExist:" + isPersistApiExist);
		LogUtil.si(getClass(), "ifGetSpNumApiExist:" + ifGetSpNumApiExist);
		LogUtil.si(getClass(), "ifSupportOverseaCards:"+ ifSupportOverseaCards);
		LogUtil.si(getClass(), "ifEmvParamSetBySdk:" + ifEmvParamSetBySdk);
		LogUtil.si(getClass(), "ifSupportEncPinVerify:" + ifSupportEncPinVerify);
		LogUtil.si(getClass(), "spNum:" + spNum);
		LogUtil.si(getClass(), "nopci:" + nopci);
		LogUtil.si(getClass(), "ifSupportCardType:" + ifSupportCardType);
		LogUtil.si(getClass(), "ifSupportSetAidCapability:" + ifSupportSetAidCapability);
		LogUtil.si(getClass(), "ifSupportSetAidExCapability:" + ifSupportSetAidExCapability);
		LogUtil.si(getClass(), "appPath:"+appPath);
		LogUtil.si(getClass(), "ifSupportPinPadCancleMode:" + ifSupportPinPadCancleMode);
		LogUtil.si(getClass(), "ifSupportSetEmvTlv:" + ifSupportSetEmvTlv);

	}

	/**
	 * Creates the object on the first call and returns that same object afterwards; init also
	 * fills the slot if it is still empty.
	 */
	public static Property getInstance() {
		if (null == instance) {
			instance = new Property();
		}
		return instance;

	}

	public void setIsLibExist(boolean isLibExist) {
		this.isLibExist = isLibExist;
	}

	public boolean getIsLibExist() {
		return isLibExist;
	}

	public boolean isPrintLibExist() {
		return isPrintLibExist;
	}

	public void setPrintLibExist(boolean isPrintLibExist) {
		this.isPrintLibExist = isPrintLibExist;
	}

	public boolean isCardReaderExist() {
		return isCardReaderExist;
	}

	public void setCardReaderExist(boolean isCardReaderExist) {
		this.isCardReaderExist = isCardReaderExist;
	}

	public boolean isPersistApiExist() {
		return isPersistApiExist;
	}

	public void setPersistApiExist(boolean isPersistApiExist) {
		this.isPersistApiExist = isPersistApiExist;
	}

	public boolean isGetSpNumApiExist() {
		return ifGetSpNumApiExist;
	}

	public void setGetSpNumApiExist(boolean isGetSpNumApiExist) {
		this.ifGetSpNumApiExist = isGetSpNumApiExist;
	}

	public boolean isIfSupportOverseaCards() {
		return ifSupportOverseaCards;
	}

	public void setIfSupportOverseaCards(boolean ifSupportOverseaCards) {
		this.ifSupportOverseaCards = ifSupportOverseaCards;
	}
	/**
	 * Return the results of init's probes for the PosEmvAppList fields Capability and
	 * ExCapability.
	 */
	public boolean ifSupportSetAidCapability(){ return ifSupportSetAidCapability; }
	public boolean ifSupportSetAidExCapability(){return ifSupportSetAidExCapability; }

	public boolean isIfForceSupportPinByPass() {
		return ifForceSupportPinByPass;
	}

	public void setIfForceSupportPinByPass(boolean ifForceSupportPinByPass) {
		this.ifForceSupportPinByPass = ifForceSupportPinByPass;
	}

	/**
	 * Stores into the public field eDataMode, which other code can also read or write directly.
	 */
	public void setPinPadEDataMode(boolean isEDataMode) {
		eDataMode = isEDataMode;
	}

	public boolean getPinPadEDataMode() {
		return eDataMode;
	}

	public void setIfSupportSetContactlessAmtNULL(boolean ifSupportSetContactlessAmtNULL) {
		this.ifSupportSetContactlessAmtNULL = ifSupportSetContactlessAmtNULL;
	}

	public String getAppPath() {
		return appPath;
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public void setContatctlessLedDisplayType(int contatctlessLedDisplay){
		this.contatctlessLedDisplay = contatctlessLedDisplay;
	}

	public int getContatctlessLedDisplayType(){
		return this.contatctlessLedDisplay;
	}

	public boolean ifSupportPrintOptimization(){
		return ifSupportPrintOptimization;
	}

	public boolean ifSupportPinPadCancleMode() {
		return ifSupportPinPadCancleMode;
	}

	public boolean ifSupportSetEmvTlv() {
		return ifSupportSetEmvTlv;
	}

	public boolean isSupportContactlessSelectAid() {
		return isSupportContactlessSelectAid;
	}

	public void setSupportContactlessSelectAid(boolean supportContactlessSelectAid) {
		isSupportContactlessSelectAid = supportContactlessSelectAid;
	}

	public boolean isSupportSetContactlessCallBackType() {
		return isSupportSetContactlessCallBackType;
	}

	public void setSupportSetContactlessCallBackType(boolean supportSetContactlessCallBackType) {
		isSupportSetContactlessCallBackType = supportSetContactlessCallBackType;
	}

	public boolean isIfSupportContactLessBeforCallBack() {
		return ifSupportContactLessBeforCallBack;
	}

	public void setIfSupportContactLessBeforCallBack(boolean ifSupportContactLessBeforCallBack) {
		this.ifSupportContactLessBeforCallBack = ifSupportContactLessBeforCallBack;
	}

	public boolean isIfSupportContactBeforCallBack() {
		return ifSupportContactBeforCallBack;
	}

	public void setIfSupportContactBeforCallBack(boolean ifSupportContactBeforCallBack) {
		this.ifSupportContactBeforCallBack = ifSupportContactBeforCallBack;
	}

	/**
	 * Reflects the EmvSetRuPayServicesParam probe in init; no setter for it is shown.
	 */
	public boolean isSupportContactCreateService() {
		return isSupportContactCreateService;
	}

	public boolean isSupportContactlessRefundNotForceAAC() {
		return isSupportContactlessRefundNotForceAAC;
	}

	public void setSupportContactlessRefundNotForceAAC(boolean supportContactlessRefundNotForceAAC) {
		isSupportContactlessRefundNotForceAAC = supportContactlessRefundNotForceAAC;
	}

	public boolean isSupportContactlessUpdateScript() {
		return isSupportContactlessUpdateScript;
	}

	public void setSupportContactlessUpdateScript(boolean supportContactlessUpdateScript) {
		isSupportContactlessUpdateScript = supportContactlessUpdateScript;
	}

	public boolean isSupportContactlessMcInsertCard() {
		return isSupportContactlessMcInsertCard;
	}

	public void setSupportContactlessMcInsertCard(boolean supportContactlessMcInsertCard) {
		isSupportContactlessMcInsertCard = supportContactlessMcInsertCard;
	}

	public boolean isSupportNoServiceDecline() {
		return isSupportNoServiceDecline;
	}

	public void setSupportNoServiceDecline(boolean isSupportNoServiceDecline) {
		this.isSupportNoServiceDecline = isSupportNoServiceDecline;
	}
}
