/*
 * Stores and reads string values by key through KeyTools, with helpers that build per-group,
 * per-index keys for kin data.
 */
package com.tormerix.services;

import android.util.Log;

public class GlobalUseData {


    public static void saveData(String key, String content) {
        KeyTools.saveCustormData(key, content);
    }

    public static String getData(String key) {
        return KeyTools.GetCustormData(key);
    }

    // kin 数据
    private static final String KINDATA = "KIN_DATA";

    public static void saveKinData(int kinGroup, int index, String content) {
        // For group 2 and index 5 the key is KIN_DATA2_5; getKinData builds the same key to read
        // the value back.
        String key = String.format("%s%d_%d", KINDATA, kinGroup, index);
        Log.e("saveKinData", "Key:" + key);
        saveData(key, content);
    }

    public static String getKinData(int kinGroup, int index) {
        String key = String.format("%s%d_%d", KINDATA, kinGroup, index);
        Log.e("getKinData", "Key:" + key);
        return getData(key);
    }
}
