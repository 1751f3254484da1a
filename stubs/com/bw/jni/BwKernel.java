/*
 * Stand-in for the terminal's native contactless kernel, not the real thing. It keeps what the
 * Initial* calls hand it and runs a transaction on the card described in
 * com.pos.sdk.card.PresentedCard, calling the Java side back through KernelApp on the caller's
 * thread.
 */
package com.bw.jni;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.CapkKernel;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.card.PresentedCard;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BwKernel {
	/** Callback commands. */
	private static final int CMD_RANDOM = 0xD1, CMD_FINAL_REPORT = 0xD4, CMD_KERNEL_TYPE = 0xE3;
	/** Kernel types (DF0F) by the application's RID. */
	private static final String[][] KERNELS = {
			{"A000000333", "1"}, {"A000000003", "2"}, {"A000000004", "3"}, {"A000000005", "3"},
			{"A000000152", "4"}, {"A000000324", "4"}, {"A000000025", "5"}, {"A000000065", "6"},
			{"A000000658", "7"}, {"A000000524", "8"}};
	/** User interface messages (9F73[0]) and outcome statuses (9F72[0]). */
	private static final byte MSG_APPROVED = 0x03, MSG_DECLINED = 0x07, MSG_AUTHORISING = 0x1B, MSG_TRY_ANOTHER = 0x1C;
	private static final byte STATUS_APPROVED = 0x10, STATUS_DECLINED = 0x20, STATUS_ONLINE = 0x30, STATUS_END = 0x40;

	private static final Map<String, byte[]> params = new HashMap<String, byte[]>();
	private static final List<AidKernel> aids = new ArrayList<AidKernel>();
	private static final List<CapkKernel> capks = new ArrayList<CapkKernel>();

	private static synchronized int keep(String name, int len, byte[] buf) {
		params.put(name, Arrays.copyOf(buf, len));
		return 0;
	}

	public static int InitialEntryPoint(int len, byte[] buf) {
		return keep("EntryPoint", len, buf);
	}

	public static int InitialTerminalInfo(int len, byte[] buf) {
		return keep("TerminalInfo", len, buf);
	}

	public static int InitialKernelConfig(int len, byte[] buf) {
		return keep("KernelConfig", len, buf);
	}

	public static int InitialQpbocParameter(int len, byte[] buf) {
		return keep("Qpboc", len, buf);
	}

	public static int InitialQvsdcParameter(int len, byte[] buf) {
		return keep("Qvsdc", len, buf);
	}

	public static int InitialAmexParameter(int len, byte[] buf) {
		return keep("Amex", len, buf);
	}

	public static int InitialMastrtParameter(int len, byte[] buf) {
		return keep("Mastercard", len, buf);
	}

	public static int InitialMirParameter(int len, byte[] buf) {
		return keep("Mir", len, buf);
	}

	public static int InitialDiscoverParameter(int len, byte[] buf) {
		return keep("Discover", len, buf);
	}

	public static int InitialDiscoverNewParameter(int len, byte[] buf) {
		return keep("DiscoverNew", len, buf);
	}

	public static int InitialRuPayParameter(int len, byte[] buf) {
		return keep("RuPay", len, buf);
	}

	public static int InitialPureParameter(int len, byte[] buf) {
		return keep("Pure", len, buf);
	}

	public static int InitialJcbParameter(int len, byte[] buf) {
		return keep("Jcb", len, buf);
	}

	public static int InitialExceptionFiles(int len, byte[] buf) {
		return keep("ExceptionFiles", len, buf);
	}

	public static int InitialIssuerPublicRevocation(int len, byte[] buf) {
		return keep("IssuerPublicRevocation", len, buf);
	}

	public static synchronized int InitialAidList(List<AidKernel> list) {
		aids.clear();
		aids.addAll(list);
		return 0;
	}

	public static synchronized int InitialCapkList(List<CapkKernel> list) {
		capks.clear();
		capks.addAll(list);
		return 0;
	}

	public static synchronized int ClearAidFun() {
		aids.clear();
		return 0;
	}

	public static synchronized int ClearCapkFun() {
		capks.clear();
		return 0;
	}

	/** Version of the kernel of the given type (1..8). */
	public static String GetKernelVersion(int type) {
		return type >= 1 && type <= KERNELS.length ? "1.0" : null;
	}

	/**
	 * Runs one transaction and returns when it is over: the kernel type of the card's application
	 * among the loaded AIDs, the unpredictable number, then the outcome report with the data
	 * record (the card's data and the transaction's own values from buf). out is not written.
	 */
	public static int StartKernel(int len, byte[] buf, byte[] out) {
		Map<Integer, byte[]> record = new LinkedHashMap<Integer, byte[]>();
		for (BerTlv tlv : new BerTlvParser().parse(buf, 0, len).getList()) {
			int tag = PresentedCard.tagOf(tlv);
			if (tag == 0x9C || tag == 0x9A || tag == 0x9F21) {
				record.put(tag, tlv.getBytesValue());
			} else if (tag == 0x9F02 || tag == 0x9F03) {
				String amount = tlv.getTextValue();
				record.put(tag, HexUtil.parseHex(String.format("%012d", amount.isEmpty() ? 0 : Long.parseLong(amount))));
			}
		}
		String type = PresentedCard.is(PresentedCard.RF) ? kernelType() : null;
		if (type == null) {
			report(MSG_TRY_ANOTHER, STATUS_END, record);
			return 0;
		}
		callback(CMD_KERNEL_TYPE, PresentedCard.tlv(0xDF0F, new byte[]{Byte.parseByte(type)}));
		String random = callback(CMD_RANDOM, PresentedCard.tlv(0xDF03, new byte[]{4}));
		record.put(0x9F37, HexUtil.parseHex(random));
		record.put(0x95, new byte[5]);
		Map<Integer, byte[]> card = PresentedCard.tags();
		record.putAll(card);
		byte[] cid = card.get(0x9F27);
		int kind = cid == null ? 0 : cid[0] & 0xC0;
		if (kind == 0x40) {
			report(MSG_APPROVED, STATUS_APPROVED, record);
		} else if (kind == 0x80) {
			report(MSG_AUTHORISING, STATUS_ONLINE, record);
		} else {
			report(MSG_DECLINED, STATUS_DECLINED, record);
		}
		return 0;
	}

	/** DF0F of the first of the card's applications whose AID is loaded, null when none is. */
	private static synchronized String kernelType() {
		for (byte[][] app : PresentedCard.applications()) {
			for (AidKernel aid : aids) {
				boolean match = aid.getM_MatchFlag() ? Arrays.equals(app[0], aid.getM_pAID()) : PresentedCard.startsWith(app[0], aid.getM_pAID());
				if (match) {
					String rid = HexUtil.toHexString(app[0], 0, Math.min(5, app[0].length));
					for (String[] kernel : KERNELS) {
						if (kernel[0].equals(rid)) {
							return kernel[1];
						}
					}
				}
			}
		}
		return null;
	}

	/** D4: outcome parameter set 9F72, user interface request 9F73, data record 9F71. */
	private static void report(byte message, byte status, Map<Integer, byte[]> record) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : record.entrySet()) {
			byte[] tlv = PresentedCard.tlv(e.getKey(), e.getValue());
			data.write(tlv, 0, tlv.length);
		}
		byte[] outcome = new byte[8];
		outcome[0] = status;
		byte[] ui = new byte[22];
		ui[0] = message;
		callback(CMD_FINAL_REPORT, PresentedCard.tlv(0x9F72, outcome), PresentedCard.tlv(0x9F73, ui),
				PresentedCard.tlv(0x9F71, data.toByteArray()));
	}

	private static String callback(int cmd, byte[]... tlvs) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] tlv : tlvs) {
			data.write(tlv, 0, tlv.length);
		}
		byte[] bytes = data.toByteArray();
		return KernelApp.getKernelApp().callbackProcessEntryPoint(cmd, bytes, bytes.length);
	}
}
