package com.tormerix.services;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

// PIN pad operations: loading master, work, MAC, PIN and TDK keys, computing MACs,
// encrypting magnetic track data and collecting an online PIN.
public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private int SpButtonNum = 0;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    @JavascriptInterface
    public boolean loadMainKey(@NonNull String key) throws Exception {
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
                sTlk();
                return true;
            }
        }
    }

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
            byte[] assicData = data.toString().getBytes();
            bcdData = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
            spdev.PedGetMac(2, bcdData.length, bcdData, out_tmp, mode);
            System.arraycopy(out_tmp, 0, out, 0, 8);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
            return BCDHelper.bcdToString(out, 0, out.length);
        }
    }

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
        String tpan = panBlock;
        String pan;
        if (tpan == null) {
            pan = "0000000000000000";
        } else if (tpan.length() < 13) {
            String fmt = String.format("%%0%dd", 16-tpan.length());
            String val = String.format(fmt, 0);
            pan = val + tpan;
        }
        else
        {
            pan = tpan;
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
                iRet = spdev.PedWriteTAK(0x01, keyValue, keyValue.length, (byte[]) null);
            }
            LogUtil.si(getClass(), "loadWorkKey[iRet]:" + iRet);
            if (iRet != 0)
                return false;
            else
                return true;
        }
    }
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
                iRet = spdev.PedWriteTPK(0x01, keyValue, keyValue.length, (byte[]) null);
            }
            LogUtil.si(getClass(), "loadPinKey[iRet]:" + iRet);
            if (iRet != 0)
                return false;
            else
                return true;
        }
    }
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
                iRet = spdev.PedWriteTRK(0x01, keyValue, keyValue.length, (byte[]) null);
            }
            LogUtil.si(getClass(), "loadTDKey[iRet]:" + iRet);
            if (iRet != 0)
                return false;
            else
                return true;
        }
    }
}
