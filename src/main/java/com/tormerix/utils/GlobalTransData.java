/*
 * Holds process-wide transaction state in a lazily created singleton: public fields for the
 * current transaction and terminal parameters, an in-memory IC data list, and a handful of
 * settings persisted in the global_data SharedPreferences file. init must run once with a Context
 * before any getter or setter, because mPrefs and mEditor stay null until then. Every setter
 * commits synchronously through the one shared editor. The key set is mirrored between the keySet
 * field and the preferences.
 */
package com.tormerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.define.CurrTranParam;
import com.tormerix.define.TermParam;
import com.pos.sdk.security.PedRsaPinKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * GlobalTransData 在应用程序生命周期保存数据
 */
public class GlobalTransData {

	private static final String PREFERENCES = "global_data";

	public Context mContext;

	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;

	public CurrTranParam mCurrTran; // 当前交易
	public TermParam mTerm; // 终端参数

	public int CardType;

	public long ScanTimeout = 60;
	public int SearchCardTimeout = 60;

	public String spVersion = "";
	public boolean ifQSupport = true;

	public String apVersion = null;

	public String sdkVersion = null;
	public String appVersion = null;
	public String appPackageName = null;
	public String appName = null;

	public String amt = null;

	public boolean DetectM1 = false;

	private List<String> icdata = new ArrayList<String>();

	private Set<String> keySet = new HashSet<String>();

	public boolean ifEMV_LOAD_SPEC = false;

	public boolean ifEMV_LOAD_UNSPEC = false;

	public int PowerKeyCount = 0;

	private static GlobalTransData instance = null;

	private final static String KSNPARAM = "ksn_param"; // pinpad ksn
	private final static String AIDINIT = "aid_init";
	private final static String CAPKINIT = "capk_init";
	private final static String PINPADMODE = "pinpad_mode";
	private final static String RFCOUNT = "rfcount";
	private final static String EMVIFD = "emv_ifd";
	private final static String KEYSET = "key_set";
	private final static String KINPARAM = "kin_param";
	private final static String SETFONT = "setfont";
	private final static String PIN_VERIFY_TYPE = "pin_verify_type";
	public PedRsaPinKey pinKey = null;
	public String m_TRMD = "6CFF000000000000";
	public String AutoSelectAid = null;

	private GlobalTransData() {
	}

	/**
	 * Configures the object it is called on, which is not necessarily the singleton, so call it as
	 * getInstance().init(context).
	 */
	public void init(Context context) {
		if (instance == null) {
			instance = new GlobalTransData();
		}

		mContext = context;
		mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
		mCurrTran = new CurrTranParam(mContext);
		mTerm = new TermParam(mContext);
		mCurrTran.setAmt(null);
	}

	/**
	 * Lazy creation without locking; all callers share the one instance.
	 */
	public static GlobalTransData getInstance() {
		if (instance == null) {
			instance = new GlobalTransData();
		}

		return instance;
	}

	public void setEmvIFD(String ifd) {
		mEditor.putString(EMVIFD, ifd);
		// commit writes the value before returning, so it is stored by the time the setter
		// returns.
		mEditor.commit();
	}

	public String getEmvIFD() {
		return (mPrefs.getString(EMVIFD, ""));
	}

	public void setKsn(String ksn) {
		mEditor.putString(KSNPARAM, ksn);
		mEditor.commit();
	}

	public String getKsn() {
		// An unset KSN reads back as 32 '1' characters rather than an empty string.
		return (mPrefs.getString(KSNPARAM, "11111111111111111111111111111111"));
	}

	public void setAidInit(boolean init) {
		mEditor.putBoolean(AIDINIT, init);
		mEditor.commit();
	}

	public boolean getAidInit() {
		return (mPrefs.getBoolean(AIDINIT, false));
	}

	public void setCapkInit(boolean init) {
		mEditor.putBoolean(CAPKINIT, init);
		mEditor.commit();
	}

	public boolean getCapkInit() {
		return (mPrefs.getBoolean(CAPKINIT, false));
	}

	public void setPinpadMode(int mode) {
		mEditor.putInt(PINPADMODE, mode);
		mEditor.commit();

	}

	public int getPinpadMode() {
		// Defaults differ per key: pinpad mode and RF count default to 1, PIN verify type to 0,
		// and string settings to empty.
		return (mPrefs.getInt(PINPADMODE, 1));
	}
	
	public void setPinVerifyType(int pinverify){
		mEditor.putInt(PIN_VERIFY_TYPE, pinverify);
		mEditor.commit();
	}
	
	public int getPinVerifyType(){
		return (mPrefs.getInt(PIN_VERIFY_TYPE, 0));
	}
	private static final String KEYAREAINDEX = "KeyAreaIndex";

	public String getKeyAreaIndex() {
		return (mPrefs.getString(KEYAREAINDEX, ""));
	}

	public void setKeyAreaIndex(String flag) {
		mEditor.putString(KEYAREAINDEX, flag);
		mEditor.commit();
	}

	/**
	 * Read, increment, write: with nothing stored, the first call stores 2, because the default is
	 * 1.
	 */
	public void addRfCount() {
		int count = getRfcount();
		count++;
		setRfCount(count);
	}

	public void setRfCount(int rfcount) {

		mEditor.putInt(RFCOUNT, rfcount);

		mEditor.commit();

	}

	public int getRfcount() {
		return (mPrefs.getInt(RFCOUNT, 1));
	}

	public void clearIcData() {
		icdata.clear();
	}

	public void addIcData(String data) {
		icdata.add(data);
	}

	/**
	 * Returns the live list, so changes made by the caller alter the shared IC data, which is
	 * never persisted.
	 */
	public List<String> getIcData() {
		return icdata;
	}

	public void clearKeySet() {
		keySet.clear();
		// Persists the now-empty set so later reads from preferences also see it cleared.
		mEditor.putStringSet(KEYSET, keySet);
		mEditor.commit();
	}

	// 复制一份，避免修改 SharedPreferences 内部持有的集合
	public Set<String> getKeySet() {
		keySet = new HashSet<String>(mPrefs.getStringSet(KEYSET, new HashSet<String>()));
		return keySet;
	}

	public void addKeySet(String data) {
		// Starts from a fresh copy of the stored set so the set held by the preferences is not
		// changed; adding a duplicate leaves the set as it was but still commits.
		keySet = new HashSet<String>(mPrefs.getStringSet(KEYSET, new HashSet<String>()));
		keySet.add(data);
		mEditor.putStringSet(KEYSET, keySet);
		mEditor.commit();
	}

	public void removeKeySet(String data) {
		keySet = new HashSet<String>(mPrefs.getStringSet(KEYSET, new HashSet<String>()));
		// Removing an absent value changes nothing apart from the commit.
		keySet.remove(data);
		mEditor.putStringSet(KEYSET, keySet);
		mEditor.commit();
	}
}
