/*
 * Drives barcode scans through ScanBinder as an app does and checks what reaches its
 * OnBarcodeCallBack, recorded as text in got. Each test starts a scan, takes the screen the binder
 * started with started(), and advances the main looper with idle() so decoding, timeouts and
 * broadcasts run. show() writes a QR code PNG and sets pos.scan to it, the picture the screen's
 * camera sees from then on. The tests cover single and continuous scans, timeouts, stopScan, pause
 * and resume, a camera that fails to open and a screen opened while the terminal is unset.
 */
package com.tormerix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemProperties;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tormerix.aidl.OnBarcodeCallBack;
import com.tormerix.base.application.BaseActivity;
import com.tormerix.define.TermParam;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.zbar.ZbarScanActivity;
import com.tormerix.zxing.MipcaActivityCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scanning through ScanBinder: the binder starts the scan screen, the camera stand-in sees the QR
 * image named by pos.scan, and the callback gets what the screen read.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanBinderTest {

	/**
	 * Each callback is kept as "scan <code>" or "finish <retCode> <reason>", so a timeout with an
	 * empty reason reads "finish 1 " with a trailing space.
	 */
	private final List<String> got = new ArrayList<>();
	private final OnBarcodeCallBack callBack = new OnBarcodeCallBack() {
		public void onScanResult(String code) {
			got.add("scan " + code);
		}

		public void onFinish(int retCode, String reason) {
			got.add("finish " + retCode + " " + reason);
		}
	};

	private ScanBinder scan;

	/** Each test has a new application: the binders are rebuilt on it, as forceinit does. */
	@Before
	public void setUp() throws Exception {
		// forceinit with an empty onSucc rebuilds the binders on this test's application, the one
		// whose started activities started() reads.
		ServiceManager.getInstence().forceinit(RuntimeEnvironment.getApplication(), new OnInitListener() {
			public void onSucc() {
			}
		});
		scan = ServiceManager.getInstence().getScan();
	}

	@After
	public void tearDown() {
		System.clearProperty("pos.scan");
	}

	/** The camera sees a QR code of text from now on. */
	private static void show(String text) throws Exception {
		// A 400 by 400 QR matrix with a margin of 6, drawn black where the matrix is set and white
		// elsewhere, then saved as PNG.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400,
				Collections.singletonMap(EncodeHintType.MARGIN, 6));
		Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++)
				image.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
		File f = File.createTempFile("scan", ".png");
		// The file goes when the JVM exits; tearDown clears only the property.
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.setProperty("pos.scan", f.getPath());
	}

	/** The screen the binder started, set up and given its first look. */
	private static <T extends Activity> ActivityController<T> started(Class<T> screen) {
		// The binder started the screen, so its Intent with extras such as ifContinue is taken
		// from the application and passed to buildActivity; setup() then runs create, start and
		// resume.
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), it.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(screen, it).setup();
		// Runs only tasks already due without moving the clock, so a timeout of 2 or 10 seconds
		// cannot fire here.
		idle(0);
		return c;
	}

	private static void idle(long ms) {
		// idleFor moves the main looper's clock forward by ms and runs what falls due, so
		// idle(2000) reaches a 2-second scan timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The screen has closed itself; the system then pauses and destroys it. */
	private static void assertClosed(ActivityController<?> c) {
		// isFinishing proves the screen called finish() itself; pause, stop and destroy then run
		// its onDestroy, which unregisters its receiver and releases camera and beeper.
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void zxingScreenReportsEachScan() throws Exception {
		show("6221000012345678");
		scan.startScan(10, callBack);
		// Each start variant opens MipcaActivityCapture, which closes after its first decoded
		// code; the last idle(0) runs queued work before the three reports are compared in order.
		assertClosed(started(MipcaActivityCapture.class));
		show("https://pay.example/q?id=42");
		scan.startScan(10, true, callBack);
		assertClosed(started(MipcaActivityCapture.class));
		show("TARGET-3");
		scan.startTargetScan(1, 10, callBack);
		assertClosed(started(MipcaActivityCapture.class));
		idle(0);
		assertEquals("[scan 6221000012345678, scan https://pay.example/q?id=42, scan TARGET-3]", got.toString());
	}

	@Test
	public void zbarScreenReportsScan() throws Exception {
		show("ZBAR-0001");
		scan.startScanZbar(10, callBack);
		assertClosed(started(ZbarScanActivity.class));
		idle(0);
		assertEquals("[scan ZBAR-0001]", got.toString());
	}

	@Test
	public void continuousScanKeepsReportingUntilStop() throws Exception {
		show("ITEM-1");
		// In continuous mode the screen reports ITEM-1 and stays open; once the image changes, 100
		// ms of looper time lets it read ITEM-2.
		scan.startScanUninterrupt(10, callBack);
		ActivityController<MipcaActivityCapture> c = started(MipcaActivityCapture.class);
		show("ITEM-2");
		idle(100);
		assertFalse(c.get().isFinishing());
		assertEquals("[scan ITEM-1, scan ITEM-2]", got.toString());
		// stopScan ends the continuous screen, and idle(0) lets that happen before the check.
		scan.stopScan();
		idle(0);
		assertClosed(c);

		// With a scan service the binder hands it the continuous scan and listens on the action set.
		SystemProperties.set("ro.scan.ifscanservicesupport", "true");
		try {
			got.clear();
			scan.setScanBroadCast("ServiceScanAction");
			scan.setContinueScanTimeout(300);
			scan.startTargetScanUninterrupt(0, 10, callBack);
			// The last broadcast sent is the request to the scan service: action ZXING_SCAN with
			// ifContinue true, continueTimeout 300 and target 0.
			List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
			Intent request = sent.get(sent.size() - 1);
			assertEquals("android.intent.action.ZXING_SCAN", request.getAction());
			assertTrue(request.getBooleanExtra("ifContinue", false));
			assertEquals(300, request.getIntExtra("continueTimeout", -1));
			assertEquals(0, request.getIntExtra("target", -1));
			// Results come back as ServiceScanAction broadcasts with code and resultCode 0, and
			// each reaches the callback while the scan goes on.
			for (String code : new String[] {"S-1", "S-2"})
				RuntimeEnvironment.getApplication().sendBroadcast(
						new Intent("ServiceScanAction").putExtra("code", code).putExtra("resultCode", 0));
			idle(0);
			assertEquals("[scan S-1, scan S-2]", got.toString());
			scan.stopScan();
		} finally {
			// Reset in finally so the setting does not outlast this test even when an assertion
			// fails.
			SystemProperties.set("ro.scan.ifscanservicesupport", "");
		}
	}

	@Test
	public void timeoutAndStop() throws Exception {
		// With a 2-second timeout idle(2000) ends each screen, and each reports finish with
		// retCode 1 and an empty reason.
		scan.startScan(2, callBack);
		ActivityController<MipcaActivityCapture> zxing = started(MipcaActivityCapture.class);
		idle(2000);
		assertClosed(zxing);
		scan.startScanZbar(2, callBack);
		ActivityController<ZbarScanActivity> zbar = started(ZbarScanActivity.class);
		idle(2000);
		assertClosed(zbar);
		assertEquals("[finish 1 , finish 1 ]", got.toString());

		scan.startScanZbar(10, callBack);
		zbar = started(ZbarScanActivity.class);
		// stopScan closes the zbar screen without a callback, so got keeps its 2 entries.
		scan.stopScan();
		idle(0);
		assertClosed(zbar);
		assertEquals(2, got.size());
	}

	@Test
	public void continuousScanEndedByTimeoutStopsListening() throws Exception {
		scan.startScanUninterrupt(2, callBack);
		ActivityController<MipcaActivityCapture> c = started(MipcaActivityCapture.class);
		// After the continuous scan times out, the later single scan of ONE appears once, so the
		// ended continuous scan no longer takes results.
		idle(2000);
		assertClosed(c);
		show("ONE");
		scan.startScan(10, callBack);
		assertClosed(started(MipcaActivityCapture.class));
		idle(0);
		assertEquals("[finish 1 , scan ONE]", got.toString());
	}

	@Test
	public void aPausedScreenScansAgainWhenResumed() throws Exception {
		scan.startScanZbar(10, callBack);
		ActivityController<ZbarScanActivity> zbar = started(ZbarScanActivity.class);
		// show comes after pause and resume, so only the resumed screen can read the code.
		zbar.pause().resume();
		show("AFTER-PAUSE-1");
		idle(100);
		assertClosed(zbar);
		// Cleared before the next screen starts, so its first look finds no code and the read must
		// come after its pause and resume.
		System.clearProperty("pos.scan");
		scan.startScan(10, callBack);
		ActivityController<MipcaActivityCapture> zxing = started(MipcaActivityCapture.class);
		zxing.pause().resume();
		show("AFTER-PAUSE-2");
		idle(100);
		assertClosed(zxing);
		assertEquals("[scan AFTER-PAUSE-1, scan AFTER-PAUSE-2]", got.toString());
	}

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class BusyCamera {
		/**
		 * Camera.open throws as it does when another app holds the camera; both screens end at
		 * once with finish 1 and no scan.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aBusyCameraEndsTheScanAtOnce() throws Exception {
		scan.startScanZbar(10, callBack);
		assertClosed(started(ZbarScanActivity.class));
		scan.startScan(10, callBack);
		assertClosed(started(MipcaActivityCapture.class));
		idle(0);
		assertEquals("[finish 1 , finish 1 ]", got.toString());
	}

	@Test
	public void aScreenOpenedBeforeTheTerminalIsSetStaysOpen() {
		// GlobalTransData is shared, so mTerm is put back in finally; with it null a plain
		// BaseActivity is built and must not finish itself.
		GlobalTransData app = GlobalTransData.getInstance();
		TermParam term = app.mTerm;
		app.mTerm = null;
		try {
			ActivityController<BaseActivity> c = Robolectric.buildActivity(BaseActivity.class).setup();
			idle(0);
			assertFalse(c.get().isFinishing());
			c.pause().stop().destroy();
		} finally {
			app.mTerm = term;
		}
	}
}
