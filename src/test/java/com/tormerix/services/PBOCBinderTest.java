/*
 * Runs card detection and EMV transactions through the PBOC binder, with the card defined by
 * system properties: pos.card picks the kind (mag, ic, rf, m1), pos.card.tlv holds the chip's
 * data, and the others give tracks, UID, PINs and the card log. The tlv and app helpers build hex
 * TLV strings with a two-hex-digit length. Each test answers every listener callback, recorded by
 * ListenerRecorder, with the binder's matching call, in the order the binder asks for them. setUp
 * clears the AIDs and tearDown resets the callback level and every property, because the binder
 * comes from the shared ServiceManager.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.payneteasy.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvParam;
import com.tormerix.ListenerRecorder;
import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.InputPBOCOnlineData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Card reading and payments through ServiceManager.getInstence().getPboc(), driven as an app
 * drives it: each listener callback is answered with the binder's next call.
 */
@RunWith(RobolectricTestRunner.class)
public class PBOCBinderTest {
	private static final String AID1 = "A000000333010101", AID2 = "A000000333010102";
	/**
	 * TRACK2 is the PAN, the separator D, the expiry 3012 and the service code 201, then further
	 * digits; 3012 matches the 5F24 date 301231.
	 */
	private static final String PAN = "6222021234567890123", TRACK2 = PAN + "D3012201123456789";
	/** The chip's records: PAN, track 2 equivalent, expiry, sequence number, AIP, cryptogram, ATC, IAD. */
	private static final String RECORDS = tlv("5A", PAN + "F") + tlv("57", TRACK2) + tlv("5F24", "301231") + tlv("5F34", "01")
			+ tlv("82", "7C00") + tlv("9F26", "1122334455667788") + tlv("9F36", "0012") + tlv("9F10", "07010103A0000001");

	/**
	 * JUnit builds a new test object for each test, so recorded callbacks never carry over.
	 */
	private final ListenerRecorder calls = new ListenerRecorder();
	private PBOCBinder pboc;

	@Before
	public void setUp() throws Exception {
		// State set on the binder by one test lasts into the next, so DelAid clears the loaded
		// AIDs first.
		pboc = ServiceManager.getInstence().getPboc();
		pboc.DelAid();
	}

	@After
	public void tearDown() {
		// Lowers the callback level that checkCardsThenEmvProcessStepByStep raises.
		pboc.setEmvCallBackLevel(PBOCBinder.NO_SUPPORT_EXTRA_CALLBACK);
		for (String p : new String[]{"pos.card", "pos.card.tracks", "pos.card.tlv", "pos.card.uid", "pos.card.pin", "pos.card.log", "pos.pin"}) {
			System.clearProperty(p);
		}
	}

	private Bundle extras(String name, int index) throws Exception {
		// Takes the first callback of that name and reads the Intent at the given argument index;
		// index 0 holds the method name.
		return ((Intent) calls.next(name)[index]).getExtras();
	}

	private static String tlv(String tag, String value) {
		// The length is the value's byte count in hex: tlv("5F34", "01") gives 5F340101. Values up
		// to 255 bytes fit in the two digits.
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	private static String app(String aid, String label) {
		// An application template 61 holding the AID in 4F and the label in 50 as hex bytes; the
		// label CUP becomes 435550.
		return tlv("61", tlv("4F", aid) + tlv("50", HexUtil.toHexString(label.getBytes())));
	}

	private static void card(String kind, String tlv) {
		// Sets the card kind and chip data for the next detection; tearDown clears both.
		System.setProperty("pos.card", kind);
		System.setProperty("pos.card.tlv", tlv);
	}

	private static Intent transfer(long amount, int devices) {
		return new InputPBOCInitData().setAmount(amount).selectDevice(devices).setTimeout(5).getIntent();
	}

	/** A contact purchase with AID1 that the card, holding records besides RECORDS, approves offline. */
	private void offlinePurchase(String records) throws Exception {
		// A CVM list 8E with the single rule 1F00 (no CVM) and a CID of 40 (TC) let the card
		// approve with no PIN and no host; 513 is the approved result.
		card("ic", app(AID1, "CUP") + tlv("70", RECORDS + records + tlv("8E", "00000000000000001F00") + tlv("9F27", "40")));
		Intent intent = transfer(100, InputPBOCInitData.USE_IC_CARD);
		// Forced online is switched off, so the card's TC is taken as the final answer.
		intent.putExtra(InputPBOCInitData.IS_PBOC_FORCE_ONLINE, false);
		pboc.startTransfer(258, intent, calls.listener(OnPBOCListener.class));
		// The purchase waits at onConfirmCardInfo until confirmCardInfo is called.
		calls.next("onConfirmCardInfo");
		pboc.confirmCardInfo();
		assertEquals(513, calls.next("onTransactionResult")[1]);
	}

	@Test
	public void checkCardsReportsTheCardOrTheTimeout() throws Exception {
		OnCheckCardListener l = calls.listener(OnCheckCardListener.class);
		System.setProperty("pos.card", "mag");
		// Track 1 and track 2 separated by "|", with track 3 left empty, so hasTracks reads true,
		// true, false.
		System.setProperty("pos.card.tracks", "B" + PAN + "^ZHANG/SAN^3012201|" + PAN + "=30122011234567890|");
		pboc.checkCards(true, true, true, true, 5, l);
		Object[] e = calls.next("onFindingCard");
		// A magnetic card reports type 258; ic, rf and m1 follow below as 259, 260 and 261.
		assertEquals(258, e[1]);
		Bundle mag = ((Intent) e[2]).getExtras();
		assertEquals(PAN, mag.getString("PAN"));
		assertEquals("3012", mag.getString("expiredDate"));
		assertEquals("201", mag.getString("serviceCode"));
		assertArrayEquals(new boolean[]{true, true, false}, mag.getBooleanArray("hasTracks"));

		System.setProperty("pos.card.uid", "A1B2C3D4");
		String[] kinds = {"ic", "rf", "m1"};
		for (int i = 0; i < kinds.length; i++) {
			System.setProperty("pos.card", kinds[i]);
			pboc.checkCards(true, true, true, true, 5, l);
			e = calls.next("onFindingCard");
			assertEquals(259 + i, e[1]);
		}
		// After the loop e holds the m1 card's event, whose SERIALNO holds the UID bytes.
		assertArrayEquals(HexUtil.parseHex("A1B2C3D4"), ((Intent) e[2]).getByteArrayExtra("SERIALNO"));

		System.clearProperty("pos.card");
		pboc.checkCards(true, true, true, true, 1, l);
		// With no card and a timeout of 1, the search ends in onError with code -8.
		assertEquals(-8, extras("onError", 1).getInt("code"));
		// A search stopped with StopCheckCards reports nothing, even when a card appears right
		// after.
		pboc.checkCards(true, true, true, true, 5, l);
		pboc.StopCheckCards();
		System.setProperty("pos.card", "ic");
		calls.assertQuiet();
	}

	@Test
	public void magneticStripeThroughStartTransferAfterAStoppedSearch() throws Exception {
		OnPBOCListener l = calls.listener(OnPBOCListener.class);
		// The first transfer is stopped before any card is present; the quiet check shows it
		// reports nothing once the card arrives, and a new start then finds the card.
		pboc.startTransfer(258, transfer(100, InputPBOCInitData.USE_MAG_CARD), l);
		pboc.stopTransfer();
		System.setProperty("pos.card", "mag");
		// Track 1 is empty here while tracks 2 and 3 are given, so hasTracks reads false, true,
		// true, and track 3 comes back as it was set.
		System.setProperty("pos.card.tracks", "|" + PAN + "=30122011234567890|" + "996222021234567890123=1561560000");
		calls.assertQuiet();
		pboc.startTransfer(258, transfer(100, InputPBOCInitData.USE_MAG_CARD), l);
		Object[] e = calls.next("onFindingCard");
		assertEquals(258, e[1]);
		Bundle mag = ((Intent) e[2]).getExtras();
		assertEquals(PAN, mag.getString("PAN"));
		assertEquals("996222021234567890123=1561560000", mag.getString("track3HexString"));
		assertArrayEquals(new boolean[]{false, true, true}, mag.getBooleanArray("hasTracks"));
	}

	@Test
	public void contactPurchaseWithOfflinePinGoesOnlineAndIsApproved() throws Exception {
		// The terminal country and currency 0156 go into the IC data as 9F1A020156 and come back
		// as 5F2A from getF55Filed.
		PosEmvParam para = pboc.getPosTermPara();
		para.CountryCode = HexUtil.parseHex("0156");
		para.TransCurrCode = HexUtil.parseHex("0156");
		pboc.setPosTermPara(para);
		pboc.setMerchantName("Test Shop");
		// Both AIDs are loaded so both of the card's applications are offered, with their labels
		// in card order.
		assertTrue(pboc.updateAID(0, tlv("9F06", AID1)));
		assertTrue(pboc.updateAID(0, tlv("9F06", AID2)));
		// CVM list: offline PIN (next rule on failure), online PIN, no CVM; 3 PIN tries
		card("ic", app(AID1, "CUP Debit") + app(AID2, "CUP Credit") + tlv("70", RECORDS
				+ tlv("8E", "00000000000000004103420301031F03") + tlv("9F17", "03") + tlv("9F27", "80")));
		System.setProperty("pos.card.pin", "1234");
		// Both PIN properties hold 1234; the CVM result 410302 at the end records the offline PIN
		// rule 41 03 with result byte 02.
		System.setProperty("pos.pin", "1234");
		OnPBOCListener l = calls.listener(OnPBOCListener.class);
		pboc.startTransfer(258, transfer(12345, InputPBOCInitData.USE_IC_CARD), l);
		assertEquals(259, calls.next("onFindingCard")[1]);
		calls.next("onStartPBOC");
		assertEquals(Arrays.asList("CUP Debit", "CUP Credit"), calls.next("onSelectApplication")[1]);
		// Selection counts from 1: the value 2 picks the second label, so AID2 is selected.
		pboc.selectApplication(2);
		assertEquals(AID2, calls.next("onFindSelectAid")[1]);
		Bundle info = extras("onConfirmCardInfo", 1);
		assertEquals(PAN, info.getString("PAN"));
		assertEquals(TRACK2, info.getString("track"));
		assertEquals("1230", info.getString("expiredDate"));
		pboc.confirmCardInfo();
		Object[] e = calls.next("onRequestInputPIN");
		assertEquals(false, e[1]);
		assertEquals(2, e[2]);
		PinpadBinder pinpad = ServiceManager.getInstence().getPinpad();
		pinpad.setOnPinInputListener(calls.listener(OnPinInputListener.class));
		// The offline PIN is entered on the pinpad, whose listener reports onConfirm;
		// comfirmPinpad(null) then lets the transaction go on.
		pinpad.inputOfflinePin(new byte[]{4, 5, 6}, 30);
		calls.next("onConfirm");
		pboc.comfirmPinpad(null);
		String icData = extras("onAARequestOnlineProcess", 1).getString("ICData");
		// Each field must appear in ICData: the cryptogram in 9F26 from RECORDS, the CID 80
		// followed by 9F37, the amount 12345 as 6 BCD bytes in 9F02, the country in 9F1A and the
		// CVM result in 9F34.
		for (String field : new String[]{"9F26081122334455667788", "9F2701809F37", "9F0206000000012345", "9F1A020156", "9F3403410302"}) {
			assertTrue(field, icData.contains(field));
		}
		// Host response code 00 approves: the result is 513, reported with the selected AID2.
		pboc.inputOnlineProcessResult(new InputPBOCOnlineData().setResponseCode("00").getIntent());
		e = calls.next("onTransactionResult");
		assertEquals(513, e[1]);
		Bundle result = ((Intent) e[2]).getExtras();
		assertEquals(AID2, result.getString("AID"));
		assertEquals("410302", result.getString("CVMR"));
		// getF55Filed joins the tags it holds in the order asked; 9F6C is absent, so only 9F26 and
		// 5F2A come back.
		assertEquals("9F260811223344556677885F2A020156", pboc.getF55Filed(new int[]{0x9F26, 0x5F2A, 0x9F6C}));
		assertEquals("Test Shop", new String(pboc.getEmvTlvData(0x9F4E)));
	}

	@Test
	public void contactCardCryptogramOrHostAnswerDecides() throws Exception {
		assertTrue(pboc.updateContactAID(0, tlv("9F06", AID1)));
		OnPBOCListener l = calls.listener(OnPBOCListener.class);
		// the card's CID: TC approves offline, AAC declines, ARQC goes online where the host declines
		String[][] cases = {{"40", "513"}, {"00", "514"}, {"80", "514"}};
		for (String[] c : cases) {
			card("ic", app(AID1, "CUP") + tlv("70", RECORDS + tlv("8E", "00000000000000001F00") + tlv("9F27", c[0])));
			Intent intent = transfer(100, InputPBOCInitData.USE_IC_CARD);
			intent.putExtra(InputPBOCInitData.IS_PBOC_FORCE_ONLINE, false);
			pboc.startTransfer(258, intent, l);
			calls.next("onConfirmCardInfo");
			pboc.confirmCardInfo();
			// Only the ARQC case (80) stops at onAARequestOnlineProcess; host response 05 then
			// declines it with 514.
			if (c[0].equals("80")) {
				calls.next("onAARequestOnlineProcess");
				pboc.inputOnlineProcessResult(new InputPBOCOnlineData().setResponseCode("05").getIntent());
			}
			assertEquals(Integer.valueOf(c[1]), calls.next("onTransactionResult")[1]);
		}
	}

	@Test
	public void checkCardsThenEmvProcessStepByStep() throws Exception {
		assertTrue(pboc.updateAID(0, tlv("9F06", AID1)));
		card("ic", app(AID1, "CUP") + tlv("70", RECORDS + tlv("8E", "00000000000000001F00") + tlv("9F27", "80")));
		// checkCards finds the chip card first, and startEmvProcess then runs on it with a device
		// mask of 0.
		pboc.checkCards(false, true, false, false, 5, calls.listener(OnCheckCardListener.class));
		assertEquals(259, calls.next("onFindingCard")[1]);
		// At this level each contact step waits at a callback until its start call is made: GPO,
		// read record, after read record, card confirm, GAC1, online answer, GAC2.
		pboc.setEmvCallBackLevel(PBOCBinder.SUPPORT_EXTRA_CALLBACK_ONLY_CONTACT);
		pboc.startEmvProcess(258, transfer(100, 0), calls.listener(OnPBOCListener.class));
		calls.next("onContactBeforeGPO");
		pboc.startGPO();
		calls.next("onContactBeforeReadRecord");
		pboc.startReadRecord();
		calls.next("onContactAfterReadRecord");
		pboc.startContactAfterReadRecord();
		calls.next("onConfirmCardInfo");
		pboc.confirmCardInfo();
		calls.next("onContactBeforeGAC1");
		pboc.startGAC1();
		calls.next("onAARequestOnlineProcess");
		pboc.inputOnlineProcessResult(new InputPBOCOnlineData().setResponseCode("00").getIntent());
		calls.next("onContactBeforeGAC2");
		pboc.startGAC2();
		Object[] e = calls.next("onTransactionResult");
		assertEquals(513, e[1]);
		// CVMR 1F0002 is the no-CVM rule 1F00 with result byte 02.
		assertEquals("1F0002", ((Intent) e[2]).getStringExtra("CVMR"));
	}

	@Test
	public void contactlessQpbocApprovesOfflineOrRequestsOnline() throws Exception {
		assertTrue(pboc.updateAID(0, tlv("9F06", AID1)));
		// Contactless chip data with CID 40 and tags 9F4B and 9F74; with electronic cash on, the
		// TC is approved at once with no confirm step.
		card("rf", app(AID1, "CUP") + tlv("70", RECORDS + tlv("9F27", "40") + tlv("9F4B", "0102030405") + tlv("9F74", "454343303031")));
		OnPBOCListener l = calls.listener(OnPBOCListener.class);
		pboc.startTransfer(258, new InputPBOCInitData(transfer(500, InputPBOCInitData.USE_RF_CARD)).setSuppertEC(true).getIntent(), l);
		assertEquals(260, calls.next("onFindingCard")[1]);
		Object[] e = calls.next("onTransactionResult");
		assertEquals(513, e[1]);
		assertEquals("1122334455667788", ((Intent) e[2]).getStringExtra("TC"));

		// without electronic cash a sale asks the card for an online cryptogram
		pboc.startTransfer(258, transfer(500, InputPBOCInitData.USE_RF_CARD), l);
		e = calls.next("onTransactionResult");
		// The sale without electronic cash ends in result 64257, with PAN, track and field 55;
		// field 55 carries CID 80 even though the card's records hold 40.
		assertEquals(64257, e[1]);
		Bundle online = ((Intent) e[2]).getExtras();
		assertEquals(PAN, online.getString("PAN"));
		assertEquals(TRACK2, online.getString("track"));
		assertTrue(online.getString("55Field").contains("9F2701809F37"));

		// an inquiry reads the card's data only
		pboc.startTransfer(259, new InputPBOCInitData(transfer(0, InputPBOCInitData.USE_RF_CARD)).setIfSupportZeroAmount(true).getIntent(), l);
		Bundle info = extras("onConfirmCardInfo", 1);
		assertEquals(PAN, info.getString("PAN"));
		assertEquals(TRACK2, info.getString("track"));
		assertEquals("01", info.getString("cardSN"));
	}

	@Test
	public void ecBalanceAndCardLog() throws Exception {
		assertTrue(pboc.updateAID(0, tlv("9F06", AID1)));
		// 9F79 holds 000000012345 in BCD, an EC balance of 12345. 9F4F gives the log format: 9A of
		// 3 bytes, 9F21 of 3, 9F02 of 6 and 9C of 1.
		card("ic", app(AID1, "CUP") + tlv("70", tlv("5A", PAN + "F") + tlv("9F79", "000000012345") + tlv("9F51", "0156")
				+ tlv("9F4F", "9A039F21039F02069C01")));
		// Two log entries separated by "|", each 26 hex digits, or 13 bytes, which is 3 + 3 + 6 +
		// 1 as that format lays out.
		System.setProperty("pos.card.log", "261201101500000000001000" + "00|261130093000000000000250" + "00");
		OnPBOCListener l = calls.listener(OnPBOCListener.class);
		// Transaction types 280 and 281 read the EC balance and the card log.
		pboc.startTransfer(280, transfer(0, InputPBOCInitData.USE_IC_CARD), l);
		Bundle balance = extras("onReadECBalance", 1);
		assertEquals(12345, balance.getInt("ECBalance"));
		assertEquals("0156", balance.getString("ECCurrency"));
		assertEquals(12345, pboc.readEcBalance());
		pboc.startTransfer(281, transfer(0, InputPBOCInitData.USE_IC_CARD), l);
		Bundle log = extras("onReadCardOfflineRecord", 1);
		assertEquals(2, log.getInt("recordSize"));
		// record1 is the second entry rebuilt as TLV in the format's order: 9A03261130,
		// 9F2103093000, 9F0206000000000250, 9C0100.
		assertEquals("9A032611309F21030930009F02060000000002509C0100", log.getString("record1"));
	}

	@Test
	public void aCardWhoseAidIsNotLoadedFindsNoApplication() throws Exception {
		assertTrue(pboc.updateContactAID(0, tlv("9F06", AID1)));
		// A CA key for RID A000000333 index 01 is loaded, yet a card with the unloaded AID2, and
		// then AID1 after DelAid, each end in -70001.
		assertTrue(pboc.updateRID(0, tlv("9F06", "A000000333") + tlv("9F22", "01") + tlv("DF02", "C0FFEE") + tlv("DF04", "03")));
		OnPBOCListener l = calls.listener(OnPBOCListener.class);
		card("ic", app(AID2, "CUP") + tlv("70", RECORDS));
		pboc.startTransfer(258, transfer(100, InputPBOCInitData.USE_IC_CARD), l);
		assertEquals(-70001, extras("onError", 1).getInt("code"));
		pboc.DelAid();
		card("ic", app(AID1, "CUP") + tlv("70", RECORDS));
		pboc.startTransfer(258, transfer(100, InputPBOCInitData.USE_IC_CARD), l);
		assertEquals(-70001, extras("onError", 1).getInt("code"));
	}

	@Test
	public void merchantAndTerminalIdReachTheTransaction() throws Exception {
		assertTrue(pboc.updateContactAID(0, tlv("9F06", AID1)));
		// The merchant and terminal ids set before the purchase are read back afterwards as tags
		// 9F16 and 9F1C.
		pboc.setMerchantId("898100012340001");
		pboc.setTerminalId("20260101");
		offlinePurchase("");
		assertEquals("898100012340001", new String(pboc.getEmvTlvData(0x9F16)));
		assertEquals("20260101", new String(pboc.getEmvTlvData(0x9F1C)));
	}

	@Test
	public void aCaKeyRecordWithItsLastTagCutOffIsRefused() throws Exception {
		// A record that ends in a bare tag with no length is refused, whether or not a complete
		// tag comes before it.
		assertFalse(pboc.updateRID(0, tlv("9F06", "A000000333") + "9F22"));
		assertFalse(pboc.updateRID(0, tlv("9F06", "A000000333") + tlv("DF07", "04") + "9F22"));
	}

	@Test
	public void offlineDataAuthenticationFailsWithoutTheCardsCaKey() throws Exception {
		assertTrue(pboc.updateContactAID(0, tlv("9F06", AID1)));
		assertTrue(pboc.updateRID(0, tlv("9F06", "A000000333") + tlv("9F22", "01") + tlv("DF02", "C0FFEE") + tlv("DF04", "03")));
		// In the first round the CA key that the card's 8F index 01 names is loaded, and the first
		// TVR byte is 00. DelCapk removes it, so the second round gives 08 for the same card.
		for (String tvr : new String[]{"00", "08"}) {
			offlinePurchase(tlv("8F", "01"));
			assertEquals(tvr, HexUtil.toHexString(pboc.getEmvTlvData(0x95)).substring(0, 2));
			pboc.DelCapk();
		}
	}
}
