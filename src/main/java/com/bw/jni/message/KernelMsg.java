/*
 * Holds the user-facing display strings and transaction-type names as mutable static state shared
 * across the program. getTransText turns a numeric transaction type into a name taken from the
 * VisaType or EmvType arrays. switchLanguage stores the chosen language in LANGUAGE and then calls
 * initLanguage, which reassigns the MSG_* fields. The MSG_* fields hold their declared text from
 * class load until a switchLanguage call, so callers see replaced text only when they read the
 * fields after that call.
 */
package com.bw.jni.message;

/**
 * EMV Transaction not different interface “DF02（MSG ID）” notice info
 **/
public class KernelMsg {
    /**
     * initLanguage tests only for LANGUAGE_CHE; any other value, including LANGUAGE_ENG, takes the
     * English branch.
     */
    public static final int LANGUAGE_CHE = 0;
    public static final int LANGUAGE_ENG = 1;
    /**
     * Defaults to LANGUAGE_ENG, but this declaration runs no initLanguage, so the MSG_* fields
     * keep their declared text until switchLanguage is called.
     */
    public static int LANGUAGE = LANGUAGE_ENG;
    /**
     * Public and not final, so writing an element changes what getTransText returns; indexes 0–3
     * match codes 0–3.
     */
    public static String[] VisaType = {"Sale", "Refund", "Cash", "CashBack"};
    /**
     * Index i is returned for code i+5, e.g. code 10 gives EmvType[5], "Transfer".
     */
    public static String[] EmvType = {"Goods", "Cash", "CashBack", "Service", "Inquiry", "Transfer", "Payment", "Admin", "Deposit"};
    /**
     * Get Transaction Type
     * @param TransType
     * @return
     */
    public static String getTransText(int TransType) {
        // Stays empty for any code without a case: 4, negatives, and anything above 13, such as
        // KernelParam's 0x6c.
        String data = "";
        switch (TransType) {
            case 0:
                data = VisaType[0];
                break;
            case 1:
                data = VisaType[1];
                break;
            case 2:
                data = VisaType[2];
                break;
            case 3:
                data = VisaType[3];
                break;
            case 5:
                data = EmvType[0];
                break;
            case 6:
                data = EmvType[1];
                break;
            case 7:
                data = EmvType[2];
                break;
            case 8:
                data = EmvType[3];
                break;
            case 9:
                data = EmvType[4];
                break;
            case 10:
                data = EmvType[5];
                break;
            case 11:
                data = EmvType[6];
                break;
            case 12:
                data = EmvType[7];
                break;
            case 13:
                data = EmvType[8];
                break;
            default:
                break;
        }
        return data;
    }

    /**
     * Language Switch
     * @param Language
     */
    public static void switchLanguage(int Language) {
        // LANGUAGE must be set before initLanguage runs, because initLanguage reads it to choose
        // the branch.
        LANGUAGE = Language;
        initLanguage();
    }

    private static void initLanguage() {
        // With LANGUAGE_CHE nothing is reassigned, so every field keeps whatever text it held
        // before the call.
        if (LANGUAGE != LANGUAGE_CHE) {
            MSG_ID_CANCEL = "Transaction Cancel";
            MSG_DETECT = "Detection Card Timeout";
            MSG_TRANS_AMT = "Trans Amt";
            MSG_USER_CANCLE = "User Cancle,Exit";
            MSG_INPUT_AMT = "Please enter Trans Amt";
            MSG_AFFIRM = "Affirm";
            MSG_CI_TRANS_AMT = "Trans Amt :";
            MSG_PLEASE_ENTER_CASH_BACK_AMT = "Please enter cash back amt";
            MSG_INSERTED_ICCARD = "IcCard Trans";
            MSG_INSERTED_MAGCARD = "MagCard Trans";
            MSG_INSERTED_PICC = "PiccCard Trans";
            MSG_MUTIL_INSERTED_PICC = "Multiple cards , Present a single card";
            MSG_ICCARD_MAGCARD_PICC = "Present the card";
            // Several English values differ from the declared defaults: after
            // switchLanguage(LANGUAGE_ENG), MSG_ID_SEE_PHONE becomes "SEE PHONE" instead of "See
            // Phone for Instructions", and MSG_ID_DECLINED, MSG_ID_INSERT_CARD, MSG_ID_TRY_AGAIN
            // and MSG_ID_1C change in the same way.
            MSG_ID_SEE_PHONE = "SEE PHONE";
            MSG_ID_18 = "Please Insert or Swipe Card";
            MSG_ID_DECLINED = "DECLINED";
            MSG_ID_ONLINE_DECLINED = "Online Declined";
            MSG_ID_OFFLINE_DECLINED = "Offline Declined";
            MSG_ID_INSERT_CARD = "Try another interface";
            MSG_ID_CARD_READ_OK = "Card Rrad Ok,Remove Card";
            MSG_ID_TRY_AGAIN = "SECOND TAP";
            MSG_ID_PLEASE_WAIT = "   Processing  ";
            MSG_ID_REMOVE_CARD = "   Remove card ";
            MSG_ID_PROCCESSING_ERROR = "Processing error";
            MSG_ID_ENTER_PIN = "Please enter your PIN";
            MSG_ID_APPROVED = "Approved";
            MSG_ID_APPROVED_AND_SIGN = "Approved \ufffdC Sign";
            MSG_ID_ONLINE_REQUEST_APPROVED = "Online Approved";
            MSG_ID_1C = "Transaction Error";
            MSG_ID_2C = "Transaction Termination";
            MSG_OTHER_CARD = "Error, Other Card";
            MSG_ID_DISPLAY_CLEAR = "                ";
            MSG_ID_TERMINATE = "    Terminate    ";
            MSG_ID_END_APPLICATION = "End Application";
        }
    }

    /**
     * These are the values seen before any switchLanguage call; the English branch of initLanguage
     * overwrites each of them except MSG_ID_AUTHORIZING_PLEASE_WAIT.
     */
    public static String MSG_ID_CANCEL = "Transaction Cancel";
    public static String MSG_DETECT = "Detection Card Timeout";
    public static String MSG_TRANS_AMT = "Trans Amt";
    public static String MSG_USER_CANCLE = "User Cancle,Exit";
    public static String MSG_INPUT_AMT = "Please enter Trans Amt";
    public static String MSG_AFFIRM = "Affirm";
    public static String MSG_CI_TRANS_AMT = "Trans Amt :";
    public static String MSG_PLEASE_ENTER_CASH_BACK_AMT = "Please enter cash back amt";
    public static String MSG_INSERTED_ICCARD = "IcCard Trans";
    public static String MSG_INSERTED_MAGCARD = "MagCard Trans";
    public static String MSG_INSERTED_PICC = "PiccCard Trans";
    public static String MSG_MUTIL_INSERTED_PICC = "Multiple cards , Present a single card";
    public static String MSG_ICCARD_MAGCARD_PICC = "Present the card";
    public static String MSG_ID_SEE_PHONE = "See Phone for Instructions";
    public static String MSG_ID_18 = "Please Insert or Swipe Card";
    public static String MSG_ID_DECLINED = "Not Authorized";
    public static String MSG_ID_ONLINE_DECLINED = "Online Declined";
    public static String MSG_ID_OFFLINE_DECLINED = "Offline Declined";
    public static String MSG_ID_INSERT_CARD = "Please Insert Card";
    public static String MSG_ID_CARD_READ_OK = "Card Rrad Ok,Remove Card";
    public static String MSG_ID_TRY_AGAIN = "Present Card Again";
    public static String MSG_ID_PLEASE_WAIT = "   Processing  ";
    /**
     * initLanguage never assigns this field, so it keeps this text through every language switch.
     */
    public static String MSG_ID_AUTHORIZING_PLEASE_WAIT = "  Authorizing,Please Wait  ";
    public static String MSG_ID_REMOVE_CARD = "   Remove card ";
    public static String MSG_ID_PROCCESSING_ERROR = "Processing error";
    public static String MSG_ID_ENTER_PIN = "Please enter your PIN";
    public static String MSG_ID_APPROVED = "Approved";
    public static String MSG_ID_APPROVED_AND_SIGN = "Approved \ufffdC Sign";
    public static String MSG_ID_ONLINE_REQUEST_APPROVED = "Online Approved";
    public static String MSG_ID_1C = "Insert, Swipe or Try Another Card";
    public static String MSG_ID_2C = "Transaction Termination";
    public static String MSG_OTHER_CARD = "Error, Other Card";
    /**
     * Made only of spaces, so displaying it blanks the earlier text on that line.
     */
    public static String MSG_ID_DISPLAY_CLEAR = "                ";
    public static String MSG_ID_TERMINATE = "    Terminate    ";
    public static String MSG_ID_END_APPLICATION = "End Application";
}
