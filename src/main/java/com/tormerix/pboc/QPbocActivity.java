/*
 * Drives a contactless qPBOC card transaction through the EMV kernel from PosEmvCoreManager, using
 * one shared instance created by getInstance. DoPreProc configures the kernel and enters the
 * amount; the query flows call it themselves with "0". The flow methods then run application
 * selection (DoQpbocTrans), terminal processing, the qPBOC step, CVM, record reading and offline
 * data authentication in order on the calling thread. Each outcome is either reported at once
 * through PbocCallbackHandler or stored as a step code and return code on mApp.mCurrTran; some
 * flows also post that step to the QpbocGo handler, whose switch runs the follow-up work (online
 * preparation, the offline-to-online decision, hand-off to PbocAppActivity, balance and log
 * queries, and the final LED and beep clean-up). Field 55 and reversal data are packed from kernel
 * tag reads by setF55_BILL and setReverseF55, while field55, readlog, gpo and bNeedOnlinePin carry
 * state between steps.
 */
package com.tormerix.pboc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tormerix.define.BwLedType;
import com.tormerix.define.ConstParam;
import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.PBOCTransactionResult;
import com.tormerix.define.Property;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QPbocActivity {
	/**
	 * Message codes posted to QpbocGo and matched in its switch, together with ENDTRANS and
	 * OFFLINETOLINESEL below. Each value must differ from every other code and from the literal
	 * case 0, because a duplicate case label does not compile. The same codes are also stored as
	 * the step on mApp.mCurrTran, so a caller can post the stored step later.
	 */
	private final int TOCREATEAPPLIST = 2;
	private final int TOSELECTAPP = 3;
	private final int TODOTERMPROCES = 4;
	private final int TOQUERYBALANCE = 20;
	private final int TOQUERYBUSIDETAIL = 22;
	private final int TOREADYTOONLINE = 21;
	private final int TODOFDDA = 5;
	private final int TOREADCARDLOG = 13;
	private final int TODOQPBOCTRANS = 9;
	private final int TODOSTDPBOCTRANS = 10;
	private final int TOSELECTOTHERCHANNEL = 11;
	/**
	 * ENDTRANS ends the flow: it releases the kernel, turns off the LED and beeps if the result
	 * code is negative.
	 */
	final int ENDTRANS = 1;
	private final int TOSENDCONFIRM = 6;
	private final int TOSENDFINALREQ = 8;
	private final int TODOCVM = 7;
    private final int TODOICCTRANS = 14;
    private final int TODOMAGTRANS = 15;
	/**
	 * Kernel handle shared by every method here and handed to PbocAppActivity on fall-back. It is
	 * created and initialised with EmvEnvInit only while it is null, either by getInstance or by
	 * the query branches of the flows, so later calls reuse the same initialised kernel.
	 */
	public static PosEmvCoreManager mPosEmv = null;
	/**
	 * Single instance returned by getInstance; bExistQpboc reports whether it has been created.
	 */
	private static QPbocActivity instance = null;
	/**
	 * Global transaction data shared by all methods. getInstance fills it lazily and
	 * setPosApplication can replace it. Every step reads and writes the current transaction
	 * through mApp.mCurrTran, so it must be set before any flow method runs.
	 */
	private static GlobalTransData mApp = null;

	public static OutputQPBOCResult out = null;
	/**
	 * Card data gathered by DoQPbocSimpleFlow(). A fresh object is made at the start of each call,
	 * and its PAN, track, sequence number and expiry are filled only on the non-query path, so
	 * after a balance or detail query it holds none of them.
	 */
	public static OutputCardInfoData outputCardInfoData = null;

	/**
	 * Flag passed to EmvCreateAppList and used by DoQpbocTrans to choose the log-reading selection
	 * call. Each flow resets it to 0 and sets it to 1 only for transaction type 281.
	 */
	private static int readlog = 0;

	/**
	 * 选择应用时是否执行GPO
	 */
	private static boolean gpo = true;


	/**
	 * True once getInstance has created the shared instance; no code in this class sets instance
	 * back to null.
	 */
	public static boolean bExistQpboc() {
		if (instance == null) {
			return false;
		} else {
			return true;
		}
	}


	/**
	 * Returns the shared instance, first filling mApp and the kernel handle if they are still
	 * null. Creating the instance also builds the QpbocGo and lcdHandler fields, which read
	 * GlobalTransData.getInstance().mContext, so that context must be set before the first call.
	 */
	public static QPbocActivity getInstance() {
		if (mApp == null) {
			mApp = GlobalTransData.getInstance();
		}

		if (instance == null) {
			LogUtil.si(QPbocActivity.class, "实例化QPbocActivity");
			LogUtil.si(QPbocActivity.class, "Instantiation QPbocActivity");
			instance = new QPbocActivity();
		}

		/**
		 * 初始化emv内核
		 */
		if (mPosEmv == null) {
			LogUtil.si(QPbocActivity.class, "初始化emv内核");
			LogUtil.si(QPbocActivity.class, "Initialize the emv kernel");
			// EmvEnvInit runs only when the handle is first created, so repeated getInstance calls
			// do not reinitialise the kernel environment.
			mPosEmv = PosEmvCoreManager.getDefault();
			mPosEmv.EmvEnvInit();
		}

		return instance;
	}

	/**
	 * Main-looper handler that carries the transaction from one step to the next: each case reads
	 * its input from mApp.mCurrTran or the kernel and posts the next code. Messages are only
	 * queued, so state written right after a send in the same case is visible when the posted case
	 * runs. Any exception thrown in a case is turned into a single onError callback by the catch
	 * at the end.
	 */
	@SuppressLint("HandlerLeak")
	private Handler QpbocGo = new Handler(
			GlobalTransData.getInstance().mContext.getMainLooper()) {

		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {

			// Holds the offline spendable amount read from the kernel in several cases. Where it
			// is formatted it is divided by 100, so 12345 is shown as 123.45.
			long dAmt = 0;
			PosAccessoryManager posAm = PosAccessoryManager.getDefault();
			try {
				switch (msg.what) {
				// Dispatches the return code that the flow methods store together with step 0. The
				// values -2, -3, -5 and -6 are the ones DoQpbocTrans and the record-reading step
				// translate kernel results into.
				case 0: {
					int ret = mApp.mCurrTran.getQpbocRet();
					// -2 and -3 come from kernel results 80 and 81. They send the transaction to
					// the contact-chip path and the magnetic-stripe path respectively.
					if (ret == -2) {
						QpbocGo.sendEmptyMessage(TODOICCTRANS);
						return;
					}
					if (ret == -3) {
						QpbocGo.sendEmptyMessage(TODOMAGTRANS);
						return;
					}
					if (ret == -5) {
						// Tag 79 is read as 8 bytes, giving a 16-digit hex string. Only an exact
						// match with this one value ends the transaction with an under-balance
						// result. Any other value continues as a qPBOC transaction that needs an
						// online PIN.
						byte[] bAid = mPosEmv.EmvGetTlvData(79);
						if ("A000000333010106".equals(BCDHelper.bcdToString(bAid, 0, 8))) {
							mApp.mCurrTran.setIcResult("underbalance");
							mApp.mCurrTran.setIcResultRsp(-1);
							QpbocGo.sendEmptyMessage(ENDTRANS);
							return;
						}
						QpbocGo.sendEmptyMessage(TODOQPBOCTRANS);
						mApp.mCurrTran.setQpbocRet(2);
						bNeedOnlinePin = true;
						return;
					}
					// -6 is what DoQpbocTrans returns for the kernel's -70004 selection result; it
					// ends the transaction as blacklisted.
					if (ret == -6) {
						mApp.mCurrTran.setIcResult("The card was blacklisted");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessage(ENDTRANS);
						return;
					}
					// Any other nonzero code, such as -4 or -7, asks for another interface. A code
					// of 0 reaches the break and posts nothing.
					if (ret != 0) {
						mApp.mCurrTran.setIcResult("Please select other interfaces");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessage(ENDTRANS);
						return;
					}
				}
					break;

				case ENDTRANS: {
					// 交易流程结束
					mPosEmv.EmvDevRelease();
					// All four LEDs are switched off on every end, success or failure. The red LED
					// is included here but not in the delayed runnable.
					posAm.setLed(BwLedType.LED_RED | BwLedType.LED_YELLOW | BwLedType.LED_GREEN | BwLedType.LED_BLUE, false);

					// IC交易失败时蜂鸣提示
					if (mApp.mCurrTran.getIcResultRsp() < 0) {
						// Two beeps 200 ms apart mark a negative result code. The sleep runs on
						// the main looper thread, so the handler is blocked for that time.
						posAm.setBeep(true, 1500, 500);
						try {
							Thread.currentThread();
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
						posAm.setBeep(true, 1500, 500);
					}
				}
					break;

				case TODOTERMPROCES: {
					LogUtil.si(getClass(), "TODOTERMPROCES");
					// Handles the result of QPbocTerminalProcess, which the flow stores whenever
					// it is not -70008. The code is also copied into the result code before the
					// switch.
					int ret = mApp.mCurrTran.getQpbocRet();
					mApp.mCurrTran.setIcResultRsp(ret);
					switch (ret) {
					// -70009 hands the transaction to the standard PBOC flow and -70008 continues
					// as qPBOC. Any other code ends the transaction as a failure.
					case -70009:
						QpbocGo.sendEmptyMessage(TODOSTDPBOCTRANS);
						break;
					case -70008:
						QpbocGo.sendEmptyMessage(TODOQPBOCTRANS);
						break;

					default:
						mApp.mCurrTran.setIcResult("Transaction failure");
						mPosEmv.EmvDevRelease();
						// The kernel is released here and again in ENDTRANS. The 10 ms delay
						// queues ENDTRANS to run after this case returns.
						QpbocGo.sendEmptyMessageDelayed(ENDTRANS, 10);
						break;
					}
				}
					break;

				case TODOFDDA: {
					LogUtil.si(getClass(), "TODOFDDA");
					int ret = mApp.mCurrTran.getQpbocRet();

					LogUtil.si(getClass(), "QPbocFdda return: " + ret);

					// The stored code is the QPbocFdda result. A value of 0 means offline
					// authentication passed, and the transaction is approved offline.
					if (ret == 0) {
						dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();

						// If tag 9F74 is present, the transaction is marked as electronic-cash
						// business, which later makes setF55_BILL use its electronic-cash tag set.
						byte[] DataOut = mPosEmv.EmvGetTlvData(-24716);// 9F74
						if (DataOut != null) {
							mApp.mCurrTran.setbEcBusiness(true);

						} else {
							mApp.mCurrTran.setbEcBusiness(false);
						}

						mApp.mCurrTran.setIcResult("Trade success");

						mApp.mCurrTran.setIcResultRsp(0);
						QpbocGo.sendEmptyMessageDelayed(ENDTRANS, 0);

					} else {
						// A failed offline authentication goes to OFFLINETOLINESEL, where the
						// kernel's answer chooses between going online, using another interface,
						// or rejecting the transaction.
						QpbocGo.sendEmptyMessageDelayed(OFFLINETOLINESEL,
								0);// 脱机失败，判断是否转联机
					}
				}
					break;

				case TOSENDCONFIRM: {
					// Releases the kernel, records success and posts ENDTRANS after 10 ms.
					mPosEmv.EmvDevRelease();

					mApp.mCurrTran.setIcResult("Trade success");

					mApp.mCurrTran.setIcResultRsp(0);

					dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();

					QpbocGo.sendEmptyMessageDelayed(ENDTRANS, 10);
				}
					break;

				case TOSENDFINALREQ: {
					LogUtil.si(getClass(), "TOSENDFINALREQ");

					// The online response is built from respData, so setRespData must be called
					// with the host reply before TOSENDFINALREQ is posted.
					InputPBOCOnlineData in = new InputPBOCOnlineData(respData);

					String PosRspCode = in.getResponseCode();

					byte onlineResult = 0;
					LogUtil.si(getClass(), "PosRspCode = " + PosRspCode);

					LogUtil.si(getClass(), "联机后处理---1");
					LogUtil.si(getClass(), "Online post-processing---1");

					// Response codes map to two outcomes. 00, 10, 11, A2, A4, A5 and A6 are
					// approvals and are rewritten to "00". 01 keeps its value, and every other
					// code is a refusal with onlineResult 3. Only the rewritten "00" leads to the
					// APPROVED callback below.
					if ("01".equals(PosRspCode)) {
						byte[] pan = mPosEmv
								.EmvGetTlvData(90);
						String p = new String(pan, 0, pan.length);
						onlineResult = 0;

					} else if ("00".equals(PosRspCode) || "10".equals(PosRspCode)
							|| "11".equals(PosRspCode)) {
						onlineResult = 0;
						// Assigning the literal "00" is what makes the later identity test
						// PosRspCode == "00" true, because string literals are interned and so are
						// the same object. A host value of "00" that had not been rewritten would
						// be a different object.
						PosRspCode = "00";
					} else if ("A2".equals(PosRspCode) || "A4".equals(PosRspCode)
							|| "A5".equals(PosRspCode) || "A6".equals(PosRspCode)) {
						onlineResult = 0;
						PosRspCode = "00";
					} else {
						// 拒绝
						onlineResult = 3;
					}

					dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
					if (dAmt != -1) {
						// The kernel amount is in hundredths, so 2550 is shown as "Online
						// post-processing:25.5yuan". A value of -1 means the read failed and sets
						// result code -1.
						mApp.mCurrTran.setIcResult("Online post-processing:" + dAmt / 100.0 + "yuan");
						mApp.mCurrTran.setIcResultRsp(0);
					} else {
						mApp.mCurrTran.setIcResult("Obtain the available offline cancellation balance failed");
						mApp.mCurrTran.setIcResultRsp(-1);
					}

					// Approved path: each result tag is read from the kernel and converted to a
					// hex string, except the two label tags, which are decoded as GBK text. A
					// field stays null when the kernel has no value for its tag.
					if (PosRspCode == "00") {

						byte[] DataOut = null;

						DataOut = mPosEmv
								.EmvGetTlvData(149);
						String tvr = null;

						if (DataOut != null) {
							tvr = BCDHelper.bcdToString(DataOut, 0,
									DataOut.length);
						}

						DataOut = mPosEmv
								.EmvGetTlvData(155);
						String tsi = null;

						if (DataOut != null) {
							tsi = BCDHelper.bcdToString(DataOut, 0,
									DataOut.length);
						}

						// Tag 9F26 (named this way in setF55_BILL) becomes the TC extra. The same
						// tag is read again below for the 8-byte TC data.
						DataOut = mPosEmv.EmvGetTlvData(-24794);
						String tc = null;

						if (DataOut != null) {
							tc = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}
						DataOut = mPosEmv
								.EmvGetTlvData(132);
						String aid = null;

						if (DataOut != null) {
							aid = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv
								.EmvGetTlvData(-24778);
						String atc = null;

						if (DataOut != null) {
							atc = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}

						// Label bytes are decoded as GBK text rather than hex. An unsupported
						// charset leaves the field null.
						DataOut = mPosEmv
								.EmvGetTlvData(80);
						String applabel = null;
						if (DataOut != null) {
							try {
								applabel = new String(DataOut, "GBK");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						DataOut = mPosEmv
								.EmvGetTlvData(-223);
						String apn = null;

						if (DataOut != null) {

							try {
								apn = new String(DataOut, "GBK");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						DataOut = mPosEmv
								.EmvGetTlvData(-24816);
						String iad = null;

						if (DataOut != null) {
							iad = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv
								.EmvGetTlvData(130);
						String aip = null;

						if (DataOut != null) {
							aip = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}
						DataOut = mPosEmv
								.EmvGetTlvData(24372);
						String csn = null;

						if (DataOut != null) {
							csn = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}
						DataOut = mPosEmv
								.EmvGetTlvData(-24777);
						String unprnum = null;

						if (DataOut != null) {
							unprnum = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv
								.EmvGetTlvData(-24780);
						String cvmr = null;

						if (DataOut != null) {
							cvmr = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}
						DataOut = mPosEmv
								.EmvGetTlvData(-24781);
						String termcap = null;

						if (DataOut != null) {
							termcap = BCDHelper
									.bcdToString(DataOut, 0, DataOut.length);
						}

						// The extras keys are the names under which the receiver of the result
						// Intent finds each value. A null is stored for any tag the kernel did not
						// return.
						Intent indata = new Intent();

						indata.putExtra("TC", tc);
						indata.putExtra("TVR", tvr);
						indata.putExtra("AID", aid);
						indata.putExtra("ATC", atc);
						indata.putExtra("TSI", tsi);
						indata.putExtra("APP_LABEL", applabel);
						indata.putExtra("APN", apn);
						indata.putExtra("IAD", iad);
						indata.putExtra("AIP", aip);
						indata.putExtra("CSN", csn);
						indata.putExtra("Unpr Num", unprnum);
						indata.putExtra("CVMR", cvmr);
						indata.putExtra("Term Cap", termcap);

						OutputPBOCResult out1 = new OutputPBOCResult(indata);
						out1.setResult(0);
						byte[] outdata = null;
						outdata = mPosEmv
								.EmvGetTlvData(-24794);
						
						if (outdata != null) {
							LogUtil.si(getClass(), "0x9F26[outdata]:" + outdata);
							// Only the first 8 bytes are converted, giving 16 hex digits whatever
							// the tag's length.
							out1.setTCData(BCDHelper.bcdToString(outdata, 0, 8));
						}
						
						LogUtil.si(getClass(), "[getIssuerScript]:" + mApp.mCurrTran.getIssuerScript());
						
						// Issuer script data is optional: it is attached only when the current
						// transaction holds a script.
						if (mApp.mCurrTran.getIssuerScript() != null) {
							out1.setScriptData(BCDHelper.bcdToString(
									mApp.mCurrTran.getIssuerScript(),
									0,
									mApp.mCurrTran.getIssuerScript().length));
						}
						
						LogUtil.si(getClass(), "onTransactionResult----11");
						
						byte[] resevreF55 = null;

						LogUtil.si(getClass(), "onTransactionResult----22");
						// Reversal data is the TVR, 9F1E and 9F10 TLV built by setReverseF55, sent
						// as a hex string.
						resevreF55 = setReverseF55();
						
						LogUtil.si(getClass(), "onTransactionResult----33");
						
						out1.setReversalData(BCDHelper.bcdToString(resevreF55,
								0, resevreF55.length));
						
						LogUtil.si(getClass(), "onTransactionResult----44");
						PbocCallbackHandler.getInstence().notifyResult(
								PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.APPROVED, out1.getIntent());

					} else {
						// Reached for a refusal and also for "01", because only codes rewritten to
						// "00" pass the test above. No result Intent is sent in this case.
						PbocCallbackHandler.getInstence().notifyResult(
								PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.TERMINATED, null);
					}

					// Both outcomes end through ENDTRANS, which releases the kernel and beeps if
					// the result code set above is negative.
					QpbocGo.sendEmptyMessageDelayed(ENDTRANS, 10);
				}
					break;

				case TODOCVM: {
					// Runs cardholder verification and records its code as the last error. A
					// result of -70005, or an earlier step that set bNeedOnlinePin, leads to a PIN
					// request. Otherwise the flow goes straight to online preparation.
					int ret = mPosEmv.QPbocDoCvm();

					LogUtil.si(getClass(), "TODOCVM");
					LogUtil.si(getClass(), "ret = " + ret);
					try {
						ServiceManager.getInstence().getPboc()
								.setLastErrCode(ret);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (ret == -70005
							|| bNeedOnlinePin) {
						// When an online PIN is needed, a negative code other than -70005 is
						// reported as an error and stops the flow. A code of 0 or a positive code
						// still requests the PIN.
						if (ret < 0 && ret != -70005) {
							LogUtil.se(getClass(), "输入联机pin失败");
							LogUtil.se(getClass(), "Enter the online pin failed");
							Intent error = new Intent();
							error.putExtra("state", "PBOC");
							error.putExtra("code", ret);
							PbocCallbackHandler.getInstence().notifyResult(
									PbocCallbackHandler.onError, error);
							return;
						}

						// No message is posted after this request, so this case does not move the
						// transaction on; whoever handles onRequestInputPIN has to continue it.
						PbocCallbackHandler.getInstence().notifyResult(
								PbocCallbackHandler.onRequestInputPIN, true, 3);

					} else {
						// No online PIN is needed, so field 55 and the authorisation data are
						// prepared at once.
						QpbocGo.sendEmptyMessage(TOREADYTOONLINE);
					}
				}
					break;

				case TOQUERYBALANCE: {

					byte[] amt = null;

					// Tag 9F79 (as logged below) is read from the external card reader when one
					// exists, otherwise from the built-in reader service.
					if (Property.getInstance().isCardReaderExist()) {
						amt = comService.getInstance().cardReader
								.EmvGetDataPicc(40825);
					} else {
						amt = comService.getInstance().EmvGetData(40825);
					}

					LogUtil.si(getClass(),
							"9F79为:" + BCDHelper.hex2DebugHexString(amt, amt.length));

					if (amt != null) {
						// The value is BCD, so its hex string is read as a decimal number. For
						// example, bytes 00 00 00 01 23 45 give "000000012345" and a balance of
						// 12345.
						dAmt = Integer.parseInt(BCDHelper.bcdToString(amt, 0,
								amt.length));
					} else {
						dAmt = -1;
					}

					LogUtil.si(getClass(), "查询余额为:" + dAmt);
					LogUtil.si(getClass(), "Query the balance for:" + dAmt);

					if (dAmt < 0) {
						Intent error = new Intent();
						error.putExtra("state", "PBOC");
						error.putExtra("code", amt);
						PbocCallbackHandler.getInstence().notifyResult(
								PbocCallbackHandler.onError, error);
						return;
					} else {
						// The yellow, green and blue LEDs are turned off 750 ms later by runnable,
						// which runs on the main looper.
						lcdHandler.postDelayed(runnable, 750);
						OutputECBalance balance = new OutputECBalance(
								new Intent());
						byte[] dataout = null;

						if (Property.getInstance().isCardReaderExist()) {
							dataout = comService.getInstance().cardReader
									.EmvGetDataPicc(40785);
						} else {
							dataout = comService.getInstance().EmvGetData(40785);
						}

						// Tag 9F51 supplies the currency code for the balance. If the tag is
						// missing, the code falls back to 0156.
						if (dataout != null) {
							LogUtil.si(getClass(),
									"9F51tagbytes:"
											+ BCDHelper.hex2DebugHexString(
													dataout, dataout.length));
							balance.setECBalance(BCDHelper.bcdToString(dataout,
									0, dataout.length), (int) (dAmt));

						} else {

							LogUtil.si(getClass(), "9F51获取为null");
							LogUtil.si(getClass(), "9F51 gets null");
							balance.setECBalance("0156", (int) (dAmt));// 获取货币代码失败，默认使用156
						}

						PbocCallbackHandler.getInstence().notifyResult(
								PbocCallbackHandler.onReadECBalance,
								balance.getIntent());

					}
				}
					break;

				case TOREADYTOONLINE: {

					// The selected AID from tag 79 sets the card scheme code from its first five
					// bytes (ten hex digits). The prefixes do not overlap, so at most one code is
					// set, and an unknown prefix leaves the existing code unchanged.
					String CurSelAID = "";
					OutputPBOCAAData out = new OutputPBOCAAData(new Intent());

					byte[] DataOut = mPosEmv
							.EmvGetTlvData(79);
					if (DataOut != null) {
						CurSelAID = BCDHelper.bcdToString(DataOut, 0,
								DataOut.length);
					}

					if (CurSelAID.startsWith("A000000003")) {
						mApp.mCurrTran.setCreditCode("VIS");
					}

					if (CurSelAID.startsWith("A000000004")) {
						mApp.mCurrTran.setCreditCode("MCC");
					}

					if (CurSelAID.startsWith("A000000005")) {
						mApp.mCurrTran.setCreditCode("MAE");
					}

					if (CurSelAID.startsWith("A000000065")) {
						mApp.mCurrTran.setCreditCode("JCB");
					}

					if (CurSelAID.startsWith("A000000333")) {
						mApp.mCurrTran.setCreditCode("CUP");
					}

					LogUtil.si(getClass(), "准备联机!");
					LogUtil.si(getClass(), "Get ready for online!");

					posAm.setLedFlash(32, 500, 500);

					// setF55_BILL must run before field55 is read below. For a transaction type it
					// does not handle, it returns -1 and field55 keeps its previous value, which
					// is null if it was never built.
					setF55_BILL();

					byte[] outdata = null;

					LogUtil.si(getClass(), "准备数据1");
					LogUtil.si(getClass(), "Preparing data1");
					outdata = mPosEmv
							.EmvGetTlvData(-24794);
					if (outdata != null) {
						out.setTCData(BCDHelper.bcdToString(outdata, 0,
								outdata.length));
					}

					LogUtil.si(getClass(), "准备数据2");
					LogUtil.si(getClass(), "Preparing data2");
					// Tag DF31 (named this way in setF55_BILL); only its first byte is passed on
					// as the result.
					outdata = mPosEmv
							.EmvGetTlvData(-8399);
					if (outdata != null) {
						out.setAAResult(outdata[0]);
					}

					LogUtil.si(getClass(), "准备数据3");
					LogUtil.si(getClass(), "Preparing data3");
					outdata = mPosEmv.EmvGetTlvData(24372);
					if (outdata != null) {
						out.setCardSeqNum(BCDHelper.bcdToString(outdata, 0,
								outdata.length));
					}

					LogUtil.si(getClass(), "准备数据4");
					LogUtil.si(getClass(), "Preparing data4");
					outdata = mPosEmv
							.EmvGetTlvData(95);
					if (outdata != null) {
						out.setMaskedPAN(BCDHelper.bcdToString(outdata, 0,
								outdata.length));
					}

					LogUtil.si(getClass(), "准备数据5");
					LogUtil.si(getClass(), "Preparing data5");
					// The IC data is field 55 as a hex string.
					out.setICData(BCDHelper.bcdToString(field55.content, 0,
							field55.contentLen));
					LogUtil.si(getClass(), "准备数据6");
					LogUtil.si(getClass(), "Preparing data6");
					// The script result is optional, and reversal data is set only when the kernel
					// returns one. The reversal data is field 55 in hex followed by the script
					// result in hex.
					outdata = mPosEmv.EmvGetScriptResult();
					if (outdata != null) {
						// The reversal data is field 55 in hex, followed by the script result in
						// hex.
						out.setReversalData(BCDHelper.bcdToString(field55.content, 0,
								field55.contentLen)
								+ BCDHelper
										.bcdToString(outdata, 0, outdata.length));
					}

					// The online request data goes out through onAARequestOnlineProcess. No
					// further message is posted from this case.
					PbocCallbackHandler.getInstence().notifyResult(
							PbocCallbackHandler.onAARequestOnlineProcess, out.getIntent());

				}
					break;
				case TODOQPBOCTRANS: {
					LogUtil.si(getClass(), "TODOQPBOCTRANS");
					int ret = mApp.mCurrTran.getQpbocRet();
					// Balance (280) and detail (281) queries do not use the stored code; they go
					// straight to the query cases.
					if (mApp.mCurrTran.getType() == 280) {
						// 查询余额
						QpbocGo.sendEmptyMessage(TOQUERYBALANCE);
						return;
					} else if (mApp.mCurrTran.getType() == 281) {
						// 查询明细
						QpbocGo.sendEmptyMessage(TOQUERYBUSIDETAIL);
						return;
					}

					switch (ret) {
					// Code 1 runs CVM, reads the card records and releases the kernel before the
					// read result is checked. 80 and 81 send the transaction to the contact or
					// magnetic-stripe path, 0 continues to offline authentication with code 0, and
					// anything else is an offline refusal.
					case 1: {
						LogUtil.si(getClass(), "AC_TC");
						mPosEmv.QPbocDoCvm();
						ret = mPosEmv.QPbocReadRecordData();
						mPosEmv.EmvDevRelease(); 
						LogUtil.si(getClass(), "QPbocReadRecordData return :"
								+ ret);

						try {
							ServiceManager.getInstence().getPboc()
									.setLastErrCode(ret);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (ret == 80) {
							QpbocGo.sendEmptyMessageDelayed(TODOICCTRANS, 10);
							
						} else if (ret == 81) {
							QpbocGo.sendEmptyMessageDelayed(TODOMAGTRANS, 10);
							
						} else if (ret == 0) {
							posAm.setBeep(true, 1500, 500);
							LogUtil.si(getClass(), "请移卡 TC");
							LogUtil.si(getClass(), "Please move the card TC");
							mApp.mCurrTran.setQpbocRet(ret);
							QpbocGo.sendEmptyMessageDelayed(TODOFDDA, 10);
						} else {
							// 终端脱机拒绝，返回交易失败
							mApp.mCurrTran.setIcResult("Transaction failure");
							// Replaces the message set on the previous line with the text for the
							// current language.
							mApp.mCurrTran.setIcResult(LanguageUtils
									.getInstanse().getLanguageString("交易失败",
											"Transaction failure"));
							mApp.mCurrTran.setIcResultRsp(-1);
							QpbocGo.sendEmptyMessageDelayed(ENDTRANS, 10);
						}
					}
						break;

					// Code 0 is an offline rejection. The available amount read here is only
					// logged.
					case 0: {
						mPosEmv.EmvDevRelease();
						LogUtil.si(getClass(), "trans denil");
						dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
						if (dAmt != -1) {
							LogUtil.si(QPbocActivity.class, "可用脱机消余额: " + dAmt);
						}
						LogUtil.si(QPbocActivity.class, "The unbalance can be used offline: " + dAmt);
						mApp.mCurrTran.setIcResult("Transaction rejection");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessageDelayed(ENDTRANS, 10);
					}
						break;

					// Code 2 (ARQC) packs field 55, gathers the result tags and the track data
					// into the static out, and reports QPBOC_ARQC with two beeps' worth of
					// feedback reduced to one beep here. This case posts no further message.
					case 2: {
						LogUtil.si(getClass(), "请移卡 ARQC");
						LogUtil.si(getClass(), "Please move the card ARQC");
						setF55_BILL();

						byte[] DataOut = null;

						DataOut = mPosEmv.EmvGetTlvData(149);
						String tvr = null;
						if (DataOut != null) {
							tvr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(155);
						String tsi = null;
						if (DataOut != null) {
							tsi = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						// The tags here are written as unsigned values: 40742 − 65536 = −24794, so
						// this reads the same tag as EmvGetTlvData(-24794) in the other paths.
						// Likewise 40758, 40720, 40759, 40756, 40755 and 65313 equal −24778,
						// −24816, −24777, −24780, −24781 and −223.
						DataOut = mPosEmv.EmvGetTlvData(40742);
						String tc = null;
						if (DataOut != null) {
							tc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(132);
						String aid = null;
						if (DataOut != null) {
							aid = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(40758);
						String atc = null;
						if (DataOut != null) {
							atc = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(80);
						String applabel = null;
						if (DataOut != null) {
							try {
								applabel = new String(DataOut, "GBK");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						DataOut = mPosEmv.EmvGetTlvData(65313);
						String apn = null;
						if (DataOut != null) {
							try {
								apn = new String(DataOut, "GBK");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

						DataOut = mPosEmv.EmvGetTlvData(40720);
						String iad = null;
						if (DataOut != null) {
							iad = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(130);
						String aip = null;
						if (DataOut != null) {
							aip = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(24372);
						String csn = null;
						if (DataOut != null) {
							csn = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(40759);
						String unprnum = null;
						if (DataOut != null) {
							unprnum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(40756);
						String cvmr = null;
						if (DataOut != null) {
							cvmr = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						DataOut = mPosEmv.EmvGetTlvData(40755);
						String termcap = null;
						if (DataOut != null) {
							termcap = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
						}

						Intent indata = new Intent();

						indata.putExtra("TC", tc);
						indata.putExtra("TVR", tvr);
						indata.putExtra("AID", aid);
						indata.putExtra("ATC", atc);
						indata.putExtra("TSI", tsi);
						LogUtil.si(getClass(), "APP_LABEL = " + applabel);
						indata.putExtra("APP_LABEL", applabel);
						indata.putExtra("APN", apn);
						indata.putExtra("IAD", iad);
						indata.putExtra("AIP", aip);
						indata.putExtra("CSN", csn);
						indata.putExtra("Unpr Num", unprnum);
						indata.putExtra("CVMR", cvmr);
						indata.putExtra("Term Cap", termcap);

						// The static out is replaced each time, and its field 55 comes from the
						// setF55_BILL call at the start of this branch.
						out = new OutputQPBOCResult(indata);
						out.set55Field(BCDHelper.bcdToString(field55.content, 0,
								field55.contentLen));
						mApp.mCurrTran.setbEcBusiness(false);
						bNeedOnlinePin = true;

						// 二磁道等效数据转为ASCII
						byte[] tmp = mPosEmv.EmvGetTlvData(87);
						// Tag 87 bytes are expanded to ASCII digits with a length argument of
						// tmp.length * 2, one character per nibble, so a 19-byte value gives 38
						// characters. The card number and expiry are then cut from that text.
						DataOut = BCDASCII.fromBCDToASCII(tmp, 0, tmp.length * 2, false);
						if (DataOut != null) {
							LogUtil.si(getClass(), "0x57[strac2] length = " + DataOut.length);
							out.setPAN(DoCardInfoHelper.GetCardNumber(DataOut,
									DataOut.length));
							mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(DataOut,
									DataOut.length));
							// The masked PAN is built from the same card number, with
							// formatCardNum's masking flag set.
							out.setMaskedPAN(DoCardInfoHelper.formatCardNum(
									DoCardInfoHelper.GetCardNumber(DataOut, DataOut.length), true));
							String tr2_ = StringUtil.trimF(new String(DataOut));
							out.setTrack(tr2_);
							out.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(DataOut));
							LogUtil.si(QPbocActivity.class, "pan = " + out.getMaskedPan());
							LogUtil.si(QPbocActivity.class, "maskedpan = " + out.getMaskedPan());
							LogUtil.si(QPbocActivity.class, "expireddate = " + out.getExpiredDate());
						} else {
							mApp.mCurrTran.setCardNumber(null);
						}

						DataOut = mPosEmv.EmvGetTlvData(24372);
						if (DataOut != null) {
							LogUtil.si(getClass(), "0x5F34[cardseqno]:"
									+ BCDHelper.bcdToString(DataOut, 0, DataOut.length));
							out.setCardSeqNum(BCDHelper.bcdToString(DataOut, 0,
									DataOut.length));
						}

						out.setCvmCode((byte) 32);
						PosAccessoryManager.getDefault().setBeep(true,
								Property.BeepFreq, Property.BeepTime);
						PbocCallbackHandler.getInstence().notifyResult(
								PbocCallbackHandler.onTransactionResult, PBOCTransactionResult.QPBOC_ARQC, out.getIntent());
					}
						break;

					// 80 and 81 release the kernel before the hand-off; the fall-back paths then
					// reuse the same handle through setEmvInstance.
					case 80: {
						mPosEmv.EmvDevRelease();
						QpbocGo.sendEmptyMessageDelayed(TODOICCTRANS, 10);// 跳转至ic卡
					}
						break;

					case 81: {
						mPosEmv.EmvDevRelease();
						QpbocGo.sendEmptyMessageDelayed(TODOMAGTRANS, 10);// 跳转至磁条卡
					}
						break;

					// Any other code asks for another interface.
					default: {
						QpbocGo.sendEmptyMessage(TOSELECTOTHERCHANNEL);
					}
						break;

					}

				}
					break;

				case TOSELECTOTHERCHANNEL: {
					mApp.mCurrTran.setIcResult("Please select other interfaces");
					mApp.mCurrTran.setIcResultRsp(-1);
					QpbocGo.sendEmptyMessage(ENDTRANS);
				}
					break;

				case TODOSTDPBOCTRANS: {
					// The PbocAppActivity instance is fetched once and kept in pboc. Each hand-off
					// passes it the shared kernel handle before posting to its handler.
					if (pboc == null) {
						pboc = PbocAppActivity.getInstance();
					}
					pboc.setEmvInstance(mPosEmv);
					pboc.getHandler().sendEmptyMessage(51);
				}
					break;

				case TOQUERYBUSIDETAIL: {
					OutputOfflineRecord records = new OutputOfflineRecord(
							new Intent());
					List<String> record = null;
					
					LogUtil.si(getClass(), "开始读取交易明细数据");
					LogUtil.si(getClass(), "Start reading the trading details");
					LogUtil.si(getClass(), "iLogIndex :" + iLogIndex);
					// Every log record the card returns (up to 99) is copied into the output in
					// order, starting at index 0.
					record = getLastTenDetailInquiryInfo();
					
					for (int j = 0; j < record.size(); j++) {
						records.addRecord(j, record.get(j));
					}
					
					records.setRecordSize(record.size());
					PbocCallbackHandler.getInstence().notifyResult(
							PbocCallbackHandler.onReadCardOfflineRecord,
							records.getIntent());
				}

					break;

				case OFFLINETOLINESEL: {
					// Asks the kernel whether a failed offline transaction may go online. -70001
					// asks for another interface, -70010 switches the transaction to type 258
					// online, and any other code rejects it.
					int ret = mPosEmv.QPbocIfOffToOnline();

					switch (ret) {
					case -70001:
						QpbocGo.sendEmptyMessage(TOSELECTOTHERCHANNEL);
						break;

					case -70010:// 走联机流程
						LogUtil.si(getClass(), "脱机交易失败,转联机");
						LogUtil.si(getClass(), "Offline transaction failed, go online");
						// Type 258 is one of the types setF55_BILL packs, and clearing the
						// electronic-cash flag makes it use the non-electronic-cash tag set.
						mApp.mCurrTran.setType(258);
						mApp.mCurrTran.setbEcBusiness(false);
						String cardNum = "";
						byte[] DataOut = mPosEmv
								.EmvGetTlvData(90);
						if (DataOut != null) {
							cardNum = BCDHelper.bcdToString(DataOut, 0,
									DataOut.length);
							// The tag 90 value, passed through AppUtil.removeTailF, is stored
							// first. The track value below then overrides it, and a missing track
							// sets the card number to null.
							cardNum = AppUtil.removeTailF(cardNum);
							mApp.mCurrTran.setCardNumber(cardNum);
						}

						DataOut = mPosEmv
								.EmvGetTlvData(87);
						if (DataOut != null) {

							String tr2 = BCDHelper.bcdToString(DataOut, 0,
									DataOut.length);
							// The card number is the track text before the first 'D', so
							// "1234567812345678D3012..." gives "1234567812345678". A track with no
							// 'D' makes indexOf return -1 and substring throw, which the outer
							// catch reports as code 170.
							int dIndex = tr2.indexOf("D");
							cardNum = tr2.substring(0, dIndex);
							mApp.mCurrTran.setCardNumber(cardNum);

						} else {
							mApp.mCurrTran.setCardNumber(null);
						}

						DataOut = mPosEmv
								.EmvGetTlvData(24372);
						if (DataOut != null) {
							LogUtil.si(getClass(),
									" "
											+ BCDHelper.bcdToString(DataOut, 0,
													DataOut.length));
							mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(
									DataOut, 0, DataOut.length));

						} else {
							mApp.mCurrTran.setCardSeqNo(null);
						}

						// CUP is the default scheme code when no earlier step has set one.
						if (mApp.mCurrTran.getCreditCode() == null) {
							mApp.mCurrTran.setCreditCode("CUP");
						}

						byte[] date = mPosEmv.EmvGetTlvData(24356);
						if (date != null) {
							LogUtil.si(getClass(), " "
									+ BCDHelper.bcdToString(date, 0,
											date.length));
						}
						
						// Only the online-PIN flag is set here. No message is posted, so this case
						// does not move the transaction on.
						bNeedOnlinePin = true;
						break;
					default:
						LogUtil.se(getClass(), "交易拒绝");
						LogUtil.se(getClass(), "Transaction rejection");
						LogUtil.se(getClass(), "trans denil");
						mPosEmv.EmvDevRelease();
						dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
						mApp.mCurrTran.setIcResult("Transaction rejection");
						mApp.mCurrTran.setIcResultRsp(-1);
						QpbocGo.sendEmptyMessageDelayed(ENDTRANS, 10);
						break;
					}

				}
					break;
					
				case TODOICCTRANS:
					if (pboc == null) {
						pboc = PbocAppActivity.getInstance();
					}
					// The kernel channel is switched from the 4 set by DoPreProc to 1, and the
					// media is recorded as BUSI_ICC, before message 1 is posted to
					// PbocAppActivity.
					mPosEmv.EmvSetTransChannel(1);
					pboc.setEmvInstance(mPosEmv);
					mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
					pboc.getHandler().sendEmptyMessage(1);

					break;

				case TODOMAGTRANS:
					if (pboc == null) {
						pboc = PbocAppActivity.getInstance();
					}
					mApp.mCurrTran.setIcResult("Please use a magnetic stripe for trading if you are interrupted by a magnetic stripe");
					pboc.setEmvInstance(mPosEmv);
					// The message text is set before the hand-off. Message 9998 is posted to
					// PbocAppActivity's handler without changing the kernel channel.
					pboc.getHandler().sendEmptyMessage(9998);
					break;

				default:
					break;
				}

			} catch (Exception e) {
				// Any exception thrown by a case is reported once as onError with code 170. The
				// catch itself posts nothing, so ENDTRANS's kernel release and LED clean-up do not
				// run from here.
				Intent error = new Intent();
				error.putExtra("state", "PBOC");
				error.putExtra("code", 170);
				PbocCallbackHandler.getInstence().notifyResult(
						PbocCallbackHandler.onError, error);
				return;

			}
		}
	};

	/**
	 * Main-looper handler used only to post runnable (the delayed LED-off) 750 ms after offline
	 * authentication or a balance read.
	 */
	Handler lcdHandler = new Handler(GlobalTransData.getInstance().mContext
			.getMainLooper());


	final int LOOPDELAY = 10;

	final int INPUTPIN = 23;

	/**
	 * Message code for the offline-to-online decision. It is a constant variable, so it can serve
	 * as a case label in QpbocGo even though it is declared after the handler.
	 */
	final int OFFLINETOLINESEL = 12;

	/**
	 * PbocAppActivity instance used for fall-back to standard PBOC, contact chip and magnetic
	 * stripe; it is fetched on first use.
	 */
	private PbocAppActivity pboc = null;

	/**
	 * Retry counter for the -70001 retry in DoQPbocFlowWithoutHandler; DoPreProc resets it to 0.
	 */
	int reTryTime = 0;

	/**
	 * Packed field 55 from the last successful setF55_BILL call. It is null until the first such
	 * call, and it is read by the online-preparation, ARQC and offline-approval paths right after
	 * they call setF55_BILL.
	 */
	FieldInfo field55 = null;

	/**
	 * qpboc交易预处理
	 * 
	 * @param strAmt 交易金额
	 * @return 0 执行成功 ；-1 执行失败
	 */
	public int DoPreProc(String strAmt) {

		// Prepares the kernel for one contactless transaction: sets channel 4 and the terminal
		// function bits, adjusts the terminal transaction attributes for type 258, sets the
		// terminal info and parameters, enters the amount and runs EmvPreProc. The amount string
		// goes to both EmvInputAmt and EmvPreProc, and the query flows pass "0". Returns 0, or -1
		// when EmvPreProc returns nonzero.
		LogUtil.si(getClass(), "DoPreProc>>>>>" + "  strAmt :" + strAmt);
		mPosEmv.EmvSetTransChannel(4);
		// Resetting the counter here means a retry that calls DoPreProc starts again from 0.
		reTryTime = 0;

		// With ifQSupport set, the function value is 4 alone; without it, it is 4 | 2 = 6. For
		// type 258 with electronic cash, the code below overrides this with 4 | 1 = 5.
		if (GlobalTransData.getInstance().ifQSupport == true)
			mPosEmv.EmvSetTermFunc(4);
		else
			mPosEmv.EmvSetTermFunc(4 | 2);

		LogUtil.si(getClass(),
				"mApp.mCurrTran.getType() = " + mApp.mCurrTran.getType());

		// For type 258, electronic-cash support decides whether online is forced. With support,
		// bit 0x80 of attribute byte 1 is cleared; without it, bits 0x36 of byte 0 and 0x80 of
		// byte 1 are set. For example, a byte 1 of 0xC0 becomes 0x40 when cleared and stays 0xC0
		// when set.
		if (mApp.mCurrTran.getType() == 258) {// 设置是否强制联机
			if (mApp.mCurrTran.isbSupportEc() == true) {
				LogUtil.si(getClass(), "不强制联机");
				LogUtil.si(getClass(), "Unforced online");
				byte[] transAttr = mPosEmv.QPbocGetTerminalTransAttr();
				transAttr[1] &= 0x7f;
				mPosEmv.QPbocSetTerminalTransAttr(transAttr);

				mPosEmv.EmvSetTermFunc(4 | 1);
			} else {
				LogUtil.si(getClass(), "强制联机");
				LogUtil.si(getClass(), "Mandatory online");
				LogUtil.si(
						getClass(),
						"mPosEmv.QPbocGetTerminalTransAttr() "
								+ BCDHelper
										.hex2DebugHexString(
												mPosEmv.QPbocGetTerminalTransAttr(),
												mPosEmv.QPbocGetTerminalTransAttr().length));
				mApp.mCurrTran.setType(258);
				// 强制联机时，终端交易属性需关联设置
				byte[] transAttr = mPosEmv.QPbocGetTerminalTransAttr();
				transAttr[0] |= 0x36;
				transAttr[1] |= 0x80;
				mPosEmv.QPbocSetTerminalTransAttr(transAttr);
			}
		}

		PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();

		// bTransType 2 is written into the terminal info object, but the kernel receives it only
		// when ifEmvParamSetBySdk is true. The same switch guards the parameter write below.
		termInfo.bTransType = 2;

		if (Property.getInstance().ifEmvParamSetBySdk == true) {
			mPosEmv.EmvSetTermInfo(termInfo);
		}

		// set config param
		PosEmvParam termParam = mPosEmv.EmvGetTermPara();

		// 不支持电子现金时调整终端性能
		if (!mApp.mCurrTran.isbSupportEc()) {

			// Without electronic cash, bit 0x40 of extended capability byte 3 is set and
			// capability byte 1 becomes 0xE9. Since 0xE9 already contains bit 0x20, the OR on the
			// next line leaves it at 0xE9.
			termParam.ExCapability[3] |= 0x40;

			termParam.Capability[1] = (byte) 0xE9;
			termParam.Capability[1] |= 0x20;
		}
		/**
		 * 设置商户信息,商户名用gb2312编码
		 */
		String name = mApp.mTerm.getMerchantName();
		byte[] nameStr;
		try {
			// The merchant name must not be null, and its gb2312 bytes must fit in MerchName. The
			// array is zeroed first, so a shorter name is left zero-padded; a longer one makes
			// arraycopy throw, and the catch below only handles UnsupportedEncodingException.
			nameStr = name.getBytes("gb2312");

			Arrays.fill(termParam.MerchName, (byte) 0);
			System.arraycopy(nameStr, 0, termParam.MerchName, 0, nameStr.length);

			LogUtil.si(getClass(), "设置商户信息  name:" + name);
			LogUtil.si(getClass(), "Setting up merchant information  name:" + name);

			if (Property.getInstance().ifEmvParamSetBySdk == true)
				mPosEmv.EmvSetTermPara(termParam);

			LogUtil.si(getClass(),
					"emv内核参数:" + mPosEmv.EmvGetTermPara().toString());
			LogUtil.si(getClass(),
					"Emv kernel parameters:" + mPosEmv.EmvGetTermPara().toString());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The amount is entered before EmvPreProc, which receives it again.
		mPosEmv.EmvInputAmt(strAmt, null);

		// 预处理操作
		int ret = 0;
		ret = mPosEmv.EmvPreProc(strAmt);
		if (ret != 0) {
			LogUtil.si(getClass(), "mPosEmv.EmvPreProc(strAmt) 失败");
			LogUtil.si(getClass(), "mPosEmv.EmvPreProc(strAmt) fail");
			return -1;
		}
		LogUtil.si(
				getClass(),
				"mPosEmv.QPbocGetTerminalTransAttr() "
						+ BCDHelper.hex2DebugHexString(
								mPosEmv.QPbocGetTerminalTransAttr(),
								mPosEmv.QPbocGetTerminalTransAttr().length));
		return 0;
	}

	/**
	 * QPBOC处理流程.
	 */
	public void DoQPbocFlowWithoutHandler() {
		int iret = 0;

		LogUtil.si(getClass(), "DoQPbocFlowWithoutHandler");

		PosAccessoryManager posAm = PosAccessoryManager.getDefault();
		long dAmt = 0;
		Intent intent = null;
		byte[] date;
		readlog = 0;

		if (mApp.mCurrTran.getType() == 280
				|| mApp.mCurrTran.getType() == 281) {
			LogUtil.si(getClass(), "查询余额或者明细");
			LogUtil.si(getClass(), "Check the balance or details");

			// Queries select the application without GPO unless the log is to be read. gpo is
			// static, so the value stays set for later flows that do not assign it.
			gpo = false;

			if (mPosEmv == null) {
				mPosEmv = PosEmvCoreManager.getDefault();
				mPosEmv.EmvEnvInit();
			}

			DoPreProc("0");
			if (mApp.mCurrTran.getType() == 281) {
				readlog = 1;// 有读取log
				iLogIndex = 0;
			}
		} else {
			gpo = true;
		}

		// Returns 0 or one of -2, -3, -4, -5, -6, -7, -9 and -70001, which DoQpbocTrans maps from
		// the kernel's results.
		iret = DoQpbocTrans();

		LogUtil.si(getClass(), "DoQpbocTrans() >>>>>" + "  iret : " + iret);
		LogUtil.si(
				getClass(),
				"DoQpbocTrans   QPbocGetTerminalTransAttr() "
						+ BCDHelper.hex2DebugHexString(
								mPosEmv.QPbocGetTerminalTransAttr(),
								mPosEmv.QPbocGetTerminalTransAttr().length));
		if (iret != 0) {
			// -70001 with ifQSupport set leads to a retry with ifQSupport cleared, so DoPreProc
			// sets function 4 | 2 (unless the type-258 rule overrides it) and uses the transaction
			// amount. DoPreProc also resets reTryTime to 0, so a second retry is prevented by
			// ifQSupport now being false, not by the counter.
			if (iret == -70001
					&& GlobalTransData.getInstance().ifQSupport == true) {
				if (reTryTime++ > 3) {
				} else {
					LogUtil.si(getClass(), "支持借贷记，重新走流程");
					LogUtil.si(getClass(), "Support debit and credit, re-flow");

					GlobalTransData.getInstance().ifQSupport = false;
					DoPreProc(mApp.mCurrTran.getAmt());
					DoQPbocFlowWithoutHandler();

					return;
				}
			}

			Intent retIntent = new Intent();
			// Error codes: -9 is reported as 1001, and every other code, including -5 and -7, is
			// reported as itself. IccEject and PiccClose are then called.
			if (iret == -5 || iret == -7) {
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", iret);
			} else if (iret == -9) {
				// 外卡，请刷卡支付
				LogUtil.si(getClass(), "外卡，请刷卡支付");
				LogUtil.si(getClass(), "External card,please pay by credit card");
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", 1001);
			} else {
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", iret);
			}
			PbocCallbackHandler.getInstence().notifyResult(
					PbocCallbackHandler.onError, retIntent);

			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}

		if (mApp.mCurrTran.getType() == 280
				|| mApp.mCurrTran.getType() == 281) {
		} else {
			// 1. 终端风险管理处理
			iret = mPosEmv.QPbocTerminalProcess();
			
			LogUtil.si(
					getClass(),
					"DoQpbocTrans   QPbocGetTerminalTransAttr() "
							+ BCDHelper.hex2DebugHexString(
									mPosEmv.QPbocGetTerminalTransAttr(),
									mPosEmv.QPbocGetTerminalTransAttr().length));
			
			LogUtil.si(getClass(), "QPbocTerminalProcess() >>>>>" + "  iret : "
					+ iret);

			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (iret != -70008) {
				mApp.mCurrTran.setQpbocStep(TODOTERMPROCES);
				mApp.mCurrTran.setQpbocRet(iret);
				int QPbocStep = mApp.mCurrTran.getQpbocStep();
				getHandler().sendEmptyMessage(QPbocStep);
				return;
			}

			// 2.准备第二次握手请求数据
			iret = mPosEmv.QPbocTrans();
			
			LogUtil.si(
					getClass(),
					"QPbocTrans   QPbocGetTerminalTransAttr() "
							+ BCDHelper.hex2DebugHexString(
									mPosEmv.QPbocGetTerminalTransAttr(),
									mPosEmv.QPbocGetTerminalTransAttr().length));

			LogUtil.si(getClass(), "QPbocTrans() >>>>>" + "  iret : " + iret);
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (iret != 1) {
				LogUtil.si(getClass(), "QPbocTrans() >>>>>  Msg.AC_TC");

				mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
				mApp.mCurrTran.setQpbocRet(iret);

				int QPbocStep = mApp.mCurrTran.getQpbocStep();
				getHandler().sendEmptyMessage(QPbocStep);
				return;
			}

			LogUtil.si(getClass(), "准备终端认证QPbocDoCvm");
			LogUtil.si(getClass(), "Prepare the terminal to certify QPbocDoCvm");

			try {
				// A CVM exception ends the transaction with result code -9 and onError code 170.
				mPosEmv.QPbocDoCvm();
			} catch (Exception e) {
				LogUtil.si(getClass(), "QPbocDoCvm() >>>>>" + "  出错");
				LogUtil.si(getClass(), "QPbocDoCvm() >>>>>" + "  error");
				mApp.mCurrTran.setIcResult("Go wrong,Trading terminates");
				mApp.mCurrTran.setIcResultRsp(-9);
				Intent result = new Intent();
				result.putExtra("state", "PBOC");
				result.putExtra("code", 170);
				PbocCallbackHandler.getInstence().notifyResult(
						PbocCallbackHandler.onError, result);
				return;
			}

			// 3.读取脱机数据
			iret = mPosEmv.QPbocReadRecordData();

			LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>" + "  iret : "
					+ iret);
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Record-reading results: 80 and 81 become -2 and -3 and are stored with step 0 for
			// the case-0 dispatcher, without posting it. -70004 reports a blacklisted card, and
			// -33 reports onError but still stores its code with step 0. Any other nonzero code is
			// a failure with two beeps. Every one of these paths ejects and closes the card.
			if (iret != 0) {
				if (iret == 80) {
					iret = -2;
				} else if (iret == 81) {
					iret = -3;
				} else if (iret == -70004) {
					posAm.setBeep(true, 1500, 500);
					try {
						Thread.currentThread();
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					posAm.setBeep(true, 1500, 500);
					mApp.mCurrTran.setIcResult("The card was blacklisted");
					mApp.mCurrTran.setIcResultRsp(-1);
					Intent result = new Intent();
					result.putExtra("state", "PBOC");
					result.putExtra("code", iret);
					PbocCallbackHandler.getInstence().notifyResult(
							PbocCallbackHandler.onError, result);
					SpFunctions spFunc = new SpFunctions();
					spFunc.IccEject();
					spFunc.PiccClose();
					return;
				} else if (iret == -33) {
					LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>闪卡错误返回");
					LogUtil.si(getClass(), "QPbocReadRecordData() >>>>>Flashcard error returned");
					Intent result = new Intent();
					result.putExtra("state", "PBOC");
					result.putExtra("code", iret);
					PbocCallbackHandler.getInstence().notifyResult(
							PbocCallbackHandler.onError, result);
				} else {
					mApp.mCurrTran.setIcResult("Transaction failure");
					mApp.mCurrTran.setIcResultRsp(-1);
					posAm.setBeep(true, 1500, 500);
					try {
						Thread.currentThread();
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					posAm.setBeep(true, 1500, 500);
					SpFunctions spFunc = new SpFunctions();
					spFunc.IccEject();
					spFunc.PiccClose();

					Intent result = new Intent();
					result.putExtra("state", "PBOC");
					result.putExtra("code", iret);
					PbocCallbackHandler.getInstence().notifyResult(
							PbocCallbackHandler.onError, result);
					return;
				}
				mApp.mCurrTran.setQpbocRet(iret);
				mApp.mCurrTran.setQpbocStep(0);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			}

			// 异常文件
			if (mPosEmv.EmvGetTlvData(-24716) != null) {
				// When tag 9F74 is present, exception-file checking is turned on in the terminal
				// info before EmvCheckException runs. A -70004 result is reported as a blacklisted
				// card; any other result continues.
				PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
				termInfo.bExceptionFile = 1;
				mPosEmv.EmvSetTermInfo(termInfo);

				iret = mPosEmv.EmvCheckException();

				if (iret == -70004) {
					posAm.setBeep(true, 1500, 500);
					try {
						Thread.currentThread();
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					posAm.setBeep(true, 1500, 500);
					mApp.mCurrTran.setIcResult("The card was blacklisted");
					mApp.mCurrTran.setIcResultRsp(-1);
					SpFunctions spFunc = new SpFunctions();
					spFunc.IccEject();
					spFunc.PiccClose();

					Intent result = new Intent();
					result.putExtra("state", "PBOC");
					result.putExtra("code", iret);
					PbocCallbackHandler.getInstence().notifyResult(
							PbocCallbackHandler.onError, result);

					return;
				}
			}

			// One beep sounds before offline data authentication. An FDDA failure is reported as a
			// transaction result with status 64261 and no Intent, and the card is not ejected on
			// that path.
			posAm.setBeep(true, 1500, 500);
			// 4.脱机数据认证
			iret = mPosEmv.QPbocFdda();

			LogUtil.si(getClass(), "QPbocFdda() >>>>>" + "  iret : " + iret);
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (iret != 0) {
				PbocCallbackHandler.getInstence().notifyResult(
						PbocCallbackHandler.onTransactionResult,
						64261, null);
				return;
			}

			// Offline approval: the LED-off runnable is scheduled, the card number, sequence
			// number and scheme default are stored, and the result tags are gathered as in the
			// handler's approved path.
			lcdHandler.postDelayed(runnable, 750);
			dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
			LogUtil.si(getClass(), "QPbocGetAvailableOffSpdAmt() >>>>>" + "  "
					+ dAmt);

			byte[] DataOut = mPosEmv
					.EmvGetTlvData(-24716); // 9F74

			
			if (DataOut != null) {
				mApp.mCurrTran.setbEcBusiness(true);
			} else {
				mApp.mCurrTran.setbEcBusiness(false);
			}

			// The card number is the tag 90 value passed through AppUtil.removeTailF. Unlike the
			// offline-to-online case, no track value overrides it here.
			DataOut = mPosEmv.EmvGetTlvData(90);
			if (DataOut != null) {
				String cardNum = BCDHelper.bcdToString(DataOut, 0,
						DataOut.length);
				cardNum = AppUtil.removeTailF(cardNum);
				mApp.mCurrTran.setCardNumber(cardNum);
			} else {
				mApp.mCurrTran.setCardNumber(null);
			}

			DataOut = mPosEmv.EmvGetTlvData(24372);
			if (DataOut != null) {
				LogUtil.si(getClass(),
						" "
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
				mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0,
						DataOut.length));

			} else {
				mApp.mCurrTran.setCardSeqNo(null);
			}
			date = mPosEmv.EmvGetTlvData(24356);
			if (date != null) {
				LogUtil.si(getClass(), " "
						+ BCDHelper.bcdToString(date, 0, date.length));
			}

			if (mApp.mCurrTran.getCreditCode() == null) {
				mApp.mCurrTran.setCreditCode("CUP");
			}

			mApp.mCurrTran.setQpbocRet(0);

			mApp.mCurrTran.setIcResult("Trade success");
			mApp.mCurrTran.setIcResultRsp(0);

			String tvr = null;
			String tsi = null;
			String tc = null;
			String aid = null;
			String atc = null;
			String applable = null;
			String iad = null;
			String aip = null;
			String csn = null;
			String unprnum = null;
			String cvmr = null;
			String termcap = null;
			String apn = null;

			byte[] DataOut2 = null;

			DataOut2 = mPosEmv
					.EmvGetTlvData(149);
			if (DataOut2 != null) {
				tvr = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv
					.EmvGetTlvData(155);
			if (DataOut2 != null) {
				tsi = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv.EmvGetTlvData(-24794);
			if (DataOut2 != null) {
				tc = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv.EmvGetTlvData(132);
			if (DataOut2 != null) {
				aid = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv
					.EmvGetTlvData(-24778);
			if (DataOut2 != null) {
				atc = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv.EmvGetTlvData(80);
			if (DataOut2 != null) {
				try {
					applable = new String(DataOut2, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			DataOut2 = mPosEmv.EmvGetTlvData(-223);
			if (DataOut2 != null) {
				try {
					apn = new String(DataOut2, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			DataOut2 = mPosEmv.EmvGetTlvData(-24816);
			if (DataOut2 != null) {
				iad = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv.EmvGetTlvData(130);
			if (DataOut2 != null) {
				aip = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv.EmvGetTlvData(24372);
			if (DataOut2 != null) {
				csn = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv.EmvGetTlvData(-24777);
			if (DataOut2 != null) {
				unprnum = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv.EmvGetTlvData(-24780);
			if (DataOut2 != null) {
				cvmr = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			DataOut2 = mPosEmv.EmvGetTlvData(-24781);
			if (DataOut2 != null) {
				termcap = BCDHelper.bcdToString(DataOut2, 0, DataOut2.length);
			}

			Intent indata = new Intent();

			indata.putExtra("TC", tc);
			indata.putExtra("TVR", tvr);
			indata.putExtra("AID", aid);
			indata.putExtra("ATC", atc);
			indata.putExtra("TSI", tsi);
			indata.putExtra("APP_LABEL", applable);
			indata.putExtra("APN", apn);
			indata.putExtra("IAD", iad);
			indata.putExtra("AIP", aip);
			indata.putExtra("CSN", csn);
			indata.putExtra("Unpr Num", unprnum);
			indata.putExtra("CVMR", cvmr);
			indata.putExtra("Term Cap", termcap);

			LogUtil.si(getClass(), "TC" + tc);
			LogUtil.si(getClass(), "TVR" + tvr);
			LogUtil.si(getClass(), "AID" + aid);
			LogUtil.si(getClass(), "ATC" + atc);
			LogUtil.si(getClass(), "TSI" + tsi);
			LogUtil.si(getClass(), "APP_LABEL" + applable);
			LogUtil.si(getClass(), "APN" + apn);
			LogUtil.si(getClass(), "IAD" + iad);
			LogUtil.si(getClass(), "AIP" + aip);
			LogUtil.si(getClass(), "CSN" + csn);
			LogUtil.si(getClass(), "Unpr Num" + unprnum);
			LogUtil.si(getClass(), "CVMR" + cvmr);
			LogUtil.si(getClass(), "Term Cap" + termcap);

			// field55 is rebuilt from the current tags before it is copied into the script data
			// below.
			setF55_BILL();
			
			OutputPBOCResult out = new OutputPBOCResult(indata);
			
			LogUtil.si(getClass(), "电子现金交易成功");
			LogUtil.si(getClass(), "Electronic cash transactions are successful");
			out.setScriptData(BCDHelper.bcdToString(field55.content, 0,
					field55.contentLen));
			out.setResult(0);
			LogUtil.si(getClass(), "setResult(0)");

			// The TC data is the first 8 bytes of tag 9F26 as 16 hex digits.
			out.setTCData(BCDHelper.bcdToString(mPosEmv
					.EmvGetTlvData(-24794), 0, 8));
			
			byte[] resevreF55 = null;
			resevreF55 = setReverseF55();
			
			// The reversal TLV is expanded to ASCII with two characters per byte, so a 20-byte TLV
			// gives a 40-character string.
			byte[] assciiReseF55 = new byte[resevreF55.length * 2];
			
			BCDASCII.fromBCDToASCII(resevreF55, 0, assciiReseF55, 0,
					assciiReseF55.length, true);
			
			out.setReversalData(new String(assciiReseF55, 0,
					assciiReseF55.length));
			
			 LogUtil.si(getClass(), "setReversalData");
			
			PbocCallbackHandler.getInstence().notifyResult(
					PbocCallbackHandler.onTransactionResult,
					PBOCTransactionResult.APPROVED, out.getIntent());
			return;
		}

		// Only balance and detail queries reach this point, because every payment path above
		// returns. The handler then routes type 280 to TOQUERYBALANCE and type 281 to
		// TOQUERYBUSIDETAIL.
		mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
		mApp.mCurrTran.setQpbocRet(iret);
		int QPbocStep = mApp.mCurrTran.getQpbocStep();
		getHandler().sendEmptyMessage(QPbocStep);
	}

	/**
	 * QPBOC处理流程.
	 */
	public void DoQPbocFlowWithoutHandler(Activity activity) {
		// Runs the same sequence as the no-argument version, but posts nothing to QpbocGo: the
		// outcome is left on mApp.mCurrTran as a step code and a return code. A callback is sent
		// only on a CVM exception. gpo is not assigned here, so selection uses whatever value the
		// last flow left.
		int iret = 0;
		PosAccessoryManager posAm = PosAccessoryManager.getDefault();
		long dAmt = 0;
		Intent intent = null;
		byte[] date;
		readlog = 0;

		if (mApp.mCurrTran.getType() == 280
				|| mApp.mCurrTran.getType() == 281) {
			if (mPosEmv == null) {
				mPosEmv = PosEmvCoreManager.getDefault();
				mPosEmv.EmvEnvInit();
			}

			DoPreProc("0");
			if (mApp.mCurrTran.getType() == 281) {
				readlog = 1;// 有读取log
				iLogIndex = 0;
			}
		}

		iret = DoQpbocTrans();

		LogUtil.si(getClass(), "DoQpbocTrans() >>>>>" + "  iret : " + iret);
		if (iret != 0) {
			// -4 is stored without a step or card eject. Every other selection failure is stored
			// with step 0, and the card is ejected and closed.
			if (iret == -4) {
				mApp.mCurrTran.setQpbocRet(-4);
				return;
			}
			mApp.mCurrTran.setQpbocRet(iret);
			mApp.mCurrTran.setQpbocStep(0);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}

		if (mApp.mCurrTran.getType() == 280
				|| mApp.mCurrTran.getType() == 281) {
		} else {
			// 1. 终端风险管理处理
			iret = mPosEmv.QPbocTerminalProcess();
			LogUtil.si(getClass(), "QPbocTerminalProcess() >>>>>" + "  iret : "
					+ iret);
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (iret != -70008) {
				mApp.mCurrTran.setQpbocStep(TODOTERMPROCES);
				mApp.mCurrTran.setQpbocRet(iret);
				return;
			}

			// 2.准备第二次握手请求数据
			iret = mPosEmv.QPbocTrans();
			LogUtil.si(getClass(), "QPbocTrans() >>>>>" + "  iret : " + iret);
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (iret != 1) {
				mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
				mApp.mCurrTran.setQpbocRet(iret);
				return;
			}

			try {
				mPosEmv.QPbocDoCvm();
			} catch (Exception e) {
				mApp.mCurrTran.setIcResult("Go wrong,Trading terminates");
				mApp.mCurrTran.setIcResultRsp(-9);
				Intent result = new Intent();
				result.putExtra("state", "PBOC");
				result.putExtra("code", 170);
				PbocCallbackHandler.getInstence().notifyResult(
						PbocCallbackHandler.onError, result);
				return;
			}

			// 3.读取脱机数据
			iret = mPosEmv.QPbocReadRecordData();
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (iret != 0) {
				if (iret == 80) {
					iret = -2;
				} else if (iret == 81) {
					iret = -3;
				} else if (iret == -70004) {
					posAm.setBeep(true, 1500, 500);
					try {
						Thread.currentThread();
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					posAm.setBeep(true, 1500, 500);
					mApp.mCurrTran.setIcResult("The card was blacklisted");
					mApp.mCurrTran.setIcResultRsp(-1);
					SpFunctions spFunc = new SpFunctions();
					spFunc.IccEject();
					spFunc.PiccClose();
					return;
				} else {
					mApp.mCurrTran.setIcResult("Transaction failure");
					mApp.mCurrTran.setIcResultRsp(-1);
					posAm.setBeep(true, 1500, 500);
					try {
						Thread.currentThread();
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					posAm.setBeep(true, 1500, 500);
					SpFunctions spFunc = new SpFunctions();
					spFunc.IccEject();
					spFunc.PiccClose();
					return;
				}
				// Only 80 and 81 reach this point, stored as -2 and -3 with step 0.
				mApp.mCurrTran.setQpbocRet(iret);
				mApp.mCurrTran.setQpbocStep(0);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			}

			// 异常文件
			if (mPosEmv.EmvGetTlvData(-24716) != null) {
				PosTermInfo termInfo = mPosEmv.EmvGetTermInfo();
				termInfo.bExceptionFile = 1;
				mPosEmv.EmvSetTermInfo(termInfo);

				iret = mPosEmv.EmvCheckException();

				if (iret == -70004) {
					posAm.setBeep(true, 1500, 500);
					try {
						Thread.currentThread();
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					posAm.setBeep(true, 1500, 500);
					mApp.mCurrTran.setIcResult("The card was blacklisted");
					mApp.mCurrTran.setIcResultRsp(-1);
					SpFunctions spFunc = new SpFunctions();
					spFunc.IccEject();
					spFunc.PiccClose();

					return;
				}
			}

			posAm.setBeep(true, 1500, 500);
			// 4.脱机数据认证
			iret = mPosEmv.QPbocFdda();
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (iret != 0) {
				lcdHandler.postDelayed(runnable, 750);
				mApp.mCurrTran.setQpbocStep(TODOFDDA);
				mApp.mCurrTran.setQpbocRet(iret);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();
				return;
			}

			lcdHandler.postDelayed(runnable, 750);
			dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();

			byte[] DataOut = mPosEmv
					.EmvGetTlvData(-24716); // 9F74

			if (DataOut != null) {
				mApp.mCurrTran.setbEcBusiness(true);
			} else {
				mApp.mCurrTran.setbEcBusiness(false);
			}

			DataOut = mPosEmv.EmvGetTlvData(90);
			if (DataOut != null) {
				String cardNum = BCDHelper.bcdToString(DataOut, 0,
						DataOut.length);
				cardNum = AppUtil.removeTailF(cardNum);
				mApp.mCurrTran.setCardNumber(cardNum);
			} else {
				mApp.mCurrTran.setCardNumber(null);
			}

			DataOut = mPosEmv.EmvGetTlvData(24372);
			if (DataOut != null) {
				LogUtil.si(getClass(),
						" "
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
				mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0,
						DataOut.length));

			} else {
				mApp.mCurrTran.setCardSeqNo(null);
			}
			date = mPosEmv.EmvGetTlvData(24356);
			if (date != null) {
				LogUtil.si(getClass(), " "
						+ BCDHelper.bcdToString(date, 0, date.length));
			}

			if (mApp.mCurrTran.getCreditCode() == null) {
				mApp.mCurrTran.setCreditCode("CUP");
			}

			// Type 283 is stored with step TOREADYTOONLINE so online preparation can follow. Other
			// types end here as an offline success.
			if (mApp.mCurrTran.getType() == 283) {
				mApp.mCurrTran.setQpbocStep(TOREADYTOONLINE);
				mApp.mCurrTran.setQpbocRet(0);
				SpFunctions spFunc = new SpFunctions();
				spFunc.IccEject();
				spFunc.PiccClose();

				return;
			}

			mApp.mCurrTran.setQpbocRet(0);
			mApp.mCurrTran.setIcResult("Trade success");
			mApp.mCurrTran.setIcResultRsp(0);
			SpFunctions spFunc = new SpFunctions();
			spFunc.IccEject();
			spFunc.PiccClose();
			return;
		}

		// Reached only by balance and detail queries, because every payment path returns above.
		mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
		mApp.mCurrTran.setQpbocRet(iret);
	}

	/**
	 * 卡模式简单流程
	 * 
	 * @return 0 成功；其他 失败
	 */
	public int DoQPbocSimpleFlow() {
		// Reads the card's identification data without completing a payment. After selection and
		// terminal processing it reads the PAN-bearing records and copies the card number, track,
		// sequence number and expiry into mApp.mCurrTran and outputCardInfoData. Returns the
		// DoQpbocTrans code on selection failure, -1 on a failed terminal step, and 0 otherwise.
		outputCardInfoData= new OutputCardInfoData(new Intent());

		int iret = 0;
		readlog = 0;

		// DoPreProc runs with "0" for every type, and a second time for balance and detail
		// queries, so the kernel always gets a zero amount on this path.
		DoPreProc("0");

		if (mApp.mCurrTran.getType() == 280
				|| mApp.mCurrTran.getType() == 281) {
			LogUtil.si(getClass(), "简易流程查询余额或者明细");
			LogUtil.si(getClass(), "Simple process query balance or detail");
			gpo = false;

			if (mPosEmv == null) {
				mPosEmv = PosEmvCoreManager.getDefault();
				mPosEmv.EmvEnvInit();
			}

			DoPreProc("0");
			if (mApp.mCurrTran.getType() == 281) {
				readlog = 1;// 有读取log
				iLogIndex = 0;
			}
		} else {
			gpo = true;
		}

		iret = DoQpbocTrans();

		if (iret != 0) {
			return iret;
		}

		if (mApp.mCurrTran.getType() == 280
				|| mApp.mCurrTran.getType() == 281) {

		} else {

			// 终端风险管理处理
			iret = mPosEmv.QPbocTerminalProcess();
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (iret != -70008) {
				return -1;
			}

			// 准备第二次握手请求数据
			iret = mPosEmv.QPbocTrans();
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only -70001 and -9 stop here. Other QPbocTrans codes, including 0 and 2, still go on
			// to read the records.
			if (iret == -70001 || iret == -9) {
				return -1;
			}

			// 读取脱机数据
			iret = mPosEmv.QPbocReadPanByReadRecord();
			
			try {
				ServiceManager.getInstence().getPboc().setLastErrCode(iret);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String cardNum = null;
			// The tag 90 value fills both PAN fields of outputCardInfoData. The track value below
			// then replaces the transaction's card number, or clears it when the track is absent,
			// while the output keeps the tag 90 PAN.
			byte[] DataOut = mPosEmv.EmvGetTlvData(90);
			if (DataOut != null) {
				cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
				cardNum = AppUtil.removeTailF(cardNum);
				mApp.mCurrTran.setCardNumber(cardNum);
                outputCardInfoData.setPAN(cardNum);
                outputCardInfoData.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum,true));
			}

			DataOut = mPosEmv.EmvGetTlvData(87);
			if (DataOut != null) {
				String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
                // The output track is the raw hex string of tag 87, not the ASCII conversion used
                // in the ARQC branch.
                outputCardInfoData.setTrack(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
				int dIndex = tr2.indexOf("D");
				// A track text with no 'D' makes substring throw, and the exception leaves this
				// method.
				cardNum = tr2.substring(0, dIndex);
				mApp.mCurrTran.setCardNumber(cardNum);
			} else {
				mApp.mCurrTran.setCardNumber(null);
			}

			DataOut = mPosEmv.EmvGetTlvData(24372);
			if (DataOut != null) {
				LogUtil.si(getClass(),
						" "
								+ BCDHelper.bcdToString(DataOut, 0,
										DataOut.length));
				mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0,
						DataOut.length));
                outputCardInfoData.setCardSN(BCDHelper.bcdToString(DataOut, 0, DataOut.length));
			} else {
				mApp.mCurrTran.setCardSeqNo(null);
                outputCardInfoData.setCardSN(null);
			}

			if (mApp.mCurrTran.getCreditCode() == null) {
				mApp.mCurrTran.setCreditCode("CUP");
			}
			
			byte[] date = mPosEmv.EmvGetTlvData(24356);
			if (date != null) {
				LogUtil.si(getClass(), " "
						+ BCDHelper.bcdToString(date, 0, date.length));
                outputCardInfoData.setExpiredDate(BCDHelper.bcdToString(date, 0, date.length));
			}
			
			return 0;
		}

		// Reached only by balance and detail queries. Their handler cases report the result, and
		// this method still returns 0.
		mApp.mCurrTran.setQpbocStep(TODOQPBOCTRANS);
		mApp.mCurrTran.setQpbocRet(iret);
		int QPbocStep = mApp.mCurrTran.getQpbocStep();
		getHandler().sendEmptyMessage(QPbocStep);
		return 0;
	}

	/**
	 * 卡模式简单流程
	 */
	public int DoQPbocSimpleFlow(Activity activity) {
		// Payment-only variant: it has no query handling and no outputCardInfoData, and its
		// results go to mApp.mCurrTran only, with the same return codes.
		int iret = 0;
		readlog = 0;

		// 0. 准备交易前数据
		DoPreProc("0");

		iret = DoQpbocTrans();

		if (iret != 0)
			return iret;

		// 1. 终端风险管理处理
		iret = mPosEmv.QPbocTerminalProcess();
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (iret != -70008)
			return -1;

		// 2.准备第二次握手请求数据
		iret = mPosEmv.QPbocTrans();
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (iret == -70001 || iret == -9)
			return -1;

		// 3.读取脱机数据
		iret = mPosEmv.QPbocReadPanByReadRecord();
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(iret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String cardNum = null;
		byte[] DataOut = mPosEmv.EmvGetTlvData(90);
		if (DataOut != null) {
			cardNum = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			cardNum = AppUtil.removeTailF(cardNum);
			mApp.mCurrTran.setCardNumber(cardNum);
		}

		DataOut = mPosEmv.EmvGetTlvData(87);
		if (DataOut != null) {

			String tr2 = BCDHelper.bcdToString(DataOut, 0, DataOut.length);
			int dIndex = tr2.indexOf("D");
			cardNum = tr2.substring(0, dIndex);
			mApp.mCurrTran.setCardNumber(cardNum);

		} else {
			mApp.mCurrTran.setCardNumber(null);
		}

		DataOut = mPosEmv.EmvGetTlvData(24372);
		if (DataOut != null) {
			LogUtil.si(getClass(),
					" "
							+ BCDHelper.bcdToString(DataOut, 0,
									DataOut.length));
			mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(DataOut, 0,
					DataOut.length));
		} else {
			mApp.mCurrTran.setCardSeqNo(null);
		}

		if (mApp.mCurrTran.getCreditCode() == null) {
			mApp.mCurrTran.setCreditCode("CUP");
		}

		byte[] date = mPosEmv.EmvGetTlvData(24356);
		if (date != null) {
			LogUtil.si(getClass(), " "
					+ BCDHelper.bcdToString(date, 0, date.length));
		}

		return 0;
	}

	/**
	 * do the application select refer to pboc
	 * 
	 * @return 0: ok; -1: no application; -9: no CUP application (external card)
	 */
	public int doAppSel() {

		// Checks the kernel's candidate list for an application whose AID starts with the five
		// bytes A000000333. selI keeps the last match and pbocAppcnt counts matches, but only the
		// no-match case changes the result. A count of zero returns -1, no match returns -9, and a
		// null list from EmvGetReadyAppList returns 0.
		int appnum = mPosEmv.EmvGetAppListNum();
		LogUtil.si(getClass(), "appnum = " + appnum);
		int i = 0;
		if (appnum == 0) {
			LogUtil.si(getClass(), "no app in Applist");
			mApp.mCurrTran.setIcResult("The application list does not exist");
			return -1;
		}
		PosEmvAppList[] list = mPosEmv.EmvGetReadyAppList();
		int pbocAppcnt = 0;
		int selI = -1;

		if (list != null) {
			LogUtil.si(getClass(), "EMV_APPLIST-------1");
			String pbocApp = "A000000333";
			for (i = 0; i < list.length; i++) {
				// Five bytes give ten hex digits, so an AID of A0000003330101 compares as
				// A000000333 and matches.
				String strAid = BCDHelper.bcdToString(list[i].AID, 0, 5);
				LogUtil.si(getClass(), "strAid = " + strAid);
				if (pbocApp.equals(strAid)) {
					LogUtil.si(getClass(), "EMV_APPLIST(i = " + i + ")");
					pbocAppcnt++;
					selI = i;
				}
			}

			if (selI == -1) {
				/**
				 * 外卡不支持
				 */
				LogUtil.si(getClass(), "外卡");
				LogUtil.si(getClass(), "External card");
				return -9;
			}
			return 0;
		}

		return 0;
	}

	/**
	 * do the real pboc transaction refer to pboc
	 * 
	 * @return 0: pboc transaction went very well, go to continue the following;
	 *         others : something wrong, such as the application for pboc isn't
	 *         available on the card；
	 */
	public int DoQpbocTrans() {
		// Builds the candidate list, checks for a PBOC application and selects it, translating
		// kernel codes into the small negative codes the flows and the case-0 dispatcher use.
		// After selection, 80 maps to -2, 81 to -3, -70022 to -5, -70004 to -6, -70001 to -7 and
		// other failures to -4. A -70001 from list creation is returned unchanged, and -9 means no
		// PBOC application or a selection exception.
		LogUtil.si(getClass(), "DoQpbocTrans>>>>>");

		int ret = 0;
		// readlog is passed to list creation and also chooses the selection call below.
		ret = mPosEmv.EmvCreateAppList(readlog);

		LogUtil.si(getClass(), "EmvCreateAppList[ret]: " + ret);
		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		switch (ret) {
		case -70001:
			return -70001;

		case 80:
			return -2;

		case 81:
			return -3;

		case 0:
			ret = doAppSel();
			switch (ret) {
			case -9:
				LogUtil.se(getClass(), "外卡");
				LogUtil.se(getClass(), "External card");
				return -9;

			case -1:
				LogUtil.se(getClass(), "选择应用出错");
				LogUtil.se(getClass(), "Choose application error");
				return -4;

			default:
				break;
			}
			break;
		default:
			return -4;
		}

		LogUtil.si(getClass(), "goto EmvSelect App");
		LogUtil.si(
				getClass(),
				"EmvCreateAppList   QPbocGetTerminalTransAttr() "
						+ BCDHelper.hex2DebugHexString(
								mPosEmv.QPbocGetTerminalTransAttr(),
								mPosEmv.QPbocGetTerminalTransAttr().length));

		try {
			// There are three selection calls. Without log reading, gpo chooses between selection
			// without GPO (queries) and normal selection; with log reading, the log selection is
			// used whatever gpo holds.
			if (readlog == 0) {
				if (gpo == false) {
					LogUtil.si(getClass(), "无读取log无GPO选择应用");
					LogUtil.si(getClass(), "No GPO selection application for unread log");
					ret = mPosEmv.PiccSelectAppNoGPO(0);
				} else {
					LogUtil.si(getClass(), "无读取log有GPO选择应用");
					LogUtil.si(getClass(), "No read log has GPO selection application");
					ret = mPosEmv.EmvSelectApp(0, 0);
				}
			} else {
				LogUtil.si(getClass(), "有读取log有GPO选择应用");
				LogUtil.si(getClass(), "There is read log with GPO selection application");
				ret = mPosEmv.EmvSelectAppForLog(0, 1, 0);
			}
		} catch (Exception e) {
			// An exception during selection is reported at once as onError -70013, and -9 is
			// returned to the flow.
			Intent error = new Intent();
			error.putExtra("state", "PBOC");
			error.putExtra("code", -70013);
			PbocCallbackHandler.getInstence().notifyResult(
					PbocCallbackHandler.onError, error);
			return -9;
		}

		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.si(
				getClass(),
				"EmvSelectApp   QPbocGetTerminalTransAttr() "
						+ BCDHelper.hex2DebugHexString(
								mPosEmv.QPbocGetTerminalTransAttr(),
								mPosEmv.QPbocGetTerminalTransAttr().length));
		LogUtil.si(getClass(), "EmvSelect App[ret]:" + ret);

		byte[] tag9f68;
		try {

			// Tag 9F68 is read only for the log. A failure here is caught and does not change the
			// result.
			if (Property.getInstance().isCardReaderExist()) {

				tag9f68 = comService.getInstance().cardReader
						.EmvGetDataPicc(40808);
			} else {
				tag9f68 = comService.getInstance().EmvGetData(40808);
			}

			if (tag9f68 != null) {
				LogUtil.si(getClass(), "[9f68]:"
						+ BCDHelper.hex2DebugHexString(tag9f68, tag9f68.length));

			} else {
				LogUtil.se(getClass(), "[9f68]:null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (ret == 80) {
			return -2;
		} else if (ret == 81) {
			return -3;
		} else if (ret == -70022) {
			return -5;
		} else if (ret == -70004) {
			return -6;// 卡片黑名单
		} else if (ret == -70001) {
			return -7;
		} else if (ret != 0) {
			return -4;
		} else {
			return 0;
		}

	}

	/**
	 * Exposes QpbocGo so step codes can be posted from outside. Posting the step stored on
	 * mApp.mCurrTran resumes the transaction at that step.
	 */
	public Handler getHandler() {
		return QpbocGo;
	}

	/**
	 * 读取卡片交易明细
	 * 
	 * @return 交易明细记录
	 */
	private List<String> getLastTenDetailInquiryInfo() {
		// Reads card log records 1 to 99 in order and stops at the first null. If a read throws,
		// detailLog keeps the previous record, which is then added again; a throw on the first
		// read leaves it null and ends the loop.
		LogUtil.si(getClass(), "getLastTenDetailInquiryInfo() >>>>>");

		List<String> listLog = new ArrayList<String>();
		String detailLog = null;

		for (int k = 1; k < 100; k++) {
			LogUtil.si(getClass(), "读取第" + k + "条记录");
			LogUtil.si(getClass(), "Reading the " + k + " records");
			try {
				detailLog = mPosEmv.EmvReadCardLog(k);
			} catch (Exception e) {
				LogUtil.si(getClass(),
						"读取日志出现异常 = " + e.getMessage());
				LogUtil.si(getClass(),
						"Reading log exception = " + e.getMessage());
			}

			LogUtil.si(getClass(), "detailLog = " + detailLog);

			if (detailLog == null) {
				LogUtil.si(getClass(), "log is null ....");
				break;
			}
			listLog.add(detailLog);
		}

		LogUtil.si(getClass(), "end getLastTenDetailInquiryInfo()");
		return listLog;
	}

	public int parseF55(byte[] F55_Field) {
		// Walks the TLV bytes only to log each tag, length and value; nothing is stored, and the
		// only value returned is 0. The code uses TLVParse's result as tag, value offset and value
		// length, and moves i to the end of each value.
		LogUtil.si(getClass(), "parseF55 ..");
		LogUtil.si(getClass(), "F55 len = " + F55_Field.length);
		short[] tagInfo = null;
		byte[] buffer = null;
		int offset = 0;
		int bytes_len = 0;
		int i = 0;
		int length = 0;
		for (i = 0; i < F55_Field.length;) {
			// i advances only when TLVParse gives three values that fit inside the array. For a
			// null result, a different length, or a value running past the end, i is unchanged and
			// the same offset is parsed again.
			if ((tagInfo = AppUtil.TLVParse(F55_Field, i)) == null) {
				continue;
			}
			if (tagInfo.length == 3) {
				length = F55_Field.length;

				if (length < (tagInfo[1] + tagInfo[2])) {
					continue;
				}
				offset = tagInfo[1];
				bytes_len = tagInfo[2];
				buffer = new byte[bytes_len];
				System.arraycopy(F55_Field, offset, buffer, 0, bytes_len);

				LogUtil.si(
						QPbocActivity.class,
						"TLVParse ["
								+ StringUtil.toHexString(
										AppUtil.shortToByte2(tagInfo[0]), false)
								+ "]" + "[" + tagInfo[2] + "][" + StringUtil.toHexString(buffer)
								+ "]");

				// For example, a value at offset 3 with length 8 moves i to 11, where the next tag
				// starts.
				i = tagInfo[1] + tagInfo[2];
			}
		}
		return 0;
	}

	/**
	 * set field 55 based on qpboc refer to pboc
	 * 
	 * @return 0: field 55 packed; -1: transaction type not supported
	 */
	public int setF55_BILL() {
		// Packs field 55 as a TLV sequence of kernel tags for the payment types listed below,
		// stores it in field55 and returns 0. Any other type returns -1 and leaves field55 as it
		// was. The common tags come first, followed by one of two tag sets chosen by the
		// transaction's electronic-cash flag.
		LogUtil.si(getClass(), "setF55_BILL...");

		// All entries must fit in this 256-byte buffer. offset is the running end returned by each
		// TLVAppend, and the final field is cut to exactly offset bytes.
		byte[] buffer = new byte[256];
		byte[] Field55 = null;
		int offset = 0;
		int ret = 0;
		byte[] DataOut = null;
		byte[] IAD = null;

		int funType = mApp.mCurrTran.getType();
		LogUtil.si(getClass(), "funType = " + funType);
		switch (mApp.mCurrTran.getType()) {
		case 258:
		case 259:
		case 260:
		case 261:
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
		case 290: {
			LogUtil.si(getClass(), " %%%%     mPosEmv : " + mPosEmv);

			byte[] appCryp = new byte[8];// 9F26

			appCryp = mPosEmv.EmvGetTlvData(-24794);
			if (appCryp != null) {
				LogUtil.si(
						getClass(),
						"0x9F26[appCryp]:"
								+ BCDHelper.hex2DebugHexString(appCryp,
										appCryp.length));
				// Several tags are written with a fixed length: 8 for 9F26, 1 for 9F27, 4 for
				// 9F37, 2 for 9F36, 5 for TVR, 3 for 9A, 1 for 9C, 6 for 9F02 and 9F03, 2 for
				// 5F2A, 82 and 9F1A, and 3 for 9F33. The others use the length the kernel
				// returned.
				offset = AppUtil.TLVAppend((short) -24794, appCryp, 0, buffer, offset, 8);
			}

			// 9F10
			IAD = mPosEmv.EmvGetTlvData(-24816);
			if (IAD != null) {
				LogUtil.si(
						getClass(),
						"0x9F10[IAD]:"
								+ BCDHelper.bcdToString(IAD, 0, IAD.length));
				offset = AppUtil.TLVAppend((short) -24816, IAD, 0, buffer, offset, IAD.length);
			}

			// 9F27
			byte[] CID = mPosEmv.EmvGetTlvData(-24793);
			if (CID != null) {
				LogUtil.si(getClass(), "1>>>>0x9F27[CID]:"
						+ BCDHelper.bcdToString(CID, 0, CID.length));
				offset = AppUtil.TLVAppend((short) -24793, CID, 0, buffer, offset, 1);
			} else if (IAD != null) {
				// 无9F27时由9F10第5字节推算
				CID = new byte[1];
				// Without tag 9F27, the CID is derived from the fifth IAD byte by transCID, which
				// requires IAD to have at least 5 bytes.
				CID[0] = transCID(IAD[4]);
				LogUtil.si(getClass(), "2>>>>0x9F27[CID]:"
						+ BCDHelper.bcdToString(CID, 0, CID.length));
				offset = AppUtil.TLVAppend((short) -24793, CID, 0, buffer, offset, 1);
			}

			// 9F37
			byte[] unpredNum = mPosEmv.EmvGetTlvData(-24777);
			if (unpredNum != null) {
				LogUtil.si(
						getClass(),
						"0x9F37[unpredNum]:"
								+ BCDHelper.bcdToString(unpredNum, 0,
										unpredNum.length));
				offset = AppUtil.TLVAppend((short) -24777, unpredNum, 0, buffer, offset, 4);
			}
			// 9F36
			byte[] ATC = new byte[2];
			ATC = mPosEmv.EmvGetTlvData(-24778);
			if (ATC != null) {
				LogUtil.si(getClass(), "0x9F36[ATC]:"
						+ BCDHelper.bcdToString(ATC, 0, ATC.length));
				offset = AppUtil.TLVAppend((short) -24778, ATC, 0, buffer, offset, 2);
			}
			// 0x95
			byte[] TVR = mPosEmv.EmvGetTlvData(149);
			if (TVR != null) {
				LogUtil.si(getClass(),
						"0x95[TVR]:" + BCDHelper.bcdToString(TVR, 0, TVR.length));
				offset = AppUtil.TLVAppend((short) 149, TVR, 0, buffer, offset, 5);
			}
			// 0x9A
			byte[] transDate = mPosEmv.EmvGetTlvData(154);
			if (transDate != null) {
				LogUtil.si(
						getClass(),
						"0x9A[transDate]: "
								+ BCDHelper.hex2DebugHexString(transDate,
										transDate.length));
				offset = AppUtil.TLVAppend((short) 154, transDate, 0, buffer, offset, 3);
			}
			// 0x9C
			byte[] transType = mPosEmv.EmvGetTlvData(156);
			if (transType != null) {
				LogUtil.si(
						getClass(),
						"0x9C[transType]:"
								+ BCDHelper.bcdToString(transType, 0,
										transType.length));
				offset = AppUtil.TLVAppend((short) 156, transType, 0, buffer, offset, 1);
			}
			// 0x9F02
			byte[] transAmount = mPosEmv.EmvGetTlvData(-24830);
			// A missing 9F02 leaves the amount out of field 55.
			if (transAmount == null) {
				LogUtil.si(getClass(), "0x9F02 is null");
				transAmount = ("000000").getBytes();
			} else {
				LogUtil.si(
						getClass(),
						"0x9F02[transAmount]:"
								+ BCDHelper.bcdToString(transAmount, 0,
										transAmount.length));
				offset = AppUtil.TLVAppend((short) -24830, transAmount, 0, buffer, offset, 6);
			}
			// 0x5F2A
			byte[] currencyCode = mPosEmv.EmvGetTlvData(24362);
			if (currencyCode != null) {
				LogUtil.si(
						getClass(),
						"0x5F2A[currencyCode]:"
								+ BCDHelper.bcdToString(currencyCode, 0,
										currencyCode.length));
				offset = AppUtil.TLVAppend((short) 24362, currencyCode, 0, buffer, offset,  2);
			}
			// 0x82
			byte[] appInter = mPosEmv.EmvGetTlvData(130);
			if (appInter != null) {
				LogUtil.si(getClass(), "0x82[appInter]:"
						+ BCDHelper.bcdToString(appInter, 0, appInter.length));
				offset = AppUtil.TLVAppend((short) 130, appInter, 0, buffer, offset, 2);
			}
			// 0x9F1A
			byte[] terCounCode = mPosEmv.EmvGetTlvData(-24806);
			if (terCounCode != null) {
				LogUtil.si(
						getClass(),
						"0x9F1A[terCounCode]:"
								+ BCDHelper.bcdToString(terCounCode, 0,
										terCounCode.length));
				offset = AppUtil.TLVAppend((short) -24806, terCounCode, 0, buffer, offset, 2);
			}
			// 0x9F03
			byte[] amountOther = mPosEmv.EmvGetTlvData(-24829);
			// 9F03 is always written; when the kernel has none, six zero bytes are used.
			if (amountOther != null) {
			} else {
				amountOther = new byte[6];
			}
			LogUtil.si(
					getClass(),
					"0x9F03[amountOther]:"
							+ BCDHelper.bcdToString(amountOther, 0,
									amountOther.length));
			offset = AppUtil.TLVAppend((short) -24829, amountOther, 0, buffer, offset, 6);
			// 0x9F33
			byte[] terCapab = new byte[3];
			terCapab = mPosEmv.EmvGetTlvData(-24781);
			LogUtil.si(
					getClass(),
					"0x9F33[terCapab]:"
							+ BCDHelper.bcdToString(terCapab, 0,
									terCapab.length));
			offset = AppUtil.TLVAppend((short) -24781, terCapab, 0, buffer, offset, 3);

			// for quick pass
			if (mApp.mCurrTran.isbEcBusiness()) {
				// 9F1E
				LogUtil.si(getClass(), "获取电子现金快速支付TAG");
				LogUtil.si(getClass(), "Get the electronic cash to quickly pay the TAG");
				// The electronic-cash set is 9F1E, 84, 9F09, 9F41, 9F34, 9F35, 9F74 and 9F63 when
				// present, then 8A. 8A defaults to the two ASCII bytes "Y1" when the kernel has
				// none.
				DataOut = mPosEmv.EmvGetTlvData(-24802);
				if (DataOut != null) {
					LogUtil.si(getClass(), "0x9F1E[DataOut]:"
							+ BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) -24802, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x84
				DataOut = mPosEmv.EmvGetTlvData(132);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x84[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) 132, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F09
				DataOut = mPosEmv.EmvGetTlvData(-24823);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F09[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24823, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F41
				DataOut = mPosEmv.EmvGetTlvData(-24767);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F41[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24767, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F34
				DataOut = mPosEmv.EmvGetTlvData(-24780);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F34[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24780, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F35
				DataOut = mPosEmv.EmvGetTlvData(-24779);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F35[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24779, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F74
				DataOut = mPosEmv.EmvGetTlvData(-24716);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F74[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24716, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F63
				DataOut = mPosEmv.EmvGetTlvData(-24733);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F63[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24733, DataOut, 0, buffer, offset, DataOut.length);
				}

				// 0x8A
				byte[] authResCode = mPosEmv.EmvGetTlvData(138);
				if (authResCode != null) {
					LogUtil.si(getClass(), "0x8A[authResCode]:"
							+ BCDHelper.bcdToString(authResCode, 0, authResCode.length));
							offset = AppUtil.TLVAppend((short) 138, authResCode, 0, buffer, offset, 2);
				} else {
					offset = AppUtil.TLVAppend((short) 138, ("Y1").getBytes(), 0, buffer, offset, 2);
				}

			}
			// for no quick pass
			else {
				// 0x9F34
				DataOut = mPosEmv.EmvGetTlvData(-24780);
				// The non-electronic-cash set is 9F34 (three zero bytes if absent), then 9F35,
				// 9F1E, 84, 9F09, 9F41, 91, 71, 72, DF31 and 9F63 when present.
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F34[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24780, DataOut, 0, buffer, offset, DataOut.length);
				}
				else {
					offset = AppUtil.TLVAppend((short) -24780, new byte[3], 0, buffer, offset, 3);
				}
				// 0x9F35
				DataOut = mPosEmv.EmvGetTlvData(-24779);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F35[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24779, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F1E
				DataOut = mPosEmv.EmvGetTlvData(-24802);
				if (DataOut != null) {
					LogUtil.si(getClass(), "0x9F1E[DataOut]:"
							+ BCDHelper.bcdToString(DataOut, 0, DataOut.length));
					offset = AppUtil.TLVAppend((short) -24802, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x84
				DataOut = mPosEmv.EmvGetTlvData(132);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x84[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) 132, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F09
				DataOut = mPosEmv
						.EmvGetTlvData(-24823);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F09[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24823, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F41
				DataOut = mPosEmv.EmvGetTlvData(-24767);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F41[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24767, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x91
				DataOut = mPosEmv.EmvGetTlvData(145);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x91[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) 145, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x71
				DataOut = mPosEmv.EmvGetTlvData(113);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x71[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) 113, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x72
				DataOut = mPosEmv.EmvGetTlvData(114);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x72[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) 114, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0xdf31
				DataOut = mPosEmv.EmvGetTlvData(-8399);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0xDF31[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -8399, DataOut, 0, buffer, offset, DataOut.length);
				}
				// 0x9F63
				DataOut = mPosEmv.EmvGetTlvData(-24733);
				if (DataOut != null) {
					LogUtil.si(
							getClass(),
							"0x9F63[DataOut]:"
									+ BCDHelper.bcdToString(DataOut, 0,
											DataOut.length));
					offset = AppUtil.TLVAppend((short) -24733, DataOut, 0, buffer, offset, DataOut.length);
				}
			}

			Field55 = new byte[offset];
			System.arraycopy(buffer, 0, Field55, 0, Field55.length);

			LogUtil.si(getClass(), "Field55: "
					+ BCDHelper.hex2DebugHexString(Field55, Field55.length));

			// parseF55 only logs the packed tags.
			parseF55(Field55);

			// A new FieldInfo replaces the previous one, so any earlier reference to field55 keeps
			// the old content.
			field55 = new FieldInfo();
			field55.isSet = true;
			field55.content = Field55;
			field55.contentLen = Field55.length;

			break;
		}

		default:
			return -1;

		}

		return ret;
	}

	/**
	 * Turns off the yellow, green and blue LEDs and leaves red as it is. It is posted 750 ms after
	 * offline approval, after an FDDA failure in the Activity flow, or after a balance read.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			PosAccessoryManager posAm = PosAccessoryManager.getDefault();
			posAm.setLed(BwLedType.LED_YELLOW | BwLedType.LED_GREEN | BwLedType.LED_BLUE, false);
		}
	};
	
	/**
	 * Replaces the static transaction data for every user of this class.
	 */
	public void setPosApplication(GlobalTransData app) {
		mApp = app;
	}

	/**
	 * Host reply read by TOSENDFINALREQ through InputPBOCOnlineData; it holds whatever was last
	 * passed to setRespData.
	 */
	private Intent respData = null;

	public void setRespData(Intent resp) {
		respData = resp;
	}
	
	public void doAfterOnlineProcess(Intent retIntent){
		// Finishes a transaction after the host step without going through the handler. It records
		// the spendable amount and builds a result on the given Intent with EC balance, TC, script
		// and reversal data. It then releases the kernel, clears all LEDs and beeps twice on
		// failure. No callback is sent from this method.
		long dAmt = 0;
		LogUtil.si(getClass(), "TOSENDFINALREQ");
		
		dAmt = mPosEmv.QPbocGetAvailableOffSpdAmt();
		if (dAmt != -1) {
			// For example, 5000 is stored as "The unbalance can be used offline:50.0 yuan". A
			// value of -1 means the read failed and sets result code -1, which triggers the double
			// beep below.
			mApp.mCurrTran.setIcResult("The unbalance can be used offline:"+dAmt/100.0+" yuan");
			mApp.mCurrTran.setIcResultRsp(0);
		} else{
			mApp.mCurrTran.setIcResult("Obtain the available offline cancellation balance failed");
			mApp.mCurrTran.setIcResultRsp(-1);
		}
		
		OutputPBOCResult out1 = new OutputPBOCResult(retIntent);
		
		out1.setResult(0);
		
		// The EC balance is sent with currency 156 and the raw amount in hundredths as a decimal
		// string, including -1 when the read failed.
		out1.setECBalance("156", Long.toString(dAmt));
		
		out1.setTCData(BCDHelper.bcdToString(mPosEmv
				.EmvGetTlvData(-24794), 0, 8));
		
		if (mApp.mCurrTran.getIssuerScript() != null) {
			out1.setScriptData(BCDHelper.bcdToString(
					mApp.mCurrTran.getIssuerScript(),
					0,
					mApp.mCurrTran.getIssuerScript().length));
		}
		
		byte[] resevreF55 = null;

		resevreF55 = setReverseF55();
		
		// Two ASCII characters are produced per TLV byte, so the output array is twice the TLV
		// length.
		byte[] assciiReseF55 = new byte[resevreF55.length*2];
		
		BCDASCII.fromBCDToASCII(resevreF55, 0, assciiReseF55, 0,	assciiReseF55.length, true);
		
		out1.setReversalData(new String(assciiReseF55, 0, assciiReseF55.length));

		// The release, the LED-off and the failure beep repeat the work of the ENDTRANS case.
		mPosEmv.EmvDevRelease();
		PosAccessoryManager posAM = PosAccessoryManager.getDefault();
		posAM.setLed(BwLedType.LED_RED | BwLedType.LED_YELLOW | BwLedType.LED_GREEN | BwLedType.LED_BLUE, false);

		// IC交易失败时蜂鸣提示
		if (mApp.mCurrTran.getIcResultRsp() < 0) {
			PosAccessoryManager posAm = PosAccessoryManager.getDefault();
			posAm.setBeep(true, 1500, 500);
			try {
				Thread.currentThread();
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
			posAm.setBeep(true, 1500, 500);
		}
	}

	public byte[] setReverseF55() {
		// Packs the reversal TLV: the TVR, always written with length 5, then 9F1E and 9F10 when
		// present. Returns a copy cut to the bytes written.
		LogUtil.si(getClass(), "setReverseF55 ....");
		byte[] buffer = new byte[256];
		byte[] revers55 = null;
		int offset = 0;
		byte[] DataOut = null;

		DataOut = mPosEmv.EmvGetTlvData(149);
		offset = AppUtil.TLVAppend((short) 149, DataOut, 0, buffer, offset, 5);// 95

		DataOut = mPosEmv.EmvGetTlvData(-24802);
		if (DataOut != null) {
			offset = AppUtil.TLVAppend((short) -24802, DataOut, 0, buffer,
					offset, DataOut.length);// 9F1E
		}

		DataOut = mPosEmv.EmvGetTlvData(-24816);
		if (DataOut != null) {
			offset = AppUtil.TLVAppend((short) -24816, DataOut, 0, buffer,
					offset, DataOut.length);// 9F10
		}

		revers55 = new byte[offset];
		System.arraycopy(buffer, 0, revers55, 0, offset);
		LogUtil.si(getClass(), "revers55 = "
				+ BCDHelper.hex2DebugHexString(revers55, offset));
		return revers55;
	}

	public byte transCID(byte iadByte) {

		// Maps bits 5–4 of the IAD byte to a CID byte: 0 gives 0x00, 1 gives 0x40, 2 gives 0x80
		// and 3 gives 0x20. For example, 0x90 & 0x30 = 0x10, which shifted right by 4 is 1, giving
		// 0x40; 0xA5 & 0x30 = 0x20 gives 2 and so 0x80. The mask keeps cid within 0–3 even for
		// negative bytes.
		byte cid = (byte) ((iadByte & 0x30) >> 4);
		byte retcid = 0;
		switch (cid) {
		case 0:
			retcid = (byte) 0x00;
			break;

		case 1:
			retcid = (byte) 0x40;
			break;

		case 2:
			retcid = (byte) 0x80;
			break;

		case 3:
			retcid = (byte) 0x20;
			break;

		default:
			break;
		}
		return retcid;
	}
	
	public boolean bNeedOnlinePin = false;
	
    /**
     * Reset to 0 before each detail query and logged by TOQUERYBUSIDETAIL. The log reading itself
     * counts from 1 in getLastTenDetailInquiryInfo.
     */
    private int iLogIndex = 0;

}
