/*
 * Exposes a POS printer SDK to JavaScript and other callers and builds print jobs in one of three
 * typesetting modes held in printType. Mode 0 writes into the SDK cache, either directly or
 * batched in list_printData when print optimization is supported. Mode 1 goes through the
 * PrintService singleton with PrintParams. Mode 2 lays lines out in a PrinterLayout that
 * beginPrint renders to one bitmap. The usual order is cleanCache, then addPrintLine for each
 * line, then beginPrint with a listener. SDK events return through mPrintEventListener and
 * printerListener to the last stored OnPrinterListener.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.PrinterInfo;
import com.tormerix.define.Property;
import com.tormerix.models.AIDLPrintModel;
import com.tormerix.models.AIDLPrintTaskManager;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.printService.PrintJsonFactory;
import com.tormerix.printService.PrintParams;
import com.tormerix.printService.PrintService;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.SaveBitmap;
import com.tormerix.verify.DataVerify;
import com.tormerix.widgets.PrinterLayout;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.tormerix.log.LogUtil.LOG_PRINT;
import static com.tormerix.log.LogUtil.se;
import static com.tormerix.log.LogUtil.si;

/**
 * Holds one open PosPrinter plus per-mode job state in fields declared near the end of the class.
 * That state is shared by the public entry points, the background threads started by print and
 * printNoFeed, and the SDK and broadcast callbacks.
 */
public class PrinterBinder extends BaseService {

	private static String TAG = "AIDLPrinterService";
	/**
	 * The listener for the current job. print, printNoFeed, beginPrint and refreshCallBack replace
	 * it, and it is read only through printerListener, so SDK events reach whichever listener was
	 * stored last.
	 */
	private OnPrinterListener printer_callback = null;
	/**
	 * These codes are what OnPrinterListener.onError receives. mPrintEventListener picks one from
	 * the SDK error state, and beginPrint sends the low-battery code itself when the battery level
	 * is below 15.
	 */
	public static final int PRINTER_ERROR_NO_PAPER = -40002;
	public static final int PRINTER_ERROR_OVER_HEAT = -40003;
	public static final int PRINTER_ERROR_OTHER = -40005;
	public static final int PRINTER_ERROR_LOW_BATTERY = -40006;
	public static final int PRINTER_ERROR_STATE = -40007;


	/**
	 * Opens printer 0 when mPosPrinter is null; the field initializer sets it to null before this
	 * body runs. With no printers the field stays null. The receiver is registered on the given
	 * context for the reconnect and ready actions, and the mode-2 layout is always created here.
	 */
	public PrinterBinder(@NonNull Context c){
		androidContext = c;
		if(mPosPrinter==null){
			printerNum = PosPrinter.getNumberOfPrinters();
			if (printerNum > 0) {
				if (LOG_PRINT) {
					si(getClass(), "打印机数量为:" + printerNum);
					si(getClass(), "The number of printers is:" + printerNum);
				}

				PosPrinterInfo printerInfo = new PosPrinterInfo();
				// The SDK fills the passed PosPrinterInfo for index 0.
				PosPrinter.getPrinterInfo(0, printerInfo);
				if (printerInfo != null) {
					// The X pixel width is only logged, and only when logging is on and the value
					// differs from 1048575; nothing stores it.
					if (printerInfo.mPixelX != 1048575 && LOG_PRINT) {
						si(getClass(), "获取打印机X轴像素点长度为" + printerInfo.mPixelX);
						si(getClass(), "Get the printer X axis pixel point length " + printerInfo.mPixelX);
					}
				}

				// Only index 0 is opened here; selectPosPrinter can switch to another index later.
				mPosPrinter = PosPrinter.open(0);
			} else {
				if (LOG_PRINT) {
					se(getClass(), "无打印机！请检查设备！");
					se(getClass(), "No printer!Please check the equipment!");
				}
			}
		}
		// Both actions are handled by myReceiver, which reopens printer 0.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
		filter.addAction("com.pos.action.POS_PRINTER_READY");
		c.registerReceiver(myReceiver, filter);
		// Setters that need the layout recreate it if it is null.
		printerLayout = new PrinterLayout(c);
	}

	/**
	 * On the first call this fills mPrinterInfo from printer 0; after that it returns the same
	 * cached object. Once selectPosPrinter has run, that object describes the selected printer
	 * instead of printer 0.
	 */
	public PrinterInfo getPrinterInfoForNow(){
		if(mPrinterInfo==null){
			mPrinterInfo = new PrinterInfo();
			PosPrinterInfo con = new PosPrinterInfo();
			PosPrinter.getPrinterInfo(0, con);
			mPrinterInfo.setType(con.mType);
			mPrinterInfo.setName(con.mName);
			mPrinterInfo.setMac(con.mAddress);
			mPrinterInfo.setId(0);
		}
		return mPrinterInfo;
	}

	/**
	 * Asks the SDK on every call. Unlike getPrinterInfo, it leaves printerNum unchanged.
	 */
	public int getPrinterNum()
	{
		return PosPrinter.getNumberOfPrinters();
	}

	/**
	 * Builds one PrinterInfo per SDK printer, with its index as the id. It also refreshes
	 * printerNum, which is the bound selectPosPrinter checks against.
	 */
	public List<PrinterInfo> getPrinterInfo() {
		List<PrinterInfo> listinfo = new ArrayList<PrinterInfo>();
		printerNum = PosPrinter.getNumberOfPrinters();
			if (printerNum > 0) {
				si(getClass(), LOG_PRINT,"getNumberOfPrinters numOfPrinter= " + printerNum) ;
				for (int i = 0; i < printerNum; i++) {
					PosPrinterInfo info = new PosPrinterInfo();
					PrinterInfo temp = new PrinterInfo();
					PosPrinter.getPrinterInfo(i, info);
					si(getClass(), LOG_PRINT,"i = " + i + ", info= " + info.toString());
					temp.setType(info.mType);
					temp.setName(info.mName);
					temp.setMac(info.mAddress);
					temp.setId(i);
					listinfo.add(temp);
				}
			}else{
				// Zero printers yields null, not an empty list, so callers must check for null.
				listinfo = null;
			}
		return listinfo;
	}

	//选择打印机
	public boolean selectPosPrinter(int index) {
		// The index is checked against the last stored printerNum. For example, with 2 printers,
		// index 2 fails and index 1 passes. A negative index passes this check and is handed to
		// PosPrinter.open.
		if (index > printerNum - 1) {
			se(getClass(), LOG_PRINT,"选择打印机索引溢出，设备打印机数目为" + printerNum + "选择索引不能大于" + (printerNum - 1)
					+ "选择索引" +  index);
			se(getClass(), LOG_PRINT,"Select printer index overflow，the number of equipment printers is "
					+ printerNum + "select the index cannot be greater than " + (printerNum - 1) + "choose the index " +  index);
			return false;
		}

		// The current printer is released and the field nulled before the new index is opened.
		if (null != mPosPrinter) {
			si(getClass(), LOG_PRINT,"release PosPrinter!");
			mPosPrinter.release();
			mPosPrinter = null;
		}

		si(getClass(), LOG_PRINT,"selectPosPrinter [" + index + "]");

		mPosPrinter = PosPrinter.open(index);
		PosPrinterInfo info = new PosPrinterInfo();
		// mPrinterInfo is updated in place, so an object getPrinterInfoForNow returned earlier
		// changes along with the selection.
		if (null == mPrinterInfo) {
			mPrinterInfo = new PrinterInfo();
		}
		if (null != mPosPrinter) {
			PosPrinter.getPrinterInfo(index, info);
			mPrinterInfo.setType(info.mType);
			mPrinterInfo.setName(info.mName);
			mPrinterInfo.setMac(info.mAddress);
			mPrinterInfo.setId(index);
			return true;
		} else {
			// If the requested index could not be opened, printer 0 is reopened and recorded as
			// the selection, and false is returned.
			mPosPrinter = PosPrinter.open(0);
			PosPrinter.getPrinterInfo(0, info);
			mPrinterInfo.setType(info.mType);
			mPrinterInfo.setName(info.mName);
			mPrinterInfo.setMac(info.mAddress);
			mPrinterInfo.setId(0);
			return false;
		}
	}


	/**
	 * Cached description of the selected printer, filled lazily by getPrinterInfoForNow or
	 * directly by selectPosPrinter.
	 */
	private PrinterInfo mPrinterInfo = null;
	/**
	 * Internal callback shape; the printerListener field implements it by forwarding to
	 * printer_callback.
	 */
	private interface PrinterListener{
		void onStart();
		void onFinish();
		void onError(int errorCode, String detail);
	}

	/**
	 * Runs a whole JSON job on a new thread and returns at once. Exceptions inside the job are
	 * only printed, so the declared throws never comes from the job itself. In mode 1 the JSON and
	 * bitmaps go to PrintJsonFactory and then PrintService. Otherwise each "spos" element becomes
	 * an AIDLPrintModel, queued and then written to the SDK cache by PrintModel. Completion
	 * arrives later through mPrintEventListener.
	 */
	@Deprecated
	@JavascriptInterface
	public void print(@NonNull final String json, final Bitmap[] bitmap, @NonNull final OnPrinterListener listener)
			throws Exception{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Step printing is turned off for the length of the job and turned back on by
				// onFinish, onError or a failure while the job is built.
				printer_callback = listener;
				try {
					setPrintStepEnable(false);
					// Mode 1 hands the job to PrintService and returns without touching the SDK
					// cache or installing mPrintEventListener.
					if (printType == 1){
						PrintJsonFactory printJsonFactory;
						printJsonFactory = new PrintJsonFactory(json, bitmap);
						printJsonFactory.AddToPrintService(printParams);
						PrintService.getInstance().print(printer_callback);
						return ;
					}

					// printJson keeps the last parsed job. A missing "spos" key makes getJSONArray
					// throw, which ends the job in the catch block.
					printJson = new JSONObject(json);
					si(getClass(), LOG_PRINT,"-------获取打印单元数据------");
					si(getClass(), LOG_PRINT,"-------Gets the print cell data------");
					JSONArray jsonArray = printJson.getJSONArray("spos");
					for (int i = 0; i < jsonArray.length(); i++) {
						si(getClass(), LOG_PRINT,"获取第" + (i+1) + "JSON数据");
						si(getClass(), LOG_PRINT,"Get the " + (i+1) + " JSON data");
						Object o = jsonArray.opt(i);
						// Every element of "spos" is cast to JSONObject; a non-object element
						// throws ClassCastException, which the handler below catches.
						AIDLPrintModel model = new AIDLPrintModel((JSONObject)o,i);
						// The task queue is reached through static calls, so it is one queue for
						// the whole process. It is cleared after the cache is built and again on
						// any failure.
						AIDLPrintTaskManager.addTask(model);
					}

					si(getClass(), LOG_PRINT,"-------开始打印数据------");
					si(getClass(), LOG_PRINT,"-------Start printing data------");

					// Drops anything already in the SDK cache, such as lines added by
					// addPrintLine, so only this job's content is printed.
					mPosPrinter.cleanCache();//清空底层缓存区

					// The listener is installed before print() so that this job's onInfo and
					// onError events are translated.
					mPosPrinter.setOnEventListener(mPrintEventListener);

					for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
						si(getClass(), LOG_PRINT,"组织第" + (i+1) + "条打印数据");
						si(getClass(), LOG_PRINT,"Organizing the " + (i+1) + " print data");
						// Image models take bitmaps in array order because PrintModel advances
						// index. For example, two image models use bitmap[0] and then bitmap[1].
						PrintModel(AIDLPrintTaskManager.getTask(i),bitmap);
					}

					AIDLPrintTaskManager.clearTask(); //清空打印队列
					// Resetting index lets the next job start again at bitmap[0].
					index = 0;
					si(getClass(), LOG_PRINT,"-------onStart()------");
					// onStart reaches the caller before the SDK print call is made.
					printerListener.onStart();
					si(getClass(), LOG_PRINT,"-------组织feedline------");
					si(getClass(), LOG_PRINT,"-------Organization feedline------");
					// feedline is three newlines plus feedlineNum more. For example, feedlineNum 2
					// gives five newlines, added as text after the content.
					feedline = "\n\n\n";

					for (int i = 0; i < feedlineNum; i++) {
						feedline = feedline + "\n";
					}

					mPosPrinter.addTextToCurCache(feedline);
					si(getClass(), LOG_PRINT,"-------Print()------");
					mPosPrinter.print();
					
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing the shared queue and the index means the next job starts from an
					// empty queue and bitmap[0].
					AIDLPrintTaskManager.clearTask();
					index = 0;
					// A null printer makes setPrintStepEnable(false) throw at the start, and this
					// check keeps the catch block from calling it again.
					if (mPosPrinter != null) {
						setPrintStepEnable(true);
					}
				}

			}
		}).start();

	}


	//不带feedline打印接口
	@Deprecated
	@JavascriptInterface
	public void printNoFeed(@NonNull final String args, final Bitmap[] bitmap, @NonNull final OnPrinterListener listener)
			throws Exception{
		// Same flow as print, but no trailing newlines are added, so feedlineNum has no effect
		// here. The step-printing and cleanup rules of print apply the same way.
		new Thread(new Runnable() {
			@Override
			public void run() {
				printer_callback = listener;
				try {
					setPrintStepEnable(false);
					if (printType == 1){
						PrintJsonFactory printJsonFactory;
						printJsonFactory = new PrintJsonFactory(args, bitmap);
						printJsonFactory.AddToPrintService(printParams);
						PrintService.getInstance().print(printer_callback);
						return ;
					}

					printJson = new JSONObject(args);
					si(getClass(), LOG_PRINT,"-------获取打印单元数据------");
					si(getClass(), LOG_PRINT,"-------Gets the print cell data------");
					JSONArray jsonArray = printJson.getJSONArray("spos");
					for (int i = 0; i < jsonArray.length(); i++) {
						si(getClass(), LOG_PRINT,"获取第" + (i+1) + "JSON数据");
						si(getClass(), LOG_PRINT,"Get the " + (i+1) + " JSON data");
						Object o = jsonArray.opt(i);

						AIDLPrintModel model = new AIDLPrintModel((JSONObject) o,i);

						AIDLPrintTaskManager.addTask(model);
					}

					si(getClass(), LOG_PRINT,"-------开始打印数据------");
					si(getClass(), LOG_PRINT,"-------Start printing data------");

					mPosPrinter.cleanCache();//清空底层缓存区
					mPosPrinter.setOnEventListener(mPrintEventListener);
					for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
						si(getClass(), LOG_PRINT,"组织第" + (i+1) + "条打印数据");
						si(getClass(), LOG_PRINT,"Organizing the " + (i+1) + " print data");
						PrintModel(AIDLPrintTaskManager.getTask(i),bitmap);
					}

					AIDLPrintTaskManager.clearTask();//清空打印队列
					index = 0;
					si(getClass(), LOG_PRINT,"-------onStart()------");
					printerListener.onStart();
					si(getClass(), LOG_PRINT,"-------Print()------");
					mPosPrinter.print();

				} catch (Exception e) {
					e.printStackTrace();
					AIDLPrintTaskManager.clearTask();
					index = 0;
					if (mPosPrinter != null) {
						setPrintStepEnable(true);
					}
				}

			}
		}).start();

	}


	//设置打印走张距离
	@Deprecated
	@JavascriptInterface
	public void printBottomFeedLine(int num) throws Exception{
		// Only print() reads feedlineNum, and the value persists for later jobs. A negative value
		// adds nothing beyond the three fixed newlines.
		feedlineNum = num;
	}

	//设置打印走张距离
	@Deprecated
	@JavascriptInterface
	public void setBottomFeedLine(int num) throws Exception{
		// Same effect as printBottomFeedLine.
		feedlineNum = num;
	}


	/**
	 * Installed on the SDK printer by print, printNoFeed and beginPrint. It turns SDK callbacks
	 * into printerListener calls and switches step printing back on when a job finishes or fails.
	 */
	PosPrinter.EventListener mPrintEventListener = new PosPrinter.EventListener() {
		@Override
		public void onInfo(PosPrinter posPrinter, int what, int extra) {

			// onInfo ignores what and extra and reads the printer's current state instead. Only
			// state 1 is reported as a finish; other states are only logged.
			PosPrintStateInfo curState = new PosPrintStateInfo();
			mPosPrinter.getPrintStateInfo(curState);
			int status = curState.mState;

			si(getClass(), LOG_PRINT,"打印onInfo返回 status = " +  status + " what = " + what + " extra = " + extra);
			si(getClass(), LOG_PRINT,"Print onInfo to return status = " +  status + " what = " + what + " extra = " + extra);
			switch (status) {
				case 1:
					printerListener.onFinish();
					setPrintStepEnable(true);
					break;
				default:
					break;
			}
		}

		@Override
		public void onError(PosPrinter posPrinter, int status, int extra) {
			si(getClass(), LOG_PRINT,"打印onError返回 status = " +  status + " extra = " + extra);
			si(getClass(), LOG_PRINT,"Print onError to return status = " +  status + " extra = " + extra);
			// Example mappings: status 2 gives PRINTER_ERROR_NO_PAPER; status 4 with extra 8 gives
			// the low-battery code; status 4 with extra 3 gives PRINTER_ERROR_STATE; an unlisted
			// status such as 3 gives PRINTER_ERROR_OTHER.
			switch(status) {
				case 1:
					printerListener.onError(PRINTER_ERROR_OVER_HEAT,"Printer overheat");
					break;
				case 2:
					printerListener.onError(PRINTER_ERROR_NO_PAPER,"Printer needs paper");
					break;
				case 4:
					if (extra == 8){
						printerListener.onError(PRINTER_ERROR_LOW_BATTERY,"The battery doesn't exist");
					}else{
						printerListener.onError(PRINTER_ERROR_STATE,"The printer state is error");
					}
					break;
				case 6:
				case 8:
					printerListener.onError(PRINTER_ERROR_LOW_BATTERY,"The battery doesn't exist");
					break;
				default:
					printerListener.onError(PRINTER_ERROR_OTHER,"Other errors");
					break;
			}
			
			si(getClass(), LOG_PRINT,"finishBroadcast---");
			si(getClass(), LOG_PRINT,"unregister");
			// Step printing is re-enabled after every error, whatever the status.
			setPrintStepEnable(true);
		}

		@Override
		public void onCursorChanged(PosPrinter posPrinter, int x, int y, int lastX, int lastY) {
		}

	};

	/**
	 * Adds one model from the JSON job to the SDK cache, chosen by content type. Type 1 is text
	 * with size, effect and alignment. Type 2 is the next caller bitmap, resized and saved as a
	 * BMP file that the SDK reads by path. Types 3 and 4 are image paths taken from the model
	 * content. Positions 5, 6 and 7 map to SDK alignments 0, 1 and 2. Types 5 to 7 and unknown
	 * types add nothing.
	 */
	private void PrintModel(@NonNull AIDLPrintModel model, Bitmap[] bitmap) {

		// The parameters are read once and changed per model. setParameters runs before each add
		// so the settings apply to that content.
		PosPrinter.Parameters parameters = mPosPrinter.getParameters();
		PosPrintStateInfo curState = new PosPrintStateInfo();

		switch (model.getContentType()) {
			case 1:
				si(getClass(), LOG_PRINT,"-------增加文本打印数据------");
				si(getClass(), LOG_PRINT,"-------Add text print data------");
				si(getClass(), LOG_PRINT,"-------设置字体大小:" + model.getSize());
				si(getClass(), LOG_PRINT,"-------Set font size:" + model.getSize());
				parameters.setFontSize(model.getSize());
				// verifyPrint gets four thirds of the font size using integer division. For
				// example, size 24 gives 32 and size 10 gives 13.
				DataVerify.getInstance().verifyPrint((model.getSize()) * 4/3);
				si(getClass(), LOG_PRINT,"-------增加文本打印数据1------");
				si(getClass(), LOG_PRINT,"-------Add text print data1------");
				si(getClass(), LOG_PRINT,"加粗 = " + model.getBold());
				si(getClass(), LOG_PRINT,"bold = " + model.getBold());
				si(getClass(),LOG_PRINT,"斜体 = " + model.getItalic());
				si(getClass(),LOG_PRINT,"italics= " + model.getItalic());
				// Effect codes are 3 for bold italic, 1 for bold, 2 for italic and 0 for normal.
				if (model.getBold()&&model.getItalic()) {
					si(getClass(), LOG_PRINT,"加粗斜体 ");
					si(getClass(), LOG_PRINT,"Bold italic ");
					parameters.setFontEffet(3);
				}else if (model.getBold()&&!model.getItalic()) {
					si(getClass(), LOG_PRINT,"加粗");
					si(getClass(), LOG_PRINT,"bold");
					parameters.setFontEffet(1);
				}else if (model.getItalic()&&!model.getBold()) {
					si(getClass(), LOG_PRINT,"斜体");
					si(getClass(), LOG_PRINT,"italic");
					parameters.setFontEffet(2);
				}else {
					si(getClass(), LOG_PRINT,"正常");
					si(getClass(), LOG_PRINT,"normal");
					parameters.setFontEffet(0);
				}
				// Text falls back to left alignment for any position other than 5, 6 or 7.
				switch (model.getPosition()) {
					case 5:
						parameters.setPrintAlign(0);
						mPosPrinter.setParameters(parameters);
						mPosPrinter.addTextToCurCache(model.getContent());
						si(getClass(), LOG_PRINT,"left");
						break;
					case 6:
						parameters.setPrintAlign(1);
						mPosPrinter.setParameters(parameters);
						mPosPrinter.addTextToCurCache(model.getContent());
						si(getClass(), LOG_PRINT,"center");
						break;
					case 7:
						parameters.setPrintAlign(2);
						mPosPrinter.setParameters(parameters);
						mPosPrinter.addTextToCurCache(model.getContent());
						si(getClass(), LOG_PRINT,"right");
						break;
					default:
						parameters.setPrintAlign(0);
						mPosPrinter.setParameters(parameters);
						mPosPrinter.addTextToCurCache(model.getContent());
						si(getClass(), LOG_PRINT,"left");
						break;
				}
				break;
			case 2:
				si(getClass(), LOG_PRINT,"-------增加JPG图片数据------");
				si(getClass(), LOG_PRINT,"-------Add JPG image data------");
				// An image model with no matching bitmap adds nothing and does not advance index.
				// That covers a null array, an index past the end and a null slot.
				if (null != bitmap && index < bitmap.length && null != bitmap[index]) {
					// index is incremented before the file name is built, so the first image is
					// saved as jpg1.bmp and the second as jpg2.bmp.
					Bitmap picBitmap = getFixedBitmap(bitmap[index++]);
					int width = picBitmap.getWidth();
					DataVerify.getInstance().verifyPrint((picBitmap.getHeight()) * 4/3);
					new SaveBitmap();
					SaveBitmap.saveBmp(picBitmap, "jpg"
							+ index + ".bmp");
					// The SDK is pointed at this fixed directory plus the file name that was
					// passed to saveBmp.
					jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg" + index + ".bmp";
					si(getClass(), LOG_PRINT,"路径:" + jpg_url + " 宽度为:" + width);
					si(getClass(), LOG_PRINT,"path:" + jpg_url + " width is:" + width);

					// getFixedBitmap always returns a width that is a multiple of 8, so this check
					// passes. A position other than 5, 6 or 7 adds no image, unlike text.
					if (width % 8 == 0) { //需为8的倍数
						switch (model.getPosition()) {
							case 5:
								parameters.setPrintAlign(0);
								mPosPrinter.setParameters(parameters);
								mPosPrinter.addBmpToCurCache(jpg_url);
								break;
							case 6:
								parameters.setPrintAlign(1);
								mPosPrinter.setParameters(parameters);
								mPosPrinter.addBmpToCurCache(jpg_url);
								break;
							case 7:
								parameters.setPrintAlign(2);
								mPosPrinter.setParameters(parameters);
								mPosPrinter.addBmpToCurCache(jpg_url);
								break;
						}
					}
				}
				break;
			case 3:
				si(getClass(), LOG_PRINT,"-------增加一维码图片数据------");
				si(getClass(), LOG_PRINT,"-------Add one-dimensional image data------");
				si(getClass(), LOG_PRINT,"路径:" +  model.getContent() + " 宽度为:" + model.getSize());
				si(getClass(), LOG_PRINT,"path:" +  model.getContent() + " width is:" + model.getSize());
				// Barcode models pass four thirds of their height to verifyPrint, but their size
				// is what the width check uses. For example, a size of 100 fails the check and the
				// image is skipped.
				DataVerify.getInstance().verifyPrint((model.getHeight()) * 4/3);
				int width = model.getSize();
				if (width % 8 == 0) {//需为8的倍数
					switch (model.getPosition()) {
						case 5:
							parameters.setPrintAlign(0);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(model.getContent());

							break;
						case 6:
							parameters.setPrintAlign(1);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						case 7:
							parameters.setPrintAlign(2);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
					}
				}
				break;
			case 4:
				si(getClass(), LOG_PRINT,"-------增加二维码图片数据------");
				si(getClass(), LOG_PRINT,"-------Add two-dimensional image data------");
				si(getClass(), LOG_PRINT,"路径:" +  model.getContent() + " 宽度为:" + model.getSize());
				si(getClass(), LOG_PRINT,"path:" +  model.getContent() + " width is:" + model.getSize());
				// QR models use size for both values. For example, size 200 passes the check (200
				// / 8 = 25) and verifies 266.
				DataVerify.getInstance().verifyPrint((model.getSize()) * 4/3);
				width = model.getSize();
				if (width % 8 == 0) {//需为8的倍数
					switch (model.getPosition()) {
						case 5:
							parameters.setPrintAlign(0);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						case 6:
							parameters.setPrintAlign(1);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
						case 7:
							parameters.setPrintAlign(2);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(model.getContent());
							break;
					}
				}
				break;
			// Types 5 to 7 fall through to a break and add nothing.
			case 5:

			case 6:

			case 7:
				break;
		}
		si(getClass(), LOG_PRINT,"添加数据成功");
		si(getClass(), LOG_PRINT,"Add data success");
	}

	/**
	 * Clamps the width to 384, then makes it a multiple of 8. Above 8 the remainder is cut from
	 * both width and height, e.g. 390x200 becomes 384x200 (already even), and 100x50 becomes
	 * 96x46. At 8 or below it is padded up, e.g. 5x5 becomes 8x8. A clamped width or a width not
	 * divisible by 8 causes rescaling; otherwise the image is returned as is.
	 */
	private Bitmap getFixedBitmap(@NonNull Bitmap bm) {
		si(getClass(), LOG_PRINT,"getFixedBitmap");
		int fix;
		int w = bm.getWidth();
		int h = bm.getHeight();
		si(getClass(), LOG_PRINT,"原来width = " + w +" 原来height = " + h);
		si(getClass(), LOG_PRINT,"The original width = " + w +" The original height = " + h);
		// Clamping happens before the remainder check. Any width over 384 ends at exactly 384,
		// which is divisible by 8, so only the else-if branch rescales it.
		if (w > 384) {
			w = 384;
		}

		if (w % 8 != 0) {
			if (w > 8) { // > 8,进行缩小，缩小引入失真
				fix = w % 8;
				si(getClass(), LOG_PRINT,"宽度大于8 缩放fix = " + fix);
				si(getClass(), LOG_PRINT,"The width is greater than 8 to scale fix = " + fix);
				w -= fix;
				// Height changes by the same number of pixels, not in proportion, so the aspect
				// ratio shifts slightly.
				h -= fix;
			} else { // <=8,进行放大
				se(getClass(), LOG_PRINT,"图片宽度小于8，请确认图片是否存在异常");
				se(getClass(), LOG_PRINT,"The image width is less than 8，please confirm whether the picture is abnormal");
				fix = 8 - (w % 8);
				si(getClass(), LOG_PRINT,"宽度小于8 扩大fix = " + fix);
				si(getClass(), LOG_PRINT,"Width less than 8 expands fix = " + fix);
				w += fix;
				h += fix;
			}

			si(getClass(), LOG_PRINT,"width = " + w);
			si(getClass(), LOG_PRINT,"height = " + h);
			return Bitmap.createScaledBitmap(bm, w, h, true);
		} else if (w != bm.getWidth()) {
			return Bitmap.createScaledBitmap(bm, w, h, true);
		} else {
			// The caller gets back its own Bitmap object when no resize is needed.
			return bm;
		}
	}

	@Deprecated
	@JavascriptInterface
	public void setFontSize(int size)
			throws Exception{

		// Writes the SDK font size whatever printType is. addPrintLine and PrintModel set their
		// own size for each text line, so this value lasts only until the next one.
		validateNull(mPosPrinter,"mPosPrinter");
		PosPrinter.Parameters parameters = mPosPrinter.getParameters();
		parameters.setFontSize(size);
		mPosPrinter.setParameters(parameters);
	}
	/*
		参数String fontName对应/system/fonts目录下ttf文件的名字
	*/
	@JavascriptInterface
	public void setPrintFont(String fontName)
			throws Exception{
		// Mode 0 points the SDK font at /system/fonts and mode 2 points the layout font there,
		// while mode 1 changes nothing. Anything thrown inside the try, including by
		// validateInclude, is only printed; validateNull runs outside the try.
		si(getClass(), "print typesetting type:" + printType);
		si(getClass(), "fontname:" + fontName);
		validateNull(mPosPrinter,"mPosPrinter");
		try {
			validateInclude(printType, "print typesetting type", 0, 2);
			if (printType == 0) {
				PosPrinter.Parameters parameters = mPosPrinter.getParameters();
				parameters.setFontName("/system/fonts/" + fontName);
				mPosPrinter.setParameters(parameters);
			} else if (printType == 2) {
				if (null != printerLayout) {
					printerLayout.setFontPath("/system/fonts/" + fontName);
				} else {
					printerLayout = new PrinterLayout(androidContext);
					printerLayout.setFontPath("/system/fonts/" + fontName);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/*
		参数String fontName对应/system/fonts目录下ttf文件的名字
	*/
	public void setPrintFontForLayout(String fontName)
			throws Exception{

			// Sets only the PrinterLayout font, creating the layout if needed. It does not look at
			// printType or need an open printer.
			if (null != printerLayout) {
				printerLayout.setFontPath("/system/fonts/" + fontName);
			} else {
				printerLayout = new PrinterLayout(androidContext);
				printerLayout.setFontPath("/system/fonts/" + fontName);
			}

	}


	@Deprecated
	@JavascriptInterface
	public void setPrintFontForCppTypesetting(int fontType)
			throws Exception{
		// Only mode 1 stores the font type, in printParams, where later mode-1 text and image
		// lines pick it up.
		validateEqual(printType, "print typesetting type", 1);
		validateInclude(fontType,"font type", 0, 1, 2);
		if (printType == 1) {
			printParams.setFontType(fontType);
		}
	}

	@JavascriptInterface
	public void setPrintFontByAsserts(@NonNull String fontName) throws Exception {

		// Copies fontName through FileOperate into /sdcard/fonts/ under the same name, then points
		// mode 0's SDK parameters or mode 2's layout at that copy. Mode 1 does nothing once
		// validation has run.
		validateNull(mPosPrinter,"mPosPrinter");
		validateInclude(printType, "print typesetting type", 0, 2);
			if(printType == 0) {
			FileOperate.copyFileToSD(androidContext, fontName, "/sdcard/fonts/", fontName);
			PosPrinter.Parameters parameters = mPosPrinter.getParameters();
			parameters.setFontName("/sdcard/fonts/" + fontName);
			mPosPrinter.setParameters(parameters);
		} else if (printType == 2) {
			FileOperate.copyFileToSD(androidContext, fontName, "/sdcard/fonts/", fontName);
			if(null == printerLayout){
				printerLayout = new PrinterLayout(androidContext);
			}
			printerLayout.setFontPath("/sdcard/fonts/"+fontName);
		}
	}


	// true：单步打印开启，false：单步打印关闭
	private void setPrintStepEnable(boolean enable) {
		// Reads the SDK parameters, changes them and writes them back, so font and alignment are
		// kept. mPosPrinter must be non-null.
		PosPrinter.Parameters parameters = mPosPrinter.getParameters();
		if (enable) {
			parameters.setPrintStepByKeyStroke(1);
		} else {
			parameters.setPrintStepByKeyStroke(0);
		}
		mPosPrinter.setParameters(parameters);
	}

	@JavascriptInterface
	public void setPrintGray(int gray)
			throws Exception{
		si(getClass(), "setPrintGray printType:" + printType);
		si(getClass(), "setLineSpace gray:" + gray);
		validateNull(mPosPrinter,"mPosPrinter");
			// Modes 0 and 2 both print through the SDK, so both set the SDK gray level; mode 1
			// forwards to PrintService.
			if (printType == 0 ||printType == 2) {
				PosPrinter.Parameters parameters = mPosPrinter.getParameters();
				parameters.setPrintGray(gray);
				mPosPrinter.setParameters(parameters);
			} else {
				PrintService.getInstance().setPrintGray(gray);
			}
	}


	@JavascriptInterface
	public void setLineSpace(int space)
			throws Exception{
		si(getClass(), "setLineSpace printType:" + printType);
		si(getClass(), "setLineSpace line:" + space);
		// Each mode keeps line spacing in its own place: SDK parameters, printParams or the
		// layout. In mode 2, cleanCache resets the layout spacing to 0, so set the spacing after
		// cleaning.
		if (printType == 0) {
			PosPrinter.Parameters parameters = mPosPrinter.getParameters();
			parameters.setLineSpace(space);
			mPosPrinter.setParameters(parameters);
		} else if (printType == 1) {
			printParams.setLinespace(space);
		} else {
			if (null != printerLayout) {
				printerLayout.setLineSpace(space);
			} else {
				printerLayout = new PrinterLayout(androidContext);
				printerLayout.setLineSpace(space);
			}
		}
	}

	@Deprecated
	@JavascriptInterface
	public void setParameters(@NonNull PosPrinter.Parameters args) throws Exception {
		// Modes 0 and 2 pass the parameters straight to the SDK. Mode 1 maps font size and effect
		// onto a format: size 24 or more gives 2, 18 to 23 gives 1, smaller gives 0, and 10 is
		// added for effect 1 or 3. For example, size 20 bold italic gives 11. An align outside 0
		// to 2 leaves printParams' alignment unchanged.
		if (printType == 0||printType == 2) {
			mPosPrinter.setParameters(args);
		} else {
			if (args.getFontSize() >= 24) {
				if (args.getFontEffet() == 3
						|| args.getFontEffet() == 1) {
					printParams.setFormat(12);
				} else {
					printParams.setFormat(2);
				}
			} else if (args.getFontSize() >= 18 ) {
				if (args.getFontEffet() == 3
						|| args.getFontEffet() == 1) {
					printParams.setFormat(11);
				} else {
					printParams.setFormat(1);
				}
			} else {
				if (args.getFontEffet() == 3
						|| args.getFontEffet() == 1) {
					printParams.setFormat(10);
				} else {
					printParams.setFormat(0);
				}
			}
			switch (args.getPrintAlign()) {
				case 0:
					printParams.setAlign(0);
					break;
				case 1:
					printParams.setAlign(1);
					break;
				case 2:
					printParams.setAlign(2);
					break;
			}

			printParams.setLinespace(args.getLineSpace());
		}
	}

	@Deprecated
	@JavascriptInterface
	public PosPrinter.Parameters getParameters() throws Exception {
		// For mode 1 this inverts setParameters. Formats 0, 1 and 2 give sizes 12, 18 and 24; 10,
		// 11 and 12 give the same sizes with effect 1. So size 20 bold italic comes back as 18
		// with effect 1. The changed SDK object is returned without being written back to the
		// printer.
		if (printType == 0||printType == 2) {
			return mPosPrinter.getParameters();
		} else {
			PosPrinter.Parameters parameters = mPosPrinter.getParameters();
			switch (printParams.getFormat()) {
				case 0:
					parameters.setFontSize(12);
					parameters.setFontEffet(0);
					break;
				case 1:
					parameters.setFontSize(18);
					parameters.setFontEffet(0);
					break;
				case 2:
					parameters.setFontSize(24);
					parameters.setFontEffet(0);
					break;
				case 10:
					parameters.setFontSize(12);
					parameters.setFontEffet(1);
					break;
				case 11:
					parameters.setFontSize(18);
					parameters.setFontEffet(1);
					break;
				case 12:
					parameters.setFontSize(24);
					parameters.setFontEffet(1);
					break;
				default:
					parameters.setFontSize(18);
					parameters.setFontEffet(0);
					break;
			}
			switch (printParams.getAlign()){
				case 0:
					parameters.setPrintAlign(0);
					break;
				case 1:
					parameters.setPrintAlign(1);
					break;
				case 2:
					parameters.setPrintAlign(2);
					break;
				default:
					parameters.setPrintAlign(0);
					break;
			}
			parameters.setLineSpace(printParams.getLinespace());
			return parameters;
		}
	}

	@JavascriptInterface
	public void setPrintTypesettingType(int type) throws Exception{
		si(getClass(), "setPrintTypesettingType printType:" + type);
		// Type 1 is accepted only when Property reports the print library exists; otherwise a
		// request for 1 ends up as mode 2, not 0.
		validateInclude(type, "print type", 0, 1, 2);
		if(type == 1 && Property.getInstance().isPrintLibExist()){
			printType = 1;
		}else if(type == 0){
			printType = 0;
		}else{
			printType = 2;
		}
	}

	@JavascriptInterface
	public int getPrintTypesettingType() throws Exception{
		return printType;
	}

	@JavascriptInterface
	public void cleanCache(){
		// Resets the pending job for the current mode. Mode 0 clears the SDK cache, the batched
		// list and the bitmap index. Mode 2 empties the layout, zeroes its line and bottom
		// spacing, and clears the SDK cache. Mode 1 clears PrintService. printPixelheight is
		// zeroed in every mode.
		si(getClass(), "cleanCache printType:" + printType);
		try {
			validateNull(mPosPrinter, "mPosPrinter");
		}catch (Exception e){
			e.printStackTrace();
		}
		printPixelheight = 0;
		if (printType == 0) {

			mPosPrinter.cleanCache();
			list_printData.clear();
			index = 0;
		}else if(printType == 2){
			if(null != printerLayout) {
				printerLayout.removeAllViews();
				printerLayout.setLineSpace(0);
				printerLayout.setBottomSpace(0);
			}
			mPosPrinter.cleanCache();
		}else {
			PrintService.getInstance().cleanCache();
		}
	}

	public void release() {
		// Releases the SDK printer but leaves the field set, whereas selectPosPrinter nulls the
		// field after its release.
		if(mPosPrinter != null){
			mPosPrinter.release();
		}
	}

	@JavascriptInterface
	public void addPrintLine(@NonNull PrintLine printLine) throws Exception{
		si(getClass(), "addPrintLine printType:" + printType);
		validateNull(printLine,"print model");
		validateNull(mPosPrinter,"mPosPrinter");
		validateInclude(printLine.getType(),"print type", 0, 1);
		validateInclude(printLine.getPosition(),"print align", 0, 1, 2);

		if (printType == 0) {
			// Property is asked on every call. The same answer must hold at beginPrint, which
			// sends list_printData only when optimization is supported.
			if(!Property.getInstance().ifSupportPrintOptimization()){
			PosPrinter.Parameters parameters = mPosPrinter.getParameters();
			switch (printLine.getType()) {
				case 0:
					// The type code decides the cast, so a type-0 line that is not a TextPrintLine
					// throws ClassCastException to the caller.
					TextPrintLine text = (TextPrintLine) printLine;
					validateNull(text.getContent(),"print text");
					validateMinNumber(text.getSize(),"text size", 0);

					si(getClass(), LOG_PRINT,"-------text size >>" + text.getSize());
					parameters.setFontSize(text.getSize());
					DataVerify.getInstance().verifyPrint((text.getSize()) * 4/3);
					si(getClass(), LOG_PRINT,"bold = " + text.isBold());
					si(getClass(), LOG_PRINT,"italics= " + text.isItalic());
					if (text.isBold() && text.isItalic()) {
						si(getClass(), LOG_PRINT,"加粗斜体 ");
						si(getClass(), LOG_PRINT,"Bold italic ");
						parameters.setFontEffet(3);
					} else if (text.isBold() && !text.isItalic()) {
						si(getClass(), LOG_PRINT,"加粗");
						si(getClass(), LOG_PRINT,"bold");
						parameters.setFontEffet(1);
					} else if (text.isItalic() && !text.isBold()) {
						si(getClass(), LOG_PRINT,"斜体");
						si(getClass(), LOG_PRINT,"italic");
						parameters.setFontEffet(2);
					} else {
						si(getClass(), LOG_PRINT,"正常");
						si(getClass(), LOG_PRINT,"normal");
						parameters.setFontEffet(0);
					}
					switch (text.getPosition()) {
						case 0:
							parameters.setPrintAlign(0);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addTextToCurCache(text.getContent());
							si(getClass(), LOG_PRINT,"left");
							break;
						case 1:
							parameters.setPrintAlign(1);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addTextToCurCache(text.getContent());
							si(getClass(), LOG_PRINT,"center");
							break;
						case 2:
							parameters.setPrintAlign(2);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addTextToCurCache(text.getContent());
							si(getClass(), LOG_PRINT,"right");
							break;
						default:
							parameters.setPrintAlign(0);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addTextToCurCache(text.getContent());
							si(getClass(), LOG_PRINT,"left");
							break;
					}
					break;
				case 1:
					si(getClass(), LOG_PRINT,"-------Add JPG image data------");
					BitmapPrintLine bitmap = (BitmapPrintLine) printLine;
					validateNull(bitmap.getBitmap(),"print bitmap");
					Bitmap bitmapTag = bitmap.getBitmap();
					bitmapTag = getFixedBitmap(bitmapTag);
					si(getClass(), LOG_PRINT,"width:" + bitmapTag.getWidth() + " height:" + bitmapTag.getHeight());
					DataVerify.getInstance().verifyPrint((bitmapTag.getHeight()) * 4/3);
					if (null == bitmapSaver) {
						bitmapSaver = new SaveBitmap();
					}
					// index is not advanced in this path, so every bitmap line here is saved under
					// one name, for example jpg0.bmp after cleanCache.
					SaveBitmap.saveBmp(bitmapTag, "jpg"
							+ index + ".bmp");
					jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg" + index + ".bmp";
					si(getClass(), LOG_PRINT,"path:" + jpg_url);
					// A position outside 0 to 2 adds no image, unlike text, which falls back to
					// left.
					switch (bitmap.getPosition()) {
						case 0:
							parameters.setPrintAlign(0);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(jpg_url);
							break;
						case 1:
							parameters.setPrintAlign(1);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(jpg_url);
							break;
						case 2:
							parameters.setPrintAlign(2);
							mPosPrinter.setParameters(parameters);
							mPosPrinter.addBmpToCurCache(jpg_url);
							break;
					}
					break;
			}}else{
				// Same settings as the direct path, but each line becomes a PrintData holding the
				// parameters and content instead of going into the SDK cache now.
				PosPrinter.Parameters parameters = mPosPrinter.getParameters();
				switch (printLine.getType()) {
					case 0:
						TextPrintLine text = (TextPrintLine) printLine;
						validateNull(text.getContent(),"print text");
						validateMinNumber(text.getSize(),"text size", 0);
						si(getClass(), LOG_PRINT,"-------text size >>" + text.getSize());
						parameters.setFontSize(text.getSize());
						DataVerify.getInstance().verifyPrint((text.getSize()) * 4/3);
						si(getClass(), LOG_PRINT,"bold = " + text.isBold());
						si(getClass(), LOG_PRINT,"italics= " + text.isItalic());

						if (text.isBold() && text.isItalic()) {
							si(getClass(), LOG_PRINT,"加粗斜体 ");
							si(getClass(), LOG_PRINT,"Bold italic ");
							parameters.setFontEffet(3);
						} else if (text.isBold() && !text.isItalic()) {
							si(getClass(), LOG_PRINT,"加粗");
							si(getClass(), LOG_PRINT,"bold");
							parameters.setFontEffet(1);
						} else if (text.isItalic() && !text.isBold()) {
							si(getClass(), LOG_PRINT,"斜体");
							si(getClass(), LOG_PRINT,"italic");
							parameters.setFontEffet(2);
						} else {
							si(getClass(), LOG_PRINT,"正常");
							si(getClass(), LOG_PRINT,"normal");
							parameters.setFontEffet(0);
						}
						switch (text.getPosition()) {
							case 0:
								parameters.setPrintAlign(0);
								si(getClass(), LOG_PRINT,"left");
								list_printData.add(mPosPrinter.new PrintData(parameters,true,text.getContent()));
								break;
							case 1:
								parameters.setPrintAlign(1);
								si(getClass(), LOG_PRINT,"center");
								list_printData.add(mPosPrinter.new PrintData(parameters,true,text.getContent()));
								break;
							case 2:
								parameters.setPrintAlign(2);
								si(getClass(), LOG_PRINT,"right");
								list_printData.add(mPosPrinter.new PrintData(parameters,true,text.getContent()));
								break;
							default:
								parameters.setPrintAlign(0);
								si(getClass(), LOG_PRINT,"left");
								list_printData.add(mPosPrinter.new PrintData(parameters,true,text.getContent()));
								break;
						}
						break;
					case 1:
						si(getClass(), LOG_PRINT,"-------Add JPG image data------");
						BitmapPrintLine bitmap = (BitmapPrintLine) printLine;
						validateNull(bitmap.getBitmap(),"print bitmap");
						Bitmap bitmapTag = bitmap.getBitmap();
						bitmapTag = getFixedBitmap(bitmapTag);
						si(getClass(), LOG_PRINT,"width:" + bitmapTag.getWidth() + " height:" + bitmapTag.getHeight());
						DataVerify.getInstance().verifyPrint((bitmapTag.getHeight()) * 4/3);
						if (null == bitmapSaver) {
							bitmapSaver = new SaveBitmap();
						}
						switch (bitmap.getPosition()) {
							case 0:
								parameters.setPrintAlign(0);
								// Bitmaps are kept in memory in the PrintData; this path saves no
								// file.
								list_printData.add(mPosPrinter.new PrintData(parameters,bitmapTag));
								break;
							case 1:
								parameters.setPrintAlign(1);
								list_printData.add(mPosPrinter.new PrintData(parameters,bitmapTag));
								break;
							case 2:
								parameters.setPrintAlign(2);
								list_printData.add(mPosPrinter.new PrintData(parameters,bitmapTag));
								break;
						}
						break;
				}
			}
		} else if (printType == 1) {
			switch (printLine.getType()) {
				case 0:
					TextPrintLine text = (TextPrintLine) printLine;
					validateNull(text.getContent(),"print text");
					validateMinNumber(text.getSize(),"text size", 0);
					si(getClass(), LOG_PRINT,"-------text size >>" + text.getSize());
					DataVerify.getInstance().verifyPrint((text.getSize()) * 4/3);
					si(getClass(), LOG_PRINT,"bold = " + text.isBold());
					si(getClass(), LOG_PRINT,"italics= " + text.isItalic());
					// Mode-1 text ignores italic and picks the format from size and bold only. For
					// example, size 18 bold gives 11 and size 12 italic gives 0. printParams keeps
					// the last format and alignment for the lines that follow.
					if (text.getSize() >= 24) {
						if (text.isBold()) {
							printParams.setFormat(12);
						} else {
							printParams.setFormat(2);
						}
					} else if (text.getSize() >= 18) {
						if (text.isBold()) {
							printParams.setFormat(11);
						} else {
							printParams.setFormat(1);
						}
					} else {
						if (text.isBold()) {
							printParams.setFormat(10);
						} else {
							printParams.setFormat(0);
						}
					}

					switch (text.getPosition()) {
						case 0:
							printParams.setAlign(0);
							break;
						case 1:
							printParams.setAlign(1);
							break;
						case 2:
							printParams.setAlign(2);
							break;
					}
					PrintService.getInstance().addTextToCurCache(text.getContent(),printParams);
					break;
				case 1:
					si(getClass(), LOG_PRINT,"-------增加JPG图片数据------");
					si(getClass(), LOG_PRINT,"-------Add JPG image data------");
					BitmapPrintLine bitmap = (BitmapPrintLine) printLine;
					validateNull(bitmap.getBitmap(),"print bitmap");

					Bitmap bitmapTag = bitmap.getBitmap();
					bitmapTag = getFixedBitmap(bitmapTag);
					si(getClass(), LOG_PRINT,"图片宽:" + bitmapTag.getWidth() + " 图片高:" + bitmapTag.getHeight());
					si(getClass(), LOG_PRINT,"width:" + bitmapTag.getWidth() + " height:" + bitmapTag.getHeight());
					DataVerify.getInstance().verifyPrint((bitmapTag.getHeight()) * 4/3);			

					switch (bitmap.getPosition()) {
						case 0:
							printParams.setAlign(0);
							break;
						case 1:
							printParams.setAlign(1);
							break;
						case 2:
							printParams.setAlign(2);
							break;
					}
					// verifyPrint runs twice for this line: first with four thirds of the resized
					// height, then here with the original height. PrintService receives the
					// original, unresized bitmap.
					DataVerify.getInstance().verifyPrint(bitmap.getBitmap().getHeight());
					PrintService.getInstance().addBmpToCurCache(bitmap.getBitmap(),printParams);
					break;
			}
		} else {
			// Mode 2 does no size or content checks beyond those at the top; PrinterLayout handles
			// each line type itself.
			if (null == printerLayout) {
				printerLayout = new PrinterLayout(androidContext);
			}
			switch (printLine.getType()) {
				case 0:
					printerLayout.addText((TextPrintLine) printLine);
					break;
				case 1:
					printerLayout.addBitmap((BitmapPrintLine) printLine);
					break;
			}
		}
	}

	@JavascriptInterface
	public void beginPrint(@NonNull OnPrinterListener listener){
		si(getClass(), "printType:" + printType);
		try {
			if(Build.MODEL.contains("P8000") && ServiceManager.getInstence().getBattery()!=null) {
				int powerLevel = ServiceManager.getInstence().getBattery().getBatteryLevel();
				si(getClass(), "BatteryInfo:" + ServiceManager.getInstence().getBattery().toString());
				if (powerLevel < 15) {
					listener.onError(PRINTER_ERROR_LOW_BATTERY, null);
					return;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// The listener is stored only after the battery check, so the low-battery error goes
		// straight to the caller rather than through printerListener.
		printer_callback = listener;
			if (printType == 0) {
				// onStart comes before the SDK print call. list_printData is not cleared here, so
				// the batch is sent again on the next beginPrint unless a mode-0 cleanCache runs
				// first.
				printerListener.onStart();
				mPosPrinter.setOnEventListener(mPrintEventListener);

				si(getClass(), "list_printData size" + list_printData.size());
				si(getClass(), "Property.getInstance().ifSupportPrintOptimization()："+Property.getInstance().ifSupportPrintOptimization());
				if(Property.getInstance().ifSupportPrintOptimization()){
				if(null!= list_printData &&list_printData.size()>0){
					mPosPrinter.addBatchDataToCache(list_printData);
				}}
				mPosPrinter.print();
			}else if(printType == 1){
				// Mode 1 prints the PrintService cache and passes the listener to it directly.
				PrintService.getInstance().print(printer_callback);
			}else {
				// Mode 2 renders the layout to one bitmap through a callback. On success it
				// records the bitmap height, converts the bitmap with SaveBitmap.bitmapToByteArray
				// and sends the bytes as raw data. A null bitmap or null byte array reports
				// PRINTER_ERROR_OTHER through failure.
				printerLayout.viewToBitmap(new PrinterLayout.ViewToBitmapListener() {
					@Override
					public void success(Bitmap bitmap) {
						if (null == bitmap){
							this.failure();
							return;
						}
						printPixelheight = bitmap.getHeight();
						si(getClass(), "printPixelheight:" + printPixelheight);
						byte[] jpgData = SaveBitmap.bitmapToByteArray(bitmap, false);

						if (jpgData != null) {
							printerListener.onStart();
							mPosPrinter.setOnEventListener(mPrintEventListener);
							mPosPrinter.addRawDataToCache(jpgData);
							mPosPrinter.print();
						} else {
							this.failure();
						}
					}

					@Override
					public void failure() {
						printerListener.onError(PRINTER_ERROR_OTHER, "PrinterLayout get bitmap error!");
					}
				});
			}
	}

	@Deprecated
	@JavascriptInterface
	public void printText(@NonNull String text)
	{
			// Prints text straight through the SDK, ignoring printType and without installing
			// mPrintEventListener.
			mPosPrinter.printText(text);
	}

	public int getPrintPixelHeight(){


		// Returns the height of the last mode-2 bitmap sent by beginPrint: 0 before any print or
		// after cleanCache, and -1 in other modes.
		if(printType == 2) {
			return printPixelheight;
		}else{
			return -1;
		}
	}

	@JavascriptInterface
	public void PrintStep(int intValue)throws Exception{
				// The SDK result is dropped here; PrintStepI returns the same call's result.
				mPosPrinter.setPrintCtrlFeed(intValue);

	}
	@Deprecated
	@JavascriptInterface
	public int PrintStepI(int intValue)throws Exception{
		return mPosPrinter.setPrintCtrlFeed(intValue);
	}
	/**
	 * The two- and three-argument forms pass their extra values straight to the matching SDK
	 * overloads.
	 */
	@Deprecated
	@JavascriptInterface
	public int PrintStepByBlackTag(int intValue,int i){
		return mPosPrinter.setPrintCtrlFeed(intValue,i);
	}
	@Deprecated
	@JavascriptInterface
	public int PrintStepByBlackTagMax(int intValue,int i,int j){
		return mPosPrinter.setPrintCtrlFeed(intValue,i,j);
	}
	public Bitmap getPrintBitmap() throws Exception{
		// Renders the layout synchronously with the no-argument viewToBitmap. Modes other than 2
		// throw, and a missing layout returns null.
		if(printType != 2 )
			throw new Exception("Not PRINTERLAYOUT_TYPESETTING, Do not support get Bitmap");
		if(null != printerLayout){
			return printerLayout.viewToBitmap();
		}else{
			return null;
		}
	}
	@JavascriptInterface
	public boolean queryIfHavePaper(){
		// Always queries printer 0, not the index selectPosPrinter chose. An mHavePaper above 0
		// counts as paper present.
		PosPrinterInfo info = new PosPrinterInfo();
		PosPrinter.getPrinterInfo(0,info);
		if(null !=info){
			return info.mHavePaper>0;
		}
	  	return false;
	}
	@JavascriptInterface
	public void refreshCallBack(OnPrinterListener listener) {
		// Replaces the stored listener without starting anything, so events from a job already
		// running go to the new listener.
		printer_callback = listener;
	}
	/**
	 * Adds any view to the mode-2 layout, to be rendered by beginPrint or getPrintBitmap.
	 */
	public void addView(View view){
		if (null == printerLayout) {
			printerLayout = new PrinterLayout(androidContext);
		}
		printerLayout.addView(view);
	}
	//打印数据
	private String feedline = "";

	/**
	 * Last JSON job parsed by print or printNoFeed; read only while that job is being built.
	 */
	private JSONObject printJson = null;

	private SaveBitmap bitmapSaver = null;
	/**
	 * Static, so every instance shares the last image path. PrintModel and addPrintLine overwrite
	 * it before each use.
	 */
	private static String jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/sign/sign/jpg.bmp";

	// 打印所用的BitMap
	private int index = 0;
	/**
	 * Number of extra newlines print() appends after its three fixed ones; set by
	 * printBottomFeedLine or setBottomFeedLine.
	 */
	private int feedlineNum = 0;
	/**
	 * Mode-1 formatting state, changed in place by the setters, so format, alignment, line space
	 * and font type carry over from one line to the next.
	 */
	private PrintParams printParams = new PrintParams(1, 0, 10);

	/**
	 * Defaults to 2, so a new binder lays lines out with PrinterLayout until
	 * setPrintTypesettingType changes it.
	 */
	private int printType= 2;
	private PrinterLayout printerLayout;
	private PosPrinter mPosPrinter = null;
	/**
	 * Count from the constructor or the last getPrinterInfo; selectPosPrinter uses it as its
	 * bound.
	 */
	private int printerNum = 0;
	/**
	 * Set by mode-2 beginPrint and zeroed by cleanCache.
	 */
	private int printPixelheight = 0;
	/**
	 * Mode-0 batch for print optimization: filled by addPrintLine, sent by beginPrint, cleared by
	 * cleanCache in mode 0.
	 */
	private List<PosPrinter.PrintData> list_printData = new ArrayList<PosPrinter.PrintData>();

	/**
	 * Forwards to printer_callback only when one is set, so with no callback stored the start,
	 * finish and error events are dropped.
	 */
	private PrinterListener printerListener = new PrinterListener() {
		@Override
		public void onStart() {
			if(printer_callback != null) {
				if(LOG_PRINT)
				si(getClass(), "printerListener.onStart");
				printer_callback.onStart();
			}
		}

		@Override
		public void onFinish() {
			if(printer_callback != null) {
				if(LOG_PRINT)
				si(getClass(), "printerListener.onFinish");
				printer_callback.onFinish();
			}
		}

		@Override
		public void onError(int errotCode, String detal) {
			if(printer_callback != null) {
				if(LOG_PRINT)
				si(getClass(), "printerListener.onError:" +  errotCode + ":" + detal);
				printer_callback.onError(errotCode, detal);
			}
		}
	};

	/**
	 * Runs on either registered action and replaces mPosPrinter with a newly opened printer 0, so
	 * a choice made by selectPosPrinter is not kept while mPrinterInfo still describes it. With
	 * zero printers the existing field is left as it is.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOG_PRINT) {
				se(this.getClass(), "底层service出现异常，重新初始化打印机实例");
				se(this.getClass(), "The underlying service has an exception，reinitializes the printer instance");
			}
			si(this.getClass(), "intent.getAction():" + intent.getAction());

			int numberOfPrinter = 0;
			numberOfPrinter = PosPrinter.getNumberOfPrinters();
			si(this.getClass(), "printerNum:" + numberOfPrinter);
			if (numberOfPrinter > 0) {
				PosPrinterInfo printerInfo = new PosPrinterInfo();
				PosPrinter.getPrinterInfo(0, printerInfo);
				if (printerInfo != null) {
					// As in the constructor, the pixel width is only logged.
					if (printerInfo.mPixelX != 1048575 && LOG_PRINT) {
						si(this.getClass(), "获取打印机X轴像素点长度为" + printerInfo.mPixelX);
						si(this.getClass(), "Get the printer X axis pixel point length " + printerInfo.mPixelX);
					}
				}
				mPosPrinter = PosPrinter.open(0);
			}
		}
	};
}
