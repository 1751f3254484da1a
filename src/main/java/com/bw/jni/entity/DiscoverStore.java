/*
 * Models a discovery store parameter set and converts it to and from BER-TLV bytes. The outer
 * build writes either a write amount (5F03) or the container read list (5F01) and GPO P1 (5F02).
 * It then nests the PDOL under 9F11, the ExtendLog under 9F21 and each non-null Store under
 * consecutive tags from 9F31. Before nesting, build copies this object's condition amount into
 * each nested object, which emits it as 5F05. parser does the reverse: it reads the top-level
 * tags, hands each nested value to that inner class's parser as hex, and takes the condition
 * amount back from them.
 */
package com.bw.jni.entity;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;

public class DiscoverStore implements Serializable {
	/**
	 * Caps both the number of store tags parser scans (9F31 through 9F50, since 0x31 + 31 = 0x50)
	 * and the size of the array parser allocates.
	 */
	public final static int MAX_DISCOVER_STORE = 32;
	
	/**
	 * Written under 5F01 only when build gets no write amount, and only if non-null.
	 */
	private byte [] containerReadList; 
	private static final String TAG_CONTAINER_READ_LIST = "5F01"; 

	/**
	 * Always written as a one-byte 5F02 value in the no-write-amount branch, so it is sent as 0
	 * when never set.
	 */
	private byte gpoP1; 
	private static final String TAG_GPO_P1 = "5F02"; 

	/**
	 * Has no top-level tag of its own. build pushes it into every nested object, and parser pulls
	 * it from the PDOL and then the ExtendLog, so the ExtendLog value wins when both tags are
	 * present.
	 */
	private String conditionAmount;

	/**
	 * Filled only by parser from 5F03. build never reads this field, because its own writeAmount
	 * parameter shadows it.
	 */
	private String writeAmount; 
	private static final String TAG_WRITE_AMOUNT = "5F03"; 

	private PDOL pdolParam;

	private ExtendLog loggingParam; 

	private Store [] storeParam; 

	/**
	 * Inner (non-static) class, so an instance needs an enclosing DiscoverStore, for example
	 * store.new PDOL(). Amounts are kept as hex digit strings and the other values as raw bytes.
	 */
	public class PDOL implements Serializable{
		private static final String TAG_CONDITION_AMOUNT = "5F05";
		private String conditionAmount;
		private static final String TAG_PDOL_AMOUNT = "5F11";
		private String pdolAmount;
		private static final String TAG_PDOL_AMOUNT_OTHER = "5F12";
		private String pdolAmountOther;
		private static final String TAG_PDOL_LOYALTY_PROGRAM_ID = "5F13";
		private byte[] pdolLoyaltyProgramID;
		private static final String TAG_PDOL_VALUE_ADDED_TAX1 = "5F14";
		private byte[] pdolValueAddedTax1;
		private static final String TAG_PDOL_VALUE_ADDED_TAX2 = "5F15";
		private byte[] pdolValueAddedTax2;
		
		/**
		 * Fields are emitted in fixed tag order and null ones are left out, so an empty PDOL
		 * builds to an empty array.
		 */
		public byte [] build(){
			BerTlvBuilder builder = new BerTlvBuilder();
			if (conditionAmount != null){
				// "%12s" right-aligns the amount, and replacing the spaces with '0' left-pads it:
				// "1500" becomes "000000001500", six bytes of hex. Strings longer than 12
				// characters pass through untruncated.
				builder.addHex(new BerTag(HexUtil.parseHex(TAG_CONDITION_AMOUNT)), String.format("%12s", conditionAmount).replace(' ', '0'));
			}
			if (pdolAmount != null){
				builder.addHex(new BerTag(HexUtil.parseHex(TAG_PDOL_AMOUNT)), String.format("%12s", pdolAmount).replace(' ', '0'));
			}
			if (pdolAmountOther != null){
				builder.addHex(new BerTag(HexUtil.parseHex(TAG_PDOL_AMOUNT_OTHER)), String.format("%12s", pdolAmountOther).replace(' ', '0'));
			}
			if (pdolLoyaltyProgramID != null){
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PDOL_LOYALTY_PROGRAM_ID)),pdolLoyaltyProgramID));
			}
			if (pdolValueAddedTax1 != null){
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PDOL_VALUE_ADDED_TAX1)),pdolValueAddedTax1));
			}
			if (pdolValueAddedTax2 != null){
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_PDOL_VALUE_ADDED_TAX2)),pdolValueAddedTax2));
			}
			return builder.buildArray();
		}
		
		/**
		 * Only tags present in the data overwrite fields, so absent ones keep earlier values.
		 * Amounts come back through getHexValue with their padding, so "1500" returns as
		 * "000000001500".
		 */
		public void parser(String data){
			BerTlvParser parser = new BerTlvParser();
	        BerTlvs tlvs = parser.parse(HexUtil.parseHex(data));
	        BerTlv tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONDITION_AMOUNT)));
	        if (tlv != null){
		        conditionAmount = tlv.getHexValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PDOL_AMOUNT)));
	        if (tlv != null){
	        	pdolAmount = tlv.getHexValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PDOL_AMOUNT_OTHER)));
	        if (tlv != null){
	        	pdolAmountOther= tlv.getHexValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PDOL_LOYALTY_PROGRAM_ID)));
	        if (tlv != null){
	        	pdolLoyaltyProgramID = tlv.getBytesValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PDOL_VALUE_ADDED_TAX1)));
	        if (tlv != null){
	        	pdolValueAddedTax1 = tlv.getBytesValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_PDOL_VALUE_ADDED_TAX2)));
	        if (tlv != null){
	        	pdolValueAddedTax2 = tlv.getBytesValue();
	        }
	        
		}

		public String getConditionAmount() {
			return conditionAmount;
		}

		public void setConditionAmount(String conditionAmount) {
			this.conditionAmount = conditionAmount;
		}

		public String getPdolAmount() {
			return pdolAmount;
		}

		public void setPdolAmount(String pdolAmount) {
			this.pdolAmount = pdolAmount;
		}

		public String getPdolAmountOther() {
			return pdolAmountOther;
		}

		public void setPdolAmountOther(String pdolAmountOther) {
			this.pdolAmountOther = pdolAmountOther;
		}

		public byte[] getPdolLoyaltyProgramID() {
			return pdolLoyaltyProgramID;
		}

		public void setPdolLoyaltyProgramID(byte[] pdolLoyaltyProgramID) {
			this.pdolLoyaltyProgramID = pdolLoyaltyProgramID;
		}

		public byte[] getPdolValueAddedTax1() {
			return pdolValueAddedTax1;
		}

		public void setPdolValueAddedTax1(byte[] pdolValueAddedTax1) {
			this.pdolValueAddedTax1 = pdolValueAddedTax1;
		}

		public byte[] getPdolValueAddedTax2() {
			return pdolValueAddedTax2;
		}

		public void setPdolValueAddedTax2(byte[] pdolValueAddedTax2) {
			this.pdolValueAddedTax2 = pdolValueAddedTax2;
		}
	}
	
	/**
	 * Nested under 9F21 by the outer build. It carries the shared condition amount (5F05) plus one
	 * opaque byte block (5F21).
	 */
	public class ExtendLog implements Serializable{
		private static final String TAG_CONDITION_AMOUNT = "5F05";
		private String conditionAmount;
		private static final String TAG_LOG_EXTEND_LOG_DATA = "5F21";
		private byte[] extendLogData;
		
		public byte [] build(){
			BerTlvBuilder builder = new BerTlvBuilder();
			if (conditionAmount != null){
				builder.addHex(new BerTag(HexUtil.parseHex(TAG_CONDITION_AMOUNT)), String.format("%12s", conditionAmount).replace(' ', '0'));
			}
			if (extendLogData != null){
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_LOG_EXTEND_LOG_DATA)),extendLogData));
			}
			
			return builder.buildArray();
		}
		
		public void parser(String data){
			BerTlvParser parser = new BerTlvParser();
	        BerTlvs tlvs = parser.parse(HexUtil.parseHex(data));
	        BerTlv tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONDITION_AMOUNT)));
	        if (tlv != null){
		        conditionAmount = tlv.getHexValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_LOG_EXTEND_LOG_DATA)));
	        if (tlv != null){
	        	extendLogData = tlv.getBytesValue();
	        }
		}

		public String getConditionAmount() {
			return conditionAmount;
		}

		public void setConditionAmount(String conditionAmount) {
			this.conditionAmount = conditionAmount;
		}

		public byte[] getExtendLogData() {
			return extendLogData;
		}

		public void setExtendLogData(byte[] extendLogData) {
			this.extendLogData = extendLogData;
		}
		
		/**
		 * Shared hex formatter for toString that prints "null" for a missing array.
		 */
		public String toString(byte [] data){
	    	if (data == null){
	    		return "null";
	    	}
	    	else{
	    		return HexUtil.toHexString(data);
	    	}
	    }
		
		@Override
		public String toString() {
			return "ExtendLog{" +
		              ", extendLogData=" + toString(extendLogData) +
		              '}';
		}
	}
	
	/**
	 * Nested under 9F31 onwards by the outer build, one instance per tag. Like PDOL, it is an
	 * inner class bound to its DiscoverStore.
	 */
	public class Store implements Serializable{
		private static final String TAG_CONDITION_AMOUNT = "5F05";
		private String conditionAmount;
		private static final String TAG_STORE_CONTAINER_ID = "5F31";
		private byte [] containerID;
		private static final String TAG_STORE_RECORD = "5F32";
		private byte record;
		private static final String TAG_STORE_TYPE = "5F33";
		private byte type;
		private static final String TAG_STORE_OPERATOR_DATA = "5F34";
		private byte [] operatorData;
		private static final String TAG_STORE_UPDATE_CODE = "5F35";
		private byte [] updateCode;
		
		public byte [] build(){
			BerTlvBuilder builder = new BerTlvBuilder();
			byte [] buff = new byte [1];
			
			if (conditionAmount != null){
				builder.addHex(new BerTag(HexUtil.parseHex(TAG_CONDITION_AMOUNT)), String.format("%12s", conditionAmount).replace(' ', '0'));
			}
			
			if (containerID != null){
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_STORE_CONTAINER_ID)),containerID));
			}
			
			// record and type are primitives, so unlike the nullable fields they are always
			// emitted, as one-byte values that default to 0.
			buff[0] = record;
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_STORE_RECORD)),buff));
			buff[0] = type;
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_STORE_TYPE)),buff));
			
			if (operatorData != null){
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_STORE_OPERATOR_DATA)),operatorData));
			}
			if (updateCode != null){
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_STORE_UPDATE_CODE)),updateCode));
			}
			return builder.buildArray();
		}
		
		/**
		 * Follows the same rule as PDOL.parser: missing tags leave the field unchanged. For 5F32
		 * and 5F33 only the first value byte is kept, and a zero-length value throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void parser(String data){
			BerTlvParser parser = new BerTlvParser();
	        BerTlvs tlvs = parser.parse(HexUtil.parseHex(data));
	        BerTlv tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONDITION_AMOUNT)));
	        if (tlv != null){
		        conditionAmount = tlv.getHexValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_STORE_CONTAINER_ID)));
	        if (tlv != null){
	        	containerID = tlv.getBytesValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_STORE_RECORD)));
	        if (tlv != null){
	        	record = tlv.getBytesValue()[0];
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_STORE_TYPE)));
	        if (tlv != null){
	        	type = tlv.getBytesValue()[0];
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_STORE_OPERATOR_DATA)));
	        if (tlv != null){
	        	operatorData = tlv.getBytesValue();
	        }
	        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_STORE_UPDATE_CODE)));
	        if (tlv != null){
	        	updateCode = tlv.getBytesValue();
	        }
	        
		}

		public String getConditionAmount() {
			return conditionAmount;
		}

		public void setConditionAmount(String conditionAmount) {
			this.conditionAmount = conditionAmount;
		}

		public byte[] getContainerID() {
			return containerID;
		}

		public void setContainerID(byte[] containerID) {
			this.containerID = containerID;
		}

		public byte getRecord() {
			return record;
		}

		public void setRecord(byte record) {
			this.record = record;
		}

		public byte getType() {
			return type;
		}

		public void setType(byte type) {
			this.type = type;
		}

		public byte[] getOperatorData() {
			return operatorData;
		}

		public void setOperatorData(byte[] operatorData) {
			this.operatorData = operatorData;
		}

		public byte[] getUpdateCode() {
			return updateCode;
		}

		public void setUpdateCode(byte[] updateCode) {
			this.updateCode = updateCode;
		}
		
		public String toString(byte [] data){
	    	if (data == null){
	    		return "null";
	    	}
	    	else{
	    		return HexUtil.toHexString(data);
	    	}
	    }

		@Override
		public String toString() {
			return "Store{" +
		              "containerID=" + toString(containerID) +
		              ", record=" + record +
		              ", type=" + type +
		              ", operatorData=" + toString(operatorData) +
		              ", updateCode=" + toString(updateCode) +
		              '}';
		}
	}
	

	/**
	 * Selects the branch that writes the container read list and GPO P1 instead of a write amount.
	 */
	public byte [] build(){
		return build(null);
	}
	
	/**
	 * A non-null writeAmount replaces the 5F01/5F02 pair. For example, "250" is written as 5F03
	 * with value 000000000250. The nested PDOL, log and store TLVs follow in both branches.
	 */
	public byte [] build(String writeAmount){
		BerTlvBuilder builder = new BerTlvBuilder();
		if (writeAmount != null){
			builder.addHex(new BerTag(HexUtil.parseHex(TAG_WRITE_AMOUNT)), String.format("%12s", writeAmount).replace(' ', '0'));
		}
		else{
			byte [] buff = new byte [1];
			
			if (containerReadList != null){
				builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONTAINER_READ_LIST)), containerReadList));
			}
			buff[0] = gpoP1;
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_GPO_P1)),buff));
		}
		
		if (pdolParam != null){
			// The nested condition amount is overwritten on every build, even with null, in which
			// case the nested 5F05 is left out.
			pdolParam.setConditionAmount(conditionAmount);
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F11")), pdolParam.build()));
		}
		
		if (loggingParam != null){
			loggingParam.setConditionAmount(conditionAmount);
			builder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex("9F21")), loggingParam.build()));
		}
		
		if (storeParam != null){
			int i = 0;
			// Null slots are skipped without using up a tag number: stores [A, null, B] go out as
			// 9F31 and 9F32. More than 32 non-null stores would reach tags past 9F50, which parser
			// does not scan.
			for (Store store : storeParam) { 
				if (store != null){
					store.setConditionAmount(conditionAmount);
					// stores are numbered consecutively from tag 9F31
					builder.addBerTlv(new BerTlv(new BerTag(0x9F, 0x31 + i), store.build())); 
					i++;
				}
				
	        } 
		}
		
		return builder.buildArray();
	}

	/**
	 * Accepts a hex string. Only the tags present in it update the fields, so earlier values
	 * survive when their tags are missing; the stores are always those of this string.
	 */
	public void parser(String data){
		BerTlvParser parser = new BerTlvParser();
        BerTlvs tlvs = parser.parse(HexUtil.parseHex(data));
        BerTlv tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_CONTAINER_READ_LIST)));
        if (tlv != null){
	        containerReadList = tlv.getBytesValue();
        }
        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_GPO_P1)));
        if (tlv != null){
	        // Only the first byte of the 5F02 value is kept.
	        gpoP1 = tlv.getBytesValue()[0];
        }
        
        tlv = tlvs.find(new BerTag(HexUtil.parseHex(TAG_WRITE_AMOUNT)));
        if (tlv != null){
        	writeAmount = tlv.getHexValue();
        }
        
        tlv = tlvs.find(new BerTag(HexUtil.parseHex("9F11")));
        if (tlv != null){
        	// An existing nested object is reused, so any of its fields missing from the new data
        	// keep values from an earlier parse or setter.
        	if (pdolParam == null){
        		pdolParam = new PDOL();
        	}
        	pdolParam.parser(tlv.getHexValue());
        	conditionAmount = pdolParam.getConditionAmount();
        }
        
        tlv = tlvs.find(new BerTag(HexUtil.parseHex("9F21")));
        if (tlv != null){
        	if (loggingParam == null){
        		loggingParam = new ExtendLog();
        	}
        	loggingParam.parser(tlv.getHexValue());
        	conditionAmount = loggingParam.getConditionAmount();
        }
        
        if (storeParam == null){
        	// The array always has MAX_DISCOVER_STORE slots. Slots past the last parsed store are
        	// emptied, and an existing array passed in through setStoreParam is reused, so it needs
        	// at least as many slots as there are store tags.
        	storeParam = new Store [MAX_DISCOVER_STORE];
    	}
        
        int j = 0;
		// Every one of the 32 tag numbers is checked and found stores are packed to the front:
		// tags 9F31 and 9F35 land in slots 0 and 1. Each store is a fresh object, preset with the
		// parsed condition amount, which its own 5F05 overrides when present.
		for (int i=0; i<MAX_DISCOVER_STORE; i++) {
			tlv = tlvs.find(new BerTag(0x9F, 0x31 + i));
	        if (tlv != null){
	        	storeParam[j] = new Store();
	        	storeParam[j].setConditionAmount(conditionAmount);
	        	storeParam[j].parser(tlv.getHexValue());
	        	j++;
	        }
	    } 
		while (j < storeParam.length)
			storeParam[j++] = null;
	}
	
	/**
	 * Sets the pair that only the no-write-amount build branch uses.
	 */
	public void updateStoreParam(byte [] containerReadList,byte gpoP1){
		this.containerReadList = containerReadList;
		this.gpoP1 =gpoP1;
	}
	
	/**
	 * Takes effect at the next build, which pushes it into every nested object.
	 */
	public void setConditionAmount(String conditionAmount){
		this.conditionAmount = conditionAmount;
	}
	
	public String getWriteAmount() {
		return writeAmount;
	}

	public PDOL getPdolParam() {
		return pdolParam;
	}

	public void setPdolParam(PDOL pdolParam) {
		this.pdolParam = pdolParam;
	}

	public ExtendLog getLoggingParam() {
		return loggingParam;
	}

	public void setLoggingParam(ExtendLog loggingParam) {
		this.loggingParam = loggingParam;
	}
	
	public Store[] getStoreParam() {
		return storeParam;
	}

	public void setStoreParam(Store[] storeParam) {
		this.storeParam = storeParam;
	}
	
	public String toString(byte [] data){
    	if (data == null){
    		return "null";
    	}
    	else{
    		return HexUtil.toHexString(data);
    	}
    }
	
	/**
	 * Puts each non-null store on its own line ending in CRLF and skips null slots, so an array of
	 * only nulls gives an empty string.
	 */
	public String toString(Store [] storeParam){
    	StringBuffer sb = new StringBuffer();
    	if (storeParam == null){
    		return "null";
    	}
    	else{
    		for (Store store : storeParam) { 
    			if (store != null){
    				sb.append(store.toString());
    				sb.append("\r\n");
    			}
    			
            } 
    		return sb.toString();
    	}
    }
	
	public String toString(PDOL pdol){
    	if (pdol == null){
    		return "null";
    	}
    	else{
    		return pdol.toString();
    	}
    }
	
	public String toString(ExtendLog log){
    	if (log == null){
    		return "null";
    	}
    	else{
    		return log.toString();
    	}
    }

	@Override
	public String toString() {
		// Leaves out containerReadList, gpoP1 and conditionAmount.
		return "DiscoverStore [writeAmount=" + writeAmount + ", pdolParam=" + toString(pdolParam)
				+ ", loggingParam=" + toString(loggingParam) + ", storeParam=" + toString(storeParam) + "]";
	}

	
}
