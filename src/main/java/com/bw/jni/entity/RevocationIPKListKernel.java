/*
 * Keeps an ordered list of revocation records and serialises it as a sequence of 9F06 TLVs, each
 * wrapping one record's own TLV bytes. add appends non-null records, build walks the list in
 * order, and parser replaces the whole list with the records found in a hex string. Both all and
 * parser return the internal list itself, so callers share its state with this object.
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
 * 用于描述撤销公钥信息列表(TLV)
 *
 */
public class RevocationIPKListKernel implements Serializable,
        IListKernel<RevocationIPKKernel> {
    private static final long serialVersionUID = 1L;
    /**
     * Insertion order here is the order in which records appear in the output of build.
     */
    private List<RevocationIPKKernel> mRevocations = new ArrayList<>();
    private static final String IPK_TAG = "9F06"; // 1条数据

    public RevocationIPKListKernel() {
        super();
    }

    @Override
    public void add(RevocationIPKKernel mRevocation) {
        // Null is rejected with NullPointerException and the list is left unchanged.
        if (mRevocation == null) {
            throw new NullPointerException();
        }
        mRevocations.add(mRevocation);
    }

    @Override
    public int delete(RevocationIPKKernel mRevocation) {
        // Null is rejected before anything else. Otherwise -1 is returned and the list is left
        // unchanged.
        if (mRevocation == null) {
            throw new NullPointerException();
        }
        /** 当前不支持删除操作 **/
        return -1;
    }

    @Override
    public void clear() {
        /** 当前不支持删除所有操作 **/
        return;
    }

    @Override
    public List<RevocationIPKKernel> all() {
        // Returns the live list rather than a copy, so adding to or removing from it changes what
        // build produces.
        return mRevocations;
    }

    @Override
    public int updata(RevocationIPKKernel mRevocation) {
        if (mRevocation == null) {
            throw new NullPointerException();
        }
        // Replacement is delete followed by add. The record is appended and 0 returned only when
        // delete returns 0; otherwise -1 is returned and nothing is added.
        if (delete(mRevocation) == 0) {
            add(mRevocation);
            return 0;
        }
        return -1;
    }

    @Override
    public byte[] build() {

        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();

        for (int i = 0; i < mRevocations.size(); i++) {
            // Each record is built first, and its whole TLV output becomes the value of one 9F06
            // entry.
            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(IPK_TAG)),
                    mRevocations.get(i).build()));
        }

        return mBerTlvBuilder.buildArray();
    }

    @Override
    public List<RevocationIPKKernel> parser(String hex) {
        // 清空原本数据
        mRevocations.clear();
        BerTlvParser mParser = new BerTlvParser();
        BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(hex));
        // Only 9F06 entries are collected and other top-level tags are ignored. If there are none,
        // the list stays empty after the clear above.
        List<BerTlv> mRevocationTlvs = mBerTlvs.findAll(new BerTag(HexUtil.parseHex(IPK_TAG)));
        for (BerTlv mTlv : mRevocationTlvs) {
            RevocationIPKKernel mRevocation = new RevocationIPKKernel();
            // The nested value is passed on as hex text, so RevocationIPKKernel.parser sees it as
            // a standalone TLV string.
            mRevocation.parser(mTlv.getHexValue());
            mRevocations.add(mRevocation);
        }
        return mRevocations;

    }

}
