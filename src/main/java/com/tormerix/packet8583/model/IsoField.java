/*
 * Holds one message field's definition and value, converting between a text value and its wire
 * bytes, and packs or unpacks a group of sub-fields placed behind a bitmap. setValue runs format
 * to pad, trim or measure the value for its type and then encodes it. setByteValue does the
 * reverse, decoding received bytes into value. A field becomes a parent through addChild;
 * packChild then writes its checked children in list order after a bitmap with one bit per child,
 * adding a length prefix for variable types, and unpackChild reads the same layout back. The
 * length field is shared by both directions: format and unpackChild rewrite it, packChild reads
 * it, and clear resets it for variable children so a reused template starts fresh.
 */
package com.tormerix.packet8583.model;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.SimpleUtil;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 *	单个域模型类
 *
 */
public class IsoField implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Attribute names that match the fields id, type, length, align, lengthType and fill.
	 */
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String LENGTH = "length";
	public static final String ALIGN = "align";
	public static final String LENGTHTYPE = "lengthType";
	public static final String FILL = "fill";
	
	//域的编号
	private String id;
	//域的类型
	private String type;
	//域的值的长度
	private int length = 0;
	//域的值的对齐方式
	private String align = "";
	//变长域长度为bcd码或者是十六进制数（bcd/hex）
	private String lengthType = "bcd";
	//在对齐时候填充的字符默认为0
	private String fill = "0";
	//域的值
	private String value;
	//域的值的字节形式
	private byte[] byteValue;
	//域的类型
	private IsoType isoType;
	/**
	 * Ordered sub-fields, created on the first addChild and null until then, so code that walks it
	 * first checks hasChild or null.
	 */
	private IsoPackageChild child;
	//判断是否是父域
	private boolean hasChild = false;
	//用于判断是否设置过值
	private boolean checked =false;
	/**
	 * Pad character that format uses for BINARY, NUMERIC and the variable numeric, binary and
	 * track types. CHAR pads with spaces instead, and format never reads fill.
	 */
	private String supplementaryCharacter = "0";
	
	public int getLength() {
		return length;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public String getFill() {
		return fill;
	}
	
	public void setFill(String fill) {
		this.fill = fill;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Resolves the enum from type by name on the first call and caches it. A type string that
	 * names no IsoType makes valueOf throw IllegalArgumentException, and a later setType does not
	 * reset the cache.
	 */
	public IsoType getIsoType() {
		if(isoType == null){
			isoType = IsoType.valueOf(type);
		}
		return isoType;
	}

	public String getValue() {
		return value;
	}
	
	public String getSupplementaryCharacter() {
		return supplementaryCharacter;
	}

	public void setSupplementaryCharacter(String supplementaryCharacter) {
		this.supplementaryCharacter = supplementaryCharacter;
	}

	/**
	 * A parent counts as set when any child, or any grandchild under a child parent, reports set.
	 * Because field1.isChecked recurses, deeper levels are reached too. A field with no set child
	 * falls through to its own flag.
	 */
	public boolean isChecked() {
		LogUtil.si(getClass(), LogUtil.LOG_8583, "获取"+id+"的isChecked = "+checked+"\n");
		LogUtil.si(getClass(), LogUtil.LOG_8583, "Get "+id+" isChecked = "+checked+"\n");
		if (hasChild) // 如果是父域，查看子域是否有标志
		{
			// For a child that is itself a parent, only its children's flags are consulted, never
			// its own checked flag.
			for (IsoField field : child) {
				if(field.ifHasChild())
				{
					for (IsoField field1 : field.getChild()) {
						if (field1.isChecked()) {
							return true;
						}
					}
				}
				else {
					if (field.isChecked()) {
						return true;
					}
				}
			}
		}
		return checked;
	}

	public byte[] getByteValue() {
		return byteValue;
	}



	/**
	 * 拼素域，当前域是父域，才能调用这个方法
	 * @return
	 * @throws Exception
	 */
	public byte[] packChild() throws Exception {
		// Returns null for a field without children. The output is a bitmap cut to the child count
		// rounded up to whole bytes, then each checked child in list order. A child is either an
		// optional length prefix plus its byteValue, or, for BITMAPCHILD, its own nested packChild
		// output.
		if (hasChild) {
			ByteArrayOutputStream byteOutPut = new ByteArrayOutputStream(1024);
			// Only numeric ids enter the bitmap. A checked child with a non-numeric id still has
			// its bytes written in the loop below.
			List<Integer> dataFieldList = new ArrayList<Integer>(
					child.getCheckedSize());
			for (IsoField field : child) {
				if (field.isChecked() && SimpleUtil.isNumeric(field.getId())) {
					int val = Integer.valueOf(field.getId());
					dataFieldList.add(val);
				}
			}
			BitMap bitMap = null;
			// unpackChild tests bit id minus one for each child when it reads this bitmap back.
			bitMap = new BitMap(child.size());
			
			byte[] bitMapByte = bitMap.addBits(dataFieldList);// 获取子域的位图bit
			// With 10 children this is 10/8 + 1 = 2 bytes; with 8 children it is exactly 1.
			// unpackChild reads this.length bytes as the bitmap, so a parent's length must match
			// this count.
			byte[] bitmapTmp = new byte[child.size() / 8 + (child.size() % 8 > 0 ? 1 : 0)];// 按子域个数截取位图所需的字节数
			System.arraycopy(bitMapByte, 0, bitmapTmp, 0,
					bitmapTmp.length);

			byteOutPut.write(bitmapTmp);
			for (IsoField field : child) {
				if (field.isChecked()) {
					switch (field.getIsoType()) {
					// One-byte prefix. For LLVAR_NUMERIC the length is the digit count that format
					// set, so 5 digits give a prefix of 5 followed by 3 data bytes.
					case LLVAR:
					case LLVAR_NUMERIC:
					case LLBINARY:
						byte[] lengthByte0 = new byte[1];
						// Only the exact word hex, after trimming, selects binary lengths. Any
						// other lengthType, including the default bcd, goes to EncodeUtil.bcd. The
						// single-byte cast keeps only the low 8 bits, so the length must stay at
						// most 255.
						if(field.getLengthType().trim().equals("hex")){
							lengthByte0[0] = (byte) field.getLength();
						}else{
						lengthByte0 = EncodeUtil.bcd(
								field.getLength(), 1);
						}
						byteOutPut.write(lengthByte0);
						break;
					case LLLVAR:
					case LLLVAR_NUMERIC:
					case LLLBINARY:
						byte[] lengthByte1 = new byte[2];
						if(field.getLengthType().trim().equals("hex")){
							// Two-byte hex length is written as length/256 and length%256, so 300
							// becomes 0x01 0x2C (1*256+44); the unpack side multiplies the high
							// byte by 256, so both ends must keep the same base.
							lengthByte1[0] = (byte) (field.getLength()/256);
							lengthByte1[1] = (byte) (field.getLength()%256);
						}else{
							lengthByte1 = EncodeUtil.bcd(
									field.getLength(), 2);
						}
						byteOutPut.write(lengthByte1);
						break;
					// The track length from format already includes the pad digit, so it is even
					// and halving gives the byte count. For example, 37 digits become length 38
					// and prefix 19.
					case LLTRACK:
						byte[] lengthTrack2 = new byte[1];
						if(field.getLengthType().trim().equals("hex")){
							// For track data the length is halved before it is written, so a
							// stored length of 38 is sent as 19; unpackChild doubles the prefix
							// back into the stored length.
							lengthTrack2[0] = (byte) (field.getLength()/2);
						}else{
						lengthTrack2 = EncodeUtil.bcd(
								field.getLength()/2, 1);
						}
						byteOutPut.write(lengthTrack2);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "2磁道设置包长度:"+EncodeUtil.hex(lengthTrack2)+"\n");
						LogUtil.si(getClass(), LogUtil.LOG_8583, "Length of the track2 setting:"+EncodeUtil.hex(lengthTrack2)+"\n");
						break;
					case LLLTRACK:
						byte[] lengthByte2 = new byte[2];
						if(field.getLengthType().trim().equals("hex")){
							// The halved length is split with the same /256 and %256 base that the
							// other two-byte hex lengths use.
							lengthByte2[0] = (byte) (field.getLength()/2/256);
							lengthByte2[1] = (byte) (field.getLength()/2%256);
						}else{
							lengthByte2 = EncodeUtil.bcd(
									field.getLength()/2, 2);
						}
						byteOutPut.write(lengthByte2);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "3磁道打包设置包长度:"+EncodeUtil.hex(lengthByte2)+"\n");
						LogUtil.si(getClass(), LogUtil.LOG_8583, "Package length of track3 package:"+EncodeUtil.hex(lengthByte2)+"\n");
						break;
					// A nested parent writes its own bitmap and children in place of a prefix.
					// Exceptions from it are printed and not rethrown, so the outer packing goes
					// on without that part.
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
					LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId() + ":" + 
							EncodeUtil.hex(field.getByteValue()));
					// BITMAPCHILD data was already written in the switch, so only leaf fields
					// append byteValue here. Prefix and data go out back to back, in the order
					// unpackChild reads them.
					if(field.getIsoType() != IsoType.BITMAPCHILD){
						byteOutPut.write(field.getByteValue());
					}
				}else {
					LogUtil.si(getClass(), LogUtil.LOG_8583, "不是需要打包的key:"
							+field.getId() + "\n");
					LogUtil.si(getClass(), LogUtil.LOG_8583, "Not the key that needs to be packaged:"
							+field.getId() + "\n");
				}
			}
			return byteOutPut.toByteArray();
		} else {
			return null;
		}
	}

	/**
	 * packageValue中从offset开始的数据，将子域的数据全部拆包处理，包括常规域拆包
	 * 前提：bts中的数据必须是当前域存在
	 * @param bts
	 * @param offset
	 * @return
	 * @throws Exception
	 */
	public int unpackChild(byte[] bts, int offset) throws Exception {
		LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>");
		// position counts the bytes used from offset and is the return value, which lets an outer
		// call step past a nested parent.
		int position = 0;
		if (hasChild) {
			LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>haschild");
			// The bitmap width comes from this field's own length, which must equal the byte count
			// packChild writes for the same children.
			checkBounds(bts, offset, this.length);
			byte[] bitmap = new byte[length];// 获取子域的位图bit
			System.arraycopy(bts, offset, bitmap, 0, this.length);
			LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>bitmap  " + BCDHelper.bcdToString(bitmap, 0, length));
			BitMap bitMap = new BitMap(bitmap);
			position += this.length;
			LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>position " + position);
			// Children are visited in list order, and each one uses bytes only when its bit is
			// set. The list order must therefore match the sender's field order.
			for (IsoField field : child) {
				// A non-numeric child id makes Integer.valueOf throw NumberFormatException.
				int index = Integer.valueOf(field.getId());
				LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>index " + index);
				if (bitMap.getBit(index - 1) == 1) {// 当前域为真，根据是否有bit来标记是否有数据
					LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>hasbit");
					byte[] val = null;
					int lengthtemp = 0;
					switch (field.getIsoType()) {
					// Fixed types read exactly the configured length, with no prefix.
					case NUMERIC:
					case CHAR:
					case BINARY:
						lengthtemp = field.getLength();
						checkBounds(bts, offset + position, lengthtemp);
						val = new byte[field.getLength()];
						LogUtil.si(getClass(), LogUtil.LOG_8583, field.getId());
						System.arraycopy(bts, offset + position, val, 0,
								lengthtemp);
						break;
					case LLVAR:
					case LLBINARY:
						checkBounds(bts, offset + position, 1);
						byte[] llvarLen = new byte[1];
						llvarLen[0] = bts[offset + position];
						LogUtil.si(getClass(), LogUtil.LOG_8583, "llvarLen:"+llvarLen[0]);
						int firstLen = 0;
						if(field.getLengthType().trim().equals("hex")){
							firstLen = llvarLen[0] & 0xFF;
						}else{
							// The prefix byte is printed as two hex digits and parsed as decimal,
							// so 0x25 reads as 25. A byte with a nibble above 9 makes valueOf
							// throw.
							firstLen = Integer.valueOf(EncodeUtil.hex(llvarLen));
						}
						
						LogUtil.si(getClass(), LogUtil.LOG_8583, "field.setLength():"+firstLen);
						field.setLength(firstLen);
						checkBounds(bts, offset + position + 1, firstLen);
						val = new byte[firstLen];
						System.arraycopy(bts, offset + position + 1, val, 0,
								firstLen);
						// Adding the prefix byte moves position past both the prefix and the data.
						lengthtemp = firstLen + 1;
						break;
					case LLLVAR:
					case LLLBINARY:
						checkBounds(bts, offset + position, 2);
						byte[] lllvarLen = new byte[2];
						lllvarLen[0] = bts[offset + position];
						lllvarLen[1] = bts[offset + position + 1];
						int first2Len = 0;
						if(field.getLengthType().trim().equals("hex")){
							// The hex form must mirror packChild, which splits with /256 and %256;
							// with base 255 here, a length of 300 sent as 0x01 0x2C would read
							// back as 299.
							first2Len = (lllvarLen[0] & 0xFF) * 256 + (lllvarLen[1] & 0xFF);
						}else{
							first2Len = Integer.valueOf(EncodeUtil.hex(lllvarLen));
						}
						field.setLength(first2Len);
						checkBounds(bts, offset + position + 2, first2Len);
						val = new byte[first2Len];
						System.arraycopy(bts, offset + position + 2, val, 0,
								first2Len);
						lengthtemp = first2Len + 2;
						break;
					case LLVAR_NUMERIC:
						checkBounds(bts, offset + position, 1);
						byte[] llvarNumLen = new byte[1];
						llvarNumLen[0] = bts[offset + position];
						int firstNumLen = 0;
						if(field.getLengthType().trim().equals("hex")){
							// The prefix counts digits, and two digits share a byte, so the byte
							// count rounds up: 5 digits give 5/2 + 5%2 = 3 bytes.
							firstNumLen = ((llvarNumLen[0] & 0xFF) / 2 + (llvarNumLen[0] & 0xFF) % 2);
						}else{
							firstNumLen = (Integer.valueOf(EncodeUtil.hex(llvarNumLen))/2 + Integer.valueOf(EncodeUtil.hex(llvarNumLen))%2);
						}
						
						// The stored length is the digit count in the form lengthType gives, so
						// setByteValue can tell whether one pad digit must be removed.
						field.setLength(field.getLengthType().trim().equals("hex") ? (llvarNumLen[0] & 0xFF) : Integer.valueOf(EncodeUtil.hex(llvarNumLen)));
						checkBounds(bts, offset + position + 1, firstNumLen);
						val = new byte[firstNumLen];
						System.arraycopy(bts, offset + position + 1, val, 0,
								firstNumLen);
						lengthtemp = 1 + firstNumLen;
						break;
					case LLLVAR_NUMERIC:
						checkBounds(bts, offset + position, 2);
						byte[] lllnumerLen = new byte[2];
						lllnumerLen[0] = bts[offset + position];
						lllnumerLen[1] = bts[offset + position + 1];
						int first3Len = 0;
						if(field.getLengthType().trim().equals("hex")){
							// The same rounding applies to a two-byte count: 0x01 0x2D is 301
							// digits, which is 150 + 1 = 151 bytes.
							int hexLen = (lllnumerLen[0] & 0xFF) * 256 + (lllnumerLen[1] & 0xFF);
							first3Len = (hexLen/2 + hexLen%2);
						}else{
							first3Len = ((Integer.valueOf(EncodeUtil.hex(lllnumerLen))/2) + (Integer.valueOf(EncodeUtil.hex(lllnumerLen)))%2);
						}
						
						field.setLength(field.getLengthType().trim().equals("hex") ? (lllnumerLen[0] & 0xFF) * 256 + (lllnumerLen[1] & 0xFF) : Integer.valueOf(EncodeUtil.hex(lllnumerLen)));
						checkBounds(bts, offset + position + 2, first3Len);
						val = new byte[first3Len];
						System.arraycopy(bts, offset + position + 2, val, 0,
								first3Len);
						lengthtemp = 2 + first3Len;
						break;
					case LLTRACK:
						checkBounds(bts, offset + position, 1);
						byte[] lltrackLen = new byte[1];
						lltrackLen[0] = bts[offset + position];
						int first4Len = 0;
						if(field.getLengthType().trim().equals("hex")){
							first4Len = lltrackLen[0] & 0xFF;
						}else{
							first4Len = (Integer.valueOf(EncodeUtil.hex(lltrackLen)));
						}
						
						// Here the prefix is already the byte count, matching packChild's halving.
						// length is stored as twice that, so prefix 19 gives length 38 and 19 data
						// bytes.
						field.setLength(first4Len * 2);
						checkBounds(bts, offset + position + 1, first4Len);
						val = new byte[first4Len];
						System.arraycopy(bts, offset + position + 1, val, 0,
								first4Len);
						lengthtemp = first4Len + 1;
						break;
					case LLLTRACK:
						checkBounds(bts, offset + position, 2);
						byte[] llltrackLen = new byte[2];
						llltrackLen[0] = bts[offset + position];
						llltrackLen[1] = bts[offset + position + 1];
						int first5Len = 0;
						if(field.getLengthType().trim().equals("hex")){
							first5Len = (llltrackLen[0] & 0xFF) * 256 + (llltrackLen[1] & 0xFF);
						}else{
							first5Len = (Integer.valueOf(EncodeUtil.hex(llltrackLen)));
						}
						
						
						// This is the same doubling as LLTRACK, over a two-byte prefix.
						field.setLength(first5Len * 2);
						checkBounds(bts, offset + position + 2, first5Len);
						val = new byte[first5Len];
						System.arraycopy(bts, offset + position + 2, val, 0,
								first5Len);
						lengthtemp = first5Len + 2;
						break;
					case BITMAPCHILD:
						try {
							// A nested child returns how many bytes it used. If it throws, the
							// exception is passed on, since the following offset cannot be known.
							lengthtemp = field.unpackChild(bts, offset + position);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
						break;
					// Any other type uses no bytes, and lengthtemp stays 0.
					default:
						break;
					}
					// setByteValue decodes the bytes into the child's value and marks it checked,
					// so a parsed child is packed again by packChild.
					if(field.getIsoType() != IsoType.BITMAPCHILD)
					{
						field.setByteValue(val);
						LogUtil.si(getClass(), LogUtil.LOG_8583, "subByte:"+BCDHelper.hex2DebugHexString(val, val.length)+"\n"+field.toString());
					}
					position += lengthtemp;
					LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>position " + position);
				}
			}
			LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>position end " + position);
			return position;
		} else {
			LogUtil.si(getClass(), LogUtil.LOG_8583, "uppackChild >>>>length end " + length);
			// A field without children reports its configured length as the bytes used, without
			// reading bts.
			return length;
		}
	}
	
	/**
	 * Subtracting start from bts.length avoids the int overflow that start + len could reach with
	 * large lengths. start may equal bts.length only when len is 0.
	 */
	private static void checkBounds(byte[] bts, int start, int len) {
		if (bts == null || len < 0 || start < 0 || start > bts.length || len > bts.length - start) {
			throw new IllegalArgumentException("Data out of range: offset " + start + ", length " + len);
		}
	}

	/**
	 * 设置byteValue，同时将value赋值
	 * @param bts
	 * @throws UnsupportedEncodingException
	 */
	public void setByteValue(byte[] bts) throws UnsupportedEncodingException {
		// Stores the array reference as given, then decodes by type. Types with no case set
		// checked back to false, so such a field is not packed.
		this.byteValue = bts;
		checked = true;
		switch (getIsoType()) {
		case BINARY:
		case LLBINARY:
		case LLLBINARY:
			value = EncodeUtil.binary(bts);
			break;
		case CHAR:
		case LLVAR:
		case LLLVAR:
			// CHAR and the variable text types decode as GBK, the same charset that setValue and
			// format use, so byte lengths agree in both directions.
			value = new String(bts,"GBK");
			break;
		case NUMERIC:
		case LLTRACK:
		case LLLTRACK:
			value = EncodeUtil.hex(bts);
			break;
		case LLVAR_NUMERIC:
		case LLLVAR_NUMERIC:
			value = EncodeUtil.hex(bts);
			// When the hex string has one digit more than the stored digit count, the pad digit is
			// dropped from the side align names. For length 5 and bytes 0x12 0x34 0x50 the hex is
			// 123450, and left align keeps 12345.
			if(value.length() == (length + 1)){
				if(align.equals("left")){
					value = value.substring(0, value.length() -1 );
				}else{
					value = value.substring(1, value.length());
				}
			}
			break;
		default:
			checked = false;
			break;
		}
	}
	
	/**
	 * 设置值，同时将byteValue赋值
	 * @param value
	 * @throws UnsupportedEncodingException
	 */
	public void setValue(String value) throws UnsupportedEncodingException{
		// checked is set before format runs, so a value that format rejects with an exception
		// still leaves the field marked set and the new value stored. format works on this.value,
		// which is why it is assigned first.
		checked = true;
		this.value = value;
		LogUtil.si(getClass(), LogUtil.LOG_8583, "before format id = "+this.id+" value = "+value+" length = "+length);
		format(this.value,this.length);
		LogUtil.si(getClass(), LogUtil.LOG_8583, "after format id = "+this.id+" value = "+value+" length = "+length);
		if (this.value != null) {
			switch (getIsoType()) {
			case BINARY:
			case LLBINARY:
			case LLLBINARY:
				byteValue = EncodeUtil.binary(this.value);
				break;
			case CHAR:
			case LLVAR:
			case LLLVAR:
				byteValue = this.value.getBytes("GBK");
				break;
			case NUMERIC:
			case LLVAR_NUMERIC:
			case LLLVAR_NUMERIC:
			case LLTRACK:
			case LLLTRACK:
				// format has already made variable digit counts even and padded fixed NUMERIC to
				// length*2 digits before this conversion.
				byteValue = BCDASCII.fromASCIIToBCD(this.value, 0, this.value.length(), true);
				break;
			default:
				checked = false;
				break;
			}
		}
		LogUtil.si(getClass(), LogUtil.LOG_8583, "id = "+id + " value = " + EncodeUtil.hex(byteValue));
	}
	
	/**
	 * 根据不同的类型对域的值进行格式化，如果不符合规范，定长，将抛出异常
	 * @param value
	 * @param length
	 */
	public void format(String value,int length) throws UnsupportedEncodingException{
		// format reads this.value rather than its value argument. The length argument is used by
		// BINARY, CHAR and NUMERIC. this.length is rewritten for every handled type except BINARY
		// and NUMERIC, and BITMAPCHILD or any unlisted type reaches default and throws.
		if(isoType == null){
			isoType = IsoType.valueOf(type);
		}
		switch (isoType) {
		case BINARY:
			LogUtil.si(getClass(), LogUtil.LOG_8583, "format ------- binary");
			LogUtil.si(getClass(), LogUtil.LOG_8583, "this.value.length() = " + this.value.length());
			int len = this.value.length();
			// value is a bit string and length counts bytes, so 2 bytes need 16 characters. A
			// 12-character value gets 4 pad characters, on the right when align is left, and a
			// 20-character value is cut to its first 16.
			if(len < 8*this.length){
				if(align.equals("left")){
					this.value = EncodeUtil.addBlankRight(this.value, (8*length) - len, this.supplementaryCharacter);
				}else{
					this.value = EncodeUtil.addBlankLeft(this.value, (8*length) - len, this.supplementaryCharacter);
				}
			} else if (len > 8 * this.length) {
				this.value = this.value.substring(0, this.length * 8);
			}
			break;
		case CHAR:
			//CHAR型数据，超长截断，不足按对齐方式用空格补足
			while(this.value.getBytes("GBK").length>length){
				this.value = this.value.substring(0, this.value.length()-1);
			}
			if(this.value.getBytes("GBK").length < length){
				if(align.equals("right")){
					this.value = EncodeUtil.addBlankLeft(this.value, this.length-this.value.getBytes("GBK").length, " ");
				}else{
					this.value = EncodeUtil.addBlankRight(this.value, this.length-this.value.getBytes("GBK").length, " ");
				}
			}
			// length now holds the GBK byte count, which equals the argument after padding.
			this.length = this.value.getBytes("GBK").length;
			break;
		case NUMERIC:
			//NUMERIC型数据，超长抛出异常，不足按对齐方式用补位字符补足到length*2位
			if(this.value.length() > length*2){
				throw new IllegalArgumentException("Data fields "+id+"outlength，A value of:"+this.value+"，the convention length is"+length);
			}
			if(align.equals("left")){
				this.value = EncodeUtil.addBlankRight(this.value,length*2 - this.value.length(), this.supplementaryCharacter);
			}else{
				this.value = EncodeUtil.addBlankLeft(this.value,length*2 - this.value.length(), this.supplementaryCharacter);
			}
			break;
		case LLVAR:
		case LLLVAR:
			//LLVAR、LLLVAR类型
			this.length = this.value.getBytes("GBK").length;
			break;
		case LLVAR_NUMERIC:
		case LLLVAR_NUMERIC:
			//LLVAR_NUMERIC、LLLVAR_NUMERIC类型
			this.length = this.value.length();
			if(this.value.length() % 2 == 1){
				if(align.equals("left")){
					this.value = EncodeUtil.addBlankRight(this.value,1,this.supplementaryCharacter);
				}else{
					this.value = EncodeUtil.addBlankLeft(this.value,1,this.supplementaryCharacter);
				}
				
			}
			break;
		case LLBINARY:
		case LLLBINARY:
			// length is the whole bytes after padding, so a 12-bit value is padded to 16 bits
			// and gives length 2.
			this.length = (this.value.length() + 7)/8;
			LogUtil.si(getClass(), LogUtil.LOG_8583, "format ------- lllbinary");
			LogUtil.si(getClass(), LogUtil.LOG_8583, "this.value.length() = " + this.value.length());
			LogUtil.si(getClass(), LogUtil.LOG_8583, "this.length = " + this.length);
			if(this.value.length() % 8 != 0){
				if(align.equals("left")){
					this.value = EncodeUtil.addBlankRight(this.value, 8 - this.value.length()%8, this.supplementaryCharacter);
				}else{
					this.value = EncodeUtil.addBlankLeft(this.value, 8 - this.value.length()%8, this.supplementaryCharacter);
				}
			}
			break;
		case LLTRACK:
		case LLLTRACK:
			// For track types length is the digit count with the pad digit; packChild halves it to get
			// the prefix.
			this.length = this.value.length() + this.value.length() % 2;
			if(this.value.length() % 2 == 1){
				if(align.equals("left")){
					this.value = EncodeUtil.addBlankRight(this.value, 1, this.supplementaryCharacter);
				}else{
					this.value = EncodeUtil.addBlankLeft(this.value, 1, this.supplementaryCharacter);
				}
			}
			break;
		default:
			throw new IllegalArgumentException("Parameter types that are not supported："+isoType);
		}
	}

	/**
	 * 打印类中的属性值
	 */
	@Override
	public String toString() {
		return "IsoField [id=" + id + ", type=" + type + ", length=" + length
				+ ", align=" + align + ", lengthType=" + lengthType + ", fill=" + fill
				+ ", value=" + value + ", byteValue=" + Arrays.toString(byteValue)
				+ ", isoType=" + isoType + ", child=" + child + ", hasChild="
				+ hasChild + ", checked=" + checked +",supplementaryCharacter=" +supplementaryCharacter+ "]";
	}

	/**
	 * 确定是不是数据域,是数字时候为真
	 * 判断id的取值返回结果
	 * @return
	 */
	public boolean isAppData() {
		// Decides by id alone; the same numeric test picks which children go into packChild's
		// bitmap.
		return SimpleUtil.isNumeric(this.id);
	}
	
	/**
	 * 返回对齐方式
	 * @return
	 */
	public String getAlign() {
		return align;
	}
	
	/**
	 * 设置对齐方式，left/right
	 */
	public void setAlign(String align) {
		this.align = align;
	}
	
	/**
	 * 获取变长域长度的打包方式
	 * @return
	 */
	public String getLengthType() {
		return lengthType;
	}
	
	/**
	 * 设置变长域长度的编码方式
	 * @param lengthType
	 */
	public void setLengthType(String lengthType) {
		this.lengthType = lengthType;
	}
	
	/**
	 * 增加子域
	 * @param child
	 */
	public void addChild(IsoField child){
		// Any added child makes hasChild true, which switches isChecked, packChild and unpackChild
		// to their parent paths. No shown method sets it back to false.
		if(this.child == null){
			this.child = new IsoPackageChild();
		}
		
		this.child.add(child);
		hasChild = true;
	}
	
	/**
	 * 获取子域
	 * @return
	 */
	public IsoPackageChild getChild(){
		return child;
	}
	
	/**
	 * 判断是否一个父域
	 * @return
	 */
	public boolean ifHasChild(){
		return hasChild;
	}

	/**
	 * Resets this field and recurses through all its descendants. Variable children get length 0
	 * because format or unpackChild recompute it, while fixed children keep their configured
	 * length. This field's own length is left unchanged.
	 */
	public void clear(){
			value = null;
			byteValue = null;
			checked = false;
			if(child != null){
				for (IsoField field : child) {//清空所有子域
					field.clear();
					switch (field.getIsoType()) {//清空变长域的长度属性
					case BITMAPCHILD:
						break;
					case LLVAR:
					case LLLVAR:
					case LLVAR_NUMERIC:
					case LLLVAR_NUMERIC:
					case LLBINARY:
					case LLLBINARY:
					case LLTRACK:
					case LLLTRACK:
						field.setLength(0);
						break;
					default:
						break;
					}
				}
			}
	}
}
