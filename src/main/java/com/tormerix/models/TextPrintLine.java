/*
 * A type 0 receipt line: the text with its alignment position, font size and bold and italic
 * style, all fixed at construction.
 */
package com.tormerix.models;

public class TextPrintLine extends PrintLine {

	private String content;
	private int size;
	private boolean bold;
	private boolean italic;

	/**
	 * @param size font size in pixels (printer dots)
	 */
	public TextPrintLine(String content, int position, int size, boolean bold, boolean italic) {
		// Type 0 marks a text line, as opposed to the bitmap line's 1.
		super(0, position);
		this.content = content;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
	}

	public String getContent() {
		return content;
	}

	public int getSize() {
		return size;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}
}
