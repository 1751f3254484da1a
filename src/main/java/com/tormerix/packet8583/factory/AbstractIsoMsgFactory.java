/*
 * Builds and parses ISO 8583-style messages described by an IsoPackage, an ordered list of
 * IsoField definitions. The pack methods work on a deep clone: they collect the numeric ids of
 * checked fields, build a 64- or 128-bit BitMap from them, store it in the field with id "bitmap",
 * then hand the clone to merge, which writes each checked field in package order as an optional
 * length prefix followed by its bytes. unpack walks the configured fields in the same order, and
 * subByte consumes bytes at a running offset. Fields marked as app data are read only once the
 * bitmap field has been read and only when their bit is set. Subclasses supply msgLength.
 */
package com.tormerix.packet8583.factory;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.BitMap;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.SimpleUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务报文处理工厂基类
 */
public abstract class AbstractIsoMsgFactory {

	/**
	 * The class holds no fields, so every call works only on the package and bytes it is given.
	 */
	protected AbstractIsoMsgFactory() {
	}

	/**
	 * 发包
	 * 
	 * @param pack
	 *            待发送的数据
	 * @return byte[]
	 * @throws ClassNotFoundException 
	 */
	public byte[] pack(IsoPackage pack) throws IOException, ClassNotFoundException {
		//深克隆一份用于打包
		IsoPackage packClone = pack.deepClone();
		
		// 选择checked的field
		List<Integer> dataFieldList = new ArrayList<Integer>(pack.getCheckedSize());
		// Package order matters here: the switch to a 128-bit map happens at the first id above
		// 64. Ids 2, 3, 70 give the list [2, 3, 1, 70] and a 128-bit map.
		for (IsoField field : packClone) {
			if (field != null && field.isChecked()) {
				if (SimpleUtil.isNumeric(field.getId())) {
					int val = Integer.valueOf(field.getId());
					//field大于64时使用128位位映射图
					if (packClone.isBit64() && val > 64) {
						// The change of bitmap width is made on packClone, and merge later reads
						// that same clone.
						packClone.setBit64(false);
						// Bit 1 flags a secondary bitmap. It is added only once, because isBit64
						// is false from here on.
						dataFieldList.add(1); // 添加第一个field
					}
					dataFieldList.add(val);
				}
			}
		}
		
		// 生成位映射图位串
		BitMap bitMap = null;
		// After the loop, isBit64 is still true only if no checked numeric id exceeded 64.
		if (packClone.isBit64()) {
			bitMap = new BitMap(64);
		} else {
			bitMap = new BitMap(128);
		}
		// Ids that are not numeric, such as the "bitmap" field itself, never reach the list, so
		// they set no bit.
		byte[] bitMapByte = bitMap.addBits(dataFieldList);

		// 将位映射图赋值给bitmap域（CHAR类型且长度为16时转为16进制字符串）
		if (packClone.getIsoField("bitmap").getIsoType() == IsoType.CHAR
				&& packClone.getIsoField("bitmap").getLength() == 16) {
			// For a CHAR bitmap field of length 16, the raw bitmap bytes are turned into hex text
			// by bcdToString and stored as its character bytes (default charset). Any other bitmap
			// field gets the raw bytes.
			packClone.getIsoField("bitmap").setByteValue(BCDHelper.bcdToString(bitMapByte, 0, bitMapByte.length).getBytes());
		} else {
			packClone.getIsoField("bitmap").setByteValue(bitMapByte);
		}
		// 拼装报文
		return merge(packClone);
	}

	/**
	 * 发包
	 * 
	 * @param pack
	 *            待发送的数据
	 * @return byte[]
	 * @throws ClassNotFoundException 
	 */
	public byte[] pack(IsoPackage pack, String start, String end) throws IOException, ClassNotFoundException {
		//深克隆一份用于打包
		IsoPackage packClone = pack.deepClone();
		
		// 选择checked的field
		List<Integer> dataFieldList = new ArrayList<Integer>(pack.getCheckedSize());
		// The bitmap is built from every checked field, exactly as in the one-argument pack, even
		// those outside the start..end range that merge will later write.
		for (IsoField field : packClone) {
			if (field != null && field.isChecked()) {
				if (SimpleUtil.isNumeric(field.getId())) {
					int val = Integer.valueOf(field.getId());
					//field大于64时使用128位位映射图
					if (packClone.isBit64() && val > 64) {
						packClone.setBit64(false);
						dataFieldList.add(1); // 添加第一个field
					}
					dataFieldList.add(val);
				}
			}
		}
		// 生成位映射图位串
		BitMap bitMap = null;
		if (packClone.isBit64()) {
			bitMap = new BitMap(64);
		} else {
			bitMap = new BitMap(128);
		}
		byte[] bitMapByte = bitMap.addBits(dataFieldList);

		// 将位映射图赋值给bitmap域（CHAR类型且长度为16时转为16进制字符串）
		if (packClone.getIsoField("bitmap").getIsoType() == IsoType.CHAR
				&& packClone.getIsoField("bitmap").getLength() == 16) {
			// Only the bitmap field of the clone is set here; the range passed on to merge decides
			// whether the bitmap itself appears in the output.
			packClone.getIsoField("bitmap").setByteValue(BCDHelper.bcdToString(bitMapByte, 0, bitMapByte.length).getBytes());
		} else {
			packClone.getIsoField("bitmap").setByteValue(bitMapByte);
		}
		// 拼装指定字段区间的报文
		return merge(packClone, start, end);
	}

	// 解析返回信息
	public void unpack(byte[] bts, IsoPackage pack) throws Exception {

		// 初始化偏移量
		int offset = 0;

		// An empty or null configuration would leave nothing to drive the offset, so it is
		// rejected before any bytes are read.
		if ( pack == null || pack.size() == 0) {
			throw new IllegalArgumentException("Configuration is empty，Please check if IsoPackage is empty");
		}

		// Until the "bitmap" field has been parsed, bitMap is null and every app-data field is
		// skipped. If the configuration has no field with that id, no app-data field is ever read.
		boolean hasBitMap = false;
		BitMap bitMap = null;

		// Fields are visited in configuration order, and offset advances by the bytes each field
		// consumed, prefix included. Configuration order must therefore match the wire order.
		for (IsoField field : pack) {
			LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId() + "解包数据为:" + field.toString() + "\n");
			LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId() + "Unpack data is:" + field.toString() + "\n");
			// App-data fields depend on the bitmap; other fields, such as headers and the bitmap
			// itself, are read unconditionally.
			if (field.isAppData()) {
				if (hasBitMap) {
					// An app-data field's id must be numeric, otherwise Integer.valueOf throws
					// NumberFormatException.
					int index = Integer.valueOf(field.getId());
					// 跳过位图中未置位的域
					if (index == 1 || bitMap.getBit(index - 1) != 1) {
						continue;
					}
					offset += subByte(bts, offset, field);
				}
			} else {
				// The bitmap must be parsed here, before any app-data field that follows it,
				// because the check above needs it.
				offset += subByte(bts, offset, field);
				if (field.getId().equalsIgnoreCase("bitmap")) {
					LogUtil.si(getClass(), LogUtil.LOG_8583, "获取到Bitmap数据");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Get the Bitmap data.");
					hasBitMap = true;
					// A CHAR bitmap arrives as hex text, so StrToBCD packs it back into bytes
					// before BitMap reads the bits; a binary bitmap is used as is.
					if (field.getIsoType() == IsoType.CHAR) {
						bitMap = BitMap.addBits(BCDHelper.StrToBCD(field.getValue()));
					} else {
						bitMap = BitMap.addBits(field.getByteValue());
					}
				}
			}
		}	
		LogUtil.si(getClass(), LogUtil.LOG_8583, "解包完pack数据为:"+ pack.toString());
		LogUtil.si(getClass(), LogUtil.LOG_8583, "Unpack the pack data for:"+ pack.toString());
	}

	/**
	 * 从bts的offset处按field的类型提取数据并赋值给field
	 * 
	 * @param bts
	 * @param offset
	 * @param field
	 * @return 本域占用的字节数（含长度前缀）
	 * @throws UnsupportedEncodingException
	 */
	private int subByte(byte[] bts, int offset, IsoField field) throws UnsupportedEncodingException {

		// length is the return value: the total bytes this field occupies in bts, length prefix
		// included, so that unpack can advance its offset.
		int length = 0;
		byte[] val = null;
		byte[] llvarLen = null;
		byte[] llllvarLen = null;
		String str_len = "";
		int firstLen;
		int first2Len;
		int first3Len;
		int first4Len;
		int first5Len;

		// Each variable-length branch picks its prefix format from getLengthType. "ascii" means
		// decimal digits as characters (2 for LL, 3 for LLL). "hex" means a plain binary count (1
		// or 2 bytes). Anything else means a count whose byte is rendered with EncodeUtil.hex and
		// parsed as a decimal number.
		switch (field.getIsoType()) {
            case BINARY:
            case CHAR:
            case NUMERIC: //定长
                // Fixed-length types take their size from the configuration and have no prefix, so
                // the bytes consumed equal the field length.
                length = field.getLength();
                // checkLength runs before arraycopy, so a short message raises
                // IllegalArgumentException with the field length rather than an index error.
                checkLength(bts, offset, length);
                val = new byte[field.getLength()];
                LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId());
                System.arraycopy(bts, offset, val, 0, length);
                break;
            case LLVAR:
            case LLBINARY: //可变二进制长度
                // An ASCII prefix such as the characters "12" gives 12 data bytes after a 2-byte
                // prefix, for 14 bytes consumed. Non-digit characters make Integer.valueOf throw
                // NumberFormatException.
                if (field.getLengthType().trim().equals("ascii") ) {
                	llvarLen = new byte[2];
                	llvarLen[0] = bts[offset];
                	llvarLen[1] = bts[offset + 1];
                    str_len = new String(llvarLen);
                    // The ASCII prefix characters are decoded with new String, which uses the
                    // platform default charset, then parsed as a decimal number.
                    firstLen = Integer.valueOf(str_len);
                    LogUtil.si(getClass(), LogUtil.LOG_8583, "firstLen:" + firstLen);
                    // The field's configured length is overwritten with the received length, so a
                    // later merge of this field writes the prefix for the received size.
                    field.setLength(firstLen);
                    checkLength(bts, offset + 2, firstLen);
                    val = new byte[firstLen];
                    System.arraycopy(bts, offset + 2, val, 0, firstLen);
                    length = 2 + firstLen;
                } else {                	
                	// Binary and BCD-style LL prefixes occupy a single byte, so data starts at
                	// offset + 1.
                	llvarLen = new byte[1];
                	llvarLen[0] = bts[offset];
                	LogUtil.si(getClass(), LogUtil.LOG_8583, "llvarLen:" + llvarLen[0]);
                	if (field.getLengthType().trim().equals("hex") ) {
                		// Masking with 0xFF reads the byte as unsigned: 0xC8 gives 200 rather than
                		// the signed value -56.
                		firstLen = llvarLen[0] & 0xFF;                		
                	} else {
                		// The prefix byte is turned into its hex digits and those digits are read
                		// as a decimal count, the reverse of EncodeUtil.bcd used in merge.
                		firstLen = Integer.valueOf(EncodeUtil.hex(llvarLen));
                	}
                	LogUtil.si(getClass(), LogUtil.LOG_8583, "field.setLength():" + firstLen);
                	field.setLength(firstLen);
                    checkLength(bts, offset + 1, firstLen);
                    val = new byte[firstLen];
                    System.arraycopy(bts, offset + 1, val, 0, firstLen);
                    length = 1 + firstLen;
                }
                break;
            case LLLVAR:
            case LLLBINARY:
                if (field.getLengthType().trim().equals("ascii") ) {
                	llllvarLen = new byte[3];
                	llllvarLen[0] = bts[offset];
                	llllvarLen[1] = bts[offset + 1];
                	llllvarLen[2] = bts[offset + 2];
                    str_len = new String(llllvarLen);
                    first2Len = Integer.valueOf(str_len);
                    LogUtil.si(getClass(), LogUtil.LOG_8583, "first2Len:" + first2Len);
                    field.setLength(first2Len);
                    checkLength(bts, offset + 3, first2Len);
                    val = new byte[first2Len];
                    System.arraycopy(bts, offset + 3, val, 0, first2Len);
                    length = 3 + first2Len;
                } else {
                	llvarLen = new byte[2];
                	llvarLen[0] = bts[offset];
                	llvarLen[1] = bts[offset + 1];
                	if (field.getLengthType().trim().equals("hex") ) {
                		// The two-byte binary prefix is big-endian: 0x01, 0x2C gives 1 * 256 + 44
                		// = 300 data bytes.
                		first2Len = (llvarLen[0] & 0xFF) * 256 + (llvarLen[1] & 0xFF);
                	} else {
                		first2Len = Integer.valueOf(EncodeUtil.hex(llvarLen));
                	}
                	field.setLength(first2Len);
                    checkLength(bts, offset + 2, first2Len);
                    val = new byte[first2Len];
                    System.arraycopy(bts, offset + 2, val, 0, first2Len);
                    length = 2 + first2Len;
                }
                break;
            case LLVAR_NUMERIC: //0到9的数字 转码为 BCD
                if (field.getLengthType().trim().equals("ascii") ) {
                	llvarLen = new byte[2];
                	llvarLen[0] = bts[offset];
                	llvarLen[1] = bts[offset + 1];
                    str_len = new String(llvarLen);
                    first3Len = Integer.valueOf(str_len);
                    LogUtil.si(getClass(), LogUtil.LOG_8583, "firstNumLen:" + first3Len);
                    // The prefix counts digits, and two digits share one byte, so the byte count
                    // is rounded up: 15 digits gives 15 / 2 + 15 % 2 = 8 bytes.
                    first3Len = first3Len / 2 + first3Len % 2;
                    field.setLength(first3Len);
                    checkLength(bts, offset + 2, first3Len);
                    val = new byte[first3Len];
                    System.arraycopy(bts, offset + 2, val, 0, first3Len);
                    length = 2 + first3Len;
                } else {
                	llvarLen = new byte[1];
                	llvarLen[0] = bts[offset];
                	if (field.getLengthType().trim().equals("hex") ) {
                		// Example: a hex prefix of 0x0F (15 digits) gives 7 + 1 = 8 bytes to copy.
                		first3Len = (llvarLen[0] & 0xFF) / 2 + (llvarLen[0] & 0xFF) % 2;
                	} else {
                		first3Len = Integer.valueOf(EncodeUtil.hex(llvarLen)) / 2 + Integer.valueOf(EncodeUtil.hex(llvarLen))
								% 2;
                	}
                	// The field keeps the digit count from the prefix, while only the rounded-up
                	// byte count is consumed from bts.
                	field.setLength(field.getLengthType().trim().equals("hex") ? (llvarLen[0] & 0xFF) : Integer.valueOf(EncodeUtil.hex(llvarLen)));
                    checkLength(bts, offset + 1, first3Len);
                    val = new byte[first3Len];
                    System.arraycopy(bts, offset + 1, val, 0, first3Len);
                    length = 1 + first3Len;
                } 
               break;
            case LLLVAR_NUMERIC: //0到9的数字 转码为 BCD
                if (field.getLengthType().trim().equals("ascii") ) {
                	llllvarLen = new byte[3];
                	llllvarLen[0] = bts[offset];
                	llllvarLen[1] = bts[offset + 1];
                	llllvarLen[2] = bts[offset + 2];
                    str_len = new String(llllvarLen);
                    first4Len = Integer.valueOf(str_len);
                    LogUtil.si(getClass(), LogUtil.LOG_8583, "first3Len:" + first4Len);
                    first4Len = first4Len / 2 + first4Len % 2;
                    field.setLength(first4Len);
                    checkLength(bts, offset + 3, first4Len);
                    val = new byte[first4Len];
                    System.arraycopy(bts, offset + 3, val, 0, first4Len);
                    length = 3 + first4Len;
                } else {
						llllvarLen = new byte[2];
                    	llllvarLen[0] = bts[offset];
                    	llllvarLen[1] = bts[offset + 1];
                	if (field.getLengthType().trim().equals("hex") ) {
							// The two-byte count is rebuilt and then rounded up to bytes: 0x00,
							// 0x25 is 37 digits, which gives 18 + 1 = 19 bytes.
							first4Len = ((llllvarLen[0] & 0xFF) * 256 + (llllvarLen[1] & 0xFF)) / 2 + ((llllvarLen[0] & 0xFF) * 256 + (llllvarLen[1] & 0xFF))
                                    % 2;
                	} else {
							first4Len = Integer.valueOf(EncodeUtil.hex(llllvarLen)) / 2 + Integer.valueOf(EncodeUtil
                                .hex(llllvarLen)) % 2;
                	}
                	field.setLength(field.getLengthType().trim().equals("hex") ? (llllvarLen[0] & 0xFF) * 256 + (llllvarLen[1] & 0xFF) : Integer.valueOf(EncodeUtil.hex(llllvarLen)));
                    checkLength(bts, offset + 2, first4Len);
                    val = new byte[first4Len];
                    System.arraycopy(bts, offset + 2, val, 0, first4Len);
                    length = 2 + first4Len;
                }
                break;
            case LLTRACK: //2个byte描述
                if (field.getLengthType().trim().equals("ascii") ) {
                	llvarLen = new byte[2];
                	llvarLen[0] = bts[offset];
                	llvarLen[1] = bts[offset + 1];
                    str_len = new String(llvarLen);                    
                    first5Len = Integer.valueOf(str_len);
                    LogUtil.si(getClass(), LogUtil.LOG_8583, "firstLen:" + first5Len);
                    field.setLength(first5Len);
                    checkLength(bts, offset + 2, first5Len);
                    val = new byte[first5Len];
                    System.arraycopy(bts, offset + 2, val, 0, first5Len);
                    length = 2 + first5Len;
                } else {
                	llvarLen = new byte[1];
                	llvarLen[0] = bts[offset];
                	if (field.getLengthType().trim().equals("hex") ) {
                		first5Len = llvarLen[0] & 0xFF;
                	} else {
                		first5Len = Integer.valueOf(EncodeUtil.hex(llvarLen));
                	}
                	// For binary and BCD-style track prefixes, the field length is stored as twice
                	// the byte count (one unit per nibble). merge halves it again, so prefix 19
                	// gives length 38 and merge writes 19 back.
                	field.setLength(first5Len * 2);
                    checkLength(bts, offset + 1, first5Len);
                    val = new byte[first5Len];
                    System.arraycopy(bts, offset + 1, val, 0, first5Len);
                    length = 1 + first5Len;
                }
                break;
            case LLLTRACK:
                if (field.getLengthType().trim().equals("ascii") ) {
                	llllvarLen = new byte[3];
                	llllvarLen[0] = bts[offset];
                	llllvarLen[1] = bts[offset + 1];
                	llllvarLen[2] = bts[offset + 2];
                    str_len = new String(llllvarLen);
                    first2Len = Integer.valueOf(str_len);
                    LogUtil.si(getClass(), LogUtil.LOG_8583, "first5Len:" + first2Len);
                    field.setLength(first2Len);
                    checkLength(bts, offset + 3, first2Len);
                    val = new byte[first2Len];
                    System.arraycopy(bts, offset + 3, val, 0, first2Len);
                    length = 3 + first2Len;
                } else {
                	llvarLen = new byte[2];
                	llvarLen[0] = bts[offset];
                	llvarLen[1] = bts[offset + 1];
                	if (field.getLengthType().trim().equals("hex") ) {
                		first2Len = (llvarLen[0] & 0xFF) * 256 + (llvarLen[1] & 0xFF);
                	} else {
                		first2Len = Integer.valueOf(EncodeUtil.hex(llvarLen));
                	}
                	field.setLength(first2Len * 2);
                    checkLength(bts, offset + 2, first2Len);
                    val = new byte[first2Len];
                    System.arraycopy(bts, offset + 2, val, 0, first2Len);
                    length = 2 + first2Len;
                }
                break;
            // A child-bitmap field parses itself and reports how many bytes it used. If
            // unpackChild throws, the trace is printed, length stays 0, and the offset does not
            // advance.
            case BITMAPCHILD:
                try {
                    length = field.unpackChild(bts, offset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
                
        // 赋值(BITMAPCHILD不需要在赋值了)
        if (field.getIsoType() != IsoType.BITMAPCHILD) {
            // Child-bitmap fields were filled inside unpackChild, so only the other types receive
            // the copied bytes here.
            field.setByteValue(val);
            LogUtil.si(getClass(), LogUtil.LOG_8583, "subByte:"+BCDHelper.hex2DebugHexString(val, val.length) + "\n" + field.toString ());
        }
        // The returned length includes any length prefix, so unpack adds it directly to its
        // offset.
        return length;
	}

	/**
	 * 校验域长度在接收数据范围内
	 */
	private static void checkLength(byte[] bts, int start, int len) {
		// The comparison is written as len > bts.length - start, so the check cannot overflow the
		// way start + len could. With 10 bytes, start 8 and len 3, it fails because 3 > 2.
		if (len < 0 || start < 0 || start > bts.length || len > bts.length - start) {
			throw new IllegalArgumentException("Field length " + len + " exceeds the received data");
		}
	}

	/**
	 * 组包
	 * 
	 * @param isoPackage
	 *            业务包
	 * @return 拼装后的数据
	 * @throws IOException
	 *             IOException
	 */
	public byte[] merge(IsoPackage isoPackage) throws IOException {
		// The initial capacity of 300 is only a starting size; ByteArrayOutputStream grows as
		// needed.
		ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream(300);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "merge(IsoPackage isoPackage)" + "\n");
		// Every checked field is written in package order, so the configured order defines the
		// wire layout, and unchecked fields are left out entirely.
		for (IsoField field : isoPackage) {

			if (field.isChecked()) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "组包：" + field.toString());
				// 返回内容的长度字段设置，变长时有用
				byte[] lengthByte0;
				byte[] lengthByte1;
				byte[] lengthByte2;
				byte[] lengthTrack2;
				switch (field.getIsoType()) {
		        	
                    case LLVAR_NUMERIC:
                    case LLVAR:
                    case LLBINARY:
                        if(field.getLengthType().trim().equals("ascii")) {
                        	lengthByte0 = EncodeUtil.ascii(field.getLength(), 2);
                        } else {
                        	lengthByte0 = new byte[1];
                        	if(field.getLengthType().trim().equals("hex")) {
        	 		     		// The cast keeps only the low 8 bits, so a one-byte binary length
        	 		     		// fits values up to 255. For example, 200 is written as 0xC8 and
        	 		     		// read back by subByte through the 0xFF mask.
        	 		     		lengthByte0[0] = (byte) field.getLength();
                        	} else {
								LogUtil.si(getClass(), LogUtil.LOG_8583, "field.getLength():" + field.getLength() + "\n");
                        		lengthByte0 = EncodeUtil.bcd(field.getLength(), 1);
                        	}
                        	
                        }
                        // The prefix is written before the field bytes, which are appended after
                        // the switch.
                        byteOutPut.write(lengthByte0);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "LL设置包长度:" + EncodeUtil.hex(lengthByte0) + "\n");
                        LogUtil.si(getClass(), LogUtil.LOG_8583, "LL Length of the package:" + EncodeUtil.hex(lengthByte0) + "\n");
                        break;
                    case LLLVAR_NUMERIC: 
                    case LLLVAR:
                    case LLLBINARY:
                    	if(field.getLengthType().trim().equals("ascii")) {
                        	lengthByte1 = EncodeUtil.ascii(field.getLength(), 3);
                        } else {
                        	lengthByte1 = new byte[2];
                        	if(field.getLengthType().trim().equals("hex")) {
                        		// The length is written big-endian in two bytes: 300 becomes 0x01,
                        		// 0x2C, the layout subByte reads back.
                        		lengthByte1[0] = (byte) (field.getLength() / 256);
                        		lengthByte1[1] = (byte) (field.getLength() % 256);
                        	} else {
                        		lengthByte1 = EncodeUtil.bcd(field.getLength(), 2);
                        	}
                        	
                        }
                        byteOutPut.write(lengthByte1);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "LLL设置包长度:" + EncodeUtil.hex(lengthByte1) + "\n");
                        LogUtil.si(getClass(), LogUtil.LOG_8583, "LLL Length of the package:" + EncodeUtil.hex(lengthByte1) + "\n");
                        break;
                    case LLTRACK:
                    	if(field.getLengthType().trim().equals("ascii")) {
                    		lengthTrack2 = EncodeUtil.ascii(field.getLength(), 2);
                        } else {
                        	lengthTrack2 = new byte[1];
                        	if(field.getLengthType().trim().equals("hex")) {
	                        	// Track lengths are kept in nibbles, so binary and BCD-style
	                        	// prefixes carry half of getLength: a length of 38 writes 19. An
	                        	// ASCII prefix writes the length unchanged.
	                        	lengthTrack2[0] = (byte) (field.getLength()/ 2);
                        	} else {
                        		lengthTrack2 = EncodeUtil.bcd(field.getLength() / 2, 1);
                        	}                		
                        }
                        byteOutPut.write(lengthTrack2);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "2磁道设置包长度:" + EncodeUtil.hex(lengthTrack2) + "\n");
                        LogUtil.si(getClass(), LogUtil.LOG_8583, "Length of the track2 setting:" + EncodeUtil.hex
                            (lengthTrack2) + "\n");
                        break;
                    case LLLTRACK:
                    	if(field.getLengthType().trim().equals("ascii")) {
                    		lengthByte2 = EncodeUtil.ascii(field.getLength(), 3);
                        } else {
                        	lengthByte2 = new byte[2];
                        	if(field.getLengthType().trim().equals("hex")) {
                        		// Halved first, then split big-endian: a length of 300 gives 150,
                        		// written as 0x00, 0x96.
                        		lengthByte2[0] = (byte) (field.getLength() / 2 / 256);
                        		lengthByte2[1] = (byte) (field.getLength() / 2 % 256);
                        	} else {
                        		lengthByte2 = EncodeUtil.bcd(field.getLength() / 2, 2);
                        	}                		
                        }
                        byteOutPut.write(lengthByte2);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:" + EncodeUtil.hex(lengthByte2) + "\n");
                        LogUtil.si(getClass(), LogUtil.LOG_8583, "Package length of track3 package:" + EncodeUtil.hex
                            (lengthByte2) + "\n");
                        break;
                    case BITMAPCHILD:
                        try {
                            // packChild produces both the child bitmap and its contents. If it
                            // throws, the trace is printed, nothing is written for this field, and
                            // packing continues.
                            byteOutPut.write(field.packChild());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                // 设置内容
				LogUtil.si(getClass(), LogUtil.LOG_8583, "设置数据:" + EncodeUtil.hex(field.getByteValue()) + "\n");
                // Fixed-length types reach this point with no prefix written, so only their bytes
                // are appended.
                if (field.getIsoType() != IsoType.BITMAPCHILD) {// bitMapChild内容已经在上面加过了
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Set the data:" + EncodeUtil.hex(field.getByteValue()) +
						"\n");
                    byteOutPut.write(field.getByteValue());
                }
            }
		}
		// 获得待发送的数据
		byte[] beforeSend = byteOutPut.toByteArray();
		byte[] bts = new byte[beforeSend.length];
		System.arraycopy(beforeSend, 0, bts, 0, beforeSend.length);
		return bts;
	}
	
	/**
	 * 组包,返回指定字段开始到结束的报文
	 * 
	 * @param isoPackage
	 *            业务包
	 * @return 拼装后的数据
	 * @throws IOException
	 *             IOException
	 */
	public byte[] merge(IsoPackage isoPackage, String start, String end) throws IOException {
		ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream(300);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "merge(IsoPackage isoPackage, String start, String end)\n");
		LogUtil.si(getClass(), LogUtil.LOG_8583, "start = " + start + " end = " + end + "\n");
		// Only checked fields whose id falls in the start..end span found by getMacList are
		// written. The span is matched by id, and fields are still written in package order.
		List<String> keys = getMacList(isoPackage, start, end);
		if (LogUtil.LOG_8583) {
			for (int i = 0; i < keys.size(); i++) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "第" + (i + 1) + "个key = " + keys.get(i) + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "The " + (i + 1) + " key = " + keys.get(i) + "\n");
			}
		}
		for (IsoField field : isoPackage) {

			// A field inside the span that is not checked is skipped, just as one outside the span
			// is.
			if (field.isChecked() && keys.contains(field.getId())) {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "是需要打包的key:" + field.getId() + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "It's the key that needs to be packaged:" + field.getId() + "\n");
				// 返回内容的长度字段，变长时有用
				byte[] lengthByte0;
				byte[] lengthByte1;
				byte[] lengthByte2;
				byte[] lengthTrack2;
				switch (field.getIsoType()) {
                    case LLVAR:
                    case LLVAR_NUMERIC:
                    case LLBINARY:
                    	// The same prefix rules as in merge apply, tested in a different order
                    	// (hex, ascii, then BCD-style); each length type still gets the same
                    	// bytes.
                    	lengthByte0 = new byte[1];
	 		     		if(field.getLengthType().trim().equals("hex")) {
	 		     			lengthByte0[0] = (byte) field.getLength();
						} else if(field.getLengthType().trim().equals("ascii")) {
							lengthByte0 = EncodeUtil.ascii(field.getLength(), 2);
						} else {
							lengthByte0 = EncodeUtil.bcd(field.getLength(), 1);
						}
                        byteOutPut.write(lengthByte0);
                        break;
                    case LLLVAR_NUMERIC:
                    case LLLVAR:
                    case LLLBINARY:
	 		     		lengthByte1 = new byte[2];
	 		     		if(field.getLengthType().trim().equals("hex")) {
	 		     			lengthByte1[0] = (byte) (field.getLength() / 256);
	 		     			lengthByte1[1] = (byte) (field.getLength() % 256);
						} else if(field.getLengthType().trim().equals("ascii")) {
							lengthByte1 = EncodeUtil.ascii(field.getLength(), 3);
						} else {
							lengthByte1 = EncodeUtil.bcd(field.getLength(), 2);
						}
                        byteOutPut.write(lengthByte1);
                        break;
                    case LLTRACK:
                    	lengthTrack2 = new byte[1];
	 		     		if(field.getLengthType().trim().equals("hex")) {
	 		     			lengthTrack2[0] = (byte) (field.getLength()/ 2);
						} else if(field.getLengthType().trim().equals("ascii")) {
							lengthTrack2 = EncodeUtil.ascii(field.getLength(), 2);
						} else {
							lengthTrack2 = EncodeUtil.bcd(field.getLength() / 2, 1);
						}
                        byteOutPut.write(lengthTrack2);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "2磁道设置包长度:" + EncodeUtil.hex(lengthTrack2) + "\n");
                        LogUtil.si(getClass(), LogUtil.LOG_8583, "Length of the track2 setting:" + EncodeUtil.hex
                            (lengthTrack2) + "\n");
                        break;
                    case LLLTRACK:
	 		     		lengthByte2 = new byte[2];
	 		     		if(field.getLengthType().trim().equals("hex")) {
	 		     			lengthByte2[0] = (byte) (field.getLength() / 2 / 256);
	 		     			lengthByte2[1] = (byte) (field.getLength() / 2 % 256);
						} else if(field.getLengthType().trim().equals("ascii")) {
							lengthByte2 = EncodeUtil.ascii(field.getLength(), 3);
						} else {
							lengthByte2 = EncodeUtil.bcd(field.getLength() / 2, 2);
						}
                        byteOutPut.write(lengthByte2);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:" + EncodeUtil.hex(lengthByte2) + "\n");
                        LogUtil.si(getClass(), LogUtil.LOG_8583, "Package length of track3 package:" + EncodeUtil.hex
                            (lengthByte2) + "\n");
                        break;
                    case BITMAPCHILD:
                        try {
                            byteOutPut.write(field.packChild());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }

                if (field.getIsoType() != IsoType.BITMAPCHILD) {// bitMapChild内容已经在上面加过了
					LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId() + ":" + EncodeUtil.hex(field.getByteValue()));
                    byteOutPut.write(field.getByteValue());
                }

			} else {
				LogUtil.si(getClass(), LogUtil.LOG_8583, "不是需要打包的key:" + field.getId() + "\n");
				LogUtil.si(getClass(), LogUtil.LOG_8583, "Not the key that needs to be packaged:" + field.getId() +
					"\n");
			}

		}

		// 获得待发送的数据
		byte[] beforeSend = byteOutPut.toByteArray();
		byte[] bts = new byte[beforeSend.length];
		System.arraycopy(beforeSend, 0, bts, 0, beforeSend.length);
		return bts;
	}

	/**
	 * Collects ids in package order, from the first field whose id equals start through the field
	 * whose id equals end, both included. For ids [type, bitmap, 2, 3, 4, 64], start "2" and end
	 * "4" give [2, 3, 4]. An unknown start gives an empty list, and an unknown end runs to the
	 * last field.
	 */
	private List<String> getMacList(IsoPackage isoPackage, String start, String end) {
		List<String> keys = new ArrayList<String>();
		boolean ifstart = false;
		for (int i = 0; i < isoPackage.size(); i++) {
			// A field matching start is added and then skips the end test through continue. When
			// start and end are the same id, collection runs on to the last field, and a repeated
			// start id is added again.
			if (isoPackage.get(i).getId().equals(start)) {
				ifstart = true;
				keys.add(isoPackage.get(i).getId());
				continue;
			}
			if (ifstart) {
				keys.add(isoPackage.get(i).getId());
			} else {
				continue;
			}
			// The end test runs only after the field has been added, which makes end inclusive.
			if (isoPackage.get(i).getId().equals(end)) {
				break;
			}
		}
		return keys;
	}
	
	
	/**
	 * 组包的长度
	 */
	protected abstract byte[] msgLength(int msgLength);
	 
	/**
	 * 打包的时候添加bitmap
	 * @param pack
	 */
	public  void addBitmap(IsoPackage pack) throws UnsupportedEncodingException{
		// Unlike pack, this works on pack itself and ignores isChecked, so every field with a
		// numeric id sets a bit.
		List<Integer> dataFieldList = new ArrayList<Integer>(pack.getCheckedSize());
		for (IsoField field : pack) {
			if (SimpleUtil.isNumeric(field.getId())) {
				int val = Integer.valueOf(field.getId());
				//field大于64时使用128位位映射图
				if (pack.isBit64() && val > 64) {
					// The width switch is written to the caller's package and stays in effect for
					// later calls on it.
					pack.setBit64(false);
					dataFieldList.add(1); // 添加第一个field
				}
				dataFieldList.add(val);
			}
		}	
		
		
		// 生成位映射图位串
		BitMap bitMap = null;
		if (pack.isBit64()) {
			bitMap = new BitMap(64);
		} else {
			bitMap = new BitMap(128);
		}
		byte[] bitMapByte = bitMap.addBits(dataFieldList);
		
		// 将位映射图赋值给bitmap域
		if (pack.getIsoField("bitmap").getIsoType() == IsoType.CHAR
				&& pack.getIsoField("bitmap").getLength() == 16) {
			pack.getIsoField("bitmap").setByteValue(BCDHelper.bcdToString(bitMapByte, 0, bitMapByte.length).getBytes());
		} else {
			pack.getIsoField("bitmap").setByteValue(bitMapByte);
		}
	}
	
	/**
	 * Builds the same bitmap that pack would, but on a clone, and returns the bytes instead of
	 * storing them in any bitmap field.
	 */
	public byte[] addBitmapNew(IsoPackage pack) throws ClassNotFoundException, IOException{
		//深克隆一份用于打包
		IsoPackage packClone = pack.deepClone();
		
		List<Integer> dataFieldList = new ArrayList<Integer>(packClone.getCheckedSize());
		for (IsoField field : packClone) {
			if (field != null && field.isChecked()) {
				if (SimpleUtil.isNumeric(field.getId())) {
					int val = Integer.valueOf(field.getId());
					//field大于64时使用128位位映射图
					if (packClone.isBit64() && val > 64) {
						packClone.setBit64(false);
						dataFieldList.add(1); // 添加第一个field
					}
					dataFieldList.add(val);
				}
			}
		}	
		
		
		// 生成位映射图位串
		BitMap bitMap = null;
		if (packClone.isBit64()) {
			bitMap = new BitMap(64);
		} else {
			bitMap = new BitMap(128);
		}
		byte[] bitMapByte = bitMap.addBits(dataFieldList);
		
		// CHAR类型且长度为16时返回16进制字符串形式的位映射图
		if (packClone.getIsoField("bitmap").getIsoType() == IsoType.CHAR
				&& packClone.getIsoField("bitmap").getLength() == 16) {
			// For a CHAR bitmap field of length 16, the caller gets the hex-text form that pack
			// would store; otherwise it gets the raw bitmap bytes.
			return BCDHelper.bcdToString(bitMapByte, 0, bitMapByte.length).getBytes();
		}
		return bitMapByte;
	}

}
