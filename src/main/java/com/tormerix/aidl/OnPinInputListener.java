package com.tormerix.aidl;

/**
 *      用于输入密码<br/>
 *     该类提供三种回调{@link #onInput(int, int) <br/>
 *     {@link #onConfirm(byte[], boolean)} <br/>
 *     {@link #onCancel()}.
 *     {@link ICardReader#onRequestInputPinPad(boolean, int, String, int, String, OnPinInputListener)}方法中，应用传参进去就是为了能申明式地获取输密结果回调，<br/>
 *     一般的，应用操作时的流程如下：<br/>
 *     先启动输密界面点：{@link ICardReader#onRequestInputPinPad(boolean, int, String, int, String, OnPinInputListener)};<br/>
 *     如果应用是提共{@link ICardReader#onShowInputPinPad(int, String, int, String, OnPinInputListener)} ,那么该方法就需要处理{@link #onInput(int, int)} <br/>
 *      {@link #onConfirm(byte[], boolean)} <br/>
 *      {@link #onCancel()}函数的回调.
 *      1.{@link #onInput(int, int)} 回调点击的是第几个密码键盘的位置,以及输入的总个数,<br/>
 *        输入个数是指用户输入个数
 *      2{@link #onConfirm(byte[], boolean)} 回调加密后的pin密码.<br/>
 *      3{@link #onCancel()}点击取消后的回调.
 *
 */

public interface OnPinInputListener {

    /**
     * 输入密码时的回调。该方法在onShowInputPin()之后回调，当上层调用pin input函数之后
     *
     * @param inputLens 用户输入长度
     * @param inputTimesnow 用于记录当前摁键number(位置索引)
     *
     * @throws Exception
     */
    void onInput(int inputLens,int inputTimesnow) throws Exception;

    /**
     *      输入错误的回调。接口回传errorcode, 用户可根据errorcode 自己做相应处理和编写显示语句
     * @param errorid
     */
    void onError(int errorid) throws Exception;
    /**
     *            该方法回顾按下确认后的回调.用于回调加密后的密码信息和当前是否输入的是空密信息<br/>
     *   @param pindata <br/>
     *   @param isnullpin <br/>    false:不是空密 true:是空密
     */

    void onConfirm(byte[]pindata,boolean isnullpin) throws Exception;
    /**
     *            该方法用于点击取消按钮后的回调处理.
     */
    void onCancel() throws Exception;
    /**
     *            该方法当密码键盘UI数字变化时候的回调.
     */
    void onPinpadShow(byte[]keyData) throws Exception;
}
