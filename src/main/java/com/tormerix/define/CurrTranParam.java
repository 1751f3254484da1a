/*
 * Mutable per-transaction state for a card payment flow: transaction type, card medium, amounts,
 * card number and sequence number, response codes, IC and qPBOC results, issuer script and several
 * feature flags. The class only stores what callers set. The one exception is setIcResultRsp,
 * which also forwards the code to the PBOC service obtained from ServiceManager.
 */
package com.tormerix.define;

import android.content.Context;

import com.tormerix.services.ServiceManager;

public class CurrTranParam {
    /**
     * Starts as 0, the same value as TRAN_TYPE_SALE.
     */
    private int type = 0;
    /**
     * Defaults to the magnetic-stripe medium, ConstParam.BUSI_MAG (1). Other BUSI_* bits can be
     * set through setMedia.
     */
    private int media = ConstParam.BUSI_MAG;
    /**
     * rspCode, creditCode, icResult, F39RetCode and cardSeqNo start as null, whereas cardNumber
     * starts as an empty string.
     */
    private String rspCode;
    private String cardNumber = "";
    /**
     * Amounts are kept as decimal strings, not numbers, and both start at "0.00".
     */
    private String amt = "0.00";
    private String otheramt = "0.00" ;
    /**
     * Stays null until setCardDevice is called; getCardDevice returns whatever was last set.
     */
    private InputPBOCInitData card_device = null;
    private int readcount = 1;
    /**
     * These values for the type field are public statics shared by all instances.
     */
    public static int TRAN_TYPE_SALE = 0;
    public static int TRAN_TYPE_BALANCE_INQUIRY = 1;
    private boolean merchant_queryIsSuccess = false;
    public boolean isMerchant_queryIsSuccess() {
		return merchant_queryIsSuccess;
	}
	public void setMerchant_queryIsSuccess(boolean merchant_queryIsSuccess) {
		this.merchant_queryIsSuccess = merchant_queryIsSuccess;
	}

	private String creditCode;
    private String icResult;
    private boolean bForceOnline = false;//是否强制联机
    private String F39RetCode;//F39域返回码
    private int qpbocStep;
    private int qpbocRet;
    /**
     * The array is stored and returned by reference, so later changes a caller makes to it show
     * through this object.
     */
    private byte[] IssuerScript;//发卡行脚本数据
    private int icResultRsp;
    private boolean bTransfer = false;//是否转账
    private boolean bSupportEc = false;//是否支持电子现金
    private boolean bEcBusiness = false;//是否电子现金交易
    private boolean bNeedAmt = true;//是否需要输入金额
    private String cardSeqNo; //IC卡序列号
	private boolean ifSupportZeroAmount = false;//是否支持零金额交易
	private int contactlessStartType = 16;
	public boolean getIfSupportZeroAmount() {
		return ifSupportZeroAmount;
	}
	public void setIfSupportZeroAmount(boolean ifSupport) {
		this.ifSupportZeroAmount = ifSupport;
	}
    
    public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getRspCode() {
		return rspCode;
	}
	public void setRspCode(String rspCode) {
		this.rspCode = rspCode;
	}
	/**
	 * The Context is not used, and every field keeps the initial value declared above.
	 */
	public CurrTranParam(Context mContext){
        
    }
    public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getAmt() {
		return amt;
	}
	public void setAmt(String amt) {
		this.amt = amt;
	}
	public String getOtherAmt(){
		return otheramt;
	}
	public void setOtherAmt(String amt){
		this.otheramt = amt;
	}
	public int getMedia() {
		return media;
	}
	public void setMedia(int media) {
		this.media = media;
	}
	public String getCreditCode() {
		return creditCode;
	}
	public void setCreditCode(String creditCode) {
		this.creditCode = creditCode;
	}
	public String getIcResult() {
		return icResult;
	}
	public void setIcResult(String icResult) {
		this.icResult = icResult;
	}
	public boolean isbForceOnline() {
		return bForceOnline;
	}
	public void setbForceOnline(boolean bForceOnline) {
		this.bForceOnline = bForceOnline;
	}
	public byte[] getIssuerScript() {
		return IssuerScript;
	}
	public void setIssuerScript(byte[] issuerScript) {
		IssuerScript = issuerScript;
	}
	public boolean isbSupportEc() {
		return bSupportEc;
	}
	public void setbSupportEc(boolean bSupportEc) {
		this.bSupportEc = bSupportEc;
	}
	public boolean isbNeedAmt() {
		return bNeedAmt;
	}
	public void setbNeedAmt(boolean bNeedAmt) {
		this.bNeedAmt = bNeedAmt;
	}
	public String getCardSeqNo() {
		return cardSeqNo;
	}
	public void setCardSeqNo(String cardSeqNo) {
		this.cardSeqNo = cardSeqNo;
	}
	public int getIcResultRsp() {
		return icResultRsp;
	}
	public void setIcResultRsp(int icResultRsp) {
		this.icResultRsp = icResultRsp;
		// The field is assigned before the service call, so it keeps the new value even if that
		// call throws. Any such exception is printed and swallowed, and the caller is not told.
		try {
            ServiceManager.getInstence().getPboc().setLastErrCode(icResultRsp);
        }catch (Exception e) {
            e.printStackTrace();
        }
	}
	public boolean isbTransfer() {
		return bTransfer;
	}
	public void setbTransfer(boolean bTransfer) {
		this.bTransfer = bTransfer;
	}
	public boolean isbEcBusiness() {
		return bEcBusiness;
	}
	public void setbEcBusiness(boolean bEcBusiness) {
		this.bEcBusiness = bEcBusiness;
	}
	public int getReadcount() {
		return readcount;
	}
	public void setReadcount(int readcount) {
		this.readcount = readcount;
	}
	public String getF39RetCode() {
		return F39RetCode;
	}
	public void setF39RetCode(String f39retCode) {
		F39RetCode = f39retCode;
	}
	public int getQpbocStep() {
		return qpbocStep;
	}
	public void setQpbocStep(int qpbocStep) {
		this.qpbocStep = qpbocStep;
	}
	public int getQpbocRet() {
		return qpbocRet;
	}
	public void setQpbocRet(int qpbocRet) {
		this.qpbocRet = qpbocRet;
	}
	public InputPBOCInitData getCardDevice() {
		return card_device;
	}
	public void setCardDevice(InputPBOCInitData cardDevice) {
		this.card_device = cardDevice;
	}
	public int getContactlessStartType() {
		return contactlessStartType;
	}
	public void setContactlessStartType(int type) {
		this.contactlessStartType = type;
	}
}
