/*
 * Keeps the terminal ID, merchant ID and merchant name in a private SharedPreferences file and
 * pushes each new value into the EMV kernel's terminal parameters. Each setter reads the current
 * PosEmvParam, replaces one byte field, writes the object back with EmvSetTermPara, then saves the
 * string with a synchronous commit. The getters therefore return the last value set, even after a
 * restart, and fall back to fixed defaults when nothing has been stored.
 */
package com.tormerix.define;

import android.content.Context;
import android.content.SharedPreferences;

import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TermParam {
    private static final String PREFERENCES = "term_file";
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    private static final String TERM_ID   = "termId";
    private static final String MERCHANT_ID  = "MerchantID";
    private static final String MERCHANT_NAME   = "MerchantName";

    public TermParam(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A single editor is created here and reused by every setter.
        mEditor = mPrefs.edit();
    }

    public String getTermId() {
        return mPrefs.getString(TERM_ID, "20151003");
    }

    public void setTermId(String termId) {
        PosEmvParam para = PosEmvCoreManager.getDefault().EmvGetTermPara();
        // copyOf pads with zero bytes or truncates to the length of TermId; for example, a 4-byte
        // ID put into an 8-byte field leaves 4 trailing zeros. getBytes uses the platform default
        // charset.
        para.TermId = Arrays.copyOf(termId.getBytes(), para.TermId.length);
        PosEmvCoreManager.getDefault().EmvSetTermPara(para);
        mEditor.putString(TERM_ID, termId);
        mEditor.commit();
    }

    public String getMerchantId() {
        return mPrefs.getString(MERCHANT_ID, "812002510100001");
    }

    public void setMerchantId(String merchantId) {
        PosEmvParam para = PosEmvCoreManager.getDefault().EmvGetTermPara();
        para.MerchId = Arrays.copyOf(merchantId.getBytes(), para.MerchId.length);
        PosEmvCoreManager.getDefault().EmvSetTermPara(para);
        mEditor.putString(MERCHANT_ID, merchantId);
        mEditor.commit();
    }

    public String getMerchantName() {
        return mPrefs.getString(MERCHANT_NAME, "");
    }

    /**
     * Unlike the ID setters, this calls EmvEnvInit before reading the parameters and encodes the
     * name as GB2312.
     */
    public void setMerchantName(String merchantName) {
        PosEmvCoreManager posEmv = PosEmvCoreManager.getDefault();
        posEmv.EmvEnvInit();
        PosEmvParam para = posEmv.EmvGetTermPara();
        byte[] ptr = null;
		try {
			ptr = merchantName.getBytes("gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        // The buffer is zero-filled first, so a shorter new name leaves no trailing bytes from the
        // old one. A name whose encoded bytes are longer than MerchName is truncated to fit.
        Arrays.fill(para.MerchName, (byte) 0);
        System.arraycopy(ptr, 0, para.MerchName, 0, Math.min(ptr.length, para.MerchName.length));
        posEmv.EmvSetTermPara(para);

        mEditor.putString(MERCHANT_NAME, merchantName);
        mEditor.commit();
    }
}
