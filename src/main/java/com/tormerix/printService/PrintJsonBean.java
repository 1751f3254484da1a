/*
 * Holds one entry of the JSON "spos" array and converts its raw fields into the codes
 * PrintJsonFactory switches on. The constructor reads each key in its own try block. A missing or
 * mistyped key only logs a stack trace and leaves that field null or 0, and later keys are still
 * read. Getters translate content-type strings into CONTENTTYPE_ codes, text levels into font
 * heights, and barcode or QR levels into pixel sizes.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.zxing.utils.QRUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJsonBean {

    private String content_type;
    private Integer size;
    private String content;

    private String position;
    private int offset;
    private int bold;
    private int italic;
    private int height;

    public static final int CONTENTTYPE_UNKOWN = 0;
    public static final int CONTENTTYPE_TXT = 1;
    public static final int CONTENTTYPE_JPG = 2;
    public static final int CONTENTTYPE_YWM = 3;
    public static final int CONTENTTYPE_EWM = 4;

    /**
     * These position codes differ from DataCollecter's 0/1/2, so callers translate them before
     * setting PrintParams.align.
     */
    public static final int LEFT = 5;
    public static final int CENTER = 6;
    public static final int RIGHT = 7;
    public static final int POSITION_UNKOWN = 8;

    //文字字体: FONT_16x16: 小字字体FONT_24x24: 中字字体 FONT_32x32 : 大字字体
    public static final int FONT_SIZE1 = 16;
    public static final int FONT_SIZE2 = 24;
    public static final int FONT_SIZE3 = 36;

	/**
	 * Pixel sizes for barcodes: one-dimension widths are multiples of ONE_SIZE, and QR sides start
	 * at ONE_SIZE2 and grow by ONE_LELVEL_SIZE per level. Barcode heights start at ONE_HEIGHT and
	 * grow by ONE_LELVEL_HEIGHT per level.
	 */
	public static final int ONE_SIZE = 128;
	public static final int ONE_SIZE2 = 118;
	public static final int ONE_LELVEL_SIZE = 38;
	public static final int ONE_HEIGHT = 70;
	public static final int ONE_LELVEL_HEIGHT = 20;

    public PrintJsonBean(JSONObject model){
        try {
            content_type = model.getString("content-type");

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            size = model.getInt("size");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        try {
            content = model.getString("content");
            LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"获取的content为 = " + content);
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
        try {
            position = model.getString("position");
        } catch (JSONException e4) {
            e4.printStackTrace();
        }
        try {
            offset = model.getInt("offset");
        } catch (JSONException e5) {
            e5.printStackTrace();
        }
        try {
            bold = model.getInt("bold");
        } catch (JSONException e6) {
            e6.printStackTrace();
        }
        try {
            italic = model.getInt("italic");
        } catch (JSONException e7) {
            e7.printStackTrace();
        }
        // For one-dimension entries the height is turned into pixels here, so getHeight already
        // returns pixels for them; level 2, for example, becomes 90.
        try {
            height = model.getInt("height");
            if(content_type.equals("one-dimension")){
            	height = getBMPheight(height);
            }
        } catch (JSONException e7) {
            e7.printStackTrace();
        }
        LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"content_type:"+content_type);
        LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"size:"+size);
        LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"content:"+content);
        LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"position:"+position);
        LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"offset:"+offset);
        LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"bold:"+bold);
        LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"height:"+height);
    }

    public int getContentType(){
        if(content_type.equals("txt")){
            return CONTENTTYPE_TXT;
        }
        if(content_type.equals("jpg")){
            return CONTENTTYPE_JPG;
        }
    	if(content_type.equals("one-dimension")){
        	return CONTENTTYPE_YWM;
        }
        if(content_type.equals("two-dimension")){
        	return CONTENTTYPE_EWM;
        }

        return CONTENTTYPE_UNKOWN;
    }
    
    /**
     * For txt, levels 1, 2 and 3 give 16, 24 and 36, and any other value is returned as given.
     * One-dimension and two-dimension levels go through getBMPsize and getBMPsize2, and other
     * types return the raw value.
     */
    public int getSize(){
     	//文字字体: FONT_16x16: 小字字体FONT_24x24: 中字字体 FONT_32x32 : 大字字体
        if(content_type.equals("txt")){
        if(this.size == 1){
         return FONT_SIZE1;
     }else if(this.size == 2){
         return FONT_SIZE2;
     }else if(this.size == 3){
         return FONT_SIZE3;
     }else{
         return size;
     }
        }else if(content_type.equals("one-dimension")){
           return getBMPsize(size);
       }else if(content_type.equals("two-dimension")){
           return getBMPsize2(size);
       }
       return size;
        
    }
    
    public String getContent(){
        return content;
    }
    /**
     * Matching on the suffix accepts any position ending in left, center or right. Anything else
     * falls back to LEFT, so the result is always one of the three codes.
     */
    public int getPosition(){
        if(position.endsWith("left")){
            return LEFT;
        }else if(position.endsWith("center")){
            return CENTER;
        }else if(position.endsWith("right")){
            return RIGHT;
        }else {
            return LEFT;
        }
    }
    public int getOffset(){
        return offset;
    }
    /**
     * Only the value 1 counts as bold; 0, a missing key or any other number means regular.
     */
    public boolean getBold(){
        if(bold == 1){
            return true;
        }else{
            return false;
        }
    }
    public boolean getItalic(){
        if(italic == 1){
            return true;
        }else
        return false;
    }
    /**
     * -1 selects the default of 50. getBMPheight never yields -1, so this default only reaches
     * entries that are not one-dimension.
     */
    public int getHeight(){
		if (height == -1) {
			return 50;
		}
    	return height;
    }
    /**
     * Writes the barcode image through QRUtil under a name built from index and returns the
     * matching fixed path. An IOException is only logged, and the path is returned anyway.
     */
    public String getYWMUrlPath(String content,int width,int height,int index){
    	String path = "/sdcard/com.android.cuppos_aidl/sign/sign/ywm"+index+".bmp";
    		try {
				QRUtil.getBarcodeWriteFile(content, width,height,"ywm"+index+".bmp");
			} catch (IOException e) {
				e.printStackTrace();
			}
    	return path;
	}
    /**
     * Works like getYWMUrlPath, but for a QR image whose side is length.
     */
    public String getEWMUrlPath(String content,int length,int index){
    	String path = "/sdcard/com.android.cuppos_aidl/sign/sign/ewm"+index+".bmp";
    		try {
				QRUtil.getRQWriteFile(content, length,"ewm"+index+".bmp");
			} catch (IOException e) {
				e.printStackTrace();
			}
    	return path;
	}
    /**
     * The path is fixed and content is not used.
     */
    public String getJPGUrlPath(String content){
    	return "/sdcard/com.android.cuppos_aidl/sign/sign/jpg.bmp";
	}

	/**
	 * Levels 1-3 give 128, 256 or 384, and any other level gives 128.
	 */
	public int getBMPsize(int size) {
		switch(size){
		case 1:
		case 2:
		case 3:
			return size * ONE_SIZE;
		}
		return ONE_SIZE;
	}
	
	/**
	 * Levels 1-8 give 118 plus 38 for each level above 1, so level 3 gives 194 and level 8 gives
	 * 384. Other levels give 118.
	 */
	public int getBMPsize2(int size) {
		switch(size){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return ONE_SIZE2 + ((size-1) * ONE_LELVEL_SIZE);
		}
		return ONE_SIZE2;
	}


	/**
	 * Levels 1, 2 and 3 give 70, 90 and 110, and anything else gives 70.
	 */
	public int getBMPheight(int height) {
		switch(height){
		case 1:
			return ONE_HEIGHT;
		case 2:
			return ONE_HEIGHT+ONE_LELVEL_HEIGHT;
		case 3:
			return ONE_HEIGHT+ONE_LELVEL_HEIGHT+ONE_LELVEL_HEIGHT;
		}
		return ONE_HEIGHT;
	}
}
