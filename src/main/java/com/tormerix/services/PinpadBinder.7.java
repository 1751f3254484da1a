package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

/**
 * Bridge from JavaScript to the PIN pad. Each call validates the area and key index, checks
 * ownership, loads the needed key and then runs the device operation.
 */
public class PinpadBinder extends BaseService {

    /**
     * Shared device handle for decrypt and MAC calls. The track encryption methods create their
     * own SpFunctions instead.
     */
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    /**
     * @functional 根据区号解密数据
     * @param
     * area 1-60
     * mkid 1-1000
     * keyType 2:tdk，3：mak
     */
    @JavascriptInterface
    public String decryptDataSM4ByArea(int area,int mkid,int keyType,@NonNull String data)
            throws Exception {
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        // The ownership check runs before keyType is examined, so an unknown keyType may be
        // rejected here rather than by the switch default.
        if (!OwnerPermission(area,mkid,keyType)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        // The array returned by stringToBcd replaces the one allocated above. For 5 hex chars the
        // allocation would be 5/2 + 5%2 = 3 bytes.
        bcdData = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        // The output buffer is the same size as the input, so the result has as many bytes as the
        // BCD data.
        byte[] enCodeTrack = new byte[bcdData.length];
        switch (keyType) {
            case 1:
                // Key type 1 is never accepted for decryption. Only types 2 and 3 reach the
                // device.
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekSM4OfArea(area, mkid))
                    throw new Exception("Failed to load tek");
                spdev.PedDes(56,bcdData.length,bcdData,enCodeTrack,0);
                break;
            case 3:
                if (!LoadTakSM4OfArea(area, mkid))
                    throw new Exception("Failed to load tak");
                spdev.PedDes(57,bcdData.length,bcdData,enCodeTrack,0);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(), "解密后的数据:"+new String(enCodeTrack));
        LogUtil.si(getClass(), "Decryption data:"+ new String(enCodeTrack));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        // The result comes back as a hex string of the decrypted bytes, not as the text logged
        // above.
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * @functional 根据区号计算MAC
     * @param
     * area 1-60
     * mkid 1-1000
     * mode 0-4
     */
    @JavascriptInterface
    public String calcMACByArea(int area,int mkid, @NonNull String data, int mode) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        // Only modes 0 to 4 pass. Mode 3 takes its own path and mode 4 is handled as mode 3 below.
        if(mode!=0&&mode!=1&&mode!=2&&mode!=3&&mode!=4){
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        }
        // Permission is checked with key type 4, whatever the mode.
        if (!OwnerPermission(area,mkid, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTakOfArea(area, mkid))
            throw new Exception("Failed to load TAK");
        // Mode 3 uses the mac helper instead of PedGetMac. Any failure there returns null instead
        // of throwing, unlike the checks above.
        if (mode == 3) {
            try {
                byte[] mac = mac(data, 57);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (mode == 4) {
            // From here on mode 4 reaches PedGetMac as 3. Mode 3 itself never gets this far.
            mode = 3;
        }

        // The device writes up to 16 bytes, but only the first 8 are returned as the MAC.
        byte[] out_tmp = new byte[16];
        byte[] out = new byte[8];

        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        byte[] assicData = data.toString().getBytes();
        // Data is converted from ASCII hex to BCD. The result array is the one passed on; the
        // allocation above is replaced.
        bcdData = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
        spdev.PedGetMac(60, bcdData.length, bcdData, out_tmp, mode);
        System.arraycopy(out_tmp, 0, out, 0, 8);
        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
        return BCDHelper.bcdToString(out, 0, out.length);
    }

    /**
     * @functional 根据区号计算SM4 MAC
     * @param
     * area 1-60
     * mkid 1-1000
     * mode 0-4
     */
    @JavascriptInterface
    public String calcMACSM4ByArea(int area,int mkid, @NonNull String data, int mode) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if(mode!=0&&mode!=1&&mode!=2&&mode!=3&&mode!=4){
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        }
        if (!OwnerPermission(area,mkid, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTakSM4OfArea(area, mkid))
            throw new Exception("Failed to load TAK");
        // Same mode handling as calcMACByArea, but mode 3 goes through macSM4 and a failure
        // returns null.
        if (mode == 3) {
            try {
                byte[] mac = macSM4(data, 57);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if (mode == 4) {
            mode = 3;
        }

        // Only the first 8 of the 16 output bytes are kept.
        byte[] out_tmp = new byte[16];
        byte[] out = new byte[8];

        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        byte[] assicData = data.toString().getBytes();
        bcdData = BCDASCII.fromASCIIToBCD(assicData, 0, assicData.length, false);
        spdev.PedGetMac(60, bcdData.length, bcdData, out_tmp, mode);
        System.arraycopy(out_tmp, 0, out, 0, 8);
        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(out, out.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(out, out.length));
        return BCDHelper.bcdToString(out, 0, out.length);
    }

    /**
     * @functional 根据区号加密磁道数据
     * @param
     * area 1-60
     * mkid 1-1000
     */
    @JavascriptInterface
    public String encryptMagTrackByArea(int area,int mkid, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if (!OwnerPermission(area,mkid, 6)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTekOfArea(area, mkid))
            throw new Exception("Failed to load TEK");
        LogUtil.si(getClass(), "TrackValue = " + new String(data));
        SpFunctions spDev = new SpFunctions();

        // 1.=替换为D
        data = data.replace('=', 'D');
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData" + data);
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D " +data);
        // 2.加长度以后的数据srcData
        int len = data.length();
        // Data longer than 50 chars gets a 4-digit zero-padded length prefix. Shorter data gets
        // its plain decimal length, 1 or 2 digits. Example: 60 chars gives "0060" + data, 64 chars
        // in total.
        if (len > 50) {
            String data1 = AppUtil.fillZeroLeft(new StringBuilder(String.valueOf(len)).toString(), 4);
            data = data1 + data;
        } else {
            data = len + data;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "加长度以后的数据srcData" + data);
        LogUtil.si(getClass(), "Add length to the data srcData " + data);
        // 3.补0以后的数据srcData
        String zero = "0000000000000000";
        // Pads with '0' to a multiple of 16 hex chars, which is 8 bytes. Example: 37 chars of data
        // plus the prefix "37" gives 39, so 9 zeros are added for 48 chars, or 24 bytes.
        len = data.length();
        // When the length is already a multiple of 16, nothing is appended.
        if (len % 16 != 0) {
            len = 16 - (len % 16);
            data += zero.substring(0, len);
        }
        LogUtil.si(getClass(), "补0以后的数据srcData" + data);
        LogUtil.si(getClass(), "Data srcData after 0 " + data);
        // 4.bcd格式要做加密的数据
        data.getBytes();

        byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];
        bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        len = bcdData.length;
        byte[] enCodeTrack = new byte[bcdData.length];
        // The length passed is the BCD byte count, always a multiple of 8 after the padding.
        spDev.PedDes(56, len, bcdData, enCodeTrack, 1);
        LogUtil.si(getClass(), "磁道加密后的数据:"+new String(enCodeTrack));
        LogUtil.si(getClass(), "Data after the magnetic track is encrypted:"+new String(enCodeTrack));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(enCodeTrack, enCodeTrack.length));
        // Returns the encrypted bytes as a hex string, the same length as bcdData.
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * @functional 根据区号用SM4加密磁道数据
     * @param
     * area 1-60
     * mkid 1-1000
     */
    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int area,int mkid, @NonNull String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if (!OwnerPermission(area,mkid, 6)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTekSM4OfArea(area, mkid))
            throw new Exception("Failed to load TEK");
        LogUtil.si(getClass(), "TrackValue = " + new String(data));
        SpFunctions spDev = new SpFunctions();

        // 1.=替换为D
        data = data.replace('=', 'D');
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData" + data);
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D" +data);
        // 2.补0以后的数据srcData
        int len = data.length();
        // An odd digit count gets one trailing '0' so the BCD conversion yields whole bytes. len
        // keeps counting hex digits.
        if (len % 2 != 0) {
            data += "0";
            len = len+1;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "补0以后的数据srcData" + data);
        LogUtil.si(getClass(), "Data srcData after 0" + data);
        // 3.bcd格式要做加密的数据
        byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

        byte[] enctrack = new byte[16];
        // The block starts as all 0xFF, so bytes not overwritten below stay 0xFF.
        BCDHelper.memset(enctrack, (byte) 0xFF, 16);
        // The last BCD byte is always left out. With 17 or more bytes, the 16 bytes just before it
        // are used. Example: 40 digits make 20 bytes, and bytes 3 to 18 are copied.
        if (bcdData.length >= 17) {
            System.arraycopy(bcdData, bcdData.length - 17, enctrack, 0, 16);
        } else {
            // With fewer than 17 bytes, everything but the last byte is copied to the front.
            // Example: 10 bytes copy 9, and the remaining 7 stay 0xFF.
            System.arraycopy(bcdData, 0, enctrack, 0, bcdData.length - 1);
        }
        byte[] enCodeTrack = new byte[16];
        LogUtil.si(getClass(), "enctrack " + BCDHelper.bcdToString(enctrack, 0, enctrack.length));
        spDev.PedDes(56, len, enctrack, enCodeTrack, 1);
        LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length));
        // The output is always 16 bytes, giving 32 hex chars, whatever the track length.
        return BCDHelper.bcdToString(enCodeTrack, 0, enCodeTrack.length);
    }

    /**
     * @functional 获取保护密钥kcv信息
     * @return 返回kcv,失败返回null
     */
    @JavascriptInterface
    public String getProtectKeyKcvStringByArea(int area) {
        // Every KCV query here uses the same 9-byte descriptor with only the first byte set.
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        // ret stays -1 if loading or the query throws. The exception is only printed and the
        // method returns null.
        int ret = -1;
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(2, 0x3d, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            // The string form uses posByteArray.len. The byte forms below return the whole buffer
            // as it is.
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getProtectKeyKcvBytesByArea(int area) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(2, 0x3d, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            // Returns the buffer without trimming it to posByteArray.len, and null when the query
            // failed.
            kcv = posByteArray.buffer;
        }
        return kcv;
    }

    /**
     * @functional 获取TMK kcv
     * return 失败返回null
     */
    @JavascriptInterface
    public String getMainKeyKcvStringByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            // A load failure is not checked here. Only the PedGetKcv result decides between a KCV
            // and null.
            LoadTmkOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(2, 0x3e, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getMainKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTmkOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(2, 0x3e, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }

    /**
     * @functional 获取MAK kcv
     * return 失败返回null
     */
    @JavascriptInterface
    public String getMacKeyKcvStringByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            // Loads the TAK of the area before asking for its KCV. Exceptions from either step end
            // in null.
            LoadTakOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(4, 0x3c, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getMacKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTakOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(4, 0x3c, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }


    /**
     * @functional 获取PIN KEY kcv
     * return 失败返回null
     */
    @JavascriptInterface
    public String getPinKeyKcvStringByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            // Loads the TPK of the area before the query, with the same null-on-failure rule.
            LoadTpkOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(3, 0x3f, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getPinKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTpkOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(3, 0x3f, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }


    /**
     * @functional 获取TDK KCV信息
     * return 失败返回null
     */

    @JavascriptInterface
    public String getTDKeyKcvStringByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        String kcv = null;
        int ret = -1;
        try {
            // Loads the TEK of the area, which the TDK KCV query then reads.
            LoadTekOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(6, 0x3b, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = BCDHelper.bcdToString(posByteArray.buffer, 0, posByteArray.len);
        }
        return kcv;
    }

    @JavascriptInterface
    public byte[] getTDKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            LoadTekOfArea(area, tmkid);
            ret = mPosSecManager.PedGetKcv(6, 0x3b, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }
        return kcv;
    }

    /**
     * @functional 获取TDESKEY KCV信息
     * return 失败返回null
     */
    public String getTDESKeyKcvStringByArea(int area, int tmkid) {
        // Null from the byte form is passed on as null instead of being converted.
        byte[] temp = getTDESKeyKcvBytesByArea(area, tmkid);
        if (temp == null){
            return null;
        }
        return BCDHelper.bcdToString(temp, 0, temp.length);
    }

    public byte[] getTDESKeyKcvBytesByArea(int area, int tmkid) {
        byte[] instr = new byte[9];
        instr[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0, instr);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret = -1;
        try {
            // Returns null at once if the key cannot be loaded, unlike the other KCV readers,
            // which still query.
            if (!LoadTdkOfAreaWithoutEnc(area, tmkid))
                return null;
            ret = mPosSecManager.PedGetKcv(5, 0x37, pedKcvInfo, posByteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            kcv = posByteArray.buffer;
        }else {
            return null;
        }
        return kcv;
    }

    /**
     * @functional 获取IPEK KCV
     * return 失败返回null
     */
    public String getDukptIpekKcvStringByArea(int tmkid) {
        // Converts the byte form to hex and passes null through unchanged.
        byte[] temp = getDukptIpekKcvBytesByArea(tmkid);
        if (temp == null) return null;
        else return BCDHelper.bcdToString(temp, 0, temp.length);
    }
}
