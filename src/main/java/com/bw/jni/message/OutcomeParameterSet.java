/*
 * Unpacks an eight-byte outcome record into one public byte field per position and defines the
 * constants used to read those fields. Status, Start and CVM each hold a single coded value that
 * is compared for equality, while Presence holds independent bit flags that are tested with the
 * mask constants. KernelDataRecord stores an instance through setOutcomeParamRecord.
 */
package com.bw.jni.message;

import java.io.Serializable;

/**
 * Output Info Structure
 *
 */
public class OutcomeParameterSet implements Serializable {
    /**
     * The codes step by 0x10, and the same bytes recur among the Start and CVM constants, so a
     * value has meaning only for its own field: 0x10 is APPROVED as Status, START_B as Start and
     * SIGNATURE as CVM.
     */
    public static final byte CONTACTLESS_OPS_STATUS_APPROVED               = 0x10;
    public static final byte CONTACTLESS_OPS_STATUS_DECLINED               = 0x20;
    public static final byte CONTACTLESS_OPS_STATUS_ONLINE_REQUEST         = 0x30;
    public static final byte CONTACTLESS_OPS_STATUS_END_APPLICATION        = 0x40;
    public static final byte CONTACTLESS_OPS_STATUS_SELECT_NEXT            = 0x50;
    public static final byte CONTACTLESS_OPS_STATUS_TRY_ANOTHER_INTERFACE  = 0x60;
    public static final byte CONTACTLESS_OPS_STATUS_TRY_AGAIN              = 0x70;
    public static final byte CONTACTLESS_OPS_STATUS_ONLINE_DECLINED        = (byte)0x80;

    public static final byte OPS_STATUS_DELAYED_AUTH             = (byte)0x90;

    public static final byte OPS_STATUS_APPROVED_SIGN            = (byte)0xA0;

    public static final byte OPS_STATUS_DECLINED_NO_SERVICE      = (byte)0xB0;

    public static final byte CONTACTLESS_OPS_STATUS_NA                     = (byte)0xF0;

    public static final byte CONTACTLESS_OPS_START_A         		 = (byte)0x00;
    public static final byte CONTACTLESS_OPS_START_B         		 = (byte)0x10;
    public static final byte CONTACTLESS_OPS_START_C         		 = (byte)0x20;
    public static final byte CONTACTLESS_OPS_START_D         		 = (byte)0x30;
    public static final byte CONTACTLESS_OPS_START_NA        		 = (byte)0xF0;

    public static final byte CONTACTLESS_OPS_CVM_NO_CVM							   = (byte)0x00;
    public static final byte CONTACTLESS_OPS_CVM_SIGNATURE 						   = (byte)0x10;
    public static final byte CONTACTLESS_OPS_CVM_ONLINE_PIN					 	   = (byte)0x20;
    public static final byte CONTACTLESS_OPS_CVM_CONFIRMATION_CODE_VERIFIED		   = (byte)0x30;
    public static final byte CONTACTLESS_OPS_CVM_NA                                = (byte)0xF0;

    /**
     * Each mask is a single bit and they can combine, so test with (Presence & mask) != 0; for
     * example, Presence 0xA8 has UIR_ON_OUTCOME, DATA_RECORD and RECEIPT set.
     */
    public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_UIR_ON_OUTCOME     = (byte)0x80;
    public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_UIR_ON_RESTART     = (byte)0x40;
    public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_DATA_RECORD        = (byte)0x20;
    public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_DISCRET_DATA       = (byte)0x10;
    public static final byte CONTACTLESS_OPS_DATA_PRESENCE_MASK_RECEIPT            = (byte)0x08;

    /**
     * The fields are public and mutable: the constructor assigns them once from buf, but any
     * holder can write them afterwards.
     */
    public byte Status;
    public byte Start;
    public byte OnlineResponseData;
    public byte CVM;
    public byte Presence;
    public byte AlternateInterfacePreference;
    public byte FieldOffRequest;
    public byte RemovalTimeout;

     /**
      * Reads buf[0] to buf[7] in field order. Bytes past index 7 are ignored, a shorter array
      * throws ArrayIndexOutOfBoundsException, and null throws NullPointerException.
      */
     public OutcomeParameterSet(byte[] buf) {
        Status = buf[0];
        Start = buf[1];
        OnlineResponseData = buf[2];
        CVM = buf[3];
        Presence = buf[4];
        AlternateInterfacePreference = buf[5];
        FieldOffRequest = buf[6];
        RemovalTimeout = buf[7];
    }


    @Override
    public String toString() {
        // Bytes print as signed decimals, so Status 0x80 (ONLINE_DECLINED) shows as -128 while
        // 0x10 shows as 16.
        return "OutcomeParameterSet [Status=" + Status + ", Start=" + Start +
                ", OnlineResponseData=" + OnlineResponseData + ", CVM=" + CVM +
                ", Presence=" + Presence + ", AlternateInterfacePreference=" + AlternateInterfacePreference +
                ", FieldOffRequest=" + FieldOffRequest + ", RemovalTimeout=" + RemovalTimeout + "]";
    }
}
