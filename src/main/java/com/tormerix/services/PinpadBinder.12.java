package com.tormerix.services;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PedKeyInfo;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    @JavascriptInterface
    private byte[] mac(@NonNull final String data) throws Exception {
        String tmpmac = data;
        if (tmpmac.length() % 2 != 0) {
            LogUtil.si(this.getClass(), "\u4f20\u5165\u8ba1\u7b97mac\u7684\u6570\u636e\u957f\u5ea6\u4e3a " + tmpmac.length() + "\u975e\u6574\u6570\uff0c\u9700\u8981\u8865\u9f50");
            LogUtil.si(this.getClass(), "The data length of the incoming calculation of MAC is " + tmpmac.length() + "noninteger\uff0cNeed to be complemented");
            tmpmac = String.valueOf(tmpmac) + '0';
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
        String das = this.encryptData(3, hex);
        LogUtil.si(this.getClass(), "TM4--das:" + das);
        edata = PSAM.hexString2Bytes(das);
        LogUtil.si(this.getClass(), "TM4:" + PSAM.bytes2HexString(edata));
        final byte[] xor = PSAM.XOR(edata, PSAM.subByte(allBuff, 8, 16));
        byte[] macbyte = null;
        hex = PSAM.bytes2HexString(xor);
        das = this.encryptData(3, hex);
        LogUtil.si(this.getClass(), "TM5:" + das);
        macbyte = PSAM.subByte(das.getBytes(), 0, 8);
        return macbyte;
    }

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
            this.sTlk();
            return true;
        }
        try {
            this.mPosSecManager.SysSetWriteKeyResult(2);
        }
        catch (Exception ex2) {}
        return false;
    }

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
            final byte[] asciiData = data.toString().getBytes();
            bcdData = BCDASCII.fromASCIIToBCD(asciiData, 0, asciiData.length, false);
            this.spdev.PedGetMac(index, bcdData.length, bcdData, outTmp, mode);
            System.arraycopy(outTmp, 0, out, 0, 8);
            LogUtil.si(this.getClass(), "\u8ba1\u7b97MAC\u540e\u7684\u6570\u636e\uff1a" + BCDHelper.hex2DebugHexString(out, out.length));
            LogUtil.si(this.getClass(), "Calculate the data after the MAC\uff1a" + BCDHelper.hex2DebugHexString(out, out.length));
            return BCDHelper.bcdToString(out, 0, out.length);
        }
        throw new Exception("MAC encryption mode error");
    }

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
            data = String.valueOf(AppUtil.fillZeroLeft(new StringBuilder(String.valueOf(len)).toString(), 4)) + data;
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
            data = String.valueOf(data) + zero.substring(0, len);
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
            limits = String.valueOf(limits) + lenLimit[i];
            if (i < lenLimit.length - 1) {
                limits = String.valueOf(limits) + ',';
            }
        }
        LogUtil.si(this.getClass(), "\u8bbe\u7f6e\u957f\u5ea6\u4e3a " + limits);
        LogUtil.si(this.getClass(), "Set length to " + limits);
        LogUtil.si(this.getClass(), "Set the card number as " + this.mPosApp.mCurrTran.getCardNumber());
        final String tpan = panBlock;
        String pan;
        if (tpan == null) {
            pan = "0000000000000000";
        }
        else if (tpan.length() >= 13) {
            pan = tpan;
        }
        else {
            // left-pad short PANs with zeros to 16 digits
            final String fmt = String.format("%%0%dd", Integer.valueOf(16 - tpan.length()));
            final String val = String.format(fmt, Integer.valueOf(0));
            pan = String.valueOf(val) + tpan;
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
        aucCheckBufIn[0] = (byte)temp.length;
        System.arraycopy(temp, 0, aucCheckBufIn, 1, temp.length);
        LogUtil.see(this.getClass(), "loadTR31Key aucCheckBufIn:" + BCDHelper.bcdToString(aucCheckBufIn, 0, aucCheckBufIn.length));
        final byte[] key = new byte[16];
        final int ret = this.mPosSecManager.PedWriteKey(new PedKeyInfo(srcKeyType, srcKeyIndex, dstKeyType, dstKeyIndex, algthflag, key.length, key), new PedKcvInfo(kcvMode, aucCheckBufIn));
        LogUtil.see(this.getClass(), "loadTR31Key ret:" + ret);
        return ret;
    }

    // maps the TR-31 key usage (header chars 5-6) to the PED key type
    private int getKeyTypeFromTR31(final String tr31KeyData) {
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
