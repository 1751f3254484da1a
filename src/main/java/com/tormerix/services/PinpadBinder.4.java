package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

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
                sTlk();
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
        byte[] kcv = new byte[aucCheckBufIn.length + 1];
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
                sTlk();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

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
}
