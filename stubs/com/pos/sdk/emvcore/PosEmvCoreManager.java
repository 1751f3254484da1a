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
			EMV_DECLINED = -11, EMV_ONLINE = -31, ERR_EXCEPTION_FILE = -70004, QPBOC_CONTINUE = -70008;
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
	private int cardType, transChannel, termFunc;
	private boolean gmSupport, forceCda, ruPaySupportCreateService;
	private byte[] ruPayServicesParam;

	/** The running transaction: its data objects (card and terminal) and applications. */
	private final Map<Integer, byte[]> data = new HashMap<Integer, byte[]>();
	private PosEmvAppList[] ready = null;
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
					sleep(POLL_MS);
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
			sleep(POLL_MS);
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

	public synchronized void EmvSetCardType(int type) {
		cardType = type;
	}

	/** 1 contact, 4 contactless. */
	public synchronized void EmvSetTransChannel(int channel) {
		transChannel = channel;
	}

	public synchronized void EmvSetTermFunc(int func) {
		termFunc = func;
	}

	public synchronized void EmvSetGmSupport(boolean support) {
		gmSupport = support;
	}

	public synchronized void EmvSetForceCDA(boolean force) {
		forceCda = force;
	}

	public synchronized int EmvSetRuPayServicesParam(byte[] param, int len) {
		ruPayServicesParam = Arrays.copyOf(param, len);
		return 0;
	}

	public synchronized void EmvSetRuPaySupportCreateService(boolean support) {
		ruPaySupportCreateService = support;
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
		data.clear();
		ready = null;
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
		int len = 0;
		while (len < ready[index].AppName.length && ready[index].AppName[len] != 0) {
			len++;
		}
		return len == 0 ? null : new String(ready[index].AppName, 0, len);
	}

	public synchronized int EmvSelectApp(int index, int flag) {
		if (ready == null || index < 0 || index >= ready.length) {
			return ERR_SELECT;
		}
		byte[] aid = aidOf(ready[index]);
		data.put(0x4F, aid);
		data.put(0x84, aid);
		data.put(0x9F06, aid);
		byte[] label = EmvGetAppName(index) == null ? null : EmvGetAppName(index).getBytes();
		if (label != null) {
			data.put(0x50, label);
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

	public synchronized int EmvCardAuth() {
		return EMV_OK;
	}

	public synchronized int EmvProcRestric() {
		return EMV_OK;
	}

	/**
	 * The card's cardholder verification methods (8E) in order: 0x01 plain PIN, 0x02 online PIN,
	 * 0x04 enciphered PIN, 0x1E signature, 0x1F none, 0x20 ID check. Returns their count.
	 */
	public synchronized int EmvGetCvmList(byte[] out) {
		Arrays.fill(out, (byte) 0);
		byte[] list = data.get(0x8E);
		int n = 0;
		for (int i = 8; list != null && i + 1 < list.length && n < out.length; i += 2) {
			int method = list[i] & 0x3F;
			out[n++] = (byte) (method == 0x03 ? 0x01 : method == 0x05 ? 0x04 : method);
		}
		return n;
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

	/** Fills key with the card's PIN encipherment key; 0 = done. */
	public synchronized int EmvGetIccRsaPinKey(PedRsaPinKey key) {
		return EMV_OK;
	}

	public synchronized int EmvDoHolderVerify() {
		return EMV_OK;
	}

	public synchronized int EmvRiskManagement() {
		return EMV_OK;
	}

	/** First cryptogram, by the card's CID: 0 approved offline (TC), -31 online (ARQC), -11 declined (AAC). */
	public synchronized int EmvTransProc() {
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

	/** Record index (1..) of the card's transaction log, null when there is no more. */
	public synchronized String EmvReadCardLog(int index) {
		return null;
	}

	// ---- qPBOC

	public synchronized int QPbocTerminalProcess() {
		return QPBOC_CONTINUE;
	}

	/** By the card's CID: 1 offline approved (TC), 2 online (ARQC), 0 declined (AAC). */
	public synchronized int QPbocTrans() {
		switch (cid()) {
			case CID_TC:
				return QPBOC_OFFLINE;
			case CID_ARQC:
				return QPBOC_ONLINE;
			default:
				return QPBOC_DECLINED;
		}
	}

	public synchronized int QPbocDoCvm() {
		return EMV_OK;
	}

	public synchronized int QPbocReadRecordData() {
		return EmvReadRecordData();
	}

	public synchronized int QPbocFdda() {
		return EMV_OK;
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

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
