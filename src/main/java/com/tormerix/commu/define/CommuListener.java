package com.tormerix.commu.define;

/**
 * Callbacks for status and errors; errorno values are the ErrorCode constants.
 */
public interface CommuListener {
    /**
     * 通讯状态响应回调接口
     * @param type 状态类型定义
     * @param data 状态数据
     */
	public void OnStatus(int type, byte[] data);
    /**
     * 通讯错误响应回调接口
     * @param errorno 错误码
     * @param desInfo 错误说明
     */	
	public void OnError(int errorno,String desInfo);

}
