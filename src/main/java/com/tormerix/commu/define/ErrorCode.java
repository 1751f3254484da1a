/*
 * Numeric error codes for the communication layer, numbered 0x00 to 0x0B without gaps. The first
 * three have the same values as InitException's own constants, and XMLmanager throws
 * ASSERTXML_MISS and XMLPARAM_MISS inside InitException.
 */
package com.tormerix.commu.define;

public class ErrorCode {

	//置初始化错误原因
	public static final int ASSERTXML_MISS = 0x00;//XML文档不存在
	public static final int XMLPARAM_MISS = 0x01;//XML文档参数不存在或有误
	public static final int PARAMS_ERROR = 0x02;//原代码错误
	
	//运行错误原因
	public static final int RESULT_CONNECT_ERROR = 0x03;//连接错误
	public static final int RESULT_SEND_ERROR = 0x04;//发送错误
	public static final int RESULT_RECEIVE_IOEXCEPTION = 0x05;//接收IO错误
	public static final int RESULT_RECEIVE_TIMEOUT = 0x06;//接收超时
	public static final int RESULT_RECEIVE_INTERRUPT = 0x07;//接收中断,特指接收中间执行带Data的disconnect
	public static final int RESULT_DISCONNECT_ERROR = 0x08;//断开连接错误	
	public static final int THREAD_BUSY = 0x09;//线程繁忙
	
	//错误原因
	public static final int COMMUTYPE_NOTSUPPORT = 0x0A;//通讯方式不支持
	public static final int COMMUTYPE_GETERROR = 0x0B;//通讯方式获取错误，使用线程操作前，需调用method.getCommuType()方法，获得通讯类型
}
