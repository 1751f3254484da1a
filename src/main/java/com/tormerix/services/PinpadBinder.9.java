package com.tormerix.services;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.FileOperate;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.io.File;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * PINPAD 安全管理
 */
public class PinpadBinder extends BaseService {
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private PinEventListener pinEventListener = new PinEventListener();
    private boolean beep = true;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;
    private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";

    /**
     * 加载加密tik
     *
     * @param grpid DUKPT密钥组
     * @param tik   DUKPT密钥(8或16字节),加密传输
     * @param ksn   KSN
     * @param kcv   KCV(或null[不做KCV校验])
     * @return true, false
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int grpid, @NonNull byte[] tik, @NonNull byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(getClass(),"loadDukptEncTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }

        LogUtil.si(getClass(),"loadDukptEncTIK length:"+ tik.length);

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];

        int ret = -1;
        if (kcv == null) {
            LogUtil.si(getClass(),"不校验kcv");
            LogUtil.si(getClass(),"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        } else {
            LogUtil.si(getClass(),"校验kcv");
            LogUtil.si(getClass(),"Check KCV");
            kcvInfo.checkMode = 1;
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        }
        if (ret == 0){
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21,
                    "havetlk&".concat(BCDHelper.bcdToString(tik, 0, tik.length)).concat("&").concat(BCDHelper.bcdToString(ksn, 0, ksn.length)));
        }else {
            return false;
        }
    }

    /**
     * 加载明文tik
     *
     * @param grpid DUKPT密钥组(1-40)
     * @param tik   DUKPT密钥,HEX字符串格式
     * @param ksn   KSN,HEX字符串格式
     * @param kcv   KCV(或null[不做KCV校验])
     * @return true, false
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public boolean loadDukptTIK(int grpid, @NonNull String tik, @NonNull String ksn, String kcv) throws Exception {

        LogUtil.si(getClass(),"loadDukptTIK");

        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);


        byte[] tikvalue = BCDHelper.stringToBcd(tik, tik.length());
        if (tikvalue.length != 8 && tikvalue.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }

        byte[] ksnvalue = BCDHelper.stringToBcd(ksn, ksn.length());

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];

        int ret = -1;
        if (kcv == null) {
            LogUtil.si(getClass(),"不校验kcv");
            LogUtil.si(getClass(),"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        } else {
            LogUtil.si(getClass(),"校验kcv");
            LogUtil.si(getClass(),"Check KCV");
            kcvInfo.checkMode = 1;
            byte[] kcvvalue = BCDHelper.stringToBcd(kcv, kcv.length());
            kcvInfo.checkBuf = new byte[kcvvalue.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcvvalue.length;
            System.arraycopy(kcvvalue, 0, kcvInfo.checkBuf, 1, kcvvalue.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        }
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 加载明文tik
     *
     * @param grpid DUKPT密钥组(1-40)
     * @param tik   DUKPT密钥(8或16字节)
     * @param ksn   KSN
     * @param kcv   KCV(或null[不做KCV校验])
     * @return true, false
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public boolean loadDukptTIK(final int grpid, @NonNull final byte[] tik, @NonNull final byte[] ksn, final byte[] kcv) throws Exception {
        LogUtil.si(getClass(),"loadDukptTIK");

        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];

        int ret = -1;
        if (kcv == null) {
            LogUtil.si(getClass(),"不校验kcv");
            LogUtil.si(getClass(),"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        } else {
            LogUtil.si(getClass(),"校验kcv");
            LogUtil.si(getClass(),"Check KCV");
            kcvInfo.checkMode = 1;
            kcvInfo.checkBuf = new byte[kcv.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, kcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, kcvInfo);
            LogUtil.si(getClass(),"ret = " + ret);
        }

        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21,
                    BCDHelper.bcdToString(tik, 0, tik.length).concat("&").concat(BCDHelper.bcdToString(ksn, 0, ksn.length)));
        } else {
            return false;
        }

    }

    /**
     * 加载BDK
     *
     * @param grpid DUKPT密钥组(1-40)
     * @param tik   BDK(16或24字节)
     * @param ksn   KSN(至少8字节,前8字节用于生成IPEK)
     * @return true,false
     * @throws Exception 参数错误会抛出异常
     */
    public boolean loadDukptTIKByBDK(int grpid, @NonNull byte[] tik, @NonNull byte[] ksn) throws Exception {

        LogUtil.si(getClass(),"loadDukptTIKByBDK byte[]");

        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);

        if (tik.length != 16 && tik.length != 24) {
            throw new Exception("tikvalue length error，must be 16 or 24");
        }

        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];

        int ret = -1;

        byte[] ipek = DukptBDK2IPEK(tik, ksn);
        if (ipek == null) {
            return false;
        }
        LogUtil.si(getClass(),"ipek length:"+ ipek.length);
        LogUtil.si(getClass(),"Don't check KCV");
        ret = mPosSecManager.PedWriteTIK(grpid, 0, ipek.length, ipek, ksn, kcvInfo);
        LogUtil.si(getClass(),"ret = " + ret);

        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 24, grpid), 24, BCDHelper.bcdToString(tik, 0, tik.length));
        } else {
            return false;
        }

    }

    /**
     * 加载BDK
     *
     * @param grpid DUKPT密钥组
     * @param tik   BDK, HEX字符串格式
     * @param ksn   KSN, HEX字符串格式
     * @return true,false
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public boolean loadDukptTIKByBDK(int grpid, @NonNull String tik, @NonNull String ksn) throws Exception {

        LogUtil.si(getClass(),"loadDukptTIKByBDK");

        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        return loadDukptTIKByBDK(grpid, BCDHelper.StrToBCD(tik), BCDHelper.StrToBCD(ksn));
    }


    /**
     * BDK 生成 IPEK
     *
     * @param tik BDK
     * @param ksn KSN
     * @return 16字节IPEK, 失败返回null
     * @throws Exception KSN长度错误会抛出异常
     */
    private byte[] DukptBDK2IPEK(@NonNull byte[] tik, @NonNull byte[] ksn) throws Exception {

        byte[] keyMask = BCDHelper.StrToBCD("C0C0C0C000000000C0C0C0C000000000C0C0C0C000000000");
        byte[] ksnMask = BCDHelper.StrToBCD("FFFFFFFFFFFFFFE0");
        byte[] ivBytes = BCDHelper.StrToBCD("0000000000000000");
        PosByteArray ipek1 = new PosByteArray();
        PosByteArray ipek2 = new PosByteArray();
        byte[] outData = new byte[16];
        int ret = -1;

        if (ksn.length < 8) {
            throw new Exception("ksn length error，must > 8");
        }

        byte[] tempKsn = new byte[16];
        for (int i = 0; i < 8; i++) {
            tempKsn[i] = (byte) (ksnMask[i] & ksn[i]);
        }

        LogUtil.si(getClass(),"tempKsn:"+ BCDHelper.bcdToString(tempKsn, 0, tempKsn.length));

        byte[] tempBdk = new byte[tik.length];
        for (int i = 0; i < tik.length; i++) {
            tempBdk[i] = (byte) (tik[i] ^ keyMask[i]);
        }

        LogUtil.si(getClass(),"tempBdk length:"+ tempBdk.length);

        ret = mPosSecManager.PedCalcDesEx(3, tik, tempKsn, ivBytes, ipek1);
        LogUtil.si(getClass(),"ret:"+ret);

        if (ret != 0) {
            return null;
        }
        LogUtil.si(getClass(),"ipek1 length:"+ ipek1.len);

        mPosSecManager.PedCalcDesEx(3, tempBdk, tempKsn, ivBytes, ipek2);
        LogUtil.si(getClass(),"ret:"+ret);
        if (ret != 0) {
            return null;
        }
        LogUtil.si(getClass(),"ipek2 length:"+ ipek2.len);

        if (ipek2.len >= 8 && ipek1.len >= 8) {
            System.arraycopy(ipek1.buffer, 0, outData, 0, 8);
            System.arraycopy(ipek2.buffer, 0, outData, 8, 8);
        } else {
            return null;
        }

        LogUtil.si(getClass(),"outData length:"+ outData.length);

        return outData;
    }


    /**
     * 联机密码输入(DUKPT)
     *
     * @param grpid      DUKPT 密钥组
     * @param fmt        pin格式
     * @param timeout    密码超时 单位:s
     * @param panBlock   卡号PAN (可为空)
     * @param lenLimit   允许的PIN长度
     * @throws Exception 参数错误会抛出异常
     */
    @JavascriptInterface
    public void inputOnlinePinDukpt(int grpid, int fmt, int timeout, @NonNull String panBlock, @NonNull byte[] lenLimit) throws Exception {

        LogUtil.si(getClass(),"进入inputOnlinePinDukpt");
        LogUtil.si(getClass(),"grpid "+grpid);
        LogUtil.si(getClass(),"fmt "+fmt);
        LogUtil.si(getClass(),"timeout "+timeout);
        LogUtil.si(getClass(),"panBlock "+panBlock);

        validateNull(lenLimit, "lenLimit");
        ListenerLock = false;
        isDukptKey = true;
        LogUtil.si(getClass(),"lenLimit "+ BCDHelper.bcdToString(lenLimit, 0, lenLimit.length));
        mPosSecManager.registerListener(pinEventListener);
        String limits = "";
        for (int i = 0; i < lenLimit.length; i++) {
            limits += lenLimit[i];
            if (i < lenLimit.length - 1) {
                limits += ',';
            }
        }

        String tpan;
        String pan;

        tpan = panBlock;

        if (tpan == null) {
            pan = "0000000000000000";
        } else {
            if (tpan.length() >= 13) {
                pan = tpan;
            } else {
                // 左补0至16位
                String fmts = String.format("%%0%dd", 16 - tpan.length());
                String val = String.format(fmts, 0);
                pan = val + tpan;
            }
        }

        String pan1 = pan.substring(pan.length()-13, pan.length()-1);

        int idx = 0;
        byte[] pPan = new byte[24];
        int leftlen = 16 - pan1.length();

        for (idx = 0; idx < leftlen; idx++) {
            pan1 = "0".concat(pan1);
        }

        byte[] ptmp = pan1.getBytes();

        System.arraycopy(ptmp, 0, pPan, 0, 16);

        idx = 16;
        byte[] pFmtdata = new byte[8];

        System.arraycopy(pFmtdata, 0, pPan, 16, 8);

        int iRet = mPosSecManager.PedGetPinBlock(2, grpid, fmt, 1000 * timeout, pPan, limits);

        LogUtil.si(getClass(),"PedGetPinBlock iRet = " + iRet);
    }


    /**
     * MAC 计算
     *
     * @param grpid   DUKPT 密钥组
     * @param mode    MAC 模式
     * @param data    源数据
     * @param mac     MAC数据输出
     * @param ksn     KSN数据输出
     * @return 错误码
     */
    @JavascriptInterface
    public int calMacForDukpt(int grpid, int mode, byte[] data, PosByteArray mac, PosByteArray ksn) {
        LogUtil.si(getClass(),"进入calMacForDukpt:"+ BCDHelper.bcdToString(data, 0, data.length));
        return mPosSecManager.PedGetMacDukpt(grpid, mode, data, mac, ksn);
    }


    /**
     * DES 计算
     *
     * @param grpid     DUKPT 密钥组
     * @param keyType   密钥类型
     * @param initVector   初始向量(null时为全0)
     * @param mode      模式
     * @param data      源数据
     * @param rspBuf    DES数据输出
     * @param rspKsn    KSN数据输出
     * @return 错误码
     */
    @JavascriptInterface
    public int calDesForDukpt(int grpid, int keyType,byte[] initVector, int mode, @NonNull byte[] data, PosByteArray rspBuf,PosByteArray rspKsn) {
        LogUtil.si(getClass(),"进入calDesForDukpt:"+ BCDHelper.bcdToString(data, 0, data.length));
        if (initVector==null){
            initVector=new byte[16];
        }
        return mPosSecManager.PedDukptDes(grpid, keyType,initVector, mode, data, rspKsn, rspBuf);
    }

    /**
     * KSN 获取, 下次交易时使用
     *
     * @param grpid   DUKPT密钥组
     * @param rspKsn  KSN
     * @return 错误码
     */
    @JavascriptInterface
    public int getKsnForNextTime(int grpid,PosByteArray rspKsn) {
        LogUtil.si(getClass(),"进入getKsnForNextTime");
        return mPosSecManager.PedGetDukptKsn(grpid,rspKsn);
    }


    /**
     * KSN 加1
     * @param grpid DUKPT密钥组
     *
     * @return 错误码
     */
    @JavascriptInterface
    public int IncreaseKsn(int grpid) {
        LogUtil.si(getClass(),"进入IncreaseKsn");
        return mPosSecManager.PedDukptIncreaseKsn(grpid);
    }

    /**
     * SetPinpadBeep
     *
     * @param beep
     */
    @JavascriptInterface
    public void setPinpadBeep(boolean beep) {
        this.beep = beep;
    }

    /**
     * @param fileName 文件名 存在assets内    路径:/sdcard/pinpadService/raw/
     * @throws IOException
     */
    @JavascriptInterface
    public void setPinpadClickBeepAssert(@NonNull String fileName) throws IOException {
        FileOperate.copyFileToSD(androidContext, fileName, "/sdcard/pinpadService/raw/", "beep.wav");
        LogUtil.si(getClass(),"Click文件是否存在" + new File("/sdcard/pinpadService/raw/beep.wav").exists());
        LogUtil.si(getClass(),"Is it The Click file exists " + new File("/sdcard/pinpadService/raw/beep.wav").exists());
    }

    /**
     * @param fileName 文件名 存在assets内
     * @throws IOException
     */
    @JavascriptInterface
    public void setPinpadVoiceAssert(@NonNull String fileName) throws IOException {
        FileOperate.copyFileToSD(androidContext, fileName, "/sdcard/pinpadService/raw/", "voice.wav");
        LogUtil.si(getClass(),"Click文件是否存在" + new File("/sdcard/pinpadService/raw/voice.wav").exists());
        LogUtil.si(getClass(),"Is it The Click file exists " + new File("/sdcard/pinpadService/raw/voice.wav").exists());
    }

    /**
     * @param index RSA密钥索引
     * @throws Exception
     */
    @JavascriptInterface
    public void GenerateRsaKeyPair(int index) throws Exception {
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);

        /**
         * 该类用于生成公私钥对，基于RSA算法生成对象。
         */
        //通过调用getInstance初始化加密类型 KeyPairGenerator：用于生成公钥和私钥对的密钥生成器。
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");

        //SecureRandom：提供加密的强随机数生成器 (RNG)。
        SecureRandom secureRandom;
        secureRandom = new SecureRandom();
        //设置密钥长度及随机数源
        keyPairGenerator.initialize(2048, secureRandom);
        //密钥对生成
        KeyPair keyPair = keyPairGenerator.genKeyPair();

        //生成公钥
        byte[] publicKey = keyPair.getPublic().getEncoded();
        //生成私钥
        byte[] privateKey = keyPair.getPrivate().getEncoded();

        LogUtil.si(getClass(),"rsa publickey format:" + keyPair.getPublic().getFormat() + " alg:" + keyPair.getPublic().getAlgorithm());
        LogUtil.si(getClass(),"rsa privatekey format:" + keyPair.getPrivate().getFormat() + " alg:" + keyPair.getPrivate().getAlgorithm());

        LogUtil.si(getClass(),"generate rsa publickey:" + (BCDHelper.bcdToString(publicKey, 0, publicKey.length)));

        KeyTools.SaveKey(index, 18, privateKey);
        KeyTools.SaveKey(index, 17, publicKey);

    }

    /**
     * @param index RSA密钥索引 0-20
     * @throws Exception
     */
    @JavascriptInterface
    public void removeRSAKey(int index) throws Exception {
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);

        KeyTools.DeleteKey(index, 18);
        KeyTools.DeleteKey(index, 17);
    }

    /**
     * @param certIndex  存储证书索引
     * @param certData   证书数据
     * @return true, false
     * @throws Exception
     */
    @JavascriptInterface
    public boolean storeCertificate(int certIndex, @NonNull byte[] certData) throws Exception {
        validateMinNumber(certIndex, "certIndex", 0);
        validateMaxNumber(certIndex, "certIndex", 20);
        validateNull(certData, "certData");

        return KeyTools.SaveKey(certIndex, 19, certData);
    }

    /**
     * @param certIndex 输入存储证书索引
     * @return byte[] certData
     * @throws Exception
     */
    @JavascriptInterface
    public byte[] getCertificate(int certIndex) throws Exception {
        validateMinNumber(certIndex, "certIndex", 0);
        validateMaxNumber(certIndex, "certIndex", 20);

        return KeyTools.GetKeyBytes(certIndex, 19);
    }


    /**
     * @param index RSA密钥索引
     * @return 公钥数据, 失败返回null
     */
    @JavascriptInterface
    public byte[] getRsaPublicKey(int index) {
        try {
            validateMinNumber(index, "rsa index", 0);
            validateMaxNumber(index, "rsa index", 20);
            return KeyTools.GetKeyBytes(index, 17);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 转换为公钥
     *
     * @param keyBytes X509编码的公钥数据
     * @return 公钥, 失败返回null
     */
    private PublicKey getPublicKey(@NonNull byte[] keyBytes) {

        PublicKey publicKey = null;
        //通过X509编码的Key指令获得公钥对象
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(x509KeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * 转换为私钥
     *
     * @param keyBytes PKCS8编码的私钥数据
     * @return 私钥, 失败返回null
     */
    private PrivateKey getPrivateKey(@NonNull byte[] keyBytes) {

        PrivateKey privateKey = null;
        //通过PKCS8编码的Key指令获得私钥对象
        PKCS8EncodedKeySpec x509KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(x509KeySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return privateKey;
    }

    /**
     * 设置RSA算法及填充模式
     *
     * @param mode 如"RSA/ECB/PKCS1Padding"
     * @throws Exception 参数为空会抛出异常
     */
    @JavascriptInterface
    public void setRsaAlgPaddingMode(@NonNull String mode) throws Exception {
        validateNull(mode, "alg and padding mode");
        AlgPaddingMode = mode;
    }

    /**
     * 公钥加密
     *
     * @param index      RSA密钥索引
     * @param plainBytes 明文数据
     * @return 密文数据, 失败返回null
     */
    @JavascriptInterface
    public byte[] encrypByRsaPub(int index, @NonNull byte[] plainBytes) {
        try {
            validateMinNumber(index, "rsa index", 0);
            validateMaxNumber(index, "rsa index", 20);
            return encryptByRSA(getPublicKey(KeyTools.GetKeyBytes(index, 17)), plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 私钥加密
     *
     * @param index      RSA密钥索引
     * @param plainBytes 明文数据
     * @return 密文数据, 失败返回null
     */
    @JavascriptInterface
    public byte[] encrypByRsaPri(int index, @NonNull byte[] plainBytes) {
        try {
            validateMinNumber(index, "rsa index", 0);
            validateMaxNumber(index, "rsa index", 20);
            return encryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(index, 18)), plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
