/*
 * Holds an expanded set of Discover kernel switches, an optional default risk block, acquirer
 * read-list and GPO P1 values, and an ordered map of per-amount DiscoverStore entries, and
 * converts them to and from BER-TLV bytes. build(String) has two layouts. With no amount, it
 * writes the flags (9F01), the risk block (9F02), the read list (5F01), P1 (5F02) and every store
 * under consecutive tags from 9F51. With an amount, it writes the flags and risk block plus only
 * the one store whose key matches that amount, always under 9F51. parser reads the full layout
 * back, rebuilding the store map from tags 9F51 to 9F60. Flag order must be identical in build and
 * parser.
 */
package com.bw.jni.entity;

import com.tormerix.log.LogUtil;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiscoverParameterNew implements Serializable,IKernel {
	private static final long serialVersionUID = 1L;
	/**
	 * TAG application capabilities information
	 */
	private static final String TAG_QVSDC = "9F01";
	private static final String TAG_QVSDC_RISK_DEFAULT = "9F02";
	
	/**
	 * Tag used only in the amount-specific layout of build, where it carries the single matching
	 * store.
	 */
	private static final String TAG_CONTACTLESS_STORE = "9F51";
	/**
	 * Tag for containerReadList, written only in the full layout and only when the list is
	 * non-null.
	 */
	private static final String TAG_CONTAINER_READ_LIST = "5F01";
	/**
	 * Tag for the one-byte gpoP1 value, written on every full-layout build.
	 */
	private static final String TAG_GPO_P1 = "5F02";
	/**
	 * whether support mag stripe mode
	 */
	private boolean supportMagstripe;
	/**
	 * whether support EMV mode
	 */
	private boolean supportEMV;
	/**
	 * whether support Contact CVM
	 */
	private boolean supportContact;
	/**
	 * whether is offline only
	 */
	private boolean offlineOnly;
	/**
	 * whether is Online only
	 */
	private boolean onlineOnly;
	/**
	 * whether support Online PIN
	 */
	private boolean supportOnlinePIN;
	/**
	 * whether support signature
	 */
	private boolean supportSignature;
	/**
	 * whether support online oda
	 */
	private boolean supportOnlineODA;
	/**
	 * whether support contact offline pin
	 */
	private boolean supportContactOfflinePIN;
	/**
	 * whether support Fast Mode
	 */
	private boolean supportFastMode;
	/**
	 * whether support Aggregate Mode
	 */
	private boolean supportAggregateMode;
	/**
	 * whether support Issuer script update
	 */
	private boolean supportIssuerScriptUpdate;
	/**
	 * whether support CDCVM
	 */
	private boolean supportCDCVM;
	/**
	 * whether support deferred Authorisation
	 */
	private boolean supportDeferredAuth;
	/**
	 * whether support exception file
	 */
	private boolean supportExceptionFile;
	/**
	 * whether support Data Storage APIs
	 */
	private boolean supportDataStorage;
	/**
	 * whether support Log Extended Data
	 */
	private boolean supportExtendLogging;

	/**
	 * whether support Tearing Recovery
	 */
	private boolean supportTearingRecovery;

	/**
	 * the max number allowed for discover key storage
	 */
	public final static int MAX_DISCOVER_STORE_NUM = 16;
	
	/**container read list of the discover acquirer**/
	private byte[] containerReadList;
	/**GPO P1 of the discover acquirer**/
	private byte gpoP1;
	
	/**
	 *  Risk Management Reference Data for Default Key
	 */
	private QvsdcRiskParam riskParam;
	/**
	 *  Risk Management Reference Data for Each Scheme Key
	 */
	private LinkedHashMap<String,DiscoverStore> discoverStoreMap = new LinkedHashMap<String,DiscoverStore>();

	/**
	 * Flags start false, riskParam and containerReadList start null, gpoP1 starts at zero, and the
	 * store map starts empty.
	 */
	public DiscoverParameterNew() {
		
	}
	
	/**
	 * Appends "01" for true and "00" for false, giving two hex characters, and so one byte, per
	 * flag.
	 */
	private void setConfig(boolean is, StringBuilder mConfig){
		if(is){
			mConfig.append("01");
		}else{
			mConfig.append("00");
		}
	}
	
	/**
	 * building DiscoverParameterNew of the string
	 * @return
	 */
	@Override
	public byte[] build() {
		// A null amount selects the full layout of build(String), the only layout that parser
		// reads back.
		return build(null);
	}
	
	/**
	 * building name list DiscoverParameterNew of the string
	 * @return
	 */
	public byte[] build(String conditionAmount) {
		
		BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
		StringBuilder mConfigStr = new StringBuilder();
		// Eighteen flags in this fixed order give a 36-character hex string, which parser reads in
		// exactly the same order.
		setConfig(supportMagstripe, mConfigStr);
		setConfig(supportEMV, mConfigStr);
		setConfig(supportContact, mConfigStr);
		setConfig(offlineOnly,mConfigStr);
		setConfig(onlineOnly,mConfigStr);
		setConfig(supportOnlinePIN,mConfigStr);
		setConfig(supportSignature,mConfigStr);
		setConfig(supportOnlineODA,mConfigStr);
		setConfig(supportContactOfflinePIN,mConfigStr);
		
		setConfig(supportFastMode,mConfigStr);
		setConfig(supportAggregateMode,mConfigStr);
		
		setConfig(supportIssuerScriptUpdate,mConfigStr);
		setConfig(supportCDCVM,mConfigStr);
		
		setConfig(supportDeferredAuth,mConfigStr);
		setConfig(supportExceptionFile,mConfigStr);
		
		setConfig(supportDataStorage,mConfigStr);
		setConfig(supportExtendLogging,mConfigStr);
		
		setConfig(supportTearingRecovery,mConfigStr);
		
		// HexUtil.parseHex turns each pair into one byte, so the 9F01 value is 18 bytes, each 0x00
		// or 0x01.
		mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC)), HexUtil.parseHex(mConfigStr.toString())));
		
		// 9F02 is left out entirely while riskParam is null, for example on an instance that has
		// never been parsed or set.
		if(riskParam != null){
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)), riskParam.build()));
		}
		
		if(conditionAmount == null){
			if(containerReadList != null){
				mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONTAINER_READ_LIST)), containerReadList));
			}
			
			// P1 is always emitted; if it was never set or parsed, its value is zero.
			byte[] buff = new byte[1];
			buff[0] = gpoP1;
			mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_GPO_P1)), buff));
			
			if(discoverStoreMap!=null){
				Iterator<Map.Entry<String, DiscoverStore>> iterator = discoverStoreMap.entrySet().iterator();
				// k advances only when an entry is written, so skipped entries leave no gap in the
				// tags. For example, three entries whose middle one has a null value produce tags
				// 9F51 and 9F52. parser reads only 9F51 to 9F60, which is sixteen slots.
				int k=0;
				while(iterator.hasNext()){
					Map.Entry<String, DiscoverStore> next = iterator.next();
					if(next!=null && next.getKey()!=null && next.getValue()!=null){
						// Each store is serialised with its map key passed in, and parser later
						// re-keys it by getWriteAmount.
						mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(0x9F, 0x51+k++), next.getValue().build(next.getKey())));
					}
				}
			}
		}else{
			// Amount-specific layout: 5F01, 5F02 and the numbered store tags are not written here.
			// If no key matches, the output holds only 9F01 and possibly 9F02.
			LogUtil.si(getClass(), "conditionAmount:"+conditionAmount);
			if(discoverStoreMap!=null){
				Iterator<Map.Entry<String, DiscoverStore>> iterator = discoverStoreMap.entrySet().iterator();
				while(iterator.hasNext()){
					Map.Entry<String, DiscoverStore> next = iterator.next();
					// Keys are compared after zero-padding, and the first match in map order wins
					// because of the break below.
					if(next!=null && CheckAmountEqual(conditionAmount,next.getKey()) && next.getValue()!=null){
						DiscoverStore discoverStore = next.getValue();
						if(containerReadList != null){
							// This changes the store object held in the map, so the read list, P1
							// and amount set here remain on it for later builds.
							discoverStore.updateStoreParam(containerReadList,gpoP1);
						}
						discoverStore.setConditionAmount(conditionAmount);
						// The store's no-argument build is used here, unlike the full layout,
						// which passes the key to build.
						mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag(HexUtil.parseHex(TAG_CONTACTLESS_STORE)), discoverStore.build()));
						break;
					}
				}
			}
		}
		
		byte[] build = mBerTlvBuilder.buildArray();
		// Logs the encoded TLV as hex through LogUtil.si before returning it.
		LogUtil.si(getClass(), "DiscoverParameterNew:"+HexUtil.toHexString(build));
		return build;
	}

	/**
	 * parser the string of DiscoverParameter
	 * @param str
	 */
	@Override
	public void parser(String str) {
		BerTlvParser mParser = new BerTlvParser();
		// Expects the hex-string form of the full layout that build() produces.
		BerTlvs mBerTlvs = mParser.parse(HexUtil.parseHex(str));
		// Precondition: tag 9F01 must be present, because find gives null for an absent tag.
		byte[] data = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC))).getBytesValue();
		String mConfigStr = HexUtil.toHexString(data, 0, data.length);
		// A two-character window moves by two per flag, so the 9F01 value must hold at least 18
		// bytes (36 hex characters), or substring throws. Only an exact "01" sets a flag to true.
		int end = 2;
		int start = 0;
		supportMagstripe = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportEMV = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportContact = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		offlineOnly = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		onlineOnly = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportOnlinePIN = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportSignature = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportOnlineODA = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportContactOfflinePIN = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportFastMode = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportAggregateMode = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportIssuerScriptUpdate = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportCDCVM = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportDeferredAuth = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportExceptionFile = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportDataStorage = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportExtendLogging = mConfigStr.substring(start, end).equals("01");
		end = end + 2;
		start = start + 2;
		supportTearingRecovery = mConfigStr.substring(start, end).equals("01");
		// riskParam is always non-null after parser, even when 9F02 is absent. A following build
		// then emits 9F02 from this fresh instance.
		riskParam = new QvsdcRiskParam();
		BerTlv temp = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_QVSDC_RISK_DEFAULT)));
		if(temp!=null){
			riskParam.parser(temp.getHexValue());
		}
		
		// When 5F01 or 5F02 is absent, containerReadList and gpoP1 keep whatever values they held
		// before this call.
		temp = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_CONTAINER_READ_LIST)));
		if(temp!=null){
			containerReadList = temp.getBytesValue();
		}
		temp = mBerTlvs.find(new BerTag(HexUtil.parseHex(TAG_GPO_P1)));
		if(temp!=null){
			// Only the first byte of the 5F02 value is used.
			gpoP1 = temp.getBytesValue()[0];
		}

		// Recreates the map in case setDiscoverStoreMap stored null.
		if(discoverStoreMap==null){
			discoverStoreMap = new LinkedHashMap<String, DiscoverStore>();
		}
		// Old entries are discarded, so after parser the map reflects only the stores in this
		// input.
		discoverStoreMap.clear();
		// Each of the tags 9F51 through 9F60 is looked up on its own, so a missing slot does not
		// stop the scan of later slots.
		for (int i = 0; i < MAX_DISCOVER_STORE_NUM; i++) {
			temp = mBerTlvs.find(new BerTag(0x9F, 0x51+i));
			if(temp!=null){
				DiscoverStore discoverStore = new DiscoverStore();
				discoverStore.parser(temp.getHexValue());
				// A duplicate write amount replaces the earlier store's value but, as
				// LinkedHashMap keeps the first insertion order, it keeps the earlier position.
				discoverStoreMap.put(discoverStore.getWriteAmount(),discoverStore);
			}
		}
	}

	public byte[] getContainerReadList() {
		return containerReadList;
	}


	public void setContainerReadList(byte[] containerReadList) {
		this.containerReadList = containerReadList;
	}


	public byte getGpoP1() {
		return gpoP1;
	}


	public void setGpoP1(byte gpoP1) {
		this.gpoP1 = gpoP1;
	}

	public boolean isSupportMagstripe() {
		return supportMagstripe;
	}

	public void setSupportMagstripe(boolean supportMagstripe) {
		this.supportMagstripe = supportMagstripe;
	}

	public boolean isSupportEMV() {
		return supportEMV;
	}

	public void setSupportEMV(boolean supportEMV) {
		this.supportEMV = supportEMV;
	}

	public boolean isSupportContact() {
		return supportContact;
	}

	public void setSupportContact(boolean supportContact) {
		this.supportContact = supportContact;
	}

	public boolean isOfflineOnly() {
		return offlineOnly;
	}

	public void setOfflineOnly(boolean offlineOnly) {
		this.offlineOnly = offlineOnly;
	}

	public boolean isOnlineOnly() {
		return onlineOnly;
	}

	public void setOnlineOnly(boolean onlineOnly) {
		this.onlineOnly = onlineOnly;
	}

	public boolean isSupportOnlinePIN() {
		return supportOnlinePIN;
	}

	public void setSupportOnlinePIN(boolean supportOnlinePIN) {
		this.supportOnlinePIN = supportOnlinePIN;
	}

	public boolean isSupportSignature() {
		return supportSignature;
	}

	public void setSupportSignature(boolean supportSignature) {
		this.supportSignature = supportSignature;
	}

	public boolean isSupportOnlineODA() {
		return supportOnlineODA;
	}

	public void setSupportOnlineODA(boolean supportOnlineODA) {
		this.supportOnlineODA = supportOnlineODA;
	}

	public boolean isSupportContactOfflinePIN() {
		return supportContactOfflinePIN;
	}

	public void setSupportContactOfflinePIN(boolean supportContactOfflinePIN) {
		this.supportContactOfflinePIN = supportContactOfflinePIN;
	}

	public boolean isSupportFastMode() {
		return supportFastMode;
	}

	public void setSupportFastMode(boolean supportFastMode) {
		this.supportFastMode = supportFastMode;
	}

	public boolean isSupportAggregateMode() {
		return supportAggregateMode;
	}

	public void setSupportAggregateMode(boolean supportAggregateMode) {
		this.supportAggregateMode = supportAggregateMode;
	}

	public boolean isSupportIssuerScriptUpdate() {
		return supportIssuerScriptUpdate;
	}

	public void setSupportIssuerScriptUpdate(boolean supportIssuerScriptUpdate) {
		this.supportIssuerScriptUpdate = supportIssuerScriptUpdate;
	}

	public boolean isSupportCDCVM() {
		return supportCDCVM;
	}

	public void setSupportCDCVM(boolean supportCDCVM) {
		this.supportCDCVM = supportCDCVM;
	}

	public boolean isSupportDeferredAuth() {
		return supportDeferredAuth;
	}

	public void setSupportDeferredAuth(boolean supportDeferredAuth) {
		this.supportDeferredAuth = supportDeferredAuth;
	}

	public boolean isSupportExceptionFile() {
		return supportExceptionFile;
	}

	public void setSupportExceptionFile(boolean supportExceptionFile) {
		this.supportExceptionFile = supportExceptionFile;
	}

	public boolean isSupportDataStorage() {
		return supportDataStorage;
	}

	public void setSupportDataStorage(boolean supportDataStorage) {
		this.supportDataStorage = supportDataStorage;
	}

	public boolean isSupportExtendLogging() {
		return supportExtendLogging;
	}

	public void setSupportExtendLogging(boolean supportExtendLogging) {
		this.supportExtendLogging = supportExtendLogging;
	}

	public boolean isSupportTearingRecovery() {
		return supportTearingRecovery;
	}

	public void setSupportTearingRecovery(boolean supportTearingRecovery) {
		this.supportTearingRecovery = supportTearingRecovery;
	}

	public QvsdcRiskParam getM_RiskParam_Default() {
		return riskParam;
	}

	public void setM_RiskParam_Default(QvsdcRiskParam riskParam) {
		this.riskParam = riskParam;
	}

	public LinkedHashMap<String,DiscoverStore> getDiscoverStoreMap() {
		// Returns the live map rather than a copy, so changes made through it affect the next
		// build.
		return discoverStoreMap;
	}

	public void setDiscoverStoreMap(LinkedHashMap<String,DiscoverStore> discoverStoreMap) {
		this.discoverStoreMap = discoverStoreMap;
	}
	
	/**
	 * Left-pads both amounts with zeros to twelve characters and compares them ignoring case. For
	 * example, "1000" becomes "000000001000" and so matches a key stored in either form. Strings
	 * of twelve or more characters are compared unchanged, and a null on either side gives false.
	 */
	private boolean CheckAmountEqual(String transAmount, String keyAmount){
		String zeroString = "000000000000";
		if(transAmount != null && keyAmount!=null){
			StringBuilder sbTrans = new StringBuilder(12);
			StringBuilder sbKey = new StringBuilder(12);
			sbTrans.append(transAmount);
			if(transAmount.length() < 12){
				// Takes 12 minus the length zeros, for example 8 zeros for the four-character
				// "1000".
				sbTrans.insert(0, zeroString.substring(0, 12-transAmount.length()));
			}
			sbKey.append(keyAmount);
			if(keyAmount.length() < 12){
				sbKey.insert(0, zeroString.substring(0, 12-keyAmount.length()));
			}
			return sbTrans.toString().equalsIgnoreCase(sbKey.toString());
		}else{
			return false;
		}
	}
}
