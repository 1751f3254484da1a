package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringUtils;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";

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

    private byte[] mac(@NonNull String data, int index) throws Exception {
        if (data.length() % 2 != 0) {
            LogUtil.si(getClass(), "传入计算mac的数据长度为 " + data.length() + "非整数，需要补齐");
            LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is " + data.length() + "noninteger，need to be complemented");
            data += '0';
        }
        return mac(BCDHelper.stringToBcd(data, data.length()), index);
    }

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
        String das = encryptDataByindex(index, hex);
        LogUtil.si(getClass(), "TM4--das:" + das);
        edata = PSAM.hexString2Bytes(das);
        LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));
        byte[] xor = PSAM.XOR(edata, PSAM.subByte(allBuff, 8, 16));
        byte[] macbyte = null;
        hex = PSAM.bytes2HexString(xor);
        das = encryptDataByindex(index, hex);
        LogUtil.si(getClass(), "TM5:" + das);
        macbyte = PSAM.subByte(das.getBytes(), 0, 8);
        return macbyte;
    }

    private byte[] macSM4(@NonNull String data, int index) throws Exception {
        if (data.length() % 2 != 0) {
            LogUtil.si(getClass(), "传入计算macSM4的数据长度为 " + data.length() + "非整数，需要补齐");
            LogUtil.si(getClass(), "The data length of the incoming calculation of macSM4 is " + data.length() + "noninteger，need to be complemented");
            data += '0';
        }
        return macSM4(BCDHelper.stringToBcd(data, data.length()), index);
    }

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
        String das = encryptDataByindex(index, hex);
        LogUtil.si(getClass(), "TM4--das:" + das);
        edata = PSAM.hexString2Bytes(das);
        LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(edata));
        byte[] xor = PSAM.XOR(edata, PSAM.subByte(allBuff, 16, 32));
        byte[] macbyte = null;
        hex = PSAM.bytes2HexString(xor);
        das = encryptDataByindex(index, hex);
        LogUtil.si(getClass(), "TM5:" + das);
        macbyte = PSAM.subByte(das.getBytes(), 0, 8);
        return macbyte;
    }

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

    public byte[] signBySha256WithRsa(int index, String data) throws Exception {
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(getPrivateKey(KeyTools.GetKeyBytes(index, 0x12)));
        signature.update(data.getBytes("UTF-8"));
        byte[] sign = signature.sign();
        return sign;
    }

    public boolean verifySignBySha256WithRsa(int index, byte[] signedData, String originalData) throws Exception {
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        Signature signCheck = Signature.getInstance("SHA256withRSA");
        signCheck.initVerify(getPublicKey(KeyTools.GetKeyBytes(index, 0x11)));
        signCheck.update(originalData.getBytes("UTF-8"));
        boolean ret = signCheck.verify(signedData);
        return ret;
    }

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

    public byte[] covertPublicKey(byte[] modulus, byte[] exponent) {
        try {
            BigInteger publicModulus = new BigInteger(modulus);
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
        boolean ret = LoadAESKey(0, 0, 5, 0x37, keyblock.length, keyblock, 0, new byte[5]);
        LogUtil.si(getClass(), "ret = " + ret);
        if (ret) {
            setAreaIndex(area, mkid, 0x18);
            return true;
        }
        return false;
    }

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

    public void setPinPadTurkeyMode(boolean ifTurkeyMode) {
        Property.getInstance().setPinPadEDataMode(ifTurkeyMode);
    }

}
