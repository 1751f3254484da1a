/*
 * Checks that the battery binder derives its level from the sticky ACTION_BATTERY_CHANGED
 * broadcast.
 */
package com.tormerix.battery;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryBindTest {

	@Test
	public void levelIsWhatTheSystemReports() throws Exception {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
		// The level comes back as a percentage of the scale: 37 out of 50 gives 37 * 100 / 50 =
		// 74.
		assertEquals(74, ServiceManager.getInstence().getBattery().getBatteryLevel());
	}
}
