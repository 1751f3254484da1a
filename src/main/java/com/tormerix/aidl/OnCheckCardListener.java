package com.tormerix.aidl;

import android.content.Intent;

/**
 *  检测卡片的回调. 用于检测具体的哪类型的卡(磁条卡、智能卡、非接触卡)
 */
public interface OnCheckCardListener {

    /**
     * 找到的卡的类型,分为3类,
     * @param cardType 找到卡的类型
     *                 {@link com.tormerix.define.CheckCardtype} <p/>
     *{@link com.tormerix.define.CheckCardtype#MAGCARDTPE 磁条卡}<p/>
     * {@link com.tormerix.define.CheckCardtype#CPUCARDTPE 智能卡} <p/>
     * {@link com.tormerix.define.CheckCardtype#RFCARDTPE 非接触卡} <p/>
     * {@link com.tormerix.define.CheckCardtype#ISO7816_24 24位7816卡}<p/>
     * {@link com.tormerix.define.CheckCardtype#SLECARDTPE at24x卡}<p/>
     * {@link com.tormerix.define.CheckCardtype#SIX419 SIX419卡}<p/>
     * {@link com.tormerix.define.CheckCardtype#TOTALTYPE 卡总数-3}<br/>
     *@param data checkcard 回调的参数
     *由于不同类型的卡所返回的信息不同,所以直接把checkcard的回调参数传递到应用层,由应用层进行解析
     * 通过检测具体的卡的类型来获取对应的字段.
     * @see <p/>disaplyCardInfo 方法
     * /**
     *     显示界面上找到的卡的具体的信息
     * @param intentdata
     *            返回参数 <br />
     *            <p/>
     *
     *            {@link com.tormerix.define.CardInfoEntity}
     *
     *            <li>bit(位)含义说明<br />
     *
     *            <li>00--未定义<br/>
     *            <li>01--检测到IC卡<br/>
     *            <li>02--检测到磁条卡、<br />
     *            <li>03--检测到非接触式卡<br />
     *
     *            <li>05--检测到S50 磁条卡、<br />
     *            <li>06--检测到S70 磁条卡<br />
     *            <li>07--检测到CPU卡
     *
     *            <li>2 ATR 长度<br />
     *            <li>&nbsp;3-34 ATR 数据<br />
     *
     *            <li>35 非接触式卡类型<br />
     *            <li>36 UID 长度<br />
     *
     *            <li>37--52 UID<br />
     *            <li>53--54 ATQ<br />
     *            <li>55 SAK 长度<br />
     *
     *            <li>56 SAK<br />
     *            <li>57 ATS 长度<br />
     *            <li>&nbsp;58-169 ATS data<br />
     *
     *            <li>170 CID<br />
     *            <li>171 HLTA 长度<br />
     *            <li>&nbsp;172-203 HLTA data<br />
     *
     *            <li>204-209 保留<br />
     *
     * @see <p/>
     *
     *            {@link com.tormerix.services.ServiceManager#getCheckCard()} <br />
     *            {@link CardInfoEntity}
     *
     *
     *
     */

    void onFindingCard(int cardType,Intent data);
    /**
     *         错误的回调.当检测卡片出错的时候回调返回.
     * @see <p/>
     *
     *            {@link com.tormerix.services.ServiceManager#getBaseSystemManager()}
     *            {@link com.tormerix.services.BaseSystemManager#sysError(String, String, OnErrorListener)  <br />
     *            <li>A. errModule, await be modified processing module label<br />
     *            <li>CHECKCARD ---- resolve the return code during look for card<br/>
     *            <li>B. errFuncName, the name of the wrong function, this parameter is not set<br/>
     *            <li>C. onErrorListener, the callback when the error occurred, this interface will return achemaCode, code:await be modified error code<br/>
     *            <li>-7104 invalid parameter<br/>
     *            <li>-7401 mount card failed<br/>
     *            <li>-7402 internal error<br/>
     *            <li>-7403 card not found<br/>
     *            <li>-7404 too few data input<br/>
     *            <li>-7405 too much data input<br/>message: output message information
     *            <li>i.e.: there is too much data input
     *
     * </pre>
     */
    void onError(Intent errinfo);
}
