/*
 * Card-search types as an @IntDef. Each value is CARD_TYPE_OFFSET (0x100) plus a small index, so
 * MAG_CARD is 0x102, which is 258.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Only these four values pass lint's check. CARD_TYPE_UNKNOWN and the offset itself are outside
 * the IntDef.
 */
@IntDef({CardType.MAG_CARD, CardType.IC_CARD, CardType.RF_CARD, CardType.M1_CARD})
@Retention(RetentionPolicy.SOURCE)
public @interface CardType {
    // ----------------------- PRIVATE FIELDS ---------------------------------
    /**
     * 寻卡类型默认偏移值 - 内部使用，用户无需理会
     */
    int CARD_TYPE_OFFSET = 0x100;
    /**
     * 寻卡类型：未知 - 内部使用，用户无需理会
     */
    int CARD_TYPE_UNKNOWN = (CARD_TYPE_OFFSET + 1);

    /**
     * 寻卡类型：磁条卡
     */
    int MAG_CARD = (CARD_TYPE_OFFSET + 2);
    /**
     * 寻卡类型：IC卡
     */
    int IC_CARD = (CARD_TYPE_OFFSET + 3);
    /**
     * 寻卡类型：非接卡
     */
    int RF_CARD = (CARD_TYPE_OFFSET + 4);
    /**
     * 寻卡类型：M1卡
     */
    int M1_CARD = (CARD_TYPE_OFFSET + 5);
}
