/*
 * Reads the battery charge from the sticky ACTION_BATTERY_CHANGED broadcast, fresh on each call.
 */
package com.tormerix.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery state, read from the sticky battery broadcast.
 */
public class BatteryBind {

	private Context context;

	public BatteryBind(Context context) {
		this.context = context;
	}

	/** Charge in percent. */
	public int getBatteryLevel() {
		// A null receiver only fetches the last sticky intent; nothing stays registered.
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Multiplies before dividing in int math: level 37 of scale 50 gives 3700 / 50 = 74.
		return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
				/ battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	}

	@Override
	public String toString() {
		return "BatteryBind [level=" + getBatteryLevel() + "%]";
	}
}
