package com.tormerix.aidl;

/**
 *打印开始的回调,一般会用这个返回来做下一步的动作
 *如果不定义,出现打印数据过多的时候，后面的数据打印就会丢失
 *在调用打印前，都要定义此回调，走流程的时候会过滤掉此回调返回的数据标示
 */
public interface OnPrinterListener {

    /**
     * Called before printing begins, as the listener's notes ask it to be set first.
     */
    void onStart();
    void onFinish();
    /**
     * 1.该方法用于通知上层，当打印机构建或打印完成后，"打印机"服务断开连接
     * 2.同时上层必须在该方法中实例化所有连接了的用于打印的list adapter,以使得相关界面能立即显示打印的内容.
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    void onError(int errorCode,String errorMsg);
}
