package com.tormerix.services;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.StringUtils;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import java.util.ArrayList;
import java.util.List;

public class PinpadBinder extends BaseService
{
    private OnPinInputListener pinpad_listener = null;
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private GlobalTransData mPosApp = GlobalTransData.getInstance();
    private PinEventListener pinEventListener = new PinEventListener();
    private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
    private boolean beep = true;
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

    //获取DUKPT IPEK的KCV
    public byte[] getDukptIpekKcvBytesByArea(int tmkid) {
        byte[] bs = new byte[9];
        bs[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0,bs);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret=-1;
        try {
            ret = mPosSecManager.PedGetKcv(0x07, tmkid, pedKcvInfo, posByteArray);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(ret != 0) {
            return null;
        }
        kcv = posByteArray.buffer;
        return kcv;
    }

    public String getDukptBdkKcvStringByArea(int tmkid)
    {
        byte[] temp = getDukptBdkKcvBytesByArea(tmkid);
        if(temp==null){
            return null;
        }
        return BCDHelper.bcdToString(temp,0,temp.length);
    }

    public byte[] getDukptBdkKcvBytesByArea(int tmkid){
        byte[] bs = new byte[9];
        bs[0] = 0x08;
        PedKcvInfo pedKcvInfo = new PedKcvInfo(0,bs);
        PosByteArray posByteArray = new PosByteArray();
        byte[] kcv = null;
        int ret=-1;
        try {
            ret = mPosSecManager.PedGetKcv(0x07, tmkid, pedKcvInfo, posByteArray);

            if (ret != 0) {
                return null;
            }

            String key = KeyTools.GetKeyString(getKeyIndex(1, 24, tmkid), 24);
            if (StringUtils.isEmpty(key)) {
                return null;
            }

            byte[] keyblock = new byte[key.length() / 2 + key.length() % 2];
            keyblock = BCDHelper.stringToBcd(key, key.length());

            // 将BDK载入33号密钥位，用于计算KCV
            boolean flag = false;
            flag = LoadKey(0, 0, 5, 33, keyblock.length, keyblock, 0, new byte[5]);
            if (!flag) {
                return null;
            }

            ret = mPosSecManager.PedGetKcv(5, 33, pedKcvInfo, posByteArray);
            LogUtil.si(this.getClass(), "PedGetKcv ret:" + ret);
            if (ret != 0) {
                return null;
            }
            kcv = posByteArray.buffer;
            LogUtil.si(this.getClass(), "PedGetKcv kcv:" + BCDHelper.bcdToString(kcv, 0, posByteArray.len));
            return kcv;


        }catch (Exception e){
            e.printStackTrace();
        }
        return null;


    }

    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid , @NonNull String panBlock , @NonNull byte[] lenLimit) throws Exception {
        this.inputOnlinePinByArea(area, mkid, 60*1000, panBlock,lenLimit); // 默认timeout 为60s
    }

    public void inputOnlinePinByArea(int area, int mkid, int timeout, @NonNull String panBlock , @NonNull byte[] lenLimit) throws Exception
    {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(timeout <= 0){
            timeout = 60*1000;  //默认值60s
        }else if(timeout < 1000){//非毫秒值
            timeout = timeout*1000;
        }

        if(!OwnerPermission(area, mkid, 3)) //验证区域、索引,文件owner
        {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Users of illegal，please add the owner list");
        }

        if(!LoadTpkOfArea(area, mkid)){
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Load TPK failure");
        }
        LogUtil.si(this.getClass(), "进入inputOnlinePin");
        LogUtil.si(this.getClass(), "panBlock为 " + panBlock);
        LogUtil.si(this.getClass(), "timeout: " + timeout);

        String limits="";
        for(int i=0;i<lenLimit.length;i++)
        {
            limits=limits+lenLimit[i];
            if(i<lenLimit.length-1)
                limits=limits+',';
        }

        //防止有系统级的pinpad service的设备，被重复调用pinpad；兼容使用BroadCast
        if(AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false").equals("true")){
            LogUtil.si(this.getClass(),"存在系统pinpad服务！！使用系统服务");
            LogUtil.si(this.getClass(),"Exist pinpad system service!Use system services");
            pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener,androidContext);
            androidContext.registerReceiver(pinpadBroadcastReceiver,new IntentFilter("recvpinblock"));// 注册广播接收pinblock

            Intent intent = new Intent("startgetpinblock");
            intent.putExtra("amount", GlobalTransData.getInstance().mCurrTran.getAmt());
            intent.putExtra("panblock", panBlock);
            intent.putExtra("timeout", "60000");
            intent.putExtra("tpkindex", String.valueOf(63));
            intent.putExtra("lenlimit", limits);
            intent.putExtra("format", "0");
            intent.putExtra("beep", beep);

            androidContext.sendBroadcast(intent);
            return;
        }else{

            ListenerLock = false;
            isDukptKey = false;
            mPosSecManager.registerListener(pinEventListener);
            LogUtil.si(this.getClass(),"设置长度为 "+limits);
            LogUtil.si(this.getClass(),"Set length to "+limits);
            LogUtil.si(this.getClass(),"设置卡号为 "+mPosApp.mCurrTran.getCardNumber());
            LogUtil.si(this.getClass(),"Set the card number as "+mPosApp.mCurrTran.getCardNumber());

            //卡号
            String tpan = panBlock;
            //数据准备
            String pan;
            if(tpan == null)
            {
                pan = "0000000000000000";
            }
            else if(tpan.length() >= 13)
            {
                pan = tpan;
            }
            else
            {
                String fmt = String.format("%%0%dd", (16 - tpan.length()));
                String val = String.format(fmt, 0);
                pan = val + tpan;
            }

            pan = pan.substring(pan.length()-13,pan.length()-1);
            // pPan = 24 bytes: 16字节逻辑卡号+8字节格式数据
            byte[] pPan = new byte[24];
            int idx = 0;
            //填入逻辑卡号
            int leftlen = 16 - pan.length();
            for(idx = 0; idx < leftlen; idx++)
            {
                pan = "0" + pan; //数据对齐 右移
            }
            byte[] ptmp = pan.getBytes();
            System.arraycopy(ptmp,0,pPan, 0, 16);
            //接着上一位加入8个字节的格式数据
            idx = 16;
            byte[] pFmtdata = new byte[8];
            System.arraycopy(pFmtdata,0,pPan, idx, 8);
            //输入pinblock
            int pinkeyindex=63;
            LogUtil.si(this.getClass(), "pinkeyindex = " + pinkeyindex);
            int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, timeout, pPan, limits);
            LogUtil.si(this.getClass(),"setPinLengthLimit iRet = " + iRet);

        }
    }

    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid , @NonNull String panBlock , @NonNull byte[] lenLimit) throws Exception {
        this.inputOnlinePinSM4ByArea(area, mkid, 60*1000, panBlock,lenLimit); // 默认timeout 为60s
    }

    public void inputOnlinePinSM4ByArea(int area, int mkid, int timeout, @NonNull String panBlock , @NonNull byte[] lenLimit) throws Exception
    {

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if(timeout < 0){
            timeout         = 60*1000;  //默认值60s
        }else if(timeout < 1000){//非毫秒值
            timeout = timeout*1000;
        }

        if(!OwnerPermission(area, mkid, 3)) //验证区域、索引,文件owner
        {
            LogUtil.se(this.getClass(), "用户非法，请添加owner列表");
            LogUtil.se(this.getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        if(!LoadTpkSM4OfArea(area, mkid)){
            throw new Exception("Load TPK failure");
        }

        LogUtil.si(this.getClass(), "进入inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "Enter the inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "panBlock为 " + panBlock);
        LogUtil.si(this.getClass(), "panBlock is " + panBlock);
        LogUtil.si(this.getClass(), "timeout: " + timeout);
        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        String limits="";
        for(int i=0;i<lenLimit.length;i++)
        {
            limits=limits+lenLimit[i];
            if(i<lenLimit.length-1)
                limits=limits+',';
        }

        LogUtil.si(this.getClass(),"设置长度为 "+limits);
        LogUtil.si(this.getClass(),"Set length to "+limits);
        LogUtil.si(this.getClass(),"设置卡号为 "+mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(this.getClass(),"Set the card number as "+mPosApp.mCurrTran.getCardNumber());

        //卡号
        String tpan = panBlock;
        //数据准备
        String pan;
        if(tpan == null)
        {
            pan = "0000000000000000";
        }
        else if(tpan.length() >= 13)
        {
            pan = tpan;
        }
        else
        {
            String fmt = String.format("%%0%dd", (16 - tpan.length()));
            String val = String.format(fmt, 0);
            pan = val + tpan;
        }

        pan = pan.substring(pan.length()-13,pan.length()-1);
        // pPan = 24 bytes: 16字节逻辑卡号+8字节格式数据
        byte[] pPan = new byte[24];
        int idx = 0;
        //填入逻辑卡号
        int leftlen = 16 - pan.length();
        for(idx = 0; idx < leftlen; idx++)
        {
            pan = "0" + pan; //数据对齐 右移
        }
        byte[] ptmp = pan.getBytes();
        System.arraycopy(ptmp,0,pPan, 0, 16);
        //接着上一位加入8个字节的格式数据
        idx = 16;
        byte[] pFmtdata = new byte[8];
        System.arraycopy(pFmtdata,0,pPan, idx, 8);
        //输入pinblock
        int pinkeyindex=63;
        LogUtil.si(this.getClass(), "pinkeyindex = " + pinkeyindex);
        int iRet = mPosSecManager.PedGetPinBlock(1, pinkeyindex, 0, timeout, pPan, limits);
        LogUtil.si(this.getClass(),"setPinLengthLimit iRet = " + iRet);
    }

    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int keyType, @NonNull String ownerPackName) throws Exception {

        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<Object> allReadyHaveOwnerL = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid) , keyType);
        if(null != allReadyHaveOwnerL) {
            if (!allReadyHaveOwnerL.contains(ownerPackName)) {
                allReadyHaveOwnerL.add(ownerPackName);
            }
        }else{
            allReadyHaveOwnerL = new ArrayList<>();
            allReadyHaveOwnerL.add(ownerPackName);
        }
        return KeyTools.SaveKeyOwner(getKeyIndex(area, keyType, mkid), keyType , allReadyHaveOwnerL);
    }

    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int keyType, @NonNull String ownerPackName) throws Exception {

        validateNull(ownerPackName, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<Object> allReadyHaveOwnerL = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid) , keyType);
        if(null!=allReadyHaveOwnerL){
            LogUtil.si(this.getClass(),"删除之前的owner " + allReadyHaveOwnerL.toString());
            LogUtil.si(this.getClass(),"Delete the previous owner " + allReadyHaveOwnerL.toString());
            allReadyHaveOwnerL.remove(ownerPackName);
            LogUtil.si(this.getClass(),"删除之后的owner " + allReadyHaveOwnerL.toString());
            LogUtil.si(this.getClass(),"The owner after the deletion " + allReadyHaveOwnerL.toString());
        }
        return true;
    }

    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int keyType) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60); // 区域参数最大值为60
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(keyType, "keyType", GlobalDef.keyTypes);

        List<Object> allowListOwner = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, keyType, mkid) , keyType);
        if(null!=allowListOwner&&allowListOwner.size()>0){
            if(!allowListOwner.contains(GlobalTransData.getInstance().appPackageName)){
                LogUtil.si(this.getClass(), "[area] " + area + " [mkid] " + mkid + " [keyType] " + keyType + "Key owner setup，exclude"+GlobalTransData.getInstance().appPackageName);
                return false;
            }

        }
        return true;
    }

    @JavascriptInterface
    public boolean loadDukptTLK(@NonNull String tlk) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTLK");
        validateNull(tlk, "tlk");
        byte[] tlkvalue = BCDHelper.stringToBcd(tlk,tlk.length());
        int ret = -1;
        ret = LoadKeyI(0, 0, 1, 1, tlkvalue.length, tlkvalue, 0, new byte[5]);
        LogUtil.si(this.getClass(), "loadDukptTLK [ret] = " + ret);
        if(0==ret){
            return KeyTools.SaveKey(1, 20, tlk);
        }else if(0xFEC7==ret){
            LogUtil.si(this.getClass(),"原来设备存在TLK，准备执行format操作");
            LogUtil.si(this.getClass(),"The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlk);
        }else{
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadDukptTLK(@NonNull byte[] tlk) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTLK");
        validateNull(tlk, "tlk");
        int ret = -1;
        ret = LoadKeyI(0, 0, 1, 1, tlk.length, tlk, 0, new byte[5]);
        LogUtil.si(this.getClass(), "loadDukptTLK [ret] = " + ret);
        if(0==ret){
            return KeyTools.SaveKey(1, 20, BCDHelper.bcdToString(tlk,0,tlk.length));
        }else if(0xFEC7==ret){
            LogUtil.si(this.getClass(),"原来设备存在TLK，准备执行format操作");
            LogUtil.si(this.getClass(),"The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(tlk);
        }else{
            return false;
        }
    }

    @JavascriptInterface
    public boolean loadDukptEncTIK(int grpid, @NonNull String tik, @NonNull String ksn, String kcv)  throws Exception {
        LogUtil.si(this.getClass(), "loadDukptEncTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        byte[] tikvalue = BCDHelper.stringToBcd(tik,tik.length());
        if(tikvalue.length!=8&&tikvalue.length!=16){
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        LogUtil.si(this.getClass(), "loadDukptEncTIK:"+tik);
        byte[] ksnvalue = BCDHelper.stringToBcd(ksn,ksn.length());
        PedKcvInfo kcvInfo = new PedKcvInfo();
        kcvInfo.checkMode = 0;
        kcvInfo.checkBuf = new byte[5];
        int ret = -1;
        if(kcv==null){
            LogUtil.si(this.getClass(),"不校验kcv");
            LogUtil.si(this.getClass(),"Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(this.getClass(),"ret = " + ret);
        }else{
            LogUtil.si(this.getClass(),"校验kcv");
            LogUtil.si(this.getClass(),"Check KCV");
            kcvInfo.checkMode = 1;
            byte[] kcvvalue = BCDHelper.stringToBcd(kcv,kcv.length());
            kcvInfo.checkBuf = new byte[kcvvalue.length + 1];
            kcvInfo.checkBuf[0] = (byte) kcvvalue.length;
            System.arraycopy(kcvvalue,0, kcvInfo.checkBuf, 1, kcvvalue.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tikvalue.length, tikvalue, ksnvalue, kcvInfo);
            LogUtil.si(this.getClass(),"ret = " + ret);
        }
        if(0==ret){
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid) , 21, "havetlk&"+tik+"&"+ksn);
        }else{
            return false;
        }
    }
}
