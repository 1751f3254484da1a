/*
 * Keeps keys and small records as named entries in the POS security manager's key store, building
 * each entry name from a key index plus a type suffix. Key bytes are written through encyptKey and
 * read back through decyptKey, while owner lists and custom data are stored directly as GBK text
 * and upload records as UTF-8 text. Most public entry points first check the SDK version and that
 * the persist API exists, then treat a store return of 0 as success. Bulk deletes list every entry
 * and choose names by substring match, through ifNeedDelete or the customize-key suffix.
 * createEncFile generates the 16-byte protection key only while no entry matching ifNeedDelete
 * exists.
 */
package com.tormerix.services;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringListConvert;
import com.tormerix.utils.Timestamp;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * All members are static, so every caller shares one store handle and one appPackageName value.
 */
class KeyTools {
    /**
     * The suffix constants are appended after the index by getFileName and getOwnerFileName, and
     * ifNeedDelete tests for them with contains, so a name such as 3DUKPT_TLK.key already passes
     * the TLK.key test.
     */
    private static final String TLKFILESUFFIX = "TLK.key";
    private static final String TMKFILESUFFIX = "TMK.key";
    private static final String TAKFILESUFFIX = "TAK.key";
    private static final String TPKFILESUFFIX = "TPK.key";
    private static final String TDKFILESUFFIX = "TDK.key";
    private static final String TEKFILESUFFIX = "TEK.key";
    private static final String SNKFILESUFFIX = "SNK.key";
    /**
     * Upload records get this suffix after a timestamp instead of an index; ifNeedDelete counts
     * them among the entries it matches.
     */
    private static final String UPLOADFILESUFFIX = ".UPLOAD";
    private static final String RSAPUBFILESUFFIX = "RSAPUB.key";
    private static final String RSAPRIFILESUFFIX = "RSAPRI.key";
    private static final String CERTSFILESUFFIX = "CERTS.key";
    private static final String DUKPTTLKFILESUFFIX = "DUKPT_TLK.key";
    private static final String DUKPTIPEKFILESUFFIX = "DUKPT_IPEK.key";
    private static final String CUSTOMIZEKEYFILESUFFIX = "CUSTOMIZE_KEY.key";
    /**
     * Entry name holding the package of the app that last claimed the PED through
     * setCurrentAppUsePED.
     */
    private static final String CURRENTAPPUSEPED = "CURRENT_APP_USE_PED";
    private static final String DUKPTKSNFILESUFFIX = "DUKPT_KSN.key";
    /**
     * Prefix for custom data entries; with name "abc" the entry is CUSTOMIZE_DATAabc. ifNeedDelete
     * does not test for it, so bulk deletion keeps these unless the chosen name itself contains a
     * listed suffix.
     */
    private static final String CUSTOMIZEKINFILESUFFIX = "CUSTOMIZE_DATA";
    private static final String DUKPTBDKFILESUFFIX = "DUKPT_BDK.key";
    /**
     * Fixed entry name of the 16-byte protection key made by createEncKey; ifNeedDelete does not
     * match it, so deleteAllPersistFiles leaves it in place and a later createEncFile finds it.
     */
    private static final String ENCKEY = "ENCKEY.key";

    /**
     * Used only by createEncKey, to draw random bytes.
     */
    private static SpFunctions spdev = new SpFunctions();
    /**
     * Obtained once when the class loads and shared by every method for all store reads, writes,
     * lists and deletes.
     */
    private static PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    /**
     * Process-local copy of the package given to setCurrentAppUsePED; until that runs it is empty,
     * and isCurrentAppUsePED compares the stored entry against it.
     */
    private static String appPackageName = "";// packagename

    /**
     * 将用户数据保存在文件中。
     *
     * @param name 数据名称
     * @param data String
     */
    public static void saveCustormData(String name, String data) {
        try {
            // Written as GBK bytes, the charset GetCustormData decodes with. An encoding failure
            // is only printed, and the store's return code is not checked, so the caller learns of
            // neither.
            mPosSecManager.PedSetKeyEntry(CUSTOMIZEKINFILESUFFIX + name, data.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户数据。
     *
     * @param name 数据名称
     * @return 返回需要获取的数据
     */
    public static String GetCustormData(String name) {
        PosByteArray posByteArray = new PosByteArray();
        // Uses the same prefix as saveCustormData so both address one entry; a non-zero return
        // means there is nothing to read.
        int ret = mPosSecManager.PedGetKeyEntry(CUSTOMIZEKINFILESUFFIX + name, posByteArray);
        if (ret == 0 && posByteArray.len > 0) {
            // This decodes with GBK, the charset saveCustormData wrote.
            // A zero-length entry reads back as null.
            return new String(posByteArray.buffer, Charset.forName("GBK"));
        }
        return null;
    }

    /**
     * 检查当前使用PED函数的应用是否为本应用。
     *
     * @return true 是本应用
     */
    public static boolean isCurrentAppUsePED() {
        PosByteArray posByteArray = new PosByteArray();
        int ret = mPosSecManager.PedGetKeyEntry(CURRENTAPPUSEPED, posByteArray);
        if (ret == 0) {
            // Decoded with the platform default charset, whereas setCurrentAppUsePED writes GBK
            // bytes.
            String currentAppUsePEDName = new String(posByteArray.buffer);
            // True only when the stored package equals this process's appPackageName, so a later
            // claim by another app, or no claim from this process, yields false.
            if (appPackageName.equals(currentAppUsePEDName))
                return true;
        }
        return false;
    }

    /**
     * 设置当前正在使用PED函数的包名。
     *
     * @param packageName
     */
    public static void setCurrentAppUsePED(String packageName) {
        try {
            // The field is set before the store write, so the in-memory value changes even if GBK
            // encoding fails and nothing is stored.
            appPackageName = packageName;
            mPosSecManager.PedSetKeyEntry(CURRENTAPPUSEPED, packageName.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * 将密钥保存到文件中。
     *
     * @param index   保存主密钥的编号
     * @param keyType 保存的密钥类型。
     * @param key     保存的密钥的原数据 </br>
     * @return true 成功 false 失败
     */
    public static boolean SaveKey(int index, int keyType, String key) throws Exception {
        // Length is counted in characters here; the byte overload checks again for at least 8
        // bytes after GBK conversion. A 16-character hex string gives 16 bytes.
        if (key == null || key.length() < 16) {
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
            return false;
        }
        try {
            // 转化成字节
            byte[] keys2bytes = key.getBytes("GBK");
            // The byte overload does the version checks, entry naming and storing.
            return SaveKey(index, keyType, keys2bytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存升级密钥文件
     *
     * @param version 密钥文件格式版本
     * @param keytype 需要升级的密钥类型
     * @param area    密钥区域号
     * @param index   密钥号
     * @param key     新密钥的密文
     * @param alg     使用的算法
     * @return true 成功 false 失败
     */
    public static boolean SaveUploadKeyFile(int version, int keytype, int area, int index, String key, int alg) throws Exception {
        // Same 16-character minimum as SaveKey(String), checked before any other parameter is
        // looked at.
        if (key == null || key.length() < 16) {
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or not a multiple of 8]");
            return false;
        }
        // The entry name comes from the current timestamp, not from index or keytype, so each call
        // normally adds a new .UPLOAD entry; two calls with the same timestamp address the same
        // name.
        String filename = Timestamp.GetTimesTamp() + UPLOADFILESUFFIX;
        String data = "";

        // The record is comma-separated text built field by field; an unsupported version, keytype
        // or alg throws before anything is stored.
        switch (version) {
            case 1:
                data += "V1,";
                break;
            case 2:
                data += "V2,";
                break;
            case 3:
                data += "V3,";
                break;
            default:
                throw new Exception("version not support!");
        }
        switch (keytype) {
            case 1:
                data += "TLK,";
                break;
            case 2:
                data += "TMK,";
                break;
            default:
                throw new Exception("keytype not support!");
        }
        // A zero or negative area or index leaves an empty field but keeps its comma, so the field
        // count stays fixed.
        if (area > 0)
            data += area + ",";
        else
            data += ",";
        if (index > 0)
            data += index + ",";
        else
            data += ",";

        // Example: version 2, keytype 1, area 0, index 3, key 0123456789ABCDEF, alg 2 gives
        // V2,TLK,,3,0123456789ABCDEF,SM4.
        data += key + ",";
        switch (alg) {
            case 1:
                data += "3DES";
                break;
            case 2:
                data += "SM4";
                break;
            default:
                throw new Exception("alg not support!");
        }
        int ret = -1;
        // 将key保存到文件里
        ret = mPosSecManager.PedSetKeyEntry(filename, data.getBytes("UTF-8"));
        if (ret == 0)
            return true;
        return false;
    }

    /**
     * 将密钥保存到文件中。
     *
     * @param index   保存主密钥的编号
     * @param keyType 保存的密钥类型。
     * @param key     保存的密钥的原数据 </br>
     * @return true 成功
     * false 失败
     */
    public static boolean SaveKey(int index, int keyType, byte[] key) throws Exception {
        // Both checks run before any store access; their behaviour on a mismatch is defined in
        // AppTools.
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        LogUtil.si(KeyTools.class, "SaveKey>>>>>>>");
        int ret = -1;
        // The name is built before the null check; index 3 with keyType 2 gives 3TMK.key.
        String filename = KeyTools.getFileName(index, keyType);
        if (key == null) {
            LogUtil.si(KeyTools.class, "SaveKey[key == null]");
        } else {
            LogUtil.si(KeyTools.class, "SaveKey[key.length] " + key.length);
        }
        LogUtil.si(KeyTools.class, "key ");
        // Anything under 8 bytes is refused without touching the store.
        if (key == null || key.length < 8) {
            LogUtil.si(KeyTools.class, "SaveKey[key data exception，null or less than 8]");
            return false;
        }
        LogUtil.si(KeyTools.class, "SaveKey[prepare encrypted data]");
        byte[] enckey = null;
        // encyptKey returns its input unchanged, so the stored bytes equal the caller's bytes.
        enckey = KeyTools.encyptKey(key);
        // 将key保存到文件里
        ret = mPosSecManager.PedSetKeyEntry(filename, enckey);
        if (ret == 0)
            return true;
        return false;
    }


    /**
     * 删除指定的密钥
     *
     * @param index   主密钥的编号
     * @param keyType 密钥类型
     * @return true 成功 false 失败
     * @throws Exception
     */
    public static boolean DeleteKey(int index, int keyType) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        LogUtil.si(KeyTools.class, "SaveKey>>>>>>>");
        int ret = -1;
        // Same naming as SaveKey, so only the entry saved with this index and keyType is removed;
        // the owner entry from getOwnerFileName stays.
        String filename = KeyTools.getFileName(index, keyType);
        LogUtil.si(KeyTools.class, "DeleteKey");

        ret = mPosSecManager.PedDeleteKeyEntry(filename);
        if (ret == 0)
            return true;
        return false;
    }

    /**
     * 读取保存在文件中的key。
     *
     * @param index   主密钥的编号。
     * @param keyType 读取的密钥类型。
     * @return 成功key，
     * 失败 null
     */
    public static String GetKeyString(int index, int keyType) throws Exception {
        // Reverses SaveKey(String) by decoding with GBK; a missing entry gives null.
        byte[] data = GetKeyBytes(index, keyType);
        try {
            if (data == null)
                return null;
            return new String(data, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取保存在文件中的key。
     *
     * @param index   主密钥的编号。
     * @param keyType 读取的密钥类型。
     * @return 成功key，
     * 失败 null
     */
    public static byte[] GetKeyBytes(int index, int keyType) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        int ret = -1;
        String filename = KeyTools.getFileName(index, keyType);
        PosByteArray posByteArray = new PosByteArray();
        // The store fills posByteArray; only its buffer is used afterwards.
        ret = mPosSecManager.PedGetKeyEntry(filename, posByteArray);
        LogUtil.see(KeyTools.class, "get key successful ");
        if (ret == 0) {
            byte[] enckey = null;
            // decyptKey is the identity, matching encyptKey, so the bytes come back as written.
            enckey = KeyTools.decyptKey(posByteArray.buffer);
            return enckey;
        }
        return null;
    }

    /**
     * 保存所属主密钥的其他密钥。
     *
     * @param index   保存主密钥的编号
     * @param keyType 保存的密钥类型。
     * @param owner   所属的主密钥。 保存的密钥的原数据 </br>
     * @return true 成功
     * false 失败
     */
    public static boolean SaveKeyOwner(int index, int keyType, List<Object> owner) throws Exception {
        if (owner == null) {
            LogUtil.si(KeyTools.class, "SaveKeyOwner[Key owner data exception，is null]");
            return false;
        }

        LogUtil.si(KeyTools.class, "The owner list is " + owner.toString());
        // StringListConvert flattens the list to one string; GetKeyOwnerStringList turns it back
        // with StringToList.
        String listString = StringListConvert.ListToString(owner);
        return KeyTools.SaveKeyOwner(index, keyType, listString);
    }


    /**
     * 保存所属主密钥的其他密钥。
     *
     * @param index   保存主密钥的编号
     * @param keyType 保存的密钥类型。
     * @param owner   所属的主密钥。 保存的密钥的原数据 </br>
     * @return true 成功
     * false 失败
     */
    public static boolean SaveKeyOwner(int index, int keyType, String owner) throws Exception {
        if (owner == null) {
            LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
            return false;
        }
        try {
            // 转化成字节
            byte[] ownerbytes = owner.getBytes("GBK");
            return KeyTools.SaveKeyOwner(index, keyType, ownerbytes);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 保存所属主密钥的其他密钥。
     *
     * @param index   保存主密钥的编号
     * @param keyType 保存的密钥类型。
     * @param owner   所属的主密钥。 保存的密钥的原数据 </br>
     * @return true 成功
     * false 失败
     */
    public static boolean SaveKeyOwner(int index, int keyType, byte[] owner) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        int ret = -1;
        // Owner entries use the owner-prefixed name, so they sit beside the key entry of the same
        // index and type rather than over it.
        String filename = getOwnerFileName(index, keyType);

        if (owner == null) {
            LogUtil.si(KeyTools.class, "SaveKeyOwner[key owner data exception，is null]");
            return false;
        }

        // 将key保存到文件里
        ret = mPosSecManager.PedSetKeyEntry(filename, owner);
        if (ret == 0)
            return true;
        return false;
    }

    /**
     * 读取保存主密钥下的密钥所属关系。
     *
     * @param index   主密钥的编号。
     * @param keyType 读取的密钥类型。
     * @return 成功List，
     * 失败null
     */
    public static List<Object> GetKeyOwnerStringList(int index, int keyType) throws Exception {
        String data = GetKeyOwnerString(index, keyType);
        LogUtil.si(KeyTools.class, "data list is " + data);
        if (data == null)
            return null;
        // A null read is passed on as null, not turned into an empty list.
        return StringListConvert.StringToList(data);
    }

    /**
     * 读取保存主密钥下的密钥所属关系。
     *
     * @param index   主密钥的编号。
     * @param keyType 读取的密钥类型。
     * @return 成功String，
     * 失败null
     */
    public static String GetKeyOwnerString(int index, int keyType) throws Exception {
        byte[] data = GetKeyOwnerBytes(index, keyType);
        try {
            if (data == null)
                return null;
            return new String(data, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 读取保存主密钥下的密钥所属关系。
     *
     * @param index   主密钥的编号。
     * @param keyType 读取的密钥类型。
     * @return 成功byte[]，
     * 失败null
     */
    public static byte[] GetKeyOwnerBytes(int index, int keyType) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        String filename = getOwnerFileName(index, keyType);
        PosByteArray posByteArray = new PosByteArray();
        int ret = mPosSecManager.PedGetKeyEntry(filename, posByteArray);
        // 判断ret是否成功
        if (ret == 0) {
            // Returned as read, with no decyptKey step, matching the direct write in SaveKeyOwner.
            return posByteArray.buffer;
        }
        return null;
    }

    /**
     * 获取密钥文件名根据主密钥的编号与密钥类型。
     *
     * @param index   主密钥的编号。
     * @param keyType 读取的密钥类型。
     * @return 密钥文件名
     */
    public static String getFileName(int index, int keyType) {
        // Example: index 3 with keyType 2 gives 3TMK.key; an unknown type such as 99 is logged and
        // gives 3.key. Each case breaks, so the order of the cases does not matter.
        String filePath = "";

        filePath += index;
        switch (keyType) {
            case 1:
                filePath += TLKFILESUFFIX;
                break;
            case 2:
                filePath += TMKFILESUFFIX;
                break;
            case 4:
                filePath += TAKFILESUFFIX;
                break;
            case 3:
                filePath += TPKFILESUFFIX;
                break;
            case 5:
                filePath += TDKFILESUFFIX;
                break;
            case 6:
                filePath += TEKFILESUFFIX;
                break;
            case 16:
                filePath += SNKFILESUFFIX;
                break;
            case 17:
                filePath += RSAPUBFILESUFFIX;
                break;
            case 18:
                filePath += RSAPRIFILESUFFIX;
                break;
            case 19:
                filePath += CERTSFILESUFFIX;
                break;
            case 20:
                filePath += DUKPTTLKFILESUFFIX;
                break;
            case 21:
                filePath += DUKPTIPEKFILESUFFIX;
                break;
            case 22:
                filePath += CUSTOMIZEKEYFILESUFFIX;
                break;
            case 23:
                filePath += DUKPTKSNFILESUFFIX;
                break;
            case 24:
                filePath += DUKPTBDKFILESUFFIX;
                break;
            default:
                LogUtil.si(KeyTools.class, "getFileName[Pass in the exception KeyType]");
                filePath += ".key";
        }
        return filePath;
    }

    /**
     * 获取密钥文件名后缀根据密钥类型。
     *
     * @param keyType 读取的密钥类型。
     * @return 密钥文件名
     */
    public static String getFileName(int keyType) {
        // Same mapping as the two-argument version but with no index prefix; 22 gives
        // CUSTOMIZE_KEY.key, which deletePersistFiles(int) uses as a substring.
        String filePath = "";
        switch (keyType) {
            case 1:
                filePath += TLKFILESUFFIX;
                break;
            case 2:
                filePath += TMKFILESUFFIX;
                break;
            case 4:
                filePath += TAKFILESUFFIX;
                break;
            case 3:
                filePath += TPKFILESUFFIX;
                break;
            case 5:
                filePath += TDKFILESUFFIX;
                break;
            case 6:
                filePath += TEKFILESUFFIX;
                break;
            case 16:
                filePath += SNKFILESUFFIX;
                break;
            case 17:
                filePath += RSAPUBFILESUFFIX;
                break;
            case 18:
                filePath += RSAPRIFILESUFFIX;
                break;
            case 19:
                filePath += CERTSFILESUFFIX;
                break;
            case 20:
                filePath += DUKPTTLKFILESUFFIX;
                break;
            case 21:
                filePath += DUKPTIPEKFILESUFFIX;
                break;
            case 22:
                filePath += CUSTOMIZEKEYFILESUFFIX;
                break;
            case 23:
                filePath += DUKPTKSNFILESUFFIX;
                break;
            case 24:
                filePath += DUKPTBDKFILESUFFIX;
                break;
            default:
                LogUtil.si(KeyTools.class, "getFileName[Pass in the exception KeyType]");
                filePath += ".key";
        }
        return filePath;
    }

    /**
     * 获取所属主密钥文件名根据主密钥的编号与密钥类型。
     *
     * @param index   主密钥的编号。
     * @param keyType 读取的密钥类型。
     * @return 密钥文件名
     */
    public static String getOwnerFileName(int index, int keyType) {
        // Example: index 3 with keyType 2 gives owner3TMK.key. Types 22 and 23 have no case here,
        // so they fall to the default and give owner3.key.
        String filePath = "";
        filePath += "owner";
        filePath += index;
        switch (keyType) {
            case 1:
                filePath += TLKFILESUFFIX;
                break;
            case 2:
                filePath += TMKFILESUFFIX;
                break;
            case 4:
                filePath += TAKFILESUFFIX;
                break;
            case 3:
                filePath += TPKFILESUFFIX;
                break;
            case 5:
                filePath += TDKFILESUFFIX;
                break;
            case 6:
                filePath += TEKFILESUFFIX;
                break;
            case 16:
                filePath += SNKFILESUFFIX;
                break;
            case 17:
                filePath += RSAPUBFILESUFFIX;
                break;
            case 18:
                filePath += RSAPRIFILESUFFIX;
                break;
            case 19:
                filePath += CERTSFILESUFFIX;
                break;
            case 20:
                filePath += DUKPTTLKFILESUFFIX;
                break;
            case 21:
                filePath += DUKPTIPEKFILESUFFIX;
                break;
            case 24:
                filePath += DUKPTBDKFILESUFFIX;
                break;
            default:
                LogUtil.si(KeyTools.class, "getOwnerFileName[Pass in the exception KeyType]");
                filePath += ".key";
        }
        LogUtil.si(KeyTools.class, "getOwnerFileName >>>>>" + filePath);
        return filePath;
    }

    /**
     * 删除所有持久化密钥文件。
     */
    public static void deleteAllPersistFiles() throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        LogUtil.si(KeyTools.class, "----deleteAllPersistFiles----");
        // Lists every entry in the store; a null result ends the call with nothing deleted.
        String[] needDeleteFiles = mPosSecManager.PedListKeyEntry("");

        if (needDeleteFiles == null) {
            LogUtil.si(KeyTools.class, "needDeleteFiles为null");
            return;
        }
        LogUtil.si(KeyTools.class, "needDeleteFiles.length" + needDeleteFiles.length);

        for (String file : needDeleteFiles) {
            // Because ifNeedDelete matches by substring, owner entries such as owner3TMK.key and
            // timestamped .UPLOAD entries are deleted too, while SNK, CUSTOMIZE_KEY, DUKPT_KSN,
            // ENCKEY and the PED owner entry are kept. The return codes of the deletes are not
            // checked.
            if (KeyTools.ifNeedDelete(file)) {
                LogUtil.si(KeyTools.class, "Execute delete");
                mPosSecManager.PedDeleteKeyEntry(file);
            }
        }

    }

    /**
     * 删除所有自定义密钥文件。
     */
    public static void deletePersistFiles(int type) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        LogUtil.si(KeyTools.class, "----deletePersistFiles----");
        // CUSTOMIZE_KEY.key with no index; matching with contains deletes the customize key of
        // every index, such as 3CUSTOMIZE_KEY.key and 17CUSTOMIZE_KEY.key.
        String deleteName = KeyTools.getFileName(22);
        String[] needDeleteFiles = mPosSecManager.PedListKeyEntry("");

        if (needDeleteFiles == null) {
            LogUtil.si(KeyTools.class, "needDeleteFiles为null");
            return;
        }
        LogUtil.si(KeyTools.class, "needDeleteFiles.length" + needDeleteFiles.length);

        for (String file : needDeleteFiles) {
            if (file.contains(deleteName)) {
                LogUtil.si(KeyTools.class, "Execute delete");
                mPosSecManager.PedDeleteKeyEntry(file);
            }
        }

    }

    /**
     * 删除指定编号的自定义密钥文件。
     */
    public static void deletePersistFiles(int index, int type) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        LogUtil.si(KeyTools.class, "----deletePersistFiles----");
        // Index 7 gives 7CUSTOMIZE_KEY.key; equals is used, so 17CUSTOMIZE_KEY.key, which contains
        // that name, is kept.
        String deleteName = KeyTools.getFileName(index, 22);
        String[] needDeleteFiles = mPosSecManager.PedListKeyEntry("");

        if (needDeleteFiles == null) {
            LogUtil.si(KeyTools.class, "needDeleteFiles为null");
            return;
        }
        LogUtil.si(KeyTools.class, "needDeleteFiles.length" + needDeleteFiles.length);

        for (String file : needDeleteFiles) {
            if (file.equals(deleteName)) {
                LogUtil.si(KeyTools.class, "Execute delete");
                mPosSecManager.PedDeleteKeyEntry(file);
            }
        }

    }

    /**
     * Decides by substring test whether an entry name is a key or upload entry; the answer sets
     * both what deleteAllPersistFiles removes and whether createEncFile may create the protection
     * key. DUKPT_TLK names already pass the TLK.key test.
     */
    private static boolean ifNeedDelete(String name) {
        if (name.contains(TLKFILESUFFIX)) {
            return true;
        }
        if (name.contains(TMKFILESUFFIX)) {
            return true;
        }
        if (name.contains(TAKFILESUFFIX)) {
            return true;
        }
        if (name.contains(TDKFILESUFFIX)) {
            return true;
        }
        if (name.contains(TEKFILESUFFIX)) {
            return true;
        }
        if (name.contains(TPKFILESUFFIX)) {
            return true;
        }
        if (name.contains(UPLOADFILESUFFIX)) {
            return true;
        }
        if (name.contains(RSAPUBFILESUFFIX)) {
            return true;
        }
        if (name.contains(RSAPRIFILESUFFIX)) {
            return true;
        }
        if (name.contains(CERTSFILESUFFIX)) {
            return true;
        }
        if (name.contains(DUKPTTLKFILESUFFIX)) {
            return true;
        }
        if (name.contains(DUKPTIPEKFILESUFFIX)) {
            return true;
        }
        if (name.contains(DUKPTBDKFILESUFFIX)) {
            return true;
        }
        return false;
    }

    /**
     * 密钥按原样保存，不做变换。
     */
    private static byte[] encyptKey(byte[] key) throws Exception {
        // SaveKey and GetKeyBytes are the only callers, so any change here needs the matching
        // change in decyptKey or stored keys will not read back.
        return key;
    }

    /**
     * 密钥按原样读取，不做变换。
     */
    private static byte[] decyptKey(byte[] key) throws Exception {
        return key;
    }

    /**
     * 创建用于保护密钥的密钥。
     */
    public static void createEncFile() throws Exception {
        LogUtil.si(KeyTools.class, "createEncFile");
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        int ret = -1;
        boolean ifCreate = true;

        PosByteArray snkencfile = new PosByteArray();
        ret = mPosSecManager.PedGetKeyEntry(ENCKEY, snkencfile);
        // An existing 16-byte entry ends the call, so repeated calls keep the first key; an entry
        // of any other length goes on to the checks below and may be replaced.
        if (ret == 0 && snkencfile.len == 16) {
            LogUtil.si(KeyTools.class, "ENCKEY files already exist");
            return;
        }

        String[] allFiles = mPosSecManager.PedListKeyEntry("");

        if (allFiles != null) {
            LogUtil.si(KeyTools.class, "allFiles.length" + allFiles.length);

            // The loop does not stop at the first match, so every entry name is logged; a single
            // match is enough to skip creation.
            for (String file : allFiles) {
                LogUtil.si(KeyTools.class, "deleteAllPersistFiles[" + file + "]");
                if (KeyTools.ifNeedDelete(file)) {
                    LogUtil.si(KeyTools.class, "There are key files in use,the terminal does not create a security key before the format");
                    ifCreate = false;
                }
            }
        }

        // ifCreate is still true only when the listing returned null or no entry matched
        // ifNeedDelete.
        if (ifCreate)
            KeyTools.createEncKey();
        return;
    }

    /**
     * Called only from createEncFile after its checks; it repeats the version and API checks
     * itself.
     */
    private static void createEncKey() throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        int ret = -1;
        LogUtil.si(KeyTools.class, "createEncKey");

        PosByteArray snkencbytes = null;
        // Asks for 16 bytes; the result is used only if it is non-null and its len is exactly 16,
        // the length createEncFile checks for.
        snkencbytes = spdev.getRandom(16);

        LogUtil.si(KeyTools.class, "The protection key is successfully generated  ");
        if (snkencbytes != null && snkencbytes.len == 16) {
            // A store failure throws rather than returning, so the exception reaches
            // createEncFile's caller.
            ret = mPosSecManager.PedSetKeyEntry(ENCKEY, snkencbytes.buffer);
            if (ret != 0) {
                LogUtil.si(KeyTools.class, "Failed to protect key load");
                throw new Exception("Failed to protect key load");
            } else {
                LogUtil.si(KeyTools.class, "Protect the key load successfully!!!");
            }
        } else {
            LogUtil.si(KeyTools.class, "Failed to protect key generation");
            throw new Exception("Failed to protect key generation");
        }
    }
}
