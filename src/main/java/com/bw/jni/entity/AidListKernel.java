/*
 * Keeps an ordered list of AidKernel entries and serializes them as a sequence of TLVs tagged
 * 9F06, each value being one entry's own build output. parser reverses this by clearing the list
 * and rebuilding one AidKernel per 9F06 TLV. delete and updata match entries by AID.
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

public class AidListKernel implements Serializable,IListKernel<AidKernel>{

	private static final long serialVersionUID = 1L;
	
	private static final String TAG_AID = "9F06";
	
	private List<AidKernel> mAidKernels = new ArrayList<AidKernel>();

	@Override
	public void add(AidKernel mAidKernel) {
		if(mAidKernel == null){
			throw new NullPointerException();
		}
		mAidKernels.add(mAidKernel);
	}

	@Override
	public int delete(AidKernel mAidKernel) {
		if(mAidKernel == null){
			throw new NullPointerException();
		}
		for (int i = 0; i < mAidKernels.size(); i++) {
			if(BCDHelper.bcdToString(mAidKernels.get(i).getM_pAID(),0, mAidKernels.get(i).getM_pAID().length).equalsIgnoreCase(BCDHelper.bcdToString(mAidKernel.getM_pAID(), 0, mAidKernel.getM_pAID().length))){
				mAidKernels.remove(i);
				return 0;
			}
		}
		return -1;
	}

	@Override
	public List<AidKernel> all() {
		// Returns the live list, so changes made by callers affect later build calls.
		return mAidKernels;
	}

	@Override
	public int updata(AidKernel mAidKernel) {
		if(mAidKernel == null){
			throw new NullPointerException();
		}
		// Replacement removes the old entry and appends the new one, so it moves to the end. If no
		// AID matched, nothing is added and -1 is returned.
		if(delete(mAidKernel) == 0){
			add(mAidKernel);
			return 0;
		}
		return -1;
	}

	@Override
	public byte[] build() {
		BerTlvBuilder  mBerTlvBuilder = new BerTlvBuilder();
		for (int i = 0; i < mAidKernels.size(); i++) {
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_AID)), mAidKernels.get(i).build()));
		}
		final byte[] build = mBerTlvBuilder.buildArray();
		return build;
	}

	@Override
	public List<AidKernel> parser(String tlvHex) {
		// Clears first, so a failure partway through leaves only the entries read so far; the
		// returned list is the same live list that all() gives.
		mAidKernels.clear();
		 BerTlvParser mParser = new BerTlvParser();
		 BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(tlvHex));
		 List<BerTlv> mAidTlv = mBerTlvs.findAll(new BerTag(HexUtil.parseHex(TAG_AID)));
		 for (BerTlv mTlv : mAidTlv) {
			 AidKernel mAidKernel = new AidKernel();
			 mAidKernel.parser(mTlv.getHexValue());
			 mAidKernels.add(mAidKernel);
		 }
		return mAidKernels;
	}

	@Override
	public void clear() {
		mAidKernels.clear();
	}
}
