/*
 * Wraps an Intent as a typed parameter set for card-transaction setup. Each setter stores one
 * value as an extra under a fixed key and returns this, so calls can be chained; each getter reads
 * the same key back, with a built-in default when it is absent. The Intent, passed to the
 * superclass constructor and reached through the inherited intent field, is the only state. Card
 * readers are chosen by a bit mask stored under USE_DEVICE_FLAG.
 */
package com.tormerix.define;

import android.content.Intent;

import com.tormerix.log.LogUtil;

public class InputPBOCInitData extends BaseDecoration {
    /**
     * These strings are the Intent extra names, so changing one breaks any reader that still uses
     * the old text. IS_QPBOC_FORCE_ONLINE and IS_PBOC_FORCE_ONLINE contain spaces.
     */
    public final static String IS_SUPPERT_EC_FLAG = "isSupportEC", // 是否支持脱机余额
            AMOUNT_FLAG = "amount", // 交易金额
            OTHERAMOUNT_FLAG = "otheramount", // 其余金额
            TRANSACTION_TIME_FLAG = "transactionTime", // 交易时间
            USE_DEVICE_FLAG = "use_device", // 设备，可通过extra
            // flag设置为mag|rf(默认为mag|ic|rf),分别为(1|2|4|8)
            USE_IC_DEVICE_FLAG = "use_IC_device", // IC设备名称，参考NORMAL_IC_DEVICE，OTHER_IC_DEVICE
            IS_SUPPERT_PBOC_FIRST = "isSupportPBOCFirst", // 是否支持pboc优先
            IS_QPBOC_SUPPORT_FLAG = "isSupportQ", // 是否支持qPboc
            IS_DEBUG_FLAG = "IsDebug", // 是否调试
            IS_QPBOC_FORCE_ONLINE = "is QPBOC force online", // qpboc 强制联机
            IS_PBOC_FORCE_ONLINE = "is PBOC force online", // pboc 强制联机
            ifEMV_LOAD_SPEC = "ifEMV_LOAD_SPEC",
            ifEMV_LOAD_UNSPEC = "ifEMV_LOAD_UNSPEC",
            TIMEOUT = "timeout",
            ifSupportZeroAmout = "ifSupportZeroAmout", // 是否支持零金额交易
            contactlessStartType = "contactlessStartType"; // 非接启动类型

    // 设备标志 1:允许刷卡. 2:允许插卡. 4:允许射频. 8:允许寻找m1卡触发.
    public final static int USE_MAG_CARD = 1, USE_IC_CARD = 1 << 1,
            USE_RF_CARD = 1 << 2, USE_M1_CARD = 1 << 3;

    /**
     * These are values for setICDevice; getICDevice returns null, not either of them, when nothing
     * was set.
     */
    public final static String NORMAL_IC_DEVICE = "USERCARD",
            OTHER_IC_DEVICE = "MASTERCARD";

    /**
     * Starts from an empty Intent, so every getter returns its default until a setter is called.
     */
    public InputPBOCInitData() {
        super(new Intent());
    }

    public InputPBOCInitData(Intent intent) {
        super(intent);
    }

    public boolean isECSupport() {
        return intent.getBooleanExtra(IS_SUPPERT_EC_FLAG, false);
    }

    public boolean ifSupportZeroAmount() {
        return intent.getBooleanExtra(ifSupportZeroAmout, false);
    }

    /**
     * Takes a boxed Boolean; ifSupportZeroAmount reads it back with a default of false.
     */
    public InputPBOCInitData setIfSupportZeroAmount(Boolean flag) {
        intent.putExtra(ifSupportZeroAmout, flag);
        return this;
    }

    /***
     * 获取设置类型，默认为16
     * @return
     */
    public int getContactlessStartType() {
        return intent.getIntExtra(contactlessStartType, 16);
    }

    public InputPBOCInitData setContactlessStartType(int type) {
        intent.putExtra(contactlessStartType, type);
        return this;
    }

    /**
     * 设置是否支持脱机余额
     *
     * @param b
     * @return
     */
    public InputPBOCInitData setSuppertEC(boolean b) {
        intent.putExtra(IS_SUPPERT_EC_FLAG, b);
        return this;
    }

    /**
     * 设置交易金额
     *
     * @param amount
     * @return
     */
    public InputPBOCInitData setAmount(long amount) {
        intent.putExtra(AMOUNT_FLAG, amount);
        return this;
    }

    /**
     * The int overload stores an Integer under the same key that the long overload uses for a
     * Long; getAmount handles either type.
     */
    public InputPBOCInitData setAmount(int amount) {
        intent.putExtra(AMOUNT_FLAG, amount);
        return this;
    }

    /**
     * 设置其它金额
     *
     * @param amount
     * @return
     */
    public InputPBOCInitData setOtherAmount(long amount) {
        intent.putExtra(OTHERAMOUNT_FLAG, amount);
        return this;
    }

    public InputPBOCInitData setOtherAmount(int amount) {
        intent.putExtra(OTHERAMOUNT_FLAG, amount);
        return this;
    }

    /**
     * 交易金额
     *
     * @return
     */
    public long getAmount() {
        // Tries the int form first. Android's Bundle returns the default 0, rather than throwing,
        // when the stored value is a Long, so a 0 falls back to getLongExtra. Example:
        // setAmount(500) returns 500 from the int read; setAmount(500L) gives 0 from the int read,
        // then 500 from the long read. A stored int 0 also ends as 0 through the long path.
        int amt;
        try {
            amt = intent.getIntExtra(AMOUNT_FLAG, 0);
            if (amt == 0) {
                return intent.getLongExtra(AMOUNT_FLAG, 0);
            } else {
                return amt;
            }
        } catch (Exception e) {
            return intent.getLongExtra(AMOUNT_FLAG, 0);
        }

    }

    /**
     * 其它金额
     *
     * @return
     */
    public long getOtherAmount() {
        // Uses the same int-then-long fallback as getAmount, applied to the other-amount key.
        int amt;
        try {
            amt = intent.getIntExtra(OTHERAMOUNT_FLAG, 0);
            if (amt == 0) {
                return intent.getLongExtra(OTHERAMOUNT_FLAG, 0);
            } else {
                return amt;
            }
        } catch (Exception e) {
            return intent.getLongExtra(OTHERAMOUNT_FLAG, 0);
        }

    }

    /**
     * 设置交易时间
     *
     * @param time
     * @return
     */
    public InputPBOCInitData setTransactionTime(String time) {
        intent.putExtra(TRANSACTION_TIME_FLAG, time);
        return this;
    }

    /**
     * pboc 超时时间，默认为60
     *
     * @return
     */
    public int getTimeout() {
        return intent.getIntExtra(TIMEOUT, 60);
    }

    public InputPBOCInitData setTimeout(int time) {
        intent.putExtra(TIMEOUT, time);
        return this;
    }

    /**
     * 获取交易时间
     *
     * @return
     */
    public String getTransactionTime() {
        // Returns null when no time was set; no format is imposed here.
        return intent.getStringExtra(TRANSACTION_TIME_FLAG);
    }

    /**
     * 是否支持qpboc，默认true
     *
     * @return
     */
    public boolean isQPBOCSupport() {
        return intent.getBooleanExtra(IS_QPBOC_SUPPORT_FLAG, true);
    }

    /**
     * pboc联机，默认true
     *
     * @return 默认true
     */
    public boolean isPBOCForceOnline() {
        return intent.getBooleanExtra(IS_PBOC_FORCE_ONLINE, true);
    }

    /**
     * 设置是否直接支持qpboc
     *
     * @param b
     * @return
     */
    public InputPBOCInitData setSuppertQPBOC(boolean b) {
        intent.putExtra(IS_QPBOC_SUPPORT_FLAG, b);
        return this;
    }

    /**
     * 是否支持pboc first
     *
     * @return 默认true
     */
    public boolean isPBOCSupportFirst() {
        return intent.getBooleanExtra(IS_SUPPERT_PBOC_FIRST, true);
    }

    public InputPBOCInitData setSuppertPBOCFirst(boolean b) {
        intent.putExtra(IS_SUPPERT_PBOC_FIRST, b);
        return this;
    }

    public InputPBOCInitData setICDevice(String ICDeviceName) {
        intent.putExtra(USE_IC_DEVICE_FLAG, ICDeviceName);
        return this;
    }

    /**
     * 获取IC设备名称，可以通过setICDevice指定
     * 参考：NORMAL_IC_DEVICE，OTHER_IC_DEVICE
     *
     * @return
     */
    public String getICDevice() {
        return intent.getStringExtra(USE_IC_DEVICE_FLAG);
    }

    /**
     * 是否调试,false
     *
     * @param ifdebug
     * @return
     */
    public InputPBOCInitData setDebug(boolean ifdebug) {
        intent.putExtra(IS_DEBUG_FLAG, ifdebug);
        return this;
    }

    /**
     * 是否调试，false
     *
     * @return
     */
    public boolean isDebug() {
        return intent.getBooleanExtra(IS_DEBUG_FLAG, false);
    }

    /**
     * 选择设备，USE_MAG_CARD、USE_IC_CARD、USE_RF_CARD、USE_M1_CARD 的组合
     *
     * @param i
     * @return
     */
    public InputPBOCInitData selectDevice(int i) {
        // Replaces the whole mask, so combine flags with |. Example: USE_MAG_CARD | USE_RF_CARD
        // gives 5, which enables magnetic and RF but not IC, since 5 & 2 is 0.
        intent.putExtra(USE_DEVICE_FLAG, i);
        return this;
    }

    /**
     * 使用磁卡，默认true
     *
     * @return
     */
    public boolean isMagCardUsed() {
        // The default 7 is 1|2|4, so without a selectDevice call magnetic, IC and RF are on and M1
        // is off. Each isXCardUsed method logs the raw mask through LogUtil.si and tests one bit;
        // the > 0 test works because each flag is a low positive bit.
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, 7);
        LogUtil.si(InputPBOCInitData.class, "flag = " + flag);
        if ((USE_MAG_CARD & flag) > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 是否使用ic卡
     *
     * @return 使用，默认true
     */
    public boolean isICCardUsed() {
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, 7);
        LogUtil.si(InputPBOCInitData.class, "flag = " + flag);
        if ((USE_IC_CARD & flag) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否使用非接卡,默认true
     *
     * @return return flag > 0
     */
    public boolean isRFCardUsed() {
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, 7);
        LogUtil.si(InputPBOCInitData.class, "flag = " + flag);
        if ((USE_RF_CARD & flag) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否使用m1,默认false
     *
     * @return return flag > 0
     */
    public boolean isM1CardUsed() {
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, 7);
        LogUtil.si(InputPBOCInitData.class, "flag = " + flag);
        // With the default mask, 7 & 8 is 0, so M1 stays off unless selectDevice sets bit 8; for
        // example, selectDevice(15) turns on all four readers.
        if ((USE_M1_CARD & flag) > 0) {
            return true;
        } else {
            return false;
        }
    }

    public InputPBOCInitData setQPBOCForceOnline(boolean b) {
        intent.putExtra(IS_QPBOC_FORCE_ONLINE, b);
        return this;
    }

    /**
     * @return 默认true
     */
    public boolean isQPBOCForceOnline() {
        return intent.getBooleanExtra(IS_QPBOC_FORCE_ONLINE, true);
    }

    public InputPBOCInitData setEMV_LOAD_SPEC(boolean b) {
        intent.putExtra(ifEMV_LOAD_SPEC, b);
        return this;
    }

    /**
     * @return true/false
     */
    public boolean isEMV_LOAD_SPEC() {
        // Both EMV load flags default to false and use independent keys, so setting one does not
        // clear the other.
        return intent.getBooleanExtra(ifEMV_LOAD_SPEC, false);
    }

    public InputPBOCInitData setEMV_LOAD_UNSPEC(boolean b) {
        intent.putExtra(ifEMV_LOAD_UNSPEC, b);
        return this;
    }

    /**
     * @return true/false
     */
    public boolean isEMV_LOAD_UNSPEC() {
        return intent.getBooleanExtra(ifEMV_LOAD_UNSPEC, false);
    }
}
