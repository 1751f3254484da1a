/*
 * Connects a native contactless payment kernel to the host app. KernelStart hands an input buffer
 * to BwKernel, and the kernel asks for services through CallbackProcessKernel with a command byte
 * and a TLV buffer. Each request is answered with a hex TLV string, or with null, using the card
 * reader, the security module or data supplied by the app. App threads send data in through the
 * static setters, which push onto bounded queues; the kernel thread polls those queues once a
 * second until data arrives. The static mKernelCommand holds the detected kernel type and the
 * restart flags, and results reach the app as PbocCallbackHandler notifications.
 */
package com.bw.jni;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.PBOCTransactionResult;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.DES3Utils;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringUtil;
import com.tormerix.utils.StringUtils;
import com.bw.jni.entity.KernelType;
import com.bw.jni.entity.RuPayPRMacqParam;
import com.bw.jni.entity.RuPayServicesParam;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;
import com.bw.jni.message.KernelParam;
import com.bw.jni.message.OutcomeParameterSet;
import com.bw.jni.message.UserInterfaceRequestData;
import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 核心交易
 */
public class KernelFun implements IKernelFun {
	private static final String TAG = "KernelFun";
	/**
	 * Shared by every instance and thread. CMD_KERNEL_MODE stores the kernel type here, and
	 * several methods branch on it. TransmitApduKernel raises the restart flag when the card link
	 * fails; KernelStart, KernelClear and DisplayTransReport read or reset the flags.
	 */
	public static volatile KernelCommand mKernelCommand = new KernelCommand();
	
    /**
     * Holds online authorisation results posted by setContactlessOnlineResult, which
     * TransactionAuthRequset consumes. The capacity is 10, so add throws IllegalStateException if
     * ten unread results are already waiting.
     */
    private static BlockingQueue<InputPBOCOnlineData> InpHandleQueue = new LinkedBlockingQueue<InputPBOCOnlineData>(10);
    /**
     * Holds timeout strings, in seconds, from setSecondTapCardTimeOut. SecondTapCard blocks until
     * one is present.
     */
    private static BlockingQueue<String> tapCardQueue = new LinkedBlockingQueue<String>(10);
    
    /**
     * There is one reply queue for each intervention callback. setBeforGPO, setBeforGAC and
     * setAfterReadRecord each block on their own queue, and startGPO, startGAC and
     * startAfterReadRecord fill it. Like the other queues, each holds at most ten strings.
     */
    private static BlockingQueue<String> beforeGPO = new LinkedBlockingQueue<String>(10);
    private static BlockingQueue<String> beforeGAC = new LinkedBlockingQueue<String>(10);
    private static BlockingQueue<String> afterReadRecord = new LinkedBlockingQueue<String>(10);
    
    /**
     * stopContactlessTrans sets this flag and TransactionAuthRequset resets it before waiting. It
     * is volatile because the app thread writes it while the kernel thread reads it in its poll
     * loop.
     */
    private static volatile boolean TransRestart = false;
	/**
	 * 设置联机交易结果
	 * @param intent
	 */
	public static void setContactlessOnlineResult(Intent intent){
		// The Intent is wrapped and queued, and a waiting TransactionAuthRequset picks it up
		// within one poll second. A result posted before that method starts its wait is discarded,
		// because the method clears the queue before notifying the app.
		InputPBOCOnlineData in = new InputPBOCOnlineData(intent);
		InpHandleQueue.add(in);
	}
	
	/**
	 * 停止非接交易
	 */
	public static void stopContactlessTrans() {
		// Only the online-result wait in TransactionAuthRequset checks this flag. When the flag is
		// set, that wait stops and the kernel gets DF0B023035 instead of host data.
		TransRestart = true;
	}
	
	
	/**
	 *  设置二次拍卡超时时间
	 */
	public static void setSecondTapCardTimeOut(String timeout) {
		// The string must parse as a whole number of seconds, or SecondTapCard throws
		// NumberFormatException when it takes the string from the queue.
		tapCardQueue.add(timeout);
	}
	
	/**
	 *  设置GPO前返回干预数据
	 */
	public static void startGPO(String tlvData){
		// The string is queued unchanged and setBeforGPO returns it to the kernel as its reply.
		// The bundle overload appends hex TLV to the same kind of string.
		beforeGPO.add(tlvData);
	}
	
	/**
	 * Returns a three-byte check value: DES3Utils encrypts eight zero bytes under the key and the
	 * first three bytes of the result are kept. An eight-byte key is copied into both halves of
	 * the 16-byte buffer, so it acts as a double-length key whose halves are equal; a 16-byte key
	 * is used as given.
	 */
	public static byte[] getKcv(byte[] key) throws Exception {
		byte[] data = new byte[8];
		byte[] keyData = new byte[16];
		if (key != null && key.length == 8) {
			System.arraycopy(key, 0, keyData, 0, 8);
			System.arraycopy(key, 0, keyData, 8, 8);
		}else if(key != null && key.length == 16){
			System.arraycopy(key, 0, keyData, 0, 16);
		}
		if (keyData != null && keyData.length == 16) {
			byte[] result = DES3Utils.encryptMode(keyData, data);
			byte[] result1 = new byte[3];
			System.arraycopy(result, 0, result1, 0, 3);
			return result1;
		}
		return null;
	}
	/**
	 * Reads a stored key through the security manager. The entry name is the index followed by
	 * CUSTOMIZE_KEY.key, so index 3 looks up 3CUSTOMIZE_KEY.key. Returns the key bytes when
	 * PedGetKeyEntry returns 0 and null for any other code. The two validation calls may throw
	 * before the lookup starts.
	 */
	private static byte[] GetKeyBytes(int index) throws Exception{
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
		int ret = -1;
		PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
		String filename = index +"CUSTOMIZE_KEY.key";
		PosByteArray posByteArray = new PosByteArray();
		ret =  mPosSecManager.PedGetKeyEntry(filename,posByteArray);
		if(ret == 0 ){
			return posByteArray.buffer;
		}
		return null;
	}
	/**
	 * Builds RuPay service data from the bundle and queues tlvData with a DF77 TLV appended, for
	 * setBeforGPO to pass to the kernel. DF77 wraps an optional 9F06 holding the key read for
	 * RUPAY_PRMISSKEY_INDEX and a 9F08 holding the built RuPayServicesParam. The bundle must not
	 * be null. Absent string keys stay empty, and the matching setters are then skipped.
	 */
	public static void startGPO(String tlvData, Bundle bundle) throws Exception{
		String prmisskey = "";
		String service_data = "";
		String service_id = "";
		String service_qualifier = "";
		RuPayServicesParam ruPayServicesParam = new RuPayServicesParam();
		// There are ten fixed slots. An index array with more than ten entries overflows with
		// ArrayIndexOutOfBoundsException, and an entry whose key cannot be read leaves its slot
		// null.
		RuPayPRMacqParam[] m_RuPayPRMacqParams = new RuPayPRMacqParam[10];
		if(bundle.containsKey("RUPAY_PRMISSKEY_INDEX")){
			int index = bundle.getInt("RUPAY_PRMISSKEY_INDEX");
			byte[] data = GetKeyBytes(index);
			if(data != null){
				// The key bytes become hex text here and are parsed back to bytes when the 9F06
				// TLV is built.
				prmisskey = BCDHelper.bcdToString(data, 0, data.length);
			}
			
		}
		if(bundle.containsKey("RUPAY_SERVICE_PRMACQ_INDEX_ARRAY")){
			int[] array = bundle.getIntArray("RUPAY_SERVICE_PRMACQ_INDEX_ARRAY");
			for (int i = 0; i < array.length; i++) {
				byte[] data = GetKeyBytes(array[i]);
				if(data != null){
					RuPayPRMacqParam ruPayPRMacqParam = new RuPayPRMacqParam();
					// The PRMacq index is the one-based position in the array, not the stored key
					// index. For example, indexes {7, 9} give entries 1 and 2, holding keys 7 and
					// 9 and a check value for each.
					ruPayPRMacqParam.setM_PRMacqIndex((byte) (i+1));
					ruPayPRMacqParam.setM_PRMacqKey(data);
					ruPayPRMacqParam.setM_PRMacqKCV(getKcv(data));
					m_RuPayPRMacqParams[i] = ruPayPRMacqParam;
				}
			}
		}
		if(bundle.containsKey("RUPAY_SERVICE_DATA")){
			service_data = bundle.getString("RUPAY_SERVICE_DATA");
		}
		if(bundle.containsKey("RUPAY_SERVICE_ID")){
			service_id = bundle.getString("RUPAY_SERVICE_ID");
		}
		if(bundle.containsKey("RUPAY_SERVICE_QUALIFIER")){
			service_qualifier = bundle.getString("RUPAY_SERVICE_QUALIFIER");
		}
		// The service is marked active even when the bundle carries none of the RuPay keys.
		ruPayServicesParam.setM_Active(true);
		ruPayServicesParam.setM_ServiceID(service_id);
		ruPayServicesParam.setM_RuPayPRMacqParams(m_RuPayPRMacqParams);
		if(!StringUtils.isEmpty(service_data)){
			ruPayServicesParam.setM_ServiceData(BCDHelper.StrToBCD(service_data));
		}
		if(!StringUtils.isEmpty( service_qualifier)){
			ruPayServicesParam.setM_ServiceQualifier(BCDHelper.StrToBCD(service_qualifier));
		}
		
		byte[] paramData = ruPayServicesParam.build();
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		// 9F06 is added only when a key was read; 9F08 is always added.
		if(!StringUtils.isEmpty(prmisskey)){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F06")),BCDHelper.StrToBCD(prmisskey)));
		}
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F08")),paramData));
		byte[] build = mBerTlvBuilder.buildArray();
		
		
		mBerTlvBuilder = new BerTlvBuilder();
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("DF77")),build));
		byte[] result = mBerTlvBuilder.buildArray();
		// The hex text of the DF77 TLV follows the caller's TLV text, so the kernel receives both
		// in one reply.
		beforeGPO.add(tlvData+BCDHelper.bcdToString(result, 0, result.length));
		
	}
	
	/**
	 *  设置GAC前返回干预数据
	 */
	public static void startGAC(String tlvData) {
		beforeGAC.add(tlvData);
	}
	
	/**
	 *  设置文件读取后返回干预数据
	 */
	public static void startAfterReadRecord(String tlvData) {
		afterReadRecord.add(tlvData);
	}
	
	/**
	 * Clears the restart-transaction flag first, so a restart signalled by an earlier run does not
	 * carry over. Then it passes the whole input buffer and its length to the native kernel.
	 */
	@Override
	public void KernelStart(byte[] buf,byte[] outData){
		mKernelCommand.setRestartTransact(false);
		BwKernel.StartKernel(buf.length,buf,outData);
		// A failed card link seen by TransmitApduKernel raises the kernel-restart flag. Here it is
		// cleared and turned into the restart-transaction flag after a 100 ms pause, so the caller
		// can see that the contactless transaction should start again.
		if(mKernelCommand.isKernelRestart()){
			//重新启动非接交易
			mKernelCommand.setKernelRestart(false);
			UserInterfaceRequestData mInterfaceRequestData = new UserInterfaceRequestData();
			mInterfaceRequestData.MessageIdentifier = UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_ERROR_OTHER_CARD;
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mKernelCommand.setRestartTransact(true);
		}
		// Detection is marked finished however the run ended, including after a restart request.
		mKernelCommand.setDetectRun(false);
		
	}
	
	/**
	 * Resets the detection and restart-transaction flags so that nothing is left pending for the
	 * next transaction.
	 */
	@Override
	public void KernelClear() {
		mKernelCommand.setDetectRun(false);
		mKernelCommand.setRestartTransact(false);
	}
	
	@Override
	public void setKernelTrans(StartKernel mTransaction) {
	}

	@Override
	public void setKernelView(IKernelView mView) {
	}

	public void ShowView(byte MessageIdentifier) {
		UserInterfaceRequestData mInterfaceRequestData = new UserInterfaceRequestData();
		mInterfaceRequestData.MessageIdentifier = MessageIdentifier;
	}
	
	/**
	 * Tells the app that a second tap is needed, using a different notification code for the RuPay
	 * kernel. It then polls once per second, with no upper bound, until setSecondTapCardTimeOut
	 * supplies a timeout, and returns detectRFCard's answer. It returns null only when
	 * interrupted.
	 */
	public String SecondTapCard() {
		if(mKernelCommand.getKernelType().equals(KernelType.RupayKernel)){
			PbocCallbackHandler.getInstence().notifyResult(15);
		}else{
			PbocCallbackHandler.getInstence().notifyResult(24);
		}
		String str_timeout = null;
		int timeout = 60;
		try {
			do{
				str_timeout = tapCardQueue.poll(1, TimeUnit.SECONDS);
				LogUtil.si(getClass(), "str_timeout = "+str_timeout);
			}while(str_timeout == null );
			// For example, the string "30" gives a 30-second detection window. A non-numeric
			// string throws NumberFormatException out of this method.
			timeout = Integer.parseInt(str_timeout);
			LogUtil.si(getClass(), "timeout = "+timeout);
			return detectRFCard(timeout);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	//GPO前回调
	private String setBeforGPO(byte[] buffer, int buf_len) {
		// When the intervention feature is off, the kernel gets null at once and the app is not
		// called. Otherwise the buffer is stored as the current PICC data and sent to the app, and
		// the thread blocks until startGPO supplies a string. The queue is not cleared first, so a
		// string left over from earlier is returned immediately.
		LogUtil.si(getClass(), "isIfSupportContactLessBeforCallBack:"+Property.getInstance().isIfSupportContactLessBeforCallBack());
		if(!Property.getInstance().isIfSupportContactLessBeforCallBack()){
			return null;
		}
		OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
		out.setKernelData(buffer);
		
		KernelDataRecord mDataRecord = new KernelDataRecord(); 
		mDataRecord.setPiccDataRecord(buffer, null);
		KernelApp.getKernelApp().setPiccData(mDataRecord);
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onContactlessBeforeGPO, out.getIntent());
		String tlvData = null;
		try {
			do{
				tlvData = beforeGPO.poll(1, TimeUnit.SECONDS);
				LogUtil.si(getClass(), "setBeforGPO tlvData = "+tlvData);
			}while(tlvData == null);
			return tlvData;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//GAC前回调
		private String setBeforGAC(byte[] buffer, int buf_len) {
			// Follows the same flow as setBeforGPO, but notifies onContactlessBeforeGAC and waits
			// on the queue that startGAC fills.
			LogUtil.si(getClass(), "isIfSupportContactLessBeforCallBack:"+Property.getInstance().isIfSupportContactLessBeforCallBack());
			if(!Property.getInstance().isIfSupportContactLessBeforCallBack()){
				return null;
			}
			OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
			out.setKernelData(buffer);
			
			KernelDataRecord mDataRecord = new KernelDataRecord(); 
			mDataRecord.setPiccDataRecord(buffer, null);
			KernelApp.getKernelApp().setPiccData(mDataRecord);
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onContactlessBeforeGAC, out.getIntent());
			String tlvData = null;
			try {
				do{
					tlvData = beforeGAC.poll(1, TimeUnit.SECONDS);
					LogUtil.si(getClass(), "setBeforGAC tlvData = "+tlvData);
				}while(tlvData == null );
				return tlvData;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		//readrecord 后回调
				private String setAfterReadRecord(byte[] buffer, int buf_len) {
					// Follows the same flow for the point after records are read; the reply comes
					// from startAfterReadRecord through its own queue.
					LogUtil.si(getClass(), "isIfSupportContactLessBeforCallBack:"+Property.getInstance().isIfSupportContactLessBeforCallBack());
					if(!Property.getInstance().isIfSupportContactLessBeforCallBack()){
						return null;
					}
					OutputQPBOCResult out = new OutputQPBOCResult(new Intent());
					out.setKernelData(buffer);
					
					KernelDataRecord mDataRecord = new KernelDataRecord(); 
					mDataRecord.setPiccDataRecord(buffer, null);
					KernelApp.getKernelApp().setPiccData(mDataRecord);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onContactlessAfterReadRecord, out.getIntent());
					String tlvData = null;
					try {
						do{
							tlvData = afterReadRecord.poll(1, TimeUnit.SECONDS);
							LogUtil.si(getClass(), "setAfterReadRecord tlvData = "+tlvData);
						}while(tlvData == null );
						return tlvData;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}
	
	
	/**
	 * Looks for a card in the field for up to timeout seconds. Returns DF080101 as soon as detect
	 * succeeds, and null when there is no reader, when open fails or when time runs out.
	 */
	private String detectRFCard(int timeout) {
		long beginTime = 0;
		int ret = 0;
		PosPiccCardReader cardReader = null;
		beginTime = System.currentTimeMillis();
		cardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
		if(cardReader == null){
			return null;
		}
		// The reader is closed before open, so a reader still open from the first tap is opened
		// again for this detection.
		cardReader.close();
		LogUtil.si(getClass(),"open() ");
		ret = cardReader.open();
		
		if(ret!=0){
			return null;
		}
		
		LogUtil.si(getClass(),"detect() ");
		while(true){
			// Elapsed time is checked before each attempt, with a 50 ms pause between attempts.
			// For example, a timeout of 30 allows 30000 ms, about 600 detect calls.
			if(System.currentTimeMillis()-beginTime > timeout *1000){
				LogUtil.si(getClass(),"detect() timeout");
				break;
			}
			
			ret = cardReader.detect();
			
			if(ret == 0){
				LogUtil.si(getClass(),"detect() success");
				LogUtil.si(getClass(), "return:");
				return "DF080101";
			}
			PosUtils.delayms(50);
		}
		
		return null;
	}
	
	/**
	 * Handles one kernel request. type is cut to a byte and matched against the KernelParam
	 * command codes. The return value is the hex TLV reply for the kernel; null means no reply
	 * data, which unknown commands also get.
	 */
	@Override
	public String CallbackProcessKernel(int type,byte[] buff,int buf_len){
		BerTlvParser mParser=new BerTlvParser();
		byte cmd = (byte) type;
		
		LogUtil.si(getClass(), "CallbackProcessKernel:"+cmd);
		// copyOf takes the first buf_len bytes. A buf_len larger than the buffer pads the copy
		// with zeros, and a negative buf_len throws.
		byte[] outData=Arrays.copyOf(buff, buf_len);
		if (outData != null && buf_len > 0 && LogUtil.ifShowLog) {
			LogUtil.si(getClass(),
					"CallbackProcessKernel outData: " + HexUtil.toHexString(outData));
		}
		switch(cmd)
		{
			case KernelParam.CMD_CVM_ONLINE_PIN:
				//联机PIN
				BerTlvs mBerTlvs = mParser.parse(outData);
				// DF09 must be present, or find returns null and getTextValue throws. CvmOnlinePin
				// builds the reply.
				String strRet = CvmOnlinePin(mBerTlvs.find(new BerTag(HexUtil.parseHex("DF09"))).getTextValue());
				
				return strRet;
			case KernelParam.CMD_REQUEST_UNPREDICATABLE_NUMBER:
				//随机数
				if(LogUtil.ifShowLog)LogUtil.si(getClass(),HexUtil.toHexString(outData));
				BerTlvs mBerTlvs1 = mParser.parse(outData);
				// DF03 gives the number of random bytes the kernel wants.
				return RequestUnpredicatableNumber(mBerTlvs1.find(new BerTag(HexUtil.parseHex("DF03"))).getIntValue());
			case KernelParam.CMD_REQUEST_DETECT_BREAK:
				// The reply is always DF04 with the value 82; the app is not consulted.
				BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
				mBerTlvBuilder.addBytes(new BerTag(HexUtil.parseHex("DF04")), HexUtil.parseHex("82"));
				byte[] mBuilder = mBerTlvBuilder.buildArray();
				return BCDHelper.bcdToString(mBuilder, 0, mBuilder.length);
			case KernelParam.CMD_TRANSMIT_APDU_KERNEL:
				//透传指令
				BerTlvs mBerTlvs2 = mParser.parse(outData);
				// DF01 carries the raw APDU that goes to the card.
				String strRet1 = TransmitApduKernel(mBerTlvs2.find(new BerTag(HexUtil.parseHex("DF01"))).getBytesValue());
				
				return strRet1;
			case KernelParam.CMD_KERNEL_MODE:
				//确认核心类型
				BerTlvs mBerTlvs3 = mParser.parse(outData);
				// Codes 1 to 8 select a kernel type, and any other code keeps QuicsKernel. The app
				// receives the raw code synchronously before the type is stored. SecondTapCard,
				// getTr2, OutcomeParameterFun and TransactionAuthRequset branch on the stored type
				// later.
				int kernelMode = mBerTlvs3.find(new BerTag(HexUtil.parseHex("DF0F"))).getIntValue();
				KernelType mKernelType = KernelType.QuicsKernel;
				LogUtil.si(getClass(), LogUtil.LOG_PBOC,"kernelmode"+kernelMode);
				if(kernelMode == 1){
					mKernelType = KernelType.QuicsKernel;
				}else if(kernelMode == 2){
					mKernelType = KernelType.QvsdcKernel;
				}else if(kernelMode == 3){
					mKernelType = KernelType.MastrtKernel;
				}else if(kernelMode == 4){
					mKernelType = KernelType.DiscoveKernel;
				}else if(kernelMode == 5){
					mKernelType = KernelType.AmexKernel;
				}else if(kernelMode == 6){
					mKernelType = KernelType.JCBKernel;
				}else if(kernelMode == 7){
					mKernelType = KernelType.MirKernel;
				}else if(kernelMode == 8){
					mKernelType = KernelType.RupayKernel;
				}
				PbocCallbackHandler.getInstence().notifyResultSynchronized(PbocCallbackHandler.onContactlessCardType, Integer.valueOf(kernelMode));
				mKernelCommand.setKernelType(mKernelType);
				return null;
			// No reply data is returned for this command.
			case KernelParam.CMD_TRANSMIT_DEK:
			    return null;
			case KernelParam.CMD_DISPLAY_UIRD_MSG:
				// The status byte is kept in KernelApp so later error reports can send it as
				// errCode. The kernel always gets DF110101 back.
				byte mStatus = getUiStatus(outData);
				KernelApp.getKernelApp().setStatus(mStatus);
				return "DF110101";
			case KernelParam.CMD_DISPLAY_TRANS_REPORT:
				if(LogUtil.ifShowLog)LogUtil.si(getClass(), "CMD_DISPLAY_TRANS_REPORT: "+HexUtil.toHexString(outData));
				DisplayTransReport(outData);
				return null;
			// Both request kinds go through the same online authorisation path.
			case KernelParam.CMD_TRANSACTION_FINACIAL_REQUEST:
			case KernelParam.CMD_TRANSACTION_AUTH_REQUSET:
				if(LogUtil.ifShowLog)LogUtil.si(getClass(), "CMD_TRANASCTION_FINACIAL_REQUEST "+HexUtil.toHexString(outData));
				return TransactionAuthRequset(outData);
			case KernelParam.CMD_SECOND_TAP_CARD:
				return SecondTapCard();
			// The three intervention callbacks below block until the app answers, unless the
			// feature flag is off. SecondTapCard always waits.
			case KernelParam.CMD_BERFORE_GPO_REQUEST:
				return setBeforGPO(outData,buf_len);
			case KernelParam.CMD_BERFORE_GAC_REQUEST:
				return setBeforGAC(outData,buf_len);
			case KernelParam.CMD_AFTER_RECORD_REQUEST:
				return setAfterReadRecord(outData,buf_len);
			default:
				break;
		}
		return null;
	}
	
	/**
	 * Returns 0 for an empty buffer, a missing DF01 or a DF01 that is not exactly two bytes long.
	 * Otherwise it returns the second byte of DF01. For the unknown-tag, data-length and memory
	 * statuses, the DF10 value is also sent to the app as tag text, with the status as code.
	 */
	private byte getUiStatus(byte[] mData){
		final String TAG_USER_INTERFACE_MESSAGE = "DF01";
		final String ERROR_TAG = "DF10";
		byte Status = 0;
		if(mData==null||mData.length==0){
			return Status;
		}
		// The raw TLV bytes are logged as text in the platform charset, not as hex.
		LogUtil.si(getClass(), "UiStatus:"+new String(mData));
		BerTlvParser mParser=new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(mData);
		BerTlv mUserMessage = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_USER_INTERFACE_MESSAGE)));
		if(mUserMessage!=null){//界面显示
			byte[] bMessage = mUserMessage.getBytesValue();
			if(bMessage.length==2){
				Status = bMessage[1];
				LogUtil.si(getClass(), "Status:"+Status);
			}
		}
		if(Status == UserInterfaceRequestData.UIM_STATUS_EMV_UNKNOWM_TAG || Status == UserInterfaceRequestData.UIM_STATUS_EMV_DATA_LENGTH_ERROR || Status == UserInterfaceRequestData.UIM_STATUS_EMV_MEMORY_NOT_ENOUGH){
			BerTlv errTag = mBerTlvs.find(new BerTag(HexUtil.parseHex(ERROR_TAG)));
			if(errTag!=null){
				byte[] tag = errTag.getBytesValue();
				Intent error = new Intent();
				error.putExtra("code", Status);
				error.putExtra("tag", com.tormerix.utils.BCDHelper.bcdToString(tag, 0, tag.length));
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onContactlessDisplayMsg, error);
			}
		}
		return Status;
	}
	
	/**
	 * 显示读卡结果
	 * @param mData
	 */
	public void DisplayTransReport(byte[] mData){
		
		//通多读卡结果显示相应的结果界面
		LogUtil.si(getClass(), "DisplayTransReport>>>>1");
		Intent mIntentError;
		//判断取消，超时的情况
		if(mKernelCommand.isKernelRestart()){
			mIntentError = new Intent();
			mIntentError.putExtra("state", "PBOC");
			mIntentError.putExtra("code", -4);
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, mIntentError);
			return;
		}
		
		BerTlvParser mParser=new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(mData);
		OutcomeParameterSet mOutcomeParameterSet = null;
		// 9F72 holds the outcome parameter set and 9F73 the user-interface request data. Each
		// falls back to a default object, so the switch below always has values to read.
		BerTlv outcomeParamTlv = mBerTlvs.find(new BerTag(HexUtil.parseHex("9F72")));
		if(outcomeParamTlv!=null){
			mOutcomeParameterSet = new OutcomeParameterSet(outcomeParamTlv.getBytesValue());
		}else{
			mOutcomeParameterSet = new OutcomeParameterSet(new byte[8]);//添加默认值 
		}
		UserInterfaceRequestData mInterfaceRequestData = null;
		BerTlv mUserTlv = mBerTlvs.find(new BerTag(HexUtil.parseHex("9F73")));
		if(mUserTlv!=null){
			mInterfaceRequestData = new UserInterfaceRequestData(mUserTlv.getBytesValue());
			LogUtil.si(getClass(),"mInterfaceRequestData.MessageIdentifier : " + mInterfaceRequestData.MessageIdentifier);
			LogUtil.si(getClass(),"mInterfaceRequestData.Status : " + mInterfaceRequestData.Status);
		}else{			
			//没有取到，添加默认值，防止异常并记录
			LogUtil.si(getClass(), "mInterfaceRequestData -- default");
			// The default request data has an insert-card message id and a processing-error
			// status. Unless that id equals one of the cases below, the default branch reports the
			// error.
			mInterfaceRequestData = new UserInterfaceRequestData(new byte[22]);
			mInterfaceRequestData.MessageIdentifier = UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_INSERT_CARD;
			mInterfaceRequestData.Status = UserInterfaceRequestData.CONTACTLESS_UIRD_STATUS_PROCESSING_ERROR;
		}
		BerTlv mDataTlv = null;

		// Each branch needs the card data in 9F71. When it is missing, the app gets TERMINATED
		// with an empty Intent and the branch returns early.
		switch (mInterfaceRequestData.MessageIdentifier) {
		// An approval without an online request is reported to the app as an offline APPROVED
		// result.
		case UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_APPROVED:
			LogUtil.si(getClass(), "DisplayTransReport>>>>8");
			mDataTlv = mBerTlvs.find(new BerTag(HexUtil.parseHex("9F71")));
			if(mDataTlv==null){
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.TERMINATED), new Intent());
				return;
			}
			LogUtil.si(getClass(), "DisplayTransReport>>>>9");
			OutcomeParameterFunOffline(mOutcomeParameterSet,mDataTlv.getBytesValue());
			break;
		// An approved online request goes through OutcomeParameterFun, which builds field 55 for
		// the host.
		case UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_ONLINE_REQUEST_APPROVED:
			LogUtil.si(getClass(), "DisplayTransReport>>>>2");
			mDataTlv = mBerTlvs.find(new BerTag(HexUtil.parseHex("9F71")));
			if(mDataTlv==null){
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.TERMINATED), new Intent());
				return;
			}
			LogUtil.si(getClass(), "DisplayTransReport>>>>3");
			OutcomeParameterFun(mOutcomeParameterSet,mDataTlv.getBytesValue());
			break;
		// The three declined messages share one path, and the message id is passed on as ui_code.
		// The LED shows a processing error even when 9F71 is missing.
		case UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_ONLINE_DECLINED:
		case UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_OFFLINE_DECLINED:
		case UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_DECLINED:
			mDataTlv = mBerTlvs.find(new BerTag(HexUtil.parseHex("9F71")));
			if(mDataTlv==null){
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.TERMINATED), new Intent());
				ContactlessLedDisplay.EventNameProcessingError();
				return;
			}
			LogUtil.si(getClass(), "DisplayTransReport>>>>9");
			OutcomeParameterFunDeclined(mOutcomeParameterSet,mDataTlv.getBytesValue(), mInterfaceRequestData.MessageIdentifier);
			break;
		case UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_APPROVED_SIGN:
		case UserInterfaceRequestData.CONTACTLESS_UIRD_MESSAGE_ID_AUTHORISING_PLEASE_WAIT:
			// For approved-with-signature and authorising, the outcome status decides the path. An
			// online request is handled like ONLINE_REQUEST_APPROVED; any other status is reported
			// as an offline approval.
			if(mOutcomeParameterSet.Status==OutcomeParameterSet.CONTACTLESS_OPS_STATUS_ONLINE_REQUEST){//联机
				LogUtil.si(getClass(), "DisplayTransReport>>>>4");
				mDataTlv = mBerTlvs.find(new BerTag(HexUtil.parseHex("9F71")));
				if(mDataTlv==null){
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.TERMINATED), new Intent());
					return;
				}
				LogUtil.si(getClass(), "DisplayTransReport>>>>5");
				int i = OutcomeParameterFun(mOutcomeParameterSet,mDataTlv.getBytesValue());
				if(i == -1){
					return;
				}
			}else{//脱机，准备交易结果的显示，因为有流程
				LogUtil.si(getClass(), "DisplayTransReport>>>>6");
				mDataTlv = mBerTlvs.find(new BerTag(HexUtil.parseHex("9F71")));
				if(mDataTlv==null){
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.TERMINATED), new Intent());
					return;
				}
				LogUtil.si(getClass(), "DisplayTransReport>>>>7");
				OutcomeParameterFunOffline(mOutcomeParameterSet,mDataTlv.getBytesValue());
			}
			break;
		default:
			// The error path stores 9F71 when it is present; if it is missing, the error is still
			// reported without card data.
			mDataTlv = mBerTlvs.find(new BerTag(HexUtil.parseHex("9F71")));
			if(mDataTlv!=null){
				// The card data is stored so the app can still read it after an error.
				KernelDataRecord mDataRecord1 = new KernelDataRecord(); 
				mDataRecord1.setPiccDataRecord(mDataTlv.getBytesValue(), null);
				KernelApp.getKernelApp().setPiccData(mDataRecord1);
			}
			mIntentError = new Intent();
			mIntentError.putExtra("state", "PBOC");
			mIntentError.putExtra("ui_code", mInterfaceRequestData.MessageIdentifier);
			// errCode is the UI status byte that getUiStatus last stored in KernelApp.
			mIntentError.putExtra("errCode", KernelApp.getKernelApp().getStatus());
			ContactlessLedDisplay.EventNameProcessingError();
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.TERMINATED), mIntentError);
			break;
		}
	}
	
	/**
	 * Chooses where track 2 is read from. DF03 is preferred only for the Amex kernel with a
	 * four-hex-character AIP whose second byte has bit 0x80 clear, and 57 is used when DF03 is
	 * empty. Every other case reads 57. For example, on Amex, AIP 1900 uses DF03 and AIP 1980 uses
	 * 57.
	 */
	private String getTr2(KernelDataRecord mDataRecord){
		String aip = mDataRecord.getDataTlv("82");
		LogUtil.si(getClass(),"AIP:"+aip);
		LogUtil.si(getClass(),"KernelType:"+mKernelCommand.getKernelType());
		if( aip == null || aip.isEmpty() || aip.length()!=4 || 
				mKernelCommand.getKernelType()!=KernelType.AmexKernel ){
			return AppUtil.removeTailF(mDataRecord.getDataTlv("57"));
		}else{
			byte[] bAip = BCDHelper.StrToBCD(aip);
			//AIP第2字节最高位未置位时优先取DF03中的二磁道数据
			if( (bAip[1]&0x80) == 0 ){
				String tr2 = AppUtil.removeTailF(mDataRecord.getDataTlv("DF03"));
				if( tr2 == null || tr2.isEmpty()){
					tr2 = AppUtil.removeTailF(mDataRecord.getDataTlv("57"));
				}
				return tr2;
			}else{
				return AppUtil.removeTailF(mDataRecord.getDataTlv("57"));
			}
		}
	}
	
	/**
	 * 准备交易结果显示 , 联机和联机PIN会回调相应的界面
	 * @param mOutcomeParameterSet
	 * @param piccdata
	 */
	private int OutcomeParameterFun(OutcomeParameterSet mOutcomeParameterSet,byte[] piccdata){
		// Builds the online-request result. The card data goes into KernelApp first. The PAN is
		// the track 2 text before the D separator, so 1234567890123456D2512 gives
		// 1234567890123456, and track 2 must contain a D or substring throws. setF55_BILL refills
		// field55 before it is read.
		if(LogUtil.ifShowLog)LogUtil.si(getClass(), "OutcomeParameterFun:"+BCDHelper.bcdToString(piccdata, 0,piccdata.length));
		OutputQPBOCResult out = null;
		KernelDataRecord mDataRecord = new KernelDataRecord(); 
		out = new OutputQPBOCResult(new Intent());
		mDataRecord.setPiccDataRecord(piccdata, null);
		KernelApp.getKernelApp().setPiccData(mDataRecord);
		String tr2_ = getTr2(mDataRecord);
		LogUtil.si(getClass(),"tr2_ = "+tr2_);
		if(tr2_ != null){
			int dIndex = tr2_.indexOf("D");
			String cardNum = tr2_.substring(0, dIndex);
			out.setPAN(cardNum);
			out.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
			out.setTrack(tr2_);
			out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
		}
		out.setCardSeqNum(mDataRecord.getDataTlv("5F34"));
		out.setKernelData(piccdata);
		LogUtil.si(getClass(), "OutcomeParameterFun>>>>"+mOutcomeParameterSet.CVM);
		out.setCvmCode(mOutcomeParameterSet.CVM);
		// TCData carries the whole 9F71 buffer as hex, separate from the field 55 subset.
		out.setTCData(BCDHelper.bcdToString(piccdata, 0, piccdata.length));
		setF55_BILL(mDataRecord);
		out.set55Field(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));
		out.setICData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));
		if(Property.getInstance().isIfSupportEmvBeep()){
			PosAccessoryManager.getDefault().setBeep(true,Property.BeepFreq, Property.BeepTime);
		}
		// The app gets QPBOC_ARQC unless the RuPay kernel or contactless script update is on; in
		// that case it gets 518. This is the same condition under which TransactionAuthRequset
		// runs the online wait.
		if(!mKernelCommand.getKernelType().equals(KernelType.RupayKernel) && !Property.getInstance().isSupportContactlessUpdateScript()){
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.QPBOC_ARQC), out.getIntent());
		}else{
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(518), out.getIntent());
		}
		ContactlessLedDisplay.EventNameCardReadSuccessfully();
		LogUtil.si(getClass(), "Status>>>>"+mOutcomeParameterSet.Status);
		
		return 0;
	}
	
	/**
	 * Extracts card data the same way as OutcomeParameterFun, including the rule that track 2 must
	 * contain a D. No field 55 is built, and the app gets APPROVED.
	 */
	private int OutcomeParameterFunOffline(OutcomeParameterSet mOutcomeParameterSet,byte[] piccdata){
		LogUtil.si(getClass(), "OutcomeParameterFunOffline:"+BCDHelper.bcdToString(piccdata, 0, piccdata.length));
		OutputQPBOCResult out = null;
		KernelDataRecord mDataRecord = new KernelDataRecord(); 
		out = new OutputQPBOCResult(new Intent());
		mDataRecord.setPiccDataRecord(piccdata, null);
		KernelApp.getKernelApp().setPiccData(mDataRecord);
		String tr2_ = getTr2(mDataRecord);
		LogUtil.si(getClass(),"tr2_ = "+tr2_);
		if(tr2_ != null){
			int dIndex = tr2_.indexOf("D");
			String cardNum = tr2_.substring(0, dIndex);
			out.setPAN(cardNum);
			out.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
			out.setTrack(tr2_);
			out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
		}
		out.setCardSeqNum(mDataRecord.getDataTlv("5F34"));
		LogUtil.si(getClass(),"Card SN:" + out.getCardSN());
		out.setKernelData(piccdata);
		LogUtil.si(getClass(), "OutcomeParameterFun>>>>"+mOutcomeParameterSet.CVM);
		out.setCvmCode(mOutcomeParameterSet.CVM);
		if(Property.getInstance().isIfSupportEmvBeep()){
			PosAccessoryManager.getDefault().setBeep(true,Property.BeepFreq, Property.BeepTime);
		}
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.APPROVED), out.getIntent());
		LogUtil.si(getClass(), "Status>>>>"+mOutcomeParameterSet.Status);
		ContactlessLedDisplay.EventNameCardReadSuccessfully();
		return 0;
	}
	
	
	/**
	 * Sends a declined result without the UI code. The three-argument overload adds the ui_code
	 * and errCode extras.
	 */
	private int OutcomeParameterFunDeclined(OutcomeParameterSet mOutcomeParameterSet,byte[] piccdata){
		OutputQPBOCResult out = null;
		KernelDataRecord mDataRecord = new KernelDataRecord(); 
		out = new OutputQPBOCResult(new Intent());
		mDataRecord.setPiccDataRecord(piccdata, null);
		KernelApp.getKernelApp().setPiccData(mDataRecord);
		String tr2_ = getTr2(mDataRecord);
		LogUtil.si(getClass(),"tr2_ = "+tr2_);
		if(tr2_ != null){
			int dIndex = tr2_.indexOf("D");
			String cardNum = tr2_.substring(0, dIndex);
			out.setPAN(cardNum);
			out.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
			out.setTrack(tr2_);
			out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
		}
		out.setCardSeqNum(mDataRecord.getDataTlv("5F34"));
		out.setKernelData(piccdata);
		LogUtil.si(getClass(), "OutcomeParameterFun>>>>"+mOutcomeParameterSet.CVM);
		out.setCvmCode(mOutcomeParameterSet.CVM);
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.DECLINED), out.getIntent());
		LogUtil.si(getClass(), "Status>>>>"+mOutcomeParameterSet.Status);
		ContactlessLedDisplay.EventNameProcessingError();
		return 0;
	}
	
	/**
	 * DisplayTransReport calls this for its three declined messages. ui_code is the request-data
	 * message id and errCode the last status byte from getUiStatus. The track 2 D rule applies
	 * here as well.
	 */
	private int OutcomeParameterFunDeclined(OutcomeParameterSet mOutcomeParameterSet,byte[] piccdata, byte ui_code){
		OutputQPBOCResult out = null;
		KernelDataRecord mDataRecord = new KernelDataRecord(); 
		out = new OutputQPBOCResult(new Intent());
		mDataRecord.setPiccDataRecord(piccdata, null);
		KernelApp.getKernelApp().setPiccData(mDataRecord);
		String tr2_ = getTr2(mDataRecord);
		LogUtil.si(getClass(),"tr2_ = "+tr2_);
		if(tr2_ != null){
			int dIndex = tr2_.indexOf("D");
			String cardNum = tr2_.substring(0, dIndex);
			out.setPAN(cardNum);
			out.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
			out.setTrack(tr2_);
			out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
		}
		out.setCardSeqNum(mDataRecord.getDataTlv("5F34"));
		out.setKernelData(piccdata);
		LogUtil.si(getClass(), "OutcomeParameterFun>>>>"+mOutcomeParameterSet.CVM);
		LogUtil.si(getClass(), "ui_code>>>>"+ui_code);
		out.setCvmCode(mOutcomeParameterSet.CVM);
		Intent intent = out.getIntent();
		intent.putExtra("ui_code", ui_code);
		intent.putExtra("errCode", KernelApp.getKernelApp().getStatus());
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onTransactionResult, Integer.valueOf(PBOCTransactionResult.DECLINED),intent);
		LogUtil.si(getClass(), "Status>>>>"+mOutcomeParameterSet.Status);
		ContactlessLedDisplay.EventNameProcessingError();
		return 0;
	}
	
	/**
	 * Number is the byte count taken from DF03. The bytes come from SpFunctions and go back as
	 * plain hex, not wrapped in TLV, using posByteArray.len bytes.
	 */
	public String RequestUnpredicatableNumber(int Number){
		
		PosByteArray posByteArray = new SpFunctions().getRandom(Number);
		return BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
	}
	
	/**
	 * card is the DF09 text and is only logged. The reply is a DF0A TLV carrying the eight-byte
	 * block built below.
	 */
	public String CvmOnlinePin(String card){
		LogUtil.si(getClass(), "Card"+card);
		//返回全零PIN block
		byte[] pinblk = new byte[8];
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		mBerTlvBuilder.addBytes(new BerTag(HexUtil.parseHex("DF0A")),pinblk);
		byte[] mBuilder = mBerTlvBuilder.buildArray();
		return BCDHelper.bcdToString(mBuilder, 0, mBuilder.length);
	}
	
	/**
	 * Sends one APDU through the contactless reader and packs the card's answer for the kernel,
	 * with the response data in DF06 and the status word in DF07. Any exception is treated as
	 * return code -1.
	 */
	public String TransmitApduKernel(byte[] apdu){
		//将核心的apdu发送给卡片
		PosByteArray rep = new PosByteArray();
		PosByteArray sw = new PosByteArray();
		int ret = 0;
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		try{
			PosCardReaderManager manage = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext);
			PosPiccCardReader mPiccCardReader = manage.getPiccCardReader();
			ret = mPiccCardReader.transmitApdu(apdu, rep, sw);
		}catch(Exception e){
			e.printStackTrace();
			ret = -1;
		}
		
		// A return of -1 or 0xf443 counts as a failed link. The kernel-restart flag is raised for
		// KernelStart and DisplayTransReport, and the kernel gets only DF05 with the value 01.
		if(ret == -1 || ret == 0xf443){
			//通讯失败，标记重启核心
			mKernelCommand.setKernelRestart(true);
			
			mBerTlvBuilder.addHex(new BerTag(HexUtil.parseHex("DF05")),"01");
			byte[] mBuilder = mBerTlvBuilder.buildArray();
			LogUtil.si(getClass(), "TransmitApduKernel:"+BCDHelper.bcdToString(mBuilder, 0, mBuilder.length));
			
           return BCDHelper.bcdToString(mBuilder, 0, mBuilder.length);
		}
		// Response data is added only when the call succeeded and produced bytes.
		if(ret >= 0 && rep.len>0){
			mBerTlvBuilder.addBytes(new BerTag(HexUtil.parseHex("DF06")), rep.buffer);
		}
		if(sw.len>0){
			mBerTlvBuilder.addBytes(new BerTag(HexUtil.parseHex("DF07")), sw.buffer);
			// When the first status byte is neither 0x90 nor 0, a two-byte zero DF06 is appended
			// after DF07. For example, status 6A82 gives DF07 6A82 followed by DF06 0000.
			if(sw.buffer[0] != (byte)0x90 && sw.buffer[0] != 0 ){
				mBerTlvBuilder.addBytes(new BerTag(HexUtil.parseHex("DF06")), new byte[2]);
			}
		}
		byte[] mBuilder = mBerTlvBuilder.buildArray();
		if(LogUtil.ifShowLog)LogUtil.si(getClass(),"TransmitApduKernel:"+BCDHelper.bcdToString(mBuilder, 0, mBuilder.length));
		return BCDHelper.bcdToString(mBuilder, 0, mBuilder.length);
	}
	
	/**
	 * Maps the status byte, the second byte of DF01, to an English message that is only written to
	 * the log. Codes outside 0x00 to 0x0D leave the message empty. A DF01 value shorter than two
	 * bytes throws.
	 */
	public void DisplayUirdMsg(BerTlvs mParser){
		
		final byte UIM_STATUS_READ_CARD_SUCCESS = 0x00;
		final byte UIM_STATUS_FDDA_SUCCESS = 0x01;
		final byte UIM_STATUS_SDA_SUCCESS = 0x02;
		final byte UIM_STATUS_FDDA_FAILURE = 0x03;
		final byte UIM_STATUS_SDA_FAILURE = 0x04;
		final byte UIM_STATUS_APPLICATION_EXPIRED = 0x05;
		final byte UIM_STATUS_PAN_EXCEPTION = 0x06;
		final byte UIM_STATUS_QPBOC_EXPIRED_ONLINE = 0x07;
		final byte UIM_STATUS_SELECT_NEXT = 0x08;
		final byte UIM_STATUS_UNKNOWN_RESULT = 0x09;
		final byte UIM_STATUS_NO_COMPLETED = 0x0A;
		final byte UIM_STATUS_TRANS_COMPLETED_ERROR = 0x0B;
		final byte UIM_STATUS_NO_FINANCIAL_COMPLETED = 0x0C;
		final byte UIM_STATUS_NO_FINANCIAL_TERMINATE = 0x0D;
		
		final String TAG_USER_INTERFACE_MESSAGE = "DF01 ";
		String userMessage  = "";
		byte MessageIdentifier = 0;
		byte Status = 0;
		
		BerTlv mUserMessage = mParser.find(new BerTag(HexUtil.parseHex(TAG_USER_INTERFACE_MESSAGE)));
		if(mUserMessage!=null){//界面显示
			byte[] bMessage = mUserMessage.getBytesValue();
			MessageIdentifier = bMessage[0];
			Status = bMessage[1];
			
		}
		Log.d("KernelFun","MessageIdentifier:"+MessageIdentifier);
		Log.d("KernelFun","Status:"+Status);
		switch (Status) {
		case UIM_STATUS_READ_CARD_SUCCESS://读卡成功
			userMessage = "Read Card Success,Please Remove Card.";
			break;
		case UIM_STATUS_FDDA_SUCCESS://FDDA Success
			userMessage = "fDDA Success.";
			break;
		case UIM_STATUS_SDA_SUCCESS://SDA Success
			userMessage = "SDA Success.";
			break;
		case UIM_STATUS_FDDA_FAILURE://FDDA Failure
			userMessage = "fDDA Failure.";
			break;
		case UIM_STATUS_SDA_FAILURE://SDA Failure
			userMessage = "SDA Failure.";
			break;
		case UIM_STATUS_APPLICATION_EXPIRED://Application Expired
			userMessage = "Application Expired.";
			break;
		case UIM_STATUS_PAN_EXCEPTION://PAN on the Exception File
			userMessage = "PAN on the Exception File";
			break;
		case UIM_STATUS_QPBOC_EXPIRED_ONLINE://qPBoC Expired And Go to Online
			userMessage = "Application Expired And Go To Online.";
			break;
		case UIM_STATUS_SELECT_NEXT://SelectNext
			userMessage = "Select Next";
			break;
		case UIM_STATUS_UNKNOWN_RESULT://Unknown Payment Result
			userMessage = "Unknown Payment Result";
			break;
		case UIM_STATUS_NO_COMPLETED://Payment Transaction not completed
			userMessage = "Payment Transaction not completed";
			break;
		case UIM_STATUS_TRANS_COMPLETED_ERROR://Transaction Completed on Error
			userMessage = "Transaction Completed on Error.";
			break;
		case UIM_STATUS_NO_FINANCIAL_COMPLETED://No Financial Completed
			userMessage = "No Financial Completed.";
			break;
		case UIM_STATUS_NO_FINANCIAL_TERMINATE://No Financial Terminate
			userMessage = "No Financial Terminate.";
			break;
		}
		Log.d("KernelFun","userMessage:"+userMessage);
	}
	
	/**
	 * Answers the kernel's authorisation request. Unless the RuPay kernel or contactless script
	 * update is on, it replies DF0B023030 at once. Otherwise it sends the card data and field 55
	 * to the app through onAARequestOnlineProcess, then blocks until setContactlessOnlineResult or
	 * stopContactlessTrans answers.
	 */
	public String TransactionAuthRequset(byte[] data){
		
		String str = "DF0B023030";
		
		if(mKernelCommand.getKernelType().equals(KernelType.RupayKernel) || Property.getInstance().isSupportContactlessUpdateScript()){
			OutputQPBOCResult out = null;
			KernelDataRecord mDataRecord = new KernelDataRecord(); 
			out = new OutputQPBOCResult(new Intent());
			mDataRecord.setPiccDataRecord(data, null);
			BerTlvParser mParser = new BerTlvParser();
			BerTlvs  mBerTlvs = mParser.parse(data);
			LogUtil.i(getClass(),"data length:"+data.length);
			LogUtil.i(getClass(),"data:"+BCDHelper.bcdToString(data, 0, data.length));
			// 9F72 must be present here. Unlike DisplayTransReport there is no default, so a
			// missing tag throws.
			OutcomeParameterSet mOutcomeParameterSet = new OutcomeParameterSet(mBerTlvs.find(new BerTag(HexUtil.parseHex("9F72"))).getBytesValue());
			LogUtil.si(getClass(),"OutcomeParameterSet:"+mOutcomeParameterSet.toString());
			KernelApp.getKernelApp().setPiccData(mDataRecord);
			// Track 2 is read from 57 only; the Amex DF03 choice made in getTr2 does not apply
			// here.
			String tr2_ = AppUtil.removeTailF(mDataRecord.getDataTlv("57"));
			LogUtil.si(getClass(),"tr2_ = "+tr2_);
			if(tr2_ != null){
				int dIndex = tr2_.indexOf("D");
				String cardNum = tr2_.substring(0, dIndex);
				out.setPAN(cardNum);
				out.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
				out.setTrack(tr2_);
				out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
			}
			LogUtil.si(getClass(), "OutcomeParameterFun>>>>"+mOutcomeParameterSet.CVM);
			out.setCvmCode(mOutcomeParameterSet.CVM);
			out.setCardSeqNum(mDataRecord.getDataTlv("5F34"));
			out.setKernelData(data);
			setF55_BILL(mDataRecord);
			out.set55Field(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));
			// The queue is cleared before the app is notified. A result from an earlier
			// transaction therefore cannot answer this one, while a reply to this notification
			// arrives after the clear.
			InpHandleQueue.clear();
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, out.getIntent());
			InputPBOCOnlineData mPBOCOnlineData = null;
			// Reset so that a stop request made before this wait does not end it.
			TransRestart = false;
			try {
				do{
					mPBOCOnlineData = InpHandleQueue.poll(1, TimeUnit.SECONDS);
					if(mPBOCOnlineData !=null){
						LogUtil.si(getClass(), "Get contactless Online Data");
						LogUtil.si(getClass(), "ResponseCode:"+mPBOCOnlineData.getResponseCode());
						LogUtil.si(getClass(), "AuthCode:"+mPBOCOnlineData.getAuthCode());
						LogUtil.si(getClass(), "ICData:"+mPBOCOnlineData.getICData());
						BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
						// DF0B gets 3030 only when the response code is "00"; any other code, or
						// none, gives 3035. DF0C and DF0E are added only when present, each
						// converted to bytes by StrToBCD.
						if(mPBOCOnlineData.getResponseCode()!=null){
							if(mPBOCOnlineData.getResponseCode().equals("00")){
								mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("DF0B")),BCDHelper.StrToBCD("3030")));
							}else{
								mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("DF0B")),BCDHelper.StrToBCD("3035")));
							}
						}else{
							mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("DF0B")),BCDHelper.StrToBCD("3035")));
						}
						
						if(mPBOCOnlineData.getAuthCode()!=null){
							mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("DF0C")),BCDHelper.StrToBCD(mPBOCOnlineData.getAuthCode())));
						}
						
						if(mPBOCOnlineData.getICData()!=null){
							mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("DF0E")),BCDHelper.StrToBCD(mPBOCOnlineData.getICData())));
						}
						
							
						byte[] build = mBerTlvBuilder.buildArray();
						LogUtil.si(getClass(), "TransactionAuthRequset return:"+BCDHelper.bcdToString(build, 0, build.length));
						return BCDHelper.bcdToString(build, 0, build.length);
					}
					else if(TransRestart){
						TransRestart = false;
						return "DF0B023035";
					}
				}while(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return str;
		}
		return str;
	}
	
	/**
	 * Holds the output of the last setF55_BILL call and is null until the first build.
	 * OutcomeParameterFun and TransactionAuthRequset read it right after calling setF55_BILL, so
	 * it is per-instance state between those two steps.
	 */
	FieldInfo field55 = null ;
	/**
	 * Copies selected EMV tags from the record into field 55 TLV bytes in a fixed order. Absent
	 * tags are skipped unless a default is filled in. The result goes to field55, and the method
	 * always returns 0.
	 */
	public int setF55_BILL(KernelDataRecord record) {
		LogUtil.si(getClass(), "setF55_BILL...");
		// f55Capacity gives each of its 28 tags 16 bytes plus the value length, so it is never
		// below 448 and always exceeds the 256 floor.
		byte[] buffer = new byte[Math.max(256, f55Capacity(record))];
		byte[] Field55 = null;
		byte[] DataOut = null;
		byte[] IAD = null;
		int ret = 0 ;
		int offset = 0 ;
		byte[] appCryp = new byte[8];
		appCryp = record.EmvGetTlvData("9F26");
		if (appCryp != null) {
			LogUtil.si(getClass(), "0x9F26[appCryp]:"+BCDHelper.hex2DebugHexString(appCryp, appCryp.length));
			// Some tags pass a fixed length to TLVAppend, 8 here, while 5F34 and 9F10 pass their
			// own value length.
			offset = AppUtil.TLVAppend((short) 0x9F26, appCryp, 0, buffer, offset, 8);
		}
		byte[] csn1 = record.EmvGetTlvData("5F34");
		if (csn1 != null) {
			LogUtil.siicdata(getClass(), "0x5F34[csn1]:"+BCDHelper.hex2DebugHexString(csn1, csn1.length));
			offset = AppUtil.TLVAppend((short) 0x5F34, csn1, 0, buffer, offset, csn1.length);
		}
		IAD = record.EmvGetTlvData("9F10");
		if (IAD != null) {
			LogUtil.si(getClass(), "0x9F10[IAD]:"+BCDHelper.bcdToString(IAD, 0, IAD.length));
			offset = AppUtil.TLVAppend((short) 0x9F10, IAD, 0, buffer, offset, IAD.length);
		}
		byte[] CID = record.EmvGetTlvData("9F27");
		if (CID != null) {
			LogUtil.si(getClass(), "1>>>>0x9F27[CID]:"+BCDHelper.bcdToString(CID, 0, CID.length));
			offset = AppUtil.TLVAppend((short) 0x9F27, CID, 0, buffer, offset, 1);
		} else {
			if(IAD != null){
				CID = new byte[1];
				// When 9F27 is absent it is derived from byte 4 of 9F10 by transCID, which needs
				// an IAD of at least five bytes. For example, a byte 4 of 0x10 gives 0x40.
				CID[0] = transCID(IAD[4]);
				LogUtil.si(getClass(), "2>>>>0x9F27[CID]:"+BCDHelper.bcdToString(CID, 0, CID.length));
				offset = AppUtil.TLVAppend((short) 0x9F27, CID, 0, buffer, offset, 1);
			}
		}
		byte[] unpredNum = record.EmvGetTlvData("9F37");
		if (unpredNum != null) {
			LogUtil.si(getClass(), "0x9F37[unpredNum]:"+BCDHelper.bcdToString(unpredNum, 0, unpredNum.length));
			// 9F37, 9F36, 95, 9A, 9C, 9F02, 5F2A, 82, 9F1A, 9F03 and 9F33 each pass a fixed
			// length: 4, 2, 5, 3, 1, 6, 2, 2, 2, 6 and 3.
			offset = AppUtil.TLVAppend((short) 0x9F37, unpredNum, 0, buffer, offset, 4);
		}
		byte[] ATC = new byte[2];
		ATC = record.EmvGetTlvData("9F36");
		if (ATC != null) {
			LogUtil.si(getClass(), "0x9F36[ATC]:"+BCDHelper.bcdToString(ATC, 0, ATC.length));
			offset = AppUtil.TLVAppend((short) 0x9F36, ATC, 0, buffer, offset, 2);
		}
		
		byte[] TVR = record.EmvGetTlvData("95");
		if (TVR != null) {
			LogUtil.si(getClass(), "0x95[TVR]:"+BCDHelper.bcdToString(TVR, 0, TVR.length));
			offset = AppUtil.TLVAppend((short) 0x95, TVR, 0, buffer, offset, 5);
		}
		byte[] transDate = record.EmvGetTlvData("9A");
		if (transDate != null) {
			LogUtil.si(getClass(), "0x9A[transDate]: "+BCDHelper.hex2DebugHexString(transDate, transDate.length));
			offset = AppUtil.TLVAppend((short) 0x9A, transDate, 0, buffer,
					offset, 3);
		}
		byte[] transType = record.EmvGetTlvData("9C");
		if (transType != null) {
			LogUtil.si(getClass(), "0x9C[transType]:"+BCDHelper.bcdToString(transType, 0, transType.length));
			offset = AppUtil.TLVAppend((short) 0x9C, transType, 0, buffer, offset, 1);
		}
		byte[] transAmount = record.EmvGetTlvData("9F02");
		// A missing 9F02 is not written to field 55; only a 9F02 present in the record is
		// appended.
		if (transAmount == null) {
			LogUtil.si(getClass(), "0x9F02 is null");
			transAmount = "000000".getBytes();
		}
		else{
			LogUtil.si(getClass(), "0x9F02[transAmount]:"+BCDHelper.bcdToString(transAmount, 0, transAmount.length));
			offset = AppUtil.TLVAppend((short) 0x9F02, transAmount, 0, buffer, offset, 6);
		}
		
		byte[] currencyCode = record.EmvGetTlvData("5F2A");
		if (currencyCode != null) {
			LogUtil.si(getClass(), "0x5F2A[currencyCode]:"+BCDHelper.bcdToString(currencyCode, 0, currencyCode.length));
			offset = AppUtil.TLVAppend((short) 0x5F2A, currencyCode, 0, buffer,offset, 2);
		}
		byte[] appInter = record.EmvGetTlvData("82");
		if (appInter != null) {
			LogUtil.si(getClass(), "0x82[appInter]:"+BCDHelper.bcdToString(appInter, 0, appInter.length));
			offset = AppUtil.TLVAppend((short) 0x82, appInter, 0, buffer, offset, 2);
		}
		byte[] terCounCode = record.EmvGetTlvData("9F1A");
		if (terCounCode != null) {
			LogUtil.si(getClass(), "0x9F1A[terCounCode]:"+BCDHelper.bcdToString(terCounCode, 0, terCounCode.length));
			offset = AppUtil.TLVAppend((short) 0x9F1A, terCounCode, 0, buffer, offset, 2);
		}
		byte[] amountOther = record.EmvGetTlvData("9F03");
		// 9F03 is always written; six zero bytes are used when the record lacks it.
		if (amountOther == null) {
			amountOther = new byte[6];
		}
		LogUtil.si(getClass(), "0x9F03[amountOther]:"+BCDHelper.bcdToString(amountOther, 0, amountOther.length));
		offset = AppUtil.TLVAppend((short) 0x9F03, amountOther, 0, buffer, offset, 6);
		
		byte[] terCapab = new byte[3];
		terCapab = record.EmvGetTlvData("9F33");
		if (terCapab != null) {
			LogUtil.si(getClass(), "0x9F33[terCapab]:"+BCDHelper.bcdToString(terCapab, 0, terCapab.length));
			offset = AppUtil.TLVAppend((short) 0x9F33, terCapab, 0, buffer, offset, 3);
		}
		
		// The tag set depends on the current transaction's EC-business flag. That branch adds 9F74
		// and always writes 8A. The other branch adds 91, 71, 72 and DF31 and writes a three-byte
		// zero 9F34 when it is missing.
		if(GlobalTransData.getInstance().mCurrTran.isbEcBusiness()){
			LogUtil.si(getClass(), "获取电子现金快速支付TAG");
			LogUtil.si(getClass(), "Get the electronic cash to quickly pay the TAG");
			DataOut = record.EmvGetTlvData("9F1E");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F1E[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F1E, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("84");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x84[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x84, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F09");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F09[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F09, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F41");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F41[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F41, DataOut, 0, buffer, offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F34");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F34[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F34, DataOut, 0, buffer, offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F35");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F35[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend( (short)0x9F35, DataOut, 0, buffer, offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F74");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F74[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F74, DataOut, 0, buffer, offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F63");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F63[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F63, DataOut, 0, buffer,offset, DataOut.length);			}
			
			byte[] authResCode = record.EmvGetTlvData("8A");
			if (authResCode != null) {		//响应码
				LogUtil.si(getClass(), "0x8A[authResCode]:"+BCDHelper.bcdToString(authResCode, 0, authResCode.length));
				offset = AppUtil.TLVAppend((short) 0x8A, authResCode, 0, buffer,offset, 2);
			}else{
				// Without 8A, the two ASCII bytes of "Y1" are written.
				offset = AppUtil.TLVAppend((short) 0x8A, "Y1".getBytes(), 0, buffer,offset, 2);
			}
			
		}else{
			
			DataOut = record.EmvGetTlvData("9F34");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F34[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F34, DataOut, 0, buffer, offset, DataOut.length);			}
			else{
				offset = AppUtil.TLVAppend((short) 0x9F34, new byte[3], 0, buffer, offset, 3);
			}
			DataOut = record.EmvGetTlvData("9F35");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F35[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F35, DataOut, 0, buffer, offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F1E");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F1E[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F1E, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("84");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x84[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x84, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F09");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F09[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F09, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("9F41");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F41[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F41, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("91");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x91[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x91, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("71");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x71[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x71, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("72");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x72[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x72, DataOut, 0, buffer,offset, DataOut.length);			}
			
			DataOut = record.EmvGetTlvData("DF31");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0xDF31[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0xDF31, DataOut, 0, buffer,offset, DataOut.length);			}

			
			DataOut = record.EmvGetTlvData("9F63");
			if (DataOut != null) {
				LogUtil.si(getClass(), "0x9F63[DataOut]:"+BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				offset = AppUtil.TLVAppend((short) 0x9F63, DataOut, 0, buffer,offset, DataOut.length);			}

		}
		// Only the offset bytes actually written are copied out. parseF55 then logs each TLV
		// before the result is stored.
		Field55 = new byte[offset];
		System.arraycopy(buffer, 0, Field55, 0, Field55.length);
		LogUtil.si(getClass(), "Field55: "+BCDHelper.hex2DebugHexString(Field55, Field55.length));
		parseF55(Field55);
		field55 = new FieldInfo();
		field55.isSet = true;
		field55.content = Field55;
		field55.contentLen = Field55.length;
		return ret;
	}
	
	/**
	 * Adds 16 bytes for each listed tag plus the length of each value present. For example, a
	 * record holding only a 2-byte 82 and an 8-byte 9F26 gives 28 times 16 plus 10, which is 458.
	 */
	private int f55Capacity(KernelDataRecord mPosEmv) {
		final String[] tags = {"9F26", "5F34", "9F10", "9F27", "9F37", "9F36", "95", "9A", "9C",
				"9F02", "5F2A", "82", "9F1A", "9F03", "9F33", "9F1E", "84", "9F09", "9F41",
				"9F34", "9F35", "9F74", "9F63", "8A", "91", "71", "72", "DF31"};
		int size = 0;
		for (String tag : tags) {
			byte[] value = mPosEmv.EmvGetTlvData(tag);
			size += 16 + (value != null ? value.length : 0);
		}
		return size;
	}
	
	/**
	 * Walks the TLVs only to log them, and always returns 0. As used here, TLVParse returns the
	 * tag, the value offset and the value length. The walk stops when parsing fails and returns
	 * early when a value would run past the end.
	 */
	public int parseF55(byte[] F55_Field) {
		short[] tagInfo = null;
		byte[] buffer = null;
		LogUtil.si(getClass(), "parseF55 ..");
		LogUtil.si(getClass(), "F55 len = " + F55_Field.length);
		for (int i = 0; i < F55_Field.length;) {

			tagInfo = AppUtil.TLVParse(F55_Field, i);
			if (tagInfo == null || tagInfo.length != 3)
				break;

			// For example, a value at offset 20 with length 10 in a 25-byte field would end at 30,
			// past 25, so the walk returns.
			if (F55_Field.length < tagInfo[1] + tagInfo[2])
				return 0;

			i = tagInfo[1];
			int m = tagInfo[2];
			buffer = new byte[m];
			System.arraycopy(F55_Field, i, buffer, 0, m);
			LogUtil.si(QPbocActivity.class,
					"TLVParse ["
							+ StringUtil.toHexString(
									AppUtil.shortToByte2(tagInfo[0]), false)
							+ "]" + "[" + tagInfo[2] + "]["
							+ StringUtil.toHexString(buffer) + "]");
			// The next TLV starts right after this value.
			i = tagInfo[1] + tagInfo[2];
		}
		return 0;
	}
	
	/**
	 * Maps bits 5 and 4 of the given byte (mask 0x30) to one of four values: 0 gives 0x00, 1 gives
	 * 0x40, 2 gives 0x80 and 3 gives 0x20. For example, 0x35 masks to 0x30, shifts to 3 and gives
	 * 0x20; the other bits are ignored.
	 */
	public byte transCID(byte cidByte) {
		byte cid = (byte) ((cidByte & 0x30) >> 4);
		byte retcid = 0;
		switch (cid) {
		case 0:
			retcid = 0;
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
		}
		return retcid;
	}
}
