/*
 * Stores symmetric keys in numbered slots through KeyTools and runs AES and 3DES on caller data
 * with them. Every slot-based method first checks that the index lies in 1 to 60000 and otherwise
 * fails through the inherited validators. Each stored slot is also recorded as a decimal string in
 * the GlobalTransData key set, which getKeyList reads back, so loadKey, deleteKey and deleteAllKey
 * update both stores together. Keys are always read and written with the same type value 22.
 */
package com.tormerix.services;

import com.tormerix.base.application.BaseService;
import com.tormerix.utils.AESUtil;
import com.tormerix.utils.DES3Utils;
import com.tormerix.utils.GlobalTransData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Encrypted service
 * <p>
 * Key load, key deletion and AES / 3DES encryption with stored keys
 */

public class ExtraPinpadBinder extends BaseService {

    private static final String TAG = "ExtraPinpadBinder";

    /**
     * Holder idiom: the JVM creates the single instance when this class is first initialised,
     * which happens on the first getInstance call.
     */
    private static class ExtraPinpadBinderHolder {
        private static final ExtraPinpadBinder instance = new ExtraPinpadBinder();
    }

    public static ExtraPinpadBinder getInstance() {
        return ExtraPinpadBinderHolder.instance;
    }

    /**
     * @param index  00001-60000
     * @param keyVal
     * @return
     * @throws Exception NullPointerException
     * @throws Exception IllegalArgumentException
     */
    public boolean loadKey(int index, byte[] keyVal) throws Exception {
        // Checks run lower bound, then upper bound, then null, so an out-of-range index is
        // reported before a null key.
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 60000);
        validateNull(keyVal, "keyValue");
        // The slot is added to the key set before SaveKey runs, whatever that call returns.
        GlobalTransData.getInstance().addKeySet(Integer.toString(index));
        return KeyTools.SaveKey(index, 22, keyVal);
    }

    /**
     * according to key and get kcv;
     *
     * @param index 00001-60000
     * @return
     * @throws Exception NullPointerException
     * @throws Exception IllegalArgumentException
     */
    public byte[] getKcv(int index) throws Exception {
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 60000);
        byte[] temp = null;
        // An 8-byte key K is copied twice to form K||K in the 16-byte buffer; a 16-byte key is
        // copied unchanged. Any other length, or no key at all, returns null below.
        byte[] tempAll = KeyTools.GetKeyBytes(index, 22);
        byte[] data = new byte[8];
        byte[] key = new byte[16];// New 16 bytes array
        if (tempAll != null && tempAll.length == 8) {
            System.arraycopy(tempAll, 0, key, 0, 8);
            System.arraycopy(tempAll, 0, key, 8, 8);
        } else if (tempAll != null && tempAll.length == 16) {
            System.arraycopy(tempAll, 0, key, 0, 16);
        }
        if (tempAll == null || (tempAll.length != 8 && tempAll.length != 16))
            return null;
        byte[] tempStr = null;
        try {
            // Encrypts one block of eight zero bytes; the first three bytes of the result form the
            // returned check value.
            tempStr = DES3Utils.encryptMode(key, data);
            temp = new byte[3];
            System.arraycopy(tempStr, 0, temp, 0, 3);
        } catch (Exception ex) {
            throw ex;
        }
        return temp;
    }

    /**
     * aes encryption
     *
     * @param index 00001-60000
     * @param data
     * @return
     * @throws Exception NullPointerException
     * @throws Exception IllegalArgumentException
     */
    public byte[] encryptAes(int index, byte[] data) throws Exception {
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 60000);
        validateNull(data, "data");
        // The key is fetched from KeyTools on every call; nothing is cached between calls.
        byte[] key = KeyTools.GetKeyBytes(index, 22);
        byte[] temp = null;
        try {
            // AESUtil takes the data first and the key second, the reverse of the DES3Utils
            // argument order.
            temp = AESUtil.encryptECB(data, key);
        } catch (Exception ex) {
            throw ex;
        }
        return temp;
    }

    /**
     * aes 解密
     *
     * @param index 00001-60000
     * @param data
     * @return
     * @throws Exception NullPointerException
     * @throws Exception IllegalArgumentException
     */
    public byte[] decryptAes(int index, byte[] data) throws Exception {
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 60000);
        validateNull(data, "data");
        byte[] temp = null;
        byte[] key = KeyTools.GetKeyBytes(index, 22);
        try {
            temp = AESUtil.decryptECB(data, key);
        } catch (Exception ex) {
            throw ex;
        }
        return temp;
    }

    /**
     * des encryption
     *
     * @param index 00001-60000
     * @param data
     * @return
     * @throws Exception NullPointerException
     * @throws Exception IllegalArgumentException
     */
    public byte[] encryptTDes(int index, byte[] data) throws Exception {
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 60000);
        validateNull(data, "data");
        byte[] temp = null;
        byte[] tempStr = null;
        byte[] key = KeyTools.GetKeyBytes(index, 22);

        try {
            tempStr = DES3Utils.encryptMode(key, data);
            // Only a 24-byte result is trimmed, keeping bytes 0 to 15; a result of any other
            // length, or null, is returned unchanged.
            if (tempStr != null && tempStr.length == 24) {//重新返回长度为16的数组，去掉最后8个字节
                temp = new byte[16];
                System.arraycopy(tempStr, 0, temp, 0, 16);
            } else {
                temp = tempStr;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return temp;
    }

    /**
     * des decryption
     *
     * @param index 00001-60000
     * @param data
     * @return
     * @throws Exception NullPointerException
     * @throws Exception IllegalArgumentException
     */
    public byte[] decryptTDes(int index, byte[] data) throws Exception {
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 60000);
        validateNull(data, "data");
        byte[] temp = null;
        byte[] tempStr = null;
        byte[] key = KeyTools.GetKeyBytes(index, 22);
        try {
            tempStr = DES3Utils.decryptMode(key, data);
            // Applies the same trimming as encryptTDes: only a 24-byte result is cut to its first
            // 16 bytes.
            if (tempStr != null && tempStr.length == 24) {//重新返回长度为16的数组，去掉最后8个字节
                temp = new byte[16];
                System.arraycopy(tempStr, 0, temp, 0, 16);
            } else {
                temp = tempStr;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return temp;
    }

    /**
     * delete pin key
     *
     * @param index 00001-60000
     * @return
     * @throws Exception IllegalArgumentException
     */
    public boolean deleteKey(int index) throws Exception {
        validateMinNumber(index, "index", 1);
        validateMaxNumber(index, "index", 60000);
        // Removes the slot from the key set and then deletes its stored files; true is returned
        // whenever both calls complete without throwing.
        GlobalTransData.getInstance().removeKeySet(Integer.toString(index));
        KeyTools.deletePersistFiles(index, 22);
        return true;
    }


    /**
     * delete all pin key
     *
     * @return
     * @throws Exception
     */
    public boolean deleteAllKey() throws Exception {
        // Clears every recorded slot and deletes all persisted files of type 22 in one call; no
        // index check applies.
        GlobalTransData.getInstance().clearKeySet();
        KeyTools.deletePersistFiles(22);
        return true;
    }

    /**
     * Converts each recorded slot string back to an Integer. The order follows the set's iterator,
     * and an empty set yields an empty list.
     */
    public List<Integer> getKeyList() {
        Set<String> setString = GlobalTransData.getInstance().getKeySet();
        List<Integer> list = new ArrayList<Integer>();
        Iterator it = setString.iterator();
        while (it.hasNext()) {
            list.add(Integer.valueOf((String) it.next()));
        }
        return list;
    }
}
