/*
 * Holds one application's contactless parameters as public mutable fields that callers read and
 * write directly, with every array allocated at a fixed size when the object is created. toString
 * puts all fields into one log line, printing each array in full as hex and each number in
 * decimal.
 */
package com.bw.jni.entity;

import com.pos.sdk.utils.PosUtils;

public class PiccAid {

    /**
     * Sizes are fixed at construction; toString prints every byte of each array, so unused
     * trailing bytes appear as zeros in the hex.
     */
    public byte[] AppName = new byte[33];
    public byte[] AID = new byte[17];
    public byte AidLen = 0;
    public byte SelFlag = 0;
    public byte Priority = 0;
    public byte TargetPer = 0;
    public byte MaxTargetPer = 0;
    public byte FloorLimitCheck = 0;
    public byte RandTransSel = 0;
    public byte VelocityCheck = 0;
    /**
     * Amounts are held as long values and printed in plain decimal by toString.
     */
    public long FloorLimit = 0;
    public long Threshold = 0;

    public byte[] TACDenial = new byte[6];
    public byte[] TACOnline = new byte[6];
    public byte[] TACDefault = new byte[6];
    public byte[] AcquierId = new byte[6];
    public byte[] dDOL = new byte[256];
    public byte[] tDOL = new byte[256];
    public byte[] Version = new byte[3];
    public byte[] RiskManData = new byte[10];

    /**
     * Single-byte fields print as signed Java bytes, so a stored 0xFF shows as -1 in toString.
     */
    public byte OnlinePinSpt = 0;
    public byte ucECTSIFlg = 0;   /*Y/N*/
    public byte ucECTSIVal = 0;
    public byte ucECTTLFlg = 0;   /*Y/N*/
    public long ulECTTLVal = 0;
    public byte IfContactlessTransMoneyLimitExist = 0;
    public long ContactlessTransMoneyLimit = 0;
    public byte IfTermDoCvmMoneyLimitExist = 0;
    public long TermDoCvmMoneyLimit = 0;
    public byte IfContactlessOfflineTransMoneyLimitExist = 0;
    public long ContactlessOfflineTransMoneyLimit = 0;
    public long TermLeastTransLimit = 0;

    /**
     * From here on, each array has a byte beside it named "use" plus a related stem, and toString
     * prints each pair together.
     */
    public byte[] Capability = new byte[3];
    public byte useTC = 0;
    public byte[] ExCapability = new byte[5];
    public byte useATC = 0;
    public byte[] TMRD = new byte[8];
    public byte useTMRD = 0;

    public byte[] TTQ = new byte[4];
    public byte useTTQ = 0;

    public byte[] NoCVM = new byte[1];
    public byte useNoCVM = 0;

    public byte[] DF8B02 = new byte[4];
    public byte useDF8B02 = 0;




    /**
     * Builds one line by appending each field in declaration order, except that NoCVM and its flag
     * come after DF8B02; the prefix is the fixed text "PosEmvAppList:".
     */
    @Override
    public String toString() {
        StringBuilder mStringBuilder = new StringBuilder();
        mStringBuilder.append("PosEmvAppList:");
        // bytesToHexString gets the whole array, so the 17-byte AID always prints as 34 hex
        // characters, whatever AidLen holds.
        mStringBuilder.append("AppName= " + PosUtils.bytesToHexString(AppName) + ", ");
        mStringBuilder.append("AID= " + PosUtils.bytesToHexString(AID) + ", ");
        mStringBuilder.append("AidLen= " + AidLen + ", ");
        mStringBuilder.append("SelFlag= " + SelFlag + ", ");
        mStringBuilder.append("Priority= " + Priority + ", ");
        mStringBuilder.append("TargetPer= " + TargetPer + ", ");
        mStringBuilder.append("MaxTargetPer= " + MaxTargetPer + ", ");
        mStringBuilder.append("FloorLimitCheck= " + FloorLimitCheck + ", ");
        mStringBuilder.append("RandTransSel= " + RandTransSel + ", ");
        mStringBuilder.append("VelocityCheck= " + VelocityCheck + ", ");
        mStringBuilder.append("FloorLimit= " + FloorLimit + ", ");
        mStringBuilder.append("Threshold= " + Threshold + ", ");
        mStringBuilder.append("TACDenial= " + PosUtils.bytesToHexString(TACDenial) + ", ");
        mStringBuilder.append("TACOnline= " + PosUtils.bytesToHexString(TACOnline) + ", ");
        mStringBuilder.append("TACDefault= " + PosUtils.bytesToHexString(TACDefault) + ", ");
        mStringBuilder.append("AcquierId= " + PosUtils.bytesToHexString(AcquierId) + ", ");
        mStringBuilder.append("dDOL= " + PosUtils.bytesToHexString(dDOL) + ", ");
        mStringBuilder.append("tDOL= " + PosUtils.bytesToHexString(tDOL) + ", ");
        mStringBuilder.append("Version= " + PosUtils.bytesToHexString(Version) + ", ");
        mStringBuilder.append("RiskManData= " + PosUtils.bytesToHexString(RiskManData) + ", ");
        mStringBuilder.append("OnlinePinSpt= " + OnlinePinSpt + ", ");
        mStringBuilder.append("ucECTSIFlg= " + ucECTSIFlg + ", ");
        mStringBuilder.append("ucECTSIVal= " + ucECTSIVal + ", ");
        mStringBuilder.append("ucECTTLFlg= " + ucECTTLFlg + ", ");
        mStringBuilder.append("ulECTTLVal= " + ulECTTLVal + ", ");
        mStringBuilder.append("IfContactlessTransMoneyLimitExist= " + IfContactlessTransMoneyLimitExist + ", ");
        mStringBuilder.append("ContactlessTransMoneyLimit= " + ContactlessTransMoneyLimit + ", ");
        mStringBuilder.append("IfTermDoCvmMoneyLimitExist= " + IfTermDoCvmMoneyLimitExist + ", ");
        mStringBuilder.append("TermDoCvmMoneyLimit= " + TermDoCvmMoneyLimit + ", ");
        mStringBuilder.append("IfContactlessOfflineTransMoneyLimitExist= " + IfContactlessOfflineTransMoneyLimitExist + ", ");
        mStringBuilder.append("ContactlessOfflineTransMoneyLimit= " + ContactlessOfflineTransMoneyLimit + ", ");
        mStringBuilder.append("TermLeastTransLimit= " + TermLeastTransLimit);

        mStringBuilder.append("Capability= " + PosUtils.bytesToHexString(Capability) + ", ");
        mStringBuilder.append("useTC= " + useTC + ", ");
        mStringBuilder.append("ExCapability= " + PosUtils.bytesToHexString(ExCapability) + ", ");
        mStringBuilder.append("useATC= " + useATC);
        mStringBuilder.append("TMRD= " + PosUtils.bytesToHexString(TMRD) + ", ");
        mStringBuilder.append("useTMRD= " + useTMRD);
        mStringBuilder.append("TTQ= " + PosUtils.bytesToHexString(TTQ) + ", ");
        mStringBuilder.append("useTTQ= " + useTTQ);
        mStringBuilder.append("DF8B02= " + PosUtils.bytesToHexString(DF8B02) + ", ");
        mStringBuilder.append("useDF8B02= " + useDF8B02);
        // Printed last, after DF8B02, although it is declared before it; a one-byte array gives
        // two hex characters.
        mStringBuilder.append("NoCVM= " + PosUtils.bytesToHexString(NoCVM) + ", ");
        mStringBuilder.append("useNoCVM= " + useNoCVM);
        return mStringBuilder.toString();
    }
}
