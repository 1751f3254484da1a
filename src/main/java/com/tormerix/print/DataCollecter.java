/*
 * Turns print content into printer raster bytes, with 48 bytes for each 384-dot row. Loading the
 * class tries to load a native library and records in Property whether that worked. Text layout
 * goes through that library's native methods, and bitmaps are rasterised in Java by
 * getBmpPrintData. Both helpers take their settings from a PrintParams, whose align must hold
 * LEFT, CENTER or RIGHT (0, 1, 2). init is a separate call that may enlarge ONETIME.
 */
package com.tormerix.print;

import android.graphics.Bitmap;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.printService.PrintParams;
import com.tormerix.utils.BCDHelper;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import java.io.UnsupportedEncodingException;

public class DataCollecter {
	/**
	 * Font codes for the format argument of the native layout calls; the _B codes are the bold
	 * variants of the same sizes, offset by 10.
	 */
	public static final int FONT_16x16 = 0;
	public static final int FONT_24x24 = 1;
	public static final int FONT_32x32 = 2;
	public static final int FONT_16x16_B = 10;
	public static final int FONT_24x24_B = 11;
	public static final int FONT_32x32_B = 12;
	public static final int ZOOM_1X1 = 0;
	public static final int ZOOM_1X2 = 1;
	public static final int ZOOM_2X1 = 2;
	public static final int ZOOM_2X2 = 3;
	public static final int ZOOM_3X2 = 4;
	public static final int ZOOM_4X3 = 5;
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	/**
	 * Values for the fonttype argument of GetPrintDataByFontType and its NoFeed variant.
	 */
	public static final int ST = 0;
	public static final int FS = 1;
	public static final int KT = 2;

	/**
	 * Bytes per printed row: 48 bytes of 8 dots give the 384-dot width held in ONEPIXS.
	 */
	public static final int ONELINE = 48;
	/**
	 * Not final because init may multiply it by 4.
	 */
	public static int ONETIME = 20;
	public static final int ONEPIXS = 384;

	static {
		// Throwable is caught, so a missing library (UnsatisfiedLinkError) does not stop the class
		// from loading. The native methods can only work when this load succeeded, and the
		// Property flag records which case applies.
		try {
			System.loadLibrary("bw_printer_collecter");
			LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,"存在bw_printer_collecter库");
			LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,"Existing bw_printer_collecter library");
			Property.getInstance().setPrintLibExist(true);
		} catch (Throwable e) {
			LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,"无bw_printer_collecter库");
			LogUtil.si(DataVerify.class, LogUtil.LOG_PRINT,"No bw_printer_collecter library");
			Property.getInstance().setPrintLibExist(false);
		}
	}
	
	/**
	 * Queries printer 0, and only when its reported type is 0x05 raises ONETIME, from 20 to 80.
	 * The multiplication applies to whatever value ONETIME holds at the time.
	 */
	static public void init() {
		PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
		PosPrinter.getPrinterInfo(0, posPrinterInfo);
		if(posPrinterInfo != null && posPrinterInfo.mType == 0x05){
			DataCollecter.ONETIME *= 4;
			LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT,"底座打印机，使用4k缓存");
		}
	}

	
	/*
	 * 功能：根据字体的设置，得到排版数据
	 * 
	 * 参数：format - 打印的字体 文字字体: FONT_16x16: 小字体FONT_24x24: 中字体 FONT_32x32 : 大字体
	 * FONT_16x16_B: 加粗小字体 FONT_24x24_B: 加粗中字体 FONT_32x32_B : 加粗大字体 byte[] data -
	 * 需要打印的数据 int datalen - 数据长度 int linespace - 行间的间距 int align - 对齐方式 int zoom - 宽高比
	 * 
	 * 
	 * 返回值：NULL: 排版异常 byte[]：排版结果
	 */
	static public native byte[] GetPrintData(int format, byte[] data,
			int datalen, int linespace, int align, int zoom);

	/*
	 * 功能：根据字体、方向的设置，得到排版数据
	 * 
	 * 参数：format - 打印的字体 文字字体: FONT_16x16: 小字体FONT_24x24: 中字体 FONT_32x32 : 大字体
	 * FONT_16x16_B: 加粗小字体 FONT_24x24_B: 加粗中字体 FONT_32x32_B : 加粗大字体 byte[] data -
	 * 需要打印的数据 int datalen - 数据长度 int linespace - 行间的间距 int align - 对齐方式 int zoom - 宽高比 int
	 * fonttype - 字体排版方向 ST / FS / KT
	 * 
	 * 
	 * 返回值：NULL: 排版异常 byte[]：排版结果
	 */
	static public native byte[] GetPrintDataByFontType(int format,
			byte[] data, int datalen, int linespace, int align, int zoom,
			int fonttype);
	/**
	 * Takes the same parameters as GetPrintDataByFontType; getTextPrintData picks this variant
	 * when PrintParams.isNoFeed() is true.
	 */
	static public native byte[] GetPrintDataByFontTypeNoFeed(int format,
			byte[] data, int datalen, int linespace, int align, int zoom,
			int fonttype);

	/*
	 * 功能：根据图片的设置，得到排版数据
	 * 
	 * 参数：Bitmap bitmap - 需要打印的图片 int linespace - 行间的间距 int align - 图片对齐方式
	 * 
	 * 
	 * 返回值：NULL: 排版异常 byte[]：排版结果
	 */
	static public native byte[] GetBitmapPrintData(Bitmap bitmap, int linespace,
			int align);

	// 生成字符打印信息
	public static byte[] getTextPrintData(String content, PrintParams param) {

		// A null argument yields null, which is also how the native calls report a layout failure.
		if (content == null || param == null)
			return null;
		byte[] Tdata = null;
		try {
			// The native routines receive GB18030 bytes, so the byte count, not the character
			// count, is passed as datalen.
			Tdata = content.getBytes("GB18030");
			LogUtil.si(
					DataCollecter.class,
					LogUtil.LOG_PRINT,
					"GBK字符数据为 "
							+ BCDHelper.hex2DebugHexString(Tdata, Tdata.length));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT,
				"准备获取TEXT数据！！！！");
		LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT,
				"Get ready to get the TEXT data！！！！");
		if (param.isNoFeed()) {
			LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "NoFeed！！！！");
			return DataCollecter.GetPrintDataByFontTypeNoFeed(
					param.getFormat(), Tdata, Tdata.length, param.getLinespace(),
					param.getAlign(), param.getZoom(), param.getFontType());
		} else
			return DataCollecter.GetPrintDataByFontType(param.getFormat(),
					Tdata, Tdata.length, param.getLinespace(), param.getAlign(),
					param.getZoom(), param.getFontType());
	}

	// 生成位图打印信息
	public static byte[] getBmpPrintData(Bitmap bitmap, PrintParams param) {

		// The buffer covers the bitmap rows plus linespace extra rows of ONELINE bytes each, and
		// the extra rows stay zero, so they print blank below the image. For example, 100 rows
		// with linespace 4 give 48*104 = 4992 bytes.
		int length = ONELINE * (bitmap.getHeight() + param.getLinespace());
		byte[] data = new byte[length];
		int linewidth = 0;
		int color = 0;
		int pixwidth = Math.min(bitmap.getWidth(), ONEPIXS);
		int pixheight = bitmap.getHeight();

		int r = 0;
		int g = 0;
		int b = 0;
		int gray = 128;
		byte bit = 0;
		int align = 0;

		LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "pixwidth "
				+ pixwidth);
		LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "pixheight "
				+ pixheight);

		// Rounds up to whole bytes: 200 pixels give (200+7)/8 = 25.
		linewidth = (pixwidth + 7) / 8;
		LogUtil.si(DataCollecter.class, LogUtil.LOG_PRINT, "linewidth "
				+ linewidth);

		// The alignment becomes a byte offset into each row: with 25 bytes, CENTER gives (48-25)/2
		// = 11 and RIGHT gives 23. Any other value leaves 0, the same as LEFT.
		switch (param.getAlign()) {
		case LEFT:
			align = 0;
			break;
		case CENTER:
			align = (ONELINE - linewidth) / 2;
			break;
		case RIGHT:
			align = (ONELINE - linewidth);
			break;
		}

		for (int i = 0; i < pixheight; ++i) {
			for (int k = 0; k < pixwidth; ++k) {
				color = bitmap.getPixel(k, i);
				// 分离三原色
				r = ((color & 0xFF0000) >> 16);
				g = ((color & 0xFF00) >> 8);
				b = (color & 0xFF);
				gray = (r * 30 + g * 59 + b * 11) / 100;
				// Blends the gray toward white by alpha: alpha 255 keeps the gray and alpha 0
				// gives 255, so transparent pixels stay blank.
				gray = (gray * (color >>> 24) + 255 * (255 - (color >>> 24))) / 255;
				bit = gray <= 95 ? (byte) 1 : 0;
				// Pixels are packed most significant bit first, so pixel k=10 of row i lands in
				// byte align+48*i+1 at bit 5. OR-ing relies on the buffer starting all zero.
				data[align + i * ONELINE + k / 8] |= (bit << (7 - (k % 8)));
			}
		}

		return data;
	}

}
