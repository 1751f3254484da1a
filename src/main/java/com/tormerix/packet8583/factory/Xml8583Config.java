/*
 * Builds an IsoPackage field layout from the iso8583.xml asset with a pull parser. Nothing is
 * collected until the start tag named ISO8583CONFIG appears; each start tag after it becomes an
 * IsoField through readField, added to the package when no field is open and to the innermost open
 * field otherwise. A stack of open fields tracks the nesting, and the end tag that finds the stack
 * empty closes the config element and returns the package.
 */
package com.tormerix.packet8583.factory;

import android.content.Context;
import android.util.Xml;

import com.tormerix.log.LogUtil;
import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a field layout from the asset iso8583.xml: the element named by ISO8583CONFIG holds one
 * element per field in wire order, sub-fields nested in their parent; attributes as IsoField names them.
 */
public class Xml8583Config {

	private static final String XML8583FILE = "iso8583.xml";

	/**
	 * Public and not final, so a caller may name another root element before calling
	 * readXml8583Bean.
	 */
	public String ISO8583CONFIG = "ISO8583Config";

	private Context context;

	public Xml8583Config(Context context) {
		this.context = context;
	}

	/**
	 * The layout of the ISO8583CONFIG tag, or null when it cannot be read
	 */
	public IsoPackage readXml8583Bean() {
		InputStream is = null;
		try {
			is = context.getAssets().open(XML8583FILE);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			IsoPackage pack = null;
			//当前打开的父域
			List<IsoField> parents = new ArrayList<IsoField>();
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if (pack == null) {
						if (parser.getName().equals(ISO8583CONFIG)) {
							pack = new IsoPackage();
						}
					} else {
						IsoField field = readField(parser);
						if (parents.isEmpty()) {
							pack.add(field);
						} else {
							parents.get(parents.size() - 1).addChild(field);
						}
						// Every field is pushed, even one without children, so each end tag pops
						// exactly its own field.
						parents.add(field);
					}
				} else if (eventType == XmlPullParser.END_TAG && pack != null) {
					if (parents.isEmpty()) {
						return pack;
					}
					parents.remove(parents.size() - 1);
				}
				eventType = parser.next();
			}
			// Reached when no end tag closed the config element, including the case where it never
			// appeared and pack is still null.
			return pack;
		} catch (Exception e) {
			LogUtil.se(getClass(), "read " + XML8583FILE + " " + ISO8583CONFIG + " failed: " + e);
			// A missing asset, malformed XML or a non-numeric length attribute all end here as
			// null.
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private IsoField readField(XmlPullParser parser) {
		IsoField field = new IsoField();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if (name.equals(IsoField.ID)) {
				field.setId(value);
			} else if (name.equals(IsoField.TYPE)) {
				field.setType(value);
			} else if (name.equals(IsoField.LENGTH)) {
				field.setLength(Integer.parseInt(value.trim()));
			} else if (name.equals(IsoField.ALIGN)) {
				field.setAlign(value);
			} else if (name.equals(IsoField.LENGTHTYPE)) {
				field.setLengthType(value);
			} else if (name.equals(IsoField.FILL)) {
				field.setFill(value);
			}
		}
		return field;
	}
}
