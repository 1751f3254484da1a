/*
 * Holds the settings for one piece of printed content, with getters that substitute defaults for
 * unset values: the content type starts as "txt", a size of 0 reads as 1, null content reads as an
 * empty string, and a height of 0 reads as -1.
 */
package com.tormerix.utils;

public class PrintParams {
	private String ContentType = "txt";
	private int Size;
	private String Content;
	private int Position;
	private boolean Bold;
	private int Height;

	public String getContentType() {
		return ContentType;
	}

	public void setContentType(String contentType) {
		ContentType = contentType;
	}

	public int getSize() {
		return Size == 0 ? 1 : Size;
	}

	public void setSize(int size) {
		Size = size;
	}

	public String getContent() {
		return Content == null ? "" : Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public int getPosition() {
		return Position;
	}

	public void setPosition(int position) {
		Position = position;
	}

	public boolean getBold() {
		return Bold;
	}

	public void setBold(boolean bold) {
		Bold = bold;
	}

	public int getHeight() {
		return Height == 0 ? -1 : Height;
	}

	public void setHeight(int height) {
		Height = height;
	}

}
