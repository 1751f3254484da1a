/*
 * Drives one contact EMV/PBOC card transaction through the PosEmvCoreManager kernel as a chain of
 * Handler messages, reporting each stage through PbocCallbackHandler. ProcIcc configures terminal
 * info and parameters, pre-processes the amount, builds the application list and posts SELECT_APP.
 * Each later branch of flowHandler either posts the next message code or issues a callback and
 * returns; in the second case the flow continues only when another message is posted, and
 * getHandler exposes the handler for that. The steps share the static kernel mPosEmv, the current
 * transaction in GlobalTransData, the cached termInfo and fields such as readlog, firstSel,
 * iUseSel, the CVM cursor, onlineResult, respData and field55. Results stored in mCurrTran as an
 * IcResult text and code go to TRANSACTION_RESULT, while selection, fallback and balance errors go
 * straight to onError.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.PBOCTransactionResult;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.StringUtil;
import com.tormerix.utils.StringUtils;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.pos.sdk.security.PedRsaPinKey;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Used as a singleton through getInstance, so every field below keeps its value from one
 * transaction to the next unless a step resets it.
 */
public   class PbocAppActivity {
	
	/**
	 * Message codes for flowHandler. Each value selects one branch of the if/else chain in
	 * handleMessage, so the values must stay distinct or a later branch would never be reached.
	 */
	private final int PBOC_INIT = 1;
	private final int SELECT_APP = 102;
	private final int CREATE_APP = 2;
	private final int REQUEST_AMT = 100;
	private final int GPO = 3;
	private final int READ_APP_DATA = 51;
	private final int CARD_AUTH = 5;
	private final int CVM_AUTH = 6;
	private final int HOLDER_VERIFY = 11;
	private final int RISK_MANAGER = 12;
	private final int PROCESS_AFTER_ONLINE = 9000;
	private final int CALL_BACK = 9998;
	private final int QUERY_BALANCE = 2000;
	private final int QUERY_DETAILS = 3000;
	private final int TRANSACTION_RESULT = 9999;
	private final int BEFORE_GPO = 21;        //进行GPO之前进行回调应用
	private final int BEFORE_READ_RECORD = 22;    //读记录之前回调应用
	private final int BEFORE_GAC1 = 23;       //第一次生成AC之前回调应用
	private final int BEFORE_GAC2 = 24;       //第二次生成AC之前回调应用
	private final int AFTER_READ_RECORD = 25; //EMV读记录之后回调应用
	private final int CONFIRM_CARD_INFO = 26; //确认卡片信息
	/**
	 * Shared kernel handle, created and initialised by getInstance or replaced by setEmvInstance;
	 * every EMV call in this class goes through it.
	 */
	public static PosEmvCoreManager mPosEmv  = null;
	
	/**
	 * Index of the application chosen from the list sent by doAppSel; CREATE_APP selects it and
	 * also uses it to index the ready app list.
	 */
	private int iUseSel;

	/**
	 * Filled by doAppSel with one name per kernel application. getAppList and getAppList2 stop at
	 * the first null, so names must stay contiguous from slot 0; more than 32 applications would
	 * overrun the array.
	 */
	private String[] appNames = new String[32];
	
	public static int transtypeselect = 0;
	/**
	 * Filled from EmvCheckPinCnt in CVM_AUTH; the PIN callback receives cnt-1.
	 */
	private int cnt;                             //密码输入剩余次数
	/**
	 * Created lazily by getInstance.
	 */
	private static PbocAppActivity instance = null;
	
    
    /**
     * Last value set by PROCESS_AFTER_ONLINE or BEFORE_GAC2: 0 for the accepted response codes, 1
     * when no response code, ARPC or script came back, 3 otherwise.
     */
    public int getOnlineResult() {
		return onlineResult;
	}


	/**
	 * Both online branches recompute onlineResult from respData, so a value set here is replaced
	 * when they run.
	 */
	public void setOnlineResult(int onlineResult) {
		this.onlineResult = onlineResult;
	}

	
	/**
	 * Passed to EmvOnlineTrans and EmvGetP1OfGac2 as the online outcome.
	 */
	private int onlineResult = 0;
	
    /**
     * Reset to 0 for type 281 (log reading) and only logged afterwards.
     */
    private int iLogIndex = 0;
	/**
	 * Fetched from the kernel once in ProcIcc and then edited in place by ProcIcc and GPO;
	 * setTransType replaces it with the object EmvGetTermInfo returns.
	 */
	PosTermInfo termInfo = null;
	/**
	 * Set to 9000 by RISK_MANAGER when EmvTransProc returns 6.
	 */
	public int pintype = 0;
	/**
	 * Shared transaction store; mCurrTran holds the amounts, type, card data and IcResult that the
	 * steps read and write.
	 */
	private static GlobalTransData mApp = null;
	/**
	 * Built by setF55_BILL before an online request and read by RISK_MANAGER for the IC data and
	 * reversal data.
	 */
	FieldInfo field55 = null;
	
	/**
	 * Host's online response. It must be set before BEFORE_GAC2 or PROCESS_AFTER_ONLINE runs,
	 * because both wrap it in InputPBOCOnlineData to read the response code, ARPC and script.
	 */
	private Intent respData = null;
	/**
	 * Read by ProcIcc only when ifSupportCardType is on: 2, 3 and 4 are passed to the kernel
	 * unchanged and any other value becomes 1.
	 */
	public static int cardType = 0;
	
	public void setRespData(Intent respData) {
		this.respData = respData;
	}
	
	/**
	 * Creates the transaction store, the instance and the kernel, each only if still null, so
	 * repeated calls reuse them. Building the instance runs the flowHandler initializer, which
	 * reads GlobalTransData.mContext; that context must be set before the first call.
	 */
	public static PbocAppActivity getInstance(){
		if (mApp == null) {
			LogUtil.si(PbocAppActivity.class, "获取posapplication");
			LogUtil.si(PbocAppActivity.class, "Get the posapplication");
			
			mApp = GlobalTransData.getInstance();
		}
		if (instance == null) {
			LogUtil.si(PbocAppActivity.class, "实例化PbocAppActivity");
			LogUtil.si(PbocAppActivity.class, "Instantiation PbocAppActivity");
			instance = new PbocAppActivity();
		}
		// EmvEnvInit runs once, right after the default kernel is obtained; later calls reuse the
		// initialised kernel.
		if( mPosEmv == null){
			LogUtil.si(PbocAppActivity.class, "初始化emv内核");
			LogUtil.si(PbocAppActivity.class, "Initialize the emv kernel");
			mPosEmv = PosEmvCoreManager.getDefault();
			mPosEmv.EmvEnvInit();
		}
		return instance;
	}
	/**
	 * Adopts the given kernel only when none is held yet; passing null replaces the current kernel
	 * with a freshly initialised default one. A non-null argument while a kernel is already held
	 * changes nothing.
	 */
	public  void setEmvInstance(PosEmvCoreManager mPos){
		if( mPosEmv == null){
			mPosEmv = mPos;
		}
		if(mPos == null){
			mPosEmv = PosEmvCoreManager.getDefault();
			mPosEmv.EmvEnvInit();
		}
	}
	/**
	 * Negative indexes are clamped to 0, so -1 selects the first application. Set this before
	 * posting CREATE_APP.
	 */
	public void setIUserSel(int iUseSel) {
		if(iUseSel>=0){
			this.iUseSel = iUseSel;
		}else{
			this.iUseSel = 0;
		}
	}
	
	
	/**
	 * First step of a transaction: pushes card type, terminal info and terminal parameters to the
	 * kernel, runs EmvPreProc with the current amount and builds the application list. It ends by
	 * posting SELECT_APP, CALL_BACK or TRANSACTION_RESULT.
	 */
	public  void ProcIcc() {

		LogUtil.si(getClass(), "cardType :" + cardType);
		
		// Card type is forwarded to the kernel only when the property allows it; otherwise the
		// kernel keeps its own setting.
		if(Property.getInstance().ifSupportCardType){		
			if ( 4 == cardType )
			{
				mPosEmv.EmvSetCardType(4);
			}
			else if ( 3 == cardType )
			{
				mPosEmv.EmvSetCardType(3);
			}
			else if ( 2 == cardType )
			{
				mPosEmv.EmvSetCardType(2);
			}else
			{
				mPosEmv.EmvSetCardType(1);
			}	
		}
		
		mPosEmv.EmvSetTransChannel(1);
		
		// Cached across transactions, so the flags below must be set again on every call rather
		// than left from a previous run.
		if (termInfo == null) {
			termInfo = mPosEmv.EmvGetTermInfo();
		}

		// Forced-online and e-cash support both come from the current transaction and are mapped
		// to 1 or 0.
		if (mApp.mCurrTran.isbForceOnline()) {
			termInfo.bForcedOnline = 1;
		} else {
			termInfo.bForcedOnline = 0;
		}
		
		if (mApp.mCurrTran.isbSupportEc()) {
			termInfo.bTermEcSpt = 1;
		} else {
			termInfo.bTermEcSpt = 0;
		}
		// PSE selection, PIN bypass and cardholder confirmation are switched on for every
		// transaction.
		termInfo.bSurportPSESel = 1;
		termInfo.bBypassPIN = 1;
		
		if(GlobalTransData.getInstance().ifEMV_LOAD_SPEC){
			termInfo.bTransType = (byte) 0x93;
		}else if(GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC){
			termInfo.bTransType = (byte) 0x94;
		}

		termInfo.bHolderConfirm = 1;

		//设置交易类型和是否取现金的标识
		if (Long.parseLong(mApp.mCurrTran.getOtherAmt()) <= 0) {
			// Reached when the other amount parses to zero or less: "0" gives 0x02, while "500"
			// takes the else branch and gives 0x08. A null or non-digit other amount throws
			// NumberFormatException; when ProcIcc runs from PBOC_INIT, that exception ends in the
			// handler's catch with code 170.
			LogUtil.si(getClass(), "交易类型 EMV_GOODS");
			termInfo.bTransType = 0x02;
		} else {
			LogUtil.si(getClass(), "交易类型 EMV_CASHBACK");
			termInfo.bTransType = 0x08;
		}
		
		//根据交易类型设置内核交易类型
		if(260 == mApp.mCurrTran.getType()){
			termInfo.bTransType = (byte) 0x95;
		} else if(291 == mApp.mCurrTran.getType()){
			termInfo.bTransType = 0x01;
		} else if(283 == mApp.mCurrTran.getType() || 293 == mApp.mCurrTran.getType()){
			termInfo.bTransType = 0x10;
		} else if(294 == mApp.mCurrTran.getType()){
			termInfo.bTransType = (byte) 0xB0;
		} else if(295 == mApp.mCurrTran.getType()){
			termInfo.bTransType = 0x08;
		} else if(296 == mApp.mCurrTran.getType()){
			termInfo.bTransType = (byte) 0xB1;
		} else if(297 == mApp.mCurrTran.getType()){
			termInfo.bTransType = (byte) 0xB2;
		} else if(261 == mApp.mCurrTran.getType()){
			termInfo.bTransType = (byte) 0x92;
		} else if(264 == mApp.mCurrTran.getType()){
			termInfo.bTransType = (byte) 0x97;
		} else if(262 == mApp.mCurrTran.getType()
				|| 259 == mApp.mCurrTran.getType()){
			termInfo.bTransType = (byte) 0x96;
		} else if(301 == mApp.mCurrTran.getType()){
			termInfo.bTransType = (byte) 0xB4;
		}
		// The Chinese and English log lines carry the same text; this pattern repeats throughout
		// the class.
		LogUtil.si(getClass(), "设置到EMV内核的termInfo1:" + termInfo.toString());
		LogUtil.si(getClass(), "Set to termInfo1 in the EMV kernel:" + termInfo.toString());
		// With SDK parameter setting on, the whole termInfo is pushed. Otherwise only the
		// transaction type is pushed through setTransType, which also replaces the cached termInfo
		// with the object the kernel returns.
		if(Property.getInstance().ifEmvParamSetBySdk){
			mPosEmv.EmvSetTermInfo(termInfo);
		} else {
			setTransType(termInfo.bTransType);
		}
		LogUtil.si(getClass(), "termInfo1.bTransType:" + termInfo.bTransType);
		LogUtil.si(getClass(), "终端参数1:" + mPosEmv.EmvGetTermInfo().toString());
		LogUtil.si(getClass(), "The terminal parameters1:" + mPosEmv.EmvGetTermInfo().toString());
		
				// Terminal parameters are read back from the kernel, edited and written back only
				// when ifEmvParamSetBySdk is on.
				PosEmvParam termParam = mPosEmv.EmvGetTermPara();
				// OR-ing keeps the other bits of this byte as the kernel returned them.
				termParam.ExCapability[3] |= 0x40;
				termParam.Capability[0] = (byte)0xE0;
				// 0xF9 and 0xE9 differ only in bit 0x10. That is the bit
				// checkSignatureInOfflinePin tests in the second byte of tag 9F33 for enciphered
				// PIN rules 0x04 and 0x05.
				if(Property.getInstance().ifSupportEncPinVerify){
					termParam.Capability[1] = (byte)0xF9;
				} else{
					termParam.Capability[1] = (byte)0xE9;
				}
				termParam.Capability[2] = 	(byte) 0xC8;
				
				
				// A null merchant name throws at getBytes and is not caught by the
				// UnsupportedEncodingException handler.
				String name = mApp.mTerm.getMerchantName();
				try {
					byte[] nameStr = name.getBytes("gb2312");
					// The field is zeroed first so a shorter name leaves no bytes from an earlier
					// name. The copy is cut to the field size, so a 50-byte GB2312 name in a
					// 40-byte field keeps its first 40 bytes.
					Arrays.fill(termParam.MerchName, (byte) 0x00);
					System.arraycopy(nameStr, 0, termParam.MerchName, 0, Math.min(nameStr.length, termParam.MerchName.length));
					
					// The parameter write sits inside the try, so if the encoding is unsupported
					// the edited parameters are not pushed at all.
					if(Property.getInstance().ifEmvParamSetBySdk){
						mPosEmv.EmvSetTermPara(termParam);
					}
					LogUtil.si(getClass(), "emv内核参数:" + mPosEmv.EmvGetTermPara().toString());
					LogUtil.si(getClass(), "Emv kernel parameters:" + mPosEmv.EmvGetTermPara().toString());
					
				} catch (UnsupportedEncodingException e) {
					// Only the stack trace is printed; the transaction continues with the kernel's
					// existing parameters.
					e.printStackTrace();
				}
		
		//Set Amount
		LogUtil.si(getClass(), " 111 交易金额 mApp.mCurrTran.getAmt() : " + mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(), " 111 transaction amount  mApp.mCurrTran.getAmt()  : " + mApp.mCurrTran.getAmt());
		// The amount string goes through AppUtil.transAmtFormat2 before reaching the kernel; GPO
		// formats the amounts the same way for EmvInputAmt.
		String amtAfterProc = AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(), "amtAfterProc : " + amtAfterProc);
		
		// The pre-processing result is only recorded as the last error code; the flow continues
		// whatever it returns.
		int iiret = mPosEmv.EmvPreProc(amtAfterProc);
		LogUtil.si(getClass(), "iiret  :" + iiret);
		
		// Recording the error code is wrapped so a failure in the service lookup cannot stop the
		// card flow; the same pattern follows each kernel call below.
		try{
			ServiceManager.getInstence().getPboc().setLastErrCode(iiret);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// readlog is 1 only for type 281. It makes EmvCreateAppList and the later selection calls
		// work on the log-reading path, and REQUEST_AMT sends type 281 to QUERY_DETAILS.
		readlog = 0;	
		if(mApp.mCurrTran.getType() == 281){
			readlog = 1;
			iLogIndex = 0;
		}
		
		LogUtil.si(getClass(), "readlog = " + readlog);
		LogUtil.si(getClass(), "EmvGetAppListNum() = " + mPosEmv.EmvGetAppListNum());
		
		// A negative result means no usable list, 0 enables automatic selection of a single
		// application, and positive values still continue to SELECT_APP.
		int ret = mPosEmv.EmvCreateAppList(readlog);
		
		
		LogUtil.si(getClass(), "mPosEmv.EmvCreateAppList() >>>> ret :" +ret);
		
		try{
			ServiceManager.getInstence().getPboc().setLastErrCode(ret);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Codes -1, -2, -4 and -6 go to CALL_BACK, which reports onError with code -70001. Any
		// other negative code goes to TRANSACTION_RESULT with ProcErr's text; for example -3 gives
		// "The IC card has been locked and the transaction terminated", which ends as TERMINATED.
		if (ret < 0) {
			if (ret == -1 || ret == -2 || ret == -6 || ret == -4){ // IC资料有误，请使用磁条卡
				LogUtil.si(getClass(),"pls use the magcard");
				
				mApp.mCurrTran.setIcResult(ProcErr(ret));
				mApp.mCurrTran.setIcResultRsp(ret);
				// The IcResult set above is not read on the CALL_BACK path; only the fixed error
				// code reaches the host.
				flowHandler.sendEmptyMessage(CALL_BACK);
				return;
			} else { // 交易终止
				mApp.mCurrTran.setIcResult(ProcErr(ret));
				mApp.mCurrTran.setIcResultRsp(ret);
				flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
				return;
			}
		}
		
		//直接进行内核APP选择
		if (0 == ret){
			// firstSel only becomes true here and only becomes false after a failed CREATE_APP
			// selection, so a positive result keeps the value left by earlier calls.
			firstSel = true;
		}
		// The message is queued, so the setIFD call that follows ProcIcc in PBOC_INIT finishes
		// before doAppSel runs on the same looper.
		flowHandler.sendEmptyMessage(SELECT_APP);
  }

	private boolean firstSel = false;
	
	/**
	 * Writes the IFD value from GlobalTransData into kernel tag 9F1E, using the platform default
	 * charset. It is skipped when the value is empty or TLV setting is not supported.
	 */
	private void setIFD(){
		String ifd = GlobalTransData.getInstance().getEmvIFD();
		if(!StringUtils.isEmpty(ifd)){
			if(Property.getInstance().ifSupportSetEmvTlv()){
					mPosEmv.EmvSetTlvData(0x9f1e, ifd.getBytes(),ifd.getBytes().length);
			}
		}
	}
	
	//选择应用
	public  void doAppSel() {
		// Either selects the only application at once or sends the list of names to the host and
		// waits for CREATE_APP. Every error leaves through onError rather than TRANSACTION_RESULT.
		try {
			
			int i = 0;
			int appnum;
			byte appname[] = new byte[100];

			// 获得应用列表的有效个数
			appnum = mPosEmv.EmvGetAppListNum();
			LogUtil.si(getClass(), "appnum = " + appnum);

			// An empty list is reported as code -6 straight away; no IcResult code is set and
			// TRANSACTION_RESULT is not reached.
			if (appnum == 0) {
				LogUtil.se(getClass(), "no app in Applist");
				mApp.mCurrTran.setIcResult("The application list does not exist");
				Intent error = new Intent();
				error.putExtra("state", "PBOC");
				error.putExtra("code", -6);
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error, null);
				return;
			}
			
			// The application label is saved before selection so it can be restored if selecting
			// changes tag 50.
			tag50 = mPosEmv.EmvGetTlvData(0x50);
			
			//只有一个应用时直接选择
			if(appnum == 1 && firstSel){
				
				// Automatic path, taken only for exactly one application when EmvCreateAppList
				// returned 0 in ProcIcc.
				int ret = 0;
				
				// The log path selects through EmvSelectAppForLog, mirroring the choice CREATE_APP
				// makes with readlog.
				if (readlog == 0) {
					ret = mPosEmv.EmvSelectApp(0, 0);// 按选取的应用进行选择
				} else {
					ret = mPosEmv.EmvSelectAppForLog(0, 1, 0);

				}
				
				//选择后恢复应用标签
				byte[] temp = mPosEmv.EmvGetTlvData(0x50);
				// The saved label is written back only when both values exist and differ.
				if(tag50 != null && temp!=null){
					boolean flag = Arrays.equals(temp, tag50);
					if(!flag){
						mPosEmv.EmvSetTlvData(0x50, tag50, tag50.length);
					}
				}
				
				try {
					ServiceManager.getInstence().getPboc().setLastErrCode(ret);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Every nonzero result, including -4 and -5, is reported as onError with that same
				// code, and the flow stops.
				if(ret == -4){
					Intent error = new Intent();
					error.putExtra("state", "PBOC");
					error.putExtra("code", -4);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error, null);
					return;
				}else if( ret == -5){
					Intent error = new Intent();
					error.putExtra("state", "PBOC");
					error.putExtra("code", -5);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error, null);
					return;
				}else if (ret != 0) {
					Intent error = new Intent();
					error.putExtra("state", "PBOC");
					error.putExtra("code", ret);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error, null);
					return;
				}
				
				// After a successful selection the single ready application's AID is reported
				// synchronously before the amount step.
				PosEmvAppList[] aidlist = mPosEmv.EmvGetReadyAppList();
				PbocCallbackHandler.getInstence().notifyResultSynchronized(PbocCallbackHandler.onFindSelectAid, BCDHelper.bcdToString(aidlist[0].AID, 0, aidlist[0].AidLen));
				flowHandler.sendEmptyMessage(REQUEST_AMT);
				
				return;
			}
			
			// PBOC applications are counted by comparing the first 5 AID bytes with A000000333.
			PosEmvAppList[] list = mPosEmv.EmvGetReadyAppList();
			
			String pbocApp ="A000000333";
			int pbocAppcnt = 0;
			int selI = 0;
			
			if ( null != list) {
				LogUtil.si(getClass(), "EMV_APPLIST-------1");
				for (i = 0; i < list.length; i++) {
					
					String strAid = BCDHelper.bcdToString(list[i].AID, 0, 5);		//只比较前5byte
					
					if (pbocApp.equals(strAid)) {
						LogUtil.si(getClass(), "EMV_APPLIST(i = " + i + ")");
						pbocAppcnt++;
						selI = i;
					}
					
				}
			}
			
			// All 32 slots are cleared so a shorter list cannot leave names from an earlier
			// transaction behind the first null.
			for (i = 0; i < appNames.length; i++)//清空
			{
				appNames[i] = null;
			}
			
			// Entries are filled in kernel order, so slot i matches the index that CREATE_APP
			// later passes to EmvSelectApp.
			for (i = 0; i < appnum; i++) {
				
				Arrays.fill(appname, (byte) 0x00);
				String strname = null;
				
				strname = mPosEmv.EmvGetAppName(i);

				LogUtil.si(getClass(), "EmvGetAppName(i = " + i + ")" + " name:" + strname);
				
				// A missing name gets a placeholder such as "Default setting:application 2" so the
				// list has no null gap.
				if (null == strname) {
					appNames[i] = "Default setting:application " + Integer.toString(i);
				} else {
					appNames[i] = strname;
				}
			}
				
			// The flow pauses here; it continues when iUseSel has been set and CREATE_APP (code 2)
			// is posted.
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onSelectApplication, getAppList2());
		} catch (Exception e) {
			// Any exception during selection, including one from more than 32 applications, is
			// reported as code 170.
			LogUtil.se(getClass(), "PBOC流程出错" + e.getMessage());
			Intent error = new Intent();
			error.putExtra("state", "PBOC");
			error.putExtra("code", 170);
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error);
		}

	}

  	/**
  	 * Builds the list from the kernel's ready list instead of appNames, with each AID over its
  	 * full AidLen and a trimmed label; a null list gives an empty result.
  	 */
  	public List<PaymentApplication> getPaymentApplication() {
  	 int i = 0;
  	 PosEmvAppList[] list = mPosEmv.EmvGetReadyAppList();
  	 List<PaymentApplication> ret = new ArrayList<PaymentApplication>();
  	
  	 if ( null != list) {
			
			for (i = 0; i < list.length; i++) {
				PaymentApplication pay = new PaymentApplication();
				pay.AID = BCDHelper.bcdToString(list[i].AID, 0, list[i].AidLen);   //应用AID
				pay.label = new String(BCDHelper.trim(list[i].AppName));          //应用名称
				LogUtil.si(getClass(), "getPaymentApplication-------AID:" + pay.AID);
				LogUtil.si(getClass(), "getPaymentApplication-------label:" + pay.label);
				ret.add(pay);
			}
			return ret;
  	 }
  	 return ret;
  	}
  	
  	/**
  	 * The first loop only counts the leading non-null names: names in slots 0 to 2 with slot 3
  	 * null give a 3-element array.
  	 */
  	public String[] getAppList(){
  		int i;
  		for( i = 0;i < appNames.length && appNames[i] != null;i++ ){
  		}
  		int iCount = i;
  		String[] appList = new String[iCount];
  		for( i = 0;i < iCount;i++ ){
  			appList[i] = appNames[i];
  		}
  		
		return appList;
  	}
  	
  	/**
  	 * Same count and copy as getAppList, returned as a List for the onSelectApplication callback.
  	 */
  	public List<String> getAppList2(){
  		LogUtil.si(getClass(), "准备传递Applist---21");
  		LogUtil.si(getClass(), "Prepare to pass the Applist---21");
  		
  		List<String> ret = new ArrayList<String>();
  		int i;
  		for( i = 0;i < appNames.length && appNames[i] != null;i++ ){
  		}
  		LogUtil.si(getClass(), "准备传递Applist---22 i = " + i);
  		LogUtil.si(getClass(), "Prepare to pass the Applist---22  i = " + i);
  		int iCount = i;
  		
  		for( i = 0;i < iCount;i++ ){
  			LogUtil.si(getClass(), "provinces[i] = " + appNames[i]);
  			ret.add(appNames[i]);
  		}
  		
  		LogUtil.si(getClass(), "准备传递Applist---23");
  		LogUtil.si(getClass(), "Prepare to pass the Applist---23");
		return ret;
  	}
	
  	/**
  	 * Reads card log records 1 to 10 in order and stops at the first null, so it returns between 0
  	 * and 10 entries.
  	 */
  	private List<String> getLastTenDetailInquiryInfo() {
		String detailLog = null;
		LogUtil.si(getClass(), "getLastTenDetailInquiryInfo() >>>>>");
		List<String> listLog = new ArrayList<String>();
		
		for (int k = 1; k < 11; k++) {
			try {
				// A read that throws is only logged, and detailLog keeps the value it held before
				// that read.
				detailLog = mPosEmv.EmvReadCardLog(k);
			} catch (Exception e) {
				LogUtil.si(getClass(), "读取日志出现异常 = " +e.getMessage());
				LogUtil.si(getClass(), "The read log appears an exception = " +e.getMessage());
				
			}
			LogUtil.si(getClass(), "%%%5pboc读取数据:" + detailLog);
			LogUtil.si(getClass(), "%%%5pboc Reading data:" + detailLog);
			if(detailLog == null){
				LogUtil.si(getClass(), "log is null ....");
				break;
			}
			listLog.add(detailLog);
		}
		
		LogUtil.si(getClass(), "end getLastTenDetailInquiryInfo()");
		
		return listLog;
	}
  	
  	
	/**
	 * Turns a kernel return code into the IcResult text. TRANSACTION_RESULT and retResults compare
	 * "approval", "refund denial" and "Transaction rejection" literally, so changing those strings
	 * changes the reported outcome.
	 */
	public  String ProcErr(int ret) {
		String sret;
		LogUtil.si(getClass(), "in ProcErr,ret=" + ret);
		
		switch (ret) {
		// Both 0 and 5 count as approval.
		case 0:
		case 5:
			sret = "approval";
			break;
		case -70004:
			sret = "The card was blacklisted";
			break;
		case -70022:
			sret = "The balance was insufficient and the transaction failed";
			break;
		case -1:
			sret = "Read card error, please use the magnetic stripe card to operate";
			break;
		case -2:
			sret = "IC card command error, transaction terminated";
			break;
		case -3:
			sret = "The IC card has been locked and the transaction terminated";
			break;
		case -5:
			sret = "Application locked";
			break;
		case -6:
			sret = "No application is found, please use the magnetic stripe card for operation";
			break;
		case -7:
			sret = "The transaction was cancelled and the transaction terminated";
			break;
		case -8:
			sret = "Timeout, trade terminates";
			break;
		case -10:
			sret = "Trading is not acceptable";
			break;
		case -11:
			sret = "Transaction rejection";
			break;

		case -19:
			sret = "No transaction log";
			break;
		case -20:
			sret = "The record file does not exist";
			break;
		// -4, -9 and -29 share one message; -4 is the data-error code in the list that ProcIcc
		// routes to CALL_BACK.
		case -29:
		case -9:
		case -4:		//EMV_DATA_ERR
			sret = "An error occurred and the transaction terminated";
			LogUtil.si(getClass(), " %%%% 发生错误，交易终止");
			LogUtil.si(getClass(), " %%%% An error occurred and the transaction terminated");
			
			break;
		case -36:
			sret = "refund denial";
			break;
		// Unlisted codes, for example -12, give "Trading terminates", which TRANSACTION_RESULT
		// reports as TERMINATED.
		default:
			sret = "Trading terminates";
			break;
		}

		return sret;
	}
	
	/**
	 * When IcResult is "approval", fills an OutputPBOCResult wrapping the given Intent with result
	 * 0, the first 8 bytes of 9F26, the issuer script as hex and the reversal data.
	 */
	public  void retResults(Intent ret) {
		BCDHelper.bcdToString(mPosEmv.EmvGetTlvData(0x95), 0, 5);
		BCDHelper.bcdToString(mPosEmv.EmvGetTlvData(0x9b), 0, 2);						
		LogUtil.si(getClass(),"  ### PENG ###   mApp.mCurrTran.getIcResult() :" + mApp.mCurrTran.getIcResult());
		// Any other IcResult leaves the Intent untouched.
		if (mApp.mCurrTran.getIcResult().equals("approval")) {
			OutputPBOCResult out = new OutputPBOCResult(ret);
			out.setResult(0);				
					
			byte[] data = null;
			data = mPosEmv.EmvGetTlvData(0x9F26);
			out.setTCData(BCDHelper.bcdToString(data, 0, 8));	
			
			// getIssuerScript must not be null on this path, since its length is read directly.
			out.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));//设置发卡行脚本传输
				
			byte[] resevreF55 = null;
			resevreF55 = setReverseF55();
			byte[] 	assciiReseF55 = new byte[resevreF55.length*2];
			
			// Each BCD byte becomes two ASCII hex characters, so a 12-byte reversal block gives a
			// 24-character string.
			BCDASCII.fromBCDToASCII(resevreF55, 0, assciiReseF55, 0, assciiReseF55.length, true);
			out.setReversalData(new String(assciiReseF55, 0, assciiReseF55.length));
		}
	}

	/**
	 * Cursor into pCvmType; CARD_AUTH resets it to 0 and each CVM_AUTH consumes one entry.
	 */
	private int		NowType			= 0;//当前的认证方式
	/**
	 * Filled by EmvGetCvmList in CARD_AUTH; a slot holding 0x00 is handled like "no CVM required".
	 */
	private byte[] 		pCvmType 		= new byte[32];		//认证方式列表
	
	private int		TryFlag			= 0;
	/**
	 * Set only by ProcIcc; 1 means the card log is being read instead of running a payment.
	 */
	private int 	readlog = 0;
	public static String TransCash;
	public static String BackCash;
	/**
	 * Lets other code post the next message code after a callback.
	 */
	public Handler getHandler(){
		return flowHandler;
	}

	/**
	 * Application label (tag 50) saved by doAppSel before automatic selection.
	 */
	private byte[] tag50;
	
	byte[] pmagbuf = new byte[100];
	/**
	 * Pads with zeros and keeps the last two hex digits: 5 gives "05", 0x1AB gives "ab", and -1
	 * gives "ff".
	 */
	public String i2hexStr(int i){
    	String h_str = "00" + Integer.toHexString(i);

		h_str = h_str.substring(h_str.length() - 2);
		return h_str;
    }
	
	/**
	 * Set in CVM_AUTH for offline PIN rules; HOLDER_VERIFY reads it once, clears it and asks for a
	 * signature before calling the kernel.
	 */
	private boolean 	ifsignatureForOfflinePin = false;
	
	private boolean isExitDF07(){
		byte[] data = PosEmvCoreManager.getDefault().EmvGetTlvData(0xdf07);
		if (data == null) {
			return false;
		}
		return true;
	}
	
	//检查CVM列表中是否需要在PIN之后进行签名
	private boolean checkSignatureInOfflinePin(int bAction){
		// Scans the card's CVM list (8E) against terminal capabilities (9F33) and returns true
		// only when the first rule that applies is a PIN-plus-signature rule matching the PIN
		// method the kernel chose. Missing tags give false.
		boolean result = false;
		byte[] cvmList = mPosEmv.EmvGetTlvData(0x008e);
		byte[] terminalCap = mPosEmv.EmvGetTlvData(0x9F33);
		if(cvmList != null){
			LogUtil.si(getClass(), "cmvList:" + BCDHelper.bcdToString(cvmList, 0, cvmList.length));
		}
		
		if(terminalCap != null){
			LogUtil.si(getClass(), "terminalCap:" + BCDHelper.bcdToString(terminalCap, 0, terminalCap.length));
		}
		// Both tags must be present; the scan then assumes 9F33 has at least two bytes.
		if(cvmList == null || terminalCap == null){
			return result;
		}
		// The first 8 bytes of 8E hold the two amount fields, so the rule pairs start at offset 8.
		int i = 8;
		// Each rule is a code byte and a condition byte; a trailing odd byte is ignored.
		while(i + 2 <= cvmList.length){
			int condition = 0;
			byte action = 0x00;
			// Condition bytes 0x80 to 0xFF are negative as Java bytes, so they also pass this test
			// and are treated as satisfied by the default branch.
			if(cvmList[i+1] < 0x06){
				// Masking with 0x3F drops the "apply next rule" bit 0x40 and the top bit, leaving
				// only the CVM method.
				action = (byte) (cvmList[i] & 0x3f);
				LogUtil.si(getClass(), "i = " + i + ", action = " + String.format("%02x", action) + ",Condition = " + cvmList[i+1]);
				switch(cvmList[i+1]){
				// Condition 3 holds only if the terminal supports the method: bit 0x80 for offline
				// plain PIN, bit 0x10 for enciphered PIN, and also bit 0x20 for the two signature
				// variants.
				case 0x03:		//未超过限制
					if(((terminalCap[1] & 0x80) == 0x80 &&( action == 0x01 || action == 0x03)) ||
							((terminalCap[1] & 0x10) == 0x10 &&( action == 0x04 || action == 0x05))){
						if(action == 0x03 ||action == 0x05){
							if((terminalCap[1] & 0x20) == 0x20){
								condition = 1;
							}
						}else{
							condition = 1;
						}
					}
					break;
				// Conditions 0, 1, 2, 4 and 5 are treated as met without checking amounts.
				default:
					condition = 1;
					break;
				}
			}
			
			// The method is recomputed here so it is also set when the condition byte skipped the
			// switch.
			action = (byte) (cvmList[i] & 0x3f);
			// Example: 8E = eight zero bytes then 43 03, with 9F33 byte 2 = 0xE9 and bAction 1.
			// The rule at offset 8 has method 0x03 and condition 3; 0xE9 has bits 0x80 and 0x20,
			// so the condition is met, the method is supported and the result is true.
			if(condition == 1){
				if(action == 0x01 || action == 0x03){	//脱机PIN或脱机PIN加签名
					// Plain PIN is supported with bit 0x80; plain PIN plus signature needs both
					// 0x80 and 0x20.
					boolean supported = !((action == 0x01 && (terminalCap[1] & 0x80) == 0)
							|| (action == 0x03 && (terminalCap[1] & 0xa0) != 0xa0));
					if(supported && action == 0x03 && bAction == 0x01){
						result = true;
					}
				}else if(action == 0x04 || action == 0x05){	//密文PIN或密文PIN加签名
					// Enciphered PIN is supported with bit 0x10; enciphered PIN plus signature
					// needs both 0x10 and 0x20.
					boolean supported = !((action == 0x04 && (terminalCap[1] & 0x10) == 0)
							|| (action == 0x05 && (terminalCap[1] & 0x30) != 0x30));
					if(supported && action == 0x05 && bAction == 0x04){
						result = true;
					}
				}
				// The scan stops at the first satisfied rule that either gives a match or has bit
				// 0x40 clear, so a later rule is considered only when the earlier one allows
				// falling through.
				if(result || (cvmList[i] & 0x40) == 0){
					break;
				}
			}
			// Rules whose condition is not met are skipped without ending the scan.
			i += 2;
		}
		return result;
	}
	
	/**
	 * Bound to the main looper of GlobalTransData.mContext, so each step runs on the main thread
	 * one message at a time, and a message posted from a branch runs only after that branch
	 * returns.
	 */
	private  Handler flowHandler = new Handler(GlobalTransData.getInstance().mContext.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.si(getClass(), "msg.what = " + msg.what);
			int ret = 0;
			 // The outer try turns any exception thrown by a step into onError with code 170 and
			 // posts no further message.
			 try{
			if (msg.what == PBOC_INIT) //1
			{ 
				
				LogUtil.si(getClass(), "Begin Icc");

				LogUtil.si(this.getClass(), " >>22mApp.mCurrTran.setAmt: "
						+ mApp.mCurrTran.getAmt());

				// ProcIcc queues SELECT_APP (or an error message) before returning, so setIFD
				// still runs before selection.
				ProcIcc();
				
				setIFD();
			} 
			else if (msg.what == SELECT_APP) //102
			{
				doAppSel();	//select app
			}else if(msg.what == CREATE_APP){//2
				LogUtil.si(getClass(), "选择的应用为 = " + iUseSel);
				LogUtil.si(getClass(), "Select the application is = " + iUseSel);
				
				try {	
					// Same readlog choice as in doAppSel.
					if (readlog == 0) { // 读取当前交易对应的应用
						ret = mPosEmv.EmvSelectApp(iUseSel, 0);// 按选取的应用进行选择
					} else { // 读取电子现金余额和明细，按照电子现金对应应用进行选择
						ret = mPosEmv.EmvSelectAppForLog(iUseSel, 1, 0);

					}
					
				} catch (Exception e) {
					// A thrown selection call ends the transaction with code -5 and a fixed text
					// that TRANSACTION_RESULT reports as TERMINATED.
					mApp.mCurrTran.setIcResult("IC card interaction exception");
					mApp.mCurrTran.setIcResultRsp(-5);
					flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
					return;
				}

				try {
					ServiceManager.getInstence().getPboc()
							.setLastErrCode(ret);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// A failed selection clears firstSel so doAppSel shows the list again instead of
				// auto-selecting.
				if (ret != 0) {
					firstSel = false;
					flowHandler.sendEmptyMessage(SELECT_APP);
				} else {
					PosEmvAppList[] aidlist = mPosEmv.EmvGetReadyAppList();
		
					// The AID is read from the ready list at the same index that was selected.
					PbocCallbackHandler.getInstence().notifyResultSynchronized(PbocCallbackHandler.onFindSelectAid, BCDHelper.bcdToString(aidlist[iUseSel].AID, 0, aidlist[iUseSel].AidLen));
					
					flowHandler.sendEmptyMessage(REQUEST_AMT);
				}
			}
			else if (msg.what == REQUEST_AMT) // 100
			{			
				// Routes by type: 281 reads the card log, 280 reads the e-cash balance, and other
				// types need an amount before GPO.
				LogUtil.si(getClass(),"mApp.mCurrTran.isbNeedAmt(): " + mApp.mCurrTran.isbNeedAmt());
				
				if( mApp.mCurrTran.getType() == 281 ){
					flowHandler.sendEmptyMessage(QUERY_DETAILS);
				} else if( mApp.mCurrTran.getType() == 280 ){
					flowHandler.sendEmptyMessage(QUERY_BALANCE);	//查询余额
				} else if(	(mApp.mCurrTran.getAmt() != null && Long.parseLong(mApp.mCurrTran.getAmt()) > 0) 
							|| mApp.mCurrTran.getType() == 283 
							|| mApp.mCurrTran.getType() == 293
							|| mApp.mCurrTran.getType() == 296
							|| mApp.mCurrTran.getIfSupportZeroAmount())
				{
					// GPO proceeds when the amount is non-null and above zero, for types 283, 293
					// and 296, or when zero amounts are allowed. A non-digit amount throws and
					// ends with code 170.
					flowHandler.sendEmptyMessage(BEFORE_GPO);		//进行GPO之前
				} else {
					// Otherwise the host is asked for an amount (callback 9); the flow resumes
					// when REQUEST_AMT or a later code is posted.
					PbocCallbackHandler.getInstence().notifyResult(9); // 输入金额
				}

			} 
			else if (msg.what == BEFORE_GPO){
				LogUtil.si(getClass(), "BEFOREGPO");
				LogUtil.si(getClass(), "callBackLevel:" +  Property.getInstance().isIfSupportContactBeforCallBack());
				
				if(!Property.getInstance().isIfSupportContactBeforCallBack()){
					flowHandler.sendEmptyMessage(GPO);
				} else {
					PbocCallbackHandler.getInstence().notifyResult(16);
				}
				
			}
			else if (msg.what == GPO) // 3
			{ 
				// Stays empty unless tag 4F is read below, and that only happens when e-cash is
				// not supported; the e-cash-only and card-brand checks after it act only in that
				// case.
				String curSelAID = "";
				
				// Cleared first so a previous transaction's e-cash flag cannot remain set.
				termInfo.bTermEcSpt = 0;	//关闭电子现金标记
				
				if(mApp.mCurrTran.isbSupportEc()){
					LogUtil.si(getClass(), "设置支持电子现金为1");
					LogUtil.si(getClass(), "Set the support for electronic cash as 1");
					
					termInfo.bTermEcSpt = 1;
				} else {
					byte[] DataOut = mPosEmv.EmvGetTlvData(0x4F);
					if(DataOut != null){
						curSelAID = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						// The e-cash-only application A000000333010106 turns e-cash support on
						// even when the transaction did not ask for it.
						if(curSelAID.startsWith("A000000333010106")){
							LogUtil.si(getClass(), "Only Ec Business");
							termInfo.bTermEcSpt = 1;
						}
					}
				}
				
				// The edited termInfo reaches the kernel only in SDK parameter mode.
				if(Property.getInstance().ifEmvParamSetBySdk){
					mPosEmv.EmvSetTermInfo(termInfo);
				}
				LogUtil.si(getClass(), "终端参数:" + mPosEmv.EmvGetTermInfo().toString());
				LogUtil.si(getClass(), "The terminal parameters:" + mPosEmv.EmvGetTermInfo().toString());
				
				//电子现金应用只支持电子现金相关交易
				if( "A000000333010106".equals(curSelAID) //电子现金应用
					&& mApp.mCurrTran.getType() != 258
					&& mApp.mCurrTran.getType() != 279
					&& mApp.mCurrTran.getType() != 278
					&& !mApp.mCurrTran.isbTransfer()){
					// The e-cash-only AID (an exact match) is accepted only for types 258, 278 and
					// 279 or a transfer; any other type ends here with code -5.
					mApp.mCurrTran.setIcResult("The application is not supported");
					mApp.mCurrTran.setIcResultRsp(-5);
					flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
					return;
				}
				
				// The prefixes do not overlap, so at most one card brand code is set; for example
				// an AID starting A000000004 gives "MCC".
				if (curSelAID.startsWith("A000000003")) {
					mApp.mCurrTran.setCreditCode("VIS");
				}
				
				if (curSelAID.startsWith("A000000004")) {
					mApp.mCurrTran.setCreditCode("MCC");
				}
				if (curSelAID.startsWith("A000000005")) {
					mApp.mCurrTran.setCreditCode("MAE");
				}
				if (curSelAID.startsWith("A000000065")) {
					mApp.mCurrTran.setCreditCode("JCB");
				}
				if (curSelAID.startsWith("A000000333")) {
					mApp.mCurrTran.setCreditCode("CUP");
				}
				
				//Set Amount
				LogUtil.si(getClass(), "设置到EMV内核的金额为:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));
				LogUtil.si(getClass(), "设置到EMV内核的其他金额为:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getOtherAmt()));
				
				LogUtil.si(getClass(), "Set the amount to EMV kernel:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));
				
				// Both the amount and the other amount are handed to the kernel here, after
				// formatting with transAmtFormat2.
				mPosEmv.EmvInputAmt(AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()), 
						AppUtil.transAmtFormat2(mApp.mCurrTran.getOtherAmt()));
				
				// Both amounts are cleared after use, so they must be set again before the next
				// ProcIcc, whose parse of the other amount would otherwise throw.
				mApp.mCurrTran.setAmt(null);		//清空输入金额
				mApp.mCurrTran.setOtherAmt(null);	//清空输入金额
				
				LogUtil.si(getClass(), "终端参数3:" + mPosEmv.EmvGetTermInfo().toString());
				LogUtil.si(getClass(), "The terminal parameters3:" + mPosEmv.EmvGetTermInfo().toString());
				
				// Runs GPO with the amounts just entered.
				ret = mPosEmv.EmvGetProcOpt();
				LogUtil.si(getClass(), "EmvGetProcOpt() >>>> " + "  ret : " + ret);
				
				// Only -5 is handled here; other nonzero results continue to reading records.
				if(ret != 0 ){
					// With a non-empty ready list the flow returns to SELECT_APP without changing
					// firstSel; with none it ends with "Application locked".
					if( ret == -5){
						PosEmvAppList[] aidlist = mPosEmv.EmvGetReadyAppList();
						
						if( null != aidlist && 0 != aidlist.length){
							flowHandler.sendEmptyMessage(SELECT_APP);	//重新进行应用选择
							return;
						}
						
						mApp.mCurrTran.setIcResult(ProcErr(ret));
						mApp.mCurrTran.setIcResultRsp(ret);
						flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					}
				}
				
				LogUtil.si(getClass(), "终端参数4:" + mPosEmv.EmvGetTermInfo().toString());
				LogUtil.si(getClass(), "The terminal parameters4:" + mPosEmv.EmvGetTermInfo().toString());
				
				// BEFORE_READ_RECORD may stop for callback 17 before READ_APP_DATA.
				flowHandler.sendEmptyMessage(BEFORE_READ_RECORD);	//读记录之前
				
			} 
	        else if (msg.what == BEFORE_READ_RECORD){
	        	LogUtil.si(getClass(), "BEFOREREADRECORD");
	        	LogUtil.si(getClass(), "isIfSupportContactBeforCallBack:" +  Property.getInstance().isIfSupportContactBeforCallBack());
				// Same callback switch as BEFORE_GPO.
				if(!Property.getInstance().isIfSupportContactBeforCallBack()){
					flowHandler.sendEmptyMessage(READ_APP_DATA);
				} else {
					PbocCallbackHandler.getInstence().notifyResult(17);
				}
	        }
	        else if (msg.what == READ_APP_DATA) {
				LogUtil.si(getClass(), "goto PbocIccReadAppData ");

				ret = mPosEmv.EmvReadRecordData(); 
				LogUtil.si(getClass(), " mPosEmv.EmvReadRecordData()  >>>> " + "ret : " + ret);
				try {
					ServiceManager.getInstence().getPboc()
						.setLastErrCode(ret);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// A negative code ends the transaction with ProcErr's text; zero or positive
				// continues.
				if (ret < 0) {
					LogUtil.se(getClass(), "readRecordAppData error:" + ret);
					mApp.mCurrTran.setIcResult(ProcErr(ret));
					mApp.mCurrTran.setIcResultRsp(ret);
					flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
				} else {
						flowHandler.sendEmptyMessage(AFTER_READ_RECORD);
				}
			}
	        else if( msg.what == AFTER_READ_RECORD){
				LogUtil.si(getClass(), "AFTER_READ_RECORD");
				
				LogUtil.si(getClass(), "callBackLevel:" + Property.getInstance().isIfSupportContactBeforCallBack());
				
				// Callback 22 lets the host act after the records are read; otherwise the card
				// details are assembled at once.
				if(!Property.getInstance().isIfSupportContactBeforCallBack()){
					flowHandler.sendEmptyMessage(CONFIRM_CARD_INFO);
				} else {
					PbocCallbackHandler.getInstence().notifyResult(22);
				}
			}
			else if (msg.what == CONFIRM_CARD_INFO){
				OutputCardInfoData out = new OutputCardInfoData(new Intent());
				
				String tmp = "";				
				// Tag 5A must exist; a null value throws in bcdToString and ends with code 170.
				byte[] DataOut = mPosEmv.EmvGetTlvData(0x5a);
				tmp = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				// Trailing F padding is removed before the PAN is stored and masked.
				tmp = AppUtil.removeTailF(tmp); // 卡号

				mApp.mCurrTran.setCardNumber(tmp);
				out.setPAN(tmp);
				out.setMaskedPAN(DoCardInfoHelper.formatCardNum(tmp, true));
				
				// The presence of 9F74 decides e-cash: type 258 becomes 279 when it is present,
				// and 279 becomes 258 when it is absent.
				DataOut = mPosEmv.EmvGetTlvData(0x9F74);// 电子现金发卡行授权码
				if(DataOut != null){
					LogUtil.si(getClass(), "有电子现金发卡行授权码");
					LogUtil.si(getClass(), "Electronic cash issuing bank authorization code");
					mApp.mCurrTran.setbEcBusiness(true);
					if(mApp.mCurrTran.getType() == 258){
						mApp.mCurrTran.setType(279);
					}
				}else{
					LogUtil.si(getClass(), "没有电子现金发卡行授权码");
					LogUtil.si(getClass(), "No electronic cash issuing bank authorization code");
					mApp.mCurrTran.setbEcBusiness(false);
					if(mApp.mCurrTran.getType() == 279){
						mApp.mCurrTran.setType(258);
					}
				}
					
					// Only e-cash transactions check the exception file; any nonzero result ends
					// the transaction.
					if(mApp.mCurrTran.isbEcBusiness()){
						LogUtil.si(getClass(), "电子现金检查异常文件");
						LogUtil.si(getClass(), "Electronic cash check exception file");
						
						// This local termInfo hides the field of the same name; the exception-file
						// flag is set on the local object only.
						PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
						termInfo.bExceptionFile = 1;
						
						LogUtil.si(getClass(), "Set to termInfo3 of the EMV kernel:" + termInfo.toString());
						
						ret = mPosEmv.EmvCheckException();
						
						
						LogUtil.si(getClass(), "电子现金检查异常文件ret = " + ret);
						LogUtil.si(getClass(), "Electronic cash check exception file ret = " + ret);

						try {
							ServiceManager.getInstence().getPboc().setLastErrCode(ret);
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						if (ret != 0) {
							LogUtil.se(getClass(), "readRecordAppData error:" + ret);
							mApp.mCurrTran.setIcResult(ProcErr(ret));
							mApp.mCurrTran.setIcResultRsp(ret);
							flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
							return;
						}
					}
				
				//设置有效期
				byte[] date = mPosEmv.EmvGetTlvData(0x5F24 );
				// Expiry is published only when 5F24 has at least two bytes; otherwise null is
				// set.
				if (date != null) {
					LogUtil.si(getClass(), " " + BCDHelper.bcdToString(date, 0, date.length));
					if( date.length >= 2){
						// The first two bytes are swapped before conversion: 5F24 = 25 12 31 gives
						// bytes 12 25 and the string "1225".
						byte tmp_5f24[] = new byte[2];
						tmp_5f24[0] = date[1];
						tmp_5f24[1] = date[0];
						out.setExpiredDate(BCDHelper.bcdToString(tmp_5f24, 0, tmp_5f24.length));
					} else {
						out.setExpiredDate(null);
					}
				} else {
					out.setExpiredDate(null);
				}
				
				//卡片序列号
				byte[] cardseqno = mPosEmv.EmvGetTlvData(0x5F34);
				// The card sequence number is stored in both the transaction and the output, or
				// null in both.
				if (cardseqno != null) {
					
					LogUtil.si(getClass(), "  " + BCDHelper.bcdToString(cardseqno, 0, cardseqno.length));
					
					mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(cardseqno, 0, cardseqno.length));
					out.setCardSN(BCDHelper.bcdToString(cardseqno, 0, cardseqno.length));
				} else {
					
					mApp.mCurrTran.setCardSeqNo(null);
					out.setCardSN(null);
				}
				
				//二磁道等效数据
				byte []tr2data = null;
				tr2data = mPosEmv.EmvGetTlvData(0x57);
				
				
				// Track 2 equivalent data (tag 57) is optional; without it no track fields are
				// set.
				if( null != tr2data ){
					String tr2 		= BCDHelper.bcdToString(tr2data, 0, tr2data.length);
					String tr2_ = "";
					
					// Trailing 'F' characters are removed from the hex string, so "6212...D2512F"
					// becomes "6212...D2512".
					int i = tr2.length();
					while (i > 0) {
						if (tr2.charAt(i - 1) == 'F') {
							i--;
						} else {
							break;
						}
					}
				
					tr2_ = tr2.substring(0, i);
					LogUtil.si(getClass(), "磁道数据长度为:" + tr2_.length());
					LogUtil.si(getClass(), "Magnetic track data length is:" + tr2_.length());
					
							out.setTrack(tr2_);
							out.setTrackHexString(tr2_);
				}
				
				// Hands the card details to the host and waits.
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCardInfo, out.getIntent());
			}
			   else if (msg.what == CARD_AUTH) {
						LogUtil.si(getClass(), "goto PbocIccCardAuth ");
						  
						ret = mPosEmv.EmvCardAuth();
						LogUtil.si(getClass(), " mPosEmv.EmvCardAuth()  >>>> " + "ret : " + ret);
						
						try {
							ServiceManager.getInstence().getPboc()
								.setLastErrCode(ret);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Any nonzero authentication result ends the transaction; -11 maps to
						// "Transaction rejection" and so to DECLINED.
						if (ret != 0) {
							if (ret == -11) {
								LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret));
								LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret));
								} 
							mApp.mCurrTran.setIcResult(ProcErr(ret));
							mApp.mCurrTran.setIcResultRsp(ret);
							flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
							return;
						} else {
							ret = mPosEmv.EmvProcRestric();
							try {
								ServiceManager.getInstence().getPboc()
									.setLastErrCode(ret);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							// Only a negative restriction result ends the transaction, while
							// positive values continue.
							if (ret < 0) {
								if (ret == -11) {
									LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret));
									LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret));

								} 
								mApp.mCurrTran.setIcResult(ProcErr(ret));
								mApp.mCurrTran.setIcResultRsp(ret);
								flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
								return;
							} else {
								// The cursor is reset before the list is reloaded, so CVM_AUTH
								// starts from the first method.
								NowType = 0;
								mPosEmv.EmvGetCvmList(pCvmType);							
								flowHandler.sendEmptyMessage(CVM_AUTH);
							}
						}
					}
			  else if (msg.what == CVM_AUTH) 
			  {
						// Handles one CVM method per message: NowType is advanced before acting,
						// so posting CVM_AUTH again moves to the next method.
						LogUtil.si(getClass(), "bigin to PbocHolderVerifyInitial");
						LogUtil.si(getClass(), "NowType:" + NowType  );
						LogUtil.si(getClass(), "pCvmType[NowType]:" + pCvmType[NowType] );
						
						// TVR and TSI are logged only when PBOC logging is on.
						TryFlag = 0;
						byte [] outdata = null;
						if(LogUtil.LOG_PBOC){
							outdata = mPosEmv.EmvGetTlvData(0x0095);//CVM时TVR
							if(null != outdata){
								LogUtil.si(getClass(), "CVM时tvr值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
								LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
							}
							
							outdata = mPosEmv.EmvGetTlvData(0x009b);//CVM时TSI
							if(null != outdata){
								LogUtil.si(getClass(), "CVM时tsi值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
								LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
							}
						}
						LogUtil.addIcData("cvmlist:" + BCDHelper.bcdToString(pCvmType, 0, pCvmType.length));
						
						// The post-increment means a default or -99 retry takes the next entry.
						// Running past the 32 slots throws and ends with code 170.
						byte cvmType = pCvmType[NowType++];
						LogUtil.si(getClass(), "cvmType:" + cvmType);
						// The signature-after-PIN check runs only for offline plain (0x01) and
						// enciphered (0x04) PIN.
						if(cvmType == 0x01 || cvmType == 0x04){
							ifsignatureForOfflinePin = checkSignatureInOfflinePin(cvmType);
							LogUtil.si(getClass(), "ifsignatureForOfflinePin:" + ifsignatureForOfflinePin);
						}
						
						// Each case either tells the kernel a verify result and moves to
						// HOLDER_VERIFY, or raises a host callback and waits.
						switch (cvmType){						
						// No CVM needed: go straight to cardholder verification.
						case 0x00:						//No_CVM_Required
						case 0x1F:
							flowHandler.sendEmptyMessage(HOLDER_VERIFY);
							return;
						// Types 287 and 290, and type 289 on the second card read, report plain
						// PIN as passed without asking the cardholder.
						case 0x01:					//脱机明文PIN
							if(287 == mApp.mCurrTran.getType()){
								mPosEmv.EmvSetPlainVerifyResult(0);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}else if(290 == mApp.mCurrTran.getType()){
								mPosEmv.EmvSetPlainVerifyResult(0);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							else if(289 == mApp.mCurrTran.getType()
									&&mApp.mCurrTran.getReadcount() == 1){	//第二次读卡无需再输密码
								mPosEmv.EmvSetPlainVerifyResult(0);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							// Otherwise the result is first set to -4, the value the kernel keeps
							// if nothing later replaces it.
							LogUtil.si(getClass(), "need plainverify!");
							
							mPosEmv.EmvSetPlainVerifyResult(-4);
							
							// 查询PIN重试计数器值
							cnt = mPosEmv.EmvCheckPinCnt();
							// An unreadable counter is treated as 2, so the host is told 1 try
							// remains; a count of 3 gives 2.
							if( cnt < 0 ){
								cnt = 2;
							}
							
							// With only one try left the kernel gets -22 and no PIN is requested.
							if( (cnt-1) == 0 ){
								mPosEmv.EmvSetPlainVerifyResult(-22);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							
							// Type 0 marks plain offline PIN for the later PIN handling.
							GlobalTransData.getInstance().setPinVerifyType(0);
							
							if(Property.getInstance().isIfSupportEmvBeep()){
								PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
							}
							
							// Asks the host for an offline PIN (online flag false) with cnt-1 as
							// the remaining-tries value.
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN,false,cnt-1);
							
							return;
						// The same three type exceptions skip online PIN entry with result 0.
						case 0x0002:				//联机PIN
							if(287 == mApp.mCurrTran.getType()){
								mPosEmv.EmvSetOnlinePinResult(0);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}else if(290 == mApp.mCurrTran.getType()){
								mPosEmv.EmvSetOnlinePinResult(0);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							else if(289 == mApp.mCurrTran.getType()
									&&mApp.mCurrTran.getReadcount() == 1){	//第二次读卡无需再输密码
								mPosEmv.EmvSetOnlinePinResult(0);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							// Online PIN uses verify type 2 and always announces 3 tries.
							LogUtil.si(getClass(), "need online pin verify!");
							GlobalTransData.getInstance().setPinVerifyType(2);
							
							if(Property.getInstance().isIfSupportEmvBeep()){
								PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
							}
							
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN,true,3);
							return;
						// Enciphered offline PIN: needs the property switch, a readable try
						// counter and the card's RSA PIN key before asking for a PIN.
						case 0x04:					//脱机密文PIN
							LogUtil.si(getClass(), "需要脱机密文PIN!");
							LogUtil.si(getClass(), "Need to offline cipher PIN!");
							// When unsupported the flow moves on without setting a verify result.
							if (Property.getInstance().ifSupportEncPinVerify == false) {
								LogUtil.se(getClass(), "system not support!");
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;	
							}
							LogUtil.si(getClass(), "system support enc pin!");
							
							// -4 is set first, as for plain PIN.
							mPosEmv.EmvSetEncryPinResult(-4);

							// 查询PIN重试计数器值
							cnt = mPosEmv.EmvCheckPinCnt();
							
							LogUtil.si(getClass(), "system support enc pin! cnt:" + cnt);
							// Unlike plain PIN, an unreadable counter gives -9 instead of a
							// default count.
							if( cnt < 0 ){
								mPosEmv.EmvSetEncryPinResult(-9);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							// One try left gives -22 without asking for a PIN.
							if( (cnt-1) == 0 ){
								mPosEmv.EmvSetEncryPinResult(-22);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							// A fresh key object is stored in GlobalTransData for the later PIN
							// encryption; EmvGetEncPinRandom repeats this step.
							GlobalTransData.getInstance().pinKey=new PedRsaPinKey();
							// Failure to read the card key gives -9 and skips PIN entry.
							if (mPosEmv.EmvGetIccRsaPinKey( GlobalTransData.getInstance().pinKey) != 0)// 获取卡片公钥
							{
								LogUtil.si(getClass(), "EmvSetEncryPinResult EMV_DATA_ERR");
								mPosEmv.EmvSetEncryPinResult(-9);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							} 
							// Type 1 marks enciphered offline PIN.
							GlobalTransData.getInstance().setPinVerifyType(1);
							
							if(Property.getInstance().isIfSupportEmvBeep()){
								PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
							}
							
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onRequestInputPIN,false,cnt-1);

							return;
						// Signature CVM: callback 12 asks the host for a signature and the flow
						// waits.
						case 0x001E:				//签名
							LogUtil.si(getClass(), "need sinature verify!");
							
							if(Property.getInstance().isIfSupportEmvBeep()){
								PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
							}
							
							PbocCallbackHandler.getInstence().notifyResult(12);
							return;
						// Cardholder ID check: needs both the ID type (9F62) and number (9F61);
						// either missing gives -1 to the kernel.
						case 0x0020://获取持卡人证件号和证件类型
							//0= id card 1= officer card 2= passport 3= entry card 4= temporary card 5= other
							byte[] CertType = mPosEmv.EmvGetTlvData(0x9F62);
							if( CertType == null ){
								mPosEmv.EmvSetCertVerifyResult(-1);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							// The BCD type is read as decimal: 01 gives "01" and 1, which selects
							// the officer certificate text. Non-digit BCD throws and ends with
							// code 170.
							String sCertType = BCDHelper.bcdToString(CertType,0,CertType.length);
							int type = Integer.parseInt(sCertType);
							
							byte[] cert =  mPosEmv.EmvGetTlvData(0x9F61);
							if( cert == null ){
								mPosEmv.EmvSetCertVerifyResult(-1);
								flowHandler.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							// The ID number is decoded with the platform default charset.
							String sCert = new String(cert,0,cert.length);
							
							String confirm = "Please check the documents, ";
							// Types other than 0 to 5 leave only the opening prompt text.
							switch(type){
							case 0:
								confirm += "Identification card:";
								break;
							case 1:
								confirm += "Certificate of officers:";
								break;
							case 2:
								confirm += "Passport:";
								break;
							case 3:
								confirm += "The entry card:";
								break;
							case 4:
								confirm += "Temporary identity card:";
								break;
							case 5:
								confirm += "Other documents:";
								break;
							default:
								break;
							}
							// The host shows the ID details and confirms; the flow waits.
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCertInfo,confirm,sCert);
							return;
						// Unknown codes are skipped by moving to the next list entry.
						default:
							flowHandler.sendEmptyMessage(CVM_AUTH);
							return;
						}
			}
			else if (msg.what == HOLDER_VERIFY)		//11
			{ 
				// On the first pass after a PIN-plus-signature rule, asks for the signature and
				// returns; EmvDoHolderVerify runs on a later HOLDER_VERIFY message, when the flag
				// is already false.
				LogUtil.si(getClass(), "begin to PbocHolderVerify");
				
				LogUtil.si(getClass(), "ifsignatureForOfflinePin:" + ifsignatureForOfflinePin);
				if(ifsignatureForOfflinePin){
					ifsignatureForOfflinePin = false;
					LogUtil.si(getClass(), "need sinature verify!");
					if(Property.getInstance().isIfSupportEmvBeep()){
						PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
					}
					
					PbocCallbackHandler.getInstence().notifyResult(12);
					return;
				}
				
				// The kernel combines the verify results set above into a cardholder verification
				// outcome.
				ret = mPosEmv.EmvDoHolderVerify();
				
				try {
					ServiceManager.getInstence().getPboc().setLastErrCode(ret);					
				} catch (Exception e1) {
						e1.printStackTrace();
					} 
	
				//返回-99时，进入下一个CVM方式
				if(ret == -99){
					// -99 moves on to the next CVM method.
					flowHandler.sendEmptyMessage(CVM_AUTH);
					return;
				}
			
				// Other negatives end the transaction; zero or positive continues toward the first
				// GENERATE AC.
				if (ret < 0) {
					if (ret == -11) {
						LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret));
					} 
					mApp.mCurrTran.setIcResult(ProcErr(ret));
					mApp.mCurrTran.setIcResultRsp(ret);
					flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
				} else {
					if(LogUtil.LOG_PBOC){
						byte [] outdata = mPosEmv.EmvGetTlvData(0x0095);//持卡人认证后的TVR
						if(null != outdata){
							LogUtil.si(getClass(), "持卡人认证后tvr值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
							LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
						}
						outdata = mPosEmv.EmvGetTlvData(0x009b);//持卡人认证后的TSI
						if(null != outdata){
							LogUtil.si(getClass(), "持卡人认证后tsi值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
							LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
						}
					}
					LogUtil.si(getClass(), " PbocHolderVerify ok");
					
					// BEFORE_GAC1 may raise callback 18 before risk management.
					flowHandler.sendEmptyMessage(BEFORE_GAC1);		//GAC1
				}
			}else if(msg.what == BEFORE_GAC1){
				LogUtil.si(getClass(), "BEFORE_GAC1");
				LogUtil.si(getClass(), "isIfSupportContactBeforCallBack:" +  Property.getInstance().isIfSupportContactBeforCallBack());
				// Same callback switch as BEFORE_GPO.
				if(!Property.getInstance().isIfSupportContactBeforCallBack()){
					flowHandler.sendEmptyMessage(RISK_MANAGER);
				} else {
					PbocCallbackHandler.getInstence().notifyResult(18);
				}
			}
			  else if (msg.what == RISK_MANAGER) {	
			
					// The risk management result is not checked; EmvTransProc's result decides the
					// outcome.
					mPosEmv.EmvRiskManagement();

					LogUtil.si(getClass(),"Emv Trans Proc");
					// 0 means offline approval, 6 sets pintype, -31 asks for online authorisation,
					// -11 declines, and anything else terminates.
					ret = mPosEmv.EmvTransProc();
					LogUtil.si(getClass(),"Emv Trans Proc:ret = " + ret);

					try {
						ServiceManager.getInstence().getPboc()
									.setLastErrCode(ret);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if (ret == 0x06)
					{
						
						// No next message is posted in this branch.
						PbocAppActivity.this.pintype = 9000;
					} else if (ret == 0) {
						LogUtil.si(getClass(),"交易结束:" + ProcErr(ret));
						LogUtil.si(getClass(),"End of trade:" + ProcErr(ret));
						
						// Offline approval beeps, sets response code "00" and reports "approval".
						ServiceManager.getInstence().getBeeper().beep(500, 1500, 1);

						mApp.mCurrTran.setF39RetCode("00");
						mApp.mCurrTran.setIcResult(ProcErr(ret));
						mApp.mCurrTran.setIcResultRsp(ret);
						flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
					} else if (ret == -31) {	//需要联机
						// Online request: builds field 55, collects cryptogram, DF31 result,
						// sequence number and IC data, and hands them to the host.
						OutputPBOCAAData out = new OutputPBOCAAData(new Intent());
						LogUtil.si(getClass(), "Get ready for online!");
						// The AID is read here for the e-cash-only check below.
						byte[] bAid = mPosEmv.EmvGetTlvData(0x4F);
						// field55 is refreshed only for the types setF55_BILL lists. For other
						// types it keeps its earlier value, or is null on first use, and reading
						// it below throws into the catch with code 170.
						setF55_BILL();
						byte[] outdata = null;
						outdata = mPosEmv.EmvGetTlvData(0x9F26);
						if(outdata != null){
							out.setTCData(BCDHelper.bcdToString(outdata, 0, outdata.length));
						}
						// Only the first byte of DF31 is passed on.
						outdata = mPosEmv.EmvGetTlvData(0xDF31);
						if(outdata != null){
							LogUtil.si(getClass(), "[0xDF31]: " + BCDHelper.bcdToString(outdata, 0, outdata.length));
							out.setAAResult(outdata[0]);
						}
						outdata = mPosEmv.EmvGetTlvData(0x5F34);
						if(outdata != null){
							out.setCardSeqNum(BCDHelper.bcdToString(outdata, 0, outdata.length));
						}
						// IC data is field 55 as a hex string.
						out.setICData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));
						outdata = mPosEmv.EmvGetTlvData(0x5F);
						if(outdata != null){
							out.setMaskedPAN(BCDHelper.bcdToString(outdata, 0, outdata.length));
						}
						// Reversal data, field 55 followed by the script result, is set only when
						// a script result exists.
						outdata = mPosEmv.EmvGetScriptResult();
						if(outdata != null){
							out.setReversalData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen) + BCDHelper.bcdToString(outdata, 0, outdata.length));
						}
						// The e-cash-only AID cannot go online unless it is a transfer. The length
						// must exceed 8 bytes, so an AID of exactly 8 bytes is not compared.
						if(bAid != null && bAid.length > 8
								&& "A000000333010106".equals(BCDHelper.bcdToString(bAid, 0, 8))
								&& !mApp.mCurrTran.isbTransfer()){
							mApp.mCurrTran.setIcResult("Transaction rejection");
							mApp.mCurrTran.setIcResultRsp(-1);
							flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
							return;
						}
						// An e-cash transaction going online is turned back into type 258 and
						// loses its e-cash flag.
						if(mApp.mCurrTran.isbEcBusiness()){
							mApp.mCurrTran.setType(258);
							mApp.mCurrTran.setbEcBusiness(false);
						}
						if(LogUtil.LOG_PBOC){
							outdata = mPosEmv.EmvGetTlvData(0x0095);//联机前TVR
							if(null != outdata){
								LogUtil.si(getClass(), "联机前tvr值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
								LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
							}
							outdata = mPosEmv.EmvGetTlvData(0x009b);//联机前TSI
							if(null != outdata){
								LogUtil.si(getClass(), "联机前tsi值为" + BCDHelper.bcdToString(outdata, 0, outdata.length));
								LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(outdata));
							}
						}
						// The host now performs the online request; it must call setRespData and
						// post BEFORE_GAC2 (code 24), since nothing here does.
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, out.getIntent());
					} else if (ret == -11) {
						LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret));
						LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret));
						// Declines map to "Transaction rejection" and so to DECLINED.
						mApp.mCurrTran.setIcResult(ProcErr(ret));
						mApp.mCurrTran.setIcResultRsp(ret);
						flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
					} else {
						// Every other code is reported through ProcErr's text.
						LogUtil.se(getClass(), "交易异常:" + ProcErr(ret));
						LogUtil.se(getClass(), "Trade exception:" + ProcErr(ret));
						mApp.mCurrTran.setIcResult(ProcErr(ret));
						mApp.mCurrTran.setIcResultRsp(ret);
						flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
					}
			}
			  else if(msg.what == CALL_BACK){
				  
				  // Fallback path from ProcIcc: always code -70001, whatever the kernel returned.
				  Intent error = new Intent();
					error.putExtra("state", "PBOC");
					error.putExtra("code", -70001);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, error);
					return;
		        
			  }
			else if (msg.what == QUERY_BALANCE) {
					// Balance read for type 280; a negative value is passed to the host as the
					// error code.
					int balance = mPosEmv.EmvReadEcBalance();
					LogUtil.si(getClass(), "balance:" + balance);
					// Zero is a valid balance and goes on to the currency lookup.
					if (balance < 0) {
						Intent error = new Intent();
						error.putExtra("state", "PBOC");
						error.putExtra("code", balance);
						PbocCallbackHandler.getInstence().notifyResult(
								PbocCallbackHandler.onError, error);
						return;
					}
					
					LogUtil.si(getClass(), "获取电子现金货币代码及第二货币信息");
					LogUtil.si(getClass(), "Obtain electronic cash currency code and second currency information");
					
					OutputECBalance balanceout = new OutputECBalance
							(new Intent());
					
					byte[] dataout = null;
					
					// Tag 9F51 comes from the external card reader when one exists, otherwise from
					// comService directly.
					if( Property.getInstance().isCardReaderExist() ){
						comService.getInstance();
						dataout = comService.cardReader.EmvGetDataIcc(0x9F51);
					} else {
						dataout = comService.getInstance().EmvGetData(0x9F51);
					}
		
					// Without 9F51 the fixed string "0156" is passed as the currency code.
					if(dataout != null){
						LogUtil.si(getClass(), "9F51tagbytes:" + BCDHelper.hex2DebugHexString(dataout, dataout.length));
						balanceout.setECBalance(BCDHelper.bcdToString(dataout, 0, dataout.length), balance);
					} else {
						LogUtil.si(getClass(), "9F51获取为null");
						LogUtil.si(getClass(), "9F51 gets null");
						
						balanceout.setECBalance("0156", balance);
					}
					
					PbocCallbackHandler.getInstence().notifyResult(
							PbocCallbackHandler.onReadECBalance,
							balanceout.getIntent());
				}
				else if (msg.what == QUERY_DETAILS) {
					// Log-reading path for type 281; record j of the list is stored at index j.
					OutputOfflineRecord records = new OutputOfflineRecord(
							new Intent());
					
					List<String> record = null;
					
					LogUtil.si(getClass(), "开始读取交易明细数据");
					LogUtil.si(getClass(), "Start reading the trading details");
					
					LogUtil.si(getClass(), "iLogIndex :" + iLogIndex);
					
					// At most 10 records, stopping at the first empty one.
					record = getLastTenDetailInquiryInfo();

					for (int j = 0; j < record.size(); j++) {
						records.addRecord(j, record.get(j));
					}

					// The size set is the number actually read, which may be 0.
					records.setRecordSize(record.size());

					PbocCallbackHandler.getInstence().notifyResult(
							PbocCallbackHandler.onReadCardOfflineRecord,
							records.getIntent());
				} 
				else if (msg.what == PROCESS_AFTER_ONLINE) {		//9000
					// Second half of an online transaction: maps the host response to
					// onlineResult, packs ARPC and scripts, runs EmvOnlineTrans and routes to
					// TRANSACTION_RESULT.
					String TcVal = "";
					String vouNo = null;
					byte[] DataOut = null;
					
					// respData must have been set with setRespData; its fields drive everything
					// below.
					InputPBOCOnlineData in = new InputPBOCOnlineData(respData);
								
					String RspCode = in.getResponseCode();
					LogUtil.si(getClass(), "RspCode = " + RspCode);
					LogUtil.si(getClass(), "联机后处理---1");
					LogUtil.si(getClass(), "Online post-processing---1");
					
					// Only two-character codes are matched. For example "05" gives 3, while "10"
					// gives 0 and is passed on as "00".
					if (RspCode != null && RspCode.length() == 2) {
						// "00", "10" and "11" count as approved and are normalised to "00".
						if ("00".equals(RspCode) || "10".equals(RspCode) || "11".equals(RspCode)) {
							onlineResult = 0;
							RspCode = "00";
						} else if ("01".equals(RspCode)) {
							// "01" counts as approved but keeps its own code for the kernel.
							mPosEmv.EmvGetTlvData(0x5A);
							onlineResult = 0;
						} else if ("A2".equals(RspCode) || "A4".equals(RspCode) || "A5".equals(RspCode) || "A6".equals(RspCode)) {
							onlineResult = 0;
							RspCode = "00";
						} else if ("Y3".equals(RspCode)) {
							onlineResult = 0;
						} else if ("87".equals(RspCode) && 295 == mApp.mCurrTran.getType()) {
							// "87" is accepted only for type 295; for other types it falls to 3.
							onlineResult = 0;
						} else {
							// Any other two-character code gives 3, which later sets IcResultRsp
							// to -99.
							onlineResult = 3;
						}
					} else {
						// A missing or wrong-length code is dropped. With no ARPC and no script
						// the result is 1; if either is present it is 3.
						RspCode = null;
						if (in.getAuthCode() == null
								&& in.getICData() == null) {
							onlineResult = 1;
						} else {
							onlineResult = 3;
						}
					}
					
					LogUtil.si(getClass(), "联机后处理---2");
					
					byte []authCode = null;
					int authCodelen = 0;
					// ARPC and script are hex strings from the host, packed to bytes with
					// stringToBcd.
					if (in.getAuthCode()!= null) {
						LogUtil.si(getClass(),"压缩ARPC " + in.getAuthCode());
						LogUtil.si(getClass(), "Compression ARPC " + in.getAuthCode());
						authCode = BCDHelper.stringToBcd(in.getAuthCode(), in.getAuthCode().length());					
					}
					
					byte[] script = null;
					int scriptlen = 0;
					if (in.getICData() != null) {
						LogUtil.si(getClass(),"压缩脚本数据 " + in.getICData());
						LogUtil.si(getClass(), "Compressed script data  " + in.getICData());
						script = BCDHelper.stringToBcd(in.getICData(), in.getICData().length());
					}
					LogUtil.si(getClass(), "联机后处理---3");
					LogUtil.si(getClass(), "Online post-processing---3");
					
					
					if (authCode != null) {
						LogUtil.si(getClass(),"ARPC:" + BCDHelper.bcdToString(authCode, 0, authCode.length));
						authCodelen = authCode.length;
					}

					// The scan for 0x71 and 0x72 bytes only logs a warning; the script is still
					// sent.
					if (script != null) {
						LogUtil.si(getClass(),"Script:" + BCDHelper.hex2DebugHexString(script, script.length));
						scriptlen = script.length;

	                	if( false == BCDHelper.ifContain(script, (byte)0x71) &&
	                		false == BCDHelper.ifContain(script, (byte)0x72) ){
	                		LogUtil.si(getClass(),"Script数据不包含脚本数据，请核实！");
	                		LogUtil.si(getClass(),"Script data does not contain Script data, please check!");
	                	}
						LogUtil.si(getClass(),"Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
						LogUtil.si(getClass(),"Script contains Script data，After the onTransactionResult callback，Please call ServiceManager.getInstence().getPboc().getScriptResult() gets the script execution result！");
					}
					
					byte[] rspCode = null;
					// Without a response code, a 10-byte ARPC supplies its last two bytes (offsets
					// 8 and 9) as the code; other lengths leave it null.
					if (RspCode != null) {
						rspCode = RspCode.getBytes();
						LogUtil.si(getClass(), "rspCode = " + BCDHelper.hex2DebugHexString(rspCode, rspCode.length));
					} else {
						if (authCode != null && authCode.length == 10) {
							rspCode = new byte[2];
							System.arraycopy(authCode, 8, rspCode, 0, 2);
							LogUtil.si(getClass(), "rspCode = " + BCDHelper.hex2DebugHexString(rspCode, rspCode.length));
						} else {
							LogUtil.si(getClass(), "rspCode = null");
						}
					}
					
					LogUtil.si(getClass(), "联机后处理---4");
					LogUtil.si(getClass(), "Online post-processing---4");
					
					LogUtil.si(getClass(), "onlineResult = " + onlineResult);
					
					if (authCode != null) {
						LogUtil.si(getClass(), "authCode = " + BCDHelper.bcdToString(authCode, 0, authCode.length));
					} else {
						LogUtil.si(getClass(), "authCode = null");
					}
					
					LogUtil.si(getClass(), "authCodelen = " + authCodelen);
					
					if (script != null) {
						LogUtil.si(getClass(), "script = " + BCDHelper.bcdToString(script, 0, script.length));
					} else {
						LogUtil.si(getClass(), "script = null");
					}
					LogUtil.si(getClass(), "scriptlen = " + scriptlen);
					
					// Completes the online step with the result code, response code, ARPC and
					// script; the empty array with length 0 fills the fourth-parameter slot.
					ret = mPosEmv.EmvOnlineTrans(onlineResult, rspCode, "".getBytes(), 0, authCode, authCodelen, script, scriptlen);
					
					LogUtil.si(getClass(), " mPosEmv.EmvOnlineTrans() >>>>> " + "ret :" + ret);
					
					try {
						ServiceManager.getInstence().getPboc().setLastErrCode(ret);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// TVR is read again after EmvOnlineTrans so later checks see the updated bits.
					DataOut = mPosEmv.EmvGetTlvData(0x0095);
					byte scriptResult[] = mPosEmv.EmvGetScriptResult();	//获取脚本执行结果
					
					if(scriptResult != null){
						LogUtil.si(getClass(), "scriptresult: " + BCDHelper.bcdToString(scriptResult, 0, scriptResult.length));
					} else {
						LogUtil.si(getClass(), "criptresult  is null... ");
					}
					
					// The script result is wrapped as a DF31 TLV in a 256-byte buffer.
					byte[] tlvResult = new byte[256];
					int len = 0;
					
					if(scriptResult != null){
						len = AppUtil.TLVAppend((short) 0xDF31, scriptResult, 0, tlvResult, 0, scriptResult.length);
					}
					
					if (scriptResult!= null) {
                		// setIssuerScript receives the whole 256-byte buffer, so
                		// TRANSACTION_RESULT hex-encodes all of it, trailing zeros included.
                		mApp.mCurrTran.setIssuerScript(tlvResult);		//脚本执行结果
                	}	
					
					// Transfers fail when TVR byte 5 has bit 0x20 or 0x10 set after the online
					// step.
					if (mApp.mCurrTran.isbTransfer() ) {
						DataOut = mPosEmv.EmvGetTlvData(0x0095);//获取TVR
						if(DataOut != null && ((DataOut[4] & 0x20) == 0x20 || (DataOut[4] & 0x10) == 0x10))
						{
							DataOut = mPosEmv.EmvGetTlvData(0x9F36);
							
							mApp.mCurrTran.setIcResult("Transaction failure");
							mApp.mCurrTran.setIcResultRsp(-1);
							flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
							return;
						}
					}
					
					LogUtil.si(getClass(),"  ret :" + ret);
					if (ret == 0) {
						DataOut = mPosEmv.EmvGetTlvData(0x9F26);// 获取TC
						if (DataOut != null) {
							TcVal += "9F2608" + BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(0x9F27);// 获取CID
						if (DataOut != null) {
							TcVal += "9F2701" + BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(0x0095);
						
						if (DataOut != null) {
							byte tvrByte5 = DataOut[4];
						}
						
						
					} else if(ret == -11 && onlineResult == 0){
						// A decline after an accepted online result ends with a fixed text when
						// there was no ARPC, or when TVR byte 5 bit 0x40 is set. That text matches
						// none of the result strings, so TRANSACTION_RESULT reports TERMINATED.
						if(authCode == null){
							mApp.mCurrTran.setIcResult("If the transaction fails, please contact the issuing bank");
							mApp.mCurrTran.setIcResultRsp(-1);
							flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
							return;
						}else {
							DataOut = mPosEmv.EmvGetTlvData(0x0095);//获取TVR
							if(DataOut != null && (DataOut[4] & 0x40) == 0x40){//TVR第5字节
								mApp.mCurrTran.setIcResult("If the transaction fails, please contact the issuing bank");
								mApp.mCurrTran.setIcResultRsp(-1);
								flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
								return;
							}
						}
					}

					// Otherwise ProcErr decides the text: 0 gives "approval" and -11 gives
					// "Transaction rejection".
					mApp.mCurrTran.setIcResult(ProcErr(ret));
					// A rejected response code (onlineResult 3) is reported as -99 instead of the
					// kernel code.
					if(onlineResult == 3){
						mApp.mCurrTran.setIcResultRsp(-99);
					} else {
						mApp.mCurrTran.setIcResultRsp(ret);
					}

					flowHandler.sendEmptyMessage(TRANSACTION_RESULT);
				} 
			else if(msg.what == BEFORE_GAC2){
				// Entry point after the host's online request.
				LogUtil.si(getClass(), "BEFORE_GAC2");
				LogUtil.si(getClass(), "isIfSupportContactBeforCallBack:" +  Property.getInstance().isIfSupportContactBeforCallBack());
				// With the before-step callbacks off, the response goes straight to
				// PROCESS_AFTER_ONLINE.
				if(!Property.getInstance().isIfSupportContactBeforCallBack()){
					flowHandler.sendEmptyMessage(PROCESS_AFTER_ONLINE);
				} else {
					// With callbacks on, the response code is mapped to onlineResult for
					// EmvGetP1OfGac2. The mapping differs from PROCESS_AFTER_ONLINE: "87" is not
					// accepted here and a missing code gives 3.
					InputPBOCOnlineData in = new InputPBOCOnlineData(respData);
					LogUtil.si(getClass(), "mApp.mCurrTran.getF39RetCode(): " + mApp.mCurrTran.getF39RetCode() );
					String RspCode = in.getResponseCode();
					
					LogUtil.si(getClass(), "RspCode = " + RspCode);
					
					// "01" counts as approved.
					if ("01".equals(RspCode)) {
                        mPosEmv.EmvGetTlvData(0x005A);

                        onlineResult = 0;
                    }
					else if ("00".equals(RspCode)||"10".equals(RspCode)||"11".equals(RspCode)) {
						onlineResult = 0;
						RspCode = "00";
					} 
					else if ("A2".equals(RspCode)
							|| "A4".equals(RspCode)
							|| "A5".equals(RspCode)
							|| "A6".equals(RspCode)) {
						onlineResult = 0;
						RspCode = "00";
					}
					else if ("Y3".equals(RspCode)) {
						onlineResult = 0;
					}
					else {
						// Codes of the wrong length are dropped before defaulting to 3.
						if (RspCode != null
								&& RspCode.length() != 2) {
							RspCode = null;
						}
						onlineResult = 3;
					}
					
					// Lets the kernel prepare the second GENERATE AC from the online outcome.
					mPosEmv.EmvGetP1OfGac2(onlineResult);
					
					// Callback 19 hands control back; the flow continues when PROCESS_AFTER_ONLINE
					// is posted from outside.
					PbocCallbackHandler.getInstence().notifyResult(19);
				}
			} 
			else if(msg.what == TRANSACTION_RESULT){
				// Final step: reads the main EMV tags as strings (null when missing) and reports
				// the outcome chosen by IcResult's text.
				byte[] DataOut = null;

				// All tags are read before the outcome check, but only the approved path uses
				// them.
				DataOut = mPosEmv.EmvGetTlvData(0x0095);//获取TVR
				String tvr = null;
				if(DataOut != null){
					tvr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x009b);//获取TSI
				String tsi = null;
				if(DataOut != null){
					tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x9F26);//获取TC
				String tc = null;
				if(DataOut != null){
					tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x0084);//获取AID
				String aid = null;
				if(DataOut != null){
					aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x009F36);//获取ATC
				String atc = null;
				if(DataOut != null){
					atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				} 
				
				DataOut = mPosEmv.EmvGetTlvData(0x0050);//获取APP_LABEL
				String applabel = null;
				if(DataOut != null){
					try {
						// Label and APN are decoded as GBK; the other tags are hex strings.
						applabel = new String(DataOut,"GBK");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} 
					
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0xFF21);//获取APN
				String apn = null;
				if(DataOut != null){
					try {
						apn = new String(DataOut,"GBK");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} 
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x9F10);//获取IAD
				String iad = null;
				if(DataOut != null){
					iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x0082);//获取AIP
				String aip = null;
				if(DataOut != null){
					aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x5F34);//获取CSN
				String csn = null;
				if(DataOut != null){
					csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x9F37);//获取Unpr Number
				String unprnum = null;
				if(DataOut != null){
					unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x9F34);//获取CVMR
				String cvmr = null;
				if(DataOut != null){
					cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				
				DataOut = mPosEmv.EmvGetTlvData(0x9F33);//Terminal Cap
				String termcap = null;
				if(DataOut != null){
					termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				} 
				
				LogUtil.si(getClass(),"  ### PENG ###   mApp.mCurrTran.getIcResult() :" + mApp.mCurrTran.getIcResult());	

				// A null IcResult would throw here and end with code 170.
				if(mApp.mCurrTran.getIcResult().equals("approval")){
					Intent  indata = new Intent();
					
					indata.putExtra("TC", tc);
					indata.putExtra("TVR", tvr);
					indata.putExtra("AID", aid);
					indata.putExtra("ATC", atc);
					indata.putExtra("TSI",tsi);
					
					LogUtil.si(getClass(), "APP_LABEL = " + applabel);
					
					indata.putExtra("APP_LABEL",applabel);
					indata.putExtra("APN",apn);
					indata.putExtra("IAD",iad);
					indata.putExtra("AIP", aip);
					indata.putExtra("CSN", csn);
					indata.putExtra("Unpr Num", unprnum);
					indata.putExtra("CVMR", cvmr);
					indata.putExtra("Term Cap" ,termcap);
					
					// The extras set above travel inside the OutputPBOCResult Intent.
					OutputPBOCResult out = new OutputPBOCResult(indata);
					
					out.setResult(0);
					byte[] 	outdata = null;
					
					outdata = mPosEmv.EmvGetTlvData(0x9F26);
					if(outdata != null){
						LogUtil.si(getClass(), "0x9F26[outdata]:" + outdata);
						// Only the first 8 bytes of 9F26 are used.
						out.setTCData(BCDHelper.bcdToString(outdata, 0, 8));
						
					}
					
					LogUtil.si(getClass(), "[getIssuerScript]:" + mApp.mCurrTran.getIssuerScript());
					
					if(mApp.mCurrTran.getIssuerScript()!=null)
					{
						// Holds the DF31 buffer from PROCESS_AFTER_ONLINE, or any earlier value
						// left in the transaction.
						out.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));//设置发卡行脚本执行结果
					}
					
					LogUtil.si(getClass(), "onTransactionResult----11");
					
					byte[] resevreF55 = null;
					// Reversal data holds TVR, IFD serial and IAD from setReverseF55.
					resevreF55 = setReverseF55();
					out.setReversalData(BCDHelper.bcdToString(resevreF55, 0, resevreF55.length));
					
					// Approval is reported with the full data Intent.
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.APPROVED,out.getIntent());
				}else if(mApp.mCurrTran.getIcResult().equals("refund denial")){
					// "refund denial" comes from ProcErr(-36).
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.REFUND,new Intent().putExtra("code", ServiceManager.getInstence().getPboc().getLastErrorCode()));
				}else if(mApp.mCurrTran.getIcResult().equals("Transaction rejection")){
					// Declines carry only the last error code.
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.DECLINED,new Intent().putExtra("code", ServiceManager.getInstence().getPboc().getLastErrorCode()));
				}else{
					// Every other text, including the fixed failure messages set in the online
					// steps, is reported as TERMINATED.
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.TERMINATED,new Intent().putExtra("code", ServiceManager.getInstence().getPboc().getLastErrorCode()));
				}
			}
		}catch(Exception e){
				// Any exception in a step ends here; the transaction is reported as error 170 and
				// no further message is posted.
				LogUtil.se(getClass(), "PBOC流程出错" + e.getMessage());
				LogUtil.se(getClass(), "PBOC process error" + e.getMessage());
				Intent error = new Intent();
				error.putExtra("state", "PBOC");
				error.putExtra("code", 170);
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError,error);
			}
		}
	};

	//组织55域数据
	public int setF55_BILL() {
		// Builds field 55 as TLV for the listed transaction types, logs it with parseF55, stores
		// it in field55 and returns 0; other types return -1 and leave field55 unchanged.
		LogUtil.si(getClass(), "setF55_BILL...");
		// All tags are appended into this 256-byte buffer; offset tracks the end of the data
		// written so far.
		byte[] buffer = new byte[256];
		byte[] Field55 = null;
		byte[] DataOut = null;
		byte[] IAD = null;
		int offset = 0;
		int ret = 0;
		int funType = mApp.mCurrTran.getType();
		LogUtil.si(getClass(), "funType = " + funType);
		// Only these type codes build field 55; the default branch returns -1.
		switch (mApp.mCurrTran.getType()) {
		case 258:
		case 259:
		case 260:
		case 261:
		case 262:
		case 264:
		case 270:
		case 274:
		case 275:
		case 276:
		case 278:
		case 279:
		case 283:
		case 287:
		case 288:
		case 289:
		case 290:
		case 291:
		case 292:
		case 293:
		case 294:
		case 295:
		case 296:
		case 297:
		case 301:
		{
			LogUtil.si(getClass(), " %%%%     mPosEmv : " + mPosEmv);
			byte[] appCryp = new byte[8];
			appCryp = mPosEmv.EmvGetTlvData(0x9F26);
			if(appCryp != null){
				LogUtil.siicdata(getClass(), "0x9F26[appCryp]:" + BCDHelper.hex2DebugHexString(appCryp, appCryp.length));
				// Several tags are appended with fixed lengths: 8 for 9F26, 4 for 9F37, 2 for
				// 9F36, 5 for 95, 3 for 9A, 1 for 9C, 6 for 9F02 and 9F03, 2 for 5F2A, 82 and
				// 9F1A, and 3 for 9F33.
				offset = AppUtil.TLVAppend((short) 0x9F26, appCryp, 0, buffer, offset, 8);
			}
			byte[] csn1 = mPosEmv.EmvGetTlvData(0x5F34);
			if(csn1 != null){
				LogUtil.siicdata(getClass(), "0x5F34[csn1]:" + BCDHelper.hex2DebugHexString(csn1, csn1.length));
				offset = AppUtil.TLVAppend((short) 0x5F34, csn1, 0, buffer, offset, csn1.length);
			}
			IAD = mPosEmv.EmvGetTlvData(0x9F10);
			if(IAD != null){
				LogUtil.siicdata(getClass(), "0x9F10[IAD]:" + BCDHelper.bcdToString(IAD, 0, IAD.length));
				offset = AppUtil.TLVAppend((short) 0x9F10, IAD, 0, buffer, offset, IAD.length);
			}
			byte[] CID = mPosEmv.EmvGetTlvData(0x9F27);
			if(CID != null){
				LogUtil.siicdata(getClass(), "1>>>>0x9F27[CID]:" + BCDHelper.bcdToString(CID, 0, CID.length));
				// Only the first byte of the CID is used.
				offset = AppUtil.TLVAppend((short) 0x9F27, CID, 0, buffer, offset, 1);
			}else if(IAD != null){
				//从IAD中推出CID
				CID = new byte[1];
				// When the card gave no CID it is derived from IAD byte 5 with transCID, so IAD
				// must have at least 5 bytes.
				CID[0] = transCID(IAD[4]);
				LogUtil.siicdata(getClass(), "2>>>>0x9F27[CID]:" + BCDHelper.bcdToString(CID, 0, CID.length));
				offset = AppUtil.TLVAppend((short) 0x9F27, CID, 0, buffer, offset, 1);
			}
			byte[] unpredNum = mPosEmv.EmvGetTlvData(0x9F37);
			if(unpredNum != null){
				LogUtil.siicdata(getClass(), "0x9F37[unpredNum]:" + BCDHelper.bcdToString(unpredNum, 0, unpredNum.length));
				offset = AppUtil.TLVAppend((short) 0x9F37, unpredNum, 0, buffer, offset, 4);
			}
			byte[] ATC = new byte[2];
			ATC = mPosEmv.EmvGetTlvData(0x9F36);
			if(ATC != null){
				LogUtil.siicdata(getClass(), "0x9F36[ATC]:" + BCDHelper.bcdToString(ATC, 0, ATC.length));
				offset = AppUtil.TLVAppend((short) 0x9F36, ATC, 0, buffer, offset, 2);
			}
			byte[] TVR = mPosEmv.EmvGetTlvData(0x95);
			if(TVR != null){
				LogUtil.siicdata(getClass(), "0x95[TVR]:" + BCDHelper.bcdToString(TVR, 0, TVR.length));
				offset = AppUtil.TLVAppend((short) 0x95, TVR, 0, buffer, offset, 5);
			}
			byte[] transDate = mPosEmv.EmvGetTlvData(0x9A);
			if(transDate != null){
				LogUtil.siicdata(getClass(), "0x9A[transDate]: " + BCDHelper.hex2DebugHexString(transDate, transDate.length));
				offset = AppUtil.TLVAppend((short) 0x9A, transDate, 0, buffer, offset, 3);
			}
			byte[] transType = mPosEmv.EmvGetTlvData(0x9C);
			if(transType != null){
				LogUtil.siicdata(getClass(), "0x9C[transType]:" + BCDHelper.bcdToString(transType, 0, transType.length));
				offset = AppUtil.TLVAppend((short) 0x9C, transType, 0, buffer, offset, 1);
			}
			// A missing amount leaves 9F02 out of field 55.
			byte[] transAmount = mPosEmv.EmvGetTlvData(0x9F02);
			if(transAmount == null){
				LogUtil.siicdata(getClass(), "0x9F02 is null");
				transAmount = "000000".getBytes();
			}else{
				LogUtil.siicdata(getClass(), "0x9F02[transAmount]:" + BCDHelper.bcdToString(transAmount, 0, transAmount.length));
				offset = AppUtil.TLVAppend((short) 0x9F02, transAmount, 0, buffer, offset, 6);
			}
			byte[] currencyCode = mPosEmv.EmvGetTlvData(0x5F2A);
			if(currencyCode != null){
				LogUtil.siicdata(getClass(), "0x5F2A[currencyCode]:" + BCDHelper.bcdToString(currencyCode, 0, currencyCode.length));
				offset = AppUtil.TLVAppend((short) 0x5F2A, currencyCode, 0, buffer, offset, 2);
			}
			byte[] appInter = mPosEmv.EmvGetTlvData(0x82);
			if(appInter != null){
				LogUtil.siicdata(getClass(), "0x82[appInter]:" + BCDHelper.bcdToString(appInter, 0, appInter.length));
				offset = AppUtil.TLVAppend((short) 0x82, appInter, 0, buffer, offset, 2);
			}
			byte[] terCounCode = mPosEmv.EmvGetTlvData(0x9F1A);
			if(terCounCode != null){
				LogUtil.siicdata(getClass(), "0x9F1A[terCounCode]:" + BCDHelper.bcdToString(terCounCode, 0, terCounCode.length));
				offset = AppUtil.TLVAppend((short) 0x9F1A, terCounCode, 0, buffer, offset, 2);
			}
			// A missing other amount is sent as six zero bytes, so 9F03 is always present.
			byte[] amountOther = mPosEmv.EmvGetTlvData(0x9F03);
			if(amountOther == null){
				amountOther = new byte[6];
			}
			LogUtil.siicdata(getClass(), "0x9F03[amountOther]:" + BCDHelper.bcdToString(amountOther, 0, amountOther.length));
			offset = AppUtil.TLVAppend((short) 0x9F03, amountOther, 0, buffer, offset, 6);
			byte[] terCapab = new byte[3];
			// 9F33 has no null check; a missing value throws in the log call.
			terCapab = mPosEmv.EmvGetTlvData(0x9F33);
			LogUtil.siicdata(getClass(), "0x9F33[terCapab]:" + BCDHelper.bcdToString(terCapab, 0, terCapab.length));
			offset = AppUtil.TLVAppend((short) 0x9F33, terCapab, 0, buffer, offset, 3);
			// These tags are only logged, never appended.
			if(LogUtil.ifShowLog){
				DataOut = mPosEmv.EmvGetTlvData(0x57);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x57 length:" + DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x8A);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x8A:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9B);
				String tsi = null;
				if(DataOut != null){
					tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "tsi:" + tsi);
				DataOut = mPosEmv.EmvGetTlvData(0x9F26);
				String tc = null;
				if(DataOut != null){
					tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "tc:" + tc);
				DataOut = mPosEmv.EmvGetTlvData(0x84);
				String aid = null;
				if(DataOut != null){
					aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "aid:" + aid);
				DataOut = mPosEmv.EmvGetTlvData(0x9F36);
				String atc = null;
				if(DataOut != null){
					atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "atc:" + atc);
				DataOut = mPosEmv.EmvGetTlvData(0x50);
				String applabel = null;
				if(DataOut != null){
					try {
						applabel = new String(DataOut, "GBK");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				LogUtil.siicdata(getClass(), "applabel:" + applabel);
				DataOut = mPosEmv.EmvGetTlvData(0xFF21);
				String apn = null;
				if(DataOut != null){
					try {
						apn = new String(DataOut, "GBK");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				LogUtil.siicdata(getClass(), "apn:" + apn);
				DataOut = mPosEmv.EmvGetTlvData(0x9F10);
				String iad = null;
				if(DataOut != null){
					iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "iad:" + iad);
				DataOut = mPosEmv.EmvGetTlvData(0x82);
				String aip = null;
				if(DataOut != null){
					aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "aip:" + aip);
				DataOut = mPosEmv.EmvGetTlvData(0x5F34);
				String csn = null;
				if(DataOut != null){
					csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "csn:" + csn);
				DataOut = mPosEmv.EmvGetTlvData(0x9F37);
				String unprnum = null;
				if(DataOut != null){
					unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "unprnum:" + unprnum);
				DataOut = mPosEmv.EmvGetTlvData(0x9F34);
				String cvmr = null;
				if(DataOut != null){
					cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "cvmr:" + cvmr);
				DataOut = mPosEmv.EmvGetTlvData(0x9F33);
				String termcap = null;
				if(DataOut != null){
					termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				}
				LogUtil.siicdata(getClass(), "termcap:" + termcap);
			}
			// E-cash adds IFD, AID, version, sequence counter, CVM results, terminal type, the
			// e-cash authorisation code, 9F63 and an 8A response code.
			if(mApp.mCurrTran.isbEcBusiness()){
				DataOut = mPosEmv.EmvGetTlvData(0x9F1E);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F1E, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x84);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x84, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F09);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F09, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F41);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F41, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F34);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F34, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F35);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F35, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F74);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F74[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F74, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F63);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F63, DataOut, 0, buffer, offset, DataOut.length);
				}
				byte[] authResCode = mPosEmv.EmvGetTlvData(0x8A);
				if(authResCode != null){
					LogUtil.siicdata(getClass(), "0x8A[authResCode]:" + BCDHelper.bcdToString(authResCode, 0, authResCode.length));
					offset = AppUtil.TLVAppend((short) 0x8A, authResCode, 0, buffer, offset, 2);
				}else{
					// With no 8A from the card, "Y1" is used as the response code.
					offset = AppUtil.TLVAppend((short) 0x8A, "Y1".getBytes(), 0, buffer, offset, 2);
				}
			}else{
				// Non-e-cash adds CVM results (three zero bytes when missing), terminal type, IFD,
				// AID, version, sequence counter, issuer authentication data, scripts 71 and 72,
				// DF31 and 9F63.
				DataOut = mPosEmv.EmvGetTlvData(0x9F34);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F34, DataOut, 0, buffer, offset, DataOut.length);
				}else{
					offset = AppUtil.TLVAppend((short) 0x9F34, new byte[3], 0, buffer, offset, 3);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F35);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F35, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F1E);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F1E, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x84);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x84, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F09);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F09, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F41);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F41, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x91);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x91[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x91, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x71);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x71[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x71, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x72);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x72[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x72, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0xDF31);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0xDF31[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0xDF31, DataOut, 0, buffer, offset, DataOut.length);
				}
				DataOut = mPosEmv.EmvGetTlvData(0x9F63);
				if(DataOut != null){
					LogUtil.siicdata(getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) 0x9F63, DataOut, 0, buffer, offset, DataOut.length);
				}
			}
			// The result is trimmed to exactly offset bytes before being logged and stored.
			Field55 = new byte[offset];
			System.arraycopy(buffer, 0, Field55, 0, Field55.length);
			LogUtil.si(getClass(), "Field55: " + BCDHelper.hex2DebugHexString(Field55, Field55.length));
			parseF55(Field55);
			field55 = new FieldInfo();
			field55.isSet = true;
			field55.content = Field55;
			field55.contentLen = Field55.length;
			// The return value is always 0 for the listed types.
			return ret;
		}
		default:
			return -1;
		}
	}
	
	//逐个解析55域中的TLV并打印
	public int parseF55(byte[] F55_Field) {
		// Walks the TLV list and logs each entry as [tag][length][value]. The code uses
		// AppUtil.TLVParse's result as {tag, value offset, value length} and moves to the value's
		// end for the next entry.
		int i = 0;
		short[] tagInfo = null;
		byte[] buffer = null;
		LogUtil.si(getClass(), "parseF55 ..");
		LogUtil.si(getClass(), "F55 len = " + F55_Field.length);
		i = 0;
		while (i < F55_Field.length) {
			tagInfo = AppUtil.TLVParse(F55_Field, i);
			// An entry is logged only when its value fits inside the field.
			if (tagInfo != null && tagInfo.length == 3 && F55_Field.length >= tagInfo[1] + tagInfo[2]) {
				i = tagInfo[1];
				int length = tagInfo[2];
				buffer = new byte[length];
				System.arraycopy(F55_Field, i, buffer, 0, length);
				LogUtil.si(getClass(), "TLVParse [" + StringUtil.toHexString(AppUtil.shortToByte2(tagInfo[0]), false) + "]"
						+ "[" + tagInfo[2] + "][" + StringUtil.toHexString(buffer) + "]");
				// Offset of the next tag: value start plus value length.
				i = tagInfo[1] + tagInfo[2];
			}
		}
		return 0;
	}
	
	//根据9F10第5字节推算CID
	public byte transCID(byte b9F10_5) {
		// Takes bits 0x30 of IAD byte 5 and maps 0, 1, 2, 3 to CID 0x00, 0x40, 0x80, 0x20. For
		// example 0x90 & 0x30 = 0x10, so 1, so 0x40, and 0xA0 gives 2, so 0x80.
		byte cid = (byte) ((b9F10_5 & 0x30) >> 4);
		byte retcid = 0;
		switch (cid) {
		case 0:
			retcid = 0x00;
			break;
		case 1:
			retcid = 0x40;
			break;
		case 2:
			retcid = (byte) 0x80;
			break;
		case 3:
			retcid = 0x20;
			break;
		default:
			break;
		}
		return retcid;
	}
	
	/**
	 * Builds the reversal TLV block: TVR with a fixed 5-byte length, then IFD serial and IAD when
	 * present, trimmed to the bytes written.
	 */
	public byte[] setReverseF55() {
		LogUtil.si(getClass(), "setReverseF55 ....");
		byte[] buffer = new byte[256];
		byte[] revers55 = null;
		byte[] DataOut = null;
		
		int offset = 0;

		DataOut = mPosEmv.EmvGetTlvData(0x0095);
		// TVR is appended without a null check, unlike the two optional tags after it.
		offset = AppUtil.TLVAppend((short) 0x0095, DataOut, 0, buffer, offset, 5);

		DataOut = mPosEmv.EmvGetTlvData(0x9f1e);
		if(DataOut != null){
			offset = AppUtil.TLVAppend((short) 0x9f1e, DataOut, 0, buffer, offset, DataOut.length);
		}
		DataOut = mPosEmv.EmvGetTlvData(0x9f10);
		if(DataOut != null){
			offset = AppUtil.TLVAppend((short) 0x9f10, DataOut, 0, buffer, offset, DataOut.length);
		}

		// The copy keeps only the written bytes, so its length equals the final offset.
		revers55 = new byte[offset];
		System.arraycopy(buffer, 0, revers55, 0, offset);

		LogUtil.si(getClass(), "revers55 = " + BCDHelper.hex2DebugHexString(revers55, offset));

		return revers55;
	}
	
	/**
	 * Same card-key step as the enciphered PIN branch of CVM_AUTH: stores a new key in
	 * GlobalTransData and returns 0 on success. On failure it tells the kernel -9 and returns -1.
	 */
	public int EmvGetEncPinRandom(){
		GlobalTransData.getInstance().pinKey=new PedRsaPinKey();
		if (mPosEmv.EmvGetIccRsaPinKey( GlobalTransData.getInstance().pinKey) != 0)// 获取卡片公钥
		{
			mPosEmv.EmvSetEncryPinResult(-9);
		    return -1;
		}
		return 0;
	}
	
	/**
	 * Refetches termInfo from the kernel, changes only its transaction type and writes it back;
	 * the cached field then points at this object, which GPO edits later.
	 */
	public void setTransType(byte transType){
		termInfo = mPosEmv.EmvGetTermInfo();
		LogUtil.si(getClass(), "setTransType:" + transType);
		termInfo.bTransType = transType;
		mPosEmv.EmvSetTermInfo(termInfo);
	}
	
}
