/*
 * Keeps an ordered list of CapkKernel entries and encodes the whole list as a sequence of 9F06
 * TLVs, each wrapping one entry's own encoding. Entries are identified by key index plus RID.
 * delete removes the first match, and updata replaces an entry by deleting it and appending the
 * new one. parser rebuilds the list from a hex string.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @describe 公钥参数列表清单
 */

public class CapkListKernel implements Serializable, IListKernel<CapkKernel> {
    private static final long serialVersionUID = 1L;
    private List<CapkKernel> mCapkKernels = new ArrayList<CapkKernel>();

    @Override
    public void add(CapkKernel obj) {
        if (obj == null) throw new NullPointerException();
        mCapkKernels.add(obj);
    }

    @Override
    public int delete(CapkKernel obj) {
        if (obj == null) throw new NullPointerException();
        // Entries match on CAPK index and RID
        for (int i = 0; i < mCapkKernels.size(); i++) {
            // Both fields are compared as hex strings ignoring case; only the first matching entry
            // is removed, and the method returns at once.
            if (HexUtil.toHexString(obj.getM_pCapkIndex())
                    .equalsIgnoreCase(HexUtil.toHexString(mCapkKernels.get(i).getM_pCapkIndex()))
                    && HexUtil.toHexString(obj.getM_pRID())
                    .equalsIgnoreCase(HexUtil.toHexString(mCapkKernels.get(i).getM_pRID()))) {
                mCapkKernels.remove(i);
                return 0;
            }
        }
        return -1;
    }

    @Override
    public List<CapkKernel> all() {
        // Returns the live list, so changes made by callers affect later build calls.
        return mCapkKernels;
    }

    @Override
    public int updata(CapkKernel obj) {
        if (obj == null) throw new NullPointerException();
        // A replaced entry moves to the end of the list; when nothing matches, nothing is added
        // and -1 is returned.
        if (delete(obj) == 0) {
            add(obj);
            return 0;
        }
        return -1;
    }

    /**
     * This has the same value as the 9F06 type tag inside CapkKernel, but here it is the outer
     * wrapper of each entry.
     */
    private static final String CAPK_TAG = "9F06";

    @Override
    public byte[] build() {
        // Gives the builder a 100 * 1024 byte buffer that has to hold all entries together.
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder((BerTag) null, new byte[100 * 1024], 0, 100 * 1024);
        for (int i = 0; i < mCapkKernels.size(); ++i) {
            mBerTlvBuilder.addBerTlv(
                    new BerTlv(new BerTag(HexUtil.parseHex(CAPK_TAG)), (mCapkKernels.get(i)).build()));
        }
        return mBerTlvBuilder.buildArray();
    }

    @Override
    public List<CapkKernel> parser(String str) {
        // Existing entries are dropped first, so the result holds only what the string contains.
        mCapkKernels.clear();

        BerTlvParser mParser = new BerTlvParser();
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(str));
        List<BerTlv> mCapkTlv = mBerTlvs.findAll(new BerTag(HexUtil.parseHex(CAPK_TAG)));
        for (BerTlv mTlv : mCapkTlv) {
            CapkKernel mCapkKernel = new CapkKernel();
            mCapkKernel.parser(mTlv.getHexValue());
            mCapkKernels.add(mCapkKernel);
        }
        return mCapkKernels;
    }

    @Override
    public void clear() {
        mCapkKernels.clear();
    }
}
