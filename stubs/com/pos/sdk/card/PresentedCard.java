/*
 * Stand-in for the terminal's own device SDK (card readers), not the real thing: the card held in
 * front of the readers, read from system properties each time a reader looks.
 *   pos.card        mag | ic | rf | m1 (unset: no card)
 *   pos.card.tracks magnetic tracks "track1|track2|track3" (an empty part: track absent)
 *   pos.card.tlv    hex BER-TLV of the chip's data; each level holding a 4F is one application
 *   pos.card.uid    hex serial number of a contactless or M1 card
 *   pos.card.pin    the chip's offline PIN (digits); unset: the chip holds none
 *   pos.card.log    the chip's transaction log: hex records laid out by its log format (9F4F),
 *                   separated by "|", newest first
 */
package com.pos.sdk.card;

import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.utils.PosByteArray;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PresentedCard {
	public static final String MAG = "mag", IC = "ic", RF = "rf", M1 = "m1";
	private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();

	private PresentedCard() {
	}

	public static boolean is(String kind) {
		return kind.equals(System.getProperty("pos.card"));
	}

	/** ASCII data of track n (1..3), null when the card has none. */
	public static byte[] track(int n) {
		String tracks = System.getProperty("pos.card.tracks");
		if (tracks == null) {
			return null;
		}
		String[] parts = tracks.split("\\|", -1);
		return (n < 1 || n > parts.length || parts[n - 1].isEmpty()) ? null : parts[n - 1].getBytes();
	}

	public static byte[] uid() {
		String uid = System.getProperty("pos.card.uid");
		return uid == null ? null : HexUtil.parseHex(uid);
	}

	/** The chip's primitive data objects by tag, templates opened; the first occurrence counts. */
	public static Map<Integer, byte[]> tags() {
		Map<Integer, byte[]> map = new LinkedHashMap<Integer, byte[]>();
		flatten(parse(), map);
		return map;
	}

	/** The chip's applications in order, each {AID, label or null}. */
	public static List<byte[][]> applications() {
		List<byte[][]> apps = new ArrayList<byte[][]>();
		collectApps(parse(), apps);
		return apps;
	}

	/**
	 * Answers a command APDU as the chip does: SELECT of the PPSE or of one of its applications,
	 * GET DATA of a data object and VERIFY of a plaintext PIN block. 0 = exchanged (the result is
	 * in sw).
	 */
	public static int transmit(byte[] apdu, PosByteArray rsp, PosByteArray sw) {
		byte[] data = new byte[0];
		int status = 0x6D00;
		if (apdu.length >= 4 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
			byte[] name = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xFF))) : new byte[0];
			status = 0x6A82;
			if (Arrays.equals(name, PPSE)) {
				ByteArrayOutputStream dir = new ByteArrayOutputStream();
				int priority = 1;
				for (byte[][] app : applications()) {
					write(dir, tlv(0x61, tlv(0x4F, app[0]), app[1] == null ? new byte[0] : tlv(0x50, app[1]), tlv(0x87, new byte[]{(byte) priority++})));
				}
				if (dir.size() > 0) {
					data = tlv(0x6F, tlv(0x84, name), tlv(0xA5, tlv(0xBF0C, dir.toByteArray())));
					status = 0x9000;
				}
			} else {
				for (byte[][] app : applications()) {
					if (name.length > 0 && startsWith(app[0], name)) {
						byte[] pdol = tags().get(0x9F38);
						data = tlv(0x6F, tlv(0x84, app[0]), tlv(0xA5, app[1] == null ? new byte[0] : tlv(0x50, app[1]), pdol == null ? new byte[0] : tlv(0x9F38, pdol)));
						status = 0x9000;
						break;
					}
				}
			}
		} else if (apdu.length >= 4 && apdu[0] == (byte) 0x80 && apdu[1] == (byte) 0xCA) {
			byte[] value = tags().get(((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF));
			status = 0x6A88;
			if (value != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(apdu[2]);
				out.write(apdu[3]);
				write(out, length(value.length));
				write(out, value);
				data = out.toByteArray();
				status = 0x9000;
			}
		} else if (apdu.length >= 4 && apdu[0] == (byte) 0x80 && apdu[1] == (byte) 0xA8) {
			// GET PROCESSING OPTIONS: the chip's data in one response template (77)
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			for (Map.Entry<Integer, byte[]> e : tags().entrySet()) {
				write(record, tlv(e.getKey(), e.getValue()));
			}
			data = tlv(0x77, record.toByteArray());
			status = 0x9000;
		} else if (apdu.length >= 13 && apdu[0] == 0x00 && apdu[1] == 0x20 && apdu[3] == (byte) 0x80) {
			status = verify(Arrays.copyOfRange(apdu, 5, 13));
		}
		rsp.buffer = data;
		rsp.len = data.length;
		sw.buffer = new byte[]{(byte) (status >> 8), (byte) status};
		sw.len = 2;
		return 0;
	}

	/** Record n (1 = newest) of the chip's transaction log, null when there is none. */
	public static byte[] logRecord(int n) {
		String log = System.getProperty("pos.card.log");
		if (log == null || log.isEmpty()) {
			return null;
		}
		String[] records = log.split("\\|");
		return n < 1 || n > records.length ? null : HexUtil.parseHex(records[n - 1]);
	}

	/**
	 * VERIFY of an ISO 9564 format 2 block (2L, PIN digits, F padding): 9000 when it holds the
	 * chip's PIN, 63Cx with the tries left (from 9F17) when not, 6984 when the chip has no PIN.
	 */
	private static int verify(byte[] block) {
		String pin = System.getProperty("pos.card.pin");
		if (pin == null) {
			return 0x6984;
		}
		String typed = HexUtil.toHexString(block).substring(2, 2 + (block[0] & 0x0F));
		if (typed.equals(pin)) {
			return 0x9000;
		}
		byte[] tries = tags().get(0x9F17);
		return 0x63C0 | Math.max(0, (tries == null ? 3 : tries[0] & 0x0F) - 1);
	}

	public static boolean startsWith(byte[] value, byte[] prefix) {
		return value.length >= prefix.length && Arrays.equals(Arrays.copyOf(value, prefix.length), prefix);
	}

	/** BER-TLV of a 1 to 3 byte tag over the given parts. */
	public static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			write(value, part);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (tag > 0xFFFF) {
			out.write(tag >> 16);
		}
		if (tag > 0xFF) {
			out.write(tag >> 8);
		}
		out.write(tag);
		write(out, length(value.size()));
		write(out, value.toByteArray());
		return out.toByteArray();
	}

	/** The {tag, length} entries of a data object list (a DOL such as 9F38, or the log format 9F4F). */
	public static List<int[]> dol(byte[] dol) {
		List<int[]> entries = new ArrayList<int[]>();
		for (int i = 0; i < dol.length; ) {
			int tag = dol[i] & 0xFF;
			if ((dol[i++] & 0x1F) == 0x1F) {
				do {
					tag = (tag << 8) | (dol[i] & 0xFF);
				} while ((dol[i++] & 0x80) != 0);
			}
			entries.add(new int[]{tag, dol[i++] & 0xFF});
		}
		return entries;
	}

	public static int tagOf(BerTlv tlv) {
		int tag = 0;
		for (byte b : tlv.getTag().bytes) {
			tag = (tag << 8) | (b & 0xFF);
		}
		return tag;
	}

	private static byte[] length(int len) {
		if (len < 0x80) {
			return new byte[]{(byte) len};
		}
		return len <= 0xFF ? new byte[]{(byte) 0x81, (byte) len} : new byte[]{(byte) 0x82, (byte) (len >> 8), (byte) len};
	}

	private static void write(ByteArrayOutputStream out, byte[] data) {
		out.write(data, 0, data.length);
	}

	private static List<BerTlv> parse() {
		String tlv = System.getProperty("pos.card.tlv");
		if (tlv == null || tlv.isEmpty()) {
			return new ArrayList<BerTlv>();
		}
		return new BerTlvParser().parse(HexUtil.parseHex(tlv)).getList();
	}

	private static void flatten(List<BerTlv> list, Map<Integer, byte[]> map) {
		for (BerTlv tlv : list) {
			if (tlv.isConstructed()) {
				flatten(tlv.getValues(), map);
			} else if (!map.containsKey(tagOf(tlv))) {
				map.put(tagOf(tlv), tlv.getBytesValue());
			}
		}
	}

	private static void collectApps(List<BerTlv> list, List<byte[][]> apps) {
		byte[] aid = null, label = null;
		for (BerTlv tlv : list) {
			if (tlv.isPrimitive() && tagOf(tlv) == 0x4F) {
				aid = tlv.getBytesValue();
			} else if (tlv.isPrimitive() && tagOf(tlv) == 0x50) {
				label = tlv.getBytesValue();
			}
		}
		if (aid != null) {
			apps.add(new byte[][]{aid, label});
		}
		for (BerTlv tlv : list) {
			if (tlv.isConstructed()) {
				collectApps(tlv.getValues(), apps);
			}
		}
	}
}
