/*
 * Reads nodes of an XML file in the app's assets through XMLmanager, as text and as a number, and
 * checks the error codes raised for a missing file and a missing node.
 */
package com.tormerix.commu.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tormerix.commu.define.ErrorCode;
import com.tormerix.commu.exception.InitException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMLmanagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void readsNodeOfAsset() throws Exception {
		// The string and int readers must agree on the same node: "1" and 1.
		assertEquals("1", new XMLmanager().getNodeString(context, "config.xml", "initServiceManager"));
		assertEquals(1, new XMLmanager().getNodeInt(context, "config.xml", "initServiceManager"));
	}

	@Test
	public void missingAssetAndMissingNodeAreReported() {
		// Both cases must raise InitException, each with its own code; fail() catches either call
		// returning normally.
		try {
			new XMLmanager().getNodeInt(context, "absent.xml", "initServiceManager");
			fail();
		} catch (InitException e) {
			assertEquals(ErrorCode.ASSERTXML_MISS, e.getErrorCode());
		}
		try {
			new XMLmanager().getNodeString(context, "config.xml", "absentNode");
			fail();
		} catch (InitException e) {
			assertEquals(ErrorCode.XMLPARAM_MISS, e.getErrorCode());
		}
	}
}
