package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.tormerix.pboc.PbocAppActivity;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;
import com.tormerix.define.GlobalDef;
import com.tormerix.utils.DES;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.StringUtils;
import com.tormerix.utils.MacUtil;
import com.tormerix.utils.BCDASCII;
import com.pos.sdk.security.PedKcvInfo;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import com.tormerix.utils.FileOperate;
import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import com.pos.sdk.utils.PosUtils;
import java.math.BigInteger;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;
import com.pos.sdk.security.PedKeyInfo;

/**
 * Extends BaseService, which supplies the androidContext field and the validateNull,
 * validateMinNumber, validateMaxNumber, validateEqual, validateInclude and validateSdkVersion
 * helpers. This class does not declare any of them itself.
 */
public class PinpadBinder extends BaseService {
    private static final String TAG                    = "AIDLPinpad";

    /**
     * pinpad接口
     */
    private OnPinInputListener pinpad_listener = null;

    /**
     * SpFunctions instance used for most key writes, PedDes encryption, MAC and KCV reads. The two
     * encryptMagTrack*ByArea methods create their own local instance instead of using this one.
     */
    private SpFunctions spdev = new SpFunctions();

    /**
     * Security manager used for PIN sessions, listener registration, DUKPT operations, GM
     * (SM2/SM3) calls, and the KCV reads that take a PedKcvInfo.
     */
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    /**
     * Same singleton as GlobalTransData.getInstance(). It is read here for the SP firmware version
     * when choosing the layout size, and for the current transaction's card number in PIN logs.
     */
    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    /**
     * One listener object serves every PIN session. Each PIN input method registers it, and the
     * PIN-block and error callbacks unregister it when the session ends.
     */
    private PinEventListener pinEventListener = new PinEventListener();

    // 为0时向监听者提供顺序按键
    private int keyBoardMode = 1;

    /**
     * Copy of the key order the device reported in onKeyboardShow; it is filled only in fixed mode
     * (keyBoardMode 0). switchFixToRandomBytes reads it, so a fixed-mode setPinpadLayout needs an
     * onKeyboardShow to have happened first in the same process.
     */
    private byte[] randomKeys = null;

    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;

    /**
     * Gates PinBeepStart. setPinpadBeep changes it, and the system-service PIN path copies it into
     * its request broadcast.
     */
    private boolean beep = true;

    /**
     * Accepted values for setPinpadMode. With MODE_FIXED the listener sees keys 1 to 9 and 0 in
     * fixed positions while the device keeps its own random order, and setPinpadLayout maps one
     * onto the other.
     */
    public final static int MODE_FIXED  = 0;

    public final static int MODE_RANDOM = 1;

    /**
     * Values of `what` in onError. They pick which EMV result call receives the outcome: the
     * online PIN call, or the offline plain or cipher call.
     */
    public static final int ONLINE_PIN  = 0x83;						//联机PIN

    public static final int OFFLINE_PIN = 0x86;							//脱机明文PIN

    public static final int OFFLINE_EN_PIN = 0x87;						//脱机密文PIN

    /*弹窗key个数*/
    private int SpButtonNum = 0;

    /**
     * Set by the first onKeyboardShow of a session so that later show events are ignored. Every
     * PIN input method clears it before it starts a session.
     */
    private boolean ListenerLock = false;

    /**
     * Decides how onPedPinBlockRet hands the block over. When false, the length-prefixed block is
     * converted to hex text first; when true, the callback bytes go out unchanged. Only
     * inputOnlinePinDukpt sets it to true.
     */
    private boolean isDukptKey = false;

    /**
     * Registered in the constructor for the hardware-sensor action and kept for the life of the
     * context.
     */
    private sensorBroadcastReceiver receiver = null;

    private boolean ifDebufSN = false;

    /**
     * Cipher transformation used by every RSA encrypt and decrypt call. setRsaAlgPaddingMode
     * replaces it for all later calls on this object.
     */
    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private int ONEROW = 6;

    private int MAXINDEX = 64;

    private int MAXROWS = MAXINDEX / ONEROW;

    /**
     * Area whose TLK/TMK chain the device slots currently hold; 0 means nothing is recorded as
     * loaded. Work keys count as loaded only when their area equals this value.
     */
    private int currentArea = 0;

    /**
     * Index of the TMK loaded for currentArea. TMK, TPK, TAK and TEK lookups match only when their
     * index equals this value.
     */
    private int currentIndex = 0;

    /**
     * Bit mask of the keys loaded for currentArea and currentIndex: 0x10 TLK, 0x20 TMK, 0x02 TPK,
     * 0x01 TAK, 0x04 TEK. setAreaIndex sets the bits and getPedKeyExist tests them; LoadKeySM4 and
     * loadTlkSM4 clear the whole mask.
     */
    private byte currentKeyExit = 0;

    /**
     * Separate record for the type-5 key written without a wrapping key to slot 0x37. Loading it
     * therefore never touches the TLK/TMK flags. Only bit 0x08 of currentKeyExitWithoutEnc is
     * used.
     */
    private int currentAreaWithoutEnc = 0;

    private int currentIndexWithoutEnc = 0;

    private byte currentKeyExitWithoutEnc = 0;

    private String[] array = new String[10];

    private int arrayLastIndex = 0;

    /**
     * Clears the stored keys when the hardware sensor has been triggered.
     */
    public class sensorBroadcastReceiver extends BroadcastReceiver {
        /**
         * Acts only when the "state" extra is 1. If the SN key that loadSnKey stores at (1, 16)
         * exists, it reports a write-key result after the SDK version check; it then deletes every
         * persisted key file. Any other state, including a missing extra (read as -1), is ignored.
         * Exceptions are printed and not rethrown.
         */
        public void onReceive(Context context, Intent intent) {
            LogUtil.si(getClass(), "进入sensorBroadcastReceiver");
            LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");
            switch (intent.getIntExtra("state", -1)) {
                case 1:
                    try {
                        String key = KeyTools.GetKeyString(1, 16);
                        if (key != null) {
                            PinpadBinder.this.validateSdkVersion("2.1.26_20170608");
                            PinpadBinder.this.mPosSecManager.PedSetWriteKeyResult(1, 0);
                        }
                        KeyTools.deleteAllPersistFiles();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The order matters. The pinpad mode saved by an earlier setPinpadMode is read back, the enc
     * file is created, and the sensor receiver is registered. Then initKey reloads the last
     * recorded key chain into the device, and only after that is this package recorded as the
     * current PED user.
     */
    public PinpadBinder(@NonNull Context context)
    {
        androidContext = context;

        spdev.PedSetIntervaltime(0xa);
        LogUtil.si(getClass(), "获取PinpadBinder");
        LogUtil.si(getClass(), "Get the PinpadBinder");
        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();
        try {
            // A failure to create the enc file is logged, and construction continues without it.
            KeyTools.createEncFile();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(getClass(), "创建Enc文件失败 " + e.getMessage());
            LogUtil.si(getClass(), "Failed to create Enc file " + e.getMessage());
        }
        receiver = new sensorBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
        androidContext.registerReceiver(receiver, filter);

        PinpadBeepManager.getInstance().InitRadio();
        initKey();
        KeyTools.setCurrentAppUsePED(getPackageName(context));
    }

    /**
     * Looks up the context's own package through PackageManager and returns its name. Any
     * exception returns an empty string, and that empty string is then what setCurrentAppUsePED
     * records.
     */
    private String getPackageName(Context context)
    {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 16384);
            return String.valueOf(pi.packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Restores the device slots from the area/index string that setAreaIndex saves. The string
     * must be exactly 6 characters: two for the area and four for the index, so "030012" gives
     * area 3, index 12. A null string, any other length, or a zero area or index leaves the cache
     * empty and loads nothing. The TAK, TPK and TEK are reloaded only when the TMK loads. Any
     * exception stops the rest of the chain and is only printed.
     */
    private void initKey()
    {
        // The cache is cleared first, so a failed or partial restore never leaves flags from an
        // earlier state.
        currentArea = 0;
        currentIndex = 0;
        currentKeyExit = 0;
        try {
            String area_index = GlobalTransData.getInstance().getKeyAreaIndex();


            LogUtil.si(getClass(), "initKey:" + area_index);
            if (area_index == null)
                return;
            if (area_index.length() != 6)
                return;

            // Non-digit characters make Integer.valueOf throw NumberFormatException, which the
            // catch below swallows, leaving the cache cleared.
            currentArea = Integer.valueOf(area_index.substring(0, 2));
            currentIndex = Integer.valueOf(area_index.substring(2,6));

            if(currentArea == 0 || currentIndex == 0)
                return;
            LoadTlkOfArea(currentArea);
            if(LoadTmkOfArea(currentArea, currentIndex)){
                LoadTakOfArea(currentArea, currentIndex);
                LoadTpkOfArea(currentArea, currentIndex);
                LoadTekOfArea(currentArea, currentIndex);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Answers from the in-memory cache whether a key of the given type for this area and index
     * already sits in its device slot, so the caller can skip writing it. The TLK (type 1) matches
     * on area alone; the TMK (2), TPK (3), TAK (4) and TEK (6) need both area and index; type 5 is
     * checked against the WithoutEnc fields. Any other type, such as 0x18, returns false.
     */
    private boolean getPedKeyExist(int keyarea, int keyidx, int keytype)
    {
        LogUtil.see(getClass(), "getPedKeyExist area:" + keyarea);
        LogUtil.see(getClass(), "getPedKeyExist index:" + keyidx);
        LogUtil.see(getClass(), "getPedKeyExist type:" + keytype);
        boolean isCurrentAppUsePED = KeyTools.isCurrentAppUsePED();
        LogUtil.si(getClass(),"isCurrentAppUsePED:"+isCurrentAppUsePED);
        // When isCurrentAppUsePED is false, the slots may hold another package's keys. Every
        // cached flag is dropped, this package is recorded as the user, and false is returned so
        // the caller writes the key again.
        if(!isCurrentAppUsePED){
            currentKeyExit = 0x00;
            currentKeyExitWithoutEnc = 0x00;
            array = new String[10];
            arrayLastIndex = 0;
            KeyTools.setCurrentAppUsePED(getPackageName(androidContext));
            return false;
        }
        boolean isPedKeyExist = false;
        switch (keytype)
        {
            case 1:
                // Example: with currentArea 3 and currentKeyExit 0x30, a type-1 request for area 3
                // returns true whatever keyidx is. A type-3 request returns false, because bit
                // 0x02 is clear.
                if(((keyarea == currentArea)) && (byte)(currentKeyExit & 0x10) == 0x10)
                {
                    isPedKeyExist = true;
                }

                break;
            case 2:
                if((keyarea == currentArea) && (keyidx == currentIndex) && (byte)(currentKeyExit & 0x20) == 0x20)
                {
                    isPedKeyExist = true;
                }
                break;
            case 3:
                if((keyarea == currentArea) && (keyidx == currentIndex) && (byte)(currentKeyExit & 0x02) == 0x02)
                {
                    isPedKeyExist = true;
                }
                break;
            case 4:
                if((keyarea == currentArea) && (keyidx == currentIndex) && (byte)(currentKeyExit & 0x01) == 0x01)
                {
                    isPedKeyExist = true;
                }
                break;
            case 6:
                if((keyarea == currentArea) && (keyidx == currentIndex) && (byte)(currentKeyExit & 0x04) == 0x04)
                {
                    isPedKeyExist = true;
                }
                break;
            case 5:
                if((keyarea == currentAreaWithoutEnc) && (keyidx == currentIndexWithoutEnc) && (byte)(currentKeyExitWithoutEnc & 0x08) == 0x08)
                {
                    isPedKeyExist = true;
                }
                break;
            default:
                break;
        }
        LogUtil.see(getClass(), "getPedKeyExist flag:" + isPedKeyExist);
        return isPedKeyExist;
    }

    /**
     * Updates the cache after a successful device write. Type 1 sets the mask to 0x10 alone, so
     * keys written under an earlier TLK no longer count as loaded. Type 2 switches area when
     * needed, records the index, saves it for initKey and keeps only the high-nibble bits. Types
     * 3, 4 and 6 add their bit only when area and index match the cached TMK. Type 5 records its
     * own area and index, and any other type changes nothing.
     */
    private void setAreaIndex(int keyarea, int keyidx, int keytype)
    {
        LogUtil.see(getClass(), "setAreaIndex area:" + keyarea);
        LogUtil.see(getClass(), "setAreaIndex index:" + keyidx);
        LogUtil.see(getClass(), "setAreaIndex type:" + keytype);
        LogUtil.see(getClass(), "setAreaIndex currentArea:" + currentArea);
        LogUtil.see(getClass(), "setAreaIndex currentIndex:" + currentIndex);
        LogUtil.see(getClass(), "setAreaIndex currentKeyExit:" + currentKeyExit);
        switch (keytype)
        {
            case 1:
                currentArea = keyarea;
                currentKeyExit = 0x10;
                break;
            case 2:
                // Loading a TMK for another area drops that area's TLK bit as well, so the next
                // TLK request for the new area writes the key again.
                if(currentArea == 0 || (currentArea!= keyarea))
                {
                    currentArea = keyarea;
                    currentKeyExit = 0x00;
                }
                currentIndex = keyidx;
                // Example: 0x13 (TLK, TPK and TAK loaded) becomes 0x33 after the OR and 0x30 after
                // the AND. Work keys derived from the previous TMK must therefore be written again
                // before use.
                currentKeyExit |= 0x20;
                currentKeyExit &= 0xF0;

                // Example: area 3 with index 12 is saved as "030012", the 6-character form that
                // initKey parses.
                String str = String.format("%02d%04d", currentArea, currentIndex);
                LogUtil.si(getClass(), "setAreaIndex str:"+ str);
                GlobalTransData.getInstance().setKeyAreaIndex(str);
                break;
            case 3:
                // A work key for an area or index other than the cached TMK's leaves the mask
                // unchanged, so the next lookup for it writes the key again.
                if((currentArea == keyarea) && (currentIndex == keyidx))
                    currentKeyExit |= 0x02;
                break;
            case 4:
                if((currentArea == keyarea) && (currentIndex == keyidx))
                    currentKeyExit |= 0x01;
                break;
            case 5:
                LogUtil.see(getClass(), "setAreaIndex currentAreaWithoutEnc:" + currentAreaWithoutEnc);
                LogUtil.see(getClass(), "setAreaIndex currentIndexWithoutEnc:" + currentIndexWithoutEnc);
                LogUtil.see(getClass(), "setAreaIndex currentKeyExit2:" + currentKeyExit);
                // The type-5 bit is only ORed in here. It is cleared solely by the reset in
                // getPedKeyExist, while a change of area or index is caught by the fields set
                // alongside it.
                currentAreaWithoutEnc = keyarea;
                currentIndexWithoutEnc = keyidx;
                currentKeyExitWithoutEnc |= 0x08;
                LogUtil.see(getClass(), "setAreaIndex currentAreaWithoutEnc:" + currentAreaWithoutEnc);
                LogUtil.see(getClass(), "setAreaIndex currentIndexWithoutEnc:" + currentIndexWithoutEnc);
                LogUtil.see(getClass(), "setAreaIndex currentKeyExitWithoutEnc:" + currentKeyExitWithoutEnc);
                break;
            case 6:
                if((currentArea == keyarea) && (currentIndex == keyidx))
                    currentKeyExit |= 0x04;
                break;
            default:
                break;
        }
        LogUtil.see(getClass(), "setAreaIndex currentArea2:" + currentArea);
        LogUtil.see(getClass(), "setAreaIndex currentIndex2:" + currentIndex);
        LogUtil.see(getClass(), "setAreaIndex currentKeyExit2:" + currentKeyExit);

    }

    /**
     * Beeps through PinpadBeepManager unless setPinpadBeep(false) was called. It runs on accepted
     * key presses and when a session completes or is cancelled.
     */
    public @JavascriptInterface
    void PinBeepStart()
    {
        if (beep)
            PinpadBeepManager.getInstance().beep();
    }

    /**
     * Validates before storing: any value other than MODE_FIXED or MODE_RANDOM throws and leaves
     * both GlobalTransData and keyBoardMode unchanged. The value is saved in GlobalTransData so
     * that a new PinpadBinder picks it up in its constructor.
     */
    public @JavascriptInterface
    void setPinpadMode(int mode) throws Exception {
        if (mode != MODE_FIXED && mode != MODE_RANDOM)
            throw new Exception("The pinpad mode went wrong");
        GlobalTransData.getInstance().setPinpadMode(mode);
        keyBoardMode = mode;
    }

    /**
     * Replaces any earlier listener; both branches assign it and differ only in their log lines.
     * The PIN callbacks call pinpad_listener without a null check, so this must succeed before any
     * PIN session starts.
     */
    public @JavascriptInterface
    void setOnPinInputListener(@NonNull  OnPinInputListener listener) throws Exception
    {
        LogUtil.si(getClass(), "setOnPinInputListener---0");
        if (listener == null)
            throw new Exception("The OnPinInputListener cannot be null");
        if (pinpad_listener == null)
        {
            LogUtil.si(getClass(), "pinpad_listener为空");
            LogUtil.si(getClass(), "Pinpad_listener is empty");
            pinpad_listener = listener;
        }
        else
        {
            LogUtil.si(getClass(), "pinpad_listener不为空");
            LogUtil.si(getClass(), "Pinpad_listener isn't empty");
            pinpad_listener = listener;
        }
    }


    /**
     * Starts an offline PIN verification and returns at once; the card's answer arrives in
     * PinEventListener.onPedVerifyPin. getPinVerifyType 1 selects the cipher verify, which uses
     * GlobalTransData's pinKey; any other value selects the plain verify.
     */
    public @JavascriptInterface
    void inputOfflinePin(@NonNull byte[] lenLimit, int timeout) throws Exception
    {
        mPosSecManager.registerListener(pinEventListener);
        ListenerLock = false;
        isDukptKey = false;
        String len ="";
        // The allowed PIN lengths are joined as decimal numbers separated by commas, so {4, 6}
        // becomes "4,6", the form the device calls take. An empty array gives "".
        for(int i = 0; i < lenLimit.length; i++) {
            len+=lenLimit[i];
            if(i<lenLimit.length-1)
                len+=',';
        }
        LogUtil.si(getClass(), "设置长度为 " + len);
        LogUtil.si(getClass(), "Set length to  " + len);
        LogUtil.si(getClass(), "卡槽为 1");
        LogUtil.si(getClass(), "The slot for 1");
        LogUtil.si(getClass(), "timeout "+ timeout);

        int iRet;
        // timeout is read three ways. A negative value uses 300000 ms. A value from 0 to 1000 is
        // taken as seconds, so 30 becomes 30000 ms and 0 becomes 0. A value above 1000 is taken as
        // milliseconds, so 5000 stays 5000.
        if(timeout < 0){
            if(GlobalTransData.getInstance().getPinVerifyType() == 1)
                iRet = mPosSecManager.PedVerifyCipherPin(0, 0, 300000, len,  GlobalTransData.getInstance().pinKey);
            else{
                iRet = mPosSecManager.PedVerifyPlainPin(0, 0, 300000, len);
            }
        } else if(timeout <= 1000) {
            if(GlobalTransData.getInstance().getPinVerifyType() == 1)
                iRet = mPosSecManager.PedVerifyCipherPin(0, 0, timeout * 1000, len,  GlobalTransData.getInstance().pinKey);
            else{
                iRet = mPosSecManager.PedVerifyPlainPin(0, 0, timeout * 1000, len);
            }
        }
        else{
            if(GlobalTransData.getInstance().getPinVerifyType() == 1)
                iRet = mPosSecManager.PedVerifyCipherPin(0, 0, timeout, len,  GlobalTransData.getInstance().pinKey);
            else{
                iRet = mPosSecManager.PedVerifyPlainPin(0, 0, timeout, len);
            }
        }

        // iRet only tells whether the request was accepted and is just logged; the verify result
        // itself comes through the listener.
        LogUtil.si(getClass(), "PedVerifyPlainPin iRet = "+ iRet);
    }


    /**
     * 格式化
     */
    public @JavascriptInterface
    boolean format() throws Exception
    {
        // The device erase comes first. The returned boolean reflects only this erase; the steps
        // after it run regardless and swallow their own exceptions.
        int ret = spdev.PedErase();
        // Clearing the saved area/index string stops the next initKey from reloading keys that no
        // longer exist.
        GlobalTransData.getInstance().setKeyAreaIndex("");

        // A write-key result is reported only when an SN key is stored at (1, 16).
        String version = KeyTools.GetKeyString(1, 16);
        if (version != null)
        {
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1,0);
            } catch (Exception e1) {}
        }
        try {
            // The persisted key copies are removed as well, so the Load*OfArea helpers have
            // nothing left to write back into the erased device.
            KeyTools.deleteAllPersistFiles();
        } catch (Exception e) {
        }
        if (ret == 0) {
            LogUtil.si(getClass(), "format() sucess");
            return true;
        } else {
            return false;
        }
    }

    public void setPinpadLayout(@NonNull  byte[] layout) throws Exception
    {
        setPinpadLayout(layout,false);
    }
    /**
     * Sends the key position table to the device. Each key takes 8 bytes, so 96 bytes describe 12
     * keys and 104 bytes describe 13. The accepted length follows the button count from the last
     * onKeyboardShow: 12 needs 96, 13 allows 96 or 104, and 0 or any other count is decided by
     * ifSpVersionDown356, where a true result allows only 96. A wrong length throws before
     * anything is sent.
     */
    public @JavascriptInterface
    void setPinpadLayout(@NonNull  byte[] layout, boolean cancleMode) throws Exception
    {
        int iret = 0;
        byte[] keylayout = null;

        if(SpButtonNum == 0)
        {
            if(AppUtil.ifSpVersionDown356(mPosApp.spVersion))
            {
                keylayout = new byte[96];
                if(layout.length != 96)
                    throw new Exception("SetPinpadLayout error of key-value length");
            }
            else
            {
                keylayout = new byte[104];
                if((layout.length != 96) && (layout.length != 104))
                    throw new Exception("SetPinpadLayout error of key-value length");
            }
        }
        else if(SpButtonNum == 12)
        {
            keylayout = new byte[96];
            if(layout.length != 96)
                throw new Exception("SetPinpadLayout error of key-value length");
        }
        else if(SpButtonNum == 13)
        {
            keylayout = new byte[104];
            if((layout.length != 96) && (layout.length != 104))
                throw new Exception("SetPinpadLayout error of key-value length");
        }
        else
        {
            if(AppUtil.ifSpVersionDown356(mPosApp.spVersion))
            {
                keylayout = new byte[96];
                if(layout.length != 96)
                    throw new Exception("SetPinpadLayout error of key-value length");
            }
            else
            {
                keylayout = new byte[104];
                if((layout.length != 96) && (layout.length != 104))
                    throw new Exception("SetPinpadLayout error of key-value length");
            }
        }

        LogUtil.si(getClass(), "layout.length:" + layout.length);
        // A 96-byte table turns cancleMode off whatever the caller passed.
        if(layout.length ==96) {
            cancleMode = false;
        }
        LogUtil.si(getClass(), "cancleMode:" + cancleMode);
        LogUtil.si(getClass(), "ifSupportPinPadCancleMode():" + Property.getInstance().ifSupportPinPadCancleMode());
        // When keylayout is 104 bytes and layout is 96, the last 8 bytes of keylayout stay zero.
        System.arraycopy(layout, 0, keylayout, 0, layout.length);

        // In fixed mode the listener laid out keys in the order 1 to 9, 0, so each 8-byte entry is
        // moved to the position where the device's random order actually has that digit before the
        // table is sent.
        if (keyBoardMode == MODE_FIXED) {
            byte[] descData = new byte[keylayout.length];
            switchFixToRandomBytes(descData, keylayout, randomKeys);
            LogUtil.si(getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper.hex2DebugHexString(descData, descData.length));
            LogUtil.si(getClass(), "InputOnlinePin: the switch completes the chaotic sequence key position = " + BCDHelper.hex2DebugHexString(descData, descData.length));
            // PedSetKeyLayoutEx carries cancleMode and is used only where Property reports support
            // for it. Otherwise PedSetKeyLayout is called and cancleMode is not sent.
            if(Property.getInstance().ifSupportPinPadCancleMode())
                iret = mPosSecManager.PedSetKeyLayoutEx(descData, 0, cancleMode);
            else
                iret = mPosSecManager.PedSetKeyLayout(descData, 0);
        } else {
            if(Property.getInstance().ifSupportPinPadCancleMode())
                iret = mPosSecManager.PedSetKeyLayoutEx(keylayout, 0, cancleMode);
            else
                iret = mPosSecManager.PedSetKeyLayout(keylayout, 0);
        }
        LogUtil.si(getClass(), "inputOnlinePin:PedSetKeyLayout iret = " + iret);

    }

    /**
     * Builds the table the device expects from the fixed one. Position i, for 0 to 10 except 9,
     * receives the 8-byte entry of the digit the device placed there. Digit d comes from entry
     * d-1, and digit 0 from entry 10, where onKeyboardShow put '0'. Example: randomIndex[0] = '7'
     * copies fixData[48..55] into descData[0..7]. Entry 9 and entries past 10 keep the fixed
     * layout's bytes.
     */
    private void switchFixToRandomBytes(byte[] descData, byte[] fixData, byte[] randomIndex) {
        int temp = 0;
        LogUtil.si(getClass(), "switchFixToRandomBytes");
        LogUtil.si(getClass(), "random>>>" + BCDHelper.hex2DebugHexString(randomIndex, randomIndex.length));
        // Starting from a full copy keeps the bytes of the entries the loop skips.
        System.arraycopy(fixData, 0, descData, 0, fixData.length);
        LogUtil.si(getClass(), "step1>>>" + BCDHelper.hex2DebugHexString(descData, descData.length));
        for (int i = 0; i < randomIndex.length; i++) {
            if (i == 9) {
                continue;
            }
            if (i <= 10) {
                LogUtil.si(getClass(), "i = " + i + " random[i] = " + randomIndex[i]);
                if (randomIndex[i] - '0' == 0x00) {
                    temp = 10 * 8;
                } else {
                    temp = (randomIndex[i] - '0' - 1) * 8;
                }
                LogUtil.si(getClass(), "pos = " + (randomIndex[i] - '0' - 1) * 8);
                System.arraycopy(fixData, temp, descData, i * 8, 8);
            }
        }
    }

    /**
     * 开启PIN输入框停止PIN输入
     */

    private class PinEventListener implements PosSecurityManager.EventListener {

        /**
         * Handles the card's answer to an offline PIN verify. keyval[1] and keyval[2] are the two
         * status bytes, and errorcode packs them as SW1*256+SW2, so 0x63 0xC2 gives 25538. 0x9000
         * reports 0 to the EMV core and confirms. 0x63Cx is a failure with x tries left, per the
         * log, and sends -22 only when x is 0. 0x6983 or 0x6984 report -22, and anything else
         * reports -4. getPinVerifyType 1 routes results to EmvSetEncryPinResult, any other value
         * to EmvSetPlainVerifyResult.
         */
        @Override
        public void onPedVerifyPin(PosSecurityManager secMgr, int what, byte[] keyval) {
            // Any exception here, including one from a null keyval, is swallowed, and the listener
            // then gets no callback. Unlike the PIN-block and error callbacks, this one leaves the
            // listener registered.
            try {
                LogUtil.si(getClass(), "onPedVerifyPin:" + what);
                if (keyval != null) {
                    LogUtil.si(getClass(), "onPedVerifyPin:" + BCDHelper.hex2DebugHexString(keyval, keyval.length));
                }
                // Adding 256 to a negative byte and casting back gives the same byte, so sw1 and
                // sw2 equal keyval[1] and keyval[2]. The & 0xff below is what makes the shift
                // treat them as unsigned.
                byte sw1 = (byte) (keyval[1] < 0 ? (256 + keyval[1]) : keyval[1]);
                byte sw2 = (byte) (keyval[2] < 0 ? (256 + keyval[2]) : keyval[2]);
                short errorcode = 0;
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
                    if (sw2 == (byte) (0xC0))//0xC0=192  192-192=0
                    {
                        LogUtil.si(getClass(), "设置-22验证码");
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1)
                            PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -22);
                        else
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -22);
                    } else {
                        // For a cipher verify with tries left, a non-zero EmvGetEncPinRandom
                        // result replaces the code sent to onError with 27013. No EMV result is
                        // set anywhere on this path when tries remain.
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

        /**
         * Delivers an online PIN block. In the non-DUKPT case keyval[0] is the block length and
         * the block follows it; the block is turned into hex text and its ASCII bytes go to
         * onConfirm, so {8, eight bytes} becomes 16 hex characters. In the DUKPT case the callback
         * bytes pass through unchanged. Both paths first end the session: unregister the listener,
         * run TransEnd, beep, and set online result 0. Exceptions are swallowed.
         */
        @Override
        public void onPedPinBlockRet(PosSecurityManager secMgr, int what, byte[] keyval) {
            try {
                LogUtil.si(getClass(), "onPedPinBlockRet:" + what);
                if (!isDukptKey) {
                    byte[] KeyValue;
                    int pwdlen = (keyval[0]);
                    KeyValue = new byte[pwdlen];
                    System.arraycopy(keyval, 1, KeyValue, 0, pwdlen);
                    String pinblock = "";
                    pinblock = BCDHelper.bcdToString(KeyValue, 0, pwdlen);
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

        /**
         * Handles only the first show event after a PIN method clears ListenerLock, and records
         * the button count that setPinpadLayout reads. In random mode the device's order goes to
         * the listener unchanged. In fixed mode that order is saved in randomKeys, and the
         * listener gets a copy with '1' to '9' at positions 0 to 8 and '0' at 10. Position 9 and
         * positions after 10 keep the device's bytes. An array shorter than 11 throws inside the
         * try, and the throw is ignored.
         */
        @Override
        public void onKeyboardShow(PosSecurityManager secMgr, byte[] random, int timeout) {
            LogUtil.si(getClass(), "onKeyboardShow: length = " + random.length);
            LogUtil.si(getClass(), "onKeyboardShow: timeout = " + timeout);
            byte[] fixkeys;
            if (!ListenerLock) {
                try {
                    ListenerLock = true;
                    SpButtonNum = random.length;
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

        /**
         * Forwards key events with num from 0 to 0x24 inclusive, beeping first. Other values are
         * dropped without a callback. The second argument passed to onInput is always 0.
         */
        @Override
        public void onKeyboardInput(PosSecurityManager secMgr, int num) {
            LogUtil.si(getClass(), "onKeyboardInput:" + num);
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

        /**
         * Ends the session for every code: the listener is unregistered and TransEnd runs before
         * extra is examined. `what` names the session kind and picks which EMV result call gets
         * the outcome; extra picks the outcome itself. Exceptions, such as one from an unset
         * pinpad_listener, are swallowed, by which time the EMV result may already have been set.
         */
        @Override
        public void onError(PosSecurityManager secMgr, int what, int extra) {
            LogUtil.si(getClass(), "onError:" + what + " " + extra);
            mPosSecManager.unregisterListener(pinEventListener);
            AppUtil.TransEnd();
            try {
                switch (extra) {
                    // extra 2 counts as normal completion. The device beeps, online sessions get
                    // result 0, and onConfirm is called with a null block.
                    case 2:
                        PinBeepStart();
                        if (what == ONLINE_PIN) {
                            LogUtil.si(getClass(), "联机密码输入完成，验证码0");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) 0);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    // These three codes set offline result -2, routed to the cipher or plain call
                    // by getPinVerifyType, and pass the code to onError. Online sessions get no
                    // EMV result here.
                    case 0xFC07:
                    case 0xFC08:
                    case 0xFC0A:
                        if (what == OFFLINE_PIN || what == OFFLINE_EN_PIN) {
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -2);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -2);
                            }
                        }
                        pinpad_listener.onError(extra);
                        break;
                    // The cancel path. In Property's E-data mode the session kind comes from
                    // getPinVerifyType (1 offline cipher, 0 offline plain, 2 online) instead of
                    // `what`. There, forced PIN bypass turns the cancel into a confirmation:
                    // offline gets -14, online gets 0, and onConfirm is called. Without bypass,
                    // and in common mode, the matching session kind gets -7 and the listener gets
                    // onCancel.
                    case 0xFC0C:
                    case 0xFFFB:
                    case 0xFFFD:
                        PinBeepStart();
                        if (Property.getInstance().getPinPadEDataMode()) {//e数据模式
                            LogUtil.si(getClass(), "Pinpad input Cancel E-Data Mode, pin verify type--" + GlobalTransData.getInstance().getPinVerifyType());
                            LogUtil.si(getClass(), "Pinpad input Cancel E-Data Mode, is support pin by pass--" + Property.getInstance().isIfForceSupportPinByPass());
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
                            if (what == ONLINE_PIN){
                                LogUtil.si(getClass(), "联机密码用户取消,验证码-7");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -7);
                            }
                            else if (what == OFFLINE_PIN || what == OFFLINE_EN_PIN){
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
                    // 0xFECD only forwards the code to onError. 0xFECE also sets online result -7
                    // for online sessions.
                    case 0xFECD:
                        pinpad_listener.onError(extra);
                        break;
                    case 0xFECE:
                        if (what == ONLINE_PIN)
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -7);
                        pinpad_listener.onError(extra);
                        break;
                    // 0xFECF is reported as a confirmation with no PIN. Online gets 0 when
                    // ifForceSupportPinByPass is set and -14 otherwise; offline always gets -14;
                    // then onConfirm is called.
                    case 0xFECF:
                        if (what == ONLINE_PIN){
                            if (Property.getInstance().ifForceSupportPinByPass) {
                                LogUtil.si(getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) 0);
                            } else {
                                LogUtil.si(getClass(), "联机密码直接确认输入,验证码-14");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -14);
                            }
                        }
                        else if (what == OFFLINE_PIN || what == OFFLINE_EN_PIN){
                            LogUtil.si(getClass(), "脱机密码直接确认，验证码-14");
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -14);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -14);
                            }
                        }

                        pinpad_listener.onConfirm(null, true);

                        break;
                    // Handles online sessions like 0xFECF and adds a beep, but offline sessions
                    // get no EMV result here.
                    case 0xFFFC:    //0xFFFC=65532
                        PinBeepStart();
                        if (what == ONLINE_PIN) {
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
                    // On timeout `what` 0x86 or 0x87 sets an offline result, as in the other
                    // branches.
                    case 0xFFFF:
                        if (what == ONLINE_PIN){
                            LogUtil.se(getClass(), "联机密码输入超时,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult((short) -14);
                        }
                        else if (what == OFFLINE_PIN || what == OFFLINE_EN_PIN) {
                            LogUtil.se(getClass(), "脱机密码输入超时,验证码-14");
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult((short) -14);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult((short) -14);
                            }
                        }
                        pinpad_listener.onError(extra);
                        break;
                    // Any other code sets online result -13 for online sessions only and is
                    // forwarded to onError.
                    default:
                        if (what == ONLINE_PIN)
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
        // Converts exactly len bytes of the device buffer to hex text, so len 8 gives 16
        // characters.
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
        mPosSecManager.PedCancelPinBlock();
    }

    /**
     * <p>
     * this service handle info about pin
     * </p>
     */

    @JavascriptInterface
    public boolean LoadKey(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen, @NonNull byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
        // Writes a key into a device slot and reports success as a boolean. The check value goes
        // to the device as a length byte followed by its bytes, so a 4-byte KCV becomes {4, k0,
        // k1, k2, k3}, and a null check value gives the single byte {0}. Callers loading without a
        // check pass new byte[5] with mode 0, which becomes a 6-byte buffer starting with 5. Both
        // key types must be in GlobalDef.keyTypes, or validateInclude throws before any write.
        byte kcv[] = new byte[(aucCheckBufIn == null ? 0 : aucCheckBufIn.length) + 1];
        LogUtil.see(getClass(), "LoadKey:");
        LogUtil.see(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufIn:(" + bufIn.length + " bytes)");
        LogUtil.see(getClass(), "mode:" + mode);
        validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if(aucCheckBufIn!=null) {
            LogUtil.see(getClass(), "aucCheckBufIn:"+ BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            kcv[0] = (byte) aucCheckBufIn.length;
            System.arraycopy(aucCheckBufIn, 0, kcv, 1, aucCheckBufIn.length);
        }
        // The fifth argument is 0 here, 32 in LoadKeySM4 and 0x10 in LoadAESKey; loadTR31Key fills
        // the same position of PedKeyInfo with its algthflag. Otherwise the three writers build
        // the same buffers.
        int ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, dstKeyLen, bufIn, mode, kcv);
        if (ret == 0) {
            LogUtil.see(getClass(), "LoadKey:true");
            return true;
        } else {
            LogUtil.see(getClass(), "LoadKey:false " + ret);
            return false;
        }
    }

    /**
     * Performs the same write as LoadKey but returns the raw device code, so that loadDukptTLK can
     * react to 0xFEC7.
     */
    @JavascriptInterface
    public int LoadKeyI(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen, @NonNull byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
        byte kcv[] = new byte[(aucCheckBufIn == null ? 0 : aucCheckBufIn.length) + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufIn:(" + bufIn.length + " bytes)");
        LogUtil.si(getClass(), "mode:" + mode);
        validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if(aucCheckBufIn!=null) {
            LogUtil.si(getClass(), "aucCheckBufIn:"+ BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            kcv[0] = (byte) aucCheckBufIn.length;
            System.arraycopy(aucCheckBufIn, 0, kcv, 1, aucCheckBufIn.length);
        }
        return spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, dstKeyLen, bufIn, mode, kcv);
    }

    @JavascriptInterface
    public boolean LoadKeySM4(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen, @NonNull byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
        // Builds its buffers like LoadKey. Its success clears the whole chain cache, as the
        // comment below explains, so every SM4 load, including the SN key loads, makes later TDES
        // lookups write their keys again.
        byte kcv[] = new byte[(aucCheckBufIn == null ? 0 : aucCheckBufIn.length) + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufIn:(" + bufIn.length + " bytes)");
        LogUtil.si(getClass(), "mode:" + mode);
        validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if(aucCheckBufIn!=null) {
            LogUtil.si(getClass(), "aucCheckBufIn:"+ BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            kcv[0] = (byte) aucCheckBufIn.length;
            System.arraycopy(aucCheckBufIn, 0, kcv, 1, aucCheckBufIn.length);
        }
        int ret;
        if (ifDebufSN)
            ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, dstKeyLen, bufIn, mode, kcv);
        else
            ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 32, dstKeyLen, bufIn, mode, kcv);
        if (ret == 0) {
            // the shared slots no longer hold the TDES keys that currentKeyExit records
            currentKeyExit = 0;
            LogUtil.si(getClass(), "LoadKey:true");
            return true;
        } else {
            LogUtil.si(getClass(), "LoadKey:false " + ret);
            return false;
        }
    }

    /**
     * GM_RAW
     * The tlvData parameter is transparently processed by SM
     * @return the response, or null on failure
     */
    @JavascriptInterface
    public PosByteArray GM_RAW(@NonNull byte[] tlvData) {
        // All the GM calls below follow one pattern. Any exception, which the log attributes to
        // the interface being absent on a device without the chip, is logged and leaves ret at -1.
        // Every non-zero ret returns null, so callers cannot tell a missing interface from a
        // failed operation.
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmTransmitData(tlvData, respArray);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_RAW interface does not support or exist，Please confirm whether the device has a state chip");
        }
        if (0 != ret) {
            return null;
        } else {
            return respArray;
        }
    }

    /**
     * GM_SM2加密接口
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Encrypt(@NonNull byte[] publicKey, @NonNull byte[] plainData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Encrypt(publicKey, plainData, respArray);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Encrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
        }
        if (0 != ret) {
            return null;
        } else {
            return respArray;
        }
    }

    /**
     * GM_SM2解密接口
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Decrypt(@NonNull byte[] privateKey, @NonNull byte[] ciperData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Decrypt(privateKey, ciperData, respArray);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_SM2_Decrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
        }
        if (0 != ret) {
            return null;
        } else {
            return respArray;
        }
    }

    /**
     * GM_SM2 数字签名接口
     * @param privateKey
     * The input private key
     * @param hashData
     * The SM3 summary of data to sign, which is equivalent to data
     * @return
     *  signData      The output signature
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(@NonNull byte[] privateKey, @NonNull byte[] hashData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Sign(privateKey, hashData, respArray);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Sign interface does not support or does not exist，Please confirm whether the device has a state chip");
        }
        if (0 != ret) {
            return null;
        } else {
            return respArray;
        }
    }

    /**
     * GM_SM2 签名校验接口
     * @param privateKey
     * The input key
     * @param hashData
     * SM2 sign the SM3 summary of the data, which is equivalent to data
     * @param signData
     * The entering label
     * @return
     *          If the calibration is successful, true is returned; if the calibration
     * fails, false is returned; if the API is unsuccessful, false is returned
     */
    @JavascriptInterface
    public boolean GM_SM2_Verify(@NonNull byte[] privateKey, @NonNull byte[] hashData, @NonNull byte[] signData) {
        // Returns true only for a 0 return. A signature mismatch, a device error and an absent GM
        // interface all give false.
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Verify(privateKey, hashData, signData);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Verify interface does not support or does not exist，Please confirm whether the device has a state chip");
        }
        if (0 != ret) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * GM_SM2摘要接口
     * @param publicKey
     * The input public key
     * @param id
     * Id value
     * @param hashData
     * To summarize the content, please use byte[]
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(@NonNull byte[] publicKey, @NonNull byte[] id, @NonNull byte[] hashData) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM2Digest(publicKey, id, hashData, respArray);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "The GM_SM2_Digest interface does not support or exist，Please confirm whether the device has a state chip");
        }
        if (0 != ret) {
            return null;
        } else {
            return respArray;
        }
    }

    /**
     * GM_SM3摘要接口
     * @param Data
     * To summarize the content, please use byte[]
     */
    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(@NonNull byte[] Data) {
        PosByteArray respArray = new PosByteArray();
        int ret = -1;
        try {
            ret = mPosSecManager.GmSM3Digest(Data, respArray);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_SM3_Digest interface does not support or exist，Please confirm whether the device has a state chip");
        }
        if (0 != ret) {
            return null;
        } else {
            return respArray;
        }
    }

    /**
     * 保护密钥最多60个区域 每区域1000个密钥
     */
    private int getKeyIndex(int area, int keyType, int mkid) throws Exception {
        // Turns area and index into the KeyTools slot number. A TLK (type 1) is stored once per
        // area, so its slot is the area itself. Every other type uses (area - 1) * 1000 + mkid:
        // area 3 with mkid 12 gives 2012, and area 60 with mkid 1000 gives the top value 60000.
        // The DUKPT methods call it with area 1, so their slot equals the group number.
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        int keyid = -1;
        if (keyType == 1) {
            keyid = area;
        } else {
            keyid = (area - 1) * 1000 + mkid;
        }
        return keyid;
    }

    /**
     * Writes a TLK for an area after checking that the area is 1 to 60. loadTlk does the device
     * write, the storage update and the backup broadcast.
     */
    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area, @NonNull String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        return loadTlk(area, keyValue);
    }

    /**
     * Loads a TR-31 block for an area and index. The key usage in the header picks the destination
     * slots, the area's TLK or TMK is put in place as the source key, and on success the cache and
     * storage are updated. An unsupported usage returns -1 without touching the device. The index
     * is not range-checked until getKeyIndex runs after the write.
     */
    public int loadTr31KeyByArea(int area, int index, String tr31KeyData) throws Exception {
        validateNull(tr31KeyData, "tr31KeyData");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        int ret = -1;
        LogUtil.si(getClass(), "loadTr31KeyByArea area:"+area);
        LogUtil.si(getClass(), "loadTr31KeyByArea index:"+index);
        LogUtil.si(getClass(), "loadTr31KeyByArea tr31KeyData:"+tr31KeyData);
        int keyType = getKeyTypeFromTR31(tr31KeyData);
        // destination key indexes depend on the key type in the TR-31 block
        int dstKeyId = 0;
        int dstKeyId2 = 0;
        switch (keyType) {
            case 2:
                dstKeyId = 62;
                break;
            case 3:
                dstKeyId = 63;
                dstKeyId2 = 58;
                break;
            case 4:
                dstKeyId = 60;
                dstKeyId2 = 57;
                break;
            case 6:
                dstKeyId = 56;
                dstKeyId2 = 59;
                break;
            default:
                return ret;
        }
        // The source index is 61 for type 2 and 62 for every other type. Both loads use source key
        // type 2. The area's own protect key (type 2) or main key is put there first.
        int ksid = 62;
        if(keyType == 2) {
            ksid = 61;
            // LoadTlkOfArea returns false rather than throwing when no TLK is stored; that result
            // is not checked, so the TR-31 write then reports the failure.
            LoadTlkOfArea(area);
        } else {
            LoadTmkOfArea(area, index);
        }
        // For types other than 2, the value returned is that of the second write; the first
        // write's code is not kept.
        ret = loadTR31Key(2, ksid, dstKeyId, tr31KeyData);
        if(keyType != 2) {// other key types are also loaded into a second index
            ret = loadTR31Key(2, ksid, dstKeyId2, tr31KeyData);
        }
        if (ret == 0) {
            setAreaIndex(area, index, keyType);
            if(keyType == 2) {
                // The havetlk& prefix makes LoadTmkOfArea treat the stored TMK as wrapped. Because
                // the whole string is then at least 80 characters long, it is tried as a TR-31
                // block first.
                tr31KeyData = "havetlk&" + tr31KeyData;
            }
            // getKeyIndex runs here with index as mkid, so for type 2 an index outside 1..1000
            // throws only after the key has already been written to the device.
            KeyTools.SaveKey(getKeyIndex(area, keyType, index), keyType, tr31KeyData);
        }
        return ret;
    }

    /**
     * Same as loadProtectKeyByArea for an SM4 TLK, which must be exactly 32 hex characters.
     */
    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, @NonNull String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateEqual(keyValue.length(), "The length of the keyValue ", 32);
        return loadTlkSM4(area, keyValue);
    }

    /**
     * Loads a TMK that is written with slot 61, where the area's TLK has just been placed, as the
     * source key, into type 2 slot 62. Mode 1 is used when a KCV is given and 0 otherwise. Storage
     * keeps "havetlk&key&kcv" or "havetlk&key", the forms LoadTmkOfArea splits later. The
     * LoadTlkOfArea result is not checked, so a missing TLK shows up as a failed LoadKey.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area, int tmkid, @NonNull String key, String kcv)
            throws Exception {
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkid, "tmkid", 1);
        validateMaxNumber(tmkid, "tmkid", 1000);
        LoadTlkOfArea(area);

        byte[] keyblock = new byte[key.length() / 2 + key.length() % 2];

        byte[] tmp = null;
        byte[] kcvblock = null;
        if (kcv != null) {
            kcvblock = BCDHelper.stringToBcd(kcv, kcv.length());

            tmp = new byte[kcvblock.length + 1];
            tmp[0] = (byte) kcvblock.length;
            System.arraycopy(kcvblock, 0, tmp, 1, kcvblock.length);
        }
        keyblock = BCDHelper.stringToBcd(key, key.length());

        LogUtil.si(getClass(), "AIDL主密钥索引为:" + tmkid);
        LogUtil.si(getClass(), "AIDL master key index is:" + tmkid);

        LogUtil.si(getClass(), "AIDL主密钥为:***");
        LogUtil.si(getClass(), "AIDL master key is:***");

        LogUtil.si(getClass(), "AIDL主密钥byte为:***");
        LogUtil.si(getClass(), "AIDL master key byte is:***");

        LogUtil.si(getClass(), "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + kcv);

        if (kcvblock != null) {
            LogUtil.si(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
            LogUtil.si(getClass(), "AIDL main key KCV byte is:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
        }

        if (kcvblock != null) {
            LogUtil.si(getClass(), "kcv不为null");
            LogUtil.si(getClass(), "KCV not null");
            // kcvblock is passed without a length byte because LoadKey adds one. The cache is
            // updated before storage, so a storage failure returns false while the device and
            // cache already hold the key.
            if (LoadKey(2, 61, 2, 62, keyblock.length, keyblock, 1, kcvblock)) {
                setAreaIndex(area, tmkid, 2);
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkid), 2, "havetlk&" + key + "&" + kcv);
            } else {
                return false;
            }
        } else {
            LogUtil.si(getClass(), "kcv为null");
            LogUtil.si(getClass(), "KCV is null");
            if (LoadKey(2, 61, 2, 62, keyblock.length, keyblock, 0, new byte[5])) {
                setAreaIndex(area, tmkid, 2);
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkid), 2, "havetlk&" + key);
            } else {
                return false;
            }
        }
    }

    /**
     * SM4 counterpart of loadMainKeyWithKcvByArea. It has no setAreaIndex call, and LoadKeySM4
     * clears currentKeyExit on success, so later TDES loads for any area write their keys again.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area, int tmkid, @NonNull String key, String kcv)
            throws Exception {
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkid, "tmkid", 1);
        validateMaxNumber(tmkid, "tmkid", 1000);
        validateEqual(key.length(), "key.length()", 32);
        LoadTlkSM4OfArea(area);

        byte[] keyblock = new byte[key.length() / 2 + key.length() % 2];

        byte[] tmp = null;
        byte[] kcvblock = null;
        if (kcv != null) {
            kcvblock = BCDHelper.stringToBcd(kcv, kcv.length());

            tmp = new byte[kcvblock.length + 1];
            tmp[0] = (byte) kcvblock.length;
            System.arraycopy(kcvblock, 0, tmp, 1, kcvblock.length);
        }
        keyblock = BCDHelper.stringToBcd(key, key.length());

        LogUtil.si(getClass(), "AIDL主密钥索引为:" + tmkid);
        LogUtil.si(getClass(), "AIDL master key index is:" + tmkid);

        LogUtil.si(getClass(), "AIDL主密钥为:***");
        LogUtil.si(getClass(), "AIDL master key is:***");

        LogUtil.si(getClass(), "AIDL主密钥byte为:***");
        LogUtil.si(getClass(), "AIDL master key byte is:***");

        LogUtil.si(getClass(), "AIDL主密钥kcv为:" + kcv);
        LogUtil.si(getClass(), "AIDL master key KCV is:" + kcv);

        if (kcvblock != null) {
            LogUtil.si(getClass(), "AIDL主密钥kcv byte为:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
            LogUtil.si(getClass(), "AIDL master key KCV byte is:" + BCDHelper.bcdToString(kcvblock, 0, kcvblock.length));
        }

        if (kcvblock != null) {
            LogUtil.si(getClass(), "kcv不为null");
            LogUtil.si(getClass(), "KCV not null");
            if (LoadKeySM4(2, 61, 2, 62, keyblock.length, keyblock, 1, kcvblock)) {
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkid), 2, "havetlk&" + key + "&" + kcv);
            } else {
                return false;
            }
        } else {
            LogUtil.si(getClass(), "kcv为null");
            LogUtil.si(getClass(), "kcv is null");
            if (LoadKeySM4(2, 61, 2, 62, keyblock.length, keyblock, 0, new byte[5])) {
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkid), 2, "havetlk&" + key);
            } else {
                return false;
            }
        }
    }

    /**
     * Writes a TMK with no wrapping key (source type 0, index 0) into slot 62 and reports the
     * result to the system: 0 for success, 2 for failure. It then records the area and index,
     * stores the hex string without the havetlk prefix, writes an upload file and broadcasts the
     * backup action. A storage failure returns false even though the device already holds the key.
     */
    @JavascriptInterface
    public boolean loadMainKeyByArea(int area, int index, @NonNull String key) throws Exception {
        LogUtil.si(getClass(), "loadMainKeyByArea");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 1000);
        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(), "AIDL master key index is:" + index);
        if (LoadKey(0, 0, 2, 62, keyblock.length, keyblock, 0, new byte[5])) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            setAreaIndex(area, index, 2);
            if (KeyTools.SaveKey(getKeyIndex(area, 2, index), 2, key)) {
                KeyTools.SaveUploadKeyFile(3, 2, area, index, key, 1);
                broadcastTlkBackup();
                return true;
            } else {
                return false;
            }
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
    }

    @JavascriptInterface
    public boolean LoadAESKey(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen, @NonNull byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
        // Differs from LoadKey only in the value 0x10 passed as the fifth PedWriteKey argument;
        // the check-value buffer is built the same way.
        byte[] kcv = new byte[(aucCheckBufIn == null ? 0 : aucCheckBufIn.length) + 1];
        LogUtil.si(getClass(), "LoadKey:");
        LogUtil.si(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + dstKeyLen);
        LogUtil.si(getClass(), "mode:" + mode);
        validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if (aucCheckBufIn != null) {
            LogUtil.si(getClass(), "aucCheckBufIn:" + BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            // check value is passed as length byte followed by the bytes themselves
            kcv[0] = (byte) (aucCheckBufIn.length);
            System.arraycopy(aucCheckBufIn, 0, kcv, 1, aucCheckBufIn.length);
        }
        int ret;
        ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0x10, dstKeyLen, bufIn, mode, kcv);
        if (ret == 0) {
            LogUtil.si(getClass(), "LoadKey:" + true + "");
            return true;
        } else {
            LogUtil.si(getClass(), "LoadKey:" + false + " " + ret);
            return false;
        }
    }

    /**
     * Writes the AES key with no wrapping key to type 5 slot 54, the slot the encrypt and decrypt
     * methods use for key type 24, and stores it under type 24. setAreaIndex has no case for 24,
     * so nothing is cached and LoadAesOfAreaWithoutEnc writes the key again before each use.
     */
    @JavascriptInterface
    public boolean loadAESKeyByArea(int area, int index, @NonNull String key) throws Exception {
        LogUtil.si(getClass(), "loadAESKeyByArea");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 1000);
        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        if (LoadAESKey(0, 0, 5, 54, keyblock.length, keyblock, 0, new byte[5])) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            setAreaIndex(area, index, 24);
            if (KeyTools.SaveKey(getKeyIndex(area, 24, index), 24, key)) {
                return true;
            } else {
                return false;
            }
        } else {
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * SM4 counterpart of loadMainKeyByArea for a 32-character key. It does not call setAreaIndex,
     * and it reports no write-key result when the write fails.
     */
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area, int index, @NonNull String key) throws Exception {
        LogUtil.si(getClass(), "loadMainKeySM4ByArea");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 1000);
        validateEqual(key.length(), "key.length()", 32);
        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
        LogUtil.si(getClass(), "AIDL master key index is:" + index);
        if (LoadKeySM4(0, 0, 2, 62, keyblock.length, keyblock, 0, new byte[5])) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            } catch (Exception e) {
            }
            if (KeyTools.SaveKey(getKeyIndex(area, 2, index), 2, key)) {
                KeyTools.SaveUploadKeyFile(3, 2, area, index, key, 2);
                broadcastTlkBackup();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Replaces a TMK stored in plain form. The new key is run through DES_3_ECB with the current
     * TMK as the second argument, and the result is loaded by loadMainKeyByArea. A slot with no
     * stored TMK throws, and so does a TMK stored with the havetlk prefix. The area and index are
     * range-checked inside getKeyIndex before anything is read.
     */
    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int area, int index, @NonNull String key) throws Exception {
        LogUtil.si(getClass(), "UpdateMainKeyByArea");
        validateNull(key, "key");
        String tmk = KeyTools.GetKeyString(getKeyIndex(area, 2, index), 2);
        if (tmk == null) {
            throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
        }
        LogUtil.si(getClass(), "待更新key长度为 " + key.length());
        LogUtil.si(getClass(), "To update key length " + key.length());
        if (tmk.startsWith("havetlk")) {
            throw new Exception("This interface cannot support TMK updates with top-level TLK");
        }
        // the new key arrives encrypted under the current TMK
        String result = DES.DES_3_ECB(key, tmk, 1);
        return loadMainKeyByArea(area, index, result);
    }

    /**
     * SM4 counterpart. The new 32-character key goes through SMS4.decodeSMS4 with the stored TMK,
     * and the hex result is loaded by loadMainKeySM4ByArea.
     */
    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int area, int index, @NonNull String key) throws Exception {
        LogUtil.si(getClass(), "UpdateMainKeySM4ByArea");
        validateNull(key, "key");
        validateEqual(key.length(), "key.length()", 32);
        String tmk = KeyTools.GetKeyString(getKeyIndex(area, 2, index), 2);
        if (tmk == null) {
            throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
        }
        LogUtil.si(getClass(), "待更新key长度为 " + key.length());
        LogUtil.si(getClass(), "To update key length " + key.length());
        if (tmk.startsWith("havetlk")) {
            throw new Exception("This interface cannot support TMK updates with top-level TLK");
        }
        byte[] result = SMS4.decodeSMS4(BCDHelper.stringToBcd(key, key.length()),
                BCDHelper.stringToBcd(tmk, tmk.length()));
        return loadMainKeySM4ByArea(area, index, BCDHelper.bcdToString(result, 0, result.length));
    }

    /**
     * Loads a TAK written with the TMK in slot 62 as its source. The key goes to type 4 slot 60,
     * which PedGetMac uses, and to type 5 slot 57, which the software MAC and PedDes use. Both
     * writes must succeed before the cache bit, the owner entry and the stored copy are recorded.
     * With a check value, both writes use mode 1.
     */
    @JavascriptInterface
    public boolean loadMacKeyByArea(int area, int mkid, @NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        byte[] keyblock = null;
        byte[] kcvblock = null;
        if (LoadTmkOfArea(area, mkid)) {
            if (check != null) {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                kcvblock = BCDHelper.stringToBcd(check, check.length());
                if (!LoadKey(2, 62, 4, 60, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 57, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                setAreaIndex(area, mkid, 4);
                // The calling package becomes an owner, so OwnerPermission still lets it use this
                // key after other owners are added.
                addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, keyValue);
            } else {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if (!LoadKey(2, 62, 4, 60, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 57, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                setAreaIndex(area, mkid, 4);
                addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, keyValue);
            }
        } else {
            return false;
        }
    }

    /**
     * SM4 counterpart of loadMacKeyByArea. It makes no setAreaIndex call; instead LoadKeySM4
     * clears currentKeyExit on each successful write.
     */
    @JavascriptInterface
    public boolean loadMacKeySM4ByArea(int area, int mkid, @NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        byte[] keyblock = null;
        byte[] kcvblock = null;
        if (LoadTmkSM4OfArea(area, mkid)) {
            if (check != null) {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                kcvblock = BCDHelper.stringToBcd(check, check.length());
                if (!LoadKeySM4(2, 62, 4, 60, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                if (!LoadKeySM4(2, 62, 5, 57, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, keyValue);
            } else {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if (!LoadKeySM4(2, 62, 4, 60, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                if (!LoadKeySM4(2, 62, 5, 57, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4, keyValue);
            }
        } else {
            return false;
        }
    }

    /**
     * Same flow as loadMacKeyByArea for the TPK. The key goes to type 3 slot 63, which
     * PedGetPinBlock uses in inputOnlinePinByArea, and to type 5 slot 58, which encryptDataByArea
     * uses for key type 1.
     */
    @JavascriptInterface
    public boolean loadPinKeyByArea(int area, int mkid, @NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        byte[] keyblock = null;
        byte[] kcvblock = null;
        if (LoadTmkOfArea(area, mkid)) {
            if (check != null) {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                kcvblock = BCDHelper.stringToBcd(check, check.length());
                if (!LoadKey(2, 62, 3, 63, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 58, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                setAreaIndex(area, mkid, 3);
                addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
            } else {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if (!LoadKey(2, 62, 3, 63, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 58, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                setAreaIndex(area, mkid, 3);
                addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
            }
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadPinKeySM4ByArea(int area, int mkid, @NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        byte[] keyblock = null;
        byte[] kcvblock = null;
        if (LoadTmkSM4OfArea(area, mkid)) {
            if (check != null) {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                kcvblock = BCDHelper.stringToBcd(check, check.length());
                if (!LoadKeySM4(2, 62, 3, 63, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                if (!LoadKeySM4(2, 62, 5, 58, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
            } else {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if (!LoadKeySM4(2, 62, 3, 63, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                if (!LoadKeySM4(2, 62, 5, 58, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
            }
        } else {
            return false;
        }
    }

    /**
     * Same flow for the TEK. The key goes to type 6 slot 59, from which the KCV methods read, and
     * to type 5 slot 56, which encryptDataByArea, decryptDataByArea and encryptMagTrackByArea use.
     */
    @JavascriptInterface
    public boolean loadTDKeyByArea(int area, int mkid, @NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadTDKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        byte[] keyblock = null;
        byte[] kcvblock = null;
        if (LoadTmkOfArea(area, mkid)) {
            if (check != null) {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                kcvblock = BCDHelper.stringToBcd(check, check.length());
                if (!LoadKey(2, 62, 6, 59, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 56, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                setAreaIndex(area, mkid, 6);
                addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
            } else {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if (!LoadKey(2, 62, 6, 59, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 56, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                setAreaIndex(area, mkid, 6);
                addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
            }
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadTDKeySM4ByArea(int area, int mkid, @NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadTDKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        byte[] keyblock = null;
        byte[] kcvblock = null;
        if (LoadTmkSM4OfArea(area, mkid)) {
            if (check != null) {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                kcvblock = BCDHelper.stringToBcd(check, check.length());
                if (!LoadKeySM4(2, 62, 6, 59, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                if (!LoadKeySM4(2, 62, 5, 56, keyblock.length, keyblock, 1, kcvblock)) {
                    return false;
                }
                addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
            } else {
                keyblock = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if (!LoadKeySM4(2, 62, 6, 59, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                if (!LoadKeySM4(2, 62, 5, 56, keyblock.length, keyblock, 0, new byte[5])) {
                    return false;
                }
                addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
            }
        } else {
            return false;
        }
    }


    /**
     * Writes the SN key with no wrapping key to type 6 slot 64 using LoadKeySM4, which also clears
     * currentKeyExit, then stores it at (1, 16), where loadSnk and format look for it. The hex
     * length must be a multiple of 16, for example 32 characters. The write-key report after the
     * SDK version check is best effort.
     */
    public boolean loadSnKey(@NonNull String cnkey) throws Exception {
        byte[] keyblock;
        boolean succ = false;
        if (cnkey == null
                || ((cnkey.length() % 16) != 0)) {
            LogUtil.se(getClass(), "序列号密钥格式错误！");
            LogUtil.se(getClass(), "Key format error of serial number!");
            throw new Exception("Key format error of serial number!");
        }
        keyblock = BCDHelper.stringToBcd(cnkey, cnkey.length());
        succ = LoadKeySM4(0, 0, 6, 64, keyblock.length, keyblock, 0, new byte[5]);
        if (succ) {
            LogUtil.si(getClass(), "序列号密钥载入成功！");
            LogUtil.si(getClass(), "Serial number key loaded successfully!");
            try {
                this.validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1, 0);
            } catch (Exception e) {
            }
            KeyTools.SaveKey(1, 16, cnkey);
        } else {
            LogUtil.se(getClass(), "序列号密钥载入失败！");
            LogUtil.se(getClass(), "Serial number key load failed!");
        }
        return succ;
    }

    /**
     * Builds a code from the serial number and a caller-supplied random. The SN key is written to
     * slot 64 again, the serial is normalised by AppTools.getFixedDeviceSn, and macSM4 of the
     * joined text gives 8 ASCII hex characters, returned as a String. A missing SN key throws,
     * while a MAC failure is printed and returns null.
     */
    public String getEncryptedUniqueCode(@NonNull String sn, @NonNull String random) throws Exception {
        if (sn == null || random == null) {
            LogUtil.se(getClass(), "getEncryptedUniqueCode数据不对");
            LogUtil.se(getClass(), "getEncryptedUniqueCode data is not correct");
            throw new Exception("getEncryptedUniqueCode data is not correct");
        }

        boolean snkey = loadSnk();
        if (!snkey) {
            throw new Exception("Load the sn key error");
        }

        String fixedsn = AppTools.getFixedDeviceSn(sn);
        byte[] mac = null;
        try {
            mac = macSM4(fixedsn + random);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(mac, mac.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(mac, mac.length));
            return new String(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts hex text with the key in slot 64 using PedDes mode 1 and returns hex of the same
     * byte length. The device return code is only logged.
     */
    public String encryptDataBySnKey(@NonNull String data) throws Exception {
        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        int ret = 0;
        byte[] EnCodeTrack = new byte[bcdData.length];
        ret = spdev.PedDes(64, bcdData.length, bcdData, EnCodeTrack, 1);
        LogUtil.si(getClass(), "加密返回值为 " + ret);
        LogUtil.si(getClass(), "The encrypted return value is " + ret);
        return BCDHelper.bcdToString(EnCodeTrack, 0, EnCodeTrack.length);
    }

    /**
     * Takes the platform default charset bytes of the text, not a hex decode of it.
     */
    private byte[] macSM4(String data) throws Exception {
        LogUtil.si(getClass(), "唯一标识计算数据 " + data);
        LogUtil.si(getClass(), "Unique identification of calculated data  " + data);
        return macSM4(data.getBytes());
    }

    /**
     * After the XOR, the 16-byte result becomes 32 hex characters whose ASCII bytes form allBuff.
     * The first 16 of those bytes are encrypted in slot 64, the cipher is XORed with the last 16,
     * and that is encrypted again. The first 8 characters of the final hex string are returned as
     * ASCII bytes. Example: 20 input bytes make two blocks, the second holding 4 data bytes and 12
     * zeros.
     */
    private byte[] macSM4(byte[] data) throws Exception {
        LogUtil.si(getClass(), "唯一标识计算数据bytes " + BCDHelper.bcdToString(data, 0, data.length));
        LogUtil.si(getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data, 0, data.length));
        // XOR the data together in 16-byte blocks, the last block zero-padded
        int group = (data.length + 15) / 16;
        byte[] edate = null;
        byte[] temp = null;
        int offset = 0;
        for (int i = 0; i < group; i++) {
            temp = new byte[16];
            if (i != group - 1) {
                System.arraycopy(data, offset, temp, 0, 16);
                offset += 16;
            } else {
                System.arraycopy(data, offset, temp, 0, (data.length - offset));
            }
            if (i != 0) {
                edate = PSAM.XOR(edate, temp);
            } else {
                edate = temp;
            }
        }
        LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edate));

        edate = PSAM.subByte(edate, 0, 16);

        byte[] allBuff = PSAM.bytes2HexString(edate).getBytes();
        LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));
        String data1 = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 16));
        LogUtil.si(getClass(), "TM3:" + data1);
        String cipherHex = encryptDataBySnKey(data1);
        LogUtil.si(getClass(), "TM4--das:" + cipherHex);
        byte[] cipherBytes = PSAM.hexString2Bytes(cipherHex);
        LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(cipherBytes));

        byte[] xor = PSAM.XOR(cipherBytes, PSAM.subByte(allBuff, 16, 32));

        String xorHex = PSAM.bytes2HexString(xor);
        String finalCipherHex = encryptDataBySnKey(xorHex);
        LogUtil.si(getClass(), "TM5:" + finalCipherHex);
        return PSAM.subByte(finalCipherHex.getBytes(), 0, 8);
    }

    /**
     * Puts the area's stored TLK into type 2 slot 61 unless the cache says it is already there.
     * Area 0 returns false without validation; any other area must be 1 to 60, checked after the
     * cache lookup. A missing stored TLK or a failed write returns false, and success sets the TLK
     * bit through setAreaIndex.
     */
    private boolean LoadTlkOfArea(int area) throws Exception {
        boolean succ = false;
        byte[] keyblock = null;
        if (area == 0) {
            return succ;
        }

        succ = getPedKeyExist(area, 0, 1);
        if (succ) {
            return true;
        }
        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);

        String TLK = KeyTools.GetKeyString(area, 1);
        LogUtil.see(getClass(), area + "Regional TLK = " + (TLK == null ? "null" : "****"));
        if (TLK != null) {
            keyblock = BCDHelper.stringToBcd(TLK, TLK.length());
            succ = LoadKey(0, 0,
                    2, 61,
                    keyblock.length, keyblock,
                    0, new byte[5]);
            if (succ) {
                LogUtil.see(getClass(), area + "LoadTlkOfArea success");
                setAreaIndex(area, 0, 1);
                return succ;
            }
        }

        LogUtil.see(getClass(), area + "LoadTlkOfArea fail");
        return succ;
    }


    /**
     * SM4 counterpart of LoadTlkOfArea. It writes every time, with no cache check and no
     * setAreaIndex, although LoadKeySM4 clears currentKeyExit on success.
     */
    private boolean LoadTlkSM4OfArea(int area) throws Exception {
        boolean succ = false;
        byte[] keyblock = null;

        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);

        String TLK = KeyTools.GetKeyString(area, 1);
        LogUtil.si(getClass(), area + "区域TLK = " + (TLK == null ? "null" : "****"));
        LogUtil.si(getClass(), area + "Regional TLK = " + (TLK == null ? "null" : "****"));
        if (TLK != null) {
            keyblock = BCDHelper.stringToBcd(TLK, TLK.length());
            succ = LoadKeySM4(0, 0,
                    2, 61,
                    keyblock.length, keyblock,
                    0, new byte[5]);
            if (succ) {
                return succ;
            }
        }
        return succ;
    }


    /**
     * Puts the TMK for this area and mkid into type 2 slot 62 unless the cache has it. Three
     * stored forms exist. Plain hex is written with no wrapping key. "havetlk&key" or
     * "havetlk&key&kcv" is written with slot 61 as the source, the second form with mode 1.
     * "havetlk&" plus a TR-31 block is tried first when the whole string is 80 or more characters.
     * A missing value, or a havetlk value with another number of parts, returns false.
     */
    private boolean LoadTmkOfArea(int area, int mkid) throws Exception {
        int ret = 0;
        boolean succ = false;
        byte[] keyblock = null;
        byte[] kcvblock = null;
        if (area == 0) {
            return succ;
        }

        this.validateMinNumber(area, "area", 1);
        this.validateMaxNumber(area, "area", 60);
        this.validateMinNumber(mkid, "mkid", 1);
        this.validateMaxNumber(mkid, "mkid", 1000);
        succ = getPedKeyExist(area, mkid, 2);
        if (succ) {
            return true;
        }

        String TMK = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
        LogUtil.see(getClass(), area + "区域TMK = " + (TMK == null ? "null" : "****"));
        LogUtil.see(getClass(), area + "Regional TMK = " + (TMK == null ? "null" : "****"));
        if (TMK != null) {
            if (TMK.startsWith("havetlk")) {
                // The TLK result is overwritten below; the TMK write, which uses slot 61 as its
                // source, decides success.
                succ = LoadTlkOfArea(area);
                String[] tmklist = TMK.split("&");
                LogUtil.see(getClass(), "tmklist.length = " + tmklist.length);
                LogUtil.see(getClass(), "tmklist.toString = " + tmklist.toString());


                // If the TR-31 load fails, control falls through to the split forms using the same
                // string.
                if (TMK.length() >= 80) {
                    ret = loadTR31Key(2, 61, 62, tmklist[1]);
                    if (ret == 0) {
                        setAreaIndex(area, mkid, 2);
                        return true;
                    }
                }

                if (tmklist.length == 3) {
                    LogUtil.see(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.see(getClass(), "tmklist[1] = " + tmklist[1]);
                    LogUtil.see(getClass(), "tmklist[2] = " + tmklist[2]);
                    keyblock = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                    kcvblock = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
                    succ = LoadKey(2, 61, 2, 62, keyblock.length, keyblock, 1, kcvblock);
                    if (succ) {
                        setAreaIndex(area, mkid, 2);
                    }
                } else if (tmklist.length == 2) {
                    LogUtil.see(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.see(getClass(), "tmklist[1] = " + tmklist[1]);
                    keyblock = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                    succ = LoadKey(2, 61, 2, 62, keyblock.length, keyblock, 0, new byte[5]);
                    if (succ) {
                        setAreaIndex(area, mkid, 2);
                    }
                } else {
                    return false;
                }
            }
            else{
                keyblock = BCDHelper.stringToBcd(TMK, TMK.length());
                succ = LoadKey(0, 0,
                        2, 62,
                        keyblock.length, keyblock,
                        0, new byte[5]);

                if (succ) {
                    setAreaIndex(area, mkid, 2);
                }
            }
        }
        return succ;
    }

/**
 * Handles the plain and havetlk forms like LoadTmkOfArea, but has no TR-31 branch and no cache: it
 * writes every time and never calls setAreaIndex.
 */
private boolean LoadTmkSM4OfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    byte[] keyblock = null;
    byte[] kcvblock = null;

    this.validateMinNumber(area, "area", 1);
    this.validateMaxNumber(area, "area", 60);
    this.validateMinNumber(mkid, "mkid", 1);
    this.validateMaxNumber(mkid, "mkid", 1000);


    String TMK = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
    LogUtil.si(getClass(), area + "区域TMK = " + (TMK == null ? "null" : "****"));
    LogUtil.si(getClass(), area + "Regional TMK = " + (TMK == null ? "null" : "****"));
    if (TMK != null) {
        if (TMK.startsWith("havetlk")) {
            succ = LoadTlkSM4OfArea(area);
            String[] tmklist = TMK.split("&");
            if (tmklist.length == 3) {
                {
                    keyblock = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                    kcvblock = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
                    succ = LoadKeySM4(2, 61, 2, 62, keyblock.length, keyblock, 1, kcvblock);
                    if (succ) {
                        return true;
                    }
                }
            } else if (tmklist.length == 2) {
                {
                    keyblock = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                    succ = LoadKeySM4(2, 61, 2, 62, keyblock.length, keyblock, 0, new byte[5]);
                    if (succ) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        } else {
            keyblock = BCDHelper.stringToBcd(TMK, TMK.length());

            succ = LoadKeySM4(0, 0,
                    2, 62,
                    keyblock.length, keyblock,
                    0, new byte[5]);

            if (succ) {
                return true;
            }
        }

    }
    return succ;
}


/**
 * Puts the TAK for this area and mkid into slot 60 (type 4) and slot 57 (type 5), loading the TMK
 * first. A TMK failure throws, and an empty stored TAK returns false. A value of 80 or more
 * characters is tried as TR-31 first and falls back to the hex path when that fails. On both paths
 * only the second write's result is checked before the cache bit is set.
 */
private boolean LoadTakOfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    if (area == 0) {
        return succ;
    }


    succ = getPedKeyExist(area, mkid, 4);
    if (succ) {
        return true;
    }

    succ = LoadTmkOfArea(area, mkid);
    if (!succ) {
        throw new Exception("Failed to load TMK");
    }
    LogUtil.see(getClass(), "Load TMK success");
    String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);

    if (StringUtils.isEmpty(TAK)) {
        return false;
    }


    // Keys of 80 characters or more are TR-31 key blocks
    if (TAK.length() >= 80) {
        int ret = loadTR31Key(2, 62, 60, TAK);
        ret = loadTR31Key(2, 62, 57, TAK);
        if (ret == 0) {
            setAreaIndex(area, mkid, 4);
            return true;
        }
    }

    byte[] keyblock = BCDHelper.stringToBcd(TAK, TAK.length());
    LogUtil.see(getClass(), "TAK = " + "****");
    boolean ret = LoadKey(2, 62, 5, 57, keyblock.length, keyblock, 0, new byte[5]);
    ret = LoadKey(2, 62, 4, 60, keyblock.length, keyblock, 0, new byte[5]);
    LogUtil.see(getClass(), "ret = " + ret);
    if (ret) {
        setAreaIndex(area, mkid, 4);
        return true;
    }
    return false;
}


/**
 * SM4 counterpart of LoadTakOfArea with no cache and no area-0 check. A null stored TAK throws
 * NullPointerException at TAK.length(). Only the second write, to slot 60, decides the result.
 */
private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    byte[] keyblock = null;

    succ = LoadTmkSM4OfArea(area, mkid);
    if (!succ) {
        throw new Exception("Failed to load TMK");
    }

    String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
    keyblock = BCDHelper.stringToBcd(TAK, TAK.length());
    succ = LoadKeySM4(2, 62, 5, 57, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKeySM4(2, 62, 4, 60, keyblock.length, keyblock, 0, new byte[5]);

    if (succ) {
        return true;
    }
    return false;
}


/**
 * Same flow as LoadTakOfArea for slots 63 and 58. When the TMK load fails, it also reports online
 * result -13 to the EMV core before throwing.
 */
private boolean LoadTpkOfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    if (area == 0) {
        return succ;
    }

    succ = getPedKeyExist(area, mkid, 3);
    if (succ) {
        return true;
    }

    succ = LoadTmkOfArea(area, mkid);
    if (!succ) {
        PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
        throw new Exception("Failed to load TMK");
    }

    String TPK = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);

    if (StringUtils.isEmpty(TPK)) {
        return false;
    }

    if (TPK.length() >= 80) {
        int ret = loadTR31Key(2, 62, 63, TPK);
        ret = loadTR31Key(2, 62, 58, TPK);
        if(ret==0)
        {
            setAreaIndex(area, mkid, 3);
            return true;
        }
    }
    byte[] keyblock = BCDHelper.stringToBcd(TPK, TPK.length());
    succ = LoadKey(2, 62, 5, 58, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKey(2, 62, 3, 63, keyblock.length, keyblock, 0, new byte[5]);
    if (succ) {
        setAreaIndex(area, mkid, 3);
        return true;
    }
    return false;
}

/**
 * SM4 counterpart for slots 58 and 63. It writes every time, and the write to slot 63 decides the
 * result.
 */
private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    byte[] keyblock = null;

    succ = LoadTmkSM4OfArea(area, mkid);
    if (!succ) {
        throw new Exception("Failed to load TMK");
    }

    String TPK = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
    keyblock = BCDHelper.stringToBcd(TPK, TPK.length());
    succ = LoadKeySM4(2, 62, 5, 58, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKeySM4(2, 62, 3, 63, keyblock.length, keyblock, 0, new byte[5]);

    if (succ) {
        return true;
    }
    return false;
}

/**
 * Same flow for the TEK in slots 56 and 59. On both the TR-31 and the hex path the write to slot
 * 59 comes second and decides the result.
 */
private boolean LoadTekOfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    if (area == 0) {
        return succ;
    }

    succ = getPedKeyExist(area, mkid, 6);
    if (succ) {
        return true;
    }

    succ = LoadTmkOfArea(area, mkid);
    if (!succ) {
        throw new Exception("Failed to load TMK");
    }
    String TEK = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
    if (StringUtils.isEmpty(TEK)) {
        return false;
    }
    if (TEK.length() >= 80) {
        int ret = loadTR31Key(2, 62, 56, TEK);
        ret = loadTR31Key(2, 62, 59, TEK);
        if (ret == 0) {
            setAreaIndex(area, mkid, 6);
            return true;
        }
    }
    byte[] keyblock = BCDHelper.stringToBcd(TEK, TEK.length());
    succ = LoadKey(2, 62, 5, 56, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKey(2, 62, 6, 59, keyblock.length, keyblock, 0, new byte[5]);
    if (succ) {
        setAreaIndex(area, mkid, 6);
        return true;
    }
    return false;
}

/**
 * SM4 counterpart for slots 56 and 59. There is no cache, and a null stored TEK throws at
 * TEK.length().
 */
private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    byte[] keyblock = null;

    succ = LoadTmkSM4OfArea(area, mkid);
    if (!succ) {
        throw new Exception("Failed to load TMK");
    }

    String TEK = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
    keyblock = BCDHelper.stringToBcd(TEK, TEK.length());
    succ = LoadKeySM4(2, 62, 5, 56, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKeySM4(2, 62, 6, 59, keyblock.length, keyblock, 0, new byte[5]);
    if (succ) {
        return true;
    }
    return false;
}

/**
 * Writes a TLK with PedWriteTMK into slot 61, the slot LoadTlkOfArea fills, then records it for
 * area `index`, stores it at (index, 1), reports the result to the system, writes an upload file
 * and broadcasts the backup. A null key returns false. A failed write reports 2 and returns false
 * without touching the cache or storage.
 */
private boolean loadTlk(int index, @NonNull String key) throws Exception {
    int ret = 0;
    if (key == null) {
        return false;
    }
    this.validateNull(key, "key");

    byte[] keyblock = BCDHelper.stringToBcd(key, key.length());

    ret = spdev.PedWriteTMK(keyblock, 61, keyblock.length);
    if (ret != 0) {
        LogUtil.si(getClass(), "载入主密钥失败 " + ret);
        LogUtil.si(getClass(), "Failed to load the main key " + ret);
        try {
            mPosSecManager.SysSetWriteKeyResult(2);
        } catch (Exception e) {
        }
        return false;
    }
    // setAreaIndex with type 1 leaves only the TLK bit, so any TMK or work key loaded under the
    // previous TLK is written again on next use.
    setAreaIndex(index, 0, 1);
    KeyTools.SaveKey(index, 1, key);
    try {
        mPosSecManager.SysSetWriteKeyResult(0);
    } catch (Exception e) {
    }

    KeyTools.SaveUploadKeyFile(3, 1, index, 0, key, 1);

    broadcastTlkBackup();
    return true;
}

/**
 * SM4 counterpart of loadTlk. Instead of calling setAreaIndex it clears the whole mask, so even
 * this area's TLK is written again on next use.
 */
private boolean loadTlkSM4(int index, @NonNull String key) throws Exception {
    int ret = 0;
    if (key == null) {
        return false;
    }
    this.validateNull(key, "key");

    byte[] keyblock = BCDHelper.stringToBcd(key, key.length());

    ret = spdev.PedWriteTMKSM4(keyblock, 61, keyblock.length);
    if (ret != 0) {
        LogUtil.si(getClass(), "载入主密钥失败 " + ret);
        LogUtil.si(getClass(), "Failed to load the main key " + ret);
        try {
            mPosSecManager.SysSetWriteKeyResult(2);
        } catch (Exception e) {
        }
        return false;
    }
    currentKeyExit = 0;
    KeyTools.SaveKey(index, 1, key);
    try {
        mPosSecManager.SysSetWriteKeyResult(0);
    } catch (Exception e) {
    }

    KeyTools.SaveUploadKeyFile(3, 1, index, 0, key, 2);

    broadcastTlkBackup();
    return true;
}

/**
 * Sent after each successful key load that also writes an upload file.
 */
private void broadcastTlkBackup() {
    LogUtil.si(getClass(), "sTlk");
    Intent btlk = new Intent("com.pos.action.instrance.backup.upload.tlk");
    androidContext.sendBroadcast(btlk);
}


    /**
     * Writes the stored SN key at (1, 16) into slot 64 before each use; a missing key makes
     * validateNull throw. The write-key report that follows is best effort.
     */
    private boolean loadSnk() throws Exception {
        LogUtil.si(this.getClass(), "loadSnk");
        String key = KeyTools.GetKeyString(1, 16);
        validateNull(key, "key");
        byte[] keyblock = BCDHelper.stringToBcd(key, key.length());
        if (LoadKeySM4(0, 0, 6, 64, keyblock.length, keyblock, 0, new byte[5])) {
            LogUtil.si(this.getClass(), "序列号密钥载入成功！");
            LogUtil.si(this.getClass(), "Serial number key loaded successfully!");
            try {
                validateSdkVersion("2.1.26_20170608");
                PosSecurityManager posSecManage = mPosSecManager;
                int success = 1;
                int fail = 0;
                posSecManage.PedSetWriteKeyResult(success, fail);
            } catch (Exception e) {
                // 上传灌装状态失败时忽略
            }


            return true;
        } else {
            LogUtil.se(this.getClass(), "序列号密钥载入失败！");
            LogUtil.se(this.getClass(), "Serial number key load failed!");

        }
        return false;
    }


    /**
     * TLK计算校验值
     *
     * @param area 1~60
     * @return 校验值
     * @throws Exception
     */
    @JavascriptInterface
    public String calcKcvForProtectKeyByArea(int area) throws Exception {
        // checkBuff is a length byte of 8 followed by 8 zero bytes, passed with mode 0. The TLK is
        // loaded first so that the KCV belongs to this area's key.
        byte[] checkBuff = new byte[9];
        checkBuff[0] = 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        if (!LoadTlkOfArea(area)) {
            throw new Exception("Failed to load TLK");
        }
        return spdev.PedGetKcv(2, 61, 0, checkBuff);
    }

    /**
     * TMK计算校验值
     *
     * @param area 1~60
     * @param mkid 1~1000
     * @return 校验值
     * @throws Exception
     */
    @JavascriptInterface
    public String calcKcvForMainKeyByArea(int area, int mkid) throws Exception {
        byte[] checkBuff = new byte[9];
        checkBuff[0] = 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!LoadTmkOfArea(area, mkid)) {
            throw new Exception("Failed to load TMK");
        }
        return spdev.PedGetKcv(2, 62, 0, checkBuff);
    }

    /**
     * 得到特定工作密钥的校验值
     *
     * @param area    1~60
     * @param mkid    1~1000
     * @param keyType 工作密钥类型
     * @return 校验值，载入失败返回null
     * @throws Exception
     */
    @JavascriptInterface
    public String calcKcvForWorkKeyByArea(int area, int mkid, int keyType) throws Exception {
        // keyType uses the API numbering 1 PIN, 2 TD, 3 MAC, and ownerKeyType maps it to the
        // stored type for the owner check. Each case loads its key and reads the KCV from slot 63,
        // 59 or 60. A load returning false gives null, while a TMK failure throws from the loader.
        byte[] checkBuff = new byte[9];
        checkBuff[0] = 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, ownerKeyType(keyType))) {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        switch (keyType) {
            case 1:
                if (!LoadTpkOfArea(area, mkid))
                    return null;
                return spdev.PedGetKcv(3, 63, 0, checkBuff);
            case 2:
                if (!LoadTekOfArea(area, mkid))
                    return null;
                return spdev.PedGetKcv(6, 59, 0, checkBuff);
            case 3:
                if (!LoadTakOfArea(area, mkid))
                    return null;
                return spdev.PedGetKcv(4, 60, 0, checkBuff);
            default:
                throw new Exception("KeyType does not exist");
        }

    }

    /**
     * 数据加密
     *
     * @param area    1~60
     * @param mkid    1~1000
     * @param keyType 工作密钥类型
     * @param data    十六进制数据
     * @return 加密后的数据，失败返回null
     * @throws Exception
     */
    @JavascriptInterface
    public String encryptDataByArea(int area, int mkid, int keyType, @NonNull String data) throws Exception {
        // Encrypts hex data with PedDes mode 1, using the key keyType selects. Type 6 uses the
        // TDES key written without encryption in slot 55, type 24 the AES key in slot 54, and
        // types 1, 2 and 3 the type-5 copies of the TPK, TEK and TAK in slots 58, 56 and 57. An
        // owner list that exists and is non-empty must contain the calling package; types 6 and 24
        // pass through ownerKeyType unchanged.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, ownerKeyType(keyType))) {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        //十六进制数据
        byte[] bcdData = new byte[((data.length() / 2) + (data.length() % 2))];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData length:" + bcdData.length);
        byte[] enCodeTrack = new byte[bcdData.length];
        int ret = -1;//返回码
        switch (keyType) {
            case 6:
                if (!LoadTdkOfAreaWithoutEnc(area, mkid))
                    return null;
                ret = spdev.PedDes(55, bcdData.length, bcdData, enCodeTrack, 1);
                break;
            case 24:

                if (!LoadAesOfAreaWithoutEnc(area, mkid))
                    return null;
                ret = spdev.PedDes(54, bcdData.length, bcdData, enCodeTrack, 1);
                break;
            case 1:
                if (!LoadTpkOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(58, bcdData.length, bcdData, enCodeTrack, 1);
                break;
            case 2:
                if (!LoadTekOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(56, bcdData.length, bcdData, enCodeTrack, 1);
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(57, bcdData.length, bcdData, enCodeTrack, 1);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(this.getClass(), "encryptDataByArea ret:" + ret);
        // Only a 0 return gives the hex result; any other code returns null.
        if (ret == 0) {
            LogUtil.si(this.getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
            LogUtil.si(this.getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
            return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);//十六进制
        }
        return null;
    }

    /**
     * 数据加密 CBC模式
     *
     * @param area    1~60
     * @param mkid    1~1000
     * @param keyType 工作密钥类型
     * @param data    十六进制数据
     * @param iv      十六进制数据16个
     * @return 加密后的数据，失败返回null
     * @throws Exception
     */
    public String encryptDataCBCByArea(int area, int mkid, int keyType, @NonNull String data, @NonNull String iv) throws Exception {
        // iv must be 16 hex characters (8 bytes), and data must be at least 16 characters. The iv
        // is XORed into the data through MacUtil.XorBcd with length 8 before the device call in
        // mode 3. The key table is the same as in encryptDataByArea.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, ownerKeyType(keyType))) {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        //十六进制数据
        byte[] bcdData = new byte[((data.length() / 2) + (data.length() % 2))];
        byte[] temp = new byte[8];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        temp = BCDHelper.stringToBcd(iv, iv.length());
        bcdData = MacUtil.XorBcd(bcdData, temp, 8);

        LogUtil.si(this.getClass(), "bcdData length:" + bcdData.length);
        byte[] enCodeTrack = new byte[bcdData.length];
        int ret = -1;//返回码
        switch (keyType) {
            case 6:
                if (!LoadTdkOfAreaWithoutEnc(area, mkid))
                    return null;
                ret = spdev.PedDes(55, bcdData.length, bcdData, enCodeTrack, 3);
                break;
            case 24:

                if (!LoadAesOfAreaWithoutEnc(area, mkid))
                    return null;
                ret = spdev.PedDes(54, bcdData.length, bcdData, enCodeTrack, 3);
                break;
            case 1:
                if (!LoadTpkOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(58, bcdData.length, bcdData, enCodeTrack, 3);
                break;
            case 2:
                if (!LoadTekOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(56, bcdData.length, bcdData, enCodeTrack, 3);
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(57, bcdData.length, bcdData, enCodeTrack, 3);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(this.getClass(), "encryptDataCBCByArea ret:" + ret);
        if (ret == 0) {
            LogUtil.si(this.getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
            LogUtil.si(this.getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
            return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);//十六进制
        }
        return null;
    }

    /**
     * 数据加密 CFB模式
     *
     * @param area    1~60
     * @param mkid    1~1000
     * @param keyType 工作密钥类型，仅支持AES密钥
     * @param data    十六进制数据
     * @param iv      十六进制数据32个
     * @return 加密后的数据，失败返回null
     * @throws Exception
     */
    public String encryptDataCFBByArea(int area, int mkid, int keyType, @NonNull String data, @NonNull String iv) throws Exception {
        // Builds CFB in software around the device's mode-1 call on the AES key in slot 54. Each
        // 16-byte block is XORed with the encryption of the running IV, and that result becomes
        // the next IV. iv must be 32 hex characters, and only keyType 24 is accepted. Example: 20
        // data bytes make two blocks, and only the first 4 bytes of the second result are written
        // to the output.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(), "iv", 32);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, ownerKeyType(keyType))) {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        //十六进制数据
        byte[] bcdData = new byte[((data.length() / 2) + (data.length() % 2))];
        byte[] ivcfb = new byte[16];
        byte[] temp = new byte[16];
        byte[] temp1 = new byte[16];
        byte[] temp2 = new byte[16];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        ivcfb = BCDHelper.stringToBcd(iv, iv.length());
        byte[] enCodeTrack = new byte[bcdData.length];
        int blockNumber = (bcdData.length + 15) / 16;
        int ret = -1;//返回码
        int count = 0;
        switch (keyType) {
            case 24:

                if (!LoadAesOfAreaWithoutEnc(area, mkid))
                    return null;
                // temp is not cleared between blocks, so a short final block carries the previous
                // block's tail bytes; those bytes only reach output positions that are not copied.
                for (int i = 0; i < blockNumber; i++) {
                    if (i != blockNumber - 1) {
                        System.arraycopy(bcdData, count, temp, 0, 16);
                        count += 16;
                    } else {
                        System.arraycopy(bcdData, count, temp, 0, bcdData.length - count);
                    }
                    ret = spdev.PedDes(54, ivcfb.length, ivcfb, temp1, 1);
                    temp2 = PSAM.XOR(temp, temp1);
                    System.arraycopy(temp2, 0, ivcfb, 0, 16);
                    if (i != blockNumber - 1) {
                        System.arraycopy(temp2, 0, enCodeTrack, i * 16, 16);
                    } else {
                        System.arraycopy(temp2, 0, enCodeTrack, i * 16, bcdData.length - count);
                    }
                }
                LogUtil.si(this.getClass(), "encryptDataCFBByArea ret:" + ret);
                // ret holds only the last block's device code.
                if (ret == 0) {
                    LogUtil.si(this.getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
                    LogUtil.si(this.getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
                    return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);//十六进制
                }
                return null;
            default:
                throw new Exception("KeyType does not exist");
        }
    }

    /**
     * 数据加密 SM4模式
     *
     * @param area    1~60
     * @param mkid    1~1000
     * @param keyType 工作密钥类型
     * @param data    十六进制数据
     * @return 加密后的数据
     * @throws Exception
     */
    @JavascriptInterface
    public String encryptDataSM4ByArea(int area, int mkid, int keyType, @NonNull String data) throws Exception {
        // SM4 variant of encryptDataByArea. The SM4 loaders write the key every time, a load
        // failure throws instead of returning null, and the PedDes return code is not checked.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, ownerKeyType(keyType))) {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        //十六进制数据
        byte[] bcdData = new byte[((data.length() / 2) + (data.length() % 2))];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData length:" + bcdData.length);
        byte[] enCodeTrack = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                if (!LoadTpkSM4OfArea(area, mkid))
                    throw new Exception("Failed to load tpk");
                spdev.PedDes(58, bcdData.length, bcdData, enCodeTrack, 1);
                break;
            case 2:
                if (!LoadTekSM4OfArea(area, mkid))
                    throw new Exception("Failed to load tek");
                spdev.PedDes(56, bcdData.length, bcdData, enCodeTrack, 1);
                break;
            case 3:
                if (!LoadTakSM4OfArea(area, mkid))
                    throw new Exception("Failed to load tak");
                spdev.PedDes(57, bcdData.length, bcdData, enCodeTrack, 1);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(this.getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        LogUtil.si(this.getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);//十六进制
    }

    /**
     * 数据解密
     *
     * @param area    1~60
     * @param mkid    1~1000
     * @param keyType 非KeyType.PIN_KEY的其他工作密钥解密数据
     * @param data    十六进制数据
     * @return 解密后的数据，失败返回null
     * @throws Exception
     */
    @JavascriptInterface
    public String decryptDataByArea(int area, int mkid, int keyType, @NonNull String data) throws Exception {
        // Decryption counterpart of encryptDataByArea using PedDes mode 0. Key type 1 throws, as
        // its message states. A non-zero device code returns null.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, ownerKeyType(keyType))) {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        //十六进制数据
        byte[] bcdData = new byte[((data.length() / 2) + (data.length() % 2))];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] enCodeTrack = new byte[bcdData.length];
        int ret = -1;//返回码
        switch (keyType) {
            case 6:
                if (!LoadTdkOfAreaWithoutEnc(area, mkid))
                    return null;
                ret = spdev.PedDes(55, bcdData.length, bcdData, enCodeTrack, 0);
                break;
            case 24:

                if (!LoadAesOfAreaWithoutEnc(area, mkid))
                    return null;
                ret = spdev.PedDes(54, bcdData.length, bcdData, enCodeTrack, 0);
                break;
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(56, bcdData.length, bcdData, enCodeTrack, 0);
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(57, bcdData.length, bcdData, enCodeTrack, 0);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(this.getClass(), "decryptDataByArea ret:" + ret);
        if (ret == 0) {
            LogUtil.si(this.getClass(), "Decryption data length:" + enCodeTrack.length);
            return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);//十六进制
        }
        return null;
    }

    /**
     * 数据解密 CBC模式
     *
     * @param area    1~60
     * @param mkid    1~1000
     * @param keyType 非KeyType.PIN_KEY的其他工作密钥解密数据
     * @param data    十六进制数据
     * @param iv      十六进制数据16个
     * @return 解密后的数据，失败返回null
     * @throws Exception
     */
    public String decryptDataCBCByArea(int area, int mkid, int keyType, @NonNull String data, @NonNull String iv) throws Exception {
        // Decrypts in mode 2, then XORs the iv back in with the same 8-byte XorBcd, the reverse of
        // the step encryptDataCBCByArea applies before encrypting.
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, ownerKeyType(keyType))) {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        //十六进制数据
        byte[] bcdData = new byte[((data.length() / 2) + (data.length() % 2))];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] enCodeTrack = new byte[bcdData.length];
        int ret = -1;//返回码
        switch (keyType) {
            case 6:
                if (!LoadTdkOfAreaWithoutEnc(area, mkid))
                    return null;
                ret = spdev.PedDes(55, bcdData.length, bcdData, enCodeTrack, 2);
                break;
            case 24:

                if (!LoadAesOfAreaWithoutEnc(area, mkid))
                    return null;
                ret = spdev.PedDes(54, bcdData.length, bcdData, enCodeTrack, 2);
                break;
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(56, bcdData.length, bcdData, enCodeTrack, 2);
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid))
                    return null;
                ret = spdev.PedDes(57, bcdData.length, bcdData, enCodeTrack, 2);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(this.getClass(), "decryptDataCBCByArea ret:" + ret);
        if (ret == 0) {
            byte[] temp = new byte[8];
            temp = BCDHelper.stringToBcd(iv, iv.length());
            enCodeTrack = MacUtil.XorBcd(enCodeTrack, temp, 8);

            LogUtil.si(this.getClass(), "Decryption data length:" + enCodeTrack.length);
            return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);//十六进制
        }
        return null;
    }


    /**
     * @functional 根据区号解密数据
     * @param
     * area 1-60
     * mkid 1-1000
     * keyType 2:tdk，3：mak
     */
    @JavascriptInterface
    public String decryptDataSM4ByArea(int area,int mkid,int keyType,@NonNull String data)
            throws Exception {
        // SM4 decryption for TEK (keyType 2) and TAK (keyType 3) in slots 56 and 57. Load failures
        // throw, and the PedDes return code is not checked.
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if (!OwnerPermission(area,mkid,ownerKeyType(keyType))) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] enCodeTrack = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekSM4OfArea(area, mkid))
                    throw new Exception("Failed to load tek");
                spdev.PedDes(56,bcdData.length,bcdData,enCodeTrack,0);
                break;
            case 3:
                if (!LoadTakSM4OfArea(area, mkid))
                    throw new Exception("Failed to load tak");
                spdev.PedDes(57,bcdData.length,bcdData,enCodeTrack,0);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "解密后的数据:"+new String(enCodeTrack));
        LogUtil.si(getClass(), "Decryption data:"+ new String(enCodeTrack));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * @functional 根据区号计算MAC
     * @param
     * area 1-60
     * mkid 1-1000
     * mode 0-4
     */
    @JavascriptInterface
    public String calcMACByArea(int area,int mkid, @NonNull String data, int mode) throws Exception {
        // Modes 0 to 2 go to the device MAC on TAK slot 60 with that mode. Mode 3 runs the
        // software mac over slot 57 and returns null on any error. Mode 4 runs the device in its
        // mode 3. The owner check uses stored type 4 directly, without ownerKeyType.
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if(mode!=0&&mode!=1&&mode!=2&&mode!=3&&mode!=4){
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        }
        if (!OwnerPermission(area,mkid, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTakOfArea(area, mkid))
            throw new Exception("Failed to load TAK");
        if (mode == 3) {
            try {
                byte[] mac = mac(data, 57);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (mode == 4) {
            mode = 3;
        }

        byte[] out_tmp = new byte[16];
        byte[] out = new byte[8];

        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        byte[] assicData = data.getBytes();
        // The ASCII characters of data are packed by BCDASCII.fromASCIIToBCD before the call, and
        // only the first 8 of the 16 output bytes are returned, as hex.
        bcdData = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
        spdev.PedGetMac(60, bcdData.length, bcdData, out_tmp, mode);
        System.arraycopy(out_tmp, 0, out, 0, 8);
        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
        return BCDHelper.bcdToString(out, 0, out.length);
    }

    /**
     * @functional 根据区号计算SM4 MAC
     * @param
     * area 1-60
     * mkid 1-1000
     * mode 0-4
     */
    @JavascriptInterface
    public String calcMACSM4ByArea(int area,int mkid, @NonNull String data, int mode) throws Exception {
        // SM4 counterpart of calcMACByArea. The TAK comes from LoadTakSM4OfArea and mode 3 uses
        // the 16-byte-block macSM4; the device path for the other modes is the same.
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if(mode!=0&&mode!=1&&mode!=2&&mode!=3&&mode!=4){
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        }
        if (!OwnerPermission(area,mkid, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTakSM4OfArea(area, mkid))
            throw new Exception("Failed to load TAK");
        if (mode == 3) {
            try {
                byte[] mac = macSM4(data, 57);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (mode == 4) {
            mode = 3;
        }

        byte[] out_tmp = new byte[16];
        byte[] out = new byte[8];

        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        byte[] assicData = data.getBytes();
        bcdData = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
        spdev.PedGetMac(60, bcdData.length, bcdData, out_tmp, mode);
        System.arraycopy(out_tmp, 0, out, 0, 8);
        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
        return BCDHelper.bcdToString(out, 0, out.length);
    }

    /**
     * @functional 根据区号加密磁道数据
     * @param
     * area 1-60
     * mkid 1-1000
     */
    @JavascriptInterface
    public String encryptMagTrackByArea(int area,int mkid, @NonNull String data) throws Exception {
        // Encrypts track data with the TEK copy in slot 56 using PedDes mode 1, after the owner
        // check for stored type 6 and loading the key for the area. The device return code is not
        // checked.
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if (!OwnerPermission(area,mkid, 6)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTekOfArea(area, mkid))
            throw new Exception("Failed to load TEK");
        LogUtil.si(getClass(), "TrackValue length = " + data.length());
        SpFunctions spDev = new SpFunctions();

        // 1.=替换为D
        data = data.replace('=', 'D');
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData长度" + data.length());
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData length after D " + data.length());
        // 2.加长度以后的数据srcData
        int len = data.length();
        // The prefix is the length after replacement: zero-padded to 4 digits when over 50, plain
        // decimal otherwise, so a length under 10 gives one digit. Example:
        // "1234567890123456=2512" becomes "21" followed by "1234567890123456D2512", 23 characters.
        // That is padded with 9 zeros to 32 characters, or 16 bytes.
        if (len > 50) {
            String data1 = AppUtil.fillZeroLeft(String.valueOf(len), 4);
            data = data1 + data;
        } else {
            data = len + data;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "加长度以后的数据srcData长度" + data.length());
        LogUtil.si(getClass(), "Add length to the data srcData length " + data.length());
        // 3.补0以后的数据srcData
        String zero = "0000000000000000";
        len = data.length();
        if (len % 16 != 0) {
            len = 16 - (len % 16);
            data += zero.substring(0, len);
        }
        LogUtil.si(getClass(), "补0以后的数据srcData长度" + data.length());
        LogUtil.si(getClass(), "Data srcData length after 0 " + data.length());
        // 4.bcd格式要做加密的数据
        data.getBytes();

        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "]");
        len = bcdData.length;
        byte[] enCodeTrack = new byte[bcdData.length];
        spDev.PedDes(56, len, bcdData, enCodeTrack, 1);
        LogUtil.si(getClass(), "磁道加密后的数据:"+new String(enCodeTrack));
        LogUtil.si(getClass(), "Data after the magnetic track is encrypted:"+new String(enCodeTrack));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * @functional 根据区号用SM4加密磁道数据
     * @param
     * area 1-60
     * mkid 1-1000
     */
    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int area,int mkid, @NonNull String data) throws Exception {
        // SM4 variant of encryptMagTrackByArea. After '=' becomes 'D' and the text is padded to
        // even length with '0', only one 16-byte window is encrypted, using slot 56. The prefix
        // and 16-character padding of the TDES version are not used.
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if (!OwnerPermission(area,mkid, 6)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTekSM4OfArea(area, mkid))
            throw new Exception("Failed to load TEK");
        LogUtil.si(getClass(), "TrackValue length = " + data.length());
        SpFunctions spDev = new SpFunctions();

        // 1.=替换为D
        data = data.replace('=', 'D');
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData长度" + data.length());
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData length after D " + data.length());
        // 2.补0以后的数据srcData
        int len = data.length();
        if (len % 2 != 0) {
            data += "0";
            len = len+1;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "补0以后的数据srcData长度" + data.length());
        LogUtil.si(getClass(), "Data srcData length after 0 " + data.length());
        // 3.bcd格式要做加密的数据
        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "]");

        byte[] enctrack = new byte[16];
        BCDHelper.memset(enctrack, (byte) 0xFF, 16);
        // With 17 or more bytes, the window is the 16 bytes that end just before the last byte, so
        // 20 bytes give bytes 3 to 18. With fewer, all but the last byte go to the front and the
        // rest stays 0xFF.
        if (bcdData.length >= 17) {
            System.arraycopy(bcdData, bcdData.length - 17, enctrack, 0, 16);
        } else {
            System.arraycopy(bcdData, 0, enctrack, 0, bcdData.length - 1);
        }
        byte[] enCodeTrack = new byte[16];
        LogUtil.si(getClass(), "enctrack " + BCDHelper.bcdToString(enctrack, 0, enctrack.length));
        spDev.PedDes(56, enctrack.length, enctrack, enCodeTrack, 1);
        LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * @functional 获取保护密钥kcv信息
     * @return 返回kcv,失败返回null
     */
    @JavascriptInterface
    public String getProtectKeyKcvStringByArea(int area) {
        // The KCV readers below load their key, ignore whether that load succeeded, and read the
        // KCV from a fixed slot: 0x3d (61) TLK, 0x3e (62) TMK, 0x3c (60) TAK, 0x3f (63) TPK, 0x3b
        // (59) TEK. instr is a length byte of 8 and 8 zeros, with mode 0. Any exception leaves ret
        // at -1 and returns null. The String forms convert posByteArray.len bytes; the byte[]
        // forms return the whole buffer.
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(2, 0x3d, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getProtectKeyKcvBytesByArea(int area) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(2, 0x3d, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }

    /**
     * @functional 获取TMK kcv
     * return 失败返回null
     */
    @JavascriptInterface
    public String getMainKeyKcvStringByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            LoadTmkOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(2, 0x3e, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getMainKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTmkOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(2, 0x3e, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }

    /**
     * @functional 获取MAK kcv
     * return 失败返回null
     */
    @JavascriptInterface
    public String getMacKeyKcvStringByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            LoadTakOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(4, 0x3c, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getMacKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTakOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(4, 0x3c, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }


    /**
     * @functional 获取PIN KEY kcv
     * return 失败返回null
     */
    @JavascriptInterface
    public String getPinKeyKcvStringByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            LoadTpkOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(3, 0x3f, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getPinKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTpkOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(3, 0x3f, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }


    /**
     * @functional 获取TDK KCV信息
     * return 失败返回null
     */

    @JavascriptInterface
    public String getTDKeyKcvStringByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            LoadTekOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(6, 0x3b, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getTDKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTekOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(6, 0x3b, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }

    /**
     * @functional 获取TDESKEY KCV信息
     * return 失败返回null
     */
    public String getTDESKeyKcvStringByArea(int area, int tmkid) {
        // Unlike the readers above, a failed load returns null. The key is the TDES key written
        // without encryption, read from type 5 slot 0x37 (55).
        byte[] temp = getTDESKeyKcvBytesByArea(area, tmkid);
        if (temp == null){
            return null;
        }
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    public byte[] getTDESKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            if (!LoadTdkOfAreaWithoutEnc(area, tmkid))
                return null;
            ret = mPosSecManager.PedGetKcv(5, 0x37, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }else {
            return null;
        }
        return kcv;
    }

    /**
     * @functional 获取IPEK KCV
     * return 失败返回null
     */
    public String getDukptIpekKcvStringByArea(int tmkid) {
        byte[] temp = getDukptIpekKcvBytesByArea(tmkid);
        if (temp == null) return null;
        else return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    //获取DUKPT IPEK的KCV
    public byte[] getDukptIpekKcvBytesByArea(int tmkid) {
        // Only the DUKPT group number is used: it reads the KCV of group tmkid with key type 7,
        // and there is no area argument.
        byte[] bs = new byte[9];
        bs[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0,bs);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret=-1;
        try {
            ret = mPosSecManager.PedGetKcv(0x07, tmkid, pedKcvInfo, posByteArray);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(ret != 0) {
            return null;
        }
        kcv = posByteArray.buffer;
        return kcv;
    }

    public String getDukptBdkKcvStringByArea(int tmkid)
    {
        byte[] temp = getDukptBdkKcvBytesByArea(tmkid);
        if(temp==null){
            return null;
        }
        return BCDHelper.bcdToString(temp,0,temp.length);
    }

    /**
     * First checks that group tmkid answers a type-7 KCV request. It then writes the BDK stored
     * under type 24 at slot tmkid (getKeyIndex with area 1 returns tmkid) into type 5 slot 33 with
     * no wrapping key, and reads that slot's KCV. Any failure or exception returns null.
     */
    public byte[] getDukptBdkKcvBytesByArea(int tmkid){
        byte[] bs = new byte[9];
        bs[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0,bs);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret=-1;
        try {
            ret = mPosSecManager.PedGetKcv(0x07, tmkid, pedKcvInfo, posByteArray);

            if (ret != 0) {
                return null;
            }

            String key = KeyTools.GetKeyString(getKeyIndex(1, 24, tmkid), 24);
            if (StringUtils.isEmpty(key)) {
                return null;
            }

            byte[] keyblock = new byte[key.length() / 2 + key.length() % 2];
            keyblock = BCDHelper.stringToBcd(key, key.length());

            // 将BDK载入33号密钥位，用于计算KCV
            boolean flag = false;
            flag = LoadKey(0, 0, 5, 33, keyblock.length, keyblock, 0, new byte[5]);
            if (!flag) {
                return null;
            }

            ret = mPosSecManager.PedGetKcv(5, 33, pedKcvInfo, posByteArray);
            LogUtil.si(this.getClass(), "PedGetKcv ret:" + ret);
            if (ret != 0) {
                return null;
            }
            kcv = posByteArray.buffer;
            LogUtil.si(this.getClass(), "PedGetKcv kcv:" + BCDHelper.bcdToString(kcv, 0, posByteArray.len));
            return kcv;


        }catch (Exception e){
            e.printStackTrace();
        }
        return null;


    }

    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid , @NonNull String panBlock , @NonNull byte[] lenLimit) throws Exception {
        this.inputOnlinePinByArea(area, mkid, 60*1000, panBlock,lenLimit); // 默认timeout 为60s
    }

    /**
     * Starts an online PIN entry with the area's TPK in slot 63 and returns. A timeout of 0 or
     * below means 60000 ms, a value below 1000 is taken as seconds, and the rest as milliseconds.
     * An owner failure or a TPK load failure sets online result -13 before throwing.
     */
    public void inputOnlinePinByArea(int area, int mkid, int timeout, @NonNull String panBlock , @NonNull byte[] lenLimit) throws Exception
    {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(timeout <= 0){
            timeout = 60*1000;  //默认值60s
        }else if(timeout < 1000){//非毫秒值
            timeout = timeout*1000;
        }

        if(!OwnerPermission(area, mkid, 3)) //验证区域、索引,文件owner
        {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Users of illegal，please add the owner list");
        }

        if(!LoadTpkOfArea(area, mkid)){
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Load TPK failure");
        }
        LogUtil.si(this.getClass(), "进入inputOnlinePin");
        LogUtil.si(this.getClass(), "panBlock为 " + panBlock);
        LogUtil.si(this.getClass(), "timeout: " + timeout);

        String limits="";
        for(int i=0;i<lenLimit.length;i++)
        {
            limits=limits+lenLimit[i];
            if(i<lenLimit.length-1)
                limits=limits+',';
        }

        //防止有系统级的pinpad service的设备，被重复调用pinpad；兼容使用BroadCast
        if(AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false").equals("true")){
            LogUtil.si(this.getClass(),"存在系统pinpad服务！！使用系统服务");
            LogUtil.si(this.getClass(),"Exist pinpad system service!Use system services");
            // On devices with a system pinpad service, the request goes out as a broadcast and the
            // reply is awaited on "recvpinblock" by PinpadBroadcastReceiver. This path sends the
            // timeout as the fixed string "60000" and does not register PinEventListener.
            pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener,androidContext);
            androidContext.registerReceiver(pinpadBroadcastReceiver,new IntentFilter("recvpinblock"));// 注册广播接收pinblock

            Intent intent = new Intent("startgetpinblock");
            intent.putExtra("amount", GlobalTransData.getInstance().mCurrTran.getAmt());
            intent.putExtra("panblock", panBlock);
            intent.putExtra("timeout", "60000");
            intent.putExtra("tpkindex", String.valueOf(63));
            intent.putExtra("lenlimit", limits);
            intent.putExtra("format", "0");
            intent.putExtra("beep", beep);

            androidContext.sendBroadcast(intent);
            return;
        }else{

            ListenerLock = false;
            isDukptKey = false;
            mPosSecManager.registerListener(pinEventListener);
            LogUtil.si(this.getClass(),"设置长度为 "+limits);
            LogUtil.si(this.getClass(),"Set length to "+limits);
            LogUtil.si(this.getClass(),"设置卡号为 "+mPosApp.mCurrTran.getCardNumber());
            LogUtil.si(this.getClass(),"Set the card number as "+mPosApp.mCurrTran.getCardNumber());

            //卡号
            //数据准备
            String pan;
            // Example: "6222021234567890123" (19 digits) yields "123456789012", the 12 digits
            // before the last one. After left padding, pPan starts with the ASCII of
            // "0000123456789012" and ends with 8 zero bytes. A panBlock under 13 characters is
            // first left-padded with zeros to 16.
            if(panBlock == null)
            {
                pan = "0000000000000000";
            }
            else if(panBlock.length() >= 13)
            {
                pan = panBlock;
            }
            else
            {
                String fmt = String.format("%%0%dd", (16 - panBlock.length()));
                String val = String.format(fmt, 0);
                pan = val + panBlock;
            }

            pan = pan.substring(pan.length()-13,pan.length()-1);
            // pPan = 24 bytes: 16字节逻辑卡号+8字节格式数据
            byte[] pPan = new byte[24];
            int idx = 0;
            //填入逻辑卡号
            int leftlen = 16 - pan.length();
            for(idx = 0; idx < leftlen; idx++)
            {
                pan = "0" + pan; //数据对齐 右移
            }
            byte[] ptmp = pan.getBytes();
            System.arraycopy(ptmp,0,pPan, 0, 16);
            //接着上一位加入8个字节的格式数据
            idx = 16;
            byte[] pFmtdata = new byte[8];
            System.arraycopy(pFmtdata,0,pPan, idx, 8);
            //输入pinblock
            int pinkeyindex=63;
            LogUtil.si(this.getClass(), "pinkeyindex = " + pinkeyindex);
            // iRet is only logged; the PIN block reaches PinEventListener.onPedPinBlockRet.
            int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, timeout, pPan, limits);
            LogUtil.si(this.getClass(),"setPinLengthLimit iRet = " + iRet);

        }
    }

    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid , @NonNull String panBlock , @NonNull byte[] lenLimit) throws Exception {
        this.inputOnlinePinSM4ByArea(area, mkid, 60*1000, panBlock,lenLimit); // 默认timeout 为60s
    }

    /**
     * SM4 counterpart of inputOnlinePinByArea. Because only negative timeouts take the default, a
     * timeout of 0 stays 0. Failures set no EMV result, there is no system-service path, and the
     * TPK is loaded by LoadTpkSM4OfArea.
     */
    public void inputOnlinePinSM4ByArea(int area, int mkid, int timeout, @NonNull String panBlock , @NonNull byte[] lenLimit) throws Exception
    {

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(timeout < 0){
            timeout         = 60*1000;  //默认值60s
        }else if(timeout < 1000){//非毫秒值
            timeout = timeout*1000;
        }

        if(!OwnerPermission(area, mkid, 3)) //验证区域、索引,文件owner
        {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        if(!LoadTpkSM4OfArea(area, mkid)){
            throw new Exception("Load TPK failure");
        }

        LogUtil.si(this.getClass(), "进入inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "Enter the inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "panBlock为 " + panBlock);
        LogUtil.si(this.getClass(), "panBlock is " + panBlock);
        LogUtil.si(this.getClass(), "timeout: " + timeout);
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        String limits="";
        for(int i=0;i<lenLimit.length;i++)
        {
            limits=limits+lenLimit[i];
            if(i<lenLimit.length-1)
                limits=limits+',';
        }

        LogUtil.si(this.getClass(),"设置长度为 "+limits);
        LogUtil.si(this.getClass(),"Set length to "+limits);
        LogUtil.si(this.getClass(),"设置卡号为 "+mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(this.getClass(),"Set the card number as "+mPosApp.mCurrTran.getCardNumber());

        //卡号
        //数据准备
        String pan;
        if(panBlock == null)
        {
            pan = "0000000000000000";
        }
        else if(panBlock.length() >= 13)
        {
            pan = panBlock;
        }
        else
        {
            String fmt = String.format("%%0%dd", (16 - panBlock.length()));
            String val = String.format(fmt, 0);
            pan = val + panBlock;
        }

        pan = pan.substring(pan.length()-13,pan.length()-1);
        // pPan = 24 bytes: 16字节逻辑卡号+8字节格式数据
        byte[] pPan = new byte[24];
        int idx = 0;
        //填入逻辑卡号
        int leftlen = 16 - pan.length();
        for(idx = 0; idx < leftlen; idx++)
        {
            pan = "0" + pan; //数据对齐 右移
        }
        byte[] ptmp = pan.getBytes();
        System.arraycopy(ptmp,0,pPan, 0, 16);
        //接着上一位加入8个字节的格式数据
        idx = 16;
        byte[] pFmtdata = new byte[8];
        System.arraycopy(pFmtdata,0,pPan, idx, 8);
        //输入pinblock
        int pinkeyindex=63;
        LogUtil.si(this.getClass(), "pinkeyindex = " + pinkeyindex);
        int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, timeout, pPan, limits);
        LogUtil.si(this.getClass(),"setPinLengthLimit iRet = " + iRet);
    }

    /**
     * Adds a package to the owner list kept beside the key's storage slot. A package already
     * listed is not added twice, and a missing list starts a new one. Once any owner is stored,
     * OwnerPermission refuses every package not in the list, so the area loaders add the calling
     * package themselves.
     */
    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int keyType, @NonNull String ownerPackName) throws Exception {

        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<Object> allReadyHaveOwnerL = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid) , keyType);
        if(null != allReadyHaveOwnerL) {
            if (!allReadyHaveOwnerL.contains(ownerPackName)) {
                allReadyHaveOwnerL.add(ownerPackName);
            }
        }else{
            allReadyHaveOwnerL = new ArrayList<>();
            allReadyHaveOwnerL.add(ownerPackName);
        }
        return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType , allReadyHaveOwnerL);
    }

    /**
     * Removes the package and saves the list; it returns true even when no list existed. Removing
     * the last owner leaves an empty list, which OwnerPermission treats as open to everyone.
     */
    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, @NonNull String ownerPackName) throws Exception {

        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<Object> allReadyHaveOwnerL = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid) , keyType);
        if(null!=allReadyHaveOwnerL){
            LogUtil.si(this.getClass(),"删除之前的owner " + allReadyHaveOwnerL.toString());
            LogUtil.si(this.getClass(),"Delete the previous owner " + allReadyHaveOwnerL.toString());
            allReadyHaveOwnerL.remove(ownerPackName);
            LogUtil.si(this.getClass(),"删除之后的owner " + allReadyHaveOwnerL.toString());
            LogUtil.si(this.getClass(),"The owner after the deletion " + allReadyHaveOwnerL.toString());
            KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType, allReadyHaveOwnerL);
        }
        return true;
    }

    /**
     * A key with no stored list, or an empty one, is open to every caller; otherwise the current
     * package name from GlobalTransData must be in the list. Out-of-range arguments and unknown
     * types throw rather than return false.
     */
    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keyType) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<Object> allowListOwner = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid) , keyType);
        if(null!=allowListOwner&&allowListOwner.size()>0){
            if(!allowListOwner.contains(GlobalTransData.getInstance().appPackageName)){
                LogUtil.si(this.getClass(), "[area] " + area + " [mkid] " + mkid + " [keyType] " + keyType + "Key owner setup，exclude"+GlobalTransData.getInstance().appPackageName);
                return false;
            }

        }
        return true;
    }

    /** The PED key type the owners are kept under (3 TPK, 6 TEK, 4 TAK) of the API's work-key type 1 PIN, 2 TD, 3 MAC. */
    private int ownerKeyType(int keyType) {
        return keyType == 1 ? 3 : keyType == 2 ? 6 : keyType == 3 ? 4 : keyType;
    }

    /**
     * Writes the DUKPT TLK with no wrapping key to type 1 slot 1 and stores it at (1, 20). When
     * the device answers 0xFEC7, which the log describes as an existing TLK, format() erases the
     * device keys and the persisted files, and this method is called again with the same key.
     */
    @JavascriptInterface
    public boolean loadDukptTLK(@NonNull String tlk) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTLK");
        validateNull(tlk, "tlk");
        byte[] tlkvalue = BCDHelper.stringToBcd(tlk,tlk.length());
        int ret = -1;
        ret = LoadKeyI(0, 0, 1, 1, tlkvalue.length, tlkvalue, 0, new byte[5]);
        LogUtil.si(this.getClass(), "loadDukptTLK [ret] = " + ret);
        if(0==ret){
            return KeyTools.SaveKey(1, 20, tlk);
        }else if(0xFEC7==ret){
            LogUtil.si(this.getClass(),"原来设备存在TLK，准备执行format操作");
            LogUtil.si(this.getClass(),"The original device has TLK，prepare to perform the format operation");
            try {
                // format() is declared to throw Exception, but only RemoteException is caught
                // here, so other failures propagate to the caller.
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlk);
        }else{
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadDukptTLK(@NonNull byte[] tlk) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTLK");
        validateNull(tlk, "tlk");
        int ret = -1;
        ret = LoadKeyI(0, 0, 1, 1, tlk.length, tlk, 0, new byte[5]);
        LogUtil.si(this.getClass(), "loadDukptTLK [ret] = " + ret);
        if(0==ret){
            return KeyTools.SaveKey(1, 20, BCDHelper.bcdToString(tlk,0,tlk.length));
        }else if(0xFEC7==ret){
            LogUtil.si(this.getClass(),"原来设备存在TLK，准备执行format操作");
            LogUtil.si(this.getClass(),"The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlk);
        }else{
            return false;
        }
    }

    /**
     * Writes a TIK marked encrypted (second PedWriteTIK argument 1) for group grpid together with
     * its KSN, checking a KCV when one is given. The KCV goes in as a length byte followed by its
     * bytes. grpid is range-checked only by getKeyIndex after a successful write, where it must be
     * 1 to 1000. Storage keeps "havetlk&tik&ksn".
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int grpid, @NonNull String tik, @NonNull String ksn, String kcv)  throws Exception {
        LogUtil.si(this.getClass(), "loadDukptEncTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        byte[] tikvalue = BCDHelper.stringToBcd(tik,tik.length());
        if(tikvalue.length!=8&&tikvalue.length!=16){
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        LogUtil.si(this.getClass(), "loadDukptEncTIK:"+tik);
        byte[] ksnvalue = BCDHelper.stringToBcd(ksn,ksn.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = -1;
        if(kcv==null){
            LogUtil.si(this.getClass(),"不校验kcv");
            LogUtil.si(this.getClass(),"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(this.getClass(),"ret = " + ret);
        }else{
            LogUtil.si(this.getClass(),"校验kcv");
            LogUtil.si(this.getClass(),"Check KCV");
            kcvInfo.checkMode = 1;
            byte[] kcvvalue = BCDHelper.stringToBcd(kcv,kcv.length());
            kcvInfo.checkBuf = new byte[kcvvalue.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcvvalue.length;
            System.arraycopy(kcvvalue,0, kcvInfo.checkBuf, 1, kcvvalue.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(this.getClass(),"ret = " + ret);
        }
        if(0==ret){
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid) , 21, "havetlk&"+tik+"&"+ksn);
        }else{
            return false;
        }
    }

    /**
     * PINPAD 安全管理
     */

    /**
     * 加载加密tik
     *
     * @param grpid DUKPT密钥组
     * @param tik   DUKPT密钥(8或16字节),加密传输
     * @param ksn   KSN
     * @param kcv   KCV(或null[不做KCV校验])
     * @return true, false
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int grpid, @NonNull byte[] tik, @NonNull byte[] ksn, byte[] kcv) throws Exception {
        // byte[] form of the method above. After a successful write, tik and ksn are stored as hex
        // inside the same "havetlk&tik&ksn" string.
        LogUtil.si(getClass(),"loadDukptEncTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }

        LogUtil.si(getClass(),"loadDukptEncTIK length:"+ tik.length);

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];

        int ret = -1;
        if (kcv == null) {
            LogUtil.si(getClass(),"不校验kcv");
            LogUtil.si(getClass(),"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        } else {
            LogUtil.si(getClass(),"校验kcv");
            LogUtil.si(getClass(),"Check KCV");
            kcvInfo.checkMode = 1;
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        }
        if (ret == 0){
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21,
                    "havetlk&".concat(BCDHelper.bcdToString(tik, 0, tik.length)).concat("&").concat(BCDHelper.bcdToString(ksn, 0, ksn.length)));
        }else {
            return false;
        }
    }

    /**
     * 加载明文tik
     *
     * @param grpid DUKPT密钥组(1-40)
     * @param tik   DUKPT密钥,HEX字符串格式
     * @param ksn   KSN,HEX字符串格式
     * @param kcv   KCV(或null[不做KCV校验])
     * @return true, false
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public boolean loadDukptTIK(int grpid, @NonNull String tik, @NonNull String ksn, String kcv) throws Exception {

        // Writes a clear TIK (second argument 0) for group 1 to 40. Unlike the byte[] form below,
        // this String form does not store the key after a successful write.
        LogUtil.si(getClass(),"loadDukptTIK");

        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);


        byte[] tikvalue = BCDHelper.stringToBcd(tik, tik.length());
        if (tikvalue.length != 8 && tikvalue.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }

        byte[] ksnvalue = BCDHelper.stringToBcd(ksn, ksn.length());

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];

        int ret = -1;
        if (kcv == null) {
            LogUtil.si(getClass(),"不校验kcv");
            LogUtil.si(getClass(),"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        } else {
            LogUtil.si(getClass(),"校验kcv");
            LogUtil.si(getClass(),"Check KCV");
            kcvInfo.checkMode = 1;
            byte[] kcvvalue = BCDHelper.stringToBcd(kcv, kcv.length());
            kcvInfo.checkBuf = new byte[kcvvalue.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcvvalue.length;
            System.arraycopy(kcvvalue, 0, kcvInfo.checkBuf, 1, kcvvalue.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        }
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 加载明文tik
     *
     * @param grpid DUKPT密钥组(1-40)
     * @param tik   DUKPT密钥(8或16字节)
     * @param ksn   KSN
     * @param kcv   KCV(或null[不做KCV校验])
     * @return true, false
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public boolean loadDukptTIK(final int grpid, @NonNull final byte[] tik, @NonNull final byte[] ksn, final byte[] kcv) throws Exception {
        // Stores "tik&ksn" in hex without the havetlk prefix after a successful write.
        LogUtil.si(getClass(),"loadDukptTIK");

        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];

        int ret = -1;
        if (kcv == null) {
            LogUtil.si(getClass(),"不校验kcv");
            LogUtil.si(getClass(),"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        } else {
            LogUtil.si(getClass(),"校验kcv");
            LogUtil.si(getClass(),"Check KCV");
            kcvInfo.checkMode = 1;
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        }

        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21,
                    BCDHelper.bcdToString(tik, 0, tik.length).concat("&").concat(BCDHelper.bcdToString(ksn, 0, ksn.length)));
        } else {
            return false;
        }

    }

    /**
     * 加载BDK
     *
     * @param grpid DUKPT密钥组(1-40)
     * @param tik   BDK(16或24字节)
     * @param ksn   KSN(至少8字节,前8字节用于生成IPEK)
     * @return true,false
     * @throws Exception 参数错误会抛出异常
     */
    public boolean loadDukptTIKByBDK(int grpid, @NonNull byte[] tik, @NonNull byte[] ksn) throws Exception {

        // Derives the IPEK from a 16- or 24-byte BDK and the KSN, then writes it as a clear TIK
        // without a KCV check. On success it stores the BDK itself, not the IPEK, under type 24 at
        // slot grpid, which is where getDukptBdkKcvBytesByArea reads it.
        LogUtil.si(getClass(),"loadDukptTIKByBDK byte[]");

        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);

        if (tik.length != 16 && tik.length != 24) {
            throw new Exception("tikvalue length error，must be 16 or 24");
        }

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];

        int ret = -1;

        byte[] ipek = DukptBDK2IPEK(tik, ksn);
        if (ipek == null) {
            return false;
        }
        LogUtil.si(getClass(),"ipek length:"+ ipek.length);
        LogUtil.si(getClass(),"Don't check KCV");
        ret = mPosSecManager.PedWriteTIK(grpid, 0, ipek.length, ipek, ksn, kcvInfo);
        LogUtil.si(getClass(),"ret = " + ret);

        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 24, grpid), 24, BCDHelper.bcdToString(tik, 0, tik.length));
        } else {
            return false;
        }

    }

    /**
     * 加载BDK
     *
     * @param grpid DUKPT密钥组
     * @param tik   BDK, HEX字符串格式
     * @param ksn   KSN, HEX字符串格式
     * @return true,false
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public boolean loadDukptTIKByBDK(int grpid, @NonNull String tik, @NonNull String ksn) throws Exception {

        LogUtil.si(getClass(),"loadDukptTIKByBDK");

        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        return loadDukptTIKByBDK(grpid, BCDHelper.StrToBCD(tik), BCDHelper.StrToBCD(ksn));
    }


    /**
     * BDK 生成 IPEK
     *
     * @param tik BDK
     * @param ksn KSN
     * @return 16字节IPEK, 失败返回null
     * @throws Exception KSN长度错误会抛出异常
     */
    private byte[] DukptBDK2IPEK(@NonNull byte[] tik, @NonNull byte[] ksn) throws Exception {

        // Follows the usual DUKPT IPEK derivation. The left half comes from the BDK applied to the
        // masked KSN, the right half from the BDK XORed with the C0C0C0C0 pattern applied to the
        // same value. ksn[0..7] is ANDed with FFFFFFFFFFFFFFE0, which clears the low 5 bits of
        // byte 7, so 0x3F becomes 0x20. The mask is 24 bytes so that a 24-byte BDK is covered, and
        // only the first 8 bytes of each device result are kept.
        byte[] keyMask = BCDHelper.StrToBCD("C0C0C0C000000000C0C0C0C000000000C0C0C0C000000000");
        byte[] ksnMask = BCDHelper.StrToBCD("FFFFFFFFFFFFFFE0");
        byte[] ivBytes = BCDHelper.StrToBCD("0000000000000000");
        PosByteArray ipek1 = new PosByteArray();
        PosByteArray ipek2 = new PosByteArray();
        byte[] outData = new byte[16];
        int ret = -1;

        // A KSN shorter than 8 bytes throws; only its first 8 bytes are used, and tempKsn's last 8
        // bytes stay zero.
        if (ksn.length < 8) {
            throw new Exception("ksn length error，must > 8");
        }

        byte[] tempKsn = new byte[16];
        for (int i = 0; i < 8; i++) {
            tempKsn[i] = (byte) (ksnMask[i] & ksn[i]);
        }

        LogUtil.si(getClass(),"tempKsn:"+ BCDHelper.bcdToString(tempKsn, 0, tempKsn.length));

        byte[] tempBdk = new byte[tik.length];
        for (int i = 0; i < tik.length; i++) {
            tempBdk[i] = (byte) (tik[i] ^ keyMask[i]);
        }

        LogUtil.si(getClass(),"tempBdk length:"+ tempBdk.length);

        ret = mPosSecManager.PedCalcDesEx(3, tik, tempKsn, ivBytes, ipek1);
        LogUtil.si(getClass(),"ret:"+ret);

        if (ret != 0) {
            return null;
        }
        LogUtil.si(getClass(),"ipek1 length:"+ ipek1.len);

        mPosSecManager.PedCalcDesEx(3, tempBdk, tempKsn, ivBytes, ipek2);
        LogUtil.si(getClass(),"ret:"+ret);
        if (ret != 0) {
            return null;
        }
        LogUtil.si(getClass(),"ipek2 length:"+ ipek2.len);

        if (ipek2.len >= 8 && ipek1.len >= 8) {
            System.arraycopy(ipek1.buffer, 0, outData, 0, 8);
            System.arraycopy(ipek2.buffer, 0, outData, 8, 8);
        } else {
            return null;
        }

        LogUtil.si(getClass(),"outData length:"+ outData.length);

        return outData;
    }


    /**
     * 联机密码输入(DUKPT)
     *
     * @param grpid      DUKPT 密钥组
     * @param fmt        pin格式
     * @param timeout    密码超时 单位:s
     * @param panBlock   卡号PAN (可为空)
     * @param lenLimit   允许的PIN长度
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public void inputOnlinePinDukpt(int grpid, int fmt, int timeout, @NonNull String panBlock, @NonNull byte[] lenLimit) throws Exception {

        // DUKPT online PIN entry. It prepares the PAN the same way as inputOnlinePinByArea, but
        // the block comes from group grpid in format fmt, and timeout is always in seconds, so 30
        // gives 30000 ms. isDukptKey makes onPedPinBlockRet pass the raw result on. No area key,
        // owner check or TransStart is involved.
        LogUtil.si(getClass(),"进入inputOnlinePinDukpt");
        LogUtil.si(getClass(),"grpid "+grpid);
        LogUtil.si(getClass(),"fmt "+fmt);
        LogUtil.si(getClass(),"timeout "+timeout);
        LogUtil.si(getClass(),"panBlock "+panBlock);

        validateNull(lenLimit, "lenLimit");
        ListenerLock = false;
        isDukptKey = true;
        LogUtil.si(getClass(),"lenLimit "+ BCDHelper.bcdToString(lenLimit, 0, lenLimit.length));
        mPosSecManager.registerListener(pinEventListener);
        String limits = "";
        for (int i = 0; i < lenLimit.length; i++) {
            limits += lenLimit[i];
            if (i < lenLimit.length - 1) {
                limits += ',';
            }
        }

        String pan;


        if (panBlock == null) {
            pan = "0000000000000000";
        } else {
            if (panBlock.length() >= 13) {
                pan = panBlock;
            } else {
                // 左补0至16位
                String fmts = String.format("%%0%dd", 16 - panBlock.length());
                String val = String.format(fmts, 0);
                pan = val + panBlock;
            }
        }

        String pan1 = pan.substring(pan.length()-13, pan.length()-1);

        int idx = 0;
        byte[] pPan = new byte[24];
        int leftlen = 16 - pan1.length();

        for (idx = 0; idx < leftlen; idx++) {
            pan1 = "0".concat(pan1);
        }

        byte[] ptmp = pan1.getBytes();

        System.arraycopy(ptmp, 0, pPan, 0, 16);

        idx = 16;
        byte[] pFmtdata = new byte[8];

        System.arraycopy(pFmtdata, 0, pPan, 16, 8);

        int iRet = mPosSecManager.PedGetPinBlock(2, grpid, fmt, 1000 * timeout, pPan, limits);

        LogUtil.si(getClass(),"PedGetPinBlock iRet = " + iRet);
    }


    /**
     * MAC 计算
     *
     * @param grpid   DUKPT 密钥组
     * @param mode    MAC 模式
     * @param data    源数据
     * @param mac     MAC数据输出
     * @param ksn     KSN数据输出
     * @return 错误码
     */
    @JavascriptInterface
    public int calMacForDukpt(int grpid, int mode, byte[] data, PosByteArray mac, PosByteArray ksn) {
        // Passes straight through to the device. The MAC and the KSN used are written into the
        // caller's PosByteArray objects, and the device code is returned.
        LogUtil.si(getClass(),"进入calMacForDukpt:"+ BCDHelper.bcdToString(data, 0, data.length));
        return mPosSecManager.PedGetMacDukpt(grpid, mode, data, mac, ksn);
    }


    /**
     * DES 计算
     *
     * @param grpid     DUKPT 密钥组
     * @param keyType   密钥类型
     * @param initVector   初始向量(null时为全0)
     * @param mode      模式
     * @param data      源数据
     * @param rspBuf    DES数据输出
     * @param rspKsn    KSN数据输出
     * @return 错误码
     */
    @JavascriptInterface
    public int calDesForDukpt(int grpid, int keyType,byte[] initVector, int mode, @NonNull byte[] data, PosByteArray rspBuf,PosByteArray rspKsn) {
        // A null IV becomes 16 zero bytes before the call; every other argument is passed through.
        LogUtil.si(getClass(),"进入calDesForDukpt:"+ BCDHelper.bcdToString(data, 0, data.length));
        if (initVector==null){
            initVector=new byte[16];
        }
        return mPosSecManager.PedDukptDes(grpid, keyType,initVector, mode, data, rspKsn, rspBuf);
    }

    /**
     * KSN 获取, 下次交易时使用
     *
     * @param grpid   DUKPT密钥组
     * @param rspKsn  KSN
     * @return 错误码
     */
    @JavascriptInterface
    public int getKsnForNextTime(int grpid,PosByteArray rspKsn) {
        LogUtil.si(getClass(),"进入getKsnForNextTime");
        return mPosSecManager.PedGetDukptKsn(grpid,rspKsn);
    }


    /**
     * KSN 加1
     * @param grpid DUKPT密钥组
     *
     * @return 错误码
     */
    @JavascriptInterface
    public int IncreaseKsn(int grpid) {
        LogUtil.si(getClass(),"进入IncreaseKsn");
        return mPosSecManager.PedDukptIncreaseKsn(grpid);
    }

    /**
     * SetPinpadBeep
     *
     * @param beep
     */
    @JavascriptInterface
    public void setPinpadBeep(boolean beep) {
        // Takes effect at the next PinBeepStart, including during a session already running.
        this.beep = beep;
    }

    /**
     * @param fileName 文件名 存在assets内    路径:/sdcard/pinpadService/raw/
     * @throws IOException
     */
    @JavascriptInterface
    public void setPinpadClickBeepAssert(@NonNull String fileName) throws IOException {
        // Copies the named asset to the fixed beep.wav file on external storage. The existence
        // check afterwards is only logged.
        FileOperate.copyFileToSD(androidContext, fileName, "/sdcard/pinpadService/raw/", "beep.wav");
        LogUtil.si(getClass(),"Click文件是否存在" + new File("/sdcard/pinpadService/raw/beep.wav").exists());
        LogUtil.si(getClass(),"Is it The Click file exists " + new File("/sdcard/pinpadService/raw/beep.wav").exists());
    }

    /**
     * @param fileName 文件名 存在assets内
     * @throws IOException
     */
    @JavascriptInterface
    public void setPinpadVoiceAssert(@NonNull String fileName) throws IOException {
        FileOperate.copyFileToSD(androidContext, fileName, "/sdcard/pinpadService/raw/", "voice.wav");
        LogUtil.si(getClass(),"Click文件是否存在" + new File("/sdcard/pinpadService/raw/voice.wav").exists());
        LogUtil.si(getClass(),"Is it The Click file exists " + new File("/sdcard/pinpadService/raw/voice.wav").exists());
    }

    /**
     * @param index RSA密钥索引
     * @throws Exception
     */
    @JavascriptInterface
    public void GenerateRsaKeyPair(int index) throws Exception {
        // Creates a 2048-bit RSA pair in software and keeps it in KeyTools, not in the device. The
        // PKCS#8 private key goes under type 18 and the X.509 public key under type 17, at the
        // same index from 0 to 20, where the RSA encrypt, decrypt and sign methods read them back.
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);

        /**
         * 该类用于生成公私钥对，基于RSA算法生成对象。
         */
        //通过调用getInstance初始化加密类型 KeyPairGenerator：用于生成公钥和私钥对的密钥生成器。
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");

        //SecureRandom：提供加密的强随机数生成器 (RNG)。
        SecureRandom secureRandom;
        secureRandom = new SecureRandom();
        //设置密钥长度及随机数源
        keyPairGenerator.initialize(2048, secureRandom);
        //密钥对生成
        KeyPair keyPair = keyPairGenerator.genKeyPair();

        //生成公钥
        byte[] publicKey = keyPair.getPublic().getEncoded();
        //生成私钥
        byte[] privateKey = keyPair.getPrivate().getEncoded();

        LogUtil.si(getClass(),"rsa publickey format:" + keyPair.getPublic().getFormat() + " alg:" + keyPair.getPublic().getAlgorithm());
        LogUtil.si(getClass(),"rsa privatekey format:" + keyPair.getPrivate().getFormat() + " alg:" + keyPair.getPrivate().getAlgorithm());

        LogUtil.si(getClass(),"generate rsa publickey:" + (BCDHelper.bcdToString(publicKey, 0, publicKey.length)));

        KeyTools.SaveKey(index, 18, privateKey);
        KeyTools.SaveKey(index, 17, publicKey);

    }

    /**
     * @param index RSA密钥索引 0-20
     * @throws Exception
     */
    @JavascriptInterface
    public void removeRSAKey(int index) throws Exception {
        // Deletes both halves of the pair at this index, the private key (18) first.
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);

        KeyTools.DeleteKey(index, 18);
        KeyTools.DeleteKey(index, 17);
    }

    /**
     * @param certIndex  存储证书索引
     * @param certData   证书数据
     * @return true, false
     * @throws Exception
     */
    @JavascriptInterface
    public boolean storeCertificate(int certIndex, @NonNull byte[] certData) throws Exception {
        // Certificates share the 0 to 20 index range with the RSA keys but use their own type, 19.
        validateMinNumber(certIndex, "certIndex", 0);
        validateMaxNumber(certIndex, "certIndex", 20);
        validateNull(certData, "certData");

        return KeyTools.SaveKey(certIndex, 19, certData);
    }

    /**
     * @param certIndex 输入存储证书索引
     * @return byte[] certData
     * @throws Exception
     */
    @JavascriptInterface
    public byte[] getCertificate(int certIndex) throws Exception {
        validateMinNumber(certIndex, "certIndex", 0);
        validateMaxNumber(certIndex, "certIndex", 20);

        return KeyTools.GetKeyBytes(certIndex, 19);
    }


    /**
     * @param index RSA密钥索引
     * @return 公钥数据, 失败返回null
     */
    @JavascriptInterface
    public byte[] getRsaPublicKey(int index) {
        try {
            validateMinNumber(index, "rsa index", 0);
            validateMaxNumber(index, "rsa index", 20);
            return KeyTools.GetKeyBytes(index, 17);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 转换为公钥
     *
     * @param keyBytes X509编码的公钥数据
     * @return 公钥, 失败返回null
     */
    private PublicKey getPublicKey(@NonNull byte[] keyBytes) {

        // Returns null when the bytes are not an X.509 RSA key. The failure then appears later,
        // for example as a null result from encryptByRSA.
        PublicKey publicKey = null;
        //通过X509编码的Key指令获得公钥对象
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(x509KeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * 转换为私钥
     *
     * @param keyBytes PKCS8编码的私钥数据
     * @return 私钥, 失败返回null
     */
    private PrivateKey getPrivateKey(@NonNull byte[] keyBytes) {

        // Returns null when the bytes are not a PKCS#8 RSA key; despite its name, x509KeySpec
        // holds a PKCS8EncodedKeySpec.
        PrivateKey privateKey = null;
        //通过PKCS8编码的Key指令获得私钥对象
        PKCS8EncodedKeySpec x509KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(x509KeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return privateKey;
    }

    /**
     * 设置RSA算法及填充模式
     *
     * @param mode 如"RSA/ECB/PKCS1Padding"
     * @throws Exception 参数为空会抛出异常
     */
    @JavascriptInterface
    public void setRsaAlgPaddingMode(@NonNull String mode) throws Exception {
        // The string is not checked against the available ciphers. An unknown transformation
        // appears later as null results from the RSA methods, because Cipher.getInstance throws
        // inside their try blocks.
        validateNull(mode, "alg and padding mode");
        AlgPaddingMode = mode;
    }

    /**
     * 公钥加密
     *
     * @param index      RSA密钥索引
     * @param plainBytes 明文数据
     * @return 密文数据, 失败返回null
     */
    @JavascriptInterface
    public byte[] encrypByRsaPub(int index, @NonNull byte[] plainBytes) {
        // Any failure, including a bad index or a missing key, returns null instead of throwing.
        try {
            validateMinNumber(index, "rsa index", 0);
            validateMaxNumber(index, "rsa index", 20);
            return encryptByRSA(getPublicKey(KeyTools.GetKeyBytes(index, 17)), plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 私钥加密
     *
     * @param index      RSA密钥索引
     * @param plainBytes 明文数据
     * @return 密文数据, 失败返回null
     */
    @JavascriptInterface
    public byte[] encrypByRsaPri(int index, @NonNull byte[] plainBytes) {
        try {
            validateMinNumber(index, "rsa index", 0);
            validateMaxNumber(index, "rsa index", 20);
            return encryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(index, 18)), plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public byte[] decryptByRsaPub(int index, @NonNull byte[] encBytes) {
        try {
            validateMinNumber(index, "rsa index", 0);
            validateMaxNumber(index, "rsa index", 20);
            return decryptByRSA(getPublicKey(KeyTools.GetKeyBytes(index, 0x11)), encBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @JavascriptInterface
    public byte[] decryptByRsaPri(int index, @NonNull byte[] encBytes) {
        try {
            validateMinNumber(index, "rsa index", 0);
            validateMaxNumber(index, "rsa index", 20);
            return decryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(index, 0x12)), encBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null key or null data is logged and returns null. Cipher exceptions, such as data longer
     * than the key and padding allow, are printed and also return null.
     */
    private byte[] encryptByRSA(@NonNull Key encryptKey, @NonNull byte[] plainBytes) {
        byte[] encryptBytes = null;
        if (encryptKey != null && plainBytes != null) {
            try {
                Cipher encryptCipher = Cipher.getInstance(AlgPaddingMode);
                encryptCipher.init(Cipher.ENCRYPT_MODE, encryptKey);
                encryptBytes = encryptCipher.doFinal(plainBytes, 0, plainBytes.length);
                LogUtil.si(PinpadBinder.class, "encryptByRSA:plainBytes length: " + plainBytes.length
                        + "\n encryptByRSA: encryptBytes: " + PosUtils.bytesToHexString(encryptBytes));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        }
        return encryptBytes;
    }

    /**
     * Decryption counterpart; a padding mismatch or a wrong key returns null. The error log text
     * for invalid parameters names encryptByRSA.
     */
    private byte[] decryptByRSA(@NonNull Key decryptKey, @NonNull byte[] encryptBytes) {
        byte[] plainBytes = null;
        if (decryptKey != null && encryptBytes != null) {
            try {

                Cipher decryptCipher = Cipher.getInstance(AlgPaddingMode);
                decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey);
                plainBytes = decryptCipher.doFinal(encryptBytes, 0, encryptBytes.length);
                LogUtil.si(PinpadBinder.class, "decryptByRSA: encryptBytes: " + PosUtils.bytesToHexString(encryptBytes)
                        + "\n decryptByRSA: plainBytes length: " + plainBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        }
        return plainBytes;
    }

    /**
     * Decrypts a TLK with the stored private key at rsaIndex and loads its hex form as the area's
     * TLK. The area check here only requires 0 or more, and loadProtectKeyByArea then enforces 1
     * to 60. An rsaIndex above 20 makes decryptByRsaPri return null, and validateNull then throws.
     */
    @JavascriptInterface
    public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex, byte[] encryptedData, int area) throws Exception {
        LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
        LogUtil.si(getClass(), "rsaIndex=" + rsaIndex + " encryptedData=" + BCDHelper.bcdToString(encryptedData, 0, encryptedData.length) + " area=" + area);
        validateMinNumber(rsaIndex, "rsa index", 0);
        validateMinNumber(area, "area", 0);
        validateNull(encryptedData, "encryptedData");
        byte[] decData = decryptByRsaPri(rsaIndex, encryptedData);
        validateNull(decData, "decryptByRsaPri data");
        LogUtil.si(getClass(), "decData length=" + decData.length);
        return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData, 0, decData.length));
    }

    /**
     * Uses only the plaintext bytes from decryptedIndexStart (inclusive) to decryptedIndexEnd
     * (exclusive), so 2 and 18 take 16 bytes. An end past the plaintext length throws from
     * System.arraycopy.
     */
    @JavascriptInterface
    public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex, byte[] encryptedData, int area, int decryptedIndexStart, int decryptedIndexEnd) throws Exception {
        LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
        LogUtil.si(getClass(), "rsaIndex=" + rsaIndex + " encryptedData=" + BCDHelper.bcdToString(encryptedData, 0, encryptedData.length) + " area=" + area
                + " decryptedIndexStart=" + decryptedIndexStart + " decryptedIndexEnd=" + decryptedIndexEnd);
        validateMinNumber(rsaIndex, "rsa index", 0);
        validateMinNumber(area, "area", 0);
        validateNull(encryptedData, "encryptedData");
        validateMinNumber(decryptedIndexStart, "decryptedIndexStart", 0);
        validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", 0);
        validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", decryptedIndexStart);

        byte[] decData = new byte[decryptedIndexEnd - decryptedIndexStart];
        byte[] tmp = decryptByRsaPri(rsaIndex, encryptedData);
        validateNull(tmp, "decryptByRsaPri data");

        LogUtil.si(getClass(), "tmp length=" + tmp.length);
        System.arraycopy(tmp, decryptedIndexStart, decData, 0, decData.length);
        LogUtil.si(getClass(), "decData length=" + decData.length);
        return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData, 0, decData.length));
    }

    /**
     * An odd-length hex string gets a trailing '0', so "ABC" is treated as "ABC0".
     */
    private byte[] mac(@NonNull String data, int index) throws Exception {
        if (data.length() % 2 != 0) {
            LogUtil.si(getClass(), "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
            LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is " + data.length() + "noninteger，need to be complemented");
            data += '0';
        }
        return mac(BCDHelper.stringToBcd(data, data.length()), index);
    }

    /**
     * Same two-step scheme as macSM4, with 8-byte blocks. It XORs the blocks, the last
     * zero-padded, and takes 16 hex characters of the result. The first 8 ASCII bytes are
     * encrypted in slot `index`, the cipher is XORed with the last 8, and the result is encrypted
     * again. The first 8 characters of the final hex string are returned as ASCII bytes. Example:
     * 10 bytes make two blocks, the second with 2 data bytes and 6 zeros.
     */
    private byte[] mac(@NonNull byte[] data, int index) throws Exception {
        int group = (data.length + 7) / 8;
        int offset = 0;
        byte[] edata = null;
        byte[] temp = null;
        for (int i = 0; i < group; i++) {
            temp = new byte[8];
            if (i != group - 1) {
                System.arraycopy(data, offset, temp, 0, 8);
                offset += 8;
            } else {
                System.arraycopy(data, offset, temp, 0, data.length - offset);
            }
            if (i != 0) {
                edata = PSAM.XOR(edata, temp);
            } else {
                edata = temp;
            }
        }
        LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));
        edata = PSAM.subByte(edata, edata.length - 8, edata.length);
        byte[] allBuff = PSAM.bytes2HexString(edata).getBytes();
        LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));
        String hex = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 8));
        LogUtil.si(getClass(), "TM3:" + hex);
        LogUtil.si(getClass(), "encryptDataByindex:[index] = " + index + " [data] = " + hex);
        String cipherHex = encryptDataByindex(index, hex);
        LogUtil.si(getClass(), "TM4--das:" + cipherHex);
        edata = PSAM.hexString2Bytes(cipherHex);
        LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));
        byte[] xor = PSAM.XOR(edata, PSAM.subByte(allBuff, 8, 16));
        hex = PSAM.bytes2HexString(xor);
        cipherHex = encryptDataByindex(index, hex);
        LogUtil.si(getClass(), "TM5:" + cipherHex);
        return PSAM.subByte(cipherHex.getBytes(), 0, 8);
    }

    private byte[] macSM4(@NonNull String data, int index) throws Exception {
        if (data.length() % 2 != 0) {
            LogUtil.si(getClass(), "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
            LogUtil.si(getClass(), "The data length of the incoming calculation of macSM4 is " + data.length() + "noninteger，need to be complemented");
            data += '0';
        }
        return macSM4(BCDHelper.stringToBcd(data, data.length()), index);
    }

    /**
     * 16-byte-block counterpart of mac, used with the SM4 TAK. Like mac, its output is 8 ASCII hex
     * characters, not 8 binary bytes.
     */
    private byte[] macSM4(@NonNull byte[] data, int index) throws Exception {
        LogUtil.si(getClass(), "唯一标识计算数据bytes " + BCDHelper.bcdToString(data, 0, data.length));
        LogUtil.si(getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(data, 0, data.length));
        int group = (data.length + 15) / 16;
        int offset = 0;
        byte[] edata = null;
        byte[] temp = null;
        for (int i = 0; i < group; i++) {
            temp = new byte[16];
            if (i != group - 1) {
                System.arraycopy(data, offset, temp, 0, 16);
                offset += 16;
            } else {
                System.arraycopy(data, offset, temp, 0, data.length - offset);
            }
            if (i != 0) {
                edata = PSAM.XOR(edata, temp);
            } else {
                edata = temp;
            }
        }
        LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));
        edata = PSAM.subByte(edata, 0, 16);
        byte[] allBuff = PSAM.bytes2HexString(edata).getBytes();
        LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));
        String hex = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 16));
        LogUtil.si(getClass(), "TM3:" + hex);
        String cipherHex = encryptDataByindex(index, hex);
        LogUtil.si(getClass(), "TM4--das:" + cipherHex);
        edata = PSAM.hexString2Bytes(cipherHex);
        LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));
        byte[] xor = PSAM.XOR(edata, PSAM.subByte(allBuff, 16, 32));
        hex = PSAM.bytes2HexString(xor);
        cipherHex = encryptDataByindex(index, hex);
        LogUtil.si(getClass(), "TM5:" + cipherHex);
        return PSAM.subByte(cipherHex.getBytes(), 0, 8);
    }

    /**
     * Encrypts hex text with PedDes mode 1 in the raw slot given; the device return code is not
     * checked.
     */
    private String encryptDataByindex(int index, @NonNull String data) throws Exception {
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        byte[] enCodeTrack = new byte[bcdData.length];
        spdev.PedDes(index, bcdData.length, bcdData, enCodeTrack, 0x01);
        LogUtil.si(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));

        LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * Signs the UTF-8 bytes of data with SHA256withRSA, using the private key stored under type
     * 0x12 (18) at this index.
     */
    public byte[] signBySha256WithRsa(int index, String data) throws Exception {
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(getPrivateKey(KeyTools.GetKeyBytes(index, 0x12)));
        signature.update(data.getBytes("UTF-8"));
        return signature.sign();
    }

    /**
     * Verifies against the public key stored under type 0x11 (17). Signature.verify may throw
     * SignatureException for a malformed signature instead of returning false.
     */
    public boolean verifySignBySha256WithRsa(int index, byte[] signedData, String originalData) throws Exception {
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        Signature signCheck = Signature.getInstance("SHA256withRSA");
        signCheck.initVerify(getPublicKey(KeyTools.GetKeyBytes(index, 0x11)));
        signCheck.update(originalData.getBytes("UTF-8"));
        return signCheck.verify(signedData);
    }

    /**
     * Group 0 stands for the DUKPT TLK and is true when the device returns a KCV for type 1 slot
     * 1, where loadDukptTLK writes it. Any other group is true when its KSN can be read.
     */
    public boolean DupkExists(int grpid) {
        int ret = -1;
        PosByteArray posByteArray = new PosByteArray();
        if (grpid == 0) {
            int mode = 0;
            byte[] aucCheckBufIn = new byte[5];
            PedKcvInfo kcvInfo = new PedKcvInfo(mode, aucCheckBufIn);
            ret = mPosSecManager.PedGetKcv(1, 1, kcvInfo, posByteArray);
            if (ret == 0) {
                return true;
            }
        } else {
            ret = mPosSecManager.PedGetDukptKsn(grpid, posByteArray);
            if (ret == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks storage only, not the device: true when a string is stored for the type at its
     * area/index slot. Types other than 1 to 6 and 9 give false. An out-of-range index throws
     * inside getKeyIndex and is caught, which also gives false.
     */
    public boolean KeyNewExists(int area, int mkid, int algthflag, int keyType) {
        String key = null;
        try {
            switch (keyType) {
                case 1:
                    key = KeyTools.GetKeyString(area, 1);
                    break;
                case 2:
                    key = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
                    break;
                case 3:
                case 4:
                case 9:
                case 5:
                case 6:
                    key = KeyTools.GetKeyString(getKeyIndex(area, keyType, mkid), keyType);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (key != null) {
            return true;
        }
        return false;
    }

    /**
     * Same storage lookup as KeyNewExists.
     */
    public boolean KeyExists(int area, int mkid, int keyType) {
        String key = null;
        try {
            switch (keyType) {
                case 1:
                    key = KeyTools.GetKeyString(area, 1);
                    break;
                case 2:
                    key = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
                    break;
                case 3:
                case 4:
                case 9:
                case 5:
                case 6:
                    key = KeyTools.GetKeyString(getKeyIndex(area, keyType, mkid), keyType);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (key != null) {
            return true;
        }
        return false;
    }

    /**
     * For type 1 only the area is used, so mkid 0 is accepted here.
     */
    public boolean KeyTlkExists(int area) {
        return KeyExists(area, 0, 1);
    }

    /**
     * 将公钥存到特定索引并保存本地
     *
     * @param index:range from 0 to 20
     * @param keyData
     * @return
     */
    public boolean loadRsaPublicKey(int index, byte[] keyData) throws Exception {
        // Stores X.509 public key bytes under type 0x11 (17), where getRsaPublicKey and the
        // public-key operations read them. The bytes are not parsed here.
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        try {
            boolean ret = false;
            ret = KeyTools.SaveKey(index, 0x11, keyData);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds an X.509 encoding from hex text, so exponent "010001" is 65537. A non-hex string
     * throws NumberFormatException, which is not caught.
     */
    public byte[] covertPublicKey(String modulus, String exponent) {
        try {
            BigInteger publicModulus = new BigInteger(modulus, 16);
            BigInteger publicExponent = new BigInteger(exponent, 16);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(publicModulus, publicExponent);
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
            return publicKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The modulus is read as unsigned, but the exponent with the two's-complement constructor, so
     * an exponent whose first byte has the top bit set becomes negative. {0x01, 0x00, 0x01} gives
     * 65537.
     */
    public byte[] covertPublicKey(byte[] modulus, byte[] exponent) {
        try {
            BigInteger publicModulus = new BigInteger(1, modulus);
            BigInteger publicExponent = new BigInteger(exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(publicModulus, publicExponent);
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
            return publicKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * save tik
     *
     * @param rsaIndex
     * @param grpid
     * @param encTik
     * @param ksn
     * @param kcv
     */
    public boolean loadDukptTIKByRsaEnc(int rsaIndex, int grpid, @NonNull byte[] encTik, @NonNull byte[] ksn, byte[] kcv) {
        // Decrypts the TIK with the RSA private key at rsaIndex, then loads it through the byte[]
        // loadDukptTIK, which also stores it. Any failure returns false.
        byte[] tik = decryptByRsaPri(rsaIndex, encTik);
        if (tik == null) {
            return false;
        }
        LogUtil.se(getClass(), "tik length:" + tik.length);
        try {
            return loadDukptTIK(grpid, tik, ksn, kcv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * 明文下载TDES密钥
     *
     * @param area
     * @param tmkid
     * @param key
     * @return
     */
    public boolean loadTDESKeyByAreaWithoutEncrypt(int area, int tmkid, @NonNull String key) throws Exception {
        // Stores the key under type 5 before writing it with no wrapping key to type 5 slot 0x37
        // (55), so a failed device write still leaves the stored copy. Only the device result
        // decides the return value and the WithoutEnc cache entry.
        LogUtil.si(getClass(), "loadTDESKeyByAreaWithoutEncrypt");
        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkid, "tmkid", 1);
        validateMaxNumber(tmkid, "tmkid", 1000);
        byte[] keyblock = new byte[key.length() / 2 + key.length() % 2];
        boolean flag = false;
        keyblock = BCDHelper.stringToBcd(key, key.length());
        try {
            KeyTools.SaveKey(getKeyIndex(area, 0x05, tmkid), 0x05, key);
            flag = LoadKey(0, 0, 5, 0x37, keyblock.length, keyblock, 0, new byte[5]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (flag) {
            setAreaIndex(area, tmkid, 0x05);
            return true;
        }
        return false;
    }

    /**
     * getPedKeyExist and setAreaIndex have no case for 0x18, so the check returns false and the
     * stored AES key is written to slot 54 on every call. Area 0 or an empty store returns false.
     */
    private boolean LoadAesOfAreaWithoutEnc(final int area, int mkid) throws Exception {
        if (area == 0) return false;
        // 当前数据库中保存的mkid中的密钥还可直接使用
        if (getPedKeyExist(area, mkid, 0x18))
            return true;

        String TTK = KeyTools.GetKeyString(getKeyIndex(area, 0x18, mkid), 0x18);

        if (StringUtils.isEmpty(TTK)) {
            return false;
        }
        byte[] keyblock = BCDHelper.stringToBcd(TTK, TTK.length());
        LogUtil.see(getClass(), "PED_TTK length = " + keyblock.length);
        boolean ret = LoadAESKey(0, 0, 5, 54, keyblock.length, keyblock, 0, new byte[5]);
        LogUtil.si(getClass(), "ret = " + ret);
        if (ret) {
            setAreaIndex(area, mkid, 0x18);
            return true;
        }
        return false;
    }

    /**
     * Uses the WithoutEnc cache for type 5. On a miss, the stored key is written with no wrapping
     * key to slot 0x37 (55), the slot PedDes uses for key type 6.
     */
    private boolean LoadTdkOfAreaWithoutEnc(int area, int mkid) throws Exception {
        if (area == 0) return false;
        if (getPedKeyExist(area, mkid, 0x05))
            return true;

        String TTK = KeyTools.GetKeyString(getKeyIndex(area, 0x05, mkid), 0x05);

        if (StringUtils.isEmpty(TTK)) {
            return false;
        }
        byte[] keyblock = BCDHelper.stringToBcd(TTK, TTK.length());
        LogUtil.see(getClass(), "PED_TTK length = " + keyblock.length);
        boolean ret = LoadKey(0, 0, 5, 0x37, keyblock.length, keyblock, 0, new byte[5]);
        LogUtil.si(getClass(), "ret = " + ret);
        if (ret) {
            setAreaIndex(area, mkid, 0x05);
            return true;
        }
        return false;
    }

    /**
     * Sets the E-data mode that onError consults for the cancel codes.
     */
    public void setPinPadTurkeyMode(boolean ifTurkeyMode) {
        Property.getInstance().setPinPadEDataMode(ifTurkeyMode);
    }

    // PIN pad operations: loading master, work, MAC, PIN and TDK keys, computing MACs,
    // encrypting magnetic track data and collecting an online PIN.

    @JavascriptInterface
    public boolean loadMainKey(@NonNull String key) throws Exception {
        // The methods from here on address fixed device slots rather than areas, call
        // validateW9110 first, ignore the area cache, and never call SaveKey. loadMainKey writes
        // the TMK with PedWriteTMK into slot 1, reports the result, and on success writes an
        // upload file and broadcasts the backup.
        LogUtil.si(getClass(), "loadMainKey");
        validateW9110();
        if (key == null) {
            throw new Exception("The key cannot be null");
        } else {
            byte[] keyblock = new byte[(key.length() / 2) + key.length() % 2];
            keyblock = BCDHelper.stringToBcd(key,key.length());
            int iRet = spdev.PedWriteTMK(keyblock, 1, keyblock.length);
            if (iRet != 0) {
                LogUtil.si(getClass(), "Failed to load the primary key");
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception ex) {
                    ;
                }
                return false;
            } else {
                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception ex) {
                    ;
                }
                KeyTools.SaveUploadKeyFile(1, 2, 0, 0, key, 1);
                broadcastTlkBackup();
                return true;
            }
        }
    }

    /**
     * Same write into a caller-chosen slot, without the upload file or the broadcast.
     */
    @JavascriptInterface
    public boolean loadMainKey(int index, @NonNull String key) throws Exception {
        LogUtil.si(getClass(), "loadMainKey");
        validateW9110();
        if (key == null) {
            throw new Exception("The key cannot be null");
        } else {
            byte[] keyblock = new byte[(key.length() / 2) + key.length() % 2];
            keyblock = BCDHelper.stringToBcd(key,key.length());
            LogUtil.si(getClass(), "AIDL主密钥索引为:" + index);
            LogUtil.si(getClass(), "AIDL master key index is:" + index);
            int iRet = spdev.PedWriteTMK(keyblock, index, keyblock.length);
            if (iRet != 0) {
                LogUtil.si(getClass(), "Failed to load the primary key");
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception ex) {
                    ;
                }
                return false;
            } else {
                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception ex) {
                    ;
                }
                return true;
            }
        }
    }

    /**
     * An odd-length keyValue returns false here, whereas loadMacKey and the similar methods throw.
     */
    @JavascriptInterface
    public boolean loadWorkKey(int tmkid, int keytype, int keyid, @NonNull String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey" + " tmkid = " + tmkid + " keytype = " + keytype + " keyid = " + keyid + " keyValue = " + keyValue + " kcv = " + kcv);
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else {
            if (keyValue.length() % 2 > 0) {
                return false;
            }
            if (kcv != null) {
                return loadWorkKeyBytes(tmkid, keytype, keyid, BCDHelper.stringToBcd(keyValue,keyValue.length()), BCDHelper.stringToBcd(kcv,kcv.length()));
            } else {
                return loadWorkKeyBytes(tmkid, keytype, keyid, BCDHelper.stringToBcd(keyValue,keyValue.length()), null);
            }
        }
    }
    /**
     * With a check value, only its first 4 bytes are sent, after a length byte of 4, with mode 1;
     * check must hold at least 4 bytes or arraycopy throws. Without one, mode 0 and a null buffer
     * are passed.
     */
    @JavascriptInterface
    private boolean loadWorkKeyBytes(int tmkid, int keytype, int keyid, @NonNull byte[] keyValue, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadWorkKeyBytes" + " tmkid = " + tmkid + " keytype = " + keytype + " keyid = " + keyid);
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else {
            byte[] tmp = new byte[5];
            int iRet;
            if (kcv != null) {
                tmp[0] = 0x04;
                System.arraycopy(kcv, 0, tmp, 1, 4);
                LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
                LogUtil.si(getClass(), "loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(tmp, tmp.length));
                iRet = spdev.PedWriteKey(keytype, keyid, tmkid, keyValue, 0x01, tmp);
            } else {
                LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
                iRet = spdev.PedWriteKey(keytype, keyid, tmkid, keyValue, 0x00, kcv);
            }
            LogUtil.si(getClass(), "loadWorkKeyBytes[iRet]:" + iRet);
            if (iRet != 0)
                return false;
            else
                return true;
        }
    }

    /**
     * Hex wrapper around loadMacKeyBytes; an odd-length keyValue throws.
     */
    @JavascriptInterface
    public boolean loadMacKey(@NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        } else if (check != null) {
            return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue,keyValue.length()), BCDHelper.stringToBcd(check,check.length()));
        } else {
            return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue,keyValue.length()), null);
        }
    }
    /**
     * Here success means a positive return from PedWriteTAKNotDecrpt, not 0 as for the other
     * writers.
     */
    @JavascriptInterface
    public boolean loadMacKeyNotDecrpt(@NonNull String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        byte buff[] = BCDHelper.stringToBcd(keyValue,keyValue.length());
        return spdev.PedWriteTAKNotDecrpt(buff, buff.length) > 0 ? true :false;
    }
    @JavascriptInterface
    public boolean loadPinKey(@NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadPinKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        } else if (check != null) {
            return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue,keyValue.length()), BCDHelper.stringToBcd(check,check.length()));
        } else {
            return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue,keyValue.length()), null);
        }
    }
    @JavascriptInterface
    public boolean loadTDKey(@NonNull String keyValue, String check) throws Exception {
        LogUtil.si(getClass(), "loadEncKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        } else if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        } else if (check != null) {
            return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue,keyValue.length()), BCDHelper.stringToBcd(check,check.length()));
        } else {
            return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue,keyValue.length()), null);
        }
    }
    /**
     * Mode 3 runs the software mac using encryptData key type 3 (slot 11). Modes 0 to 2 go to the
     * device MAC on slot 2 after ASCII packing. Mode 4 is rejected here, unlike in calcMACByArea.
     */
    @JavascriptInterface
    public String calcMAC(@NonNull String data, int mode) throws Exception{
        byte[] out;
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        } else if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            throw new Exception("MAC encryption mode error");
        } else if (mode == 3) {
            out = mac(data);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
            return BCDHelper.bcdToString(out, 0, out.length);
        } else {
            byte[] out_tmp = new byte[16];
            out = new byte[8];
            byte[] bcdData = new byte[(data.length() / 2) + data.length() % 2];
            byte[] assicData = data.getBytes();
            bcdData = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
            spdev.PedGetMac(2, bcdData.length, bcdData, out_tmp, mode);
            System.arraycopy(out_tmp, 0, out, 0, 8);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
            return BCDHelper.bcdToString(out, 0, out.length);
        }
    }

    /**
     * byte[] form of calcMAC; modes 0 to 2 send the data as given, with no ASCII packing.
     */
    @JavascriptInterface
    public String calcMAC(@NonNull byte[] data, int mode) throws Exception {
        byte[] out;
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        } else if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            throw new Exception("MAC encryption mode error");
        } else if (mode == 3) {
            out = mac(data);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
            return BCDHelper.bcdToString(out, 0, out.length);
        } else {
            byte[] out_tmp = new byte[16];
            out = new byte[8];
            spdev.PedGetMac(2, data.length, data, out_tmp, mode);
            System.arraycopy(out_tmp, 0, out, 0, 8);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
            return BCDHelper.bcdToString(out, 0, out.length);
        }
    }
    /**
     * Prepares the track the same way as encryptMagTrackByArea but encrypts with slot 6, the slot
     * encryptData uses for key type 2.
     */
    @JavascriptInterface
    public String encryptMagTrack(@NonNull String data) throws Exception {
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        String data1 ;
        int len;
        LogUtil.si(getClass(), "TrackValue = " + new String(data));
        SpFunctions spDev = new SpFunctions();
        data = data.replace('=', 'D');
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData" + data);
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D "+ data);
        len = data.length();
        if (len > 50) {
            data1 = AppUtil.fillZeroLeft(len + "", 4);
            data = data1 + data;
        } else {
            data = len + data;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "加长度以后的数据srcData" + data);
        LogUtil.si(getClass(), "Add length to the data srcData "+ data);
        data1 = "0000000000000000";
        len = data.length();
        if (len % 16 != 0) {
            len = 16 - len % 16;
            data += data1.substring(0, len);
        }
        LogUtil.si(getClass(), "补0以后的数据srcData" + data);
        LogUtil.si(getClass(), "Data srcData after 0 "+data);
        data.getBytes();
        byte[] bcdData = new byte[(data.length() / 2) + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data,data.length());
        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        len = bcdData.length;
        byte[] enCodeTrack = new byte[bcdData.length];
        spDev.PedDes(6, len, bcdData, enCodeTrack, 1);
        LogUtil.si(getClass(), "磁道加密后的数据:" + new String(enCodeTrack));
        LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + new String(enCodeTrack));
        LogUtil.si(getClass(),BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);

    }
    /**
     * Legacy online PIN entry using slot 1 with a fixed 60000 ms timeout. It calls
     * AppUtil.TransStart and resets SpButtonNum to 0, so setPinpadLayout falls back to the SP
     * version check until onKeyboardShow reports the button count.
     */
    @JavascriptInterface
    public  void inputOnlinePin(@NonNull String panBlock, @NonNull byte[] lenLimit) throws Exception {
        LogUtil.si(getClass(), "进入inputOnlinePin");
        LogUtil.si(getClass(), "Enter the inputOnlinePin");
        LogUtil.si(getClass(), "panBlock为 " + panBlock);
        LogUtil.si(getClass(), "PanBlock for " + panBlock);
        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        AppUtil.TransStart();
        mPosSecManager.registerListener(pinEventListener);
        SpButtonNum = 0;
        String limits = "";
        for (int i = 0; i < lenLimit.length; i++) {
            limits += lenLimit[i];
            if (i < lenLimit.length - 1) {
                limits += ',';
            }
        }
        LogUtil.si(getClass(), "设置长度为 " + limits);
        LogUtil.si(getClass(),"Set length to "+limits);
        LogUtil.si(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
        String pan;
        if (panBlock == null) {
            pan = "0000000000000000";
        } else if (panBlock.length() < 13) {
            String fmt = String.format("%%0%dd", 16-panBlock.length());
            String val = String.format(fmt, 0);
            pan = val + panBlock;
        }
        else
        {
            pan = panBlock;
        }
        // Rightmost 12 PAN digits, excluding the check digit, left-padded with zeros to 16
        pan = pan.substring(pan.length()-13, pan.length() - 1);
        byte [] pPan = new byte[24];
        int idx = 0;
        idx=0;
        int leftlen = 16-pan.length();
        for (idx = 0; idx<leftlen; idx++)
        {
            pan = "0" + pan;
        }
        byte ptmp[] = pan.getBytes();
        System.arraycopy(ptmp, 0, pPan, 0, 16);
        idx=16;
        byte[] pFmtdata = new byte[8];
        System.arraycopy(pFmtdata, 0, pPan, 16, 8);

        int iRet = mPosSecManager.PedGetPinBlock(1,1,0,60000,pPan,limits);
        LogUtil.si(getClass(),"setPinLengthLimit iRet = " + iRet);
    }
    /**
     * Writes a TAK with PedWriteTAK. The check value follows the loadWorkKeyBytes rule: its first
     * 4 bytes after a length byte of 4.
     */
    @JavascriptInterface
    public boolean loadMacKeyBytes(@NonNull byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadMacKeyBytes");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            byte[] tmp = new byte[5];
            int iRet;
            if (check != null) {
                tmp[0] = 0x04;
                System.arraycopy(check, 0, tmp, 1, 4);
                LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
                LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(tmp, tmp.length));
                iRet = spdev.PedWriteTAK(0x01, keyValue, keyValue.length, tmp);
            } else {
                LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
                iRet = spdev.PedWriteTAK(0x01, keyValue, keyValue.length, null);
            }
            LogUtil.si(getClass(), "loadWorkKey[iRet]:" + iRet);
            if (iRet != 0)
                return false;
            else
                return true;
        }
    }
    /**
     * Writes a TPK with PedWriteTPK under the same check-value rule.
     */
    @JavascriptInterface
    public boolean loadPinKeyBytes(@NonNull byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadPinKeyBytes");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            byte[] tmp = new byte[5];
            int iRet;
            if (check != null) {
                tmp[0] = 0x04;
                System.arraycopy(check, 0, tmp, 1, 4);
                LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
                LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(tmp, tmp.length));
                iRet = spdev.PedWriteTPK(0x01, keyValue, keyValue.length, tmp);
            } else {
                LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
                iRet = spdev.PedWriteTPK(0x01, keyValue, keyValue.length, null);
            }
            LogUtil.si(getClass(), "loadPinKey[iRet]:" + iRet);
            if (iRet != 0)
                return false;
            else
                return true;
        }
    }
    /**
     * Writes a TDK with PedWriteTRK under the same check-value rule.
     */
    @JavascriptInterface
    public boolean loadTDKeyBytes(@NonNull byte[] keyValue, byte[] check) throws Exception {
        LogUtil.si(getClass(), "loadTDKeyBytes");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            byte[] tmp = new byte[5];
            int iRet;
            if (check != null) {
                tmp[0] = 0x04;
                System.arraycopy(check, 0, tmp, 1, 4);
                LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
                LogUtil.si(getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(tmp, tmp.length));
                iRet = spdev.PedWriteTRK(0x01, keyValue, keyValue.length, tmp);
            } else {
                LogUtil.si(getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
                iRet = spdev.PedWriteTRK(0x01, keyValue, keyValue.length, null);
            }
            LogUtil.si(getClass(), "loadTDKey[iRet]:" + iRet);
            if (iRet != 0)
                return false;
            else
                return true;
        }
    }

    /**
     * Pads odd-length hex with '0' and hands it to the 8-byte mac below, which uses slot 11.
     */
    @JavascriptInterface
    private byte[] mac(@NonNull final String data) throws Exception {
        String tmpmac = data;
        if (tmpmac.length() % 2 != 0) {
            LogUtil.si(this.getClass(), "\u4f20\u5165\u8ba1\u7b97mac\u7684\u6570\u636e\u957f\u5ea6\u4e3a " + tmpmac.length() + "\u975e\u6574\u6570\uff0c\u9700\u8981\u8865\u9f50");
            LogUtil.si(this.getClass(), "The data length of the incoming calculation of MAC is " + tmpmac.length() + "noninteger\uff0cNeed to be complemented");
            tmpmac = tmpmac + '0';
        }
        LogUtil.si(this.getClass(), "\u4f20\u5165\u8ba1\u7b97mac\u7684\u6570\u636e\u4e3a " + tmpmac);
        LogUtil.si(this.getClass(), "The data passed into the MAC is calculated " + tmpmac);
        return this.mac(BCDHelper.stringToBcd(tmpmac, tmpmac.length()));
    }

    // XORs the data in 8-byte blocks, then encrypts the hex form in two halves with key type 3
    @JavascriptInterface
    private byte[] mac(@NonNull final byte[] data) throws Exception {
        final int group = (data.length + 7) / 8;
        int offset = 0;
        byte[] edata = null;
        byte[] temp = null;
        for (int i = 0; i < group; ++i) {
            temp = new byte[8];
            if (i != group - 1) {
                System.arraycopy(data, offset, temp, 0, 8);
                offset += 8;
            }
            else {
                System.arraycopy(data, offset, temp, 0, data.length - offset);
            }
            if (i != 0) {
                edata = PSAM.XOR(edata, temp);
            }
            else {
                edata = temp;
            }
        }
        LogUtil.si(this.getClass(), "TM2--edate:" + PSAM.bytes2HexString(edata));
        edata = PSAM.subByte(edata, edata.length - 8, edata.length);
        final byte[] allBuff = PSAM.bytes2HexString(edata).getBytes();
        LogUtil.si(this.getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));
        String hex = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 8));
        LogUtil.si(this.getClass(), "TM3:" + hex);
        String cipherHex = this.encryptData(3, hex);
        LogUtil.si(this.getClass(), "TM4--das:" + cipherHex);
        edata = PSAM.hexString2Bytes(cipherHex);
        LogUtil.si(this.getClass(), "TM4:" + PSAM.bytes2HexString(edata));
        final byte[] xor = PSAM.XOR(edata, PSAM.subByte(allBuff, 8, 16));
        hex = PSAM.bytes2HexString(xor);
        cipherHex = this.encryptData(3, hex);
        LogUtil.si(this.getClass(), "TM5:" + cipherHex);
        return PSAM.subByte(cipherHex.getBytes(), 0, 8);
    }

    /**
     * Maps keyType to a fixed slot: 1 to 10, 2 to 6, 3 to 11, 4 to 9 and 5 to 12. Any other type
     * throws before the device call. It encrypts in mode 1 and does not check the return code.
     */
    @JavascriptInterface
    public String encryptData(final int keyType, @NonNull final String data) throws Exception {
        this.validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        final byte[] enCodeTrack = new byte[bcdData.length];
        int keyIndex;
        switch (keyType) {
            default: {
                throw new Exception("KeyType does not exist");
            }
            case 1: {
                keyIndex = 10;
                break;
            }
            case 2: {
                keyIndex = 6;
                break;
            }
            case 3: {
                keyIndex = 11;
                break;
            }
            case 4: {
                keyIndex = 9;
                break;
            }
            case 5: {
                keyIndex = 12;
                break;
            }
        }
        this.spdev.PedDes(keyIndex, bcdData.length, bcdData, enCodeTrack, 1);
        LogUtil.si(this.getClass(), "\u52a0\u5bc6\u540e\u7684\u6570\u636e:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        LogUtil.si(this.getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * Uses the same slot table in mode 0, except that key type 1 throws.
     */
    @JavascriptInterface
    public String decryptData(final int keyType, @NonNull final String data) throws Exception {
        this.validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        final byte[] enCodeTrack = new byte[bcdData.length];
        switch (keyType) {
            default: {
                throw new Exception("KeyType does not exist");
            }
            case 1: {
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            }
            case 2: {
                this.spdev.PedDes(6, bcdData.length, bcdData, enCodeTrack, 0);
                break;
            }
            case 3: {
                this.spdev.PedDes(11, bcdData.length, bcdData, enCodeTrack, 0);
                break;
            }
            case 4: {
                this.spdev.PedDes(9, bcdData.length, bcdData, enCodeTrack, 0);
                break;
            }
            case 5: {
                this.spdev.PedDes(12, bcdData.length, bcdData, enCodeTrack, 0);
                break;
            }
        }
        LogUtil.si(this.getClass(), "\u89e3\u5bc6\u540e\u7684\u6570\u636e:" + new String(enCodeTrack));
        LogUtil.si(this.getClass(), "Decryption data:" + new String(enCodeTrack));
        LogUtil.si(this.getClass(), BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * Decrypts the TMK with key type 4 (slot 9). Without a KCV, it loads the result directly. With
     * one, it writes the clear key to the tmp key, encrypts 16 zero hex digits with key type 5
     * (slot 12), and loads the TMK only when that hex starts with kcv, so a 4-byte kcv is compared
     * with the first 8 hex characters.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcv(@NonNull final String key, final String kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadMainKeyWithKcv: key = " + key + " kcv = " + kcv);
        this.validateW9110();
        if (key == null) {
            throw new Exception("Key should not be null");
        }
        final String mainKey = this.decryptData(4, key);
        LogUtil.si(this.getClass(), "\u4f7f\u7528protect\u5bc6\u94a5\u89e3\u5bc6\u4e4b\u540e\u7684\u4e3b\u5bc6\u94a5\u4e3a = ***");
        LogUtil.si(this.getClass(), "Use the protect key to decrypt the master key = ***");
        if (kcv == null) {
            LogUtil.si(this.getClass(), "kcv \u4e3anull,\u76f4\u63a5\u5199\u5165\u4e3b\u5bc6\u94a5");
            LogUtil.si(this.getClass(), "KCV is null,write directly to the main key");
            return this.loadMainKey(mainKey);
        }
        byte[] bcdData = new byte[mainKey.length() / 2 + mainKey.length() % 2];
        bcdData = BCDHelper.stringToBcd(mainKey, mainKey.length());
        this.spdev.PedWriteTmpKeyWithoutKcv(bcdData, bcdData.length);
        LogUtil.si(this.getClass(), "\u5c06\u4e3b\u5bc6\u94a5\u660e\u6587\u5199\u5165tmp\u5bc6\u94a5");
        LogUtil.si(this.getClass(), "Writes the master key to the TMP key");
        final String encKcvString = this.encryptData(5, "0000000000000000");
        LogUtil.si(this.getClass(), "tmp\u5bc6\u94a5\u8ba1\u7b97kcv\u4e3a = " + encKcvString);
        LogUtil.si(this.getClass(), "TMP key calculates KCV = " + encKcvString);
        if (encKcvString.startsWith(kcv)) {
            LogUtil.si(this.getClass(), "kcv\u6bd4\u5bf9\u6b63\u786e");
            LogUtil.si(this.getClass(), "KCV is correct");
            return this.loadMainKey(mainKey);
        }
        LogUtil.si(this.getClass(), "kcv\u6bd4\u5bf9\u9519\u8bef");
        LogUtil.si(this.getClass(), "KCV comparison error");
        return false;
    }

    /**
     * Writes the protect key without a KCV, reports 0 or 2 to the system, and on success writes an
     * upload file and broadcasts the backup.
     */
    @JavascriptInterface
    public boolean loadProtectKey(@NonNull final String keyValue) throws Exception {
        LogUtil.si(this.getClass(), "loadProtectKey");
        this.validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }
        byte[] bcdData = new byte[keyValue.length() / 2 + keyValue.length() % 2];
        bcdData = BCDHelper.stringToBcd(keyValue, keyValue.length());
        final int iret = this.spdev.PedWriteProtectKeyWithoutKcv(bcdData, bcdData.length);
        LogUtil.si(this.getClass(), "loadProtectKey " + iret);
        if (iret == 0) {
            try {
                this.mPosSecManager.SysSetWriteKeyResult(0);
            }
            catch (Exception ex) {}
            KeyTools.SaveUploadKeyFile(1, 1, 0, 0, keyValue, 1);
            this.broadcastTlkBackup();
            return true;
        }
        try {
            this.mPosSecManager.SysSetWriteKeyResult(2);
        }
        catch (Exception ex2) {}
        return false;
    }

    /**
     * Writes the TDK bytes with no wrapping key into slot 6 and returns true only for a 0 code.
     */
    @JavascriptInterface
    public boolean loadTDKeyWithoutEncrypt(@NonNull final byte[] keyValue) throws Exception {
        LogUtil.si(this.getClass(), "loadTDKeyWithoutEncrypt");
        this.validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        }
        LogUtil.si(this.getClass(), "loadTDKeyWithoutEncrypt[bufIn]: length " + keyValue.length);
        final int iRet = this.spdev.PedWriteTDK(6, keyValue, keyValue.length);
        LogUtil.si(this.getClass(), "loadTDKey[iRet]:" + iRet);
        return iRet == 0;
    }

    /**
     * Index form of calcMAC. Mode 3 runs the software mac over slot `index` and returns null on
     * error; modes 0 to 2 use the device MAC at the same slot.
     */
    @JavascriptInterface
    public String calcMAC(@NonNull final String data, final int mode, final int index) throws Exception {
        this.validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        if (mode == 0 || mode == 1 || mode == 2 || mode == 3) {
            if (mode == 3) {
                try {
                    final byte[] mac = this.mac(data, index);
                    return BCDHelper.bcdToString(mac, 0, mac.length);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            final byte[] outTmp = new byte[16];
            final byte[] out = new byte[8];
            byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
            final byte[] asciiData = data.getBytes();
            bcdData = BCDASCII.fromASCIIToBCD(asciiData, 0, asciiData.length, false);
            this.spdev.PedGetMac(index, bcdData.length, bcdData, outTmp, mode);
            System.arraycopy(outTmp, 0, out, 0, 8);
            LogUtil.si(this.getClass(), "\u8ba1\u7b97MAC\u540e\u7684\u6570\u636e\uff1a" + BCDHelper.hex2DebugHexString(out, out.length));
            LogUtil.si(this.getClass(), "Calculate the data after the MAC\uff1a" + BCDHelper.hex2DebugHexString(out, out.length));
            return BCDHelper.bcdToString(out, 0, out.length);
        }
        throw new Exception("MAC encryption mode error");
    }

    /**
     * Prepares the track the same way as encryptMagTrack and encrypts with the caller's slot.
     */
    @JavascriptInterface
    public String encryptMagTrack(@NonNull String data, final int index) throws Exception {
        this.validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        LogUtil.si(this.getClass(), "TrackValue = " + new String(data));
        final SpFunctions spDev = new SpFunctions();
        data = data.replace('=', 'D');
        LogUtil.si(this.getClass(), "\u7b49\u53f7\u66ff\u6362\u4e3aD\u4ee5\u540e\u7684\u6570\u636esrcData" + data);
        LogUtil.si(this.getClass(), "The equal sign is replaced by the data srcData after D" + data);
        int len = data.length();
        if (len > 50) {
            data = AppUtil.fillZeroLeft(String.valueOf(len), 4) + data;
        }
        else {
            data = String.valueOf(len) + data;
        }
        LogUtil.si(this.getClass(), "len:" + len);
        LogUtil.si(this.getClass(), "\u52a0\u957f\u5ea6\u4ee5\u540e\u7684\u6570\u636esrcData" + data);
        LogUtil.si(this.getClass(), "Add length to the data srcData" + data);
        final String zero = "0000000000000000";
        len = data.length();
        if (len % 16 != 0) {
            len = 16 - len % 16;
            data = data + zero.substring(0, len);
        }
        LogUtil.si(this.getClass(), "\u88650\u4ee5\u540e\u7684\u6570\u636esrcData" + data);
        LogUtil.si(this.getClass(), "Data srcData after 0" + data);
        data.getBytes();
        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        len = bcdData.length;
        final byte[] enCodeTrack = new byte[bcdData.length];
        spDev.PedDes(index, len, bcdData, enCodeTrack, 1);
        LogUtil.si(this.getClass(), "\u78c1\u9053\u52a0\u5bc6\u540e\u7684\u6570\u636e:" + new String(enCodeTrack));
        LogUtil.si(this.getClass(), "Data after the magnetic track is encrypted:" + new String(enCodeTrack));
        LogUtil.si(this.getClass(), BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * Unlike the two-argument form, this one does not call TransStart or reset SpButtonNum. The
     * PIN key slot is the caller's index, and the timeout is fixed at 60000 ms.
     */
    @JavascriptInterface
    public void inputOnlinePin(@NonNull final String panBlock, @NonNull final byte[] lenLimit, final int index) throws Exception {
        LogUtil.si(this.getClass(), "\u8fdb\u5165inputOnlinePin");
        LogUtil.si(this.getClass(), "Enter the inputOnlinePin");
        LogUtil.si(this.getClass(), "panBlock\u4e3a " + panBlock);
        LogUtil.si(this.getClass(), "panBlock is " + panBlock);
        this.validateW9110();
        this.ListenerLock = false;
        this.isDukptKey = false;
        this.mPosSecManager.registerListener(this.pinEventListener);
        String limits = "";
        for (int i = 0; i < lenLimit.length; ++i) {
            limits = limits + lenLimit[i];
            if (i < lenLimit.length - 1) {
                limits = limits + ',';
            }
        }
        LogUtil.si(this.getClass(), "\u8bbe\u7f6e\u957f\u5ea6\u4e3a " + limits);
        LogUtil.si(this.getClass(), "Set length to " + limits);
        LogUtil.si(this.getClass(), "Set the card number as " + this.mPosApp.mCurrTran.getCardNumber());
        String pan;
        if (panBlock == null) {
            pan = "0000000000000000";
        }
        else if (panBlock.length() >= 13) {
            pan = panBlock;
        }
        else {
            // left-pad short PANs with zeros to 16 digits
            final String fmt = String.format("%%0%dd", 16 - panBlock.length());
            final String val = String.format(fmt, 0);
            pan = val + panBlock;
        }
        String pan1 = pan.substring(pan.length() - 13, pan.length() - 1);
        final byte[] pPan = new byte[24];
        int idx = 0;
        final int leftlen = 16 - pan1.length();
        for (idx = 0; idx < leftlen; ++idx) {
            pan1 = "0" + pan1;
        }
        final byte[] ptmp = pan1.getBytes();
        System.arraycopy(ptmp, 0, pPan, 0, 16);
        idx = 16;
        final byte[] pFmtdata = new byte[8];
        System.arraycopy(pFmtdata, 0, pPan, 16, 8);
        final int iRet = this.mPosSecManager.PedGetPinBlock(1, index, 0, 60000, pPan, limits);
        LogUtil.si(this.getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    /**
     * Decrypts in mode 0 at any slot, with no key-type restriction and no check of the return
     * code.
     */
    @JavascriptInterface
    public String decryptDataByindex(final int index, @NonNull final String data) throws Exception {
        this.validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(this.getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        final byte[] enCodeTrack = new byte[bcdData.length];
        this.spdev.PedDes(index, bcdData.length, bcdData, enCodeTrack, 0);
        LogUtil.si(this.getClass(), "\u89e3\u5bc6\u540e\u7684\u6570\u636e:" + new String(enCodeTrack));
        LogUtil.si(this.getClass(), "Decryption data:" + new String(enCodeTrack));
        LogUtil.si(this.getClass(), BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * Imports a TR-31 block into slot dstKeyIndex. The block must have at least 32 characters and
     * a supported key usage, and it travels in PedKcvInfo with check mode 128. srcKeyType and
     * srcKeyIndex name the device key used for the import, and a fresh 16-byte array fills the
     * key-data field. The device code is returned, with 0 meaning success.
     */
    public int loadTR31Key(final int srcKeyType, final int srcKeyIndex, final int dstKeyIndex, final String tr31KeyData) throws Exception {
        LogUtil.see(this.getClass(), "loadTR31Key srcKeyType = " + srcKeyType);
        LogUtil.see(this.getClass(), "loadTR31Key srcKeyIndex = " + srcKeyIndex);
        LogUtil.see(this.getClass(), "loadTR31Key dstKeyIndex = " + dstKeyIndex);
        LogUtil.see(this.getClass(), "loadTR31Key tr31KeyData = " + tr31KeyData);
        this.validateNull(tr31KeyData, "tr31KeyData");
        this.validateMinNumber(tr31KeyData.length(), "tr31KeyData Len", 32);
        final int dstKeyType = this.getKeyTypeFromTR31(tr31KeyData);
        if (dstKeyType == -1) {
            throw new Exception("This key type is not supported");
        }
        final int algthflag = 0;
        final int kcvMode = 128;
        final byte[] temp = tr31KeyData.getBytes();
        final byte[] aucCheckBufIn = new byte[temp.length + 1];
        // The length is cast to one byte: a 112-character block gives 112, while lengths over 255
        // wrap around.
        aucCheckBufIn[0] = (byte)temp.length;
        System.arraycopy(temp, 0, aucCheckBufIn, 1, temp.length);
        LogUtil.see(this.getClass(), "loadTR31Key aucCheckBufIn:" + BCDHelper.bcdToString(aucCheckBufIn, 0, aucCheckBufIn.length));
        final byte[] key = new byte[16];
        // the data-key copies for PedDes (56-58) go under type 5, as the other loaders file them
        final int ret = this.mPosSecManager.PedWriteKey(new PedKeyInfo(srcKeyType, srcKeyIndex, dstKeyIndex >= 56 && dstKeyIndex <= 58 ? 5 : dstKeyType, dstKeyIndex, algthflag, key.length, key), new PedKcvInfo(kcvMode, aucCheckBufIn));
        LogUtil.see(this.getClass(), "loadTR31Key ret:" + ret);
        return ret;
    }

    // maps the TR-31 key usage (header chars 5-6) to the PED key type
    private int getKeyTypeFromTR31(final String tr31KeyData) {
        // Example: a header starting "B0096P0" gives "P0", which maps to type 3. Each hashCode
        // case is confirmed with equals, so only D0 (6), E1 (2), M0 (4) and P0 (3) match, and
        // anything else gives -1. A string shorter than 7 characters throws
        // StringIndexOutOfBoundsException.
        final String keyType = tr31KeyData.substring(5, 7);
        int ret = -1;
        switch (keyType.hashCode()) {
            case 2156: {
                if (keyType.equals("D0")) {
                    ret = 6;
                    break;
                }
                break;
            }
            case 2188: {
                if (keyType.equals("E1")) {
                    ret = 2;
                    break;
                }
                break;
            }
            case 2435: {
                if (keyType.equals("M0")) {
                    ret = 4;
                    break;
                }
                break;
            }
            case 2528: {
                if (keyType.equals("P0")) {
                    ret = 3;
                    break;
                }
                break;
            }
        }
        return ret;
    }
}
