package com.tormerix.models;

import com.tormerix.printService.PrintJsonBean;

import org.json.JSONObject;

/**
 * One element of a JSON receipt's "spos" array, read as PrintJsonBean reads it. For a barcode or
 * a QR code the content is the path of the image file written for it (ywm/ewm + index + .bmp).
 */
public class AIDLPrintModel extends PrintJsonBean {

	private String imagePath;

	public AIDLPrintModel(JSONObject element, int index) {
		super(element);
		if (getContentType() == CONTENTTYPE_YWM) {
			// index keeps each code's image file distinct, so two codes in one receipt do not
			// overwrite each other.
			imagePath = getYWMUrlPath(super.getContent(), getSize(), getHeight(), index);
		} else if (getContentType() == CONTENTTYPE_EWM) {
			imagePath = getEWMUrlPath(super.getContent(), getSize(), index);
		}
	}

	@Override
	public String getContent() {
		// Other content types keep the JSON content unchanged.
		return imagePath != null ? imagePath : super.getContent();
	}
}
