/*
 * Parses EMV terminal parameters held as TLV byte buffers and registers them with the POS SDK's
 * EMV core: application (AID) records, CA public keys (plain and the ArithInd 4 variant) and BIN
 * exception entries. Each load method walks the buffer tag by tag, copies values into one SDK
 * record after size checks, sets fixed defaults and flags, then hands the record to the EMV core,
 * and for some records also to PiccParam. All instance methods reach the EMV core through the
 * static mPosEmv, which getInstance creates and initialises, so getInstance must run before any
 * loader. writeAid and writeCapk feed the built-in hex tables from CUPParam through the same
 * loaders.
 */
package com.tormerix.utils;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.bw.jni.PiccParam;
import com.bw.jni.entity.PiccAid;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvSmCapk;

public class LoadParamManage {

    /**
     * EMV core handle shared by every instance method; it stays null until getInstance runs, so
     * the loaders depend on getInstance having been called first.
     */
    private static PosEmvCoreManager mPosEmv = null;
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static LoadParamManage loadParam = null;

    /**
     * Reports whether all of src fits into dest starting at destPos, so the arraycopy that follows
     * cannot overrun. For example, a 16-byte dest with destPos 1 accepts a 15-byte src but rejects
     * a 16-byte one. A null dest or negative destPos is rejected.
     */
    private static boolean fitsInto(byte[] src, byte[] dest, int destPos) {
        return dest != null && destPos >= 0 && src.length <= dest.length - destPos;
    }

    /**
     * Creates the instance on first use and, separately, fetches the default EMV core and calls
     * EmvEnvInit only while mPosEmv is still null, so the environment is initialised once per
     * process rather than on every call.
     */
    public static LoadParamManage getInstance() {
        if (loadParam == null) {
            loadParam = new LoadParamManage();
        }
        if (mPosEmv == null) {
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }
        return loadParam;
    }

    /**
     * Loads the same TLV buffer twice: first as a contactless record, whose result is discarded,
     * then as a contact record, whose EMV core result becomes the return value. Each capability
     * array is applied only on its own path.
     */
    public int LoadAIDParam(byte[] emvParam, int dataLength,
                            byte[] contactCapability, byte[] contactlessCapability,byte[] contactExCapability) {
        LogUtil.si(getClass(),("AID[" + dataLength + "]" + BCDHelper
                .hex2DebugHexString(emvParam, dataLength)));
        LoadContactlessAIDParam(emvParam, dataLength, contactlessCapability);
        return LoadContactAIDParam(emvParam, dataLength, contactCapability, contactExCapability);
    }

    /**
     * Builds a PiccAid from the TLV buffer and, only when oversea-card support is enabled,
     * registers it with PiccParam. It returns -1 on a malformed or oversized tag and 0 otherwise,
     * including when nothing is registered, because the PiccAddAid result is not checked.
     */
    public int LoadContactlessAIDParam(byte[] emvParam, int dataLength,
                            byte[] contactlessCapability) {
        LogUtil.si(getClass(),("AID[" + dataLength + "]" + BCDHelper
                .hex2DebugHexString(emvParam, dataLength)));
        int i = 0;
        int[] tagInfo = null;
        byte[] buffer = null;
        long amtTmp = 0;
        PiccAid appParam = new PiccAid();

        // Parsing stops at dataLength, but each value's bounds are checked against the whole array
        // length, so dataLength must not exceed emvParam.length.
        while (i < dataLength) {
            // TLVParse_new is expected to return {tag, value offset, value length}; the offset is
            // used as the start of the value and offset plus length as the start of the next tag.
            tagInfo = AppUtil.TLVParse_new(emvParam, i);
            if (tagInfo == null || tagInfo.length != 3) {
                return -1;
            }

            // Rejects negative offsets or lengths and any value that would run past the end of
            // emvParam, before the copy below can throw.
            if (tagInfo[1] < 0 || tagInfo[2] < 0 || emvParam.length < tagInfo[1] + tagInfo[2]) {
                return -1;
            }

            // i is moved to the value start only so the value can be copied; it is advanced past
            // the value at the bottom of the loop.
            i = tagInfo[1];
            buffer = new byte[tagInfo[2]];
            System.arraycopy(emvParam, i, buffer, 0, buffer.length);

            switch (tagInfo[0]) {
                // The AID value is copied in full after the size check, and AidLen records how
                // many bytes of the AID array are meaningful.
                case 0X9F06:
                    if (!fitsInto(buffer, appParam.AID, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.AID, 0, buffer.length);
                    appParam.AidLen = (byte) buffer.length;
                    break;

                // Tags 9F09 and 9F08 both write into Version, so whichever appears later in the
                // buffer wins.
                case 0X9F09:
                    if (!fitsInto(buffer, appParam.Version, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.Version, 0,
                            buffer.length);
                    break;
                case 0X9F08:
                    if (!fitsInto(buffer, appParam.Version, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.Version, 0,
                            buffer.length);
                    break;
                case 0X9F1B:
                    // The digit string is read as hexadecimal, so a value whose string is
                    // "00002710" gives a floor limit of 10000. Non-hex characters make
                    // Long.parseLong throw NumberFormatException, which is not caught here.
                    String floorLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(floorLimitDigits, 16);
                    appParam.FloorLimit = amtTmp;
                    LogUtil.si(getClass(),"[0x9F1B]" + appParam.FloorLimit);
                    break;
                case 0x9F33:
                    // The card-side capability is stored only when the property allows AID
                    // capabilities; values longer than 3 bytes are truncated to their first 3
                    // bytes, and useTC marks the field as set.
                    if (Property.getInstance().ifSupportSetAidCapability()) {
                        if (buffer.length > 3) {
                            System.arraycopy(buffer, 0, appParam.Capability, 0, 3);
                        } else {
                            System.arraycopy(buffer, 0, appParam.Capability, 0, buffer.length);
                        }
                        appParam.useTC = 1;
                        LogUtil.si(getClass(), "[0x9F33]" + BCDHelper.bcdToString
                                (buffer, 0, buffer.length));
                    }
                    break;
                case 0x9F7B:
                    // Unlike 9F1B, this amount is parsed as decimal; for example "000000010000"
                    // gives 10000. The three EC flags are set whenever the tag is present,
                    // whatever its value.
                    String ecLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    appParam.ucECTSIFlg = 1;
                    appParam.ucECTSIVal = 0x01;
                    appParam.ucECTTLFlg = 1;
                    amtTmp = Long.parseLong(ecLimitDigits, 10);
                    appParam.ulECTTLVal = amtTmp;
                    LogUtil.si(getClass(),("[0x9F7B]" + appParam.ulECTTLVal));
                    break;
                case 0X9F66:
                    // TTQ keeps at most the first 4 value bytes, and useTTQ flags the field as
                    // supplied. This tag and the next three are handled only on the contactless
                    // path; the contact parser ignores them.
                    if (buffer.length > 4) {
                        System.arraycopy(buffer, 0, appParam.TTQ, 0, 4);
                    } else {
                        System.arraycopy(buffer, 0, appParam.TTQ, 0, buffer.length);
                    }
                    appParam.useTTQ = 1;
                    LogUtil.si(getClass(), "[0x9F66]" + BCDHelper.bcdToString
                            (buffer, 0, buffer.length));
                    break;

                case 0Xdf8119:
                    // Only the first byte of the value is kept.
                    if (buffer.length > 1) {
                        System.arraycopy(buffer, 0, appParam.NoCVM, 0, 1);
                    } else {
                        System.arraycopy(buffer, 0, appParam.NoCVM, 0, buffer.length);
                    }
                    appParam.useNoCVM = 1;
                    LogUtil.si(getClass(), "[0xDF8119]" + BCDHelper.bcdToString
                            (buffer, 0, buffer.length));
                    break;
                case 0XDF8B02:
                    // At most the first 4 bytes are kept.
                    if (buffer.length > 4) {
                        System.arraycopy(buffer, 0, appParam.DF8B02, 0, 4);
                    } else {
                        System.arraycopy(buffer, 0, appParam.DF8B02, 0, buffer.length);
                    }
                    appParam.useDF8B02 = 1;
                    LogUtil.si(getClass(), "[0xDF8B02]" + BCDHelper.bcdToString
                            (buffer, 0, buffer.length));
                    break;


                case 0X9F1D:
                    // At most the first 8 bytes are kept.
                    if (buffer.length > 8) {
                        System.arraycopy(buffer, 0, appParam.TMRD, 0, 8);
                    } else {
                        System.arraycopy(buffer, 0, appParam.TMRD, 0, buffer.length);
                    }
                    appParam.useTMRD = 1;
                    LogUtil.si(getClass(), "[0x9F1D]" + BCDHelper.bcdToString(buffer,
                            0, buffer.length));
                    break;
                // Each of the three limit tags sets its existence flag first and then parses the
                // value as decimal into a long; this path stores the long as-is, whereas the
                // contact path clamps it to Integer.MAX_VALUE.
                case 0Xdf21:
                    appParam.IfTermDoCvmMoneyLimitExist = 1;
                    String cvmLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(cvmLimitDigits, 10);
                    appParam.TermDoCvmMoneyLimit = amtTmp;
                    LogUtil.si(getClass(),"[0xDF21]" + appParam.TermDoCvmMoneyLimit);
                    break;
                case 0Xdf20:
                    appParam.IfContactlessTransMoneyLimitExist = 1;
                    String transLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(transLimitDigits, 10);
                    appParam.ContactlessTransMoneyLimit = amtTmp;
                    LogUtil.si(getClass(),("[0xDF20]" + appParam.ContactlessTransMoneyLimit));
                    break;
                case 0Xdf19:
                    appParam.IfContactlessOfflineTransMoneyLimitExist = 1;
                    String offlineLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(offlineLimitDigits, 10);
                    appParam.ContactlessOfflineTransMoneyLimit = amtTmp;
                    LogUtil.si(getClass(),("[0xDF19]" + appParam.ContactlessOfflineTransMoneyLimit));
                    break;
                case 0Xdf18:
                    // Only the first value byte is used; the rest is ignored.
                    appParam.OnlinePinSpt = buffer[0];
                    break;
                case 0Xdf17:
                    // Parsed as a decimal byte, so a string of "20" gives 20, while anything above
                    // 127 or containing non-digits throws NumberFormatException.
                    String targetPercentDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    appParam.TargetPer = Byte.parseByte(targetPercentDigits , 10);
                    break;
                case 0Xdf16:
                    String maxTargetPercentDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    appParam.MaxTargetPer = Byte.parseByte(maxTargetPercentDigits , 10);
                    break;
                case 0Xdf15:
                    String thresholdDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    // The threshold is read as hexadecimal, like the floor limit, not as decimal
                    // like the other amounts.
                    amtTmp = Long.parseLong(thresholdDigits, 16);
                    appParam.Threshold = amtTmp;
                    LogUtil.si(getClass(),"[0xDF15]" + appParam.Threshold);
                    break;
                case 0Xdf14:
                    // DOLs are stored length-prefixed: byte 0 holds the value length and the value
                    // follows from index 1, so the check reserves one byte for that prefix.
                    if (!fitsInto(buffer, appParam.dDOL, 1)) {
                        return -1;
                    }
                    appParam.dDOL[0] = (byte) buffer.length;
                    System.arraycopy(buffer, 0, appParam.dDOL, 1, buffer.length);
                    break;
                case 0Xdf13:
                    // The three terminal action codes are copied verbatim after the size check;
                    // shorter values leave the remaining bytes of each array as they were.
                    if (!fitsInto(buffer, appParam.TACDenial, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACDenial, 0,
                            buffer.length);
                    break;
                case 0Xdf12:
                    if (!fitsInto(buffer, appParam.TACOnline, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACOnline, 0,
                            buffer.length);
                    break;
                case 0Xdf11:
                    if (!fitsInto(buffer, appParam.TACDefault, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACDefault, 0,
                            buffer.length);
                    break;
                case 0xdf01:
                    // Only the first value byte is used as the selection flag.
                    appParam.SelFlag = buffer[0];
                    break;
                case 0x97:
                    if (!fitsInto(buffer, appParam.tDOL, 1)) {
                        return -1;
                    }
                    appParam.tDOL[0] = (byte) buffer.length;
                    System.arraycopy(buffer, 0, appParam.tDOL, 1, buffer.length);
                    break;
                // Unknown tags are skipped silently; parsing continues with the next tag.
                default:
                    break;
            }
            // Advances past the value using the parsed offset and length rather than the old i, so
            // tag and length bytes are not re-read.
            i = tagInfo[1] + tagInfo[2];
        }
        // These four settings are fixed regardless of the TLV input and overwrite anything the
        // buffer might have implied.
        appParam.RandTransSel = 1;
        appParam.VelocityCheck = 1;
        appParam.FloorLimitCheck = 1;
        appParam.TermLeastTransLimit = 10000;

        // The AID-initialised flag is set as soon as parsing succeeds, even when the oversea
        // property prevents the record from being registered below.
        GlobalTransData.getInstance().setAidInit(true);
        if (Property.getInstance().isIfSupportOverseaCards()) {
            // A 3-byte capability argument, applied after the loop, overrides any 9F33 value from
            // the buffer; any other length or null leaves the parsed value in place.
            if (contactlessCapability != null && contactlessCapability.length == 3) {
                if (Property.getInstance().ifSupportSetAidCapability()) {
                    appParam.useTC = 1;
                    System.arraycopy(contactlessCapability, 0, appParam.Capability,
                            0, 3);
                    LogUtil.si(getClass(),"appParam.useTC:" + appParam.useTC);
                    LogUtil.si(getClass(),"appParam.Capability:"
                            + BCDHelper.bcdToString(appParam.Capability, 0, appParam.Capability.length)
                      );
                }
            }

            LogUtil.si(getClass(),"save aidParam");
            LogUtil.si(getClass(),"appParam contactless:" + appParam.toString());
            // Registers the record; the result is not inspected, and the method still returns 0.
            PiccParam.getInstance().PiccAddAid(appParam);
        }
        return 0;
    }
    /**
     * Builds a PosEmvAppList from the TLV buffer and adds it to the EMV core, returning -1 on a
     * malformed or oversized tag and otherwise the value of EmvAddTermSptApp. The tag handling
     * mirrors the contactless parser, except that amounts are narrowed to int and four
     * contactless-only tags are ignored.
     */
    public int LoadContactAIDParam(byte[] emvParam, int dataLength, byte[] contactCapability, byte[] contactExCapability) {
        LogUtil.si(getClass(),("AID[" + dataLength + "]" + BCDHelper
                .hex2DebugHexString(emvParam, dataLength)));
        int i = 0;
        int[] tagInfo = null;
        byte[] buffer = null;
        long amtTmp = 0;
        PosEmvAppList appParam = new PosEmvAppList();

        // Same bounds rules as the contactless loop: values are checked against emvParam.length,
        // while dataLength only controls when parsing stops.
        while (i < dataLength) {
            tagInfo = AppUtil.TLVParse_new(emvParam, i);
            if (tagInfo == null || tagInfo.length != 3) {
                return -1;
            }

            if (tagInfo[1] < 0 || tagInfo[2] < 0 || emvParam.length < tagInfo[1] + tagInfo[2]) {
                return -1;
            }

            i = tagInfo[1];
            buffer = new byte[tagInfo[2]];
            System.arraycopy(emvParam, i, buffer, 0, buffer.length);

            switch (tagInfo[0]) {
                case 0X9F06:
                    if (!fitsInto(buffer, appParam.AID, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.AID, 0, buffer.length);
                    appParam.AidLen = (byte) buffer.length;
                    break;

                case 0X9F09:
                    if (!fitsInto(buffer, appParam.Version, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.Version, 0,
                            buffer.length);
                    break;
                case 0X9F08:
                    if (!fitsInto(buffer, appParam.Version, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.Version, 0,
                            buffer.length);
                    break;
                case 0X9F1B:
                    String floorLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(floorLimitDigits, 16);
                    // The record field is an int, so hex values above Integer.MAX_VALUE are
                    // clamped rather than wrapped; for example "FFFFFFFFFF" gives
                    // Integer.MAX_VALUE instead of a negative number.
                    if (amtTmp > Integer.MAX_VALUE) {
                        appParam.FloorLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.FloorLimit = (int) amtTmp;
                    }
                    LogUtil.si(getClass(),"[0x9F1B]" + appParam.FloorLimit);
                    break;
                case 0x9F33:
                    if (Property.getInstance().ifSupportSetAidCapability()) {
                        if (buffer.length > 3) {
                            System.arraycopy(buffer, 0, appParam.Capability, 0, 3);
                        } else {
                            System.arraycopy(buffer, 0, appParam.Capability, 0, buffer.length);
                        }
                        appParam.useTC = 1;
                        LogUtil.si(getClass(), "[0x9F33]" + BCDHelper.bcdToString
                                (buffer, 0, buffer.length));
                    }
                    break;
                case 0x9F7B:
                    String ecLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    appParam.ucECTSIFlg = 1;
                    appParam.ucECTSIVal = 0x01;
                    appParam.ucECTTLFlg = 1;
                    amtTmp = Long.parseLong(ecLimitDigits, 10);
                    // Decimal amounts follow the same clamping; a string of "9999999999" stores
                    // Integer.MAX_VALUE.
                    if (amtTmp > Integer.MAX_VALUE) {
                        appParam.ulECTTLVal = Integer.MAX_VALUE;
                    } else {
                        appParam.ulECTTLVal = (int) amtTmp;
                    }

                    LogUtil.si(getClass(),("[0x9F7B]" + appParam.ulECTTLVal));
                    break;
                case 0Xdf21:
                    appParam.IfTermDoCvmMoneyLimitExist = 1;
                    String cvmLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(cvmLimitDigits, 10);
                    if (amtTmp > Integer.MAX_VALUE) {
                        appParam.TermDoCvmMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.TermDoCvmMoneyLimit = (int) amtTmp;
                    }
                    LogUtil.si(getClass(),"[0xDF21]" + appParam.TermDoCvmMoneyLimit);
                    break;
                case 0Xdf20:
                    appParam.IfContactlessTransMoneyLimitExist = 1;
                    String transLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(transLimitDigits, 10);
                    if (amtTmp > Integer.MAX_VALUE) {
                        appParam.ContactlessTransMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.ContactlessTransMoneyLimit = (int) amtTmp;
                    }
                    LogUtil.si(getClass(),("[0xDF20]" + appParam.ContactlessTransMoneyLimit));
                    break;
                case 0Xdf19:
                    appParam.IfContactlessOfflineTransMoneyLimitExist = 1;
                    String offlineLimitDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(offlineLimitDigits, 10);
                    if (amtTmp > Integer.MAX_VALUE) {
                        appParam.ContactlessOfflineTransMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.ContactlessOfflineTransMoneyLimit = (int) amtTmp;
                    }
                    LogUtil.si(getClass(),("[0xDF19]" + appParam.ContactlessOfflineTransMoneyLimit));
                    break;
                case 0Xdf18:
                    appParam.OnlinePinSpt = buffer[0];
                    break;
                case 0Xdf17:
                    String targetPercentDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    appParam.TargetPer = Byte.parseByte(targetPercentDigits , 10);
                    break;
                case 0Xdf16:
                    String maxTargetPercentDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    appParam.MaxTargetPer = Byte.parseByte(maxTargetPercentDigits , 10);
                    break;
                case 0Xdf15:
                    String thresholdDigits = BCDHelper.bcdToString(buffer, 0, buffer.length);
                    amtTmp = Long.parseLong(thresholdDigits, 16);
                    if (amtTmp > Integer.MAX_VALUE) {
                        appParam.Threshold = Integer.MAX_VALUE;
                    } else {
                        appParam.Threshold = (int) amtTmp;
                    }
                    LogUtil.si(getClass(),"[0xDF15]" + appParam.Threshold);
                    break;
                case 0Xdf14:
                    if (!fitsInto(buffer, appParam.dDOL, 1)) {
                        return -1;
                    }
                    appParam.dDOL[0] = (byte) buffer.length;
                    System.arraycopy(buffer, 0, appParam.dDOL, 1, buffer.length);
                    break;
                case 0Xdf13:
                    if (!fitsInto(buffer, appParam.TACDenial, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACDenial, 0,
                            buffer.length);
                    break;
                case 0Xdf12:
                    if (!fitsInto(buffer, appParam.TACOnline, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACOnline, 0,
                            buffer.length);
                    break;
                case 0Xdf11:
                    if (!fitsInto(buffer, appParam.TACDefault, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACDefault, 0,
                            buffer.length);
                    break;
                case 0xdf01:
                    appParam.SelFlag = buffer[0];
                    break;
                case 0x97:
                    if (!fitsInto(buffer, appParam.tDOL, 1)) {
                        return -1;
                    }
                    appParam.tDOL[0] = (byte) buffer.length;
                    System.arraycopy(buffer, 0, appParam.tDOL, 1, buffer.length);
                    break;
                // Besides unknown tags, 9F66, DF8119, DF8B02 and 9F1D fall through to here on the
                // contact path and are not stored.
                default:
                    break;
            }
            i = tagInfo[1] + tagInfo[2];
        }
        appParam.RandTransSel = 1;
        appParam.VelocityCheck = 1;
        appParam.FloorLimitCheck = 1;
        appParam.TermLeastTransLimit = 10000;

        GlobalTransData.getInstance().setAidInit(true);


        // A 5-byte extended capability argument is applied when the property allows it, and useATC
        // marks it as set; any other length leaves ExCapability untouched.
        if (contactExCapability != null && contactExCapability.length == 5) {
            if (Property.getInstance().ifSupportSetAidExCapability()) {
                appParam.useATC = 1;
                System.arraycopy(contactExCapability, 0, appParam.ExCapability,
                        0, 5);
                LogUtil.si(getClass(),"appParam.useATC:" + appParam.useATC);
                LogUtil.si(getClass(),"appParam.ExCapability:"
                        + BCDHelper.bcdToString(appParam.ExCapability, 0, appParam.ExCapability.length));
            }
        }
        // As on the contactless path, a 3-byte capability argument applied after parsing takes
        // precedence over a 9F33 value from the buffer.
        if (contactCapability != null && contactCapability.length == 3) {
            if (Property.getInstance().ifSupportSetAidCapability()) {
                appParam.useTC = 1;
                System.arraycopy(contactCapability, 0, appParam.Capability,
                        0, 3);
                LogUtil.si(getClass(),"appParam.useTC:" + appParam.useTC);
                LogUtil.si(getClass(),"appParam.Capability:"
                        + BCDHelper.bcdToString(appParam.Capability, 0, appParam.Capability.length));
            }
        }

        LogUtil.si(getClass(),"save aidParam");
        LogUtil.si(getClass(),"appParam contact:" + appParam.toString());
        // The EMV core's result is the method's result, so callers such as LoadAIDParam see
        // whether registration succeeded.
        return mPosEmv.EmvAddTermSptApp(appParam);

    }


    /**
     * Registers an already built application record without any parsing or defaults.
     */
    public int LoadAIDParam(PosEmvAppList appParam) {

        return mPosEmv.EmvAddTermSptApp(appParam);
    }

    /**
     * Parses a CAPK TLV buffer into a PosEmvCapk and adds it to the EMV core, also passing it to
     * PiccParam when oversea cards are supported. If the algorithm indicator is 4, the whole
     * buffer is handed to LoadSm4CAPKParam instead.
     */
    public int LoadCAPKParam(byte[] emvParam, int dataLength) {

        LogUtil.si(getClass(),("CAPK[" + dataLength + "]" + BCDHelper
                .hex2DebugHexString(emvParam, dataLength)));
        int i = 0;
        short[] tagInfo = null;
        byte[] buffer = null;
        PosEmvCapk cApk = new PosEmvCapk();
        PosEmvCapk capk = new PosEmvCapk();

        while (i < dataLength) {

            // TLVParse returns shorts, so tags above 0x7FFF come back negative; that is why the
            // cases below cast their tag constants to short.
            tagInfo = AppUtil.TLVParse(emvParam, i);
            if (tagInfo == null || tagInfo.length != 3) {
                return -1;
            }
            LogUtil.si(getClass(),("tagInfo.length=" + tagInfo.length));
            if (emvParam.length < tagInfo[1] + tagInfo[2]) {
                return -1;
            }

            i = tagInfo[1];
            LogUtil.si(getClass(),("TLVParse tagInfo[0]=" + StringUtil.toHexString(AppUtil
                    .shortToByte2(tagInfo[0]), false) + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]));
            buffer = new byte[tagInfo[2]];
            System.arraycopy(emvParam, i, buffer, 0, buffer.length);
            LogUtil.si(getClass(),("TLVParse buffer[" + StringUtil.toHexString(buffer) + "]"));
            switch (tagInfo[0]) {
                case (short) 0x9F06:
                    if (!fitsInto(buffer, cApk.RID, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, cApk.RID, 0, buffer.length);
                    break;
                case (short) 0x9F22:
                    cApk.KeyID = buffer[0];
                    break;

                case (short) 0xDF02:
                    // The modulus is limited to 248 bytes as well as to the size of the Modul
                    // array, and ModulLen records its actual length.
                    if (buffer.length > 248 || !fitsInto(buffer, cApk.Modul, 0)) {
                        return -1;
                    }
                    cApk.ModulLen = buffer.length;
                    System.arraycopy(buffer, 0, cApk.Modul, 0, buffer.length);
                    break;
                case (short) 0xDF04:
                    // ExponentLen keeps the exponent's length, so the unused tail of the Exponent
                    // array is not taken as part of it.
                    if (!fitsInto(buffer, cApk.Exponent, 0)) {
                        return -1;
                    }
                    cApk.ExponentLen = buffer.length;
                    System.arraycopy(buffer, 0, cApk.Exponent, 0, buffer.length);
                    break;
                case (short) 0xDF03:
                    if (!fitsInto(buffer, cApk.CheckSum, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, cApk.CheckSum, 0, buffer.length);
                    break;
                case (short) 0xDF05:
                    byte[] capkexprity = null;
                    // An 8-byte expiry value has its first 2 bytes skipped and its last 6 bytes
                    // treated as ASCII digits packed into 3 BCD bytes; for example ASCII "123456"
                    // becomes 0x12 0x34 0x56. A 4-byte value has its first byte skipped and the
                    // remaining 3 bytes copied unchanged. Any other length leaves ExpDate as it
                    // was.
                    if (tagInfo[2] == 8) {
                        capkexprity = new byte[6];
                        System.arraycopy(buffer, 2, capkexprity, 0, 6);
                        byte[] bcdExp = new byte[3];
                        bcdExp = BCDASCII.fromASCIIToBCD(capkexprity, 0, 6,
                                false);
                        System.arraycopy(bcdExp, 0, cApk.ExpDate, 0, bcdExp.length);
                    } else if (tagInfo[2] == 4) {
                        capkexprity = new byte[3];
                        System.arraycopy(buffer, 1, capkexprity, 0, 3);
                        System.arraycopy(capkexprity, 0, cApk.ExpDate, 0, capkexprity.length);
                    }
                    break;
                case (short) 0xDF06:
                    cApk.HashInd = buffer[0];
                    break;
                case (short) 0xDF07:
                    cApk.ArithInd = buffer[0];
                    // On an indicator of 4, parsing restarts from the beginning of the buffer as
                    // the other key type; everything already gathered in cApk is discarded, and
                    // that loader's result is returned.
                    if (cApk.ArithInd == 4) {
                        return LoadSm4CAPKParam(emvParam, dataLength);
                    }

                    break;
            }
            i = tagInfo[1] + tagInfo[2];
        }
        // The CAPK-initialised flag is set before the key is added, so it is true even if
        // EmvAddCapk fails.
        GlobalTransData.getInstance().setCapkInit(true);
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(getClass(),"capk结构数据:" + cApk.toString());
            PiccParam.getInstance().PiccAddCapk(cApk);
        }
        int ret = mPosEmv.EmvAddCapk(cApk);
        LogUtil.si(getClass(),"mPosEmv.EmvAddCapk ret:" + ret);
        // On failure the key index is logged to help identify which key was rejected; the failure
        // code is still returned.
        if (ret != 0) {
            LogUtil.si(getClass(),"mPosEmv.EmvAddCapk index:" + cApk.KeyID);
        }

        return ret;
    }

    /**
     * Registers an already built CAPK without parsing.
     */
    public int LoadCAPKParam(PosEmvCapk cApk) {

        return mPosEmv.EmvAddCapk(cApk);
    }

    /**
     * Parses the same CAPK TLV layout into a PosEmvSmCapk and adds it with EmvAddSmCapk, whose
     * result is returned. Unlike LoadCAPKParam, this key is not passed to PiccParam.
     */
    public int LoadSm4CAPKParam(byte[] emvParam, int dataLength) {

        LogUtil.si(getClass(),("LoadSm4CAPKParam[" + dataLength + "]" + BCDHelper
                .hex2DebugHexString(emvParam, dataLength)));
        int i = 0;
        short[] tagInfo = null;
        byte[] buffer = null;
        PosEmvSmCapk cApk = new PosEmvSmCapk();
        PosEmvSmCapk capk = new PosEmvSmCapk();

        while (i < dataLength) {

            tagInfo = AppUtil.TLVParse(emvParam, i);
            if (tagInfo == null || tagInfo.length != 3) {
                return -1;
            }
            LogUtil.si(getClass(),("tagInfo.length=" + tagInfo.length));
            if (emvParam.length < tagInfo[1] + tagInfo[2]) {
                return -1;
            }

            i = tagInfo[1];
            LogUtil.si(getClass(),("TLVParse tagInfo[0]=" + StringUtil.toHexString(AppUtil
                    .shortToByte2(tagInfo[0]), false) + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]));
            buffer = new byte[tagInfo[2]];
            System.arraycopy(emvParam, i, buffer, 0, buffer.length);
            LogUtil.si(getClass(),("TLVParse buffer[" + StringUtil.toHexString(buffer) + "]"));
            switch (tagInfo[0]) {
                case (short) 0x9F06:
                    if (!fitsInto(buffer, cApk.RID, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, cApk.RID, 0, buffer.length);
                    break;
                case (short) 0x9F22:
                    cApk.KeyID = buffer[0];
                    break;

                case (short) 0xDF02:
                    // The DF02 value must be exactly 64 bytes; the first 32 become Px and the last
                    // 32 become Py, and any other length fails with -1.
                    if (buffer.length != 64) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, cApk.Px, 0, 32);
                    System.arraycopy(buffer, 32, cApk.Py, 0, 32);
                    break;
                case (short) 0xDF04:
                    if (!fitsInto(buffer, cApk.Exponent, 0)) {
                        return -1;
                    }
                    cApk.ExponentLen = buffer.length;
                    System.arraycopy(buffer, 0, cApk.Exponent, 0, buffer.length);
                    break;
                case (short) 0xDF03:
                    if (!fitsInto(buffer, cApk.checkSum, 0)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, cApk.checkSum, 0, buffer.length);
                    break;
                // Expiry handling matches LoadCAPKParam: 8 bytes means 6 ASCII digits packed into
                // BCD, 4 bytes means 3 raw bytes after the first, and other lengths are ignored.
                case (short) 0xDF05:
                    byte[] capkexprity = null;
                    if (tagInfo[2] == 8) {
                        capkexprity = new byte[6];
                        System.arraycopy(buffer, 2, capkexprity, 0, 6);
                        byte[] bcdExp = new byte[3];
                        bcdExp = BCDASCII.fromASCIIToBCD(capkexprity, 0, 6,
                                false);
                        System.arraycopy(bcdExp, 0, cApk.ExpDate, 0, bcdExp.length);
                    } else if (tagInfo[2] == 4) {
                        capkexprity = new byte[3];
                        System.arraycopy(buffer, 1, capkexprity, 0, 3);
                        System.arraycopy(capkexprity, 0, cApk.ExpDate, 0, capkexprity.length);
                    }
                    break;
                case (short) 0xDF06:
                    cApk.HashInd = buffer[0];
                    break;
                case (short) 0xDF07:
                    // The indicator is only stored here, so feeding the buffer back in cannot
                    // bounce between the two loaders.
                    cApk.ArithInd = buffer[0];
                    break;
            }
            i = tagInfo[1] + tagInfo[2];
            LogUtil.si(getClass(),("TLVParse end i=" + i));
        }
        GlobalTransData.getInstance().setCapkInit(true);
        return mPosEmv.EmvAddSmCapk(cApk);
    }

    /**
     * Reads records made of a 2-character ASCII decimal length followed by that many ASCII BIN
     * digits, and adds each one to the EMV core's exception file. It returns -1 at the first bad
     * record, leaving earlier records already added, and 0 after a full pass.
     */
    public int LoadBINParam(byte[] emvParam, int dataLength, boolean firstLoadBIN) {
        int index = 0;
        int binIndex = 1;
        // On the first load the existing exception entries are cleared, so later calls with
        // firstLoadBIN false append instead of replacing.
        if (firstLoadBIN == true) {
            mPosEmv.EmvDelAllExceptionFile();
        }


        index = 0;
        while (index < dataLength) {
            if (index + 2 > emvParam.length) {
                return -1;
            }
            byte binlen[] = new byte[2];
            System.arraycopy(emvParam, index, binlen, 0, 2);
            // The 2-byte prefix is parsed as decimal text; non-numeric characters throw
            // NumberFormatException, while a prefix such as "-1" parses and is rejected by the
            // check below.
            int len = Integer.parseInt(new String(binlen, 0, 2));
            index += 2;
            if (len < 0 || index + len > emvParam.length) {
                return -1;
            }
            byte[] BIN = new byte[len];
            System.arraycopy(emvParam, index, BIN, 0, len);
            LogUtil.si(getClass(),("binlen: " + BCDHelper.hex2DebugHexString(binlen, 2)));
            LogUtil.si(getClass(),("BIN[" + len + "]" + BCDHelper.hex2DebugHexString(BIN, len)));

            index += len;
            byte[] bin = new byte[12];
            // The ASCII digits are packed into BCD using an even count, so an odd trailing digit
            // is dropped. For the record "06123456", len is 6 and the result is 0x12 0x34 0x56.
            byte[] recvbin = BCDHelper.stringToBcd(new String(BIN), BIN.length / 2 * 2);
            // The 12-byte entry holds at most 11 BCD bytes, and its last byte is reserved for the
            // length, so BINs of more than 22 digits are rejected.
            if (recvbin.length > bin.length - 1) {
                return -1;
            }
            System.arraycopy(recvbin, 0, bin, 0, recvbin.length);
            // The final byte stores the digit count halved; the "123456" example gives 3, and an
            // odd count such as 7 also gives 3.
            bin[11] = (byte) (len / 2);

            // The add result is not checked, so a rejected entry does not stop the loop.
            mPosEmv.EmvAddExceptionFile(bin);

            LogUtil.si(getClass(),("index = " + index));
            binIndex++;
        }

        return 0;
    }

    public void DelExceptionFile() {
        mPosEmv.EmvDelAllExceptionFile();
    }


    /**
     * Removes every CAPK and then every supported application; only the application removal's
     * result is returned.
     */
    public int DeleteAllTerParamFile() {
        mPosEmv.EmvDelAllCapk();
        return mPosEmv.EmvDelAllTermSptApp();
    }

    public void writeAid() {
        LogUtil.si(getClass(),("writeAid() >> "));
        LoadParamManage loadparam;
        int i = 0;
        int bcdLen = 0;
        String tmp = null;
        loadparam = LoadParamManage.getInstance();
        byte[] buffer = null;
        // Each table entry is a hex string packed into ceil(length / 2) bytes; for example a
        // 7-character string gives 4 bytes. It is then loaded as both a contactless and a contact
        // AID, with no capability overrides and with results ignored.
        for (i = 0; i < CUPParam.aid_data.length; i++) {
            tmp = CUPParam.aid_data[i];
            bcdLen = tmp.length() / 2 + tmp.length() % 2;
            buffer = new byte[bcdLen];
            BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);
            LogUtil.si(getClass(),("AID[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen)));
            // Passing null capabilities skips the override blocks after parsing, so only 9F33
            // values in the table can set capabilities.
            loadparam.LoadAIDParam(buffer, bcdLen, null, null,null);
        }

        LogUtil.si(getClass()," END writeAid() %%%%%");
    }

    public void writeCapk() {
        LogUtil.si(getClass(),("writeCapk() >> "));
        LoadParamManage loadparam;
        int i = 0;
        int bcdLen = 0;
        String tmp = null;
        loadparam = LoadParamManage.getInstance();
        byte[] buffer = null;
        // Same hex-to-BCD conversion as writeAid, applied to each CAPK entry; per-key failures are
        // only logged by LoadCAPKParam and do not stop the loop.
        for (i = 0; i < CUPParam.ca_data.length; i++) {
            tmp = CUPParam.ca_data[i];
            bcdLen = tmp.length() / 2 + tmp.length() % 2;
            buffer = new byte[bcdLen];
            BCDASCII.fromASCIIToBCD(tmp.getBytes(), 0, tmp.length(), buffer, 0, false);
            LogUtil.si(getClass(),("CAPK[" + i + "]" + BCDASCII.bytesToHexString(buffer, bcdLen)));
            loadparam.LoadCAPKParam(buffer, bcdLen);
        }

        LogUtil.si(getClass()," END writeCapk() %%%%%");
    }

    public void DeleteAid(String aid) {
        LogUtil.si(getClass()," DeleteAid " + aid);
        // The AID is given as a hex string and packed into bytes before removal; the result of the
        // removal is ignored.
        byte[] aidb = BCDHelper.stringToBcd(aid, aid.length());
        mPosEmv.EmvDelTermSptApp(aidb, aidb.length);
    }

    public void DeleteCapk(byte keyid, String capk) {
        LogUtil.si(getClass()," DeleteCapk " + keyid);
        LogUtil.si(getClass()," DeleteCapk " + capk);
        // The hex string is packed into bytes and passed with the key index to EmvDelCapk; its
        // result is ignored.
        byte[] capkb = BCDHelper.stringToBcd(capk, capk.length());
        mPosEmv.EmvDelCapk(keyid, capkb);
    }

}
