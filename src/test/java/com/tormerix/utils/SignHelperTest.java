/*
 * Checks that SignHelper sorts its key-value pairs by key and keeps each value with its key, so
 * the values follow the key order. The second case shows plain string order: "sign" comes before
 * "sign_type" because a prefix sorts ahead of the longer key.
 */
package com.tormerix.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SignHelperTest {

	@Test
	public void pairsAreOrderedByKey() {
		SignHelper helper = new SignHelper(new String[] {"terminalId", "amount", "merchantId"},
				new String[] {"20151003", "100", "812002510100001"});
		assertArrayEquals(new String[] {"amount", "merchantId", "terminalId"}, helper.getKeys());
		assertArrayEquals(new String[] {"100", "812002510100001", "20151003"}, helper.getValues());
	}

	@Test
	public void aKeyThatStartsAnotherGoesFirst() {
		SignHelper helper = new SignHelper(new String[] {"amount", "sign_type", "sign"},
				new String[] {"100", "MD5", "ab12"});
		assertArrayEquals(new String[] {"amount", "sign", "sign_type"}, helper.getKeys());
		assertArrayEquals(new String[] {"100", "ab12", "MD5"}, helper.getValues());
	}
}
