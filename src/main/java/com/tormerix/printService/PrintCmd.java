/*
 * Wraps a payload in a frame of 0x02, a two-byte big-endian length, the package number and the
 * gray level. getCmd then adds a row-count byte with its top bit set, and both methods follow with
 * the payload, 0x03 and an XOR checksum from getLRC.
 */
package com.tormerix.printService;

import com.tormerix.print.DataCollecter;

public class PrintCmd {
	public static byte[] getCmdGray(byte grayLevel, byte[] cmddata, byte packageNo)
	{
		// The length counts the package number, the gray byte and the payload, but not the
		// delimiters or the checksum.
		int datalen = 2 + cmddata.length;
		byte[] data = new byte[1 + 2 + 1 + 1 + cmddata.length + 1 + 1];
		int i = 0;
		data[i++] = '\2';   //协议符号
		
		data[i++] = (byte) (datalen>>8);
		data[i++] = (byte) (datalen);
		
		data[i++] = packageNo;
		
	
		data[i++] = grayLevel;  //  灰度/放大

		System.arraycopy(cmddata, 0, data, i, cmddata.length);

		i = i + cmddata.length;

		data[i++] = '\3';             //结束符号
		data[i++] = getLRC(data, 1, (i-1));       //lrc

		return data;
	}

	public static byte[] getCmd(byte grayLevel, byte[] cmddata, byte packageNo) {

		// For example, 480 payload bytes give 10 rows, sent as 0x8A.
		int row_num = cmddata.length/DataCollecter.ONELINE;
		int datalen = 3 + cmddata.length;
		byte[] data = new byte[1 + 2 + 1 + 1 + 1 + cmddata.length + 1 + 1];
		int i = 0;
		data[i++] = '\2';   //协议符号
		
		data[i++] = (byte) (datalen>>8);
		data[i++] = (byte) (datalen);
		
		data[i++] = packageNo;
		
	
		data[i++] = grayLevel;  //  灰度/放大
		data[i++] = (byte) (row_num|0x80);

		System.arraycopy(cmddata, 0, data, i, cmddata.length);

		i = i + cmddata.length;

		data[i++] = '\3';             //结束符号
		data[i++] = getLRC(data, 1, (i-1));       //lrc

		return data;
	}

	/**
	 * XORs the bytes from begin through end inclusive. Callers pass 1 and the index of 0x03, so
	 * the leading 0x02 is left out.
	 */
	public static byte getLRC(byte DateBuf[], int begin, int end) {
		byte LRC = 0;

		byte[] lrcbuf = new byte[end - begin + 1];


		System.arraycopy(DateBuf, begin, lrcbuf, 0, end - begin + 1);

		for (int i = 0; i < lrcbuf.length; i++) {
			LRC ^= lrcbuf[i];
		}

		return LRC;
	}

}
