/*
 * Converts two PrintParams into the spos JSON that the printer's JSON print calls take, and checks
 * each field, every one written as a string. Fields left unset show the defaults: content-type
 * txt, size 1, position left, bold 0 and height -1. Position 1 becomes center.
 */
package com.tormerix.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParseTest {

	@Test
	public void printParamsBecomeSposJson() throws Exception {
		PrintParams title = new PrintParams();
		title.setContent("Sale");
		title.setSize(24);
		title.setPosition(1);
		title.setBold(true);
		PrintParams qr = new PrintParams();
		qr.setContentType(JsonParse.CONTENTTYPE_TWO_DIMENSION);
		qr.setContent("https://pay.example/1");
		// Height is set only on the QR item, so the title keeps the -1 default.
		qr.setHeight(200);

		JSONArray spos = new JSONObject(JsonParse.jsonParse(Arrays.asList(title, qr))).getJSONArray("spos");
		assertEquals(2, spos.length());
		JSONObject first = spos.getJSONObject(0);
		assertEquals("txt", first.getString("content-type"));
		assertEquals("Sale", first.getString("content"));
		assertEquals("24", first.getString("size"));
		assertEquals("center", first.getString("position"));
		assertEquals("1", first.getString("bold"));
		assertEquals("-1", first.getString("height"));
		JSONObject second = spos.getJSONObject(1);
		assertEquals("two-dimension", second.getString("content-type"));
		assertEquals("https://pay.example/1", second.getString("content"));
		assertEquals("1", second.getString("size"));
		assertEquals("left", second.getString("position"));
		assertEquals("0", second.getString("bold"));
		assertEquals("200", second.getString("height"));
	}
}
