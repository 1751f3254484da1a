/*
 * Runs card search and the first step of card-based payment processing on a POS terminal.
 * SendMagCardInitCmd resets the EMV device, registers the static mEmvEventListener and starts
 * detection through either a separate CardReader or PosEmvCoreManager. When M1 cards are wanted
 * and no CardReader exists, the searchCardM1 polling thread is used instead. Detection ends in a
 * magnetic stripe, contact chip, contactless or M1 branch; each unregisters the listener, records
 * a numeric card type in the shared GlobalTransData and reports through PbocCallbackHandler.
 * Contactless cards go on into dealWithPiccEvent, which either starts the kernel run or uses
 * QPbocActivity's flow, and contact cards are passed to PbocAppActivity's handler.
 * transmitApduToCard and EmvGetData exchange raw APDUs with the card.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.define.ApduResult;
import com.tormerix.define.ConstParam;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.services.CardReader;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.bw.jni.ContactlessLedDisplay;
import com.bw.jni.KernelApp;
import com.bw.jni.entity.StartKernel;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to be used through getInstance. The static fields, not the instance, hold the device
 * manager, card reader and search flags, so every instance shares them.
 */
public class comService {

	/**
	 * @ClassName: comService
	 * @Function: 处理检测卡类型，银行卡交易，银联交易
	 * 
	 */
	String cardNum = "";
	// 单例：
	private static volatile comService instance = null;
	
	/**
	 * EMV device manager shared by the listener, the search thread and the setup methods.
	 * releaseDev and initBeforeEmv set it to null after releasing the device, so code that starts
	 * a new detection fetches it again with PosEmvCoreManager.getDefault().
	 */
	private static PosEmvCoreManager mPosEmv = null;
	/**
	 * Shared transaction state, assigned in getInstance. The listener and dealWithPiccEvent read
	 * and write CardType and mCurrTran on it.
	 */
	private static GlobalTransData mApp = null;
	/**
	 * Fetched once when the class loads. The contact-chip paths post message 1 to this activity's
	 * handler.
	 */
	private static PbocAppActivity pboc = PbocAppActivity.getInstance(); // 取app对象
	/**
	 * Runs the non-kernel contactless flows in dealWithPiccEvent. getInstance gives it mApp.
	 */
	private static QPbocActivity qpboc = QPbocActivity.getInstance(); // 取app对象
	/**
	 * Guards onCardDetected so that only an event arriving while this is false is acted on. The
	 * listener sets it to true, and nothing in this class sets it back.
	 */
	public static boolean ListenerLock = false;
	/**
	 * Detection options for EmvDevDetectExt. searchCardM1 puts the picccard-mode key here before
	 * its thread starts.
	 */
	JSONObject json=new JSONObject();
	/**
	 * Polled once per loop by the searchCardM1 thread. SendMagCardInitCmd clears it before each
	 * search so that an earlier stop does not end a new one.
	 */
	public static boolean isStop = false;
	/**
	 * Last EmvDevDetectExt result, written by the searchCardM1 thread.
	 */
	int ret = 0;
	/**
	 * Device bit mask built in SendMagCardInitCmd: 4 for magnetic stripe, 1 for chip, 2 for
	 * contactless. For example, stripe plus chip gives 5.
	 */
	int DevMode = 0;
	/**
	 * Created by the constructor only when Property reports a card reader. Every
	 * isCardReaderExist() branch in this class uses it without a null check, except releaseDev.
	 */
	public static CardReader cardReader = null;

	/**
	 * 提供外部获取comService实例对象
	 * 
	 * @return
	 */
	public static comService getInstance() {
		// Double-checked locking: the volatile field lets the first check skip the lock once an
		// instance exists. The second check stops two threads that both passed the first check
		// from each building one.
		if (instance == null) {
			synchronized (comService.class) {
				if (instance == null) {
					LogUtil.si(comService.class, "实例化comService");
					LogUtil.si(comService.class, "Instantiation comService");
					// mApp is set before qpboc.setPosApplication receives it, and the kernel is
					// started only on the call that creates the instance.
					mApp = GlobalTransData.getInstance();
					instance = new comService();
					qpboc.setPosApplication(mApp);
					KernelApp.getKernelApp().start();
					LogUtil.si(comService.class, "获取comService");
					LogUtil.si(comService.class, "Get the comService");
				}
			}
		}
		LogUtil.si(comService.class, "初始化comService完成");
		LogUtil.si(comService.class, "Initial comService completion");
		return instance;
	}

	/**
	 * Public, so extra instances can still be built. Because cardReader is static, each
	 * construction with a reader present replaces the reader used by every instance and by the
	 * listener.
	 */
	public comService() {
		if (Property.getInstance().isCardReaderExist()) {
			LogUtil.si(this.getClass(), "进入设备检测----走新的单卡流程");
			LogUtil.si(this.getClass(), "Entering device detection----New single-card process");
			cardReader = new CardReader();
		}

	}

	/**
	 * Receives detection and error events from PosEmvCoreManager or from CardReader.detect. It is
	 * static, so the same listener object is registered and unregistered by every search path.
	 */
	private static PosEmvCoreManager.EventListener mEmvEventListener = new PosEmvCoreManager.EventListener() {

		@Override
		public void onCardDetected(PosEmvCoreManager emvMgr, int what) {
			LogUtil.si(getClass(), "onCardDetected = " + what);
			// 关闭灯效
			ContactlessLedDisplay.closeAll();
			// The LEDs are closed for every event, but the switch runs only while ListenerLock is
			// false.
			if (!ListenerLock) {
				ListenerLock = true;
				switch (what) {
				// Magnetic stripe: each track comes from the CardReader when one exists, otherwise
				// from mPosEmv. A null track leaves its track_s slot null and its hasTracks flag
				// false.
				case 0x04: {
					LogUtil.si(getClass(), "检测到磁条卡");
					LogUtil.si(getClass(), "Detect the magnetic stripe card");
					DataVerify.getInstance().verifyMag();
					mApp.CardType = 258;

					boolean[] track_boolean = new boolean[3];
					Intent intent = new Intent();
					OutputMagCardInfo mag = new OutputMagCardInfo(intent);
					String track_s[] = new String[3];
					track_boolean[0] = false;
					track_boolean[1] = false;
					track_boolean[2] = false;
					byte ptrStrip1[] = null;
					LogUtil.si(getClass(), "处理一磁道数据");
					LogUtil.si(getClass(), "Processing track1 data");
					if(Property.getInstance().isCardReaderExist()){
						ptrStrip1 = cardReader.getMagData(1);
					}else{
						ptrStrip1 = mPosEmv.EmvReadMagData(1);	
					}
					
					if (ptrStrip1 != null) {

						track_s[0] = new String(ptrStrip1);

						track_boolean[0] = true;
						LogUtil.si(getClass(), "一磁道数据长度为：" + ptrStrip1.length);
						LogUtil.si(getClass(), "Track1 data length is：" + ptrStrip1.length);
					}

					LogUtil.si(getClass(), "处理二磁道数据");
					LogUtil.si(getClass(), "Processing track2 data");
					byte ptrStrip2[] =null;
					if(Property.getInstance().isCardReaderExist()){
						ptrStrip2 = cardReader.getMagData(2);
					}else{
						ptrStrip2 = mPosEmv.EmvReadMagData(2);
					}
					if (ptrStrip2 != null) {

						track_s[1] = new String(ptrStrip2);
						LogUtil.si(getClass(), "磁道数据长度为:" + ptrStrip2.length);
						LogUtil.si(getClass(), "Magnetic track data length is:" + ptrStrip2.length);
						// Track 2 alone supplies the service code, expiry date and card number.
						// The number is also stored in the current transaction.
						mag.setTrack2HexString(new String(ptrStrip2));
						mag.setServiceCode(DoCardInfoHelper.getMagCardServerCode(ptrStrip2));
						mag.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(ptrStrip2));
						track_boolean[1] = true;
						LogUtil.si(getClass(), "Comservice::track2len = " + ptrStrip2.length);

						int len = ptrStrip2.length;
						mag.setPAN(DoCardInfoHelper.GetCardNumber(ptrStrip2, len));
						LogUtil.si(getClass(), "磁条卡cardno = "
								+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						LogUtil.si(getClass(), "Magnetic stripe card cardno = "
								+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						LogUtil.si(getClass(), "磁条卡maskcardno = "
								+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						LogUtil.si(getClass(),
								"Magnetic stripe card maskcardno = "
										+ DoCardInfoHelper.formatCardNum(
												DoCardInfoHelper.GetCardNumber(ptrStrip2, len),
												true));
						// The masked number is the same formatCardNum(..., true) value that is
						// logged above.
						mag.setMaskedPAN(DoCardInfoHelper
								.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(ptrStrip2, len));
					} else {
						track_boolean[1] = false;
					}

					byte ptrStrip3[]=null;
					if(Property.getInstance().isCardReaderExist()){
						ptrStrip3 = cardReader.getMagData(3);
					}else{
						ptrStrip3 = mPosEmv.EmvReadMagData(3);	
					}
					
					if (ptrStrip3 != null) {

						mag.setTrack3HexString((new String(ptrStrip3)));

						track_boolean[2] = true;

						track_s[2] = new String(ptrStrip3);
					} else {
						track_boolean[2] = false;
					}
					mag.setHasTracks(track_boolean);

					mag.setTracks(track_s);
					// The listener is removed before the result is reported, so this detection
					// does not reach it twice.
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					if(Property.getInstance().isIfSupportEmvBeep()){
						PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
					}
					
					// 258 is both the CardType stored above and the type passed to the callback,
					// and the Intent carries the track data.
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258, mag.getIntent());
					break;
				}
				// Contact chip: after 259 is reported, the PbocAppActivity handler gets message 1.
				// The return skips the trailing log line.
				case 1: { // found ICC card.
					DataVerify.getInstance().verifyIcc();

					mApp.CardType = 259;
					mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);

					LogUtil.si(this.getClass(), "icc");

					PosEmvCoreManager.getDefault().unregisterListener(this);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 259, null);
					PbocCallbackHandler.getInstence().notifyResult(2);
					pboc.getHandler().sendEmptyMessage(1);
					return;
				}
				// Contactless: the detection is reported first, then dealWithPiccEvent runs on
				// this callback's thread. Any exception from it, such as a non-numeric amount in
				// Long.parseLong, becomes an onError with state PBOC and code 170, plus the LED
				// error event.
				case 2: {

					ContactlessLedDisplay.EventNameProcessing();

					DataVerify.getInstance().verifyPicc();

					mApp.CardType = 260;
					mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
					LogUtil.si(this.getClass(), "已检测到 PICC ");
					LogUtil.si(this.getClass(), "PICC has been detected ");

					OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());

					recard.setRFCardType(260);

					PosEmvCoreManager.getDefault().unregisterListener(this);
					PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260, recard.getIntent());
					try {
						dealWithPiccEvent();
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.si(this.getClass(), "dealWithPiccEvent检测到异常 ");
						LogUtil.si(this.getClass(), e.getMessage());
						LogUtil.si(this.getClass(), "DealWithPiccEvent detected an exception ");
						Intent showcardNo = new Intent();

						showcardNo.putExtra("state", "PBOC");
						showcardNo.putExtra("code", 170);
						ContactlessLedDisplay.EventNameProcessingError();
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, showcardNo, null);
					}

					break;
				}
				// M1 card: the serial number comes from CardReader.getM1cardinfo when a reader
				// exists, otherwise from PosCardManager.getCardInfo called with 2. Both sides
				// store and report 261.
				case 8: {
					PosCardInfo posCardInfo = new PosCardInfo();
					PosCardReaderInfo posCardReaderInfo = new PosCardReaderInfo();
					if(Property.getInstance().isCardReaderExist()){
						posCardReaderInfo = cardReader.getM1cardinfo();
						LogUtil.si(this.getClass(), "posCardInfo.mCardType = " + posCardReaderInfo.mCardType);
						mApp.CardType = 261;
						LogUtil.si(this.getClass(), "已检测到 M1 ");
						LogUtil.si(this.getClass(), "M1 has been detected ");
						OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());
						recard.setRFCardType(261);
						recard.setSERIALNO(posCardReaderInfo.mSerialNum);
						PosEmvCoreManager.getDefault().unregisterListener(this);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 261, recard.getIntent());
					}else{
						PosCardManager.getDefault().getCardInfo(2, posCardInfo);
						LogUtil.si(this.getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);
						mApp.CardType = 261;
						LogUtil.si(this.getClass(), "已检测到 M1 ");
						LogUtil.si(this.getClass(), "M1 has been detected ");
						OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());
						recard.setRFCardType(261);
						recard.setSERIALNO(posCardInfo.mSerialNum);
						PosEmvCoreManager.getDefault().unregisterListener(this);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 261,
								recard.getIntent());
					}

					break;
				}
				// Other event codes do nothing, but ListenerLock has already been set to true
				// above.
				default:
					break;
				}
			}
			LogUtil.si(this.getClass(), "unregisterListener");
		}

		// Info events are only logged.
		public void onInfo(PosEmvCoreManager emvMgr, int what, int extra) {
			LogUtil.si(getClass(), "onInfo");
		}

		@Override
		public void onError(PosEmvCoreManager emvMgr, int what, int extra) {
			LogUtil.se(getClass(), "onError = " + what);
			Intent intent = new Intent();
			switch (what) {
			case 1: {
				PosEmvCoreManager.getDefault().unregisterListener(this);
				mApp.CardType = 257;
				intent.putExtra("state", "card_search");
				intent.putExtra("code", -8);
				LogUtil.se(this.getClass(), "PosEmvErrCode.EMV_TIME_OUT");
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
				break;
			}

			case 2: {
				PosEmvCoreManager.getDefault().unregisterListener(this);
				mApp.CardType = 257;
				intent.putExtra("state", "card_search");
				intent.putExtra("code", 170);
				LogUtil.se(this.getClass(), "PosEmvErrCode.EXCEPTION_ERR");
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
				break;
			}
			case 83: {
				PosEmvCoreManager.getDefault().unregisterListener(this);
				mApp.CardType = 257;
				intent.putExtra("state", "card_search");
				intent.putExtra("code", 83);
				LogUtil.se(this.getClass(), "PosEmvErrCode.MUTIL_INSERTED_PICC");
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
				break;
			}
			default:

				PosEmvCoreManager.getDefault().unregisterListener(this);
				mApp.CardType = 257;
				intent.putExtra("state", "card_search");
				intent.putExtra("code", 170);
				LogUtil.se(this.getClass(), "PosEmvErrCode.EXCEPTION_ERR");
				PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);

				break;
			}
			LogUtil.si(this.getClass(), "unregisterListener");
		}
	};

	/**
	 * Starts a card search and returns the detection start result, or 0 when the M1 polling thread
	 * is used instead. The device is released and re-initialised first. Kernel parameters are
	 * loaded from the current amounts only when oversea cards are supported. The listener is
	 * registered before any detection call.
	 */
	public int SendMagCardInitCmd() {
		LogUtil.si(this.getClass(), "SendMagCardInitCmd>>>");
		releaseDev();
		if (mPosEmv == null) {
			mPosEmv = PosEmvCoreManager.getDefault();
		}
		mPosEmv.EmvEnvInit();

		if (Property.getInstance().isIfSupportOverseaCards()) {
			LogUtil.si(this.getClass(), "initparams>>>");
			StartKernel startKernel = new StartKernel(mApp.mCurrTran.getAmt(), mApp.mCurrTran.getOtherAmt());
			startKernel.openLog(LogUtil.ifShowLog);
			KernelApp.getKernelApp().initParams(startKernel);
		}
		LogUtil.si(this.getClass(), "registerListener");
		PosEmvCoreManager.getDefault().registerListener(mEmvEventListener);

		LogUtil.si(this.getClass(), "进入设备检测----寻卡");
		LogUtil.si(this.getClass(), "Entering device detection----Find card");
		DevMode = 0;
		if(Property.getInstance().isCardReaderExist()){
			// Runs before the setMag, setIcc, setPicc and setM1 calls below, so the reader's
			// selections are reset on each search.
			cardReader.resetCards();
		}
		// 设置设备
		if (mApp.mCurrTran.getCardDevice().isMagCardUsed()) {
			LogUtil.si(this.getClass(), "isMagCardUsed");
			if(Property.getInstance().isCardReaderExist()){
				cardReader.setMag(true);
			}else{
				DevMode |= 4;
			}
		}

		if (mApp.mCurrTran.getCardDevice().isICCardUsed()) {
			LogUtil.si(this.getClass(), "isICCardUsed");
			if(Property.getInstance().isCardReaderExist()){
				cardReader.setIcc(true);
			}else{
				DevMode |= 1;
			}
			
		}
		if (mApp.mCurrTran.getCardDevice().isRFCardUsed()) {
			LogUtil.si(this.getClass(), "isRFCardUsed");
			if(Property.getInstance().isCardReaderExist()){
				cardReader.setPicc(true);
			}else{
				DevMode |= 2;
			}
		}

		// SearchCardTimeout is multiplied by 1000 for EmvDevDetect and searchCardM1 (30 gives
		// 30000), while CardReader.setTimeout gets the unscaled value.
		int timeout = (GlobalTransData.getInstance().SearchCardTimeout) * 1000;
		if(Property.getInstance().isCardReaderExist()){
			cardReader.setTimeout(GlobalTransData.getInstance().SearchCardTimeout);
		}
		isStop = false;

		// Without a card reader, M1 search runs on its own thread and this method returns 0 at
		// once. Results then arrive only through PbocCallbackHandler.
		if (mApp.mCurrTran.getCardDevice().isM1CardUsed()) {
			if (!Property.getInstance().isCardReaderExist()) {
				searchCardM1(timeout);
				return 0;
			} else {
				cardReader.setM1(true);
			}

		}
		int ret = 0;
		if (Property.getInstance().isCardReaderExist()) {
			LogUtil.si(this.getClass(), "走新寻卡接口");
			LogUtil.si(this.getClass(), "The new find card interface");
			ret = cardReader.detect(mEmvEventListener);
		} else {
			LogUtil.si(this.getClass(), "走老寻卡接口 DevMode = " + DevMode);
			LogUtil.si(this.getClass(), "Old find card interface DevMode = " + DevMode);
			// A nonzero start result unregisters the listener here, so the returned value is the
			// only report of that failure.
			ret = mPosEmv.EmvDevDetect(DevMode, timeout);
			if (ret != 0) {
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
			}
		}

		LogUtil.si(this.getClass(), "EmvDevDetect>>>() >>>> ret :" + ret);
		return ret;
	}

	/**
	 * Prepares for processing an already detected card. It releases any held device, fetches and
	 * initialises the EMV manager, and always loads kernel parameters from the amount and other
	 * amount. SendMagCardInitCmd does this only when oversea cards are supported.
	 */
	public void initBeforeEmv(){
		if (mPosEmv != null) {
			
			mPosEmv.EmvDevRelease();
			mPosEmv = null;
		}
		if (mPosEmv == null) {
			mPosEmv = PosEmvCoreManager.getDefault();
		}
		mPosEmv.EmvEnvInit();

		LogUtil.si(this.getClass(), "initparams>>>");
		StartKernel startKernel = new StartKernel(mApp.mCurrTran.getAmt(), mApp.mCurrTran.getOtherAmt());
		startKernel.openLog(LogUtil.ifShowLog);
		KernelApp.getKernelApp().initParams(startKernel);
		
	}
	
	/**
	 * 对单卡返回卡类型进行业务处理
	 * 
	 * @param cardType
	 */
	public void beginEmvProcess(int cardType) {
		// Resets the EMV environment and kernel parameters first. Then 260 runs the contactless
		// flow, 259 posts message 1 to the contact handler, and any other type does nothing.
		// Exceptions from dealWithPiccEvent are not caught here.
		initBeforeEmv();

		switch (cardType) {
		case 260:
			dealWithPiccEvent();
			break;
		case 259:
			pboc.getHandler().sendEmptyMessage(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Same reporting as the listener's contactless branch, but without DataVerify or LED events. A
	 * failure in dealWithPiccEvent becomes an onError with state PBOC and code 170.
	 */
	public void doPicc() {
		mApp.CardType = 260;
		mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
		LogUtil.si(this.getClass(), "已检测到 PICC ");
		LogUtil.si(this.getClass(), "PICC has been detected ");

		OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());

		recard.setRFCardType(260);

		PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
		PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260, recard.getIntent());
		try {
			dealWithPiccEvent();
		} catch (Exception e) {
			LogUtil.si(this.getClass(), "dealWithPiccEvent检测到异常 ");
			LogUtil.si(this.getClass(), "DealWithPiccEvent detected an exception ");
			Intent showcardNo = new Intent();

			showcardNo.putExtra("state", "PBOC");
			showcardNo.putExtra("code", 170);
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, showcardNo, null);
		}
	}

	/**
	 * Polls for cards on a new thread until one is handled, isStop is set, or timeout milliseconds
	 * have passed since the call. On timeout the thread stores 257, unregisters the listener and
	 * reports card_search code -8.
	 */
	public void searchCardM1(final int timeout) {
		try {
			LogUtil.si(this.getClass(), "寻M1卡");
			LogUtil.si(this.getClass(), "Find the M1 card");
			// This mode string goes with every EmvDevDetectExt call that passes json. The
			// contactless retry below passes an empty string instead.
			json.put("picccard-mode", "a,b,m");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final long beginTime = System.currentTimeMillis();
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					LogUtil.si(this.getClass(), "searchCard brgin :");
					if (AppTools.isTimeout(beginTime, timeout)) {
						LogUtil.si(this.getClass(), "searchCard brgin timeout:");
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						mApp.CardType = 257;
						Intent intent = new Intent();
						intent.putExtra("state", "card_search");
						intent.putExtra("code", -8);
						LogUtil.se(this.getClass(), "PosEmvErrCode.EXCEPTION_ERR");
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, intent);
						break;
					}

					boolean ifBreak = false;
					if (isStop) {
						LogUtil.si(this.getClass(), "退出寻卡");
						LogUtil.si(this.getClass(), "Exit for card");
						break; // 退出寻卡
					}
					LogUtil.si(this.getClass(), "EmvDevDetectExt() >>>> begin :");
					// The result picks a branch. Codes other than 2, 4 and 1 loop straight back to
					// the timeout and isStop checks without pausing.
					ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());
					LogUtil.si(this.getClass(), "EmvDevDetectExt() >>>> ret :" + ret);
					switch (ret) {
					// Result 2 starts a two-step check. The device is reset and detection repeated
					// without options, and a second 2 is handled as contactless. Otherwise it is
					// reset again and the a,b,m detection repeated, where 2 reports an M1 card as
					// 261. If both fail, the thread sleeps 100 ms and loops.
					case 2: {
						LogUtil.si(this.getClass(), "寻到M卡，准备下电寻A卡 :");
						LogUtil.si(this.getClass(), "Find an M card and prepare to find A card :");
						// releaseDev sets mPosEmv to null, so it must be fetched again before
						// EmvEnvInit.
						releaseDev();
						if (mPosEmv == null) {
							mPosEmv = PosEmvCoreManager.getDefault();
						}
						mPosEmv.EmvEnvInit();
						ret = mPosEmv.EmvDevDetectExt(DevMode, 0, "");
						LogUtil.si(this.getClass(), "EmvDevDetect() >>>> ret :" + ret);
						if (ret == 2) {
							LogUtil.si(this.getClass(), "寻A卡成功 :");
							LogUtil.si(this.getClass(), "Find A card successful :");
							mApp.CardType = 260;
							mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
							LogUtil.si(this.getClass(), "已检测到 PICC ");
							LogUtil.si(this.getClass(), "PICC has been detected ");

							OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());

							recard.setRFCardType(260);

							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 260,
									recard.getIntent());
							try {
								dealWithPiccEvent();
							} catch (Exception e) {
								LogUtil.si(this.getClass(), "dealWithPiccEvent检测到异常 ");
								LogUtil.si(this.getClass(), e.getMessage());
								LogUtil.si(this.getClass(), "DealWithPiccEvent detected an exception ");
								Intent showcardNo = new Intent();

								showcardNo.putExtra("state", "PBOC");
								showcardNo.putExtra("code", 170);
								PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, showcardNo, null);
							}
							ifBreak = true;

						} else {
							LogUtil.si(this.getClass(), "寻A卡失败 ，再寻M卡:");
							LogUtil.si(this.getClass(), "Find A card to fail, then look for M:");
							releaseDev();
							if (mPosEmv == null) {
								mPosEmv = PosEmvCoreManager.getDefault();
							}
							mPosEmv.EmvEnvInit();
							LogUtil.si(this.getClass(), "EmvDevDetectExt() >>>> begin :");
							ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());
							LogUtil.si(this.getClass(), "EmvDevDetectExt() >>>> ret :" + ret);
							if (ret == 2) {
								LogUtil.si(this.getClass(), "寻M卡成功:");
								LogUtil.si(this.getClass(), "Find M card successfully:");
								PosCardInfo posCardInfo = new PosCardInfo();
								// A getCardInfo exception is only logged, and the serial number is
								// then whatever the new PosCardInfo holds.
								try {
									PosCardManager.getDefault().getCardInfo(2, posCardInfo);
								} catch (Exception e) {
									e.printStackTrace();
								}

								LogUtil.si(this.getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);
								mApp.CardType = 261;
								LogUtil.si(this.getClass(), "已检测到 M1 ");
								LogUtil.si(this.getClass(), "M1 has been detected ");
								OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());

								recard.setRFCardType(261);
								recard.setSERIALNO(posCardInfo.mSerialNum);
								PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
								PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 261,
										recard.getIntent());
								ifBreak = true;

							} else {
								LogUtil.si(this.getClass(), "寻M卡失败，重新寻卡:");
								LogUtil.si(this.getClass(), "Failed to search for M card, find card again:");
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}

						}
						break;
					}
					// Magnetic stripe reading here uses only mPosEmv, since this thread is started
					// only when no card reader exists.
					case 4: {
						LogUtil.si(this.getClass(), "检测到磁条卡");
						LogUtil.si(this.getClass(), "Detect the magnetic stripe card");
						mApp.CardType = 258;
						ifBreak = true;
						boolean[] track_boolean = new boolean[3];
						Intent intent = new Intent();
						OutputMagCardInfo mag = new OutputMagCardInfo(intent);
						String track_s[] = new String[3];
						track_boolean[0] = false;
						track_boolean[1] = false;
						track_boolean[2] = false;
						byte ptrStrip1[] = null;
						LogUtil.si(this.getClass(), "处理一磁道数据");
						LogUtil.si(this.getClass(), "Processing track1 data");
						ptrStrip1 = mPosEmv.EmvReadMagData(1);
						if (ptrStrip1 != null) {

							track_s[0] = new String(ptrStrip1);

							track_boolean[0] = true;
							LogUtil.si(this.getClass(), "一磁道数据长度为：" + ptrStrip1.length);
							LogUtil.si(this.getClass(), "Track1 data length is：" + ptrStrip1.length);
						}

						LogUtil.si(this.getClass(), "处理二磁道数据");
						LogUtil.si(this.getClass(), "Processing track2 data");
						byte ptrStrip2[] = mPosEmv.EmvReadMagData(2);
						// Without track 2, the device is released and a 258 result with every
						// track flag false and no track strings is reported. The inner break
						// leaves the switch, and ifBreak ends the loop.
						if (ptrStrip2 == null) {
							mPosEmv.EmvDevRelease();
							track_boolean[0] = false;
							track_boolean[1] = false;
							track_boolean[2] = false;
							mag.setHasTracks(track_boolean);
							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258,
									mag.getIntent());
							ifBreak = true;
							break;
						}
						track_s[1] = new String(ptrStrip2);
						LogUtil.si(this.getClass(), "磁道数据长度为:" + ptrStrip2.length);
						LogUtil.si(this.getClass(), "Magnetic track data length is:" + ptrStrip2.length);
						mag.setTrack2HexString(new String(ptrStrip2));
						mag.setServiceCode(DoCardInfoHelper.getMagCardServerCode(ptrStrip2));
						mag.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(ptrStrip2));
						track_boolean[1] = true;
						LogUtil.si(this.getClass(), "Comservice::track2len = " + ptrStrip2.length);

						byte ptrStrip3[] = mPosEmv.EmvReadMagData(3);
						if (ptrStrip3 != null) {

							mag.setTrack3HexString((new String(ptrStrip3)));

							track_boolean[2] = true;

							track_s[2] = new String(ptrStrip3);
						} else {
							track_boolean[2] = false;
						}
						mag.setHasTracks(track_boolean);
						int len = ptrStrip2.length;
						LogUtil.si(this.getClass(), "磁条卡cardno = "
								+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						LogUtil.si(this.getClass(), "Magnetic stripe card cardno = "
								+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						mag.setPAN(DoCardInfoHelper.GetCardNumber(ptrStrip2, len));
						LogUtil.si(this.getClass(), "磁条卡maskcardno = "
								+ DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						LogUtil.si(this.getClass(),
								"Magnetic stripe card maskcardno = "
										+ DoCardInfoHelper.formatCardNum(
												DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						mag.setMaskedPAN(
								DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, len), true));
						mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(ptrStrip2, len));
						mag.setHasTracks(track_boolean);

						mag.setTracks(track_s);
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 258, mag.getIntent());
						break;
					}
					// Contact chip: same reporting and handler message as the listener's chip
					// branch, and the loop then ends.
					case 1: {
						mApp.CardType = 259;
						mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
						LogUtil.si(this.getClass(), "icc");
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onFindingCard, 259, null);
						PbocCallbackHandler.getInstence().notifyResult(2);
						pboc.getHandler().sendEmptyMessage(1);
						ifBreak = true;
						break;
					}
					default:
						break;
					}

					// A handled card ends the thread. Otherwise the loop restarts with the timeout
					// and isStop checks.
					if (ifBreak) {
						break;
					}
				}

			}
		}).start();

	}

	/**
	 * Releases the EMV device and clears mPosEmv so that the next user fetches it again, then
	 * stops CardReader detection. Each step is skipped when there is nothing to release.
	 */
	public void releaseDev() {
		if (mPosEmv != null) {
			mPosEmv.EmvDevRelease();
			mPosEmv = null;
		}
		if (Property.getInstance().isCardReaderExist()) {
			if (cardReader != null) {
				cardReader.stopDetect();
			}
		}
	}

	/**
	 * Runs the contactless transaction only when an amount is acceptable: a positive amount, a
	 * property that allows a missing amount, or a transaction that allows zero. With amount "0"
	 * and neither flag set, it reports onError with code -15 and err_code -15.
	 */
	public static void dealWithPiccEvent() {
		int iret = 0;
		LogUtil.si(comService.class, "dealWithPiccEvent");
		// getAmt is parsed with Long.parseLong, so a non-numeric amount throws
		// NumberFormatException to the caller.
		if ((mApp.mCurrTran.getAmt() != null && Long.parseLong(mApp.mCurrTran.getAmt()) > 0)
				|| Property.getInstance().ifSupportSetContactlessAmtNULL
				|| mApp.mCurrTran.getIfSupportZeroAmount()) {
			if (Property.getInstance().isIfSupportOverseaCards()) {
				GlobalTransData.getInstance().addRfCount();
				LogUtil.si(comService.class, "mApp.mCurrTran.getType()：" + mApp.mCurrTran.getType());
				// 设置交易类型，交易属性，
				switch (mApp.mCurrTran.getType()) {
				case 260: {
					KernelApp.getKernelApp().getStartKernel().setTransType(1);
					break;
				}
				case 283: {
					KernelApp.getKernelApp().getStartKernel().setTransType(9);
					break;
				}
				case 291: {
					KernelApp.getKernelApp().getStartKernel().setTransType(6);
					break;
				}
				case 292: {
					KernelApp.getKernelApp().getStartKernel().setTransType(16);
					break;
				}
				case 293: {
					KernelApp.getKernelApp().getStartKernel().setTransType(15);
					break;
				}
				case 294: {
					KernelApp.getKernelApp().getStartKernel().setTransType(14);
					break;
				}
				case 295: {
					KernelApp.getKernelApp().getStartKernel().setTransType(7);
					break;
				}
				case 296: {
					KernelApp.getKernelApp().getStartKernel().setTransType(19);
					break;
				}
				case 298: {
					KernelApp.getKernelApp().getStartKernel().setTransType(21);
					break;
				}
				case 299: {
					KernelApp.getKernelApp().getStartKernel().setTransType(22);
					break;
				}
				case 300: {
					KernelApp.getKernelApp().getStartKernel().setTransType(23);
					break;
				}
				}
				// 设置非接触交易启动方式：
				KernelApp.getKernelApp().getStartKernel().setTransKernelStart(mApp.mCurrTran.getContactlessStartType());
				// 发现多支持具体AID 选择
				KernelApp.getKernelApp().getStartKernel().setSelectAid(Property.getInstance().isSupportContactlessSelectAid());
				KernelApp.getKernelApp().getStartKernel().setSetCallBack(Property.getInstance().isSupportSetContactlessCallBackType());
				KernelApp.getKernelApp().setStatus((byte) 0);
				KernelApp.getKernelApp().getStartKernel().setSetRefundNoAAC(Property.getInstance().isSupportContactlessRefundNotForceAAC());
				KernelApp.getKernelApp().getStartKernel().setSetMCInsertCard(Property.getInstance().isSupportContactlessMcInsertCard());
				KernelApp.getKernelApp().getStartKernel().setNotServiceDecline(Property.getInstance().isSupportNoServiceDecline());
				KernelApp.getKernelApp().startTrans();
			} else {

				// Types 259, 260, 282 and 272 use the simple flow, and its result is reported
				// here. A result of 0 sends QPbocActivity.outputCardInfoData; any other value
				// sends onError with code 170 and that value as err_code.
				if (mApp.mCurrTran.getType() == 259
						|| mApp.mCurrTran.getType() == 260
						|| mApp.mCurrTran.getType() == 282
						|| mApp.mCurrTran.getType() == 272) {
					LogUtil.si(comService.class, "走简易流程");
					LogUtil.si(comService.class, "Simple and easy process");
					iret = qpboc.DoQPbocSimpleFlow();
					if (iret == 0) {

						OutputCardInfoData out = QPbocActivity.outputCardInfoData;
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onConfirmCardInfo, out.getIntent());
					} else {
						Intent ret = new Intent();
						ret.putExtra("state", "PBOC");
						ret.putExtra("code", 170);
						ret.putExtra("err_code", iret);
						PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, ret);
					}

				} else {
					LogUtil.si(comService.class, "不走简易流程");
					LogUtil.si(comService.class, "Don't walk simple process");
					// This branch can be reached with a null amount when a property flag allows
					// it. The null is replaced with "0" so that DoPreProc gets a string.
					if (mApp.mCurrTran.getAmt() == null) {
						mApp.mCurrTran.setAmt("0");
					}
					qpboc.DoPreProc(mApp.mCurrTran.getAmt());
					qpboc.DoQPbocFlowWithoutHandler();
				}
			}
		} else {
			Intent ret = new Intent();
			ret.putExtra("state", "PBOC");
			ret.putExtra("code", -15);
			ret.putExtra("err_code", -15);
			ContactlessLedDisplay.EventNameProcessingError();
			PbocCallbackHandler.getInstence().notifyResult(PbocCallbackHandler.onError, ret);
		}

	}

	/**
	 * 与卡片通讯
	 * 
	 * @param cmd
	 *            apdu命令
	 * @return 如果有返回数据，返回 ApduResult，否则返回null
	 */
	@JavascriptInterface
	public ApduResult transmitApduToCard(@NonNull byte[] cmd) {
		// Builds an ApduResult from the response data and status word only when the transmit call
		// returns 0. Any other result gives null, which callers must check.
		PosByteArray rep = new PosByteArray();
		PosByteArray sw = new PosByteArray();
		ApduResult result = null;
		int ret = PosCardManager.getDefault().transmitApduToCard(cmd, cmd.length, rep, sw);
		LogUtil.si(getClass(), "transmitApduToCard = " + ret);
		if (ret == 0) {
			result = new ApduResult(rep, sw);
		}
		return result;
	}

	/**
	 * Sends GET DATA (class 80, instruction CA) with the tag's two bytes as P1 and P2, and returns
	 * the value bytes of the reply or null. For tag 0x9F36 the command is 80 CA 9F 36.
	 */
	public byte[] EmvGetData(int tag) {
		byte[] cmdbuf = new byte[4];

		cmdbuf[0] = (byte) 0x80;
		cmdbuf[1] = (byte) 0xCA;
		// Only the low 16 bits of tag reach the command, because the byte casts drop the higher
		// bits.
		cmdbuf[2] = (byte) (tag >> 8);
		cmdbuf[3] = (byte) (tag);

		LogUtil.si(this.getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
		ApduResult apduResult = transmitApduToCard(cmdbuf);
		if (apduResult != null) {

			LogUtil.si(getClass(), "[EmvGetData]:apduResult "
					+ BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
		} else {
			return null;
		}

		// The reply is read as a two-byte tag, one length byte and then the value: 9F 36 02 00 1A
		// gives tagLen 2 and returns 00 1A. A reply shorter than 3 bytes, or one whose length byte
		// points past the received data, gives null.
		int tagLen = apduResult.getRep().len < 3 ? -1 : (apduResult.getRep().buffer[2] & 0xFF);
		if (tagLen < 0 || 3 + tagLen > apduResult.getRep().len) {
			return null;
		}
		byte[] tagbytes = new byte[tagLen];
		System.arraycopy(apduResult.getRep().buffer, 3, tagbytes, 0, tagLen);
		return tagbytes;
	}

}
