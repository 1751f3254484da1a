package com.tormerix.commu.define;

/**
 * Framing hooks: the sender wraps data with a length, and the receiver reads a fixed-size length
 * header, then the real body length, then unwraps.
 */
public interface DataProcessListener {
	/**
	 * 该回调接口必须完整实现
	 * 规范的将发送数据完整的规范成满足真正通信的数据格式（带长度），请自行定义长度表示方式，实现该接口后需做两件事，一事再发送数据前，对数据进行重新组装再调用的发送代码，二是发送代码中发送的是组装后的数据
	 * @param data
	 * @return byte[]
	 */
	public byte[] DoSendLength(byte[] data);
	/**
	 * 该回调接口必须完整实现
	 * 规范的将接收数据长度定义成满足真正通信的数据格式（带长度），请根据自己的长度定义对长度信息重新表述
	 * @return int
	 */	
	public int getRecvDataLength();
	/**
     * 该回调接口必须完整实现
     * 重接口根据接收到的数据长度计算真正数据长度
	 * @return int
	 */	
	public int getRecvDataRealLength(byte[] leng);
	/**
	 * 该回调接口必须完整实现
	 * 接收到网络数据后，经过本层数据处理获得完整的真实返回数据
	 * @return byte[]
	 */
	public byte[] doPreRecvData(byte[] data);
}
