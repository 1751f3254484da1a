/*
 * Keeps an ordered list of exception file entries and converts the whole list to BER-TLV bytes,
 * each entry nested under its own 9F06 tag, and back. parser replaces the list contents with the
 * decoded entries. all returns the live list, so changes made through it show up in the next
 * build.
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

public class ExceptionFileListKernel implements Serializable,IListKernel<ExceptionFileKernel>{

	private static final long serialVersionUID = 1L;
	private List<ExceptionFileKernel> mExceptionFiles = new ArrayList<>();
	private static final String EXP_TAG = "9F06";

	@Override
	public void add(ExceptionFileKernel mExceptionFile) {
		// Nulls are rejected here, so build never meets a null element.
		if (mExceptionFile == null) {
			throw new NullPointerException();
		}
		mExceptionFiles.add(mExceptionFile);
	}

	@Override
	public int delete(ExceptionFileKernel mExceptionFile) {
		if (mExceptionFile == null) {
			throw new NullPointerException();
		}
		return -1;
	}

	@Override
	public List<ExceptionFileKernel> all() {
		return mExceptionFiles;
	}

	@Override
	public int updata(ExceptionFileKernel mExceptionFile) {
		if (mExceptionFile == null) {
			throw new NullPointerException();
		}
		if (delete(mExceptionFile) == 0) {
			add(mExceptionFile);
			return 0;
		}
		return -1;
	}

	@Override
	public byte[] build() {
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		for (int i = 0; i < mExceptionFiles.size(); i++) {
			// List order is kept in the output, and an empty list builds to an empty array.
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(EXP_TAG)), mExceptionFiles.get(i).build()));
		}
		return mBerTlvBuilder.buildArray();
	}

	@Override
	public List<ExceptionFileKernel> parser(String data) {
		// Cleared first so that parsing replaces the contents rather than appending to them. The
		// same list object is returned, and each 9F06 value reaches ExceptionFileKernel.parser as
		// the hex string from getHexValue.
		mExceptionFiles.clear();
		BerTlvParser mParser = new BerTlvParser();
		BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(data));
		List<BerTlv> mExceptionTlvs = mBerTlvs.findAll(new BerTag(HexUtil.parseHex(EXP_TAG)));
		for (BerTlv mTlv : mExceptionTlvs) {
			ExceptionFileKernel mExceptionFile = new ExceptionFileKernel();
			mExceptionFile.parser(mTlv.getHexValue());
			mExceptionFiles.add(mExceptionFile);
		}
		return mExceptionFiles;
	}

	@Override
	public void clear() {
		mExceptionFiles.clear();
		
	}

}
