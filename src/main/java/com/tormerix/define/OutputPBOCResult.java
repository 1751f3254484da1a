package com.tormerix.define;

import android.content.Intent;

/**
 * Result of a PBOC transaction. The caller may pre-fill the Intent with the card's tags ("TC",
 * "TVR", "AID", ...); the setters add their values beside them.
 */
public class OutputPBOCResult extends BaseDecoration {
    public final static String RESULT = "result", // 交易结果
            TC_DATA = "TCData", // 应用密文
            SCRIPT_DATA = "scriptData", // 发卡行脚本结果
            REVERSAL_DATA = "reversalData", // 冲正55域
            EC_CURRENCY = "ECCurrency", // 电子现金货币代码
            EC_BALANCE = "ECBalance"; // 电子现金余额

    public OutputPBOCResult(Intent intent) {
        super(intent);
    }

    /**
     * Put beside any tags the caller pre-filled; a pre-filled extra with the same key is
     * overwritten.
     */
    public OutputPBOCResult setResult(int result) {
        intent.putExtra(RESULT, result);
        return this;
    }

    public OutputPBOCResult setTCData(String tc) {
        intent.putExtra(TC_DATA, tc);
        return this;
    }

    public OutputPBOCResult setScriptData(String script) {
        intent.putExtra(SCRIPT_DATA, script);
        return this;
    }

    public OutputPBOCResult setReversalData(String reversal) {
        intent.putExtra(REVERSAL_DATA, reversal);
        return this;
    }

    /**
     * Balance is a String here but an int in OutputECBalance under the same key "ECBalance".
     */
    public OutputPBOCResult setECBalance(String currency, String balance) {
        intent.putExtra(EC_CURRENCY, currency);
        intent.putExtra(EC_BALANCE, balance);
        return this;
    }
}
