package com.tormerix.define;

import android.content.Intent;

/**
 * The host's answer to an online request, handed back by the app. All values live as extras in
 * the wrapped Intent; each may be absent (null).
 */
public class InputPBOCOnlineData extends BaseDecoration {
    /**
     * These strings are the Intent extra names; renaming one breaks readers on the other side.
     */
    public final static String RESPONSE_CODE = "responseCode", // 39域应答码,"00"为批准
            AUTH_CODE = "authCode", // ARPC(8字节)+ARC(2字节),十六进制
            IC_DATA = "ICData"; // 发卡行脚本(71/72模板),十六进制

    /**
     * Starts empty; every getter returns null until its setter runs.
     */
    public InputPBOCOnlineData() {
        super(new Intent());
    }

    public InputPBOCOnlineData(Intent intent) {
        super(intent);
    }

    /**
     * Setters return this so calls chain; a null value is stored and read back as null.
     */
    public InputPBOCOnlineData setResponseCode(String code) {
        intent.putExtra(RESPONSE_CODE, code);
        return this;
    }

    public InputPBOCOnlineData setAuthCode(String authCode) {
        intent.putExtra(AUTH_CODE, authCode);
        return this;
    }

    public InputPBOCOnlineData setICData(String icData) {
        intent.putExtra(IC_DATA, icData);
        return this;
    }

    /**
     * @return 2位应答码
     */
    public String getResponseCode() {
        return intent.getStringExtra(RESPONSE_CODE);
    }

    public String getAuthCode() {
        return intent.getStringExtra(AUTH_CODE);
    }

    public String getICData() {
        return intent.getStringExtra(IC_DATA);
    }
}
