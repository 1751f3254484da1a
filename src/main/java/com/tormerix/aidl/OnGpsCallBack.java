package com.tormerix.aidl;

import com.tormerix.define.GpsSource;

/**
 * gps回调，用于回调GPS信息
 */

public interface OnGpsCallBack {
    /**
     * 回调时的GPS信息
     * @param source GPS信息
     */
    void onGetGps(GpsSource source);

    /**
     *错误的回调.
     * @param errorCode 错误码
     */
    void onError(String errorCode);


}
