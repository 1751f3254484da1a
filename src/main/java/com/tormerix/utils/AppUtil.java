package com.tormerix.utils;

import android.os.SystemProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BER-TLV building and walking, system properties and small string helpers.
 */
public class AppUtil {

	/** True while a transaction runs (TransStart until TransEnd). */
	private static volatile boolean transBusy = false;

	/**
	 * Writes tag (1 byte up to 0xFF, else 2), BER length and len bytes of value from valueOff
	 * into out at outOff. Returns the offset after the value.
	 */
	public static int TLVAppend(short tag, byte[] value, int valueOff, byte[] out, int outOff, int len) {
		// Mask keeps a negative short such as (short) 0x9F02 as 0x9F02.
		int t = tag & 0xFFFF;
		if (t > 0xFF)
			out[outOff++] = (byte) (t >> 8);
		out[outOff++] = (byte) t;
		// BER length: up to 127 one byte, 128 to 255 as 81 xx, above as 82 hh ll; 300 gives 82 01
		// 2C.
		if (len > 0xFF) {
			out[outOff++] = (byte) 0x82;
			out[outOff++] = (byte) (len >> 8);
		} else if (len > 0x7F) {
			out[outOff++] = (byte) 0x81;
		}
		out[outOff++] = (byte) len;
		// out needs room for tag, length and len value bytes, or this throws.
		System.arraycopy(value, valueOff, out, outOff, len);
		return outOff + len;
	}

	/** {tag, value offset, value length} of the TLV at off, or null when its tag or length is cut off. */
	public static short[] TLVParse(byte[] buf, int off) {
		int[] info = TLVParse_new(buf, off);
		if (info == null)
			return null;
		// Values above 0x7FFF turn negative in a short; use TLVParse_new for 3-byte tags.
		return new short[] { (short) info[0], (short) info[1], (short) info[2] };
	}

	/** As TLVParse, with tags of up to 3 bytes (0xDF8119). */
	public static int[] TLVParse_new(byte[] buf, int off) {
		if (off >= buf.length)
			return null;
		int tag = buf[off++] & 0xFF;
		// Low five bits all set means more tag bytes follow while bit 8 of the latest is set; 9F
		// 02 gives 0x9F02.
		if ((tag & 0x1F) == 0x1F) {
			do {
				if (off >= buf.length)
					return null;
				tag = (tag << 8) | (buf[off++] & 0xFF);
			} while ((tag & 0x80) != 0);
		}
		if (off >= buf.length)
			return null;
		int len = buf[off++] & 0xFF;
		if ((len & 0x80) != 0) {
			int n = len & 0x7F;
			// Up to three length bytes; the value bytes themselves are not checked against buf.
			if (n > 3 || off + n > buf.length)
				return null;
			len = 0;
			while (n-- > 0)
				len = (len << 8) | (buf[off++] & 0xFF);
		}
		return new int[] { tag, off, len };
	}

	public static byte[] shortToByte2(short s) {
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	public static String removeTailF(String s) {
		if (s == null)
			return null;
		int n = s.length();
		// Strips trailing F padding: "6225FF" gives "6225".
		while (n > 0 && (s.charAt(n - 1) == 'F' || s.charAt(n - 1) == 'f'))
			n--;
		return s.substring(0, n);
	}

	public static String getProp(String key, String def) {
		String v = SystemProperties.get(key);
		// An unset property comes back empty and yields def.
		return v == null || v.isEmpty() ? def : v;
	}

	public static void setProp(String key, String value) {
		SystemProperties.set(key, value);
	}

	/** Amount in minor units as the 12 digits of EMV tag 9F02 ("1500" gives "000000001500"); null stays null. */
	public static String transAmtFormat2(String amountCents) {
		if (amountCents == null)
			return null;
		// Longer input is returned as is, not cut to 12 digits.
		return fillZeroLeft(amountCents, 12);
	}

	public static void TransStart() {
		// transBusy is volatile so other threads see the change at once.
		transBusy = true;
	}

	public static void TransEnd() {
		transBusy = false;
	}

	/** True when the secure processor's version (first "x.y.z" in the text) is below 3.5.6. */
	public static boolean ifSpVersionDown356(String spVersion) {
		if (spVersion == null)
			return false;
		// Only the first x.y.z counts; "V3.5.10" is above 3.5.6, as parts compare as numbers.
		Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(spVersion);
		if (!m.find())
			return false;
		int[] v = { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) };
		int[] limit = { 3, 5, 6 };
		for (int i = 0; i < 3; i++) {
			if (v[i] != limit[i])
				return v[i] < limit[i];
		}
		// Exactly 3.5.6 is not below.
		return false;
	}

	public static String fillZeroLeft(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < n; i++)
			sb.append('0');
		return sb.append(s).toString();
	}
}
