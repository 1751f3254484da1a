/*
 * Drives card payment transactions for a script-facing API: it detects magnetic, contact,
 * contactless and M1 cards, starts the chip kernel flow, relays cardholder and host decisions into
 * it, and loads kernel parameters. Detection goes through one shared CardReader and reports to an
 * OnCheckCardListener. startEmvProcess or startTransfer then copies the request into the
 * GlobalTransData singleton and hands control to comService. Later steps post numbered messages to
 * the PbocAppActivity handler, or call KernelFun for contactless cards. mApp.CardType, set during
 * detection, gates which calls are allowed, so detection must come before the chip-only steps.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.ConstParam;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PaymentApplication;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.utils.StringUtils;
import com.tormerix.verify.DataVerify;
import com.bw.jni.BwKernel;
import com.bw.jni.ContactlessLedDisplay;
import com.bw.jni.KernelApp;
import com.bw.jni.KernelFun;
import com.bw.jni.LoadParam;
import com.bw.jni.PiccParam;
import com.bw.jni.entity.RuPayPRMacqParam;
import com.bw.jni.entity.RuPayServicesParam;
import com.bw.jni.entity.TerminalInfoKernel;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.List;

/**
 * The collaborators held in fields are singletons fetched with getInstance, so all binder
 * instances share the same transaction record, parameters and comService. NeedGoTo, lastErrCode
 * and listener are per instance, while reader is static and shared.
 */
public class PBOCBinder extends BaseService {
    /**
     * Owner of the handler that the in-transaction methods below post their numbered messages to,
     * for both contact and contactless chip cards.
     */
    private PbocAppActivity pboc = PbocAppActivity.getInstance();
    private QPbocActivity qpboc = QPbocActivity.getInstance();
    /**
     * Receives the start commands SendMagCardInitCmd and beginEmvProcess, and releaseDev when a
     * transfer is stopped.
     */
    private comService com = comService.getInstance();

    private int cardtype;
    /**
     * CardType codes used throughout this class, as assigned in checkCards and startEmvProcess:
     * 257 after a detection error, 258 magnetic stripe, 259 contact chip, 260 contactless, 261 M1.
     */
    private GlobalTransData mApp = GlobalTransData.getInstance();

    /**
     * Set by startTransfer and startEmvProcess when the starting amount is missing, empty or not
     * positive. setAmount posts message 21 only while this is true; otherwise it just stores the
     * amount.
     */
    private boolean NeedGoTo = false;
    /**
     * Starts at -1 and changes only through setLastErrCode; getLastErrorCode returns whatever was
     * stored last.
     */
    public int lastErrCode = -1;

    // 新增加读卡多接口
    private static volatile CardReader reader = null;
    /**
     * Replaced on every checkCards call. The detection callback reads this field when an event
     * fires, so events go to the most recently supplied callback.
     */
    private OnCheckCardListener listener = null;

    /**
     * setEmvCallBackLevel compares these as whole values, not as combinable bit flags. Any other
     * value, for example 12, falls into its default branch and enables both pre-callbacks.
     */
    public static final int NO_SUPPORT_EXTRA_CALLBACK = 0; // 不支持接触与非接触前置回调
    public static final int SUPPORT_EXTRA_CALLBACK_CONTACT_CONTACTLESS = 1; // 支持接触与非接触前置回调
    public static final int SUPPORT_EXTRA_CALLBACK_ONLY_CONTACTLESS = 4; // 只支持非接前置回调
    public static final int SUPPORT_EXTRA_CALLBACK_ONLY_CONTACT = 8; // 只支持接触前置回调

    /**
     * Only keeps the context in androidContext, inherited from BaseService. All other
     * collaborators come from field initialisers.
     */
    public PBOCBinder(@NonNull Context c) {
        LogUtil.si(getClass(), "获取一次PBOC_SERVICE！！！");
        LogUtil.si(getClass(), "Get a PBOC_SERVICE!!!");
        androidContext = c;
    }

    /**
     * Starts a full transaction from the card search onward. Both arguments are checked before any
     * state changes. After that, any running contactless kernel transaction is stopped, and only
     * then are the new settings written to the shared transaction record and PiccParam. The card
     * manager is closed and the LED set to not-ready before comService is told to begin, so the
     * search starts from a closed reader.
     */
    @JavascriptInterface
    @SuppressLint("NewApi")
    public void startTransfer(int pbocType, @NonNull Intent intent, @NonNull OnPBOCListener listener) throws Exception {
        validateNull(intent, "intent");
        validateNull(listener, "listener");
        AppUtil.TransStart();
        LogUtil.clearIcData();

        KernelFun.stopContactlessTrans();

        InputPBOCInitData init = new InputPBOCInitData(intent);
        LogUtil.si(getClass(), ">>PBOC开始金额为 " + init.getAmount());
        LogUtil.si(getClass(), ">>The PBOC started the amount is " + init.getAmount());
        LogUtil.si(getClass(), ">>pbocType:" + pbocType);

        // The search timeout, QPBOC support and the two load-transaction flags sit on the shared
        // singleton where comService can read them. startEmvProcess writes the same flags except
        // the timeout.
        GlobalTransData.getInstance().SearchCardTimeout = init.getTimeout();
        GlobalTransData.getInstance().ifQSupport = init.isQPBOCSupport();
        GlobalTransData.getInstance().ifEMV_LOAD_SPEC = init.isEMV_LOAD_SPEC();
        GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = init.isEMV_LOAD_UNSPEC();
        LogUtil.si(getClass(), ">>寻卡超时时间为 " + GlobalTransData.getInstance().SearchCardTimeout);
        LogUtil.si(getClass(), ">>The finder time timeout is " + GlobalTransData.getInstance().SearchCardTimeout);
        LogUtil.si(getClass(), ">>是否支持QPBOC为 " + GlobalTransData.getInstance().ifQSupport);
        LogUtil.si(getClass(), ">>Whether or not the QPBOC is supported " + GlobalTransData.getInstance().ifQSupport);
        LogUtil.si(getClass(), ">>是否为指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
        LogUtil.si(getClass(), ">>Whether to trade for the specified account ring " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
        LogUtil.si(getClass(), ">>是否为非指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
        LogUtil.si(getClass(), ">>Whether to store transactions for non-specified accounts "
                + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
        // The listener is registered with PbocCallbackHandler before comService is started.
        // refreshListener can later swap it without restarting the transaction.
        PbocCallbackHandler.getInstence().initCallBack(listener);
        // Amounts are stored as decimal strings, and both EC flags receive the same isECSupport
        // value.
        mApp.mCurrTran.setType(pbocType);
        mApp.mCurrTran.setAmt(String.valueOf(init.getAmount()));
        mApp.mCurrTran.setOtherAmt(String.valueOf(init.getOtherAmount()));
        mApp.mCurrTran.setCardDevice(init);
        mApp.mCurrTran.setbSupportEc(init.isECSupport());
        mApp.mCurrTran.setbEcBusiness(init.isECSupport());
        mApp.mCurrTran.setbForceOnline(init.isPBOCForceOnline());
        mApp.mCurrTran.setIfSupportZeroAmount(init.ifSupportZeroAmount());
        mApp.mCurrTran.setContactlessStartType(init.getContactlessStartType());

        LogUtil.si(getClass(), ">>setbForceOnline " + init.isPBOCForceOnline());
        // Force-online goes both into the transaction record and into PiccParam. synchronParams
        // runs after the setter, so the contactless parameters are synchronised with the new
        // value.
        PiccParam.getInstance().setM_Force_Online(init.isPBOCForceOnline());
        PiccParam.getInstance().synchronParams();

        LogUtil.si(getClass(), ">>是否支持EC交易 " + init.isECSupport());
        LogUtil.si(getClass(), ">>Whether to support EC transaction " + init.isECSupport());
        LogUtil.si(getClass(), "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
        LogUtil.si(getClass(), "PBOC开始其他金额为 " + mApp.mCurrTran.getOtherAmt());
        LogUtil.si(getClass(), "The PBOC started the amount " + mApp.mCurrTran.getAmt());
        // An amount of 0, null or empty sets NeedGoTo, so a later setAmount posts message 21. An
        // amount of 100 clears it. Long.parseLong throws NumberFormatException for non-numeric
        // text, and that exception leaves this method.
        if (mApp.mCurrTran.getAmt() == null || mApp.mCurrTran.getAmt().isEmpty() || (Long.parseLong(mApp.mCurrTran.getAmt()) <= 0)) {
            NeedGoTo = true;
        } else {
            NeedGoTo = false;
        }
        // The static lock flag on comService is cleared for the new transaction. stopTransfer
        // raises the separate isStop flag instead.
        comService.ListenerLock = false;
        PosCardManager.getDefault().close();
        ContactlessLedDisplay.EventNameNoReady();

        // Last step: comService takes over using the state written above, and the result arrives
        // through the registered OnPBOCListener.
        com.SendMagCardInitCmd();
    }

    /**
     * Only swaps the callback held by PbocCallbackHandler. The transaction and all other state are
     * left as they are.
     */
    @JavascriptInterface
    public void refreshListener(@NonNull OnPBOCListener listener) {
        PbocCallbackHandler.getInstence().initCallBack(listener);
    }

    /**
     * Tears down what startTransfer set up: it closes the card manager, raises comService.isStop,
     * releases the device, ends the transaction, stops the contactless kernel and switches off all
     * LEDs. The shared CardReader used by checkCards is not stopped here; StopCheckCards does
     * that.
     */
    @JavascriptInterface
    public void stopTransfer() throws Exception {
        LogUtil.si(getClass(), "stopTransfer");
        PosCardManager.getDefault().close();
        comService.isStop = true;
        com.releaseDev();
        AppUtil.TransEnd();
        KernelFun.stopContactlessTrans();
        ContactlessLedDisplay.closeAll();
    }

    /**
     * 新增寻卡接口
     *
     * @param ifMag    带磁
     * @param ifIc     带接触IC
     * @param ifPicc   带非接IC
     * @param ifM1     带M1
     * @param timeout  寻卡超时时间
     * @param callback 寻卡回调模块
     * @throws Exception
     */
    @JavascriptInterface
    public void checkCards(boolean ifMag, boolean ifIc, boolean ifPicc, boolean ifM1, int timeout, @NonNull OnCheckCardListener callback) throws Exception {
        // The timeout must be at least 0 and the callback non-null. Both checks run before the
        // shared reader is created or changed.
        validateMinNumber(timeout, "timeout", 0);
        validateNull(callback, "callback");
        // 双重检查锁单例模式
        if (reader == null) {
            // Locking on the class with a second null check means two concurrent first calls still
            // build only one reader. The field is volatile, so the other thread sees the finished
            // object.
            synchronized (PBOCBinder.class) {
                if (reader == null) {
                    reader = new CardReader(ifMag, ifIc, ifPicc, ifM1, timeout);
                }
            }
        } else {
            // On later calls the existing reader keeps running and only has its four interface
            // flags and timeout overwritten with this call's values.
            reader.setMag(ifMag);
            reader.setIcc(ifIc);
            reader.setPicc(ifPicc);
            reader.setM1(ifM1);
            reader.setTimeout(timeout);
        }
        // Stored before detect_new so the callback finds the new listener even if an event arrives
        // straight away.
        listener = callback;

        // The anonymous listener translates the reader's numeric event codes into CardType values
        // and OnCheckCardListener calls. Each checkCards call registers a fresh one.
        reader.detect_new(new PosEmvCoreManager.EventListener() {
            @Override
            public void onError(PosEmvCoreManager emvMgr, int what, int extra) {
                // Every error sets CardType to 257 and reports state card_search. Only what == 1
                // yields code -8; 2 and any other value yield 170.
                LogUtil.se(getClass(), "onError = " + what);
                Intent result = new Intent();
                switch (what)
                {
                    case 1:
                        mApp.CardType = 257;
                        result.putExtra("state", "card_search");
                        result.putExtra("code", -8);
                        LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        break;
                    case 2:
                        mApp.CardType = 257;
                        result.putExtra("state", "card_search");
                        result.putExtra("code", 170);
                        LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        break;
                    default:
                        mApp.CardType = 257;
                        result.putExtra("state", "card_search");
                        result.putExtra("code", 170);
                        LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
                        break;
                }
                listener.onError(result);
            }

            // Informational events are only logged and change no state.
            public void onInfo(PosEmvCoreManager emvMgr, int what, int extra) {
                LogUtil.si(getClass(), "onInfo");
            }

            @Override
            public void onCardDetected(PosEmvCoreManager emvMgr, int what) {
                LogUtil.si(getClass(), "onCardDetected = " + what);
                // Each branch records CardType, and for chip cards also the transaction media,
                // before calling onFindingCard. startEmvProcess and the chip-only methods can
                // therefore rely on CardType once the callback has fired.
                switch (what) {
                    // ic card
                    case 1:
                        // Contact chip: the verification hook runs first, then 259 is reported
                        // with no extra intent. The return skips the final log line below the
                        // switch.
                        DataVerify.getInstance().verifyIcc();
                        mApp.CardType = 259;
                        mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
                        LogUtil.si(getClass(), "icc");
                        listener.onFindingCard(259, null);
                        return;
                    // picc
                    case 2: {
                        // Contactless: reported as 260, with an OutputRFCardPassInfo intent whose
                        // RF card type is also 260.
                        DataVerify.getInstance().verifyPicc();
                        mApp.CardType = 260;
                        mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
                        LogUtil.si(getClass(), "已检测到 PICC ");
                        LogUtil.si(getClass(), "PICC has been detected ");
                        OutputRFCardPassInfo recard = new OutputRFCardPassInfo(new Intent());
                        recard.setRFCardType(260);
                        listener.onFindingCard(260, recard.getIntent());
                    }
                    break;
                    // mag
                    case 4: {
                        LogUtil.si(getClass(), "检测到磁条卡");
                        LogUtil.si(getClass(), "Detect the magnetic stripe card");
                        DataVerify.getInstance().verifyMag();
                        mApp.CardType = 258;
                        // One slot per track. A track's flag stays false and its string stays null
                        // when getMagData returns null for that track.
                        boolean[] track_boolean = new boolean[3];
                        Intent intent = new Intent();
                        OutputMagCardInfo mag = new OutputMagCardInfo(intent);
                        String[] tracks = new String[3];
                        track_boolean[0] = false;
                        track_boolean[1] = false;
                        track_boolean[2] = false;
                        LogUtil.si(getClass(), "处理一磁道数据");
                        LogUtil.si(getClass(), "Processing track1 data");
                        byte[] ptrStrip1 = null;

                        // Track 1 is kept only as raw text in tracks[0]; no card fields are
                        // derived from it.
                        ptrStrip1 = reader.getMagData(1);
                        if (ptrStrip1 != null) {
                            tracks[0] = new String(ptrStrip1);
                            track_boolean[0] = true;
                            LogUtil.si(getClass(), "一磁道数据长度为：" + ptrStrip1.length);
                            LogUtil.si(getClass(), "Track1 data length is：" + ptrStrip1.length);
                        }

                        LogUtil.si(getClass(), "处理二磁道数据");
                        LogUtil.si(getClass(), "Processing track2 data");
                        byte[] ptrStrip2 = null;

                        // Track 2 is the only source of the PAN, service code and expiry date.
                        // When it is missing, those intent fields stay unset and no card number is
                        // written to the transaction record.
                        ptrStrip2 = reader.getMagData(2);
                        if (ptrStrip2 != null) {
                            tracks[1] = new String(ptrStrip2);

                            LogUtil.si(getClass(), "磁道数据长度为:" + ptrStrip2.length);
                            LogUtil.si(getClass(), "Magnetic track data length is:" + ptrStrip2.length);

                            mag.setTrack2HexString(new String(ptrStrip2));
                            mag.setServiceCode(DoCardInfoHelper.getMagCardServerCode(ptrStrip2));
                            mag.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(ptrStrip2));
                            track_boolean[1] = true;
                            LogUtil.si(getClass(), "Comservice::track2len = " + ptrStrip2.length);
                            // The full PAN goes into the output intent and into mApp.mCurrTran.
                            // The logs and MaskedPAN use formatCardNum with true on the same
                            // number.
                            mag.setPAN(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length));
                            LogUtil.si(getClass(), "磁条卡cardno = "
                                    + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
                            LogUtil.si(getClass(), "Magnetic stripe card cardno = "
                                    + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
                            LogUtil.si(getClass(), "磁条卡maskcardno = "
                                    + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
                            LogUtil.si(getClass(), "Magnetic stripe card maskcardno = "
                                    + DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
                            mag.setMaskedPAN(DoCardInfoHelper.formatCardNum(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length), true));
                            mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(ptrStrip2, ptrStrip2.length));
                        } else {
                            track_boolean[1] = false;
                        }

                        byte[] track3 = null;
                        // Track 3 is copied to both the hex-string field and tracks[2].
                        track3 = reader.getMagData(3);
                        if (track3 != null) {
                            mag.setTrack3HexString(new String(track3));
                            track_boolean[2] = true;

                            tracks[2] = new String(track3);
                        } else {
                            track_boolean[2] = false;
                        }
                        mag.setHasTracks(track_boolean);
                        mag.setTracks(tracks);

                        //蜂鸣器
                        if (Property.getInstance().isIfSupportEmvBeep()) {
                            // The beep uses the frequency and duration constants held in Property,
                            // and sounds only when EMV beeping is enabled there.
                            PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
                        }

                        // The intent now carries all three tracks and their presence flags, and
                        // CardType already reads 258.
                        listener.onFindingCard(258, mag.getIntent());

                    }
                    break;
                    // M1: reports 261 with the serial number taken from getM1cardinfo. Execution
                    // then runs into default, which only breaks.
                    case 8:
                        mApp.CardType = 261;
                        LogUtil.si(getClass(),"已检测到 M1 ");
                        LogUtil.si(getClass(),"M1 has been detected ");
                        OutputRFCardPassInfo recardM1 = new OutputRFCardPassInfo(new Intent());
                        recardM1.setRFCardType(261);
                        recardM1.setSERIALNO(reader.getM1cardinfo().mSerialNum);
                        listener.onFindingCard(261, recardM1.getIntent());
                    default:
                        break;
                }
                // Reached after every branch except the contact-chip one, which returns early.
                LogUtil.si(getClass(), "unregisterListener");
            }

        });
    }

    /**
     * Stops detection on all interfaces of the shared reader. Does nothing if checkCards has never
     * created it.
     */
    @JavascriptInterface
    public void StopCheckCards() throws Exception {
        if (reader != null) {
            reader.stopDetect();
        }
    }

    /**
     * Stops one interface by CardType code: 258 magnetic, 259 contact, 260 contactless, 261 M1.
     * Any other code, or a reader that was never created, leaves detection as it is.
     */
    @JavascriptInterface
    public void StopCheckCards(int cardType) throws Exception {
        if (reader != null) {
            switch (cardType) {
                case 258:
                    reader.stopMag();
                    break;
                case 259:
                    reader.stopIcc();
                    break;
                case 260:
                    reader.stopPicc();
                    break;
                case 261:
                    reader.stopM1();
            }
        }
    }

    /**
     * 使用检测卡接口之后调用
     */
    @JavascriptInterface
    public void startEmvProcess(int pbocType, @NonNull Intent intent, @NonNull OnPBOCListener listener) throws Exception {
        // An explicit cardType extra overrides what detection stored: 0 selects contact (259) and
        // any other value contactless (260). Without the extra, CardType must still be 259 or 260
        // from checkCards, or validateInclude throws. Magnetic, M1 or errored detections therefore
        // cannot start the chip flow here.
        LogUtil.si(getClass(), ">>intent.hasExtra cardType" + intent.hasExtra("cardType"));
        if (intent.hasExtra("cardType")) {
            int cardType = intent.getIntExtra("cardType", 0);
            if (cardType == 0) {
                mApp.CardType = 259;
            } else {
                mApp.CardType = 260;
            }
        }
        validateInclude(mApp.CardType, "cardType", new int[]{259, 260});

        LogUtil.clearIcData();

        // Same transaction setup as startTransfer, minus the search timeout, the PiccParam
        // force-online sync and the card-manager and LED resets.
        InputPBOCInitData init = new InputPBOCInitData(intent);
        LogUtil.si(getClass(), ">>PBOC开始金额为 " + init.getAmount());
        LogUtil.si(getClass(), ">>The PBOC started the amount is " + init.getAmount());
        LogUtil.si(getClass(), ">>startEmvProcess pbocType:" + pbocType);

        GlobalTransData.getInstance().ifQSupport = init.isQPBOCSupport();
        GlobalTransData.getInstance().ifEMV_LOAD_SPEC = init.isEMV_LOAD_SPEC();
        GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = init.isEMV_LOAD_UNSPEC();
        LogUtil.si(getClass(), ">>是否支持QPBOC为 " + GlobalTransData.getInstance().ifQSupport);
        LogUtil.si(getClass(), ">>Whether or not the QPBOC is supported " + GlobalTransData.getInstance().ifQSupport);
        LogUtil.si(getClass(), ">>是否为指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
        LogUtil.si(getClass(), ">>Whether to trade for the specified account ring " + GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
        LogUtil.si(getClass(), ">>是否为非指定账户圈存交易 " + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
        LogUtil.si(getClass(), ">>Whether to store transactions for non-specified accounts "
                + GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);

        PbocCallbackHandler.getInstence().initCallBack(listener);
        mApp.mCurrTran.setType(pbocType);
        mApp.mCurrTran.setAmt(String.valueOf(init.getAmount()));
        mApp.mCurrTran.setOtherAmt(String.valueOf(init.getOtherAmount()));
        mApp.mCurrTran.setCardDevice(init);
        mApp.mCurrTran.setbSupportEc(init.isECSupport());
        mApp.mCurrTran.setbEcBusiness(init.isECSupport());
        mApp.mCurrTran.setbForceOnline(init.isPBOCForceOnline());
        mApp.mCurrTran.setIfSupportZeroAmount(init.ifSupportZeroAmount());
        mApp.mCurrTran.setContactlessStartType(init.getContactlessStartType());

        LogUtil.si(getClass(), ">>是否支持EC交易 " + init.isECSupport());
        LogUtil.si(getClass(), ">>Whether to support EC transaction " + init.isECSupport());
        LogUtil.si(getClass(), "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
        LogUtil.si(getClass(), "PBOC开始其他金额为 " + mApp.mCurrTran.getOtherAmt());
        LogUtil.si(getClass(), "The PBOC started the amount " + mApp.mCurrTran.getAmt());
        // Same amount rule as startTransfer: a missing, empty or non-positive amount sets NeedGoTo
        // for a later setAmount.
        if (mApp.mCurrTran.getAmt() == null || mApp.mCurrTran.getAmt().isEmpty() || (Long.parseLong(mApp.mCurrTran.getAmt()) <= 0)) {
            NeedGoTo = true;
        } else {
            NeedGoTo = false;
        }
        // Control passes to comService with the chosen card type, 259 or 260, and results reach
        // the listener registered above.
        com.beginEmvProcess(mApp.CardType);
    }

    /**
     * 选择应用
     */
    @JavascriptInterface
    public void selectApplication(int index) throws Exception {
        // Rejects only magnetic cards (258). Every other code, including 257 after a detection
        // error, passes this check.
        if (mApp.CardType == 258) {
            throw new Exception("The magnetic stripe card process does not need to take the selectApplication interface directly，please go online");
        }
        LogUtil.si(getClass(), "selectApplication " + index);
        // The caller counts from 1 and the flow from 0, so index 1 stores 0. The selection is
        // stored before message 2 is posted, so the handler reads the new value.
        pboc.setIUserSel(index - 1);
        pboc.getHandler().sendEmptyMessage(2);
    }

    /**
     * 取消输入密码
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void cancelPinpad() throws Exception {
        // Always throws, whatever the transaction state.
        throw new Exception("This interface is not supported,please use the pinpad module method");
    }

    /**
     * 确认输入密码
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void comfirmPinpad(byte[] pin) throws Exception {
        LogUtil.si(getClass(), "进入comfirmPinpad");
        LogUtil.si(getClass(), "Enter the comfirmPinpad");
        // Only 259 and 260 pass. The flow is resumed by posting message 11 with a 100 ms delay,
        // the same message comfirmSinature and confirmCerInfo send.
        if (mApp.CardType != 259 && mApp.CardType != 260) {
            throw new Exception("Non-chip card can not go to comfirmPinpad interface");
        } else {
            pboc.getHandler().sendEmptyMessageDelayed(11, 100);
        }
    }

    /**
     * Same card-type gate and the same delayed message 11 as comfirmPinpad.
     */
    @JavascriptInterface
    public void comfirmSinature() throws Exception {
        LogUtil.si(getClass(), "Enter the comfirmSinature");
        if (mApp.CardType != 259 && mApp.CardType != 260) {
            throw new Exception("Non-chip card can not go to comfirmPinpad interface");
        } else {
            pboc.getHandler().sendEmptyMessageDelayed(11, 100);
        }
    }

    /**
     * Chip cards only; message 5 is posted with no delay.
     */
    @JavascriptInterface
    public void confirmCardInfo() throws Exception {
        LogUtil.si(getClass(), "confirmCardInfo");
        if (mApp.CardType != 259 && mApp.CardType != 260) {
            throw new Exception("The non-chip card cannot walk the confirmCardInfo interface");
        } else {
            pboc.getHandler().sendEmptyMessage(5);
        }
    }

    /**
     * The kernel's certificate verification result is set to 0 before message 11 is posted, so the
     * handler resumes with that result already in place.
     */
    @JavascriptInterface
    public void confirmCerInfo() throws Exception {
        if (mApp.CardType != 259 && mApp.CardType != 260) {
            throw new Exception("Non-chip card cannot walk the confirmCerInfo interface");
        } else {
            PbocAppActivity.mPosEmv.EmvSetCertVerifyResult(0);
            pboc.getHandler().sendEmptyMessage(11);
        }
    }

    /**
     * 设置联机结果
     *
     * @param respData
     * @throws Exception
     */
    @JavascriptInterface
    public void inputOnlineProcessResult(@NonNull Intent respData) throws Exception {
        // Chip cards only. The response intent is stored on PbocAppActivity before message 24 is
        // posted, so the handler reads this response and not an earlier one.
        LogUtil.si(getClass(), "inputOnlineProcessResult");
        if (mApp.CardType != 259 && mApp.CardType != 260) {
            throw new Exception("The non-chip card cannot go to the inputOnlineProcessResult interface");
        } else {
            pboc.setRespData(respData);
            pboc.getHandler().sendEmptyMessage(24);
        }
    }

    /**
     * 非接触联机交易处理结果回调
     */
    @JavascriptInterface
    public void inputContactlessOnlineProcessResult(@NonNull Intent respData) throws Exception {

        // Contactless only (260). Unlike inputOnlineProcessResult, the response goes straight to
        // KernelFun, not through the PbocAppActivity handler.
        LogUtil.si(getClass(), "inputContactlessOnlineProcessResult");
        if (mApp.CardType != 260) {
            throw new Exception("The no contactless card cannot go to the inputContactlessOnlineProcessResult interface");
        } else {
            KernelFun.setContactlessOnlineResult(respData);
        }
    }

    /**
     * 设置RuPay卡二次获取卡信息的等待超时时间
     *
     * @param timeOut
     */
    public void setRupayContactlessSecondTapTimeout(int timeOut) {
        // Non-positive values fall back to 60, so 0 or -5 becomes "60". The kernel receives the
        // timeout as a decimal string.
        if (timeOut <= 0) {
            // 默认为60秒
            timeOut = 60;
        }
        KernelFun.setSecondTapCardTimeOut(Integer.toString(timeOut));
    }

    /**
     * 设置普通卡二次获取卡信息的等待超时时间
     *
     * @param timeOut
     */
    public void setContactlessSecondTapTimeout(int timeOut) {
        // Calls the same KernelFun setter as setRupayContactlessSecondTapTimeout, so whichever of
        // the two runs last decides the value.
        if (timeOut <= 0) {
            // 默认为60秒
            timeOut = 60;
        }
        KernelFun.setSecondTapCardTimeOut(Integer.toString(timeOut));
    }

    /**
     * 写入AID参数
     */
    @JavascriptInterface
    public boolean updateAID(int operation, @NonNull String aid) throws Exception {
        // Both capability arrays are null; the four-argument writeAid passes the same value for
        // contact and contactless.
        return writeAid(operation, aid, null, null);
    }

    /**
     * 写入AID参数
     */
    @JavascriptInterface
    public boolean updateAID(int operation, @NonNull String aid, byte[] TerminalCapability) throws Exception {
        // The single capability reaches writeAid, which uses it for both the contact and the
        // contactless slot.
        return writeAid(operation, aid, TerminalCapability, null);
    }

    /**
     * 写入AID参数
     */
    public boolean updateAID(int operation, @NonNull String aid, byte[] contactTerminalCapability, byte[] contactlessTerminalCapability) throws Exception {
        // Five-argument writeAid, with each interface's capability kept separate and no extended
        // capability.
        return writeAid(operation, aid, contactTerminalCapability, contactlessTerminalCapability, null);
    }

    /**
     * 写入AID参数
     */
    public boolean updateAIDWithCapability(int operation, @NonNull String aid, byte[] TerminalCapability, byte[] ExTerminalCapability)
            throws Exception {
        // The one TerminalCapability array is used for both contact and contactless, with the
        // extended capability added.
        return writeAid(operation, aid, TerminalCapability, TerminalCapability, ExTerminalCapability);
    }

    /**
     * 写入AID参数
     */
    public boolean updateAIDWithCapability(int operation, @NonNull String aid, byte[] contactTerminalCapability,
                                           byte[] contactlessTerminalCapability, byte[] contactExTerminalCapability) throws Exception {
        return writeAid(operation, aid, contactTerminalCapability, contactlessTerminalCapability, contactExTerminalCapability);
    }

    /**
     * 写入AID参数
     */
    @JavascriptInterface
    public boolean updateAID(@NonNull PosEmvAppList appParam) throws Exception {
        // Loads a ready PosEmvAppList. Returns true only when LoadAIDParam returns 0, and false
        // for any other code.
        if (LoadParamManage.getInstance().LoadAIDParam(appParam) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 写入非接AID参数
     */
    @JavascriptInterface
    public boolean updateContactlessAID(int operation, @NonNull String aid, byte[] contactlessTerminalCapability) throws Exception {
        // Contactless only, through LoadContactlessAIDParam. The contact parameter set is
        // untouched.
        return writeContactlessAid(operation, aid, contactlessTerminalCapability);
    }

    /**
     * 写入接触AID参数
     */
    @JavascriptInterface
    public boolean updateContactAID(int operation, @NonNull String aid, byte[] contactTerminalCapability, byte[] contactExTerminalCapability)
            throws Exception {
        // Contact only, through LoadContactAIDParam, with an optional extended capability.
        return writeContactAid(operation, aid, contactTerminalCapability, contactExTerminalCapability);
    }

    /**
     * 写入非接AID参数
     */
    @JavascriptInterface
    public boolean updateContactlessAID(int operation, @NonNull String aid) throws Exception {
        return writeContactlessAid(operation, aid, null);
    }

    /**
     * 写入接触AID参数
     */
    @JavascriptInterface
    public boolean updateContactAID(int operation, @NonNull String aid) throws Exception {
        return writeContactAid(operation, aid, null, null);
    }

    /**
     * 写入CAPK参数
     *
     * @param operation
     * @param rid
     */
    @JavascriptInterface
    public boolean updateRID(int operation, @NonNull String rid) throws Exception {
        // rid is hex text; writeCapk packs it into BCD before loading.
        return writeCapk(operation, rid);
    }

    @JavascriptInterface
    public boolean updateRID(@NonNull PosEmvCapk cApk) throws Exception {
        // Returns true only when LoadCAPKParam reports 0.
        if (LoadParamManage.getInstance().LoadCAPKParam(cApk) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public void setAmount(int amount) throws Exception {
        // The decimal form is stored, so 1234 becomes "1234". NeedGoTo, set when the transaction
        // began without a positive amount, decides whether message 21 is posted.
        String amt = String.format("%d", amount);
        LogUtil.si(getClass(), "设置进入的金额为 " + amt);
        LogUtil.si(getClass(), "Set the amount to enter " + amt);
        mApp.mCurrTran.setAmt(amt);
        if (NeedGoTo) {
            pboc.getHandler().sendEmptyMessage(21);
        }
    }

    @JavascriptInterface
    public void setAmount(long amount) throws Exception {
        // Same as the int overload, for amounts outside the int range.
        String amt = String.format("%d", amount);
        LogUtil.si(getClass(), "设置进入的金额为 " + amt);
        LogUtil.si(getClass(), "Set the amount to enter " + amt);
        mApp.mCurrTran.setAmt(amt);
        if (NeedGoTo) {
            pboc.getHandler().sendEmptyMessage(21);
        }
    }

    /**
     * 写入aid
     *
     * @return
     */
    private boolean writeAid(int operation, @NonNull String aid, byte[] capability, byte[] exCapability) {
        // Packs aid from hex text into BCD, then loads it. bcdLen rounds up: 16 characters give 8
        // bytes, and 15 characters give 7 + 1 = 8. The same capability is passed for the contact
        // and contactless slots. Returns true only when LoadAIDParam returns 0.
        LogUtil.si(getClass(), "writeAid() >> ");
        int i = 0;
        int bcdLen = 0;
        String tmp = null;
        LoadParamManage loadparam = LoadParamManage.getInstance();
        byte[] buffer = null;

        tmp = aid;
        bcdLen = (tmp.length() / 2) + tmp.length() % 2;
        buffer = new byte[bcdLen];
        BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);

        LogUtil.si(getClass(), "AID[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));
        if (loadparam.LoadAIDParam(buffer, bcdLen, capability, capability, exCapability) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 写入非接触aid参数
     *
     * @return
     */
    private boolean writeContactlessAid(int operation, @NonNull String aid, byte[] contactlessCapability) {
        // Same packing as writeAid; only the contactless parameter set and capability are loaded.
        LogUtil.si(getClass(), "writeAid() >> ");
        int i = 0;
        int bcdLen = 0;
        String tmp = null;
        LoadParamManage loadparam = LoadParamManage.getInstance();
        byte[] buffer = null;

        tmp = aid;
        bcdLen = (tmp.length() / 2) + tmp.length() % 2;
        buffer = new byte[bcdLen];
        BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);

        LogUtil.si(getClass(), "AID[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));
        if (loadparam.LoadContactlessAIDParam(buffer, bcdLen, contactlessCapability) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 写入接触aid参数
     *
     * @return
     */
    private boolean writeContactAid(int operation, @NonNull String aid, byte[] contactCapability, byte[] contactExCapability) {
        // Same packing; loads the contact parameter set with its capability and extended
        // capability, nulls passed through as given.
        LogUtil.si(getClass(), "writeAid() >> ");
        int i = 0;
        int bcdLen = 0;
        String tmp = null;
        LoadParamManage loadparam = LoadParamManage.getInstance();
        byte[] buffer = null;

        tmp = aid;
        bcdLen = (tmp.length() / 2) + tmp.length() % 2;
        buffer = new byte[bcdLen];
        BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);

        LogUtil.si(getClass(), "AID[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));
        if (loadparam.LoadContactAIDParam(buffer, bcdLen, contactCapability, contactExCapability) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 写入AID参数
     *
     * @return
     */
    private boolean writeAid(int operation, @NonNull String aid, byte[] contactCapability, byte[] contactlessCapability,
                             byte[] contactExCapability) {
        // Same packing; each of the three capability arrays goes to its own slot, and nulls are
        // passed through.
        LogUtil.si(getClass(), "writeAid() >> ");
        int i = 0;
        int bcdLen = 0;
        String tmp = null;
        LoadParamManage loadparam = LoadParamManage.getInstance();
        byte[] buffer = null;

        tmp = aid;
        bcdLen = (tmp.length() / 2) + tmp.length() % 2;
        buffer = new byte[bcdLen];
        BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);

        LogUtil.si(getClass(), "AID[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));
        if (loadparam.LoadAIDParam(buffer, bcdLen, contactCapability, contactlessCapability, contactExCapability) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 写入CAPK参数
     *
     * @return
     */
    private boolean writeCapk(int operation, @NonNull String rid) {
        // Same hex-to-BCD packing for the rid, so 10 characters give 5 bytes. Loaded with
        // LoadCAPKParam; true only on 0.
        LogUtil.si(getClass(), "writeCapk() >> ");
        int i = 0;
        int bcdLen = 0;
        String tmp = null;
        LoadParamManage loadparam = LoadParamManage.getInstance();
        byte[] buffer = null;

        tmp = rid;
        bcdLen = (tmp.length() / 2) + tmp.length() % 2;
        buffer = new byte[bcdLen];
        BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);

        LogUtil.si(getClass(), "CAPK[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));
        if (loadparam.LoadCAPKParam(buffer, bcdLen) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 写入国密CAPK参数
     *
     * @return
     */
    private boolean writeSmCapk(int operation, @NonNull String rid) {
        // Same packing as writeCapk, but loaded through LoadSm4CAPKParam.
        LogUtil.si(getClass(), "writeCapk() >> ");
        int i = 0;
        int bcdLen = 0;
        String tmp = null;
        LoadParamManage loadparam = LoadParamManage.getInstance();
        byte[] buffer = null;

        tmp = rid;
        bcdLen = (tmp.length() / 2) + tmp.length() % 2;
        buffer = new byte[bcdLen];
        BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);

        LogUtil.si(getClass(), "CAPK[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen));
        if (loadparam.LoadSm4CAPKParam(buffer, bcdLen) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public void setMerchantName(@NonNull String merchantName) throws Exception {
        // Stored on the shared terminal record mApp.mTerm; nothing is sent to the kernel here.
        mApp.mTerm.setMerchantName(merchantName);
    }

    @JavascriptInterface
    public void setMerchantId(@NonNull String merchantId) throws Exception {
        mApp.mTerm.setMerchantId(merchantId);
    }

    @JavascriptInterface
    public void setTerminalId(@NonNull String terminalId) throws Exception {

        mApp.mTerm.setTermId(terminalId);
    }

    @JavascriptInterface
    public byte[] getEmvTlvData(int tag) throws Exception {
        // Logging runs only when LogUtil.ifShowLog is set, so the hex conversion is skipped
        // otherwise.
        if (LogUtil.ifShowLog) {
            LogUtil.si(getClass(), "tag:" + Integer.toHexString(tag));
            LogUtil.si(getClass(), "mApp.CardType:" + mApp.CardType);
        }
        byte[] returnData = null;
        // Contact cards (259) always read from the contact kernel. Other types use KernelApp only
        // when the oversea-cards switch is on, and the contact kernel otherwise.
        if (mApp.CardType == 259) {
            returnData = PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
        } else if (Property.getInstance().isIfSupportOverseaCards()) {
            returnData = KernelApp.getKernelApp().getTlvDataByte_New(tag);
        } else {
            returnData = PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
        }
        if (LogUtil.ifShowLog) {
            if (returnData == null) {
                LogUtil.si(getClass(), "getEmvTlvData null");
            } else {
                LogUtil.si(getClass(), "getEmvTlvData :" + BCDHelper.bcdToString(returnData, 0, returnData.length));
            }
        }
        return returnData;
    }

    @JavascriptInterface
    public int readEcBalance() throws Exception {

        int balance;
        // Same source choice as getEmvTlvData. In the KernelApp path, tag 0x9F79 is read as text
        // and parsed with Integer.parseInt, which throws NumberFormatException if it is not a
        // decimal integer.
        if (mApp.CardType == 259) {
            balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
        } else {
            if (Property.getInstance().isIfSupportOverseaCards()) {
                balance = Integer.parseInt(KernelApp.getKernelApp().getTlvData(0x9F79));
            } else {
                balance = PosEmvCoreManager.getDefault().EmvReadEcBalance();
            }
        }

        LogUtil.si(getClass(), "读取电子现金余额:" + balance);
        LogUtil.si(getClass(), "Reading electronic cash balance:" + balance);
        return balance;
    }

    @JavascriptInterface
    public byte[] getScriptResult() throws Exception {

        return PosEmvCoreManager.getDefault().EmvGetScriptResult();
    }

    @JavascriptInterface
    public PosTermInfo getPosTermInfo() throws Exception {

        return PosEmvCoreManager.getDefault().EmvGetTermInfo();
    }

    @JavascriptInterface
    public void setPosTermInfo(@NonNull PosTermInfo termInfo) throws Exception {

        // Writes terminal info to the contact kernel only.
        PosEmvCoreManager.getDefault().EmvSetTermInfo(termInfo);
    }

    /**
     * 获取emv参数
     */
    @JavascriptInterface
    public PosEmvParam getPosTermPara() throws Exception {

        return PosEmvCoreManager.getDefault().EmvGetTermPara();
    }

    /**
     * 设置emv参数，接触与非接都设置
     *
     * @throws Exception
     */
    @JavascriptInterface
    public void setPosTermPara(@NonNull PosEmvParam posEmvParam) throws Exception {
        // The contact kernel is always updated. The contactless copy through PiccParam happens
        // only with the oversea-cards switch on, so without it this behaves like
        // setOnlyContactPosTermPara.
        LogUtil.si(getClass(), "setPosTermPara = " + posEmvParam.toString());
        PosEmvCoreManager.getDefault().EmvSetTermPara(posEmvParam);
        if (Property.getInstance().isIfSupportOverseaCards()) {
            PiccParam.getInstance().PiccEmvParamHandle(posEmvParam);
        }
    }

    /**
     * 只设置非接emv参数
     *
     * @param posEmvParam
     * @throws Exception
     */
    @JavascriptInterface
    public void setOnlyContactlessPosTermPara(@NonNull PosEmvParam posEmvParam) throws Exception {
        LogUtil.si(getClass(), "setOnlyContactlessPosTermPara = " + posEmvParam.toString());
        // With the oversea-cards switch off, this method changes nothing apart from the log line.
        if (Property.getInstance().isIfSupportOverseaCards()) {
            PiccParam.getInstance().PiccEmvParamHandle(posEmvParam);
        }
    }

    /**
     * 只设置接触emv参数
     *
     * @param posEmvParam
     * @throws Exception
     */
    @JavascriptInterface
    public void setOnlyContactPosTermPara(@NonNull PosEmvParam posEmvParam) throws Exception {
        LogUtil.si(getClass(), "setOnlyContactPosTermPara = " + posEmvParam.toString());
        PosEmvCoreManager.getDefault().EmvSetTermPara(posEmvParam);
    }

    /**
     * 删除所有 aid 参数
     */
    @JavascriptInterface
    public void DelAid() throws Exception {
        // Contact applications are always cleared. Contactless AID parameters are cleared only
        // when the oversea-cards switch is on.
        PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(getClass(), "DelAid>>>");
            LoadParam.getInstance().DeleteAidLoadParam();
        }
    }

    /**
     * 删除所有接触的 aid 参数
     */
    public void DelContactAid() throws Exception {
        // Clears only the contact kernel's application list.
        PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();
    }

    /**
     * 删除所有非接的 aid 参数
     */
    public void DelContactlessAid() throws Exception {
        // Does nothing unless the oversea-cards switch is on.
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(getClass(), "DelAid>>>");
            LoadParam.getInstance().DeleteAidLoadParam();
        }
    }

    /**
     * 删除所有 capk 参数
     */
    @JavascriptInterface
    public void DelCapk() throws Exception {
        // Same split as DelAid, applied to CAPKs.
        PosEmvCoreManager.getDefault().EmvDelAllCapk();
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(getClass(), "DelCapk>>>");
            LoadParam.getInstance().DeleteCapkLoadParam();
        }
    }

    @JavascriptInterface
    public int getLastErrorCode() {
        return lastErrCode;
    }

    @JavascriptInterface
    public void setLastErrCode(int errcode) {
        lastErrCode = errcode;
    }

    @JavascriptInterface
    public int compressJpg(@NonNull String src, @NonNull String des) {
        // Paths are passed through unchanged, and the kernel's return code is returned as is.
        return PosEmvCoreManager.getDefault().EmvCompressToJbg(src, des);
    }

    /**
     * 设置国密是否支持
     *
     * @param gm
     */
    @JavascriptInterface
    public void setGM_Support(boolean gm) {
        PosEmvCoreManager.getDefault().EmvSetGmSupport(gm);
    }

    /**
     * 设置emv参数“是否在联合内部设置emv参数”：false为不在联合设置，true则在联合设置
     *
     * @param set
     */
    @JavascriptInterface
    public void setEmvParamSetBySdk(boolean set) {
        // Only stores the flag on Property; it takes effect wherever that flag is read.
        Property.getInstance().ifEmvParamSetBySdk = set;
    }

    /**
     * 设置是否强制非接触AMT为NULL，true：强制空
     *
     * @param set
     */
    public void setIfSupportSetContactlessAmtNULL(boolean set) {
        Property.getInstance().ifSupportSetContactlessAmtNULL = set;
    }

    @JavascriptInterface
    public void setMasterTMRD(@NonNull String tmrd) {
        // A null string is skipped. Otherwise the hex text is packed into BCD before PiccParam
        // stores it.
        if (tmrd != null) {
            PiccParam.getInstance().UpdateTRMD_Master(BCDHelper.StrToBCD(tmrd));
        }
    }

    @JavascriptInterface
    public void setCardtype(int cardType) {
        // Writes the static PbocAppActivity.cardType. This is separate from mApp.CardType, which
        // gates the methods of this class.
        PbocAppActivity.cardType = cardType;
    }

    @JavascriptInterface
    public List<PaymentApplication> getPaymentApplication() {
        return PbocAppActivity.getInstance().getPaymentApplication();
    }

    /**
     * Builds a TLV hex string from the current kernel data. Each tag is read through
     * getEmvTlvData, so the card-type source choice applies, and tags with no data are skipped.
     * TLVAppend writes into a 512-byte buffer and returns the new end offset. Each tag is cast to
     * short, so only its low 16 bits reach TLVAppend. Returns null for null or empty tags or when
     * no tag had data.
     */
    public String getF55Filed(int[] tags) throws Exception {
        byte[] buffer = new byte[512];
        int offset = 0;

        if (tags == null || tags.length == 0)
            return null;

        for (int i = 0; i < tags.length; i++) {
            byte[] DataOut = this.getEmvTlvData(tags[i]);
            LogUtil.si(getClass(), "tag:" + Integer.toHexString(tags[i]));

            if (DataOut != null) {
                LogUtil.si(getClass(), "DataOut:" + BCDHelper.bcdToString(DataOut, 0, DataOut.length));
                offset = AppUtil.TLVAppend((short) tags[i], DataOut, 0, buffer, offset, DataOut.length);
            }
        }

        if (offset <= 0)
            return null;

        // Trimmed to exactly the bytes written, then converted to hex text.
        byte[] Field55 = new byte[offset];
        System.arraycopy(buffer, 0, Field55, 0, Field55.length);
        LogUtil.si(getClass(), "Field55: " + BCDHelper.hex2DebugHexString(Field55, Field55.length));

        return BCDHelper.bcdToString(Field55, 0, Field55.length);
    }

    /**
     * 开始GPO，只支持接触，要设置为前置回调才能使用
     *
     * @throws Exception
     */
    public void startGPO() throws Exception {
        // First contact pre-callback step. It needs CardType 259 and the contact pre-callback
        // switch, which setEmvCallBackLevel turns on for level 1, 8 or an unknown value. Then
        // message 3 is posted. The later steps post 51, 26, 12 and 9000 under the same two checks.
        LogUtil.si(getClass(), "startGPO");
        if (mApp.CardType != 259) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactBeforCallBack()) {
            throw new Exception("not support contact call back");
        }
        pboc.getHandler().sendEmptyMessage(3);
    }

    /**
     * 开始读取记录，发生在GPO以后，只支持接触的前置回调
     *
     * @throws Exception
     */
    public void startReadRecord() throws Exception {
        // Same checks as startGPO, then message 51.
        LogUtil.si(getClass(), "startReadRecord");
        if (mApp.CardType != 259) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactBeforCallBack()) {
            throw new Exception("not support contact call back");
        }
        pboc.getHandler().sendEmptyMessage(51);
    }

    /**
     * 开始接触处理读记录之后的结果，只支持接触的前置回调
     *
     * @throws Exception
     */
    public void startContactAfterReadRecord() throws Exception {
        // Same checks as startGPO, then message 26.
        LogUtil.si(getClass(), "startContactAfterReadRecord");
        if (mApp.CardType != 259) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactBeforCallBack()) {
            throw new Exception("not support contact call back");
        }
        pboc.getHandler().sendEmptyMessage(26);
    }

    /**
     * 开始第一次GAC，只支持接触的前置回调
     *
     * @throws Exception
     */
    public void startGAC1() throws Exception {
        // Same checks as startGPO, then message 12.
        LogUtil.si(getClass(), "startGAC1");
        if (mApp.CardType != 259) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactBeforCallBack()) {
            throw new Exception("not support contact call back");
        }
        pboc.getHandler().sendEmptyMessage(12);
    }

    /**
     * 开始第二次GAC，只支持接触的前置回调
     *
     * @throws Exception
     */
    public void startGAC2() throws Exception {
        // Same checks as startGPO, then message 9000.
        LogUtil.si(getClass(), "startGAC2");
        if (mApp.CardType != 259) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactBeforCallBack()) {
            throw new Exception("not support contact call back");
        }
        pboc.getHandler().sendEmptyMessage(9000);
    }

    /**
     * 设置EMV TLV VALUE，只支持接触
     *
     * @param tag
     * @param data
     * @param len
     */
    public void setEmvTlvData(int tag, byte[] data, int len) throws Exception {
        // All three conditions must hold: a contact card, non-null data and the Property switch.
        // One exception covers every failing case. len bounds both the logged hex and the byte
        // count the kernel receives.
        if (mApp.CardType == 259 && data != null && Property.getInstance().ifSupportSetEmvTlv()) {
            LogUtil.si(getClass(), "setEmvTlvData tag:" + tag);
            LogUtil.si(getClass(), "setEmvTlvData len:" + len);
            LogUtil.si(getClass(), "setEmvTlvData data:" + BCDHelper.bcdToString(data, 0, len));
            PosEmvCoreManager.getDefault().EmvSetTlvData(tag, data, len);
        } else {
            throw new Exception("Card type error or not support this function");
        }

    }

    /**
     * 设置强制做CDA操作
     *
     * @throws Exception
     */
    public void setEmvForceCDA() throws Exception {
        // Same card-type and Property gate as setEmvTlvData. This only ever sets force CDA to
        // true.
        if (mApp.CardType == 259 && Property.getInstance().ifSupportSetEmvTlv()) {
            LogUtil.si(getClass(), "EmvSetForceCDA");
            PosEmvCoreManager.getDefault().EmvSetForceCDA(true);
        } else {
            throw new Exception("Card type error or not support this function");
        }
    }

    /**
     * 设置前置回调级别
     */
    public void setEmvCallBackLevel(int level) {
        // Maps the level onto the two Property switches: 0 neither, 1 both, 4 contactless only, 8
        // contact only, and any other value both.
        switch (level) {
            case NO_SUPPORT_EXTRA_CALLBACK:
                Property.getInstance().setIfSupportContactBeforCallBack(false);
                Property.getInstance().setIfSupportContactLessBeforCallBack(false);
                break;
            case SUPPORT_EXTRA_CALLBACK_CONTACT_CONTACTLESS:
                Property.getInstance().setIfSupportContactBeforCallBack(true);
                Property.getInstance().setIfSupportContactLessBeforCallBack(true);
                break;
            case SUPPORT_EXTRA_CALLBACK_ONLY_CONTACTLESS:
                Property.getInstance().setIfSupportContactBeforCallBack(false);
                Property.getInstance().setIfSupportContactLessBeforCallBack(true);
                break;
            case SUPPORT_EXTRA_CALLBACK_ONLY_CONTACT:
                Property.getInstance().setIfSupportContactBeforCallBack(true);
                Property.getInstance().setIfSupportContactLessBeforCallBack(false);
                break;
            default:
                Property.getInstance().setIfSupportContactBeforCallBack(true);
                Property.getInstance().setIfSupportContactLessBeforCallBack(true);
                break;
        }
    }

    /**
     * 设置emv参数IFD号码，长度必须为8
     *
     * @param IFD
     * @throws Exception
     */
    public void setEmvIFD(String IFD) throws Exception {
        // The IFD must be exactly 8 characters, and a null value raises NullPointerException. The
        // serial is stored in GlobalTransData and in the kernel terminal info, which is read,
        // updated and saved back. The bytes use the platform default charset.
        if (IFD.length() == 8) {
            GlobalTransData.getInstance().setEmvIFD(IFD);
            TerminalInfoKernel mInfoKernel = LoadParam.getInstance().getTerminalInfo();
            mInfoKernel.setM_IFD_Serial_Number(IFD.getBytes());
            LoadParam.getInstance().SaveTerminalInfo(mInfoKernel);
        } else {
            throw new Exception("the param length is error, the length must be 8");
        }
    }

    /**
     * 获取内核版本信息
     *
     * @param type 1返回4.3A，其他由内核获取
     * @return
     */
    public java.lang.String getKernelVersion(int type) {
        LogUtil.i(getClass(), "type:" + type);
        // Type 1 always returns the fixed text. Other types query BwKernel only when the
        // oversea-cards switch is on, and return null otherwise.
        if (type == 1) {
            return "4.3A";
        } else {
            if (Property.getInstance().isIfSupportOverseaCards()) {
                return BwKernel.GetKernelVersion(type);// 获取版本内核
            } else {
                return null;
            }
        }
    }

    /**
     * 开始非接gpo
     *
     * @param tlvData
     * @throws Exception
     */
    public void startContactlessGPO(String tlvData) throws Exception {
        // Contactless pre-callback step. It needs CardType 260 and the contactless pre-callback
        // switch (level 1, 4 or an unknown value). tlvData goes straight to KernelFun.
        LogUtil.si(getClass(), "startContactlessGPO");
        if (mApp.CardType != 260) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactLessBeforCallBack()) {
            throw new Exception("not support contactless call back");
        }
        KernelFun.startGPO(tlvData);
    }

    /**
     * 开始非接gpo
     *
     * @param tlvData
     * @throws Exception
     */
    public void startContactlessGPO(String tlvData, Bundle bundle) throws Exception {
        LogUtil.si(getClass(), "startContactlessGPO");
        if (mApp.CardType != 260) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactLessBeforCallBack()) {
            throw new Exception("not support contactless call back");
        }
        // A null bundle falls back to the one-argument start, so both overloads behave the same
        // without extra data.
        if (bundle != null) {
            KernelFun.startGPO(tlvData, bundle);
        } else {
            KernelFun.startGPO(tlvData);
        }
    }

    /**
     * 开始非接gac
     *
     * @param tlvData
     * @throws Exception
     */
    public void startContactlessGAC(String tlvData) throws Exception {
        // Same checks as startContactlessGPO, then KernelFun starts GAC with the given TLV text.
        LogUtil.si(getClass(), "startContactlessGAC");
        if (mApp.CardType != 260) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactLessBeforCallBack()) {
            throw new Exception("not support contactless call back");
        }

        KernelFun.startGAC(tlvData);
    }

    /**
     * 开始非接读记录回应
     *
     * @param tlvData
     * @throws Exception
     */
    public void startContactlessAfterReadRecord(String tlvData) throws Exception {
        // Same checks as startContactlessGPO, then the read-record response is handed to
        // KernelFun.
        LogUtil.si(getClass(), "startContactlessAfterReadRecord");
        if (mApp.CardType != 260) {
            throw new Exception("the card type error");
        }
        if (!Property.getInstance().isIfSupportContactLessBeforCallBack()) {
            throw new Exception("not support contactless call back");
        }

        KernelFun.startAfterReadRecord(tlvData);
    }

    /**
     * 设置非接是否支持选择应用
     *
     * @param flag
     */
    public void setSupportContactlessSelectAid(boolean flag) {
        Property.getInstance().setSupportContactlessSelectAid(flag);
    }

    /**
     * 设置非接是否支持脚本更新
     *
     * @param flag
     */
    public void setSupportContactlessUpdateScript(boolean flag) {
        Property.getInstance().setSupportContactlessUpdateScript(flag);
    }

    /**
     * 设置非接CashBack类型
     *
     * @param flag
     */
    public void setSupportContactlessCashBackType(boolean flag) {
        Property.getInstance().setSupportSetContactlessCallBackType(flag);
    }

    /**
     * rupay卡专用，用于设置接触多服务参数
     *
     * @param bundle
     * @throws Exception
     */
    public void loadContactCreateService(Bundle bundle) throws Exception {
        // Builds one TLV for the contact kernel's multi-service setup and loads it with
        // EmvSetRuPayServicesParam. It throws first when Property does not allow it. Keys come
        // from the bundle either as hex strings or as indexes of entries read through GetKeyBytes.
        // The result is DF77 wrapping an optional 9F06 with prmisskey and a 9F08 with the built
        // service parameters.
        LogUtil.si(getClass(), "loadContactCreateService");
        if (!Property.getInstance().isSupportContactCreateService()) {
            throw new Exception("Not Support this function");
        }

        String prmisskey = "";
        String service_data = "";
        String service_id = "";
        String service_qualifier = "";

        RuPayServicesParam ruPayServicesParam = new RuPayServicesParam();
        // Ten slots. A slot stays null unless one of the two bundle sources below fills it, and
        // build receives the array as is.
        RuPayPRMacqParam[] m_RuPayPRMacqParams = new RuPayPRMacqParam[10];

        if (bundle.containsKey("RUPAY_PRMISSKEY")) {
            prmisskey = bundle.getString("RUPAY_PRMISSKEY");
        }
        if (bundle.containsKey("RUPAY_SERVICE_PRMACQ")) {
            String ServicePrmacq = bundle.getString("RUPAY_SERVICE_PRMACQ");
            if (ServicePrmacq != null) {
                BerTlvParser mParser = new BerTlvParser();
                // The hex string is parsed as BER-TLV, and slots are looked up by the two-byte
                // tags 5F01 to 5F0A; i = 3 finds tag 5F03 and fills slot 2. Each slot gets a fresh
                // object even when its tag is absent.
                BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(ServicePrmacq));
                for (int i = 1; i <= 10; i++) {
                    BerTlv mDrlTlv = mBerTlvs.find(new BerTag(new byte[]{(byte) 0x5F, (byte) i}));
                    m_RuPayPRMacqParams[i - 1] = new RuPayPRMacqParam();
                    if (mDrlTlv != null) {
                        m_RuPayPRMacqParams[i - 1].parser(mDrlTlv.getHexValue());
                    }
                }
            }
        }

        // Runs after RUPAY_PRMISSKEY, so a key found by index replaces the hex value. If the
        // lookup returns null, the earlier hex value stays.
        if (bundle.containsKey("RUPAY_PRMISSKEY_INDEX")) {
            int index = bundle.getInt("RUPAY_PRMISSKEY_INDEX");

            byte[] data = GetKeyBytes(index);
            if (data != null) {
                prmisskey = BCDHelper.bcdToString(data, 0, data.length);
            }
        }
        // Runs after RUPAY_SERVICE_PRMACQ. Array position i overwrites slot i with the stored key,
        // index i + 1 and a KCV from KernelFun, and positions whose key is missing keep the
        // earlier slot. The array may hold at most 10 indexes, since slot i must exist.
        if (bundle.containsKey("RUPAY_SERVICE_PRMACQ_INDEX_ARRAY")) {

            int[] array = bundle.getIntArray("RUPAY_SERVICE_PRMACQ_INDEX_ARRAY");
            for (int i = 0; i < array.length; i++) {
                byte[] data = GetKeyBytes(array[i]);
                if (data != null) {
                    RuPayPRMacqParam ruPayPRMacqParam = new RuPayPRMacqParam();
                    ruPayPRMacqParam.setM_PRMacqIndex((byte) (i + 1));
                    ruPayPRMacqParam.setM_PRMacqKey(data);
                    ruPayPRMacqParam.setM_PRMacqKCV(KernelFun.getKcv(data));
                    m_RuPayPRMacqParams[i] = ruPayPRMacqParam;
                }
            }
        }

        if (bundle.containsKey("RUPAY_SERVICE_DATA")) {
            service_data = bundle.getString("RUPAY_SERVICE_DATA");
        }
        if (bundle.containsKey("RUPAY_SERVICE_ID")) {
            service_id = bundle.getString("RUPAY_SERVICE_ID");
        }
        if (bundle.containsKey("RUPAY_SERVICE_QUALIFIER")) {
            service_qualifier = bundle.getString("RUPAY_SERVICE_QUALIFIER");
        }

        // Always marked active. Service data and qualifier are packed from hex only when
        // non-empty; the service id is passed as text even when empty.
        ruPayServicesParam.setM_Active(true);
        ruPayServicesParam.setM_ServiceID(service_id);
        ruPayServicesParam.setM_RuPayPRMacqParams(m_RuPayPRMacqParams);
        if (!StringUtils.isEmpty(service_data)) {
            ruPayServicesParam.setM_ServiceData(BCDHelper.StrToBCD(service_data));
        }
        if (!StringUtils.isEmpty(service_qualifier)) {
            ruPayServicesParam.setM_ServiceQualifier(BCDHelper.StrToBCD(service_qualifier));
        }

        byte[] paramData = ruPayServicesParam.build();

        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        // An empty prmisskey leaves out the 9F06 entry entirely, and only 9F08 is wrapped.
        if (!StringUtils.isEmpty(prmisskey)) {
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F06")), BCDHelper.StrToBCD(prmisskey)));
        }

        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F08")), paramData));
        byte[] build = mBerTlvBuilder.buildArray();
        // A fresh builder, so DF77 wraps just the inner 9F06 and 9F08 bytes.
        mBerTlvBuilder = new BerTlvBuilder();
        mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("DF77")), build));
        byte[] result = mBerTlvBuilder.buildArray();

        PosEmvCoreManager.getDefault().EmvSetRuPayServicesParam(result, result.length);
    }

    /**
     * Rupay接触时是否支持多服务，true:支持,false:不支持
     *
     * @param flag
     */
    public void EmvSetRuPaySupportCreateService(boolean flag) {
        PosEmvCoreManager.getDefault().EmvSetRuPaySupportCreateService(flag);
    }

    /**
     * 设置非接退货是否不强制AAC
     *
     * @param flag
     */
    public void EmvSetContactlessRefundNotForceAAC(boolean flag) {
        Property.getInstance().setSupportContactlessRefundNotForceAAC(flag);
    }

    /**
     * 设置非接MC卡是否强制插卡
     *
     * @param flag
     */
    public void EmvSetContactlessMCInsertCard(boolean flag) {
        Property.getInstance().setSupportContactlessMcInsertCard(flag);
    }

    /**
     * Reads a stored key entry by index through PosSecurityManager. The SDK-version and
     * API-presence checks can throw before any lookup. The entry name is the index followed by
     * CUSTOMIZE_KEY.key, so index 3 gives "3CUSTOMIZE_KEY.key". Returns the filled buffer when
     * PedGetKeyEntry returns 0, and otherwise null, which both callers treat as no key.
     */
    private static byte[] GetKeyBytes(int index) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());

        int ret = -1;
        PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
        String filename = index + "CUSTOMIZE_KEY.key";

        PosByteArray posByteArray = new PosByteArray();
        ret = mPosSecManager.PedGetKeyEntry(filename, posByteArray);

        if (ret == 0) {
            return posByteArray.buffer;
        } else {
            return null;
        }
    }
}
