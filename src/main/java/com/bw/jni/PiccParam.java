/*
 * Translates terminal, AID and CA public key settings from the PosEmvCoreManager SDK types, plus
 * Bundle-based option sets, into kernel entity objects kept by an ILoadParam store. Most update
 * methods follow one pattern: load the current entity from mLoadParam, change only the fields the
 * input carries, then write it back with the matching Save call. PiccEmvParamHandle writes
 * terminal capabilities and info, derives the static online-PIN and signature flags from the
 * second capability byte, and then calls UpdateIsForkOnline to push m_Force_Online into the
 * per-scheme floor-limit switches. PiccAidList folds AID limits into the scheme parameter sets
 * through PiccAidHandle. Its MASTER_AID branch reads those static flags, so it reflects the
 * terminal capabilities only after PiccEmvParamHandle has run.
 */
package com.bw.jni;

import android.os.Bundle;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.DiscoverParameterNew;
import com.bw.jni.entity.DiscoverStore;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.PiccAid;
import com.bw.jni.entity.PureParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcDrlParam;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.QvsdcRiskParam;
import com.bw.jni.entity.RuPayPRMacqParam;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.RuPayServicesParam;
import com.bw.jni.entity.TerminalInfoKernel;
import com.bw.jni.util.BCDHelper;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * One shared instance holds terminal-wide option flags. The PIN, signature and CDCVM flags are
 * static, so they belong to the class rather than to the instance.
 */
public class PiccParam {
	//Discover
	public static final String DISCOVER_STATUS_CHECK = "discover_status_check";
	public static final String DISCOVER_ACTIVE_STATUS_CHECK = "discover_ActiveStatusCheck";
	
	/**
	 * Read only by UpdateConfigKernel, which copies it into the ConfigKernel velocity-checking
	 * switch.
	 */
	public static final String SUPPORT_VELOCITY_CHECK = "SUPPORT_VELOCITY_CHECK";
	
	//VISA
	public static final String VISA_DRL = "VISA_DRL";
	/**
	 * VISA_DRL carries a hex string of BER-TLV records that AddDRL_VISA parses, and
	 * VISA_SUPPORT_DRL is the on/off switch stored beside it.
	 */
	public static final String VISA_SUPPORT_DRL = "VISA_support_drl";
	
	/**
	 * These five-character-pair prefixes are compared in PiccAidHandle with the hex text of the
	 * first five bytes of each AID, so they must stay ten characters long and upper-case. Every
	 * DISCOVER_AID_* prefix routes to the same DiscoverParameter branch.
	 */
	private static final String DISCOVER_AID_0 = "A000000324";
	private static final String DISCOVER_AID_1 = "B000000324";
	
	private static final String DISCOVER_AID_2 = "A000000152";
	private static final String DISCOVER_AID_3 = "B000000123";
	private static final String DISCOVER_AID_4 = "B000000152";

	//Amex
	public static final String AMEX_SUPPORT_DRL = "amex_support_drl";
	/**
	 * UpdateParam_Amex consumes AMEX_SUPPORT_DRL and AMEX_DRL the same way AddDRL_VISA uses the
	 * VISA pair, and UpdateCvmCvp_Amex also honours AMEX_SUPPORT_DRL.
	 */
	public static final String AMEX_DRL = "amex_drl";
	
	
				/**
				 * UpdateParam_Qvsdc reads QCSDC_OFFLINE_ONLY, and UpdateParam_Mir reads each TPM_*
				 * key into MirParameter.
				 */
				public static final String QCSDC_OFFLINE_ONLY = "qcsdc_Offline_Only";
				public static final String TPM_SUPPORT_CONTACT = "TPM_SUPPORT_CONTACT";
				public static final String TPM_OFFLINE_ONLY = "TPM_OFFLINE_ONLY";
				public static final String TPM_SUPPORT_ONLINE_PIN = "TPM_SUPPORT_ONLINE_PIN";
				public static final String TPM_SUPPORT_SIGNATURE = "TPM_SUPPORT_SIGNATURE";
				public static final String TPM_SUPPORT_CDCVM = "TPM_SUPPORT_CDCVM";
				public static final String TPM_DELAYED_AUTHORIZATION = "TPM_DELAYED_AUTHORIZATION";
				public static final String TPM_UBABLE_ONLINE = "TPM_UBABLE_ONLINE";
				
				public static final String MIR_ACTIVE_CTLCHECK = "MIR_ACTIVE_CTLCHECK";
				
				/**
				 * UpdateParam_Mir reads these limit keys with Bundle.getInt, so callers must store
				 * them as int values; a present key holding another type falls back to 0.
				 */
				public static final String MIR_CONTACTLESSTRANSLIMIT_NOCDCVM = "MIR_CONTACTLESSTRANSLIMIT_NOCDCVM";
				public static final String MIR_CONTACTLESSTRANSLIMIT_CDCVM = "MIR_CONTACTLESSTRANSLIMIT_CDCVM";
	
				/**
				 * In the RUPAY_* group, the PRMISSKEY, SERVICE_DATA, SERVICE_QUALIFIER and
				 * SERVICE_PRMACQ values are hex strings converted to bytes. SERVICE_ID is kept as
				 * a string and compared with equals, and SERVICE_CTEATION is a boolean read by
				 * UpdateParam_Rupay.
				 */
				public static final String RUPAY_PRMISSKEY = "RUPAY_PRMISSKEY";
				public static final String RUPAY_SERVICE_DATA= "RUPAY_SERVICE_DATA";
				public static final String RUPAY_SERVICE_ID = "RUPAY_SERVICE_ID";
				public static final String RUPAY_SERVICE_QUALIFIER = "RUPAY_SERVICE_QUALIFIER";
				public static final String RUPAY_SERVICE_PRMACQ = "RUPAY_SERVICE_PRMACQ";
				public static final String RUPAY_SERVICE_CTEATION = "RUPAY_SERVICE_CTEATION";

	//Master
	private static final String MASTER_AID_0 = "A000000004"; 
	/**
	 * The MASTER_AID_* prefixes route to the MastrtParameter branch of PiccAidHandle.
	 */
	private static final String MASTER_AID_1 = "B012345678"; 
	
	/**
	 * UpdateCvmCvp_Mastrt reads SUPPORT_MAGSTRIPE_MODE. UpdateCvmCvp_All_Mastrt reads the
	 * single-byte m_* capability keys with Bundle.getByte, so each must be stored as a byte.
	 */
	public static final String SUPPORT_MAGSTRIPE_MODE = "Support_Magstripe_Mode";
	public static final String SECURITY_CAP = "m_SecurityCap";
	public static final String CARD_DATA_INPUT_CAP = "m_CardDataInputCap";
	public static final String CVMCAP_CVM_REQ = "m_CvmCapCvmReq";
	public static final String CVMCAP_NO_CVM_REQ = "m_CvmCapNoCvmReq";
	public static final String MS_CVMCAP_CVM_REQ = "m_MS_CvmCapCvmReq";
	public static final String MS_CVMCAP_NO_CVM_REQ = "m_MS_CvmCapNoCvmReq";
	
	
	//MIR
	private static final String MIR_AID_0 ="A000000658";
	
	//RUPAY
	private static final String RUPAY_AID ="A000000524";
	
	
	//QUICS_AID
	private static final String QUICS_AID_0 = "A000000333";
	
	//qvsdc_AID
	private static final String VISA_AID_0 = "A000000003";
	/**
	 * The VISA_AID_* prefixes map to the purchase risk parameters of QvsdcParameter, not the
	 * default ones the other schemes use.
	 */
	private static final String VISA_AID_1 = "A000000099";
	private static final String VISA_AID_2 = "A000009999";
	private static final String VISA_AID_3 = "A000000399";

	//Amex_AID
	private static final String EXPRESS_AID_0 = "A000000025";
	
	//Flag
	public static final String FLAG_ONLINE_PIN = "m_Support_Online_PIN";
	/**
	 * Every UpdateCvmCvp_* method except UpdateCvmCvp_Mastrt reads FLAG_ONLINE_PIN, FLAG_SIGNATURE
	 * and FLAG_CDCVM only when present. UpdateCvmCvp_Mastrt instead reads FLAG_ONLINE_PIN,
	 * FLAG_SIGNATURE and FLAG_RRP with defaults.
	 */
	public static final String FLAG_SIGNATURE = "m_Support_Signature";
	public static final String FLAG_CDCVM = "m_Support_CDCVM";
	public static final String FLAG_RRP = "m_Support_RRP";
	public static final String FLAG_OFFLINE_ONLY = "m_Offline_Only";
	public static final String FLAG_ACTIVE_STATUS_CHECK = "m_Active_Status_Check";
	public static final String FLAG_ACTIVE_ZERO_AMOUNT_CHECK = "m_Active_Zero_Amount_Check";
	public static final String FLAG_ZERO_AMOUNT_PATH = "m_Zero_Amount_Path";
	public static final String FLAG_ALTERNATIVE_INTERFACE = "m_Alternative_Interface";
	public static final String FLAG_SUPPORT_BYPASS_PIN = "m_Support_Bypass_PIN";
	public static final String FLAG_SUPPORT_CONTACT = "m_Support_Contact";
	public static final String FLAG_SUPPORT_MAGSTRIPE_MODE = "m_Support_Magstripe_Mode";
	public static final String FLAG_ONLINE_ONLY = "m_online_only";

	/**
	 * These keys are used only by UpdateParam_DiscoverNew. FLAG_CONTAINER_READ_LIST carries a byte
	 * array, FLAG_GPOP1 carries a single byte, and the rest are booleans.
	 */
	public static final String FLAG_SUPPORT_ONLINE_ODA = "supportOnlineODA";
	public static final String FLAG_SUPPORT_CONTACT_OFFLINE_PIN = "supportContactOfflinePIN";
	public static final String FLAG_SUPPORT_FAST_MODE = "supportFastMode";
	public static final String FLAG_SUPPORT_AGGREGATE_MODE = "supportAggregateMode";
	public static final String FLAG_SUPPORT_ISSUER_SCRIPT_UPDATE = "supportIssuerScriptUpdate";
	public static final String FLAG_SUPPORT_CDCVM = "supportCDCVM";
	public static final String FLAG_SUPPORT_DEFERRED_AUTH = "supportDeferredAuth";
	public static final String FLAG_SUPPORT_EXCEPTION_FILE = "supportExceptionFile";
	public static final String FLAG_SUPPORT_DATA_STORAGE = "supportDataStorage";
	public static final String FLAG_SUPPORT_EXTEND_LOGGING = "supportExtendLogging";
	public static final String FLAG_SUPPORT_TEARING_RECOVERY = "supportTearingRecovery";
	public static final String FLAG_CONTAINER_READ_LIST = "containerReadList";
	public static final String FLAG_GPOP1 = "gpoP1";
	
	/**
	 * The instance is created on the first call to getInstance and reused after that, so the
	 * instance flags below keep their values while the class stays loaded.
	 */
	private static PiccParam instance = null;
	public static PiccParam getInstance(){
		if(instance == null){
			instance = new PiccParam();
		}
		return instance;
	}
	
	/**
	 * This is the store for every kernel entity. Each method reads an entity from it, changes that
	 * object and writes it back with the matching Save call, so a change is persisted only once
	 * Save runs.
	 */
	private ILoadParam mLoadParam = LoadParam.getInstance();
	/**
	 * Except for m_Force_Online and the static flags, the private flags here are not read by any
	 * update method in this class, so setting them changes no stored kernel entity.
	 */
	private boolean m_Support_Contactless = true;
	private boolean m_Offline_Only = false;		// 默认为false
	private boolean m_Online_Only = false;		// 默认为false
	//分叉模式使能
	private boolean m_Force_Online = true;		// 默认为true
	private boolean m_Support_Magstripe_Mode = true;
	private boolean m_Support_Emv_Mode = true;
	/**
	 * Being static, this flag is written by both setM_Support_Online_PIN and PiccEmvParamHandle,
	 * and PiccAidHandle's MASTER_AID branch reads it to build the CVM capability bytes.
	 */
	private static boolean m_Support_Online_PIN = true;
	private static boolean m_Support_Signature = true;  // 默认支持
	private static boolean m_Support_CDCVM = true;
	private boolean m_Support_DRL = false;
	
	private boolean m_Support_IssuerScriptUpdate = false;		
	private boolean m_Support_ExceptionFile = false;		
	
	
	private boolean m_Support_AMEX_Online_ODA = false;			
	private boolean m_Support_VISA_Online_ODA = false;			
	private boolean m_Support_QUICS_Online_ODA = false;				
	private boolean m_Support_QUICS_PBOC = false;			
	private boolean m_Support_QUICS_SM = false;
	
	
	private boolean m_Support_RUPAY_ServiceCreation = false;

	/**
	 * The constructor is private so that getInstance is the only way to get an instance.
	 */
	private PiccParam(){}
	
	/**
	 * Copies terminal parameters from the SDK into ConfigKernel and TerminalInfoKernel, saves
	 * both, then derives the static PIN and signature flags and reapplies the force-online
	 * setting. Byte fields are first rendered as hex text. The capability values go back to bytes
	 * through StrToBCD, while most terminal info fields are stored as the bytes of the hex text
	 * itself.
	 */
	public void PiccEmvParamHandle(PosEmvParam mParam){
	    ConfigKernel mConfigKernel = this.mLoadParam.getConfigKernel();
	    // TerminalType is a single byte, so it is wrapped in an array to let HexUtil render it as
	    // two hex digits before the conversion back to bytes.
	    mConfigKernel.setM_TerminalType(BCDHelper.StrToBCD(HexUtil.toHexString(new byte[] { mParam.TerminalType } )));
	    mConfigKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mParam.Capability)));
	    mConfigKernel.setM_AddtionalTerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mParam.ExCapability)));
	    
	    TerminalInfoKernel mInfoKernel = this.mLoadParam.getTerminalInfo();
	    mInfoKernel.setM_TerminalID(mParam.TermId);
	    // The country code is stored as the characters of the hex string, not as raw bytes. For
	    // example, a code held as {0x01,0x23} becomes the text bytes of "0123".
	    mInfoKernel.setM_TerminalCountryCode(HexUtil.toHexString(mParam.CountryCode).getBytes());
	    // Entry mode is fixed to this text here, whatever mParam holds.
	    mInfoKernel.setM_TerminalEntryMode("07".getBytes());
	    mInfoKernel.setM_Merchant_ID(mParam.MerchId);
	    mInfoKernel.setM_Merchant_Category_Code(HexUtil.toHexString(mParam.MerchCateCode).getBytes());
	    // Merchant location is the name up to the first zero byte. A name with no zero byte leaves
	    // the stored location unchanged, and a leading zero stores an empty location.
	    for(int i = 0; i < mParam.MerchName.length; ++i) {
	      if (mParam.MerchName[i] == 0) {
	        mInfoKernel.setM_Merchant_Location(new String(mParam.MerchName, 0, i).getBytes());
	        break;
	      }
	    }
	    mInfoKernel.setM_Trans_Currency_Code(HexUtil.toHexString(mParam.TransCurrCode).getBytes());
	    mInfoKernel.setM_Trans_Currency_Exp(HexUtil.toHexString(new byte[] { mParam.TransCurrExp }).getBytes());
	    // Unlike the neighbouring fields, this one uses String.valueOf rather than hex conversion,
	    // so the stored text is Java's default rendering of ReferCurrCon.
	    mInfoKernel.setM_Trans_Ref_Currency_Code(String.valueOf(mParam.ReferCurrCon).getBytes());
	    mInfoKernel.setM_Trans_Ref_Currency_Exp(HexUtil.toHexString(new byte[] { mParam.ReferCurrExp }).getBytes());
	    // Both entities are saved before the flags below are derived, and that derivation reads
	    // the local mConfigKernel object rather than reloading it.
	    mLoadParam.SaveConfigKernel(mConfigKernel);
	    mLoadParam.SaveTerminalInfo(mInfoKernel);
	    
	    // The terminal capabilities must hold at least two bytes, because index 1 is the second
	    // byte.
	    byte[] tranCapabilities = mConfigKernel.getM_TerminalCapabilities();
	    
	    // Bit 0x40 of the second byte drives m_Support_Online_PIN and bit 0x20 drives
	    // m_Support_Signature. A second byte of 0x60 makes both true, and 0x20 makes only
	    // signature true.
	    if (( tranCapabilities[1] & 0x40) != 0){
			m_Support_Online_PIN = true;
		}else{
			m_Support_Online_PIN = false;
		}

	    if (( tranCapabilities[1] & 0x20) != 0){
			m_Support_Signature = true;
		}else{
			m_Support_Signature = false;
		}
	    
	    // This runs last, so every call to this method also rewrites ConfigKernel's forced-online
	    // flag and the contactless floor-limit switches of six scheme parameter sets.
	    this.UpdateIsForkOnline();
	}
	
	/**
	 * Converts SDK AIDs into an AidListKernel and passes it to PiccAidHandle, which only folds
	 * limits into the scheme parameters. The list itself is not saved here, whereas PiccAddAid
	 * merges into the stored list. Null entries are skipped.
	 */
	public void PiccAidList(List<PosEmvAppList> mList){
		AidListKernel mAidListKernel = new AidListKernel();
		AidKernel mAidKernel;
		for(PosEmvAppList mAid:mList){
			if (mAid == null) {
	            continue;
	        }
			mAidKernel = new AidKernel();
			mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.AID, mAid.AidLen)));
	        mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Version)));
	        // A SelFlag of 1 gives a true match flag, and any other value gives false.
	        mAidKernel.setM_MatchFlag(mAid.SelFlag == 1);
	        // dDOL[0] and tDOL[0] are length prefixes: the DOL body starts at index 1 and runs for
	        // that many bytes. This path has no default DOL fallback, unlike PiccAddAid.
	        mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.dDOL, 1, mAid.dDOL[0])));
	        mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.tDOL, 1, mAid.tDOL[0])));
	        mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDefault)));
	        mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDenial)));
	        mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACOnline)));
	        mAidKernel.setM_TresholdValue(mAid.Threshold);
	        mAidKernel.setM_TargetPercentage(mAid.TargetPer);
	        mAidKernel.setM_MaxTargetPercentage(mAid.MaxTargetPer);
	        mAidKernel.setM_TerminalFloorLimit(mAid.FloorLimit);
	        mAidKernel.setM_EC_Trans_Limit(mAid.TermLeastTransLimit);
	        mAidKernel.setM_ContactlessMaxTransAmount(mAid.ContactlessTransMoneyLimit);
	        mAidKernel.setM_ContactlessFloorLimit(mAid.ContactlessOfflineTransMoneyLimit);
	        mAidKernel.setM_ContactlessCVMAmount(mAid.TermDoCvmMoneyLimit);
	        // The per-AID useTC and capabilities are copied only when Property enables it;
	        // otherwise they stay at whatever AidKernel starts with.
	        if (Property.getInstance().ifSupportSetAidCapability()) {
	        	mAidKernel.setM_useTC(mAid.useTC == 1);
	        	mAidKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Capability)));
	        }
	        mAidListKernel.add(mAidKernel);
		}
		
		this.PiccAidHandle(mAidListKernel);
	}
	
	/**
	 * Builds a fresh CapkListKernel from each key's RID, index, modulus, exponent and checksum as
	 * hex strings. ModulLen and ExponentLen set how much of the modulus and exponent buffers is
	 * used.
	 */
	public void PiccCapkList(List<PosEmvCapk> mList) {
	    CapkListKernel mCapkListKernel = new CapkListKernel();
	    for (PosEmvCapk mCapk : mList) {
	      mCapkListKernel.add(new CapkKernel(
	        HexUtil.toHexString(mCapk.RID), 
	        HexUtil.toHexString(new byte[] { mCapk.KeyID }), 
	        HexUtil.toHexString(mCapk.Modul, mCapk.ModulLen), 
	        HexUtil.toHexString(mCapk.Exponent, mCapk.ExponentLen), 
	        HexUtil.toHexString(mCapk.CheckSum)));
	    }
	    // An empty input list saves nothing, so the stored keys stay as they were.
	    if (mCapkListKernel.all().size() != 0) {
	      mLoadParam.SaveCapkLoadParam(mCapkListKernel);
	    }
	  }
	
	/**
	 * Applies one Bundle to seven schemes in turn, and each callee loads, updates and saves its
	 * own entity. UpdateCvmCvp_Mastrt reads its flags with defaults, so even when keys are missing
	 * it rewrites the MastrtParameter CVM bytes.
	 */
	public void UpdateCvmCvp_All(Bundle bundle){
		UpdateCvmCvp_Amex(bundle);
		UpdateCvmCvp_Discoer(bundle);
		UpdateCvmCvp_Quics(bundle);
		UpdateCvmCvp_Qvsdc(bundle);
		UpdateCvmCvp_Mastrt(bundle);
		UpdateCvmCvp_Mir(bundle);
		UpdateCvmCvp_Pure(bundle);
	}
	
	/**
	 * Only present keys are written, so an absent FLAG_CDCVM leaves the stored value unchanged.
	 * Here FLAG_CDCVM maps to setM_Support_Mobile_Cvm.
	 */
	public void UpdateCvmCvp_Amex(Bundle bundle){
		AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
		
		if(bundle.containsKey(FLAG_ONLINE_PIN)){
			mAmexParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
		}
		if(bundle.containsKey(FLAG_SIGNATURE)){
			mAmexParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
		}
		if(bundle.containsKey(FLAG_CDCVM)){
			mAmexParameter.setM_Support_Mobile_Cvm(bundle.getBoolean(FLAG_CDCVM));
		}
		if(bundle.containsKey(AMEX_SUPPORT_DRL)){
			mAmexParameter.setM_Support_DRL(bundle.getBoolean(AMEX_SUPPORT_DRL));
		}
		
		mLoadParam.SaveAmexParam(mAmexParameter);
	}
	
	/**
	 * Updates the DRL switch and, when AMEX_DRL holds a hex string, replaces all 16 DRL slots
	 * before saving.
	 */
	public void UpdateParam_Amex(Bundle bundle){
		AmexParameter mAmexParameter = mLoadParam.getAmexParameter();

		if(bundle.containsKey(AMEX_SUPPORT_DRL)){
			mAmexParameter.setM_Support_DRL(bundle.getBoolean(AMEX_SUPPORT_DRL));
		}
		if(bundle.containsKey(AMEX_DRL)){
			String drl = bundle.getString(AMEX_DRL);
			LogUtil.si(getClass(), "drl =" + drl);
			// A key that is present but holds a non-string value yields null here, and the DRL
			// table is left untouched.
			if(drl != null){
				BerTlvParser mParser = new BerTlvParser();
				BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(drl));
				for(int i = 1; i <= 16; i++){
					// The tag is built from the two bytes 0x5F and i, so i running from 1 to 16
					// matches tags 5F01 to 5F10 and fills slots 0 to 15. For example, input
					// holding only tag 5F03 parses slot 2 and marks the other 15 slots inactive.
					BerTlv mDrlTlv = mBerTlvs.find(new BerTag(new byte[]{(byte)0x5F,(byte)i}));
					// A new QvsdcDrlParam replaces each slot before parsing, so no data from an
					// earlier table survives.
					mAmexParameter.getmDrlParams()[i - 1] = new QvsdcDrlParam();
					if(mDrlTlv != null){
						mAmexParameter.getmDrlParams()[i - 1].parser(mDrlTlv.getHexValue());
					}else{
						mAmexParameter.getmDrlParams()[i - 1].setM_Active(false);
					}
				}
			}
		}
		mLoadParam.SaveAmexParam(mAmexParameter);
	}
	
	/**
	 * Follows the same present-keys-only pattern as UpdateCvmCvp_Amex, writing to
	 * DiscoverParameter.
	 */
	public void UpdateCvmCvp_Discoer(Bundle bundle){
		DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
		
		if(bundle.containsKey(FLAG_ONLINE_PIN)){
			mDiscoverParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
		}
		if(bundle.containsKey(FLAG_SIGNATURE)){
			mDiscoverParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
		}
		if(bundle.containsKey(FLAG_CDCVM)){
			mDiscoverParameter.setM_Support_CDCVM(bundle.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveDiscoverParam(mDiscoverParameter);
	}
	
	/**
	 * Updates DiscoverParameter from the keys that are present, then saves ConfigKernel separately
	 * when FLAG_SUPPORT_BYPASS_PIN is present. Each read is guarded by containsKey, so the
	 * getBoolean defaults matter only when a key is present with a non-boolean value.
	 */
	public void UpdateParam_Discover(Bundle bundle){
		DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
		boolean flag = false;
		if(bundle.containsKey(DISCOVER_STATUS_CHECK)){
			flag = bundle.getBoolean(DISCOVER_STATUS_CHECK,true);
			mDiscoverParameter.setM_Support_Status_Check(flag);
		}
		
		if(bundle.containsKey(FLAG_ACTIVE_STATUS_CHECK)){
			flag = bundle.getBoolean(FLAG_ACTIVE_STATUS_CHECK,true);
			// The status check, zero-amount check and zero-amount path all go into the default
			// risk parameters. Each block gets the risk object, changes one field and sets it back
			// on the parameter before the single save.
			QvsdcRiskParam m_RiskParam_Default = mDiscoverParameter.getM_RiskParam_Default();
			LogUtil.si(getClass(), "FLAG_ACTIVE_STATUS_CHECK:" + flag);
			m_RiskParam_Default.setM_ActiveStatusCheck(flag);
			mDiscoverParameter.setM_RiskParam_Default(m_RiskParam_Default);
		}
		
		if(bundle.containsKey(FLAG_ACTIVE_ZERO_AMOUNT_CHECK)){
			flag = bundle.getBoolean(FLAG_ACTIVE_ZERO_AMOUNT_CHECK,true);
			QvsdcRiskParam m_RiskParam_Default = mDiscoverParameter.getM_RiskParam_Default();
			m_RiskParam_Default.setM_ActiveZeroAmtCheck(flag);
			mDiscoverParameter.setM_RiskParam_Default(m_RiskParam_Default);
		}
		if(bundle.containsKey(FLAG_ZERO_AMOUNT_PATH)){
			flag = bundle.getBoolean(FLAG_ZERO_AMOUNT_PATH, true);
			QvsdcRiskParam m_RiskParam_Default = mDiscoverParameter.getM_RiskParam_Default();
			m_RiskParam_Default.setM_ZeroAmtPath(flag);
			mDiscoverParameter.setM_RiskParam_Default(m_RiskParam_Default);
		}
		
		if(bundle.containsKey(FLAG_OFFLINE_ONLY)){
			flag = bundle.getBoolean(FLAG_OFFLINE_ONLY,false);
			mDiscoverParameter.setM_Offline_Only(flag);
		}
		
		if(bundle.containsKey(FLAG_ONLINE_PIN)){
			flag = bundle.getBoolean(FLAG_ONLINE_PIN,true);
			mDiscoverParameter.setM_Support_Online_PIN(flag);
		}
		if(bundle.containsKey(FLAG_SIGNATURE)){
			flag = bundle.getBoolean(FLAG_SIGNATURE,true);
			mDiscoverParameter.setM_Support_Signature(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_CONTACT)){
			flag = bundle.getBoolean(FLAG_SUPPORT_CONTACT,true);
			mDiscoverParameter.setM_Support_Contact(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_MAGSTRIPE_MODE)){
			flag = bundle.getBoolean(FLAG_SUPPORT_MAGSTRIPE_MODE,true);
			mDiscoverParameter.setM_Support_Magstripe_Mode(flag);
		}
		// DiscoverParameter is saved before ConfigKernel is loaded. The bypass-PIN switch lives in
		// ConfigKernel and is saved only when its key is present.
		mLoadParam.SaveDiscoverParam(mDiscoverParameter);
		ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();
		if(bundle.containsKey(FLAG_SUPPORT_BYPASS_PIN)){
			flag = bundle.getBoolean(FLAG_SUPPORT_BYPASS_PIN,true);
			mConfigKernel.setM_Bypass_PIN_Entry(flag);
			mLoadParam.SaveConfigKernel(mConfigKernel);
		}
	}
	
	/**
	 * Does for DiscoverParameterNew what UpdateParam_Discover does, with the same
	 * present-keys-only rule and more switches, and saves once at the end.
	 */
	public void UpdateParam_DiscoverNew(Bundle bundle){
		DiscoverParameterNew mDiscoverParameterNew = mLoadParam.getDiscoverNewParameter();
		boolean flag = false;
			
		if(bundle.containsKey(FLAG_ACTIVE_STATUS_CHECK)){
			flag = bundle.getBoolean(FLAG_ACTIVE_STATUS_CHECK,true);
			QvsdcRiskParam m_RiskParam_Default = mDiscoverParameterNew.getM_RiskParam_Default();
			LogUtil.si(getClass(), "FLAG_ACTIVE_STATUS_CHECK:" + flag);
			m_RiskParam_Default.setM_ActiveStatusCheck(flag);
			mDiscoverParameterNew.setM_RiskParam_Default(m_RiskParam_Default);
		}
		
		if(bundle.containsKey(FLAG_ACTIVE_ZERO_AMOUNT_CHECK)){
			flag = bundle.getBoolean(FLAG_ACTIVE_ZERO_AMOUNT_CHECK,true);
			QvsdcRiskParam m_RiskParam_Default = mDiscoverParameterNew.getM_RiskParam_Default();
			m_RiskParam_Default.setM_ActiveZeroAmtCheck(flag);
			mDiscoverParameterNew.setM_RiskParam_Default(m_RiskParam_Default);
		}
		if(bundle.containsKey(FLAG_ZERO_AMOUNT_PATH)){
			flag = bundle.getBoolean(FLAG_ZERO_AMOUNT_PATH, true);
			QvsdcRiskParam m_RiskParam_Default = mDiscoverParameterNew.getM_RiskParam_Default();
			m_RiskParam_Default.setM_ZeroAmtPath(flag);
			mDiscoverParameterNew.setM_RiskParam_Default(m_RiskParam_Default);
		}
		if(bundle.containsKey(FLAG_SUPPORT_CONTACT)){
			flag = bundle.getBoolean(FLAG_SUPPORT_CONTACT,true);
			mDiscoverParameterNew.setSupportContact(flag);
		}
		if(bundle.containsKey(FLAG_OFFLINE_ONLY)){
			flag = bundle.getBoolean(FLAG_OFFLINE_ONLY,false);
			mDiscoverParameterNew.setOfflineOnly(flag);
		}
		if(bundle.containsKey(FLAG_ONLINE_ONLY)){
			flag = bundle.getBoolean(FLAG_ONLINE_ONLY,false);
			mDiscoverParameterNew.setOnlineOnly(flag);
		}
		if(bundle.containsKey(FLAG_ONLINE_PIN)){
			flag = bundle.getBoolean(FLAG_ONLINE_PIN,true);
			mDiscoverParameterNew.setSupportOnlinePIN(flag);
		}
		if(bundle.containsKey(FLAG_SIGNATURE)){
			flag = bundle.getBoolean(FLAG_SIGNATURE,true);
			mDiscoverParameterNew.setSupportSignature(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_ONLINE_ODA)){
			flag = bundle.getBoolean(FLAG_SUPPORT_ONLINE_ODA,true);
			mDiscoverParameterNew.setSupportOnlineODA(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_CONTACT_OFFLINE_PIN)){
			flag = bundle.getBoolean(FLAG_SUPPORT_CONTACT_OFFLINE_PIN,false);
			mDiscoverParameterNew.setSupportContactOfflinePIN(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_FAST_MODE)){
			flag = bundle.getBoolean(FLAG_SUPPORT_FAST_MODE,false);
			mDiscoverParameterNew.setSupportFastMode(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_AGGREGATE_MODE)){
			flag = bundle.getBoolean(FLAG_SUPPORT_AGGREGATE_MODE,false);
			mDiscoverParameterNew.setSupportAggregateMode(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_ISSUER_SCRIPT_UPDATE)){
			flag = bundle.getBoolean(FLAG_SUPPORT_ISSUER_SCRIPT_UPDATE,true);
			mDiscoverParameterNew.setSupportIssuerScriptUpdate(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_CDCVM)){
			flag = bundle.getBoolean(FLAG_SUPPORT_CDCVM,true);
			mDiscoverParameterNew.setSupportCDCVM(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_DEFERRED_AUTH)){
			flag = bundle.getBoolean(FLAG_SUPPORT_DEFERRED_AUTH,false);
			mDiscoverParameterNew.setSupportDeferredAuth(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_EXCEPTION_FILE)){
			flag = bundle.getBoolean(FLAG_SUPPORT_EXCEPTION_FILE,true);
			mDiscoverParameterNew.setSupportExceptionFile(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_DATA_STORAGE)){
			flag = bundle.getBoolean(FLAG_SUPPORT_DATA_STORAGE,true);
			mDiscoverParameterNew.setSupportDataStorage(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_EXTEND_LOGGING)){
			flag = bundle.getBoolean(FLAG_SUPPORT_EXTEND_LOGGING,true);
			mDiscoverParameterNew.setSupportExtendLogging(flag);
		}
		if(bundle.containsKey(FLAG_SUPPORT_TEARING_RECOVERY)){
			flag = bundle.getBoolean(FLAG_SUPPORT_TEARING_RECOVERY,false);
			mDiscoverParameterNew.setSupportTearingRecovery(flag);
		}
		if(bundle.containsKey(FLAG_CONTAINER_READ_LIST)){
			byte[] containerReadList = bundle.getByteArray(FLAG_CONTAINER_READ_LIST);
			mDiscoverParameterNew.setContainerReadList(containerReadList);
		}
		if(bundle.containsKey(FLAG_GPOP1)){
			// Bundle.getByte returns 0 when the key holds a value that is not a byte.
			byte gpoP1 = bundle.getByte(FLAG_GPOP1);
			mDiscoverParameterNew.setGpoP1(gpoP1);
		}
		mLoadParam.SaveDiscoverNewParam(mDiscoverParameterNew);
	}
	
	/**
	 * Adds or replaces the DiscoverStore for one amount key. LinkedHashMap keeps first-insertion
	 * order, so replacing an existing amount keeps its position while a new amount goes to the
	 * end.
	 */
	public void UpdateParam_DiscoverNewStore(String amount,DiscoverStore discoverStore){
		DiscoverParameterNew mDiscoverParameterNew = mLoadParam.getDiscoverNewParameter();
		LinkedHashMap<String, DiscoverStore> map=mDiscoverParameterNew.getDiscoverStoreMap();
		map.put(amount, discoverStore);
		mDiscoverParameterNew.setDiscoverStoreMap(map);
		mLoadParam.SaveDiscoverNewParam(mDiscoverParameterNew);
	}
	
	/**
	 * Replaces the store map with an empty one and saves, which drops every amount entry.
	 */
	public void UpdateParam_ClearDiscoverNewStore(){
		DiscoverParameterNew mDiscoverParameterNew = mLoadParam.getDiscoverNewParameter();
		LinkedHashMap<String, DiscoverStore> map=new LinkedHashMap<String, DiscoverStore>();
		mDiscoverParameterNew.setDiscoverStoreMap(map);
		mLoadParam.SaveDiscoverNewParam(mDiscoverParameterNew);
	}
	
	
	/**
	 * Follows the same present-keys-only pattern for QuicsParameter.
	 */
	public void UpdateCvmCvp_Quics(Bundle bundle){
		QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
		
		if(bundle.containsKey(FLAG_ONLINE_PIN)){
			mQuicsParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
		}
		if(bundle.containsKey(FLAG_SIGNATURE)){
			mQuicsParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
		}
		if(bundle.containsKey(FLAG_CDCVM)){
			mQuicsParameter.setM_Support_CDCVM(bundle.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveQuicsParam(mQuicsParameter);
	}
	
	/**
	 * Follows the same present-keys-only pattern for QvsdcParameter.
	 */
	public void UpdateCvmCvp_Qvsdc(Bundle bundle){
		QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
		
		if(bundle.containsKey(FLAG_ONLINE_PIN)){
			mQvsdcParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
		}
		if(bundle.containsKey(FLAG_SIGNATURE)){
			mQvsdcParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
		}
		if(bundle.containsKey(FLAG_CDCVM)){
			mQvsdcParameter.setM_Support_CDCVM(bundle.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveQvsdcParam(mQvsdcParameter);
	}
	
	/**
	 * Sets offline-only and the active status check. The status-check value goes to both the
	 * default and the purchase risk parameters, so both carry the same value after this call.
	 */
	public void UpdateParam_Qvsdc(Bundle bundle){
		QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();

		boolean flag = false;
		if(bundle.containsKey(QCSDC_OFFLINE_ONLY)){
			flag = bundle.getBoolean(QCSDC_OFFLINE_ONLY,false);
			mQvsdcParameter.setM_Offline_Only(flag);
		}
		
		if(bundle.containsKey(FLAG_ACTIVE_STATUS_CHECK)){
			flag = bundle.getBoolean(FLAG_ACTIVE_STATUS_CHECK,true);
			QvsdcRiskParam m_RiskParam_Default = mQvsdcParameter.getM_RiskParam_Default();
			QvsdcRiskParam m_RiskParam_Purchase = mQvsdcParameter.getM_RiskParam_Purchase();
			LogUtil.si(getClass(), "FLAG_ACTIVE_STATUS_CHECK:" + flag);
			m_RiskParam_Default.setM_ActiveStatusCheck(flag);
			m_RiskParam_Purchase.setM_ActiveStatusCheck(flag);
			mQvsdcParameter.setM_RiskParam_Default(m_RiskParam_Default);
			mQvsdcParameter.setM_RiskParam_Purchase(m_RiskParam_Purchase);
		}
		
		mLoadParam.SaveQvsdcParam(mQvsdcParameter);
	}
	
	/**
	 * Builds the CVM capability bytes from Bundle flags, reading absent keys as their defaults:
	 * online PIN and signature true, RRP false, magstripe true. Because of this it always
	 * overwrites both CVM-required bytes. The locals shadow the static flags of the same names,
	 * which this method neither reads nor changes.
	 */
	public void UpdateCvmCvp_Mastrt(Bundle bundle){
		MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
		
		boolean m_Support_Online_PIN = bundle.getBoolean(FLAG_ONLINE_PIN,true);
		boolean m_Support_Signature = bundle.getBoolean(FLAG_SIGNATURE,true);
		boolean m_Support_RRP = bundle.getBoolean(FLAG_RRP,false);
		boolean m_Support_Magstripe = bundle.getBoolean(SUPPORT_MAGSTRIPE_MODE,true);
		
	    // Online PIN sets 0x40 and signature sets 0x20, so with both defaults true the byte is
	    // 0x60.
	    byte m_CvmCapCvmReq[] = new byte[1];
	    if(m_Support_Online_PIN)
	    	m_CvmCapCvmReq[0]|= 0x40; 
	    if(m_Support_Signature)
	    	m_CvmCapCvmReq[0]|= 0x20;
	    mMastrtParameter.setM_CvmCapCvmReq(m_CvmCapCvmReq);
	    
	    // The magstripe byte uses bits one place lower: online PIN sets 0x20 and signature sets
	    // 0x10, giving 0x30 when both are set.
	    byte m_MS_CvmCapCvmReq[] = new byte[1]; 
	    if(m_Support_Online_PIN)
	    	m_MS_CvmCapCvmReq[0]|= 0x20; 
	    if(m_Support_Signature)
	    	m_MS_CvmCapCvmReq[0]|= 0x10;
	    mMastrtParameter.setM_MS_CvmCapCvmReq(m_MS_CvmCapCvmReq);
	    
	    // Kernel config starts at 0x20 and is stored only when RRP adds 0x10 or lack of magstripe
	    // support adds 0x80. With RRP true and magstripe false the final byte is 0xB0, and with
	    // neither the stored kernel config is not touched.
	    byte KernelConfig[] = new byte[1];
	    KernelConfig[0] |= 0x20;
	    if(m_Support_RRP){
	    	KernelConfig[0] |= 0x10;
	    	mMastrtParameter.setM_KernelConfig(KernelConfig);
	    }

	    if(!m_Support_Magstripe){//只支持EMV模式
	    	KernelConfig[0] |= 0x80;
	    	mMastrtParameter.setM_KernelConfig(KernelConfig);
	    }
	    
		mLoadParam.SaveMastrtParam(mMastrtParameter);
	}
	
	/**
	 * Overrides single-byte MastrtParameter capabilities only for keys that are present. The
	 * StrToBCD literals give each array its starting value, and the getByte defaults apply only
	 * when a present key does not hold a byte.
	 */
	public void UpdateCvmCvp_All_Mastrt(Bundle bundle){
		MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
		
		byte m_SecurityCap[] = BCDHelper.StrToBCD("08");		 
		byte m_CardDataInputCap []= BCDHelper.StrToBCD("00");
		byte m_CvmCapCvmReq []= BCDHelper.StrToBCD("60");
		byte m_CvmCapNoCvmReq []= BCDHelper.StrToBCD("08");
		byte m_MS_CvmCapCvmReq [] = BCDHelper.StrToBCD("10");
		byte m_MS_CvmCapNoCvmReq []= BCDHelper.StrToBCD("00");
		
		if (bundle.containsKey(SECURITY_CAP)){
			m_SecurityCap[0]=bundle.getByte(SECURITY_CAP, (byte)0x08);
			mMastrtParameter.setM_SecurityCap(m_SecurityCap);
		}
		if (bundle.containsKey(CARD_DATA_INPUT_CAP)){
			m_CardDataInputCap[0]=bundle.getByte(CARD_DATA_INPUT_CAP, (byte)0x00);
			mMastrtParameter.setM_CardDataInputCap(m_CardDataInputCap);
		}
		if (bundle.containsKey(CVMCAP_CVM_REQ)){
			m_CvmCapCvmReq[0]=bundle.getByte(CVMCAP_CVM_REQ, (byte)0x60);
			mMastrtParameter.setM_CvmCapCvmReq(m_CvmCapCvmReq);
		}
		if (bundle.containsKey(CVMCAP_NO_CVM_REQ)){
			m_CvmCapNoCvmReq[0]=bundle.getByte(CVMCAP_NO_CVM_REQ, (byte)0x08);
			mMastrtParameter.setM_CvmCapNoCvmReq(m_CvmCapNoCvmReq);
		}
		if (bundle.containsKey(MS_CVMCAP_CVM_REQ)){
			m_MS_CvmCapCvmReq[0]=bundle.getByte(MS_CVMCAP_CVM_REQ, (byte)0x10);
			mMastrtParameter.setM_MS_CvmCapCvmReq(m_MS_CvmCapCvmReq);
		}
		if (bundle.containsKey(MS_CVMCAP_NO_CVM_REQ)){
			m_MS_CvmCapNoCvmReq[0]=bundle.getByte(MS_CVMCAP_NO_CVM_REQ, (byte)0x00);
			mMastrtParameter.setM_MS_CvmCapNoCvmReq(m_MS_CvmCapNoCvmReq);
		}
		mLoadParam.SaveMastrtParam(mMastrtParameter);
	}

	/**
	 * Replaces the stored TRMD with the given array as it is, then saves.
	 */
	public void UpdateTRMD_Master(byte[] trmd){
		MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
		mMastrtParameter.setM_TRMD(trmd);
		mLoadParam.SaveMastrtParam(mMastrtParameter);
	}

	/**
	 * Replaces the stored default UDOL with the argument, then saves.
	 */
	public void UpdateDefaultUdol_Master(byte[] trmd){
		MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
		mMastrtParameter.setM_DefaultUdol(trmd);
		mLoadParam.SaveMastrtParam(mMastrtParameter);
	}

	
	/**
	 * Follows the same present-keys-only pattern for MirParameter.
	 */
	public void UpdateCvmCvp_Mir(Bundle bundle){
		MirParameter  mMirParameter = mLoadParam.getMirParameter();
		
		if(bundle.containsKey(FLAG_ONLINE_PIN)){
			mMirParameter.setM_Support_Online_PIN(bundle.getBoolean(FLAG_ONLINE_PIN));
		}
		if(bundle.containsKey(FLAG_SIGNATURE)){
			mMirParameter.setM_Support_Signature(bundle.getBoolean(FLAG_SIGNATURE));
		}
		if(bundle.containsKey(FLAG_CDCVM)){
			mMirParameter.setM_Support_CDCVM(bundle.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SaveMirParam(mMirParameter);
	}
	
	/**
	 * The PureParameter setters have different names, but they take the same three keys under the
	 * same present-only rule.
	 */
	public void UpdateCvmCvp_Pure(Bundle bundle){
		PureParameter  mPureParameter = mLoadParam.getPureParameter();
		
		if(bundle.containsKey(FLAG_ONLINE_PIN)){
			mPureParameter.setM_SupportOnlinePIN(bundle.getBoolean(FLAG_ONLINE_PIN));
		}
		if(bundle.containsKey(FLAG_SIGNATURE)){
			mPureParameter.setM_SupportSignature(bundle.getBoolean(FLAG_SIGNATURE));
		}
		if(bundle.containsKey(FLAG_CDCVM)){
			mPureParameter.setM_SupportCDCVM(bundle.getBoolean(FLAG_CDCVM));
		}
		mLoadParam.SavePureParam(mPureParameter);
	}
	
	/**
	 * Applies the TPM_* and MIR_* keys to MirParameter, each only when present. Online PIN and
	 * signature come from the TPM_* keys here, not from the FLAG_* keys that UpdateCvmCvp_Mir
	 * uses.
	 */
	public void UpdateParam_Mir(Bundle bundle){
		MirParameter mMirParameter = mLoadParam.getMirParameter();
		
		if(bundle.containsKey(TPM_SUPPORT_CONTACT)){
			mMirParameter.setM_Support_Contact(bundle.getBoolean(TPM_SUPPORT_CONTACT,false));
		}
		
		if(bundle.containsKey(TPM_OFFLINE_ONLY)){
			mMirParameter.setM_Offline_Only(bundle.getBoolean(TPM_OFFLINE_ONLY, false));
		}
		
		if(bundle.containsKey(TPM_SUPPORT_ONLINE_PIN)){
			mMirParameter.setM_Support_Online_PIN(bundle.getBoolean(TPM_SUPPORT_ONLINE_PIN,true));
		}
		
		if(bundle.containsKey(TPM_SUPPORT_SIGNATURE)){
			mMirParameter.setM_Support_Signature(bundle.getBoolean(TPM_SUPPORT_SIGNATURE,true));
		}
		
		if(bundle.containsKey(TPM_SUPPORT_CDCVM)){
			mMirParameter.setM_Support_CDCVM(bundle.getBoolean(TPM_SUPPORT_CDCVM,true));
		}
		
		if(bundle.containsKey(TPM_DELAYED_AUTHORIZATION)){
			mMirParameter.setM_Delayed_Authorization(bundle.getBoolean(TPM_DELAYED_AUTHORIZATION,false));
		}
		
		if(bundle.containsKey(TPM_UBABLE_ONLINE)){
			mMirParameter.setM_Unable_Online(bundle.getBoolean(TPM_UBABLE_ONLINE,false));
		}
		
		if(bundle.containsKey(MIR_ACTIVE_CTLCHECK)){
			mMirParameter.setM_ActiveCTLCheck(bundle.getBoolean(MIR_ACTIVE_CTLCHECK,false));
		}
		
		if(bundle.containsKey(MIR_CONTACTLESSTRANSLIMIT_NOCDCVM)){
			mMirParameter.setM_ContactlessTransLimit_NoCvm(bundle.getInt(MIR_CONTACTLESSTRANSLIMIT_NOCDCVM,0));
		}
		if(bundle.containsKey(MIR_CONTACTLESSTRANSLIMIT_CDCVM)){
			mMirParameter.setM_ContactlessTransLimit_Cvm(bundle.getInt(MIR_CONTACTLESSTRANSLIMIT_CDCVM,0));
		}
		mLoadParam.SaveMirParam(mMirParameter);
	}
	
	
	/**
	 * A missing or non-string RUPAY_PRMISSKEY stores null, clearing any earlier key; otherwise the
	 * hex string is converted to bytes.
	 */
	public void UpdateServicePRMissKey_Rupay(Bundle bundle){
		RuPayParameter mRupayParameter = mLoadParam.getRuPayParameter();
		
		String PRMissKey = bundle.getString(RUPAY_PRMISSKEY);
		if (PRMissKey==null){
			mRupayParameter.setM_PRMissKey(null);
		}else{
			mRupayParameter.setM_PRMissKey(BCDHelper.StrToBCD(PRMissKey));
		}
		mLoadParam.SaveRuPayParam(mRupayParameter);
	}
	
	/**
	 * Resets the services table to 20 empty slots, and that array length is the capacity
	 * AddServices_Rupay scans.
	 */
	public void ClearServices_Rupay(){
		RuPayParameter mRupayParameter = mLoadParam.getRuPayParameter();
		mRupayParameter.setM_RuPayServicesParams(new RuPayServicesParam[20]);
		
		mLoadParam.SaveRuPayParam(mRupayParameter);
	}
	
	/**
	 * Always writes the service-creation switch, so a Bundle without RUPAY_SERVICE_CTEATION sets
	 * it to false.
	 */
	public void UpdateParam_Rupay(Bundle bundle){
		RuPayParameter mRupayParameter = mLoadParam.getRuPayParameter();
		Boolean ServiceCreation=bundle.getBoolean(RUPAY_SERVICE_CTEATION,false);
		LogUtil.si(getClass(), "ServiceCreation ="+ServiceCreation);
		mRupayParameter.setM_Support_ServiceCreation(ServiceCreation);
		
		mLoadParam.SaveRuPayParam(mRupayParameter);
	}
	
	/**
	 * Builds one active service entry from the Bundle and puts it into the first slot that is
	 * empty, has no ServiceID, or has the same ServiceID. It saves and returns true only when such
	 * a slot is found. Fields whose key is missing keep the RuPayServicesParam defaults.
	 */
	public boolean AddServices_Rupay(Bundle bundle){
		boolean bResult = false;
		RuPayParameter mRupayParameter = mLoadParam.getRuPayParameter();

		String ServiceData = bundle.getString(RUPAY_SERVICE_DATA);
		String ServiceID = bundle.getString(RUPAY_SERVICE_ID);
		String ServiceQualifier = bundle.getString(RUPAY_SERVICE_QUALIFIER);
		String ServicePrmacq = bundle.getString(RUPAY_SERVICE_PRMACQ);
		
		LogUtil.si(getClass(), "ServiceData ="+ServiceData);
		LogUtil.si(getClass(), "ServiceID ="+ServiceID);
		LogUtil.si(getClass(), "ServiceQualifier ="+ServiceQualifier);
		LogUtil.si(getClass(), "ServicePrmacq ="+ServicePrmacq);
		RuPayServicesParam mParam = new RuPayServicesParam();
		mParam.setM_Active(true);
		
		if(ServiceData!=null)
			mParam.setM_ServiceData(BCDHelper.StrToBCD(ServiceData));
		if(ServiceID!=null)
			mParam.setM_ServiceID(ServiceID);
		if(ServiceQualifier!=null)
			mParam.setM_ServiceQualifier(BCDHelper.StrToBCD(ServiceQualifier));
		if(ServicePrmacq!=null){
			BerTlvParser mParser = new BerTlvParser();
			BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(ServicePrmacq));
			// PRMACQ records use tags 5F01 to 5F0A for slots 0 to 9. A missing tag leaves a fresh,
			// unparsed RuPayPRMacqParam in its slot rather than one marked inactive.
			for(int i = 1; i <= 10; i++){
				BerTlv mDrlTlv = mBerTlvs.find(new BerTag(new byte[]{(byte)0x5F,(byte)i}));
				mParam.getM_RuPayPRMacqParams()[i - 1] = new RuPayPRMacqParam();
				if(mDrlTlv != null){
					mParam.getM_RuPayPRMacqParams()[i - 1].parser(mDrlTlv.getHexValue());
				}
			}
		}
		
		if (mParam!=null){
			
			RuPayServicesParam[] list = mRupayParameter.getM_RuPayServicesParams();
			LogUtil.si(getClass(), "list.length =" + list.length);
			// The scan runs in index order and stops at the first slot that is free or matches, so
			// a free slot ahead of an entry with the same ServiceID gets the new entry. For
			// example, with slots [S1, S2, null, ...], a new S2 replaces index 1 and a new S3
			// fills index 2.
			for(int i = 0;i < list.length;i++){
				LogUtil.si(getClass(), "list["+i+"]=");
				if(list[i]==null || list[i].getM_ServiceID()==null){
					LogUtil.si(getClass(), "list["+i+"]= NULL");
					list[i]=mParam;
					bResult=true;
					break;
				}else{
					// equals is called on the stored ID, so a new entry whose ServiceID is null
					// never matches an occupied slot and can only take a free one.
					if (list[i].getM_ServiceID().equals(mParam.getM_ServiceID())){
						LogUtil.si(getClass(), "list["+i+"]= NULL");
						list[i]=mParam;
						bResult=true;
						break;
					}
				}
				
			}
			
			// only store when a free or matching slot was taken
			if (bResult){
				mRupayParameter.setM_RuPayServicesParams(list);
				mLoadParam.SaveRuPayParam(mRupayParameter);
			}
		}
		return bResult;
	}
	
	/**
	 * Sets the DRL switch if its key is present, then rebuilds the 16 DRL slots from VISA_DRL the
	 * same way UpdateParam_Amex does. When VISA_DRL is absent or not a string it returns false
	 * without saving, so a VISA_SUPPORT_DRL change sent alone is not stored.
	 */
	public boolean AddDRL_VISA(Bundle bundle){
		
		boolean bResult = false;
		QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
		if(bundle.containsKey(VISA_SUPPORT_DRL)){
			mQvsdcParameter.setM_Support_DRL(bundle.getBoolean(VISA_SUPPORT_DRL));
		}
		String drl = bundle.getString(VISA_DRL);
		LogUtil.si(getClass(), "drl =" + drl);
		if(drl != null){
			BerTlvParser mParser = new BerTlvParser();
			BerTlvs mBerTlvs = mParser.parse(BCDHelper.StrToBCD(drl));
			for(int i = 1; i <= 16; i++){
				BerTlv mDrlTlv = mBerTlvs.find(new BerTag(new byte[]{(byte)0x5F,(byte)i}));
				// Each slot gets a new object, and tags absent from the input leave inactive
				// slots.
				mQvsdcParameter.getDrlParams()[i - 1] = new QvsdcDrlParam();
				if(mDrlTlv != null){
					mQvsdcParameter.getDrlParams()[i - 1].parser(mDrlTlv.getHexValue());
					
				}else{
					mQvsdcParameter.getDrlParams()[i - 1].setM_Active(false);
				}
			}
		}else{
			return bResult;
		}
		mLoadParam.SaveQvsdcParam(mQvsdcParameter);
		bResult=true;
		return bResult;
	}
	
	/**
	 * Writes m_Force_Online into ConfigKernel, then sets the contactless floor-limit check and
	 * floor-limit-exists switches to its opposite for six parameter sets. These are the default
	 * risk parameters of AmexParameter, DiscoverParameter, QuicsParameter and QvsdcParameter, plus
	 * MirParameter and RuPayParameter directly. For example, m_Force_Online true turns all twelve
	 * switches off. QvsdcParameter's purchase risk parameters, MastrtParameter and PureParameter
	 * are left as they are.
	 */
	public void UpdateIsForkOnline(){
		AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
		DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
		QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
		QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
		MirParameter mMirParameter = mLoadParam.getMirParameter();
		RuPayParameter mRupayParameter = mLoadParam.getRuPayParameter();
		
		// ConfigKernel is saved on its own first, and the scheme entities are saved together after
		// the branch.
		ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();
		mConfigKernel.setM_ForcedOnline(m_Force_Online);
		mLoadParam.SaveConfigKernel(mConfigKernel);
		if(m_Force_Online){
			LogUtil.si(getClass(), "UpdateIsForkOnline m_Force_Online true!!!!");
			QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();
			mAmexRiskParam.setM_ActiveCFLCheck(false);
			mAmexRiskParam.setM_ContactlessFloorLimitExist(false);
			QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();
			mDiscoverRiskParam.setM_ActiveCFLCheck(false);
			mDiscoverRiskParam.setM_ContactlessFloorLimitExist(false);
			QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();
			mQuicsRiskParam.setM_ActiveCFLCheck(false);
			mQuicsRiskParam.setM_ContactlessFloorLimitExist(false);
			QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Default();
			mQvsdcRiskParam.setM_ActiveCFLCheck(false);
			mQvsdcRiskParam.setM_ContactlessFloorLimitExist(false);
			mMirParameter.setM_ActiveCFLCheck(false);
			mMirParameter.setM_ContactlessFloorLimitExist(false);
			mRupayParameter.setM_ActiveCFLCheck(false);
			mRupayParameter.setM_ContactlessFloorLimitExist(false);
		}else{
			LogUtil.si(getClass(), "UpdateIsForkOnline m_Force_Online false!!!!");
			QvsdcRiskParam mAmexRiskParam = mAmexParameter.getM_RiskParam_Default();
			mAmexRiskParam.setM_ActiveCFLCheck(true);
			mAmexRiskParam.setM_ContactlessFloorLimitExist(true);
			QvsdcRiskParam mDiscoverRiskParam = mDiscoverParameter.getM_RiskParam_Default();
			mDiscoverRiskParam.setM_ActiveCFLCheck(true);
			mDiscoverRiskParam.setM_ContactlessFloorLimitExist(true);
			QvsdcRiskParam mQuicsRiskParam = mQuicsParameter.getM_RiskParam_Default();
			mQuicsRiskParam.setM_ActiveCFLCheck(true);
			mQuicsRiskParam.setM_ContactlessFloorLimitExist(true);
			QvsdcRiskParam mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Default();
			mQvsdcRiskParam.setM_ActiveCFLCheck(true);
			mQvsdcRiskParam.setM_ContactlessFloorLimitExist(true);
			mMirParameter.setM_ActiveCFLCheck(true);
			mMirParameter.setM_ContactlessFloorLimitExist(true);
			mRupayParameter.setM_ActiveCFLCheck(true);
			mRupayParameter.setM_ContactlessFloorLimitExist(true);
		}
		// The MIR CVM check is turned on whatever m_Force_Online is.
		mMirParameter.setM_ActiveCVMCheck(true);
		mLoadParam.SaveMirParam(mMirParameter);
		mLoadParam.SaveAmexParam(mAmexParameter);
		mLoadParam.SaveDiscoverParam(mDiscoverParameter);
		mLoadParam.SaveQuicsParam(mQuicsParameter);
		mLoadParam.SaveQvsdcParam(mQvsdcParameter);
		mLoadParam.SaveRuPayParam(mRupayParameter);
	}
	
	/**
	 * Merges one SDK AID into the stored AID list: updata is tried first, the kernel is appended
	 * only when updata returns -1, and then the whole list is saved. Unlike PiccAidList, this does
	 * not update scheme risk parameters.
	 */
	public void PiccAddAid(PosEmvAppList mAid) {
	    AidListKernel mListKernel = mLoadParam.getAidLoadParam();
	    AidKernel mAidKernel = new AidKernel();
	    mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.AID, mAid.AidLen)));
	    // Version is taken as exactly two bytes and each TAC as exactly five, so those arrays must
	    // be at least that long.
	    mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Version, 0, 2)));
	    mAidKernel.setM_MatchFlag(mAid.SelFlag == 1);
	    // The DOL length is a signed byte, so 0 and any prefix from 0x80 up (negative in Java)
	    // select the built-in default DOL. A prefix of 3 copies bytes 1 to 3.
	    if (mAid.dDOL[0] <= 0) {
	      mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD("9F3704"));
	    } else {
	      mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.dDOL, 1, mAid.dDOL[0])));
	    }
	    if (mAid.tDOL[0] <= 0) {
	      mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD("9F02065F2A029A039C0195059F3704"));
	    } else {
	      mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.tDOL, 1, mAid.tDOL[0])));
	    }
	    mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDefault, 0, 5)));
	    mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDenial, 0, 5)));
	    mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACOnline, 0, 5)));
	    mAidKernel.setM_TresholdValue(mAid.Threshold);
	    mAidKernel.setM_TargetPercentage(mAid.TargetPer);
	    mAidKernel.setM_MaxTargetPercentage(mAid.MaxTargetPer);
	    mAidKernel.setM_TerminalFloorLimit(mAid.FloorLimit);
	    mAidKernel.setM_EC_Trans_Limit(mAid.TermLeastTransLimit);
	    mAidKernel.setM_ContactlessMaxTransAmount(mAid.ContactlessTransMoneyLimit);
	    mAidKernel.setM_ContactlessFloorLimit(mAid.ContactlessOfflineTransMoneyLimit);
	    mAidKernel.setM_ContactlessCVMAmount(mAid.TermDoCvmMoneyLimit);
	    // When Property enables per-AID capabilities, a useTC of 1 also copies Capability. Any
	    // other value sets useTC to false and does not copy Capability.
	    if (Property.getInstance().ifSupportSetAidCapability()) {
	      if (mAid.useTC == 1) {
	        mAidKernel.setM_useTC(true);
	        mAidKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Capability)));
	      } else {
	        mAidKernel.setM_useTC(false);
	      }
	    }
	    if (mListKernel.updata(mAidKernel) == -1) {
	      mListKernel.add(mAidKernel);
	    }
	    mLoadParam.SaveAidLoadParam(mListKernel);
	  }
	  
	  /**
	   * Performs the same conversion and merge as the PosEmvAppList overload, plus optional TTQ,
	   * no-CVM, DF8B02 and TMRD values, each applied only when its use flag equals 1.
	   */
	  public void PiccAddAid(PiccAid mAid)
	  {
	    AidListKernel mListKernel = mLoadParam.getAidLoadParam();
	    AidKernel mAidKernel = new AidKernel();
	    mAidKernel.setM_pAID(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.AID, mAid.AidLen)));
	    mAidKernel.setM_pAppVer(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Version, 0, 2)));
	    mAidKernel.setM_MatchFlag(mAid.SelFlag == 1);
	    if (mAid.dDOL[0] <= 0) {
	      mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD("9F3704"));
	    } else {
	      mAidKernel.setM_Default_DDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.dDOL, 1, mAid.dDOL[0])));
	    }
	    if (mAid.tDOL[0] <= 0) {
	      mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD("9F02065F2A029A039C0195059F3704"));
	    } else {
	      mAidKernel.setM_Default_TDOL(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.tDOL, 1, mAid.tDOL[0])));
	    }
	    mAidKernel.setM_TAC_Default(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDefault, 0, 5)));
	    mAidKernel.setM_TAC_Denial(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACDenial, 0, 5)));
	    mAidKernel.setM_TAC_Online(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.TACOnline, 0, 5)));
	    mAidKernel.setM_TresholdValue(mAid.Threshold);
	    mAidKernel.setM_TargetPercentage(mAid.TargetPer);
	    mAidKernel.setM_MaxTargetPercentage(mAid.MaxTargetPer);
	    mAidKernel.setM_TerminalFloorLimit(mAid.FloorLimit);
	    mAidKernel.setM_EC_Trans_Limit(mAid.TermLeastTransLimit);
	    mAidKernel.setM_ContactlessMaxTransAmount(mAid.ContactlessTransMoneyLimit);
	    mAidKernel.setM_ContactlessFloorLimit(mAid.ContactlessOfflineTransMoneyLimit);
	    mAidKernel.setM_ContactlessCVMAmount(mAid.TermDoCvmMoneyLimit);
	    if (Property.getInstance().ifSupportSetAidCapability()) {
	      if (mAid.useTC == 1) {
	        mAidKernel.setM_useTC(true);
	        mAidKernel.setM_TerminalCapabilities(BCDHelper.StrToBCD(HexUtil.toHexString(mAid.Capability)));
	      } else {
	        mAidKernel.setM_useTC(false);
	      }
	    }
	    if (mAid.useTTQ == 1) {
	    	LogUtil.si(getClass(), "mAid.TTQ:" + mAid.TTQ);
	      // The TTQ and NoCVM values are copied as given and marked for use; when their flag is
	      // off, the kernel's use switch is set false instead.
	      mAidKernel.setM_useVisaTTQ(true);
	      mAidKernel.setM_VisaTTQ(mAid.TTQ);
	    } else {
	      mAidKernel.setM_useVisaTTQ(false);
	    }
	    if (mAid.useNoCVM == 1)
	    {
	    	LogUtil.si(getClass(), "mAid.NoCVM:" + mAid.NoCVM);
	      mAidKernel.setM_useMasterNoCvm(true);
	      mAidKernel.setM_MasterNoCvm(mAid.NoCVM);
	    }
	    else
	    {
	      mAidKernel.setM_useMasterNoCvm(false);
	    }
	    if (mAid.useDF8B02 == 1)
	    {
	    	LogUtil.si(getClass(), "tagDF8B02[0]:" + mAid.DF8B02);
	      // Both use flags start true, and the bit tests below may turn useActiveStatusCheck back
	      // off.
	      mAidKernel.setM_useActiveStatusCheck(true);
	      mAidKernel.setM_useZeroAmountCheck(true);
	      // In the first DF8B02 byte, bit 0x02 enables the active status check, 0x04 the
	      // zero-amount check and 0x80 the zero-amount path. For example, 0x86 sets all three,
	      // while 0x04 clears useActiveStatusCheck, sets the zero-amount check and clears the
	      // path.
	      if ((mAid.DF8B02[0] & 0x2) == 2) {
	        mAidKernel.setM_ActiveStatusCheck(true);
	      } else {
	        mAidKernel.setM_useActiveStatusCheck(false);
	      }
	      if ((mAid.DF8B02[0] & 0x4) == 4) {
	        mAidKernel.setM_ActiveZeroAmtCheck(true);
	      } else {
	        mAidKernel.setM_ActiveZeroAmtCheck(false);
	      }
	      if ((mAid.DF8B02[0] & 0x80) == 128) {
	        mAidKernel.setM_ZeroAmtPath(true);
	      } else {
	        mAidKernel.setM_ZeroAmtPath(false);
	      }
	    }
	    else
	    {
	      mAidKernel.setM_useActiveStatusCheck(false);
	      mAidKernel.setM_useZeroAmountCheck(false);
	    }
	    // Without useTMRD, the kernel keeps whatever TMRD AidKernel starts with.
	    if (mAid.useTMRD == 1) {
	      mAidKernel.setM_TerminalRiskManagementData(mAid.TMRD);
	    }
	    LogUtil.si(getClass(), "mAidKernel:" + mAidKernel.toString());
	    if (mListKernel.updata(mAidKernel) == -1) {
	      mListKernel.add(mAidKernel);
	    }
	    mLoadParam.SaveAidLoadParam(mListKernel);
	  }
	  
	  /**
	   * Converts one SDK key, replaces the stored key that updata matches or appends it when
	   * updata returns -1, then saves the whole list.
	   */
	  public void PiccAddCapk(PosEmvCapk mCapk)
	  {
	    CapkListKernel mCapkListKernel = mLoadParam.getCapkLoadParam();
	    CapkKernel mCapkKernel = new CapkKernel(HexUtil.toHexString(mCapk.RID), HexUtil.toHexString(new byte[] { mCapk.KeyID }), HexUtil.toHexString(mCapk.Modul, mCapk.ModulLen), HexUtil.toHexString(mCapk.Exponent, mCapk.ExponentLen), HexUtil.toHexString(mCapk.CheckSum));
	    if (mCapkListKernel.updata(mCapkKernel) == -1) {
	      mCapkListKernel.add(mCapkKernel);
	    }
	    mLoadParam.SaveCapkLoadParam(mCapkListKernel);
	  }
	
	/**
	 * Folds each AID's contactless limits into the scheme parameter set picked by its first five
	 * AID bytes, and skips AIDs that match no prefix. Scheme entities are loaded once before the
	 * loop, so several AIDs of one scheme act on the same object and each match saves it again.
	 */
	private void PiccAidHandle(AidListKernel mAidListKernel){
		AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
		DiscoverParameter mDiscoverParameter = mLoadParam.getDiscoverParameter();
		MastrtParameter mMastrtParameter = mLoadParam.getMastrtParameter();
		QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
		QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
		MirParameter mMirParameter = mLoadParam.getMirParameter();
		QvsdcRiskParam mQvsdcRiskParam;
		for(AidKernel mAidKernel: mAidListKernel.all()){
			// The switch key is the hex text of AID bytes 0 to 4, compared with the ten-character
			// prefix constants, so each AID needs at least five bytes.
			switch(HexUtil.toHexString(mAidKernel.getM_pAID(), 0, 5)){
			case EXPRESS_AID_0:   //Amex
				mQvsdcRiskParam = mAmexParameter.getM_RiskParam_Default();
				// Limits only grow: each is raised to the AID's value when that value is larger.
				// For example, a stored CVM limit of 5000 followed by AIDs of 3000 then 8000 ends
				// at 8000. The terminal floor limit is simply overwritten, so the last matching
				// AID wins.
				if(mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount())
					mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
				if(mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit())
					mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
				if(mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount())
					mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
				mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				mAmexParameter.setM_RiskParam_Default(mQvsdcRiskParam);
				mLoadParam.SaveAmexParam(mAmexParameter);
				break;
			case DISCOVER_AID_0:case DISCOVER_AID_1:case DISCOVER_AID_2:case DISCOVER_AID_3:case DISCOVER_AID_4:    //Discover
				mQvsdcRiskParam = mDiscoverParameter.getM_RiskParam_Default();
				if(mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount())
					mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
				if(mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit())
					mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
				if(mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount())
					mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
				mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				mDiscoverParameter.setM_RiskParam_Default(mQvsdcRiskParam);
				mLoadParam.SaveDiscoverParam(mDiscoverParameter);
				break;
			case QUICS_AID_0:
				mQvsdcRiskParam = mQuicsParameter.getM_RiskParam_Default();
				if(mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount())
					mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
				if(mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit())
					mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
				if(mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount())
					mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
				mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				mQuicsParameter.setM_RiskParam_Default(mQvsdcRiskParam);
				mLoadParam.SaveQuicsParam(mQuicsParameter);
				break;
			case VISA_AID_0:case VISA_AID_1:case VISA_AID_2:case VISA_AID_3:
				LogUtil.si(getClass(),"VISA_AID " +
				"\nmAidKernel.getM_ContactlessCVMAmount():"+
				mAidKernel.getM_ContactlessCVMAmount()+"\n"+
				"mAidKernel.getM_ContactlessFloorLimit():"+
				mAidKernel.getM_ContactlessFloorLimit()+"\n"+
				"mAidKernel.getM_ContactlessMaxTransAmount():"+
				mAidKernel.getM_ContactlessMaxTransAmount()+"\n");
				
				// This branch updates the purchase risk parameters rather than the default ones
				// used by the other branches.
				mQvsdcRiskParam = mQvsdcParameter.getM_RiskParam_Purchase();
				if(mQvsdcRiskParam.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount())
					mQvsdcRiskParam.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
				if(mQvsdcRiskParam.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit())
					mQvsdcRiskParam.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
				if(mQvsdcRiskParam.getM_ContactlessTransLimit() < mAidKernel.getM_ContactlessMaxTransAmount())
					mQvsdcRiskParam.setM_ContactlessTransLimit(mAidKernel.getM_ContactlessMaxTransAmount());
				mQvsdcRiskParam.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				mQvsdcParameter.setM_RiskParam_Purchase(mQvsdcRiskParam);
				mLoadParam.SaveQvsdcParam(mQvsdcParameter);
				break;
			case MASTER_AID_0:case MASTER_AID_1:
				LogUtil.si(getClass(),"MASTER_AID" +
				"\nmAidKernel.getM_ContactlessCVMAmount():"+
				mAidKernel.getM_ContactlessCVMAmount()+"\n"+
				"mAidKernel.getM_ContactlessFloorLimit():"+
				mAidKernel.getM_ContactlessFloorLimit()+"\n"+
				"mAidKernel.getM_ContactlessMaxTransAmount():"+
				mAidKernel.getM_ContactlessMaxTransAmount()+"\n");
				// MASTER_AID matches overwrite every limit with the last matching AID's values,
				// with no larger-value comparison. Both transaction limits come from the same
				// maximum amount.
				mMastrtParameter.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
				mMastrtParameter.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
				mMastrtParameter.setM_ContactlessTransLimitNoODCvm(mAidKernel.getM_ContactlessMaxTransAmount());
				mMastrtParameter.setM_ContactlessTransLimitOdCvm(mAidKernel.getM_ContactlessMaxTransAmount());
				// Card data input and security capabilities are fixed here, replacing anything
				// UpdateCvmCvp_All_Mastrt stored earlier.
				mMastrtParameter.setM_CardDataInputCap(BCDHelper.StrToBCD("20"));
				mMastrtParameter.setM_SecurityCap(BCDHelper.StrToBCD("08"));
			    byte m_CvmCapCvmReq[] = new byte[1];
			    // These read the static flags set by PiccEmvParamHandle or the setters, giving
			    // 0x60 and 0x30 when both are true, the same bit layout as UpdateCvmCvp_Mastrt.
			    if(m_Support_Online_PIN)
			    	m_CvmCapCvmReq[0]|= 0x40; 
			    if(m_Support_Signature)
			    	m_CvmCapCvmReq[0]|= 0x20;
			    mMastrtParameter.setM_CvmCapCvmReq(m_CvmCapCvmReq);
				mMastrtParameter.setM_CvmCapNoCvmReq(BCDHelper.StrToBCD("08"));
			    byte m_MS_CvmCapCvmReq[] = new byte[1]; 
			    if(m_Support_Online_PIN)
			    	m_MS_CvmCapCvmReq[0]|= 0x20; 
			    if(m_Support_Signature)
			    	m_MS_CvmCapCvmReq[0]|= 0x10;
			    mMastrtParameter.setM_MS_CvmCapCvmReq(m_MS_CvmCapCvmReq);
				mMastrtParameter.setM_MS_CvmCapNoCvmReq(BCDHelper.StrToBCD("00"));
				mLoadParam.SaveMastrtParam(mMastrtParameter);
				break;
			case MIR_AID_0:
				// CVM and floor limits follow the same raising rule as the other branches.
				if(mMirParameter.getM_ContactlessCVMLimit() < mAidKernel.getM_ContactlessCVMAmount())
					mMirParameter.setM_ContactlessCVMLimit(mAidKernel.getM_ContactlessCVMAmount());
				if(mMirParameter.getM_ContactlessFloorLimit() < mAidKernel.getM_ContactlessFloorLimit())
					mMirParameter.setM_ContactlessFloorLimit(mAidKernel.getM_ContactlessFloorLimit());
				// For MIR, both transaction limits follow the AID when it raises the no-CVM one.
				if(mMirParameter.getM_ContactlessTransLimit_NoCvm() < mAidKernel.getM_ContactlessMaxTransAmount()){
					mMirParameter.setM_ContactlessTransLimit_NoCvm(mAidKernel.getM_ContactlessMaxTransAmount());
					mMirParameter.setM_ContactlessTransLimit_Cvm(mAidKernel.getM_ContactlessMaxTransAmount());
				}
				// The floor limit is overwritten and both checks are forced on, so after this runs
				// the MIR floor-limit check is on even if UpdateIsForkOnline turned it off.
				mMirParameter.setM_FloorLimit(mAidKernel.getM_TerminalFloorLimit());
				mMirParameter.setM_ActiveCFLCheck(true);
				mMirParameter.setM_ActiveCVMCheck(true);
				mLoadParam.SaveMirParam(mMirParameter);
				break;
			}
		}
	}

	public boolean isM_Support_Contactless() {
		return m_Support_Contactless;
	}

	public void setM_Support_Contactless(boolean m_Support_Contactless) {
		this.m_Support_Contactless = m_Support_Contactless;
	}

	public boolean isM_Offline_Only() {
		return m_Offline_Only;
	}

	public void setM_Offline_Only(boolean m_Offline_Only) {
		this.m_Offline_Only = m_Offline_Only;
	}

	public boolean isM_Online_Only() {
		return m_Online_Only;
	}

	public void setM_Online_Only(boolean m_Online_Only) {
		this.m_Online_Only = m_Online_Only;
	}

	public boolean isM_Support_Magstripe_Mode() {
		return m_Support_Magstripe_Mode;
	}

	public void setM_Support_Magstripe_Mode(boolean m_Support_Magstripe_Mode) {
		this.m_Support_Magstripe_Mode = m_Support_Magstripe_Mode;
	}

	public boolean isM_Support_Emv_Mode() {
		return m_Support_Emv_Mode;
	}

	public void setM_Support_Emv_Mode(boolean m_Support_Emv_Mode) {
		this.m_Support_Emv_Mode = m_Support_Emv_Mode;
	}

	public boolean isM_Support_Online_PIN() {
		return m_Support_Online_PIN;
	}

	/**
	 * Writes the static field, which PiccAidHandle's MASTER_AID branch reads until
	 * PiccEmvParamHandle derives it again from the capabilities.
	 */
	public void setM_Support_Online_PIN(boolean m_Support_Online_PIN) {
		PiccParam.m_Support_Online_PIN = m_Support_Online_PIN;
	}

	public boolean isM_Support_Signature() {
		return m_Support_Signature;
	}

	/**
	 * Writes the static field used for the signature bits in PiccAidHandle, with the same lifetime
	 * as the online-PIN flag.
	 */
	public void setM_Support_Signature(boolean m_Support_Signature) {
		PiccParam.m_Support_Signature = m_Support_Signature;
	}

	public boolean isM_Support_CDCVM() {
		return m_Support_CDCVM;
	}

	public void setM_Support_CDCVM(boolean m_Support_CDCVM) {
		PiccParam.m_Support_CDCVM = m_Support_CDCVM;
	}

	public boolean isM_Support_DRL() {
		return m_Support_DRL;
	}
	
	public void setM_Support_DRL(boolean m_Support_DRL) {
		this.m_Support_DRL = m_Support_DRL;
	}

	public boolean isM_Support_IssuerScriptUpdate() {
		return m_Support_IssuerScriptUpdate;
	}

	public void setM_Support_IssuerScriptUpdate(boolean m_Support_IssuerScriptUpdate) {
		this.m_Support_IssuerScriptUpdate = m_Support_IssuerScriptUpdate;
	}

	public boolean isM_Support_ExceptionFile() {
		return m_Support_ExceptionFile;
	}

	public void setM_Support_ExceptionFile(boolean m_Support_ExceptionFile) {
		this.m_Support_ExceptionFile = m_Support_ExceptionFile;
	}

	public boolean isM_Support_AMEX_Online_ODA() {
		return m_Support_AMEX_Online_ODA;
	}

	public void setM_Support_AMEX_Online_ODA(boolean m_Support_AMEX_Online_ODA) {
		this.m_Support_AMEX_Online_ODA = m_Support_AMEX_Online_ODA;
	}

	public boolean isM_Support_VISA_Online_ODA() {
		return m_Support_VISA_Online_ODA;
	}

	public void setM_Support_VISA_Online_ODA(boolean m_Support_VISA_Online_ODA) {
		this.m_Support_VISA_Online_ODA = m_Support_VISA_Online_ODA;
	}

	public boolean isM_Support_QUICS_PBOC() {
		return m_Support_QUICS_PBOC;
	}

	public void setM_Support_QUICS_PBOC(boolean m_Support_QUICS_PBOC) {
		this.m_Support_QUICS_PBOC = m_Support_QUICS_PBOC;
	}

	public boolean isM_Support_QUICS_SM() {
		return m_Support_QUICS_SM;
	}

	public void setM_Support_QUICS_SM(boolean m_Support_QUICS_SM) {
		this.m_Support_QUICS_SM = m_Support_QUICS_SM;
	}
	
	public boolean isM_Force_Online() {
		return m_Force_Online;
	}

	/**
	 * Only the in-memory flag changes. Call UpdateIsForkOnline, or PiccEmvParamHandle which calls
	 * it, to apply the flag to stored parameters.
	 */
	public void setM_Force_Online(boolean m_Force_Online) {
		LogUtil.si(getClass(), "force_online =" + m_Force_Online);
		this.m_Force_Online = m_Force_Online;
	}
	
	/**
	 * Pulls the current terminal parameters from PosEmvCoreManager and reruns PiccEmvParamHandle,
	 * which also reapplies force-online to the scheme parameters.
	 */
	public void synchronParams() {
		PiccEmvParamHandle(PosEmvCoreManager.getDefault().EmvGetTermPara());
	}

	public void closeAllLed() {
		ContactlessLedDisplay.closeAll();
	}
	
	/**
	 * Only the velocity-check key is handled, and ConfigKernel is loaded and saved only when that
	 * key is present.
	 */
	public void UpdateConfigKernel(Bundle bundle){
		
	    if(bundle.containsKey(SUPPORT_VELOCITY_CHECK)){
	        boolean falg = bundle.getBoolean(SUPPORT_VELOCITY_CHECK,true);
	        ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();
	        mConfigKernel.setM_Velocity_Checking(falg);
			mLoadParam.SaveConfigKernel(mConfigKernel);
	    }
	}
}
