package com.tormerix;

import static org.junit.Assert.assertNotNull;

import com.tormerix.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric creates BaseApplication from the manifest, which starts ServiceManager;
 * the binders are then there, and a few of them answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationStartsServiceManager() throws Exception {
		// Each getter must give a binder. The printed values below are only shown, never checked.
		ServiceManager sm = ServiceManager.getInstence();
		assertNotNull(sm.getPrinter());
		assertNotNull(sm.getPinpad());
		assertNotNull(sm.getPboc());
		assertNotNull(sm.getScan());
		assertNotNull(sm.getBeeper());
		assertNotNull(sm.getLed());
		assertNotNull(sm.getSerialPort());
		System.out.println("device SN:      " + sm.getDeviceinfo().getSN());
		System.out.println("SDK version:    " + sm.getDeviceinfo().getSDKVersion());
		System.out.println("printers:       " + sm.getPrinter().getPrinterNum());
		System.out.println("paper:          " + sm.getPrinter().queryIfHavePaper());
		System.out.println("random (8):     " + sm.getPinpad().getRandom(8));
	}
}
