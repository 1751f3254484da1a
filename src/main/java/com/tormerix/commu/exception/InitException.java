package com.tormerix.commu.exception;

/**
 * Carries one of the ErrorCode init codes; the one-argument form leaves the message null.
 */
public class InitException extends Exception {

	/**
	 * This serialVersionUID is the same as WebServiceException's, which is allowed because they
	 * are separate classes.
	 */
	private static final long serialVersionUID = -1112453318568424595L;

 public static final int ASSERTXML_MISS = 0x00;//XML文档不存在
 public static final int XMLPARAM_MISS = 0x01;//XML文档参数不存在
 public static final int PARAMS_ERROR = 0x02;//原代码错误

 // 错误码
 private int errorCode = ASSERTXML_MISS;


 /**
     * 构造函 - 根据不同错误类型反馈错误信息
  *
  * @param errorCode
     *            初始化错误类型代码
  */
 public InitException(int errorCode) {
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
 public InitException(int errorCode, String detialMessage) {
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
