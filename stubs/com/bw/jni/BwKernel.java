/*
 * Stand-in for the terminal's native contactless kernel, not the real thing. It keeps what the
 * Initial* calls hand it and runs a transaction with the card in the contactless field, sending
 * its commands through the Java side and calling the Java side back through KernelApp on the
 * caller's thread.
 */
package com.bw.jni;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.CapkKernel;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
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
	private static final int CMD_RANDOM = 0xD1, CMD_UI = 0xD3, CMD_FINAL_REPORT = 0xD4, CMD_ONLINE = 0xD5,
			CMD_SECOND_TAP = 0xD7, CMD_APDU = 0xE2, CMD_KERNEL_TYPE = 0xE3, CMD_BEFORE_GAC = 0xE6,
			CMD_BEFORE_GPO = 0xE7, CMD_AFTER_READ = 0xE8;
	/** Kernel types (DF0F) by the application's RID. */
	private static final String[][] KERNELS = {
			{"A000000333", "1"}, {"A000000003", "2"}, {"A000000004", "3"}, {"A000000005", "3"},
			{"A000000152", "4"}, {"A000000324", "4"}, {"A000000025", "5"}, {"A000000065", "6"},
			{"A000000658", "7"}, {"A000000524", "8"}};
	/** User interface messages (9F73[0]) and outcome statuses (9F72[0]). */
	private static final byte MSG_APPROVED = 0x03, MSG_DECLINED = 0x07, MSG_CARD_READ = 0x17, MSG_APPROVED_SIGN = 0x1A,
			MSG_AUTHORISING = 0x1B, MSG_TRY_ANOTHER = 0x1C;
	private static final byte STATUS_APPROVED = 0x10, STATUS_DECLINED = 0x20, STATUS_ONLINE = 0x30, STATUS_END = 0x40;
	/** Card read statuses of the D3 message (DF01[1]). */
	private static final byte READ_OK = 0x00, FDDA_OK = 0x01, FDDA_FAILED = 0x03;
	/** Cardholder verification methods (9F72[3]). */
	private static final byte CVM_NONE = 0x00, CVM_SIGNATURE = 0x10, CVM_ONLINE_PIN = 0x20, CVM_NA = (byte) 0xF0;
	private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();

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
		return type >= 1 && type <= 8 ? "1.0" : null;
	}

	/**
	 * Runs one transaction and returns when it is over: selects the card's application among the
	 * loaded AIDs (PPSE), reports its kernel type, reads the card (SELECT, GPO) around the step
	 * callbacks, decides offline approval (with the CA key of the card's 8F loaded), decline or
	 * online from the card's CID, asks the app for the host's answer when online, delivers issuer
	 * scripts on a second tap, and last reports the outcome with the data record. out is not written.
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
		record.put(0x95, new byte[5]);
		byte[] info = param("TerminalInfo"), config = param("KernelConfig");
		putText(record, 0x9F1A, find(info, 0x9F02));
		putText(record, 0x5F2A, find(info, 0x9F07));
		putValue(record, 0x9F35, find(config, 0x9F04));
		putValue(record, 0x9F33, find(config, 0x9F05));

		byte[] dir = exchange(select(PPSE));
		AidKernel aid = null;
		byte[] name = null;
		for (BerTlv app : dir == null ? new ArrayList<BerTlv>() : parse(dir).findAll(new BerTag(0x4F))) {
			aid = loaded(app.getBytesValue());
			if (aid != null) {
				name = app.getBytesValue();
				break;
			}
		}
		String type = name == null ? null : kernelType(name);
		if (type == null) {
			report(MSG_TRY_ANOTHER, STATUS_END, CVM_NA, record);
			return 0;
		}
		callback(CMD_KERNEL_TYPE, PresentedCard.tlv(0xDF0F, new byte[]{Byte.parseByte(type)}));
		if (aid.isM_useTC() && aid.getM_TerminalCapabilities() != null) {
			record.put(0x9F33, aid.getM_TerminalCapabilities());
		}
		if (type.equals("3")) {
			putValue(record, 0x9F1D, find(param("Mastercard"), 0x9F1D));
		}
		byte[] fci = exchange(select(name));
		if (fci == null) {
			report(MSG_TRY_ANOTHER, STATUS_END, CVM_NA, record);
			return 0;
		}
		record.put(0x9F37, HexUtil.parseHex(callback(CMD_RANDOM, PresentedCard.tlv(0xDF03, new byte[]{4}))));
		merge(record, callback(CMD_BEFORE_GPO, join(record), fci));
		byte[] gpo = exchange(gpo(find(fci, 0x9F38), record));
		if (gpo == null) {
			report(MSG_TRY_ANOTHER, STATUS_END, CVM_NA, record);
			return 0;
		}
		Map<Integer, byte[]> card = new LinkedHashMap<Integer, byte[]>();
		primitives(parse(fci).getList(), card);
		primitives(parse(gpo).getList(), card);
		card.putAll(record);
		record = card;
		merge(record, callback(CMD_AFTER_READ, join(record)));

		byte[] cid = record.get(0x9F27);
		int kind = cid == null ? 0 : cid[0] & 0xC0;
		byte read = READ_OK;
		if (kind == 0x40) {
			read = caKeyLoaded(name, record.get(0x8F)) ? FDDA_OK : FDDA_FAILED;
			if (read == FDDA_FAILED) {
				// fDDA failed: the terminal goes online instead of approving offline
				record.get(0x95)[0] |= 0x08;
				kind = 0x80;
			}
		}
		byte cvm = cvm(aid, record);
		merge(record, callback(CMD_BEFORE_GAC, join(record)));
		callback(CMD_UI, PresentedCard.tlv(0xDF01, new byte[]{MSG_CARD_READ, read}));
		if (kind == 0x40) {
			report(cvm == CVM_SIGNATURE ? MSG_APPROVED_SIGN : MSG_APPROVED, STATUS_APPROVED, cvm, record);
		} else if (kind == 0x80) {
			online(record, cvm);
		} else {
			report(MSG_DECLINED, STATUS_DECLINED, cvm, record);
		}
		return 0;
	}

	/**
	 * D5: asks for the host's answer (DF0B response code, DF0C issuer authentication data, DF0E
	 * issuer scripts). A declining answer declines; an approving one with issuer data approves,
	 * after delivering the scripts on a second tap (D7); an approval with no issuer data leaves
	 * the online request to the app.
	 */
	private static void online(Map<Integer, byte[]> record, byte cvm) {
		byte[] outcome = new byte[8];
		outcome[0] = STATUS_ONLINE;
		outcome[3] = cvm;
		String reply = callback(CMD_ONLINE, PresentedCard.tlv(0x9F72, outcome), join(record));
		BerTlvs answer = parse(reply == null ? new byte[0] : HexUtil.parseHex(reply));
		BerTlv code = answer.find(new BerTag(0xDF, 0x0B));
		BerTlv auth = answer.find(new BerTag(0xDF, 0x0C));
		BerTlv scripts = answer.find(new BerTag(0xDF, 0x0E));
		boolean approved = code != null && Arrays.equals(code.getBytesValue(), "00".getBytes());
		if (approved && auth == null && scripts == null) {
			report(MSG_AUTHORISING, STATUS_ONLINE, cvm, record);
			return;
		}
		if (code != null) {
			record.put(0x8A, code.getBytesValue());
		}
		if (auth != null) {
			record.put(0x91, auth.getBytesValue());
		}
		if (scripts != null) {
			ByteArrayOutputStream results = new ByteArrayOutputStream();
			boolean tapped = "DF080101".equals(callback(CMD_SECOND_TAP));
			for (BerTlv script : parse(scripts.getBytesValue()).getList()) {
				// DF31 per script: result (0 not performed, 1 failed at command n, 2 done) and 9F18
				int result = tapped ? 0x20 : 0x00, n = 0;
				for (BerTlv command : script.findAll(new BerTag(0x86))) {
					n++;
					if (result == 0x20 && exchange(command.getBytesValue()) == null) {
						result = 0x10 | Math.min(n, 0x0F);
					}
				}
				BerTlv id = script.find(new BerTag(0x9F, 0x18));
				byte[] ident = id == null ? new byte[4] : id.getBytesValue();
				results.write(result);
				results.write(ident, 0, ident.length);
			}
			record.put(0xDF31, results.toByteArray());
		}
		if (approved) {
			report(MSG_APPROVED, STATUS_APPROVED, cvm, record);
		} else {
			report(MSG_DECLINED, STATUS_DECLINED, cvm, record);
		}
	}

	/**
	 * The cardholder verification method: none up to the AID's CVM limit, above it the first rule
	 * of the card's CVM list (8E) that the terminal supports (9F33 byte 2).
	 */
	private static byte cvm(AidKernel aid, Map<Integer, byte[]> record) {
		if (amount(record.get(0x9F02)) <= aid.getM_ContactlessCVMAmount()) {
			return CVM_NONE;
		}
		byte[] list = record.get(0x8E), caps = record.get(0x9F33);
		int support = caps == null || caps.length < 2 ? 0 : caps[1];
		for (int i = 8; list != null && i + 1 < list.length; i += 2) {
			int method = list[i] & 0x3F;
			if (method == 0x02 && (support & 0x40) != 0) {
				return CVM_ONLINE_PIN;
			} else if (method == 0x1E && (support & 0x20) != 0) {
				return CVM_SIGNATURE;
			} else if (method == 0x1F && (support & 0x08) != 0) {
				return CVM_NONE;
			}
		}
		return CVM_NA;
	}

	private static long amount(byte[] bcd) {
		return bcd == null ? 0 : Long.parseLong(HexUtil.toHexString(bcd));
	}

	/** True when the CA public key named by the card's index (8F) under the application's RID is loaded. */
	private static synchronized boolean caKeyLoaded(byte[] aid, byte[] index) {
		for (CapkKernel capk : capks) {
			if (index != null && PresentedCard.startsWith(aid, capk.getM_pRID()) && Arrays.equals(index, capk.getM_pCapkIndex())) {
				return true;
			}
		}
		return false;
	}

	/** The loaded AID that the card's application matches (exactly or by prefix, by its flag), null when none. */
	private static synchronized AidKernel loaded(byte[] app) {
		for (AidKernel aid : aids) {
			if (aid.getM_MatchFlag() ? Arrays.equals(app, aid.getM_pAID()) : PresentedCard.startsWith(app, aid.getM_pAID())) {
				return aid;
			}
		}
		return null;
	}

	/** DF0F of the application's RID, null when no kernel serves it. */
	private static String kernelType(byte[] app) {
		String rid = HexUtil.toHexString(app, 0, Math.min(5, app.length));
		for (String[] kernel : KERNELS) {
			if (kernel[0].equals(rid)) {
				return kernel[1];
			}
		}
		return null;
	}

	private static byte[] select(byte[] name) {
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) name.length}, 0, 5);
		apdu.write(name, 0, name.length);
		apdu.write(0);
		return apdu.toByteArray();
	}

	/** GET PROCESSING OPTIONS with the data that the card's PDOL (9F38) asks for, from the record. */
	private static byte[] gpo(byte[] pdol, Map<Integer, byte[]> record) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int[] entry : pdol == null ? new ArrayList<int[]>() : PresentedCard.dol(pdol)) {
			int tag = entry[0], n = entry[1];
			byte[] value = record.get(tag) == null ? new byte[n] : record.get(tag);
			// numeric values are cut or padded on the left, the others on the right
			byte[] field = new byte[n];
			if (tag == 0x9F02 || tag == 0x9F03 || tag == 0x9A || tag == 0x9C || tag == 0x5F2A || tag == 0x9F1A) {
				System.arraycopy(value, Math.max(0, value.length - n), field, Math.max(0, n - value.length), Math.min(n, value.length));
			} else {
				System.arraycopy(value, 0, field, 0, Math.min(n, value.length));
			}
			data.write(field, 0, n);
		}
		byte[] template = PresentedCard.tlv(0x83, data.toByteArray());
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(new byte[]{(byte) 0x80, (byte) 0xA8, 0x00, 0x00, (byte) template.length}, 0, 5);
		apdu.write(template, 0, template.length);
		apdu.write(0);
		return apdu.toByteArray();
	}

	/**
	 * E2: one command to the card through the Java side's contactless reader. The response data
	 * (DF06) when the card answered 9000 (DF07), null on any other status or a reader error (DF05).
	 */
	private static byte[] exchange(byte[] apdu) {
		String reply = callback(CMD_APDU, PresentedCard.tlv(0xDF01, apdu));
		BerTlvs tlvs = parse(HexUtil.parseHex(reply));
		BerTlv data = tlvs.find(new BerTag(0xDF, 0x06)), sw = tlvs.find(new BerTag(0xDF, 0x07));
		if (tlvs.find(new BerTag(0xDF, 0x05)) != null || sw == null || !HexUtil.toHexString(sw.getBytesValue()).equals("9000")) {
			return null;
		}
		return data == null ? new byte[0] : data.getBytesValue();
	}

	/** D4: outcome parameter set 9F72, user interface request 9F73, data record 9F71. */
	private static void report(byte message, byte status, byte cvm, Map<Integer, byte[]> record) {
		byte[] outcome = new byte[8];
		outcome[0] = status;
		outcome[3] = cvm;
		byte[] ui = new byte[22];
		ui[0] = message;
		callback(CMD_FINAL_REPORT, PresentedCard.tlv(0x9F72, outcome), PresentedCard.tlv(0x9F73, ui),
				PresentedCard.tlv(0x9F71, join(record)));
	}

	/** The tags of a hex TLV reply (the app's data for a step callback) replace those of the record. */
	private static void merge(Map<Integer, byte[]> record, String reply) {
		if (reply != null && !reply.isEmpty()) {
			primitives(parse(HexUtil.parseHex(reply)).getList(), record);
		}
	}

	private static void primitives(List<BerTlv> list, Map<Integer, byte[]> map) {
		for (BerTlv tlv : list) {
			if (tlv.isConstructed()) {
				primitives(tlv.getValues(), map);
			} else {
				map.put(PresentedCard.tagOf(tlv), tlv.getBytesValue());
			}
		}
	}

	private static byte[] join(Map<Integer, byte[]> record) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (Map.Entry<Integer, byte[]> e : record.entrySet()) {
			byte[] tlv = PresentedCard.tlv(e.getKey(), e.getValue());
			data.write(tlv, 0, tlv.length);
		}
		return data.toByteArray();
	}

	private static synchronized byte[] param(String name) {
		return params.get(name);
	}

	private static BerTlvs parse(byte[] data) {
		return new BerTlvParser().parse(data);
	}

	private static byte[] find(byte[] data, int tag) {
		BerTlv tlv = data == null ? null : parse(data).find(new BerTag(tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag}));
		return tlv == null ? null : tlv.getBytesValue();
	}

	private static void putValue(Map<Integer, byte[]> record, int tag, byte[] value) {
		if (value != null) {
			record.put(tag, value);
		}
	}

	/** Terminal values kept as hex text (e.g. the country code "0840"). */
	private static void putText(Map<Integer, byte[]> record, int tag, byte[] text) {
		if (text != null) {
			record.put(tag, HexUtil.parseHex(new String(text)));
		}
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
