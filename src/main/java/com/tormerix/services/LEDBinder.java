/*
 * Switches the terminal's LEDs through the accessory manager fetched when the object is built. The
 * two JavaScript-callable methods check the LED index against a fixed list of colours, then either
 * turn that LED on or off or set a flash pattern on it. The scanner LED methods do something only
 * when Property reports isGetSpNumApiExist as true.
 */
package com.tormerix.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.BwLedType;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class LEDBinder extends BaseService {

	private PosAccessoryManager mPosAccessoryManager;
	// LED ids accepted by the accessory manager
	private static final int[] ledTypes = {BwLedType.LED_BLUE, BwLedType.LED_GREEN, BwLedType.LED_RED, BwLedType.LED_YELLOW};
	
	public LEDBinder(@NonNull Context mContext) {
		this.androidContext = mContext;
		mPosAccessoryManager = PosAccessoryManager.getDefault();
	}
	
	@JavascriptInterface
	public boolean enableLedIndex(int ledIndex, boolean enableOrDisable) throws Exception{
		LogUtil.si(getClass(), "led");
		// Checks ledIndex against ledTypes before any hardware call, passing "idx" as its name.
		validateInclude(ledIndex, "idx", ledTypes);

		mPosAccessoryManager.setLed(ledIndex, enableOrDisable);
		return true;
	}
	
	@JavascriptInterface
	public boolean enableLedIndex(int ledIndex, int ledFlash, int ledUnFlash) throws Exception {
		LogUtil.si(getClass(), "led");
		validateInclude(ledIndex, "idx", ledTypes);

		// ledFlash and ledUnFlash are passed through unchecked, so their units and range are set
		// by setLedFlash.
		mPosAccessoryManager.setLedFlash(ledIndex, ledFlash, ledUnFlash);
		return true;
	}
	
    public void openScannerLed() {
		if(Property.getInstance().isGetSpNumApiExist()) {
			// Subtracts one from spNum to form the scanner index, so spNum 1 selects scanner LED
			// 0.
			PosAccessoryManager.getDefault().setScannerLed(Property.getInstance().spNum - 1, true);
		}
    }

    public void closeScannerLed() {
    	if(Property.getInstance().isGetSpNumApiExist()) {
		 	PosAccessoryManager.getDefault().setScannerLed(Property.getInstance().spNum - 1, false);
		}
    }
}
