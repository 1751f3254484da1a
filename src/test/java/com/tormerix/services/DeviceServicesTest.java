/*
 * Exercises the device binders that ServiceManager hands out: beeper, LEDs, device info, serial
 * port, GPS, and the init calls. Most checks read back the requests logged under the
 * PosAccessoryManager tag, through accessory and last. GPS goes through broadcasts: the binder
 * sends a start intent, and the test answers with a location broadcast and idles the main looper
 * so the callback runs. otherStarts replaces the static ServiceManager instance by reflection and
 * puts the one held in sm back in finally.
 */
package com.tormerix.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.bw.jni.ContactlessLedDisplay;
import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.define.BwLedType;
import com.tormerix.define.GpsSource;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.utils.BCDHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Beeper, LEDs, device info, serial port, GPS and the other ServiceManager starts, each through
 * its ServiceManager getter; the accessory stand-in's log shows what reached the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	/**
	 * Taken when the test object is built; otherStarts restores this same instance after replacing
	 * it.
	 */
	private final ServiceManager sm = ServiceManager.getInstence();

	@After
	public void tearDown() {
		// Clears the magnetic card set up in beeper so later tests find no card waiting.
		System.clearProperty("pos.card");
		System.clearProperty("pos.card.tracks");
	}

	/** The accessory's requests starting with prefix, in order. */
	private static List<String> accessory(String prefix) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PosAccessoryManager")) {
			if (item.msg.startsWith(prefix))
				out.add(item.msg);
		}
		return out;
	}

	/**
	 * Throws IndexOutOfBoundsException, failing the test, when nothing with that prefix was
	 * logged.
	 */
	private static String last(String prefix) {
		List<String> l = accessory(prefix);
		return l.get(l.size() - 1);
	}

	@Test
	public void beeper() throws Exception {
		BeeperBinder beeper = sm.getBeeper();
		// The logged values come in a different order from the call: beep(200, 2700, 1) logs
		// setBeep(true, 2700, 200), and beep(50, 10, 3, 3000, 1) logs setBeep(true, 3000, 50)
		// three times, four requests in all.
		beeper.beep(200, 2700, 1);
		beeper.beep(50, 10, 3, 3000, 1);
		// Polls up to 100 times, 20 ms apart (about 2 s), because the beeps may be logged after
		// the calls return.
		for (int i = 0; i < 100 && accessory("setBeep").size() < 4; i++)
			Thread.sleep(20);
		assertEquals(Arrays.asList("setBeep(true, 2700, 200)", "setBeep(true, 3000, 50)", "setBeep(true, 3000, 50)",
				"setBeep(true, 3000, 50)"), accessory("setBeep"));

		// the success beep sounds when a card is read
		beeper.setSuccBeep(300, 2500);
		try {
			// A magnetic card with only a track 2 lets checkCards find a card; the beep logged
			// then must use the values set just before.
			System.setProperty("pos.card", "mag");
			System.setProperty("pos.card.tracks", "|6222020200000000001=25121010000000000000|");
			final CountDownLatch found = new CountDownLatch(1);
			sm.getPboc().checkCards(true, false, false, false, 5, new OnCheckCardListener() {
				public void onFindingCard(int cardType, Intent data) {
					found.countDown();
				}

				public void onError(Intent errinfo) {
				}
			});
			assertTrue(found.await(5, TimeUnit.SECONDS));
			assertEquals("setBeep(true, 2500, 300)", last("setBeep"));
		} finally {
			// Sets the success beep back to 100 and 2000 even when a check above fails.
			beeper.setSuccBeep(100, 2000);
		}
	}

	@Test
	public void leds() throws Exception {
		LEDBinder led = sm.getLed();
		// Each setLed message carries the running state of every LED, not only the one changed.
		// After blue on, red on, blue off and green flashing, the log shows leds=0x80 and
		// flashing=0x20.
		led.enableLedIndex(BwLedType.LED_BLUE, true);
		led.enableLedIndex(BwLedType.LED_RED, true);
		led.enableLedIndex(BwLedType.LED_BLUE, false);
		led.enableLedIndex(BwLedType.LED_GREEN, 500, 500);
		assertEquals("setLedFlash(0x20, 500, 500) leds=0x80 flashing=0x20", last("setLed"));
		led.openScannerLed();
		// The scanner LED is addressed as index 0 for both open and close.
		assertEquals("setScannerLed(0, true)", last("setScannerLed"));
		led.closeScannerLed();
		assertEquals("setScannerLed(0, false)", last("setScannerLed"));

		// the contactless kernel's LED sequence drives the same LEDs
		ContactlessLedDisplay.EventNameCardReadSuccessfully();
		// The card-read event replaces the earlier state with leds=0x70 and no flashing; closeAll
		// then sends 0xF0 off and leaves nothing lit.
		assertEquals("setLed(0x70, true) leds=0x70 flashing=0x00", last("setLed"));
		ContactlessLedDisplay.closeAll();
		assertEquals("setLed(0xF0, false) leds=0x00 flashing=0x00", last("setLed"));
	}

	@Test
	public void deviceInfo() throws Exception {
		DeviceInfoBinder info = sm.getDeviceinfo();
		assertEquals("DSN00000001", info.getSN());
		assertEquals("DSN200000001", info.getKSN());
		assertEquals(Build.MANUFACTURER, info.getVName());
		assertEquals(Build.MODEL, info.getDeviceType());
		assertEquals("2.0.37.20240626", info.getSDKVersion());
		assertEquals("1.0.5", info.getSystemVersion());
		assertEquals("3.6.1", info.getSpVersion());
		assertEquals("3.6.1", info.getSystemSpVersion());

		// Six BCD bytes in the yyMMddHHmmss order used below. Only the first five bytes are
		// compared, so the seconds may move on between set and get.
		byte[] time = {0x25, 0x01, 0x15, 0x09, 0x30, 0x00};
		info.setSpTime(time);
		assertArrayEquals(Arrays.copyOf(time, 5), Arrays.copyOf(info.getSpTime(), 5));
		// Sets the clock back to the current time so the test leaves no fixed time behind.
		info.setSpTime(BCDHelper.stringToBcd(new SimpleDateFormat("yyMMddHHmmss").format(new Date()), 12));
	}

	@Test
	public void serialPort() throws Exception {
		SerialPortBinder port = sm.getSerialPort();
		port.open();
		// With no device path, what is sent is read back: "hello" returns whole, and a read capped
		// at 3 bytes leaves "45" for the next read.
		assertTrue(port.init(115200, (byte) 8, (byte) 0, (byte) 1, false));
		port.sendData("hello".getBytes());
		assertEquals("hello", new String(port.readData(500)));
		port.sendData("12345".getBytes());
		assertEquals("123", new String(port.readData(500, 3)));
		assertEquals("45", new String(port.readData(500)));
		// With nothing left to read, readData throws once its timeout passes, with the message "A
		// serial port timeout".
		try {
			port.readData(100);
			fail();
		} catch (Exception e) {
			assertEquals("A serial port timeout", e.getMessage());
		}
		assertTrue(port.close());

		// a device path that exists is read and written
		File dev = File.createTempFile("tty", null);
		dev.deleteOnExit();
		FileOutputStream in = new FileOutputStream(dev);
		in.write("AT".getBytes());
		in.close();
		port.openEx(dev.getPath());
		assertTrue(port.init(9600, (byte) 8, (byte) 0, (byte) 1, true));
		assertEquals("AT", new String(port.readData(500)));
		port.sendData("OK".getBytes());
		port.close();
		assertEquals("ATOK", new String(Files.readAllBytes(dev.toPath())));
	}

	@Test
	public void gps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GPSBinder gps = sm.getGPS();
		final GpsSource[] got = new GpsSource[1];
		gps.startGPS(new OnGpsCallBack() {
			public void onGetGps(GpsSource source) {
				got[0] = source;
			}

			public void onError(String errorCode) {
				fail(errorCode);
			}
		}, "gps", 5000, 1, true);
		// The last broadcast sent is taken as the one startGPS sent; it carries the interval,
		// location type and once flag from the call.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent start = sent.get(sent.size() - 1);
		assertEquals("bd.start.location", start.getAction());
		assertEquals(5000, start.getIntExtra("interval", 0));
		assertEquals("gps", start.getStringExtra("locationType"));
		assertTrue(start.getBooleanExtra("isOnceLocation", false));

		// the location app answers
		app.sendBroadcast(new Intent("bd.request.location").putExtra("latitude", "31.2304")
				.putExtra("lontitude", "121.4737").putExtra("citycode", "21"));
		// The receiver runs on the main looper, so idling it delivers the broadcast. The callback
		// gets latitude and lontitude as sent, and citycode parsed to the number 21.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("31.2304", got[0].getLatitude());
		assertEquals("121.4737", got[0].getLontitude());
		assertEquals(21, got[0].getCityCode());

		// closeGPS is seen only as a bd.stop.location broadcast.
		gps.closeGPS();
		sent = shadowOf(app).getBroadcastIntents();
		assertEquals("bd.stop.location", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void otherStarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Clearing the static instence field makes getInstence build a new ServiceManager.
		Field instence = ServiceManager.class.getDeclaredField("instence");
		instence.setAccessible(true);
		instence.set(null, null);
		try {
			ServiceManager fresh = ServiceManager.getInstence();
			final int[] succ = new int[1];
			OnInitListener listener = new OnInitListener() {
				public void onSucc() {
					succ[0]++;
				}
			};
			// forceinit as the first start
			fresh.forceinit(app, listener);
			// The count is checked right after the call, so forceinit must call onSucc before it
			// returns.
			assertEquals(1, succ[0]);

			// initForNoSP changes SDK_VERSION and still serves device info; a second forceinit
			// builds new binders, so getBeeper returns a different object.
			fresh.initForNoSP(app);
			assertEquals("2.1.40_20180620", fresh.SDK_VERSION);
			assertEquals("DSN00000001", fresh.getDeviceinfo().getSN());
			BeeperBinder beeper = fresh.getBeeper();
			fresh.forceinit(app, listener);
			assertEquals(2, succ[0]);
			assertNotSame(beeper, fresh.getBeeper());
		} finally {
			// Puts the original instance back so later tests, and sm, use the same ServiceManager.
			instence.set(null, sm);
		}
	}
}
