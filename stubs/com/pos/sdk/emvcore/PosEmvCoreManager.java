/*
 * Stand-in for the terminal's own device SDK (EMV core), not the real thing. It keeps the
 * parameters it is given, searches the card described in com.pos.sdk.card.PresentedCard and runs
 * the EMV steps on that card's data.
 */
package com.pos.sdk.emvcore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.card.PresentedCard;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.utils.PosUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PosEmvCoreManager {

	public interface EventListener {
		void onCardDetected(PosEmvCoreManager manager, int what);

		void onError(PosEmvCoreManager manager, int what, int extra);

		void onInfo(PosEmvCoreManager manager, int what, int extra);
	}

	/** Search mode bits and card events. */
	private static final int CARD_IC = 1, CARD_PICC = 2, CARD_MAG = 4, CARD_M1 = 8;
	private static final int ERR_TIMEOUT = 1;
	private static final int CHANNEL_CONTACTLESS = 4;
	private static final int POLL_MS = 50;

	/** Step results. */
	private static final int EMV_OK = 0, ERR_NO_CARD_DATA = -1, ERR_SELECT = -4, ERR_NO_APP = -6,
			ERR_NO_KEY = -9, EMV_DECLINED = -11, EMV_ONLINE = -31, NEXT_CVM = -99, ERR_OTHER_INTERFACE = -70001,
			ERR_EXCEPTION_FILE = -70004, QPBOC_ONLINE_PIN = -70005, QPBOC_CONTINUE = -70008;
	/** QPbocTrans results. */
	private static final int QPBOC_DECLINED = 0, QPBOC_OFFLINE = 1, QPBOC_ONLINE = 2;
	/** Cryptogram information data (9F27) types. */
	private static final int CID_AAC = 0x00, CID_TC = 0x40, CID_ARQC = 0x80;

	private static final PosEmvCoreManager instance = new PosEmvCoreManager();

	private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
	/** Raised to end a running card search. */
	private volatile int search = 0;

	private PosTermInfo termInfo = new PosTermInfo();
	private PosEmvParam termPara = new PosEmvParam();
	private final List<PosEmvAppList> apps = new ArrayList<PosEmvAppList>();
	private final List<PosEmvCapk> capks = new ArrayList<PosEmvCapk>();
	private final List<PosEmvSmCapk> smCapks = new ArrayList<PosEmvSmCapk>();
	private final List<byte[]> exceptionFiles = new ArrayList<byte[]>();
	private byte[] terminalTransAttr = new byte[4];
	private int transChannel;

	/** The running transaction: its data objects (card and terminal) and applications. */
	private final Map<Integer, byte[]> data = new HashMap<Integer, byte[]>();
	private PosEmvAppList[] ready = null;
	private PosEmvAppList selected = null;
	/** The card's CVM rules that apply to this transaction, and the next one to verify. */
	private final List<byte[]> cvmRules = new ArrayList<byte[]>();
	private int cvm;
	private int plainPinResult, encryptedPinResult, onlinePinResult, certResult;

	private PosEmvCoreManager() {
	}

	public static PosEmvCoreManager getDefault() {
		return instance;
	}

	public void registerListener(EventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(EventListener listener) {
		listeners.remove(listener);
	}

	// ---- card search

	public synchronized int EmvEnvInit() {
		data.clear();
		ready = null;
		selected = null;
		return 0;
	}

	/** Starts a search; exactly one event follows from a worker thread. 0 = started. */
	public int EmvDevDetect(final int mode, final int timeoutMs) {
		final int id = ++search;
		final long end = System.currentTimeMillis() + timeoutMs;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (id == search) {
					int what = present(mode, true);
					if (what != 0) {
						for (EventListener l : listeners) {
							l.onCardDetected(PosEmvCoreManager.this, what);
						}
						return;
					}
					if (System.currentTimeMillis() > end) {
						for (EventListener l : listeners) {
							l.onError(PosEmvCoreManager.this, ERR_TIMEOUT, 0);
						}
						return;
					}
					PosUtils.delayms(POLL_MS);
				}
			}
		}, "EmvDevDetect").start();
		return 0;
	}

	/**
	 * Looks for a card until timeoutMs passes (once when 0). json {"picccard-mode":"a,b,m"} lets an
	 * M1 card answer; without "m" only contactless payment cards do. Returns 1 IC, 2 contactless,
	 * 4 magnetic, 0 none.
	 */
	public int EmvDevDetectExt(int mode, int timeoutMs, String json) {
		boolean m1 = false;
		try {
			m1 = json != null && !json.isEmpty()
					&& Arrays.asList(new JSONObject(json).optString("picccard-mode").split(",")).contains("m");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			int what = present(mode == 0 ? CARD_IC | CARD_PICC | CARD_MAG : mode, m1);
			if (what != 0) {
				return what == CARD_M1 ? CARD_PICC : what;
			}
			PosUtils.delayms(POLL_MS);
			if (System.currentTimeMillis() >= end) {
				return 0;
			}
		}
	}

	/** Powers the readers down and ends a running search. */
	public void EmvDevRelease() {
		search++;
	}

	public byte[] EmvReadMagData(int track) {
		return PresentedCard.is(PresentedCard.MAG) ? PresentedCard.track(track) : null;
	}

	// ---- parameters

	public synchronized PosTermInfo EmvGetTermInfo() {
		return termInfo.copy();
	}

	public synchronized void EmvSetTermInfo(PosTermInfo info) {
		termInfo = info.copy();
	}

	public synchronized PosEmvParam EmvGetTermPara() {
		return termPara.copy();
	}

	public synchronized void EmvSetTermPara(PosEmvParam param) {
		termPara = param.copy();
	}

	/** Adds an application, replacing one with the same AID. */
	public synchronized int EmvAddTermSptApp(PosEmvAppList app) {
		EmvDelTermSptApp(app.AID, app.AidLen);
		apps.add(app);
		return 0;
	}

	public synchronized int EmvDelTermSptApp(byte[] aid, int len) {
		byte[] key = Arrays.copyOf(aid, len);
		for (int i = apps.size() - 1; i >= 0; i--) {
			if (Arrays.equals(aidOf(apps.get(i)), key)) {
				apps.remove(i);
			}
		}
		return 0;
	}

	public synchronized int EmvDelAllTermSptApp() {
		apps.clear();
		return 0;
	}

	/** Adds a key, replacing one with the same RID and index. */
	public synchronized int EmvAddCapk(PosEmvCapk capk) {
		EmvDelCapk(capk.KeyID, capk.RID);
		capks.add(capk);
		return 0;
	}

	public synchronized int EmvAddSmCapk(PosEmvSmCapk capk) {
		for (int i = smCapks.size() - 1; i >= 0; i--) {
			if (smCapks.get(i).KeyID == capk.KeyID && Arrays.equals(smCapks.get(i).RID, capk.RID)) {
				smCapks.remove(i);
			}
		}
		smCapks.add(capk);
		return 0;
	}

	public synchronized int EmvDelCapk(byte keyId, byte[] rid) {
		for (int i = capks.size() - 1; i >= 0; i--) {
			PosEmvCapk k = capks.get(i);
			if (k.KeyID == keyId && PresentedCard.startsWith(rid, k.RID)) {
				capks.remove(i);
			}
		}
		return 0;
	}

	public synchronized int EmvDelAllCapk() {
		capks.clear();
		smCapks.clear();
		return 0;
	}

	/** entry: the PAN's leading digits as BCD, their byte count at [11]. */
	public synchronized int EmvAddExceptionFile(byte[] entry) {
		exceptionFiles.add(entry.clone());
		return 0;
	}

	public synchronized int EmvDelAllExceptionFile() {
		exceptionFiles.clear();
		return 0;
	}

	/** 1 contact, 4 contactless. */
	public synchronized void EmvSetTransChannel(int channel) {
		transChannel = channel;
	}

	/** The settings below change nothing in the flows this core runs. */
	public void EmvSetCardType(int type) {
	}

	public void EmvSetTermFunc(int func) {
	}

	public void EmvSetGmSupport(boolean support) {
	}

	public void EmvSetForceCDA(boolean force) {
	}

	public int EmvSetRuPayServicesParam(byte[] param, int len) {
		return 0;
	}

	public void EmvSetRuPaySupportCreateService(boolean support) {
	}

	/** Writes the image in src to dst, compressed; 0 = done. */
	public int EmvCompressToJbg(String src, String dst) {
		Bitmap bitmap = BitmapFactory.decodeFile(src);
		if (bitmap == null) {
			return -1;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out) ? 0 : -1;
		} catch (IOException e) {
			return -1;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// ---- data objects

	/** tag as an int, or as a signed short (-24794 = 9F26); null when absent. */
	public synchronized byte[] EmvGetTlvData(int tag) {
		byte[] value = data.get(tag & 0xFFFF);
		return value == null ? null : value.clone();
	}

	public synchronized int EmvSetTlvData(int tag, byte[] value, int len) {
		data.put(tag & 0xFFFF, Arrays.copyOf(value, len));
		return 0;
	}

	// ---- contact EMV, in the order of the flow

	/** Starts a transaction on the card of the current channel with the terminal's own data. */
	public synchronized int EmvPreProc(String amount) {
		EmvEnvInit();
		if (PresentedCard.is(transChannel == CHANNEL_CONTACTLESS ? PresentedCard.RF : PresentedCard.IC)) {
			data.putAll(PresentedCard.tags());
		}
		Date now = new Date();
		data.put(0x9A, HexUtil.parseHex(new SimpleDateFormat("yyMMdd", Locale.US).format(now)));
		data.put(0x9F21, HexUtil.parseHex(new SimpleDateFormat("HHmmss", Locale.US).format(now)));
		data.put(0x9C, new byte[]{transactionType(termInfo.bTransType)});
		byte[] unpredictable = new byte[4];
		new SecureRandom().nextBytes(unpredictable);
		data.put(0x9F37, unpredictable);
		data.put(0x95, new byte[5]);
		data.put(0x9B, new byte[2]);
		data.put(0x9F33, termPara.Capability.clone());
		data.put(0x9F40, termPara.ExCapability.clone());
		data.put(0x9F1A, termPara.CountryCode.clone());
		data.put(0x5F2A, termPara.TransCurrCode.clone());
		data.put(0x9F35, new byte[]{termPara.TerminalType});
		data.put(0x9F1C, termPara.TermId.clone());
		data.put(0x9F16, termPara.MerchId.clone());
		data.put(0x9F4E, Arrays.copyOf(termPara.MerchName, length(termPara.MerchName)));
		if (transChannel == CHANNEL_CONTACTLESS) {
			data.put(0x9F66, terminalTransAttr.clone());
		}
		return EmvInputAmt(amount, null);
	}

	/** Amounts as decimal text in minor units (cents); otherAmount may be null. */
	public synchronized int EmvInputAmt(String amount, String otherAmount) {
		data.put(0x9F02, amountBcd(amount));
		data.put(0x9F03, amountBcd(otherAmount));
		return 0;
	}

	/** The ready list: the card's applications whose AID the terminal supports. */
	public synchronized int EmvCreateAppList(int readLog) {
		List<byte[][]> cardApps = PresentedCard.is(transChannel == CHANNEL_CONTACTLESS ? PresentedCard.RF : PresentedCard.IC)
				? PresentedCard.applications() : new ArrayList<byte[][]>();
		if (cardApps.isEmpty()) {
			return ERR_NO_CARD_DATA;
		}
		List<PosEmvAppList> list = new ArrayList<PosEmvAppList>();
		for (byte[][] cardApp : cardApps) {
			for (PosEmvAppList app : apps) {
				byte[] aid = aidOf(app);
				if (app.SelFlag == 1 ? Arrays.equals(cardApp[0], aid) : PresentedCard.startsWith(cardApp[0], aid)) {
					list.add(app.forCard(cardApp[0], cardApp[1]));
					break;
				}
			}
		}
		if (list.isEmpty()) {
			return ERR_NO_APP;
		}
		ready = list.toArray(new PosEmvAppList[0]);
		return EMV_OK;
	}

	public synchronized int EmvGetAppListNum() {
		return ready == null ? 0 : ready.length;
	}

	public synchronized PosEmvAppList[] EmvGetReadyAppList() {
		return ready;
	}

	public synchronized String EmvGetAppName(int index) {
		if (ready == null || index < 0 || index >= ready.length) {
			return null;
		}
		int len = length(ready[index].AppName);
		return len == 0 ? null : new String(ready[index].AppName, 0, len);
	}

	public synchronized int EmvSelectApp(int index, int flag) {
		if (ready == null || index < 0 || index >= ready.length) {
			return ERR_SELECT;
		}
		selected = ready[index];
		byte[] aid = aidOf(selected);
		data.put(0x4F, aid);
		data.put(0x84, aid);
		data.put(0x9F06, aid);
		String label = EmvGetAppName(index);
		if (label != null) {
			data.put(0x50, label.getBytes());
		}
		return EMV_OK;
	}

	public synchronized int EmvSelectAppForLog(int index, int flag, int other) {
		return EmvSelectApp(index, flag);
	}

	public synchronized int EmvGetProcOpt() {
		return EMV_OK;
	}

	public synchronized int EmvReadRecordData() {
		return data.containsKey(0x5A) || data.containsKey(0x57) ? EMV_OK : ERR_NO_CARD_DATA;
	}

	/** -70004 when the PAN is on the exception list. */
	public synchronized int EmvCheckException() {
		byte[] pan = data.get(0x5A);
		if (pan != null) {
			for (byte[] entry : exceptionFiles) {
				if (PresentedCard.startsWith(pan, Arrays.copyOf(entry, entry[11]))) {
					return ERR_EXCEPTION_FILE;
				}
			}
		}
		return EMV_OK;
	}

	/**
	 * Offline data authentication: TVR "DDA failed" unless the CA key of the card's index (8F)
	 * under the selected application's RID is loaded; the signature is not checked here.
	 */
	public synchronized int EmvCardAuth() {
		setTsi(0x80);
		for (PosEmvCapk k : capks) {
			if (data.containsKey(0x8F) && k.KeyID == data.get(0x8F)[0] && PresentedCard.startsWith(aidOf(selected), k.RID)) {
				return EMV_OK;
			}
		}
		setTvr(0, 0x08);
		return EMV_OK;
	}

	/** Processing restrictions: application versions, expiry (5F24) and effective (5F25) dates. */
	public synchronized int EmvProcRestric() {
		byte[] version = data.get(0x9F08);
		if (version != null && selected != null && !Arrays.equals(version, Arrays.copyOf(selected.Version, version.length))) {
			setTvr(1, 0x80);
		}
		String today = HexUtil.toHexString(data.get(0x9A));
		byte[] expiry = data.get(0x5F24);
		if (expiry != null && HexUtil.toHexString(expiry).compareTo(today) < 0) {
			setTvr(1, 0x40);
		}
		byte[] effective = data.get(0x5F25);
		if (effective != null && HexUtil.toHexString(effective).compareTo(today) > 0) {
			setTvr(1, 0x20);
		}
		return EMV_OK;
	}

	/**
	 * The methods of the card's CVM rules (8E) whose condition this transaction meets, in order:
	 * 0x01 plain PIN, 0x02 online PIN, 0x04 enciphered PIN, 0x1E signature, 0x1F none, 0x20 ID
	 * check. Returns their count.
	 */
	public synchronized int EmvGetCvmList(byte[] out) {
		Arrays.fill(out, (byte) 0);
		cvmRules.clear();
		cvm = 0;
		plainPinResult = encryptedPinResult = certResult = -1;
		onlinePinResult = 0;
		byte[] list = data.get(0x8E);
		for (int i = 8; list != null && i + 1 < list.length && cvmRules.size() < out.length; i += 2) {
			int method = list[i] & 0x3F;
			if (applies(method, list[i + 1] & 0xFF, Long.parseLong(HexUtil.toHexString(Arrays.copyOf(list, 4)), 16),
					Long.parseLong(HexUtil.toHexString(Arrays.copyOfRange(list, 4, 8)), 16))) {
				out[cvmRules.size()] = (byte) (method == 0x03 ? 0x01 : method == 0x05 ? 0x04 : method);
				cvmRules.add(new byte[]{list[i], list[i + 1]});
			}
		}
		return cvmRules.size();
	}

	/** PIN tries left (9F17), < 0 when the card does not tell. */
	public synchronized int EmvCheckPinCnt() {
		byte[] count = data.get(0x9F17);
		return count == null ? -1 : count[0] & 0xFF;
	}

	public synchronized void EmvSetPlainVerifyResult(int result) {
		plainPinResult = result;
	}

	public synchronized void EmvSetEncryPinResult(int result) {
		encryptedPinResult = result;
	}

	public synchronized void EmvSetOnlinePinResult(int result) {
		onlinePinResult = result;
	}

	public synchronized void EmvSetCertVerifyResult(int result) {
		certResult = result;
	}

	/**
	 * Fills key with the card's PIN encipherment key; 0 = done. The key is recovered only from the
	 * card's certificates, which this core does not check: -9, no key.
	 */
	public synchronized int EmvGetIccRsaPinKey(PedRsaPinKey key) {
		return ERR_NO_KEY;
	}

	/**
	 * Verifies the next CVM rule with the result the flow set for its method: -99 when it failed
	 * and the rule lets the next one apply; else 0 with the CVM results (9F34) and TVR set.
	 */
	public synchronized int EmvDoHolderVerify() {
		setTsi(0x40);
		if (cvm >= cvmRules.size()) {
			setTvr(data.containsKey(0x8E) ? 2 : 0, data.containsKey(0x8E) ? 0x80 : 0x20);
			data.put(0x9F34, new byte[]{0x3F, 0x00, 0x01});
			return EMV_OK;
		}
		byte[] rule = cvmRules.get(cvm++);
		int method = rule[0] & 0x3F;
		int result = method == 0x01 || method == 0x03 ? plainPinResult : method == 0x04 || method == 0x05 ? encryptedPinResult
				: method == 0x02 ? onlinePinResult : method == 0x20 ? certResult : method == 0x00 ? -1 : 0;
		if (result != 0 && (rule[0] & 0x40) != 0 && cvm < cvmRules.size()) {
			return NEXT_CVM;
		}
		if (result == -22) {
			setTvr(2, 0x20);
		} else if (result == -14) {
			setTvr(2, 0x08);
		}
		if (result != 0) {
			setTvr(2, 0x80);
		} else if (method == 0x02) {
			setTvr(2, 0x04);
		}
		data.put(0x9F34, new byte[]{rule[0], rule[1], (byte) (result != 0 ? 0x01 : method == 0x02 || method == 0x1E ? 0x00 : 0x02)});
		return EMV_OK;
	}

	/** Terminal risk management: the floor limit of the selected application. */
	public synchronized int EmvRiskManagement() {
		setTsi(0x08);
		if (selected != null && amount() >= selected.FloorLimit) {
			setTvr(3, 0x80);
		}
		return EMV_OK;
	}

	/**
	 * First cryptogram, by the card's CID: 0 approved offline (TC), -31 online (ARQC), -11
	 * declined (AAC). A forced online transaction asks for an ARQC, so a TC becomes one.
	 */
	public synchronized int EmvTransProc() {
		setTsi(0x20);
		if (termInfo.bForcedOnline == 1) {
			setTvr(3, 0x08);
			online();
		}
		switch (cid()) {
			case CID_TC:
				return EMV_OK;
			case CID_ARQC:
				return EMV_ONLINE;
			default:
				return EMV_DECLINED;
		}
	}

	/** The host's answer: result 0 with response code "00" approves (0), else declines (-11). */
	public synchronized int EmvOnlineTrans(int result, byte[] rspCode, byte[] authCode, int authCodeLen,
			byte[] arpc, int arpcLen, byte[] script, int scriptLen) {
		if (rspCode != null) {
			data.put(0x8A, rspCode.clone());
		}
		boolean approved = result == 0 && rspCode != null && Arrays.equals(rspCode, "00".getBytes());
		data.put(0x9F27, new byte[]{(byte) (approved ? CID_TC : CID_AAC)});
		return approved ? EMV_OK : EMV_DECLINED;
	}

	public synchronized byte[] EmvGetScriptResult() {
		return EmvGetTlvData(0xDF31);
	}

	/** P1 of the second GENERATE AC for the host's result: TC when approved (0), else AAC. */
	public synchronized int EmvGetP1OfGac2(int onlineResult) {
		return onlineResult == 0 ? CID_TC : CID_AAC;
	}

	/** The card's electronic cash balance (9F79) in cents, < 0 when it has none. */
	public synchronized int EmvReadEcBalance() {
		byte[] balance = data.containsKey(0x9F79) ? data.get(0x9F79) : PresentedCard.tags().get(0x9F79);
		return balance == null ? -1 : Integer.parseInt(HexUtil.toHexString(balance));
	}

	/**
	 * Record index (1..) of the card's transaction log as hex BER-TLV, one data object per entry of
	 * the card's log format (9F4F); null when there is no more.
	 */
	public synchronized String EmvReadCardLog(int index) {
		byte[] format = data.get(0x9F4F);
		byte[] record = PresentedCard.logRecord(index);
		if (format == null || record == null) {
			return null;
		}
		StringBuilder log = new StringBuilder();
		int at = 0;
		for (int[] entry : PresentedCard.dol(format)) {
			log.append(HexUtil.toHexString(PresentedCard.tlv(entry[0], Arrays.copyOfRange(record, at, at + entry[1]))));
			at += entry[1];
		}
		return log.toString();
	}

	// ---- qPBOC

	/** -70001 (other interface) at or above the application's contactless limit, else -70008. */
	public synchronized int QPbocTerminalProcess() {
		if (selected != null && selected.IfContactlessTransMoneyLimitExist == 1 && amount() >= selected.ContactlessTransMoneyLimit) {
			return ERR_OTHER_INTERFACE;
		}
		return QPBOC_CONTINUE;
	}

	/**
	 * By the card's CID: 1 offline approved (TC), 2 online (ARQC), 0 declined (AAC). When the
	 * terminal asks for an online cryptogram (9F66 byte 2 bit 8) or the amount reaches the
	 * application's offline contactless limit, a TC becomes an ARQC.
	 */
	public synchronized int QPbocTrans() {
		if ((terminalTransAttr[1] & 0x80) != 0 || (selected != null && selected.IfContactlessOfflineTransMoneyLimitExist == 1
				&& amount() >= selected.ContactlessOfflineTransMoneyLimit)) {
			online();
		}
		switch (cid()) {
			case CID_TC:
				return QPBOC_OFFLINE;
			case CID_ARQC:
				return QPBOC_ONLINE;
			default:
				return QPBOC_DECLINED;
		}
	}

	/** -70005 when the card asks for an online PIN (9F6C byte 1 bit 8), else 0. */
	public synchronized int QPbocDoCvm() {
		byte[] ctq = data.get(0x9F6C);
		return ctq != null && (ctq[0] & 0x80) != 0 ? QPBOC_ONLINE_PIN : EMV_OK;
	}

	public synchronized int QPbocReadRecordData() {
		return EmvReadRecordData();
	}

	/** 0 when the card gave its signed dynamic data (9F4B); the signature is not checked here. */
	public synchronized int QPbocFdda() {
		return data.containsKey(0x9F4B) ? EMV_OK : ERR_NO_CARD_DATA;
	}

	public synchronized int QPbocReadPanByReadRecord() {
		return EmvReadRecordData();
	}

	public synchronized int QPbocIfOffToOnline() {
		return EMV_OK;
	}

	/** The card's available offline spending amount (9F5D) in cents, -1 when none. */
	public synchronized long QPbocGetAvailableOffSpdAmt() {
		byte[] amount = data.get(0x9F5D);
		return amount == null ? -1 : Long.parseLong(HexUtil.toHexString(amount));
	}

	public synchronized byte[] QPbocGetTerminalTransAttr() {
		return terminalTransAttr.clone();
	}

	public synchronized void QPbocSetTerminalTransAttr(byte[] attr) {
		terminalTransAttr = attr.clone();
	}

	public synchronized int PiccSelectAppNoGPO(int index) {
		return EmvSelectApp(index, 0);
	}

	// ----

	/** The search event for the card in front of the readers that mode looks for, 0 = none. */
	private static int present(int mode, boolean m1) {
		if ((mode & CARD_MAG) != 0 && PresentedCard.is(PresentedCard.MAG)) {
			return CARD_MAG;
		}
		if ((mode & CARD_IC) != 0 && PresentedCard.is(PresentedCard.IC)) {
			return CARD_IC;
		}
		if ((mode & CARD_PICC) != 0 && PresentedCard.is(PresentedCard.RF)) {
			return CARD_PICC;
		}
		if ((mode & CARD_PICC) != 0 && m1 && PresentedCard.is(PresentedCard.M1)) {
			return CARD_M1;
		}
		return 0;
	}

	private int cid() {
		byte[] cid = data.get(0x9F27);
		return cid == null ? CID_AAC : cid[0] & 0xC0;
	}

	/** The terminal asks for an online cryptogram: the card answers a TC with an ARQC. */
	private void online() {
		if (cid() == CID_TC) {
			data.put(0x9F27, new byte[]{(byte) ((data.get(0x9F27)[0] & 0x3F) | CID_ARQC)});
		}
	}

	/** Whether a CVM rule's condition (EMV book 3, 10.5) holds; x and y are the list's amounts. */
	private boolean applies(int method, int condition, long x, long y) {
		int type = data.get(0x9C)[0];
		byte[] cap = data.get(0x9F33);
		switch (condition) {
			case 0x00:
				return true;
			case 0x02:
				return type != 0x01 && type != 0x09;
			case 0x03:
				int bit = method == 0x01 || method == 0x03 ? 0x80 : method == 0x02 ? 0x40 : method == 0x1E ? 0x20
						: method == 0x04 || method == 0x05 ? 0x10 : method == 0x1F ? 0x08 : 0;
				return bit == 0 || (cap[1] & bit) != 0;
			case 0x04:
				return type == 0x01;
			case 0x05:
				return type == 0x09;
			case 0x06:
				return amount() < x;
			case 0x07:
				return amount() > x;
			case 0x08:
				return amount() < y;
			case 0x09:
				return amount() > y;
			default:
				return false;
		}
	}

	private long amount() {
		return Long.parseLong(HexUtil.toHexString(data.get(0x9F02)));
	}

	/** Sets a bit of the terminal verification results (95); index 0 = byte 1. */
	private void setTvr(int index, int bit) {
		data.get(0x95)[index] |= bit;
	}

	/** Sets a bit of byte 1 of the transaction status information (9B). */
	private void setTsi(int bit) {
		data.get(0x9B)[0] |= bit;
	}

	private static int length(byte[] zeroTerminated) {
		int len = 0;
		while (len < zeroTerminated.length && zeroTerminated[len] != 0) {
			len++;
		}
		return len;
	}

	private static byte[] aidOf(PosEmvAppList app) {
		return Arrays.copyOf(app.AID, app.AidLen);
	}

	/** 9C for the core's transaction types: goods, cash, cashback, refund. */
	private static byte transactionType(byte type) {
		switch (type) {
			case 0x01:
				return 0x01;
			case 0x08:
				return 0x09;
			case 0x10:
				return 0x20;
			default:
				return 0x00;
		}
	}

	private static byte[] amountBcd(String amount) {
		long minor = amount == null || amount.trim().isEmpty() ? 0 : Long.parseLong(amount.trim());
		return HexUtil.parseHex(String.format(Locale.US, "%012d", minor));
	}
}
