/*
 * Collects the integer status codes reported by two location providers, kept in separate groups by
 * the AMAP_ and BAIDU_ prefixes.
 */
package com.tormerix.define;

/**
 * Holds only static constants. The two groups use non-overlapping values (0 to 19 versus 61 and
 * above), so a code alone shows which group it belongs to. The 9999 that GpsSource substitutes for
 * a missing code matches neither group.
 */
public class GpsErrorCode {

    /*******************************高德******************************/
    public static final int AMAP_SUCCESS = 0;
    public static final int AMAP_PARAM_ERROR = 1;
    public static final int AMAP_LOCATION_FAIL = 2;
    public static final int AMAP_CONNECT_ERROR = 3;
    public static final int AMAP_CONNECT_TIMEOUT = 4;
    public static final int AMAP_PASE_RESULTY_ERROR = 5;
    public static final int AMAP_RECV_ERROR = 6;
    public static final int AMAP_KEY_ERROR = 7;
    public static final int AMAP_ANDROID_EXCEPTION = 8;
    public static final int AMAP_INIT_FAIL = 9;
    public static final int AMAP_CLIENT_FAIL_START = 10;
    public static final int AMAP_BASESTATION_INFO_ERROR = 11;
    public static final int AMAP_MISS_PERMISSION = 12;
    public static final int AMAP_NO_DEVICE_INFO = 13;
    public static final int AMAP_GPS_FAIL = 14;
    public static final int AMAP_SIMULATED_FAIL = 15;
    public static final int AMAP_NO_POI = 16;
    /**
     * No constant takes the value 17; the numbering goes from AMAP_NO_POI at 16 straight to 18.
     */
    public static final int AMAP_AIRPLANE_MODE = 18;// 飞行模式下，关闭GPS
    public static final int AMAP_NO_SIM_WIFI = 19;// 无sim卡，且无wifi网络

    /**********************************百度***********************************/
    public static final int BAIDU_GPS_SUCCESS = 61;
    public static final int BAIDU_NO_SIM_WIFI = 62;
    public static final int BAIDU_NETWORK_ERROR = 63;
    public static final int BAIDU_OFFLINE_SUCCESS = 66;
    public static final int BAIDU_OFFLINE_FAIL = 67;
    public static final int BAIDU_NETWORK_ERROR_OFFLINE_RESULT = 68;
    /**
     * Three Baidu constants carry SUCCESS in their names (61, 66 and 161), so testing a result
     * against a single success value covers only one of them.
     */
    public static final int BAIDU_NETWORK_SUCCESS = 161;
    public static final int BAIDU_REQUEST_ERROR = 162;
    public static final int BAIDU_PERMISSION_ERROR = 167;

    /**
     * service 未被授权
     */
    public static final int BAIDU_KEY_ERROR = 505;

}
