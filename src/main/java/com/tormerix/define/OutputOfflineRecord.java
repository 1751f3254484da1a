package com.tormerix.define;

import android.content.Intent;

/**
 * The card's transaction log: record i under RECORD + i, and their count.
 */
public class OutputOfflineRecord extends BaseDecoration {
    public final static String RECORD = "record", // 第i条记录的键为 "record" + i
            RECORD_SIZE = "recordSize"; // 记录条数

    public OutputOfflineRecord(Intent intent) {
        super(intent);
    }

    /**
     * Key is RECORD + index, so index 3 gives "record3"; set RECORD_SIZE too so readers know how
     * many to fetch.
     */
    public OutputOfflineRecord addRecord(int index, String record) {
        intent.putExtra(RECORD + index, record);
        return this;
    }

    public OutputOfflineRecord setRecordSize(int size) {
        intent.putExtra(RECORD_SIZE, size);
        return this;
    }
}
