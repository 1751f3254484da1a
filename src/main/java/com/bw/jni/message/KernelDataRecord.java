package com.bw.jni.message;

import com.tormerix.log.LogUtil;
import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

/**
 * EmvKernel reference Info for business processing
 *
 */
public class KernelDataRecord {
    /**
     * Null until one of the set...DataRecord methods runs; both lookup methods return null while
     * it is unset, and each set call replaces the whole parsed tree.
     */
    private BerTlvs mDataTlv;
    private OutcomeParameterSet mOutcomeParamRecord;
    private boolean bNeedPrint = false;
    private boolean OnlineRequest;
    private boolean isIcCard = false;

    /**
     * Set Picc card data parameter
     * @param mData
     * @param mSendData
     */
    public void setPiccDataRecord(byte[] mData, byte[] mSendData) {
        // Cleared here so a record reused after an earlier read reports false from isIcCard.
        isIcCard = false;
        BerTlvParser mBerTlvParser = new BerTlvParser();
        mDataTlv = mBerTlvParser.parse(mData);
    }

    /**
     * Set Ic card data parameter
     * @param mData DataRecord
     */
    public void setIccDataRecord(byte[] mData) {
        // Set here so isIcCard reports contact data after this call.
        isIcCard = true;
        BerTlvParser mBerTlvParser = new BerTlvParser();
        mDataTlv = mBerTlvParser.parse(mData);

        // The builder wraps the raw record under tag 9F71, but its result is never read, so only
        // mDataTlv changes.
        BerTlvBuilder mBuilder = new BerTlvBuilder();
        mBuilder.addBytes(new BerTag(HexUtil.parseHex(KernelParam.TAG_KERNEL_DATA_RECORD)), mData);
    }


    /**
     * Get OutcomeParameterSet
     * @return
     */
    public OutcomeParameterSet getOutcomeParamRecord() {
        return mOutcomeParamRecord;
    }


    /**
     * Set OutComeParamRecord
     * @param mOutcomeParamRecord
     */
    public void setOutcomeParamRecord(OutcomeParameterSet mOutcomeParamRecord) {
        this.mOutcomeParamRecord = mOutcomeParamRecord;
    }


    /**
     * Get is Online Request
     * @return
     */
    public boolean isOnlineRequest() {
        return OnlineRequest;
    }


    /**
     * Set online request
     * @param onlineRequest
     */
    public void setOnlineRequest(boolean onlineRequest) {
        OnlineRequest = onlineRequest;
    }


    /**
     * Use tag values to find content ,and then placed in the string
     * @param tag
     * @return result
     */
    public String getDataTlv(String tag) {
        // Returns null when no record has been set, the same as for a tag that is not found, so
        // callers cannot tell the two apart.
        if (null == mDataTlv) {
            return null;
        }
        int offset = 0;
        String result;
        // find returns the first match for the tag; a second occurrence of the same tag in the
        // record is never seen.
        BerTlv ctlv = mDataTlv.find(new BerTag(HexUtil.parseHex(tag)));
        if(ctlv != null) {
            if (LogUtil.ifShowLog)
                LogUtil.si(getClass(), "BerTlv{theTag=" + ctlv.getTag() + ", theValue=" + ctlv.getHexValue() + '}');
            // The value bytes are rendered from offset 0 over their full length, so a two-byte
            // value such as 0x12 0x34 comes back as "1234".
            result = BCDHelper.bcdToString(ctlv.getBytesValue(), offset, ctlv.getBytesValue().length);
            return result;
        }
        return null;
    }


    /**
     * Use tag values to find content and return the raw value bytes
     * @param tag
     * @return
     */
    public byte[] EmvGetTlvData(String tag) {
        if (null == mDataTlv) {
            return null;
        }

        // Unlike getDataTlv, this hands back the raw value bytes without converting them to text.
        BerTlv ctlv = mDataTlv.find(new BerTag(HexUtil.parseHex(tag)));
        if(ctlv != null)
            if (LogUtil.ifShowLog)
                LogUtil.si(getClass(), "BerTlv{theTag=" + ctlv.getTag() + ", theValue=" + ctlv.getHexValue() + '}');
        if(ctlv != null)
            return ctlv.getBytesValue();

        return null;
    }

    /**
     * Get whether you need to print a receipt
     * @return
     */
    public boolean isbNeedPrint() {
        return bNeedPrint;
    }

    /**
     * Is a contact or non contact type
     * @return
     */
    public boolean isIcCard() {
        return isIcCard;
    }

    /**
     * Set whether to print a receipt
     * @param bNeedPrint
     */
    public void setbNeedPrint(boolean bNeedPrint) {
        this.bNeedPrint = bNeedPrint;
    }

    /**
     * Pairs a short tag with its value bytes.
     */
    class Tlv {
        short tag;
        byte value[];

        public Tlv(short tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }
    }
}
