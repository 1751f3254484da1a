/*
 * Declares PBOC flow options and transaction function codes as ints, grouped under an @IntDef so
 * Android lint can check int parameters that carry this annotation. SOURCE retention means the
 * annotation is gone at run time. Every value is OFFSET plus a small index, so the codes start at
 * 0x101. The FUN_ group restarts at OFFSET + 1, so its values overlap the first group. The IntDef
 * accepts the first group plus FUN_CASH only.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Desc pboc 参数类型
 */
@IntDef({PBOCOption.MSC_PAY, PBOCOption.ONLINE_PAY, PBOCOption.ONLINE_INQUIRY, PBOCOption.ONLINE_CREDIT_FOR_LOAD,
        PBOCOption.OFFLINE_INQUIRY, PBOCOption.ONLINE_CANCEL, PBOCOption.GET_TRACK2, PBOCOption.PRE_AUTH,
        PBOCOption.PRE_AUTH_COMPLETE_REQUEST, PBOCOption.PRE_AUTH_CANCEL, PBOCOption.PRE_AUTH_COMPLETE_NOTIFIATION,
        PBOCOption.PRE_AUTH_COMPLETE_CANCEL, PBOCOption.NO_PBOC, PBOCOption.READ_IC_CARD_OFFLINE_INFO, PBOCOption.ONLINE_CREDIT_FOR_CIRCLE,
        PBOCOption.FUN_CASH})
@Retention(RetentionPolicy.SOURCE)
public @interface PBOCOption{
    // The base 0x100 (256) lifts every code above the range 0 to 255, e.g. MSC_PAY = 256 + 1 =
    // 257.
    int OFFSET = 0x100;
    int MSC_PAY = OFFSET + 1;
    int ONLINE_PAY = OFFSET + 2;
    int ONLINE_INQUIRY = OFFSET + 3;
    int ONLINE_CREDIT_FOR_LOAD = OFFSET + 4;
    int OFFLINE_INQUIRY = OFFSET + 5;
    int ONLINE_CANCEL = OFFSET + 6;
    int GET_TRACK2 = OFFSET + 7;
    int PRE_AUTH = OFFSET + 8;
    int PRE_AUTH_COMPLETE_REQUEST = OFFSET + 9;
    int PRE_AUTH_CANCEL = OFFSET + 10;
    int PRE_AUTH_COMPLETE_NOTIFIATION = OFFSET + 11;
    int PRE_AUTH_COMPLETE_CANCEL = OFFSET + 12;
    int NO_PBOC = OFFSET + 13;
    int READ_IC_CARD_OFFLINE_INFO = OFFSET + 14;//读脱机余额和脱机记录
    int ONLINE_CREDIT_FOR_CIRCLE = OFFSET + 15;//联机循环抵消



    // Numbering restarts at OFFSET + 1, so TYPEBEGIN equals MSC_PAY (257) and FUN_SALE equals
    // ONLINE_PAY (258). Constants from the two groups cannot appear as cases of one switch, since
    // duplicate case labels do not compile.
    int TYPEBEGIN = OFFSET + 1;//交易类型
    int FUN_SALE = OFFSET + 2;//消费
    int FUN_SALEVOID = OFFSET + 3;//消费撤销
    int FUN_REFUND = OFFSET + 4;//退货
    int FUN_PREAUTH = OFFSET + 5;//预授权
    int FUN_PREAUTH_VOID = OFFSET + 6;//预授权撤销
    int FUN_PREAUTH_COMPLETE_NOTIFY = OFFSET + 7;//预授权完成
    int FUN_PREAUTH_COMPLETE_REQUEST = OFFSET + 8;//预授权完成请求
    int FUN_PREAUTH_COMPLETE_REQUEST_VOID = OFFSET + 9; //预授权完成请求撤销
    int FUN_PREAUTH_QUERY = OFFSET + 10; //预授权查询
    int FUN_HAND_PREAUTHVOID = OFFSET + 11; //预授权撤销
    int FUN_HAND_PREAUTHCOMPLETE = OFFSET + 12; //预授权完成
    int FUN_HAND_PREAUTHCOMPLETE_VOID = OFFSET + 13;//预授权完成撤销

    int FUN_STAGE_SALE = OFFSET + 14; //分期付款
    int FUN_STAGE_SALEVOID = OFFSET + 15; //分期付款撤销
    int FUN_STAGE_REFUND = OFFSET + 16;//分期付款退货
    int FUN_FIND_SIGN = OFFSET + 17; // 查找签购单
    int FUN_FIND_SIGN_REQUEST = OFFSET + 18; //签购单认领清单
    int FUN_FIND_CHECK = OFFSET + 19; //对账
    int FUN_FIND_COLLECTION = OFFSET + 20; //结算
    int FUN_CASH_COLLECTION = OFFSET + 21; //现金结算
    int FUN_UPCASH_SALE_CL = OFFSET + 22;//取现消费撤销
    int FUN_UPCASH_SALE = OFFSET + 23;//取现消费
    int FUN_UPCASH_QUERY_BALANCE = OFFSET + 24;//取现余额查询
    int FUN_UPCASH_QUERY_DETAIL = OFFSET + 25;//取现明细查询
    int FUN_UPCASH_OFFLINE_REFUND = OFFSET + 26;//取现脱机退货
    int FUN_QUERYBALANCE = OFFSET + 27;//余额查询

    // Numbering jumps from OFFSET + 27 (0x11B) to OFFSET + 31, leaving 0x11C to 0x11E without a
    // name.
    int FUN_EC_TRANSFER_CASH=OFFSET + 31;//电子现金转账
    int FUN_EC_TRANSFER_FROM=OFFSET + 32;//电子现金消费 转出
    int FUN_EC_TRANSFER_NOFROM=OFFSET + 33;//电子现金消费 不转出
    int FUN_EC_TRANSDER_CASH_VOID=OFFSET + 34;//电子现金取消
    // FUN_CASH (256 + 35 = 291) is the only FUN_ constant listed in the IntDef above; the codes
    // after it continue at OFFSET + 36 to OFFSET + 38.
    int FUN_CASH=OFFSET + 35;//现金交易


    int FUN_RUAPY_VOID = OFFSET + 36;
    int FUN_RUAPY_BALANCE_ENQUIRY = OFFSET + 37;
    int FUN_RUAPY_MONEY_ADD = OFFSET + 38;

}
