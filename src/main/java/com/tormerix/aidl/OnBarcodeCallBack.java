/*
 * Receives scanned code values and a finishing return code with its reason.
 */
package com.tormerix.aidl;

/**
 *扫码的回调,用于回调扫出的码值
 */
public interface OnBarcodeCallBack {
    /**
     * 获取扫出的码值
     * @param code
     */
    void onScanResult(String code);
    void onFinish(int retCode,String reason);
}
