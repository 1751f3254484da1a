package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * <p>
 * this service handle info about pin
 * </p>
 */
public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    private boolean ifDebufSN = false;

    /**
     * Writes a key through PedWriteKey and returns true only when the result is 0. Failures are
     * logged together with the raw code.
     */
    @JavascriptInterface
    public boolean LoadKey(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen, @NonNull byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
        // Length-prefixed check block: the first byte holds the check length and the check bytes
        // follow. A 4-byte check gives 5 bytes, {4, c0, c1, c2, c3}. With a null check the array
        // is a single byte 0. The cast keeps only the low 8 bits, so a check longer than 255 bytes
        // gets a wrong prefix.
        byte kcv[] = new byte[(aucCheckBufIn == null ? 0 : aucCheckBufIn.length) + 1];
        LogUtil.see(getClass(), "LoadKey:");
        LogUtil.see(getClass(), "srcKeyType:" + srcKeyType + " srcKeyIdx:" + srcKeyIdx + " dstKeyType:" + dstKeyType + " dstKeyIdx:" + dstKeyIdx + " dstKeyLen:" + dstKeyLen + " bufIn:(" + bufIn.length + " bytes)");
        LogUtil.see(getClass(), "mode:" + mode);
        // Both key types must be in GlobalDef.keyTypes. Otherwise validation throws before the
        // device is touched.
        validateInclude(srcKeyType, "srcKeyType", GlobalDef.keyTypes);
        validateInclude(dstKeyType, "dstKeyType", GlobalDef.keyTypes);
        if(aucCheckBufIn!=null) {
            LogUtil.see(getClass(), "aucCheckBufIn:"+ BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
            kcv[0] = (byte) aucCheckBufIn.length;
            System.arraycopy(aucCheckBufIn, 0, kcv, 1, aucCheckBufIn.length);
        }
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
     * Same write as LoadKey, but returns the raw PedWriteKey result instead of a boolean; 0 means
     * success.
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
        int ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, dstKeyLen, bufIn, mode, kcv);
        return ret;
    }

    @JavascriptInterface
    public boolean LoadKeySM4(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstKeyLen, @NonNull byte[] bufIn, int mode, byte[] aucCheckBufIn) throws Exception {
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
        // Only this flag changes the fifth argument to PedWriteKey: 0 when it is set, 32
        // otherwise. LoadKey and LoadKeyI always pass 0.
        if (ifDebufSN)
            ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 0, dstKeyLen, bufIn, mode, kcv);
        else
            ret = spdev.PedWriteKey(srcKeyType, srcKeyIdx, dstKeyType, dstKeyIdx, 32, dstKeyLen, bufIn, mode, kcv);
        if (ret == 0) {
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
        // The response is filled by the security manager only when it returns 0.
        PosByteArray respArray = new PosByteArray();
        // It starts at -1, so an exception from an unsupported call still yields null instead of a
        // half-filled response.
        int ret = -1;
        try {
            ret = mPosSecManager.GmTransmitData(tlvData, respArray);
        } catch (Exception e) {
            LogUtil.se(getClass(), "GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(), "GM_RAW interface does not support or exist，Please confirm whether the device has a state chip");
        }
        // Any nonzero code, or a thrown exception, returns null; callers must check for null.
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
        int ret = -1;
        try {
            // The result is true only on a return code of 0. An exception or any nonzero code,
            // including a failed check, gives false.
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
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        // Stays -1 only if validation is skipped, since every accepted keyType takes one of the
        // two branches.
        int keyid = -1;
        if (keyType == 1) {
            keyid = area;
        } else {
            keyid = (area - 1) * 1000 + mkid;
        }
        return keyid;
    }

    /**
     * The area must be 1..60 and keyValue non-null, or this throws before loadTlk runs.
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
     * The area is checked here, but index is only range-checked later inside getKeyIndex.
     */
    public int loadTr31KeyByArea(int area, int index, String tr31KeyData) throws Exception {
        validateNull(tr31KeyData, "tr31KeyData");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        int ret = -1;
        LogUtil.si(getClass(), "loadTr31KeyByArea area:"+area);
        LogUtil.si(getClass(), "loadTr31KeyByArea index:"+index);
        LogUtil.si(getClass(), "loadTr31KeyByArea tr31KeyData:"+tr31KeyData);
        // The key type is read from the TR-31 block itself and not taken from the caller.
        int keyType = getKeyTypeFromTR31(tr31KeyData);
        // destination key indexes depend on the key type in the TR-31 block
        int dstKeyId = 0;
        int dstKeyId2 = 0;
        // Key types other than 2, 3, 4 and 6 return -1 before anything is written. Type 2 fills
        // one destination index; the others fill two.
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
        // type 2.
        int ksid = 62;
        if(keyType == 2) {
            ksid = 61;
        }
        ret = loadTR31Key(2, ksid, dstKeyId, tr31KeyData);
        // Only the result of this second load is kept in ret, so success is decided by it whenever
        // keyType is not 2.
        if(keyType != 2) {// other key types are also loaded into a second index
            ret = loadTR31Key(2, ksid, dstKeyId2, tr31KeyData);
        }
        // The area index and the saved key are recorded only after a zero result, so a failed load
        // leaves the stored data unchanged.
        if (ret == 0) {
            setAreaIndex(area, index, keyType);
            if(keyType == 2) {
                // Only type-2 entries get the "havetlk&" prefix before being saved, matching what
                // the main-key loaders store.
                tr31KeyData = "havetlk&" + tr31KeyData;
            }
            // getKeyIndex runs here with index as mkid, so an index outside 1..1000 throws only
            // after the key has already been written to the device.
            KeyTools.SaveKey(getKeyIndex(area, keyType, index), keyType, tr31KeyData);
        }
        return ret;
    }

    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area, @NonNull String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadProtectKeyByArea");
        validateNull(keyValue, "keyValue");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        // The SM4 protect key must be exactly 32 characters; any other length throws before
        // anything is loaded.
        validateEqual(keyValue.length(), "The length of the keyValue ", 32);
        return loadTlkSM4(area, keyValue);
    }

    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area, int tmkid, @NonNull String key, String kcv)
            throws Exception {
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkid, "tmkid", 1);
        validateMaxNumber(tmkid, "tmkid", 1000);
        // The protect key for this area is prepared before the main key is written under it.
        LoadTlkOfArea(area);

        // Sized for the hex length rounded up, 32 chars to 16 bytes and 33 to 17, though the array
        // is replaced once the key is converted below.
        byte[] keyblock = new byte[key.length() / 2 + key.length() % 2];

        byte[] tmp = null;
        byte[] kcvblock = null;
        // tmp is built in the same length-prefixed form, but the call below passes kcvblock
        // itself. LoadKey then adds its own length prefix.
        if (kcv != null) {
            kcvblock = BCDHelper.stringToBcd(kcv, kcv.length());

            tmp = new byte[kcvblock.length + 1];
            tmp[0] = (byte) kcvblock.length;
            System.arraycopy(kcvblock, 0, tmp, 1, kcvblock.length);
        }
        // The hex string is converted with its full length, so an odd-length key still yields
        // length/2 rounded up.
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
            // Mode 1 is used when a check value is given. The no-check branch uses mode 0 with
            // five zero bytes.
            if (LoadKey(2, 61, 2, 62, keyblock.length, keyblock, 1, kcvblock)) {
                // The saved string is "havetlk&" plus the key, followed by "&" and the check when
                // one was given. Saving happens only after the device write succeeds.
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

    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area, int tmkid, @NonNull String key, String kcv)
            throws Exception {
        LogUtil.si(getClass(), "loadMainKeyWithKcvByArea");
        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkid, "tmkid", 1);
        validateMaxNumber(tmkid, "tmkid", 1000);
        // Exactly 32 hex characters are accepted, which convert to 16 bytes.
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
            // Unlike the non-SM4 loader, this path does not call setAreaIndex before saving.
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

}
