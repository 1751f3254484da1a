/*
 * Writes one named entry through PersistFileTools and reads the same bytes back; a name never
 * written reads as null rather than as an empty array.
 */
package com.tormerix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The secure processor's named entries through PersistFileTools. */
@RunWith(RobolectricTestRunner.class)
public class PersistFileToolsTest {

	@Test
	public void valueSetIsReadBack() throws Exception {
		byte[] value = "terminal 01, batch 000123".getBytes("UTF-8");
		assertTrue(PersistFileTools.PersistSet("persist.test", value));
		assertArrayEquals(value, PersistFileTools.PersistGet("persist.test"));
		assertNull(PersistFileTools.PersistGet("persist.none"));
	}
}
