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

public class PinpadBinder extends BaseService {
    private static final String TAG                    = "AIDLPinpad";

    private OnPinInputListener pinpad_listener = null;

    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    private PinEventListener pinEventListener = new PinEventListener();

    private int keyBoardMode = 1;

    private byte[] randomKeys = null;

    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;

    private boolean beep = true;

    public final static int MODE_FIXED  = 0;

    public final static int MODE_RANDOM = 1;

    public static final int ONLINE_PIN  = 0x83;						//联机PIN

    public static final int OFFLINE_PIN = 0x86;							//脱机明文PIN

    public static final int OFFLINE_EN_PIN = 0x87;						//脱机密文PIN

    private int SpButtonNum = 0;

    private boolean ListenerLock = false;

    private boolean isDukptKey = false;

    private sensorBroadcastReceiver receiver = null;

    private boolean ifDebufSN = false;

    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private int ONEROW = 6;

    private int MAXINDEX = 64;

    private int MAXROWS = MAXINDEX / ONEROW;

    private int currentArea = 0;

    private int currentIndex = 0;

    private byte currentKeyExit = 0;

    private int currentAreaWithoutEnc = 0;

    private int currentIndexWithoutEnc = 0;

    private byte currentKeyExitWithoutEnc = 0;

    private String[] array = new String[10];

    private int arrayLastIndex = 0;

    /**
     * Clears the stored keys when the hardware sensor has been triggered.
     */
    public class sensorBroadcastReceiver extends BroadcastReceiver {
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

    public PinpadBinder(@NonNull Context context)
    {
        androidContext = context;

        spdev.PedSetIntervaltime(0xa);
        LogUtil.si(getClass(), "获取PinpadBinder");
        LogUtil.si(getClass(), "Get the PinpadBinder");
        keyBoardMode = GlobalTransData.getInstance().getPinpadMode();
        try {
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

    private void initKey()
    {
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

    private boolean getPedKeyExist(int keyarea, int keyidx, int keytype)
    {
        LogUtil.see(getClass(), "getPedKeyExist area:" + keyarea);
        LogUtil.see(getClass(), "getPedKeyExist index:" + keyidx);
        LogUtil.see(getClass(), "getPedKeyExist type:" + keytype);
        boolean isCurrentAppUsePED = KeyTools.isCurrentAppUsePED();
        LogUtil.si(getClass(),"isCurrentAppUsePED:"+isCurrentAppUsePED);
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
                if(currentArea == 0 || (currentArea!= keyarea))
                {
                    currentArea = keyarea;
                    currentKeyExit = 0x00;
                }
                currentIndex = keyidx;
                currentKeyExit |= 0x20;
                currentKeyExit &= 0xF0;

                String str = String.format("%02d%04d", currentArea, currentIndex);
                LogUtil.si(getClass(), "setAreaIndex str:"+ str);
                GlobalTransData.getInstance().setKeyAreaIndex(str);
                break;
            case 3:
                if((currentArea == keyarea) && (currentIndex == keyidx))
                    currentKeyExit |= 0x02;
                break;
            case 4:
                if((currentArea == keyarea) && (currentIndex == keyidx))
                    currentKeyExit |= 0x01;
                break;
            case 5:
            case 24:
                LogUtil.see(getClass(), "setAreaIndex currentAreaWithoutEnc:" + currentAreaWithoutEnc);
                LogUtil.see(getClass(), "setAreaIndex currentIndexWithoutEnc:" + currentIndexWithoutEnc);
                LogUtil.see(getClass(), "setAreaIndex currentKeyExit2:" + currentKeyExit);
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

    public @JavascriptInterface
    void PinBeepStart()
    {
        PinpadBeepManager.getInstance().beep();
    }

    public @JavascriptInterface
    void setPinpadMode(int mode) throws Exception {
        if (mode != MODE_FIXED && mode != MODE_RANDOM)
            throw new Exception("The pinpad mode went wrong");
        GlobalTransData.getInstance().setPinpadMode(mode);
        keyBoardMode = mode;
    }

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


    public @JavascriptInterface
    void inputOfflinePin(@NonNull byte[] lenLimit, int timeout) throws Exception
    {
        mPosSecManager.registerListener(pinEventListener);
        ListenerLock = false;
        isDukptKey = false;
        String len ="";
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

        LogUtil.si(getClass(), "PedVerifyPlainPin iRet = "+ iRet);
    }


    /**
     * 格式化
     */
    public @JavascriptInterface
    boolean format() throws Exception
    {
        int ret = spdev.PedErase();
        GlobalTransData.getInstance().setKeyAreaIndex("");

        String version = KeyTools.GetKeyString(1, 16);
        if (version != null)
        {
            try {
                validateSdkVersion("2.1.26_20170608");
                mPosSecManager.PedSetWriteKeyResult(1,0);
            } catch (Exception e1) {}
        }
        try {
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
        if(layout.length ==96) {
            cancleMode = false;
        }
        LogUtil.si(getClass(), "cancleMode:" + cancleMode);
        LogUtil.si(getClass(), "ifSupportPinPadCancleMode():" + Property.getInstance().ifSupportPinPadCancleMode());
        System.arraycopy(layout, 0, keylayout, 0, layout.length);

        if (keyBoardMode == MODE_FIXED) {
            byte[] descData = new byte[keylayout.length];
            switchFixToRandomBytes(descData, keylayout, randomKeys);
            LogUtil.si(getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = " + BCDHelper.hex2DebugHexString(descData, descData.length));
            LogUtil.si(getClass(), "InputOnlinePin: the switch completes the chaotic sequence key position = " + BCDHelper.hex2DebugHexString(descData, descData.length));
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

    private void switchFixToRandomBytes(byte[] descData, byte[] fixData, byte[] randomIndex) {
        int temp = 0;
        LogUtil.si(getClass(), "switchFixToRandomBytes");
        LogUtil.si(getClass(), "random>>>" + BCDHelper.hex2DebugHexString(randomIndex, randomIndex.length));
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

}
