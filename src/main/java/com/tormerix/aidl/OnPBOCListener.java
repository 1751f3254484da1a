package com.tormerix.aidl;

import android.content.Intent;

import java.util.List;

/**
 *        PBOC驱动回调,磁条卡,智能卡,非接触卡在刷卡时产生的回调,回调需要在业务实现<br/>
 *        在进行每笔交易的时候,都首先会先findcard,等卡片放置好之后,就会进入到此回调中,<br/>
 *       onFindingCard(),在此回调中判断是否产生了回调, 如果产生了回调,说明卡放置好了,<br/>
 *
 */
public interface OnPBOCListener {
    /**
     *       找到卡。用于check中,[后台读卡时,等卡片放置好进入此回调].
     * @param type
     * 找到卡的类型:<br/>
     * 类型:<br/>
     * {@link com.tormerix.define.FindCardType#MAGNETIC_CARD 磁条卡} <br/>
     * {@link com.tormerix.define.FindCardType#IC_CARD 智能卡} <br/>
     * {@link com.tormerix.define.FindCardType#RF_CARD 非接触卡} <br/>
     * @param data 结构体类型.\
     *         data中的 字段 <br/>
     *         <li>1 磁条卡信息, 字段不固定</>
     *         <li>magBit		Byte	0		保留 </li>
     *         <li>hasTk1		Byte	1		是否有Track1（1-有，0-无）</li>
     *         <li>hasTk2		Byte	1		是否有Track2（1-有，0-无）</li>
     *         <li>hasTk3		Byte	1		是否有Track3（1-有，0-无）</li>
     *         <li>tk1Len		Byte	1		Track1数据长度</li>
     *         <li>tk1Data		Byte		Track1数据</li>
     *         <li>tk2Len		Byte	1		Track2数据长度</li>
     *         <li>tk2Data		Byte		Track2数据</li>
     *         <li>tk3Len		Byte	1		Track3数据长度</li>
     *         tk3Data		Byte		Track3数据</li>

     *        <br/> <li>
     *        2 智能卡有效IC卡类型：cardBit   {@link com.tormerix.define.InsertCardType#ICCARDTYPE <br/>
     *        02--检测到ISO7816<br/>
     *        03--检测到AT24C<br/>
     *        04--检测到AT24C<br/>
     *        05--检测到AT24C<br/>
     *        06--检测到 SLE4442<br/>
     *        07--检测到 SLE4428<br/>
     *        * @see <p/>{@link com.tormerix.services.ServiceManager#getCheckCard()}
     *        {@link CardInfoEntity}

     *
     *       <br/>
     */
    void onFindingCard(int error, Intent data) throws Exception;

    /**
     * 错误或者交易失败的回调
     * @param data
     */
    void onError(Intent data) throws Exception;

    /**
     * <p> 交易启动回调函数,在双公模块中,非接触刷卡有两个回调函数:<br/>
     * <p> 1.非接读卡开始前,<br/>
     * <p> 2.非接读卡结束后
     * @param
     */
    void onStartPBOC() throws Exception;
    /**
     * 对于一个选择列表({@link #onSelectApplication(List)})，用户可以选择一个应用程序<br/>
     *
     * <p>AidInfo 有（复合结构体）组成，字段不固定; constString {@link com.tormerix.define.AidInfo#aidName} <p>
     * dtTr{@link com.tormerix.define.AidInfo#aidData}

     * @param infos  数组字符
     *
     */
    void onSelectApplication(List<String>infos) throws Exception;

    /**
     * 回调信息 {@link com.tormerix.doman.ExtraKey#EMVCERTNAME} <br/>
     * {@link com.tormerix.doman.ExtraKey#EMVCERTVALUE}
     * @param certname  认证名字
     * @param value 认证值
     *
     */
    void onConfirmCertInfo(String certname,String value) throws Exception;
    /**
     * 回调卡信息  {@link CardInfoEntity}
     */
    void onConfirmCardInfo(Intent data) throws Exception;

    /**
     * 输入密码，并进行校验
     * @param isOfflinePin
     *        true：表示联机输入密码false：表示脱机输入密码
     * @param lefttimes
     *        可尝试的次数，因目前的驱动会直接处理次数为零的情况，所以次数为零的情况不会回调
     */
    void onRequestInputPIN(boolean isOfflinePin,int lefttimes) throws Exception;

    /**
     * 进入联机处理,这里无论是接触还是非接，此回调都会调用<br/>
     * @param result
     * {@link CardInfoEntity}


     * @see CardInfoEntity#tagBundle 传输保留域
     */
    void onAARequestOnlineProcess(Intent result) throws Exception;
    /**
     * PBOC8583交易完成,这里无论是接触还是非接，此回调都会调用
     * @param
     *
     */
    void onTransactionResult(int iRet,Intent transresult) throws Exception;


    /**
     * 交易金额回调,无论是接触还是非接,输入分<br/>
     * <p>usage：<br/>
     *
     * 当用户需要输入金额的时候。将会回调此函数.此函数只会被调用一次，当此回调出现时
     * 用户需要立刻去输入交易金额，再通过onSetEcBalance()函数提供给驱动.
     * @see ICardReader#onSetEcBalance(long)
     * @see IDataPasser#setAppData(Intent, int)
     */
    void onRequestAmount() throws Exception;

    /**
     * 读取电子现金余额回调<br/>
     *
     * <p>usage：<br/>
     * 此函数将会主动回调用户，驱动告诉用户要去获得电子现金余额，用户需要提供给驱动
     */
    void onReadECBalance(Intent readEcBalanceResult) throws Exception;

    /**
     * 读取卡内脱机记录回调
     */
    void onReadCardOfflineRecord(Intent result) throws Exception;

    /**
     * 需要输入电子签名 <br/>
     */
    void onRequestSinature() throws Exception;

    /**
     * 非接内核类型回调(1 qPBOC,2 qVSDC,3 Mastercard,4 Discover,5 Amex,6 JCB,7 Mir,8 RuPay)<br/>
     */
    void onContactlessCardType(int type) throws Exception;

    /**
     * 找到选择的aid.用于初始化的时候找到聚合外卡的aid<br/>
     */
    void onFindSelectAid(String aid) throws Exception;
    /**
     * 聚合外卡需要二次点卡.该回调只是通知点卡了.具体的流程还需通过findcard去启动,在此
     * 回调中不可做相应的处理<br/>
     */
    void onRupayContactlessSecondTapCard() throws Exception;

    /**
     * EMV接触交易,开始GPO之前调用。可通过EmvParam修改交易参数 <br/>
     * @return {@link EmvParam} <br/>
     */
    void onContactBeforeGPO() throws Exception;

    /**
     * EMV接触交易,读记录前，一般清空上次交易的参数，设置必要的参数 <br/>
     * //TODO 其中来自卡片的参数（AID,CAPK,IPK,TAGS等）已在所有应用之前自动执行了，无需帮助，参见： <br/>
     * {@link JniEmvTags#setAppDataFromCard(byte[], int)}, <br/>
     * {@link JniEmvTags#setCapkDataFromCard(byte[], int)}  <br/>
     *  @see <p/>
     *            {@link com.tormerix.services.ServiceManager#getICCardReader()}.<br/>
     *@see <p/>
     *            {@link com.tormerix.services.ICCardReader#onClearAllSetting()} <br/>参数都参考 EmvParam类定义的所有参数;
     *            具体配置参数的方法 <br/>
     *            在{@link com.tormerix.services.ICCardReader#onSetEmvTermInfo(EmvParam)},or<br/>
     *            <p/>
     *            {@link com.tormerix.services.ICCardReader#onSetEmvTermInfo(EmvParam)},<br/>
     *            <p/>
     *            的方法中传递进去即可;如果用户缺少参数的配置，底层会按照默认的参数传参
     */
    void onContactBeforeReadRecord() throws Exception;

    /**
     * EMV接触交易,读记录完成后的回调。 <br/>
     */
    void onContactAfterReadRecord() throws Exception;

    /**
     * EMV接触交易,GAC1前调用 <br/>
     *
     * @return 1可通过EmvParam修改TermVerifyResults，2.调用EmvTransData设置OnLine PIN.
     */
    void onContactBeforeGAC1() throws Exception;

    /**
     * EMV接触交易,GAC2前调用 <br/>
     *
     * @return 修改EmvParam中TermVerifyResults <br/>
     */
    void onContactBeforeGAC2() throws Exception;

    /**
     * EMV非接交易,GPO前调用 <br/>
     */
    void onContactlessBeforeGPO(Intent data) throws Exception;

    /**
     * EMV非接交易,读记录完成后调用 <br/>
     *
     */
    void onContactlessAfterReadRecord(Intent data) throws Exception;

    /**
     * EMV非接交易,GAC1前调用 <br/>
     *
     * @return 可修改的关键数据将在EmvTransData中返回 <br/>
     */
    void onContactlessBeforeGAC(Intent data) throws Exception;

    /**
     * EMV非接交易:Contactless 再次点卡回调，阻塞调用 <br/>
     * 当 EMV 非接流程中 ,需要再次点卡 (例多应用 paywave,多应用 payWave 过程中选择应用后需再次点卡 ) <br/>
     * 该方法将被调用。 <br/>
     *
     */
    void onContactlessSecondTapCard() throws Exception;
    /**
     *EMV pbocf非接交易:Contactless 用于UI时二次刷卡等的显示<br/>
     * Intent data各个bundle说明 <br/>
     *
     */
    void onContactlessDisplayMsg(Intent data) throws Exception;

}
