package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.MacUtil;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();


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
        byte[] checkBuff = new byte[9];
        checkBuff[0] = 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        switch (keyType) {
            case 1:
                if (!LoadTpkOfArea(area, mkid))
                    return null;
                return spdev.PedGetKcv(2, 63, 0, checkBuff);
            case 2:
                if (!LoadTekOfArea(area, mkid))
                    return null;
                return spdev.PedGetKcv(2, 59, 0, checkBuff);
            case 3:
                if (!LoadTakOfArea(area, mkid))
                    return null;
                return spdev.PedGetKcv(2, 60, 0, checkBuff);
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
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, keyType)) {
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
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, keyType)) {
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
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(), "iv", 32);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, keyType)) {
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
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, keyType)) {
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
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, keyType)) {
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
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        //判断是否有Owner
        if (!OwnerPermission(area, mkid, keyType)) {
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

}
