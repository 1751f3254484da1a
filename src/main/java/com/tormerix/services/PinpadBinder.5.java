package com.tormerix.services;
import android.content.Intent;
import android.support.annotation.NonNull;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringUtils;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();


    /**
     * cnkey is a hex string, and its length must be a multiple of 16 characters (8 bytes). The
     * null check runs first so that length() is never called on null.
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
            // Failures while reporting the write result are ignored, so a key that has already
            // loaded still counts as success. The key is saved to storage only after the device
            // load succeeded.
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
     * The serial-number key must load before the MAC is computed, otherwise this throws. Any
     * failure inside the MAC computation is swallowed and null is returned instead.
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
            // mac holds ASCII hex characters, so turning it into a String keeps the text readable.
            return new String(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String encryptDataBySnKey(@NonNull String data) throws Exception {
        // This allocation is replaced straight away by the result of stringToBcd. The ciphertext
        // buffer is sized from the BCD data, so the output hex string has the same length as the
        // input. The return code from PedDes is only logged and never checked.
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

    private byte[] macSM4(String data) throws Exception {
        LogUtil.si(getClass(), "唯一标识计算数据 " + data);
        LogUtil.si(getClass(), "Unique identification of calculated data  " + data);
        return macSM4(data.getBytes());
    }

    /**
     * Compresses data into a 16-byte value by XOR, then runs it through two encryptions under the
     * serial-number key. For 20 input bytes, group is (20+15)/16 = 2, and the second block holds 4
     * data bytes followed by 12 zero bytes.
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

        // The 16-byte XOR result becomes 32 ASCII hex characters, so allBuff is 32 bytes long. The
        // first 16 of those bytes feed the first encryption and the last 16 feed the XOR that
        // follows.
        byte[] allBuff = PSAM.bytes2HexString(edate).getBytes();
        LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(allBuff));
        // The first 16 ASCII bytes are hex-encoded again into 32 hex digits. That gives 16 bytes
        // once converted to BCD for encryption.
        String data1 = PSAM.bytes2HexString(PSAM.subByte(allBuff, 0, 16));
        LogUtil.si(getClass(), "TM3:" + data1);
        String das = encryptDataBySnKey(data1);
        LogUtil.si(getClass(), "TM4--das:" + das);
        byte[] das1 = PSAM.hexString2Bytes(das);
        LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(das1));

        // The first ciphertext is chained into the second half of the ASCII buffer, in the same
        // way as a CBC step.
        byte[] xor = PSAM.XOR(das1, PSAM.subByte(allBuff, 16, 32));

        String sss = PSAM.bytes2HexString(xor);
        String ssss = encryptDataBySnKey(sss);
        LogUtil.si(getClass(), "TM5:" + ssss);
        byte[] macbyte = null;
        // Only the first 8 ASCII characters of the final hex ciphertext are kept. The result is
        // therefore 8 printable bytes, not 8 raw ciphertext bytes.
        macbyte = PSAM.subByte(ssss.getBytes(), 0, 8);
        return macbyte;
    }

    /**
     * Area 0 returns false before the range check runs. If the key is already present for this
     * area, the method returns true without loading it again.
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
        // The key value is masked in the log; only whether it is null is shown.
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

        // A stored TMK is either a plain hex key or has the form "havetlk&key[&kcv]". The prefixed
        // form is loaded under the TLK, so the TLK is loaded first.
        String TMK = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
        LogUtil.see(getClass(), area + "区域TMK = " + (TMK == null ? "null" : "****"));
        LogUtil.see(getClass(), area + "Regional TMK = " + (TMK == null ? "null" : "****"));
        if (TMK != null) {
            if (TMK.startsWith("havetlk")) {
                // This result is overwritten by the TMK load below. A TLK that fails to load does
                // not stop the attempt.
                succ = LoadTlkOfArea(area);
                String[] tmklist = TMK.split("&");
                LogUtil.see(getClass(), "tmklist.length = " + tmklist.length);
                LogUtil.see(getClass(), "tmklist.toString = " + tmklist.toString());


                // Stored values of 80 characters or more are tried first as a TR-31 block. The
                // check uses the length of the whole stored string. If the TR-31 load returns
                // non-zero, the code falls through to the split-based load.
                if (TMK.length() >= 80) {
                    ret = loadTR31Key(2, 61, 62, tmklist[1]);
                    if (ret == 0) {
                        setAreaIndex(area, mkid, 2);
                        return true;
                    }
                }

                // Three parts carry a check value, which is passed with the flag set to 1. Two
                // parts carry the key only. Any other count fails.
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
 * This path differs from LoadTmkOfArea in four ways. It has no special case for area 0, it does
 * not check for an existing key, it does not try TR-31, and it does not call setAreaIndex.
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


private boolean LoadTakOfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    if (area == 0) {
        return succ;
    }


    succ = getPedKeyExist(area, mkid, 4);
    if (succ) {
        return true;
    }

    // The TMK must be present before the TAK can be loaded under it. If the TMK fails, an
    // exception is thrown rather than false being returned.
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
    // Here too only the second LoadKey result is checked.
    boolean ret = LoadKey(2, 62, 5, 57, keyblock.length, keyblock, 0, new byte[5]);
    ret = LoadKey(2, 62, 4, 60, keyblock.length, keyblock, 0, new byte[5]);
    LogUtil.see(getClass(), "ret = " + ret);
    if (ret) {
        setAreaIndex(area, mkid, 4);
        return true;
    }
    return false;
}


private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    byte[] keyblock = null;

    succ = LoadTmkSM4OfArea(area, mkid);
    if (!succ) {
        throw new Exception("Failed to load TMK");
    }

    String TAK = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
    keyblock = BCDHelper.stringToBcd(TAK, TAK.length());
    // Only the second write decides the result. setAreaIndex is not called on this path.
    succ = LoadKeySM4(2, 62, 5, 57, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKeySM4(2, 62, 4, 60, keyblock.length, keyblock, 0, new byte[5]);

    if (succ) {
        return true;
    }
    return false;
}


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
        // The EMV core is told that the online PIN failed before the exception is thrown, so a
        // pending PIN entry does not hang waiting.
        PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
        throw new Exception("Failed to load TMK");
    }

    String TPK = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);

    if (StringUtils.isEmpty(TPK)) {
        return false;
    }

    if (TPK.length() >= 80) {
        int ret = loadTR31Key(2, 62, 63, TPK);
        // The first TR-31 result is overwritten, so only the second slot's load decides success.
        ret = loadTR31Key(2, 62, 58, TPK);
        if(ret==0)
        {
            setAreaIndex(area, mkid, 3);
            return true;
        }
    }
    byte[] keyblock = BCDHelper.stringToBcd(TPK, TPK.length());
    // The key goes to two slots, and only the second result counts.
    succ = LoadKey(2, 62, 5, 58, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKey(2, 62, 3, 63, keyblock.length, keyblock, 0, new byte[5]);
    if (succ) {
        setAreaIndex(area, mkid, 3);
        return true;
    }
    return false;
}

private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    byte[] keyblock = null;

    succ = LoadTmkSM4OfArea(area, mkid);
    if (!succ) {
        throw new Exception("Failed to load TMK");
    }

    String TPK = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
    keyblock = BCDHelper.stringToBcd(TPK, TPK.length());
    // As in the TAK path, the first write's result is overwritten.
    succ = LoadKeySM4(2, 62, 5, 58, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKeySM4(2, 62, 3, 63, keyblock.length, keyblock, 0, new byte[5]);

    if (succ) {
        return true;
    }
    return false;
}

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
        // Again, only the second slot's result is kept.
        int ret = loadTR31Key(2, 62, 56, TEK);
        ret = loadTR31Key(2, 62, 59, TEK);
        if (ret == 0) {
            setAreaIndex(area, mkid, 6);
            return true;
        }
    }
    byte[] keyblock = BCDHelper.stringToBcd(TEK, TEK.length());
    // Only the second LoadKey result decides whether the index is recorded.
    succ = LoadKey(2, 62, 5, 56, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKey(2, 62, 6, 59, keyblock.length, keyblock, 0, new byte[5]);
    if (succ) {
        setAreaIndex(area, mkid, 6);
        return true;
    }
    return false;
}

private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception {
    boolean succ = false;
    byte[] keyblock = null;

    succ = LoadTmkSM4OfArea(area, mkid);
    if (!succ) {
        throw new Exception("Failed to load TMK");
    }

    String TEK = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
    keyblock = BCDHelper.stringToBcd(TEK, TEK.length());
    // Only the second write's result is returned.
    succ = LoadKeySM4(2, 62, 5, 56, keyblock.length, keyblock, 0, new byte[5]);
    succ = LoadKeySM4(2, 62, 6, 59, keyblock.length, keyblock, 0, new byte[5]);
    if (succ) {
        return true;
    }
    return false;
}

/**
 * Writes the TLK to the device first. The index, the saved key, the upload file and the backup
 * broadcast are updated only if the write returns 0.
 */
private boolean loadTlk(int index, @NonNull String key) throws Exception {
    int ret = 0;
    // A null key returns false before validateNull, so validateNull never sees null here.
    if (key == null) {
        return false;
    }
    this.validateNull(key, "key");

    byte[] keyblock = BCDHelper.stringToBcd(key, key.length());

    ret = spdev.PedWriteTMK(keyblock, 61, keyblock.length);
    if (ret != 0) {
        LogUtil.si(getClass(), "载入主密钥失败 " + ret);
        LogUtil.si(getClass(), "Failed to load the main key " + ret);
        // Reporting the write result is best effort. Its exceptions are ignored so the original
        // outcome is returned unchanged.
        try {
            mPosSecManager.SysSetWriteKeyResult(2);
        } catch (Exception e) {
        }
        return false;
    }
    setAreaIndex(index, 0, 1);
    KeyTools.SaveKey(index, 1, key);
    try {
        mPosSecManager.SysSetWriteKeyResult(0);
    } catch (Exception e) {
    }

    // The last argument is 1 here and 2 in loadTlkSM4. That is the only difference between the two
    // upload records.
    KeyTools.SaveUploadKeyFile(3, 1, index, 0, key, 1);

    // The backup broadcast is sent only after the key has been saved locally.
    sTlk();
    return true;
}

/**
 * Same sequence as loadTlk, but the write uses the SM4 call. No area index is recorded here.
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
    KeyTools.SaveKey(index, 1, key);
    try {
        mPosSecManager.SysSetWriteKeyResult(0);
    } catch (Exception e) {
    }

    KeyTools.SaveUploadKeyFile(3, 1, index, 0, key, 2);

    sTlk();
    return true;
}

/**
 * Broadcasts an intent so a listener can back up and upload the TLK. No result is awaited.
 */
private void sTlk() {
    LogUtil.si(getClass(), "sTlk");
    Intent btlk = new Intent("com.pos.action.instrance.backup.upload.tlk");
    androidContext.sendBroadcast(btlk);
}
}
