/*
 * Runs contactless purchases end to end on Robolectric through the PBOCBinder from
 * ServiceManager.getInstence(), with the card described by system properties that tap() sets and
 * the listener's calls captured by a ListenerRecorder. Most tests follow one order: setUp loads
 * the VISA AID and a CA key, tap() clears the recorded calls and starts a purchase, calls.next()
 * takes the expected callbacks in turn, and getEmvTlvData reads back the EMV tags the kernel kept.
 * The last tests build, parse and serialize kernel parameter objects and use the INI writer
 * directly. tearDown restores the shared settings so one test's changes do not reach the next.
 */
package com.bw.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.DiscoverStore;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.tormerix.ListenerRecorder;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.Property;
import com.tormerix.services.PBOCBinder;
import com.tormerix.services.ServiceManager;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Collections;

/**
 * Contactless payments through the kernel (KernelApp -> KernelDispatcher -> KernelFun -> BwKernel),
 * driven through ServiceManager.getInstence().getPboc() as an app drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactlessKernelTest {
	private static final String VISA = "A0000000031010";
	private final ListenerRecorder calls = new ListenerRecorder();
	private final OnPBOCListener listener = calls.listener(OnPBOCListener.class);
	private PBOCBinder pboc;
	private PosEmvParam termPara;

	/**
	 * Builds one TLV as hex with a single length byte that counts value bytes, so tlv("5F34",
	 * "01") gives "5F340101"; nested calls build templates such as 61 and 70 from their inner
	 * TLVs.
	 */
	private static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	/** Puts a card with the given application and CID in the field and starts a purchase. */
	private void tap(String aid, String cid, long amount) throws Exception {
		// The three pos.card properties put a contactless card with UID 04A1B2C3 in the field
		// whose answers come from pos.card.tlv, so each tap can change the AID and the 9F27
		// cryptogram information data.
		System.setProperty("pos.card", "rf");
		System.setProperty("pos.card.uid", "04A1B2C3");
		// Template 61 names the application for selection; template 70 is the record data: track 2
		// (57), PAN sequence 01 (5F34), AIP (82), CA key index 96 (8F, the index setUp loads), CVM
		// list (8E), then 9F27, the cryptogram 9F26, ATC 0012 (9F36) and issuer data 9F10.
		System.setProperty("pos.card.tlv", tlv("61", tlv("4F", aid) + tlv("50", "56495341"))
				+ tlv("70", tlv("57", "4761739001010010D25122011143804400000F") + tlv("5F34", "01") + tlv("82", "2000")
				+ tlv("8F", "96") + tlv("8E", "00000000000000001E031F03") + tlv("9F27", cid)
				+ tlv("9F26", "1122334455667788") + tlv("9F36", "0012") + tlv("9F10", "06010A03A00000")));
		// Cleared first so calls.next() sees only this purchase's callbacks and not ones left from
		// an earlier tap in the same test.
		calls.clear();
		// USE_RF_CARD with a 5 second timeout; element 1 of the first onFindingCard call must echo
		// the 260 passed here.
		pboc.startTransfer(260, new InputPBOCInitData().setAmount(amount).selectDevice(InputPBOCInitData.USE_RF_CARD)
				.setTimeout(5).getIntent(), listener);
		assertEquals(260, calls.next("onFindingCard")[1]);
	}

	/** The transaction's result, which must be the given code. */
	private Intent result(int code) throws Exception {
		// Takes the next onTransactionResult call: element 1 is the result code and element 2 the
		// Intent with the card and transaction data.
		Object[] e = calls.next("onTransactionResult");
		assertEquals(code, e[1]);
		return (Intent) e[2];
	}

	@Before
	public void setUp() throws Exception {
		// The same binder serves every test, so the terminal parameters read here are written back
		// in tearDown.
		pboc = ServiceManager.getInstence().getPboc();
		Property.getInstance().setIfSupportOverseaCards(true);
		termPara = pboc.getPosTermPara();
		// The DF21 limit 000000010000 is above the 1500 the tests mostly pay, which gives cvmCode
		// 0; kernelParametersReachTheNextTransaction lowers it to 1000 to get a CVM.
		assertTrue(pboc.updateContactlessAID(0, tlv("9F06", VISA) + tlv("DF21", "000000010000")));
		// CA key for RID A000000003 under index 96, the index the card's 8F names;
		// kernelParametersReachTheNextTransaction deletes it with DelCapk to see the purchase go
		// online.
		assertTrue(pboc.updateRID(0, tlv("9F06", "A000000003") + tlv("9F22", "96") + tlv("DF02", "C1C2C3C4") + tlv("DF04", "03")));
	}

	@After
	public void tearDown() throws Exception {
		// Each step undoes a setting some test changes, since the binder, Property and the system
		// properties outlive a single test.
		pboc.setPosTermPara(termPara);
		pboc.DelContactlessAid();
		pboc.setEmvCallBackLevel(0);
		pboc.setSupportContactlessUpdateScript(false);
		Property.getInstance().setIfSupportOverseaCards(false);
		System.clearProperty("pos.card");
		System.clearProperty("pos.card.tlv");
		System.clearProperty("pos.card.uid");
	}

	@Test
	public void purchaseEndsAsTheCardsCryptogramSays() throws Exception {
		// CID 40 ends in 513 with the card data taken from track 2: the PAN up to D, expiry 2512
		// from the four digits after D, the track without its trailing F pad, and a masked PAN
		// keeping six leading and four trailing digits.
		tap(VISA, "40", 1500);
		// Element 1 of onContactlessCardType is 2 for the VISA AID; A0000000041010 later gives 3.
		assertEquals(2, calls.next("onContactlessCardType")[1]);
		Intent r = result(513);
		assertEquals("4761739001010010", r.getStringExtra("PAN"));
		assertEquals("476173******0010", r.getStringExtra("maskedPAN"));
		assertEquals("4761739001010010D25122011143804400000", r.getStringExtra("track"));
		assertEquals("2512", r.getStringExtra("expiredDate"));
		assertEquals("01", r.getStringExtra("cardSN"));
		assertEquals(0, r.getByteExtra("cvmCode", (byte) -1));
		// 9F02 holds the amount as 12 BCD digits, 1500 becoming 000000001500; 9F37 is a 4-byte
		// unpredictable number, so only its length is checked.
		assertArrayEquals(HexUtil.parseHex("000000001500"), pboc.getEmvTlvData(0x9F02));
		assertEquals(4, pboc.getEmvTlvData(0x9F37).length);

		// The same card with CID 00 ends in 514, and with CID 80 in 64257, whose Intent carries
		// field 55 as TLV hex.
		tap(VISA, "00", 1500);
		result(514);

		tap(VISA, "80", 1500);
		String f55 = result(64257).getStringExtra("55Field");
		// Field 55 starts with 9F26 and its 8-byte cryptogram, and holds CID 80, ATC 0012, a TVR
		// 95 of five zero bytes, 9C with value 01 and the amount.
		assertTrue(f55, f55.startsWith("9F26081122334455667788"));
		assertTrue(f55, f55.contains("9F270180") && f55.contains("9F3602001295050000000000"));
		assertTrue(f55, f55.contains("9C01019F0206000000001500"));
	}

	@Test
	public void hostAnswerReachesTheKernelAndEndsTheTransaction() throws Exception {
		// With update script support on, the CID 80 card leads to onAARequestOnlineProcess, and
		// the purchase only ends after the app hands in the host's answer.
		pboc.setSupportContactlessUpdateScript(true);
		tap(VISA, "80", 1500);
		Intent request = (Intent) calls.next("onAARequestOnlineProcess")[1];
		assertEquals("4761739001010010", request.getStringExtra("PAN"));
		assertTrue(request.getStringExtra("55Field").startsWith("9F26081122334455667788"));
		// Script template 72 with script id 00000001 (9F18) and one command (86); after the second
		// tap DF31 holds 20 followed by that id.
		String script = tlv("72", tlv("9F18", "00000001") + tlv("86", "80CA9F3600"));
		pboc.inputContactlessOnlineProcessResult(new InputPBOCOnlineData().setResponseCode("00")
				.setAuthCode("A1A2A3A4A5A6A7A83030").setICData(script).getIntent());
		// The kernel waits for the card to be tapped again; the second-tap timeout is set only
		// after this callback, and the card in the field is still the same one.
		calls.next("onContactlessSecondTapCard");
		pboc.setContactlessSecondTapTimeout(5);
		result(513);
		// 91 holds the bytes given to setAuthCode.
		assertArrayEquals(HexUtil.parseHex("A1A2A3A4A5A6A7A83030"), pboc.getEmvTlvData(0x91));
		assertArrayEquals(HexUtil.parseHex("2000000001"), pboc.getEmvTlvData(0xDF31));

		// an answer that comes after its transaction ended is not taken for the next one
		pboc.inputContactlessOnlineProcessResult(new InputPBOCOnlineData().setResponseCode("00").getIntent());
		// The stray "00" answer above must be dropped, so this purchase waits for its own answer;
		// "05" declines it with 514 and 8A holds the response code as its two ASCII bytes.
		tap(VISA, "80", 1500);
		calls.next("onAARequestOnlineProcess");
		pboc.inputContactlessOnlineProcessResult(new InputPBOCOnlineData().setResponseCode("05").getIntent());
		result(514);
		assertArrayEquals("05".getBytes(), pboc.getEmvTlvData(0x8A));
	}

	@Test
	public void stepCallbacksHandTheAppsDataToTheKernel() throws Exception {
		// Level 4 stops the kernel before GPO, after read record and before GAC; each start call
		// resumes it with TLV from the app, and the last asserts check that 9F66, 9F4E and 9F03
		// kept those values.
		pboc.setEmvCallBackLevel(4);
		tap(VISA, "40", 1500);
		calls.next("onContactlessBeforeGPO");
		// Before GPO the DF name 84 already holds the selected AID.
		assertArrayEquals(HexUtil.parseHex(VISA), pboc.getEmvTlvData(0x84));
		pboc.startContactlessGPO(tlv("9F66", "36004000"));
		calls.next("onContactlessAfterReadRecord");
		// After read record the card's 9F26 from template 70 is already readable.
		assertArrayEquals(HexUtil.parseHex("1122334455667788"), pboc.getEmvTlvData(0x9F26));
		pboc.startContactlessAfterReadRecord(tlv("9F4E", "53484F50"));
		calls.next("onContactlessBeforeGAC");
		pboc.startContactlessGAC(tlv("9F03", "000000000200"));
		result(513);
		assertArrayEquals(HexUtil.parseHex("36004000"), pboc.getEmvTlvData(0x9F66));
		assertArrayEquals(HexUtil.parseHex("53484F50"), pboc.getEmvTlvData(0x9F4E));
		assertArrayEquals(HexUtil.parseHex("000000000200"), pboc.getEmvTlvData(0x9F03));
	}

	@Test
	public void cardLeavingTheFieldEndsInAnError() throws Exception {
		pboc.setEmvCallBackLevel(4);
		tap(VISA, "40", 1500);
		calls.next("onContactlessBeforeGPO");
		// Clearing pos.card removes the card while the kernel waits, so the resumed GPO fails and
		// onError carries code -4 instead of a transaction result.
		System.clearProperty("pos.card");
		pboc.startContactlessGPO("");
		assertEquals(-4, ((Intent) calls.next("onError")[1]).getIntExtra("code", 0));
	}

	@Test
	public void kernelParametersReachTheNextTransaction() throws Exception {
		PosEmvParam para = pboc.getPosTermPara();
		// Country and currency 0156 and capabilities E0F8C8 set here must come back as 9F1A, 5F2A
		// and 9F33 of the next purchase.
		para.CountryCode = HexUtil.parseHex("0156");
		para.TransCurrCode = HexUtil.parseHex("0156");
		para.Capability = HexUtil.parseHex("E0F8C8");
		pboc.setPosTermPara(para);
		// A DF21 limit of 000000001000 is below the 1500 paid, so a CVM is chosen from the card's
		// 8E list.
		assertTrue(pboc.updateContactlessAID(0, tlv("9F06", VISA) + tlv("DF21", "000000001000")));
		tap(VISA, "40", 1500);
		// over the AID's CVM limit: the card's first rule the terminal supports, signature
		assertEquals(0x10, result(513).getByteExtra("cvmCode", (byte) -1));
		assertArrayEquals(HexUtil.parseHex("0156"), pboc.getEmvTlvData(0x9F1A));
		assertArrayEquals(HexUtil.parseHex("0156"), pboc.getEmvTlvData(0x5F2A));
		assertArrayEquals(HexUtil.parseHex("E0F8C8"), pboc.getEmvTlvData(0x9F33));

		// without the card's CA key no offline approval: fDDA fails (TVR) and the card goes online
		pboc.DelCapk();
		// Amount 100 stays under that limit, so the missing key is what changes the outcome.
		tap(VISA, "40", 100);
		result(64257);
		assertArrayEquals(HexUtil.parseHex("0800000000"), pboc.getEmvTlvData(0x95));

		// 9F1D set through setMasterTMRD shows up for A0000000041010, which gets its own AID
		// entry, reports card type 3 and with CID 00 declines with 514.
		pboc.setMasterTMRD("6C7A800000000000");
		assertTrue(pboc.updateContactlessAID(0, tlv("9F06", "A0000000041010")));
		tap("A0000000041010", "00", 100);
		assertEquals(3, calls.next("onContactlessCardType")[1]);
		result(514);
		assertArrayEquals(HexUtil.parseHex("6C7A800000000000"), pboc.getEmvTlvData(0x9F1D));

		// With the AID list empty the tap ends in 516 with ui_code 0x1C.
		pboc.DelContactlessAid();
		tap(VISA, "40", 100);
		assertEquals(0x1C, result(516).getByteExtra("ui_code", (byte) 0));
		assertEquals("1.0", pboc.getKernelVersion(2));
	}

	@Test
	public void mirAidRaisesBothTransactionLimits() throws Exception {
		// An app list entry for A0000006581010 with ContactlessTransMoneyLimit 99999999 given to
		// PiccAidList must set both Mir contactless limits, with and without CVM, to that amount.
		PosEmvAppList mir = new PosEmvAppList();
		byte[] aid = HexUtil.parseHex("A0000006581010");
		System.arraycopy(aid, 0, mir.AID, 0, aid.length);
		mir.AidLen = (byte) aid.length;
		mir.ContactlessTransMoneyLimit = 99999999;
		PiccParam.getInstance().PiccAidList(Collections.singletonList(mir));
		MirParameter limits = LoadParam.getInstance().getMirParameter();
		assertEquals(99999999L, limits.getM_ContactlessTransLimit_NoCvm());
		assertEquals(99999999L, limits.getM_ContactlessTransLimit_Cvm());
	}

	@Test
	public void kernelParameterObjectsBuildAndSerialize() throws Exception {
		// new objects build, and parse back what they build
		new AmexParameter().parser(HexUtil.toHexString(new AmexParameter().build()));
		new QvsdcParameter().parser(HexUtil.toHexString(new QvsdcParameter().build()));
		// an SM key's type is the byte 01
		byte[] sm = new CapkKernel(true, "A000000333", "01", "C1C2C3C4", "", "").build();
		assertArrayEquals(new byte[] {1}, new BerTlvParser().parse(sm).find(new BerTag(0x9F, 0x06)).getBytesValue());
		// Each parameter object LoadParam holds must write through Java serialization; a field
		// that is not serializable makes writeObject throw and the test fail.
		LoadParam params = LoadParam.getInstance();
		for (Object p : new Object[] {params.getRuPayParameter(), params.getQvsdcParameter(), params.getAmexParameter(),
				params.getDiscoverParameter(), params.getPureParameter(), params.getJcbParameter()})
			new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(p);
	}

	@Test
	public void discoverStoresKeepTheirConditionAmount() throws Exception {
		DiscoverStore store = new DiscoverStore();
		// Condition amount 000000001000 sits in 9F11 under 5F05, and stores 9F31 and 9F32 carry
		// only their 5F32 values 01 and 02.
		store.parser(tlv("9F11", tlv("5F05", "000000001000")) + tlv("9F31", tlv("5F32", "01")) + tlv("9F32", tlv("5F32", "02")));
		PiccParam.getInstance().UpdateParam_DiscoverNewStore("1000", store);
		// Looked up by the 12-digit amount from 5F05, 000000001000.
		DiscoverStore saved = LoadParam.getInstance().getDiscoverNewParameter().getDiscoverStoreMap().get("000000001000");
		String built = HexUtil.toHexString(saved.build("1000"));
		assertTrue(built, built.contains(tlv("9F11", tlv("5F05", "000000001000"))));
		// build gives each store the condition amount in 5F05 ahead of its 5F32 and adds 5F33 00.
		assertTrue(built, built.contains(tlv("9F32", tlv("5F05", "000000001000") + tlv("5F32", "02") + tlv("5F33", "00"))));
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(LoadParam.getInstance().getDiscoverNewParameter());
		// Clearing the stores after serializing leaves the shared parameter empty for later tests.
		PiccParam.getInstance().UpdateParam_ClearDiscoverNewStore();

		// parsed again with a logging block and one store, it holds that store alone
		saved.parser(tlv("9F21", tlv("5F05", "000000002000")) + tlv("9F31", tlv("5F32", "03")));
		// The new parse drops the earlier 9F32 store, and 9F31 takes amount 2000 from the logging
		// block 9F21 the same way.
		built = HexUtil.toHexString(saved.build("2000"));
		assertTrue(built, built.contains(tlv("9F31", tlv("5F05", "000000002000") + tlv("5F32", "03") + tlv("5F33", "00"))));
		assertFalse(built, built.contains("9F32"));
	}

	@Test
	public void iniWriterReportsAFailedOpenAndClosesOnce() throws Exception {
		// createTempFile then delete leaves a unique path with nothing at it, so the first init
		// finds no directory and returns -1; after mkdir the same path opens and returns 0.
		File dir = File.createTempFile("ini", "");
		dir.delete();
		RWIniFile ini = new RWIniFile();
		assertEquals(-1, ini.WriteFileInit(new File(dir, "kernel.ini").getPath(), false));
		dir.mkdir();
		assertEquals(0, ini.WriteFileInit(new File(dir, "kernel.ini").getPath(), false));
		ini.addElement("line");
		// WriteFileEnd then FileClose must run without throwing, with the file closed once.
		ini.WriteFileEnd();
		ini.FileClose();
	}
}
