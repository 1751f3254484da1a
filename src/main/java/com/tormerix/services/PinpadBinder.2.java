package com.tormerix.services;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * 开启PIN输入框停止PIN输入
 */
public class PinpadBinder extends BaseService {

    /**
     * pinpad接口
     */
    private OnPinInputListener pinpad_listener = null;
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    private PinEventListener pinEventListener = new PinEventListener();

    // 为0时向监听者提供顺序按键
    private int keyBoardMode = 1;
    private byte[] randomKeys = null;
    /*弹窗key个数*/
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;


    private class PinEventListener implements PosSecurityManager.EventListener {

        @Override
        public void onPedVerifyPin(PosSecurityManager secMgr, int what, byte[] keyval) {
            try {
                LogUtil.si(getClass(), "onPedVerifyPin:" + what);
                if (keyval != null) {
                    LogUtil.si(getClass(), "onPedVerifyPin:" + BCDHelper.hex2DebugHexString(keyval, keyval.length));
                }
                // keyval is dereferenced here even though the null check above only guarded
                // logging; a null keyval throws and is swallowed by the catch, so neither the EMV
                // kernel nor the listener hears any result. Bytes 1 and 2 are read as the card
                // status words SW1 and SW2, so keyval needs at least three bytes.
                byte sw1 = (byte) (keyval[1] < 0 ? (256 + keyval[1]) : keyval[1]);
                byte sw2 = (byte) (keyval[2] < 0 ? (256 + keyval[2]) : keyval[2]);
                short errorcode = 0;
                // SW1 is the high byte and SW2 the low byte, cast to short: 0x90 0x00 gives
                // 0x9000, which prints as -28672 in the log.
                errorcode = (short) (((sw1 & 0xff) << 8) + (sw2 & 0xff));
                LogUtil.si(getClass(), "errorcode:" + errorcode);

                // PIN校验类型: 1为脱机密文, 0为脱机明文
                if (sw1 == (byte) 0x90 && sw2 == (byte) 0x00) {
                    LogUtil.si(getClass(), "脱机密文验证成功!设置内核验证结果标志为0");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1)
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) 0);
                    else
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) 0);
                    pinpad_listener.onConfirm(null, true);

                } else if (sw1 == 0x63 && (byte) (sw2 & 0xC0) == (byte) 0xC0) {
                    LogUtil.si(getClass(), "脱机密文验证失败!还有" + ((byte) (sw2 - (byte) 0xC0)) + "次机会!");
                    // No tries left, so the kernel is given -22, the same code used for the 0x69
                    // 0x83 and 0x69 0x84 branch below; with tries left no kernel result is set
                    // here.
                    if (sw2 == (byte) (0xC0))//0xC0=192  192-192=0
                    {
                        LogUtil.si(getClass(), "设置-22验证码");
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1)
                            PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -22);
                        else
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -22);
                    } else {
                        // With tries left and ciphertext verification, a fresh random is fetched
                        // for the next attempt; if that fetch returns nonzero, the listener gets
                        // 27013 instead of the status word.
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1 && PbocAppActivity.getInstance().EmvGetEncPinRandom() != 0) {
                            LogUtil.se(getClass(), "脱机密文随机码获取失败");
                            errorcode = 27013;
                        }
                    }

                    pinpad_listener.onError(errorcode);
                } else if (sw1 == 0x69 && (sw2 == (byte) 0x83 || sw2 == (byte) 0x84)) {
                    LogUtil.se(getClass(), "脱机密文验证失败!69或83错误,设置-22验证码");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1)
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -22);
                    else
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -22);
                    pinpad_listener.onError(errorcode);

                } else {
                    // Any other status word makes the kernel get -4, and the listener gets the raw
                    // status word as errorcode.
                    LogUtil.se(getClass(), "脱机密文验证失败!设置-4验证码");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1)
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -4);
                    else
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -4);
                    pinpad_listener.onError(errorcode);
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onPedPinBlockRet(PosSecurityManager secMgr, int what, byte[] keyval) {
            try {
                LogUtil.si(getClass(), "onPedPinBlockRet:" + what);
                // Without DUKPT the first byte of keyval is the PIN block length and the block
                // follows it; a block of length n makes a string of 2n characters. With DUKPT the
                // whole buffer goes to the listener unparsed.
                if (!isDukptKey) {
                    byte[] KeyValue;
                    int pwdlen = (keyval[0]);
                    KeyValue = new byte[pwdlen];
                    System.arraycopy(keyval, 1, KeyValue, 0, pwdlen);
                    String pinblock = "";
                    pinblock = BCDHelper.bcdToString(KeyValue, 0, pwdlen);
                    // The listener is removed before the kernel and the caller are told, so no
                    // later PED event for this entry reaches them.
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) 0);
                    pinpad_listener.onConfirm(pinblock.getBytes(), false);
                } else {
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) 0);
                    pinpad_listener.onConfirm(keyval, false);
                 }
            } catch (Exception e) {

            }
        }

        @Override
        public void onKeyboardShow(PosSecurityManager secMgr, byte[] random, int timeout) {
            LogUtil.si(getClass(), "onKeyboardShow: length = " + random.length);
            LogUtil.si(getClass(), "onKeyboardShow: timeout = " + timeout);
            byte[] fixkeys;
            // Only the first keyboard-show event is forwarded; ListenerLock is never cleared in
            // this class, so later shows are ignored by this instance.
            if (!ListenerLock) {
                try {
                    ListenerLock = true;
                    SpButtonNum = random.length;
                    // In mode 0 the on-screen layout is replaced by a fixed 1-9 then 0 order while
                    // the real layout is kept in randomKeys. This needs at least 11 keys; index 9
                    // keeps its random value, and a shorter array throws and is swallowed, so the
                    // listener is never shown the pad.
                    if (keyBoardMode == 0) {
                        randomKeys = new byte[random.length];
                        fixkeys = new byte[random.length];
                        System.arraycopy(random, 0, randomKeys, 0, random.length);
                        System.arraycopy(random, 0, fixkeys, 0, random.length);
                        fixkeys[0] = '1';
                        fixkeys[1] = '2';
                        fixkeys[2] = '3';
                        fixkeys[3] = '4';
                        fixkeys[4] = '5';
                        fixkeys[5] = '6';
                        fixkeys[6] = '7';
                        fixkeys[7] = '8';
                        fixkeys[8] = '9';
                        fixkeys[10] = '0';
                        pinpad_listener.onPinpadShow(fixkeys);
                    } else {
                        pinpad_listener.onPinpadShow(random);
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onKeyboardInput(PosSecurityManager secMgr, int num) {
            LogUtil.si(getClass(), "onKeyboardInput:" + num);
            // Key numbers outside 0..0x24 are dropped with no beep and no callback.
            if (num < 0 || num > 0x24)
                return;
            PinBeepStart();
            try {
                pinpad_listener.onInput(num, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onInfo(PosSecurityManager secMgr, int what, int extra) {
            LogUtil.si(getClass(), "onKeyboardonInfo:" + what + " " + extra);

        }

        @Override
        public void onError(PosSecurityManager secMgr, int what, int extra) {
            LogUtil.si(getClass(), "onError:" + what + " " + extra);
            // Every error code ends the session first: the listener is removed and the transaction
            // is ended before the code is mapped, so the branches below can't get further events.
            mPosSecManager.unregisterListener(pinEventListener);
            AppUtil.TransEnd();
            try {
                // extra is the PED result code. `what` picks the PIN kind: 0x83 is treated as
                // online PIN, and 0x86 or 0x87 as offline PIN. The branches set the matching
                // kernel result and then notify the listener.
                switch (extra) {
                    case 2:
                        PinBeepStart();
                        // Only online PIN gets a kernel result here; an offline entry finishing
                        // with code 2 only reaches the listener.
                        if (what == 0x83) {
                            LogUtil.si(getClass(), "联机密码输入完成，验证码0");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) 0);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    case 0xFC07:
                    case 0xFC08:
                    case 0xFC0A:
                        if (what == 0x86 || what == 0x87) {
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -2);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -2);
                            }
                        }
                        pinpad_listener.onError(extra);
                        break;
                    // These three codes are treated as a user cancel. In E-data mode a forced PIN
                    // bypass turns the cancel into a confirm: offline PIN gets -14 and online PIN
                    // gets 0. Without bypass, every kind gets -7.
                    case 0xFC0C:
                    case 0xFFFB:
                    case 0xFFFD:
                        PinBeepStart();
                        if (Property.getInstance().getPinPadEDataMode()) {//e数据模式
                            LogUtil.si(getClass(), "Pinpad input Cancel E-Data Mode, pin verify type--" + GlobalTransData.getInstance().getPinVerifyType());
                            LogUtil.si(getClass(), "Pinpad input Cancel E-Data Mode, is support pin by pass--" + Property.getInstance().isIfForceSupportPinByPass());
                            // Verify types 0, 1 and 2 are offline plain, offline ciphertext and
                            // online. Any other value sets no kernel result but still calls the
                            // listener.
                            if (Property.getInstance().isIfForceSupportPinByPass()){    //若支持pin   by pass，点击取消执行直接确认流程
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    LogUtil.si(getClass(), "脱机密文pin直接确认输入,强制pin by pass，验证码 -14");
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -14);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 0){
                                    LogUtil.si(getClass(), "脱机明文pin直接确认输入,强制pin by pass，验证码 -14");
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -14);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 2){
                                    LogUtil.si(getClass(), "联机pin直接确认输入,强制pin by pass，验证码 0");
                                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) 0);
                                }
                                pinpad_listener.onConfirm(null, true);
                            } else {    //若不支持pin   by pass，点击取消执行取消流程
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    LogUtil.si(getClass(), "脱机密文pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -7);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 0){
                                    LogUtil.si(getClass(), "脱机明文pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -7);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 2){
                                    LogUtil.si(getClass(), "联机pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -7);
                                }
                                pinpad_listener.onCancel();
                            }
                        } else {
                            LogUtil.si(getClass(), "Pinpad input Cancel common Mode");
                            if (what == 0x83){
                                LogUtil.si(getClass(), "联机密码用户取消,验证码-7");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -7);
                            }
                            else if (what == 0x86 || what == 0x87){
                                LogUtil.si(getClass(), "脱机密码用户取消,验证码-7");
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -7);
                                } else {
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -7);
                                }
                            }
                            pinpad_listener.onCancel();
                        }
                        break;
                    case 0xFECD:
                        pinpad_listener.onError(extra);
                        break;
                    case 0xFECE:
                        if (what == 0x83)
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -7);
                        pinpad_listener.onError(extra);
                        break;
                    // A confirm with an empty PIN is reported as confirmed. A forced bypass sets 0
                    // only for online PIN; offline PIN always gets -14.
                    case 0xFECF:
                        if (what == 0x83){
                            if (Property.getInstance().ifForceSupportPinByPass) {
                                LogUtil.si(getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) 0);
                            } else {
                                LogUtil.si(getClass(), "联机密码直接确认输入,验证码-14");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -14);
                            }
                        }
                        else if (what == 0x86 || what == 0x87){
                            LogUtil.si(getClass(), "脱机密码直接确认，验证码-14");
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -14);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -14);
                            }
                        }

                        pinpad_listener.onConfirm(null, true);

                        break;
                    // Same online mapping as 0xFECF, but with a beep, and offline PIN sets no
                    // kernel result here.
                    case 0xFFFC:    //0xFFFC=65532
                        PinBeepStart();
                        if (what == 0x83) {
                            if (Property.getInstance().ifForceSupportPinByPass) {
                                LogUtil.si(getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) 0);
                            } else {
                                LogUtil.si(getClass(), "联机密码直接确认输入,验证码-14");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -14);
                            }
                        }
                        pinpad_listener.onConfirm(null, true);

                        break;
                    // On timeout only `what` 0x86 sets an offline result, unlike the other
                    // branches, which also accept 0x87.
                    case 0xFFFF:
                        if (what == 0x83){
                            LogUtil.se(getClass(), "联机密码输入超时,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -14);
                        }
                        else if (what == 0x86) {
                            LogUtil.se(getClass(), "脱机密码输入超时,验证码-14");
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -14);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -14);
                            }
                        }
                        pinpad_listener.onError(extra);
                        break;
                    // Unknown codes give online PIN -13 and pass extra to the listener; offline
                    // entries get no kernel result.
                    default:
                        if (what == 0x83)
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -13);
                        pinpad_listener.onError(extra);
                        break;
                }
            } catch (Exception e) {
            }

        }

        @Override
        public void onHwSelfCheckRet(PosSecurityManager secMgr, int what, int extra) {
            LogUtil.si(getClass(), "onHwSelfCheckRet:" + what);
        }

        @Override
        public void onHwSensorTriggered(PosSecurityManager secMgr, int what, byte[] firstData, byte[] secondData) {
            LogUtil.si(getClass(), "onHwSensorTriggered:" + what);
        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager secMgr, int what) {
            LogUtil.si(getClass(), "onPedKeyManageRet:" + what);
        }
    }
    /**
     * 获取随机数
     * @param len
     * @return 返回随机数字符串
     * @throws Exception
     */
    @JavascriptInterface
    public String getRandom(int len) throws Exception {
        // The random comes from the secure processor, and len bytes are turned into a BCD string,
        // so len 4 gives 8 characters; the two log lines print the actual buffer length.
        PosByteArray  randomArray = spdev.getRandom(len);
        LogUtil.si(getClass(), "获取随机数长度为：" + randomArray.buffer.length);
        LogUtil.si(getClass(), "Get the random number length is：" + randomArray.buffer.length);
        return BCDHelper.bcdToString(randomArray.buffer, 0, len);
    }

    /**
     * 关闭PIN输入框
     */
    @JavascriptInterface
    public void ClosePinpad() {
        // This cancels the pending PIN block request. The outcome is expected to come back through
        // onError, which removes the listener and ends the transaction.
        mPosSecManager.PedCancelPinBlock();
    }

}
