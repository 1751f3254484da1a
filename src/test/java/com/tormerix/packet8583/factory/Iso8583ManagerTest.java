/*
 * Packs ISO 8583 messages and unpacks them again, once through Iso8583Manager with the app's field
 * layout and twice through IsoMsgFactory with the small layouts layout() builds. The checks cover
 * padding of numeric fields, BCD track data, binary and nested fields, two-byte length prefixes
 * past 255, and the byte ranges taken as MAC input.
 */
package com.tormerix.packet8583.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.utils.EncodeUtil;

@RunWith(RobolectricTestRunner.class)
public class Iso8583ManagerTest {

	@Test
	public void packedMessageUnpacksToTheSameFields() throws Exception {
		Iso8583Manager sender = new Iso8583Manager(RuntimeEnvironment.getApplication());
		// The 10 hex digits of the tpdu pack into 5 bytes ahead of the message type.
		sender.setBit("tpdu", "6000030000");
		sender.setBit("msgid", "0200");
		sender.setBit(2, "6222021234567890123");
		// Field 4 is padded to 12 digits, so "100" unpacks as "000000000100".
		sender.setBit(4, "100");
		sender.setBit(35, "6222021234567890=25122011234567890123");
		sender.setBit(41, "12345678");
		byte[] pinBlock = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
		sender.setBinaryBit(52, pinBlock);
		// 150 bytes holding 0 to 149, so any lost or reordered byte shows in the compare.
		byte[] icc = new byte[150];
		for (int i = 0; i < icc.length; i++) {
			icc[i] = (byte) i;
		}
		sender.setBinaryBit(55, icc);
		// Subfields 1 and 2 of field 62; subfield 3 is never set and reads back as null.
		sender.setChildBit(62, 1, "0001");
		sender.setChildBit(62, 2, "hello");
		byte[] mac = {1, 2, 3, 4, 5, 6, 7, 8};
		sender.setBinaryBit(64, mac);
		byte[] packed = sender.pack();

		Iso8583Manager receiver = new Iso8583Manager(RuntimeEnvironment.getApplication());
		receiver.unpack(packed);
		assertEquals("6000030000", receiver.getBit("tpdu"));
		assertEquals("0200", receiver.getBit("msgid"));
		assertEquals("6222021234567890123", receiver.getBit(2));
		assertEquals("000000000100", receiver.getBit(4));
		// 37 track digits go as 19 bytes, the pad digit first and '=' as D
		assertEquals("06222021234567890D25122011234567890123", receiver.getBit(35));
		assertEquals("12345678", receiver.getBit(41));
		assertArrayEquals(pinBlock, receiver.getBitBytes(52));
		assertArrayEquals(icc, receiver.getBitBytes(55));
		assertEquals("0001", receiver.getChildBit(62, 1));
		assertEquals("hello", receiver.getChildBit(62, 2));
		assertNull(receiver.getChildBit(62, 3));
		assertArrayEquals(mac, receiver.getBitBytes(64));
		// unpacked, the message packs again to the same bytes
		assertArrayEquals(packed, receiver.pack());

		// MAC input: message type up to field 62, without the 5-byte TPDU and the 8-byte field 64
		assertArrayEquals(Arrays.copyOfRange(packed, 5, packed.length - 8), sender.getMacData("msgid", "62"));
	}

	@Test
	public void hexLengthFieldsOf128BytesOrMoreUnpack() throws Exception {
		for (int size : new int[] {200, 300}) {
			// A new layout for each size, so values from the previous round are not carried over.
			IsoPackage layout = layout("hex");
			// one length byte holds at most 255
			char[] text = new char[200];
			Arrays.fill(text, 'A');
			layout.getIsoField("38").setValue(new String(text));
			// 200 fits one length byte and 300 does not: the prefix packs 300 as 01 2C and 200 as
			// 00 C8.
			byte[] icc = new byte[size];
			for (int i = 0; i < size; i++) {
				icc[i] = (byte) i;
			}
			layout.getIsoField("55").setValue(EncodeUtil.binary(icc));
			byte[] packed = IsoMsgFactory.getInstance().pack(layout);
			// after the bitmap and field 38, field 55's two length bytes count in base 256
			assertArrayEquals(new byte[] {(byte) (size >> 8), (byte) size}, Arrays.copyOfRange(packed, 209, 211));

			IsoPackage received = layout("hex");
			IsoMsgFactory.getInstance().unpack(packed, received);
			assertEquals(new String(text), received.getIsoField("38").getValue());
			assertArrayEquals(icc, received.getIsoField("55").getByteValue());
		}
	}

	@Test
	public void macDataOfAsciiLengthFieldsMatchesTheMessage() throws Exception {
		IsoPackage layout = layout("ascii");
		// With ascii prefixes, pack(layout, "38", "55") returns the bytes of fields 38 through 55,
		// which must equal the whole message after the bitmap.
		layout.getIsoField("38").setValue("ABCDEF");
		layout.getIsoField("55").setValue(EncodeUtil.binary(new byte[] {1, 2, 3}));
		byte[] packed = IsoMsgFactory.getInstance().pack(layout);
		// after the 8-byte bitmap
		assertArrayEquals(Arrays.copyOfRange(packed, 8, packed.length), IsoMsgFactory.getInstance().pack(layout, "38", "55"));
	}

	// an app's own layout, as Xml8583Config reads it, with the given length prefixes
	private static IsoPackage layout(String lengthType) {
		IsoPackage layout = new IsoPackage();
		// Every field gets length 8 and the same length type; the BINARY bitmap of 8 bytes is what
		// the offsets 8 and 209 in the tests count from.
		String[][] fields = {{"bitmap", "BINARY"}, {"38", "LLVAR"}, {"55", "LLLBINARY"}};
		for (String[] idAndType : fields) {
			IsoField field = new IsoField();
			field.setId(idAndType[0]);
			field.setType(idAndType[1]);
			field.setLength(8);
			field.setLengthType(lengthType);
			layout.add(field);
		}
		return layout;
	}
}
