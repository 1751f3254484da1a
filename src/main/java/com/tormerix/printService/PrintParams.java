/*
 * Carries the layout settings that one print call needs: font format, alignment, line spacing,
 * zoom, font type and whether to suppress the feed. Each constructor fills every field, and zoom
 * and font type default to 0 and NoFeed to false when not given. The setters let one instance be
 * reused and changed between items, and DeepClone gives an independent copy.
 */
package com.tormerix.printService;

/** 打印参数 */
public class PrintParams {
    
    /**
     * Font code, one of DataCollecter's FONT_ constants.
     */
    private int format;
    /**
     * Alignment code LEFT, CENTER or RIGHT as defined in DataCollecter (0, 1, 2).
     */
    private int align;
    /**
     * Extra space between lines; for bitmaps it adds this many blank 48-byte rows below the image.
     */
    private int linespace;
    private int zoom;
    private int fontType;
    /**
     * When true, DataCollecter.getTextPrintData uses the native NoFeed layout variant.
     */
    private boolean NoFeed = false;

    public PrintParams(int format,int align,int linespace){
        this.format = format;
        this.align = align;
        this.linespace = linespace;
        this.zoom = 0;
        this.fontType = 0;
        this.NoFeed = false;
    }
    public PrintParams(int format,int align,int linespace, boolean ifNoFeed){
        this.format = format;
        this.align = align;
        this.linespace = linespace;
        this.zoom = 0;
        this.fontType = 0;
        this.NoFeed = ifNoFeed;
    }

    public PrintParams(int format,int align,int linespace,int zoom){
        this.format = format;
        this.align = align;
        this.linespace = linespace;
        this.zoom = zoom;
        this.fontType = 0;
        this.NoFeed = false;
    }
    
    public PrintParams(int format,int align,int linespace,int zoom, boolean ifNoFeed){
        this.format = format;
        this.align = align;
        this.linespace = linespace;
        this.zoom = zoom;
        this.fontType = 0;
        this.NoFeed = ifNoFeed;
    }
    
    public PrintParams(int format,int align,int linespace,int zoom, int fontType){
        this.format = format;
        this.align = align;
        this.linespace = linespace;
        this.zoom = zoom;
        this.fontType = fontType;
        this.NoFeed = false;
    }
    public PrintParams(int format,int align,int linespace,int zoom, int fontType, boolean ifNoFeed){
        this.format = format;
        this.align = align;
        this.linespace = linespace;
        this.zoom = zoom;
        this.fontType = fontType;
        this.NoFeed = ifNoFeed;
    }
    
    public boolean isNoFeed() {
		return NoFeed;
	}

	public void setNoFeed(boolean ifNoFeed) {
		this.NoFeed = ifNoFeed;
	}
    
    public int getFontType() {
        return fontType;
    }

    public void setFontType(int fontType) {
        this.fontType = fontType;
    }


    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getLinespace() {
        return linespace;
    }

    public void setLinespace(int linespace) {
        this.linespace = linespace;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

	@Override
	public String toString() {
		return "PrintParams [format=" + format + ", align=" + align
				+ ", linespace=" + linespace + ", zoom=" + zoom + ", fontType="
				+ fontType + ", NoFeed=" + NoFeed + "]";
	}
	// 深度克隆，克隆一个新的对象，对象里的值和原对象相等
	public PrintParams DeepClone(){
		// All six fields are primitives, so the copy shares nothing with this object, and a change
		// to either leaves the other untouched.
		PrintParams param = new PrintParams(format, align, linespace,
				zoom, fontType, NoFeed);
		return param;  
	}
}
