package com.tormerix.commu.exception;

/**
 * The code says which SOAP call setting was missing; it defaults to NAMESPACE_NULL.
 */
public class WebServiceException extends Exception {

	private static final long serialVersionUID = -1112453318568424595L;

 public static final int NAMESPACE_NULL = 0x00;//NameSpace不存在
 public static final int METHODNAME_NULL = 0x01;//MethodName不存在
 public static final int ENDPOINT_NULL = 0x02;//EndPoint不存在
 public static final int SOAPACTION_NULL = 0x03;//SoapAction不存在
 
 // 错误码
 private int errorCode = NAMESPACE_NULL;


 /**
     * 构造函 - 根据不同错误类型反馈错误信息
  *
  * @param errorCode
     *            初始化错误类型代码
  */
 public WebServiceException(int errorCode) {
     this.errorCode = errorCode;
 }

 /**
     * 构造函数 - 带详细错误信息的
  *
  * @param errorCode
     *            初始化错误类型代码
  * @param detialMessage
     *            错误说明
  */
 public WebServiceException(int errorCode, String detialMessage) {
     super(detialMessage);
     this.errorCode = errorCode;
 }

 /**
     * Get ErrorCode
  *
  * @return errorCode
     *            错误类型代码
  */
 public int getErrorCode() {
     return errorCode;
 }

}
