/*
 * Singleton that drives the printer through PosAccessoryManager. Callers queue text or bitmaps
 * with print parameters, then print() starts the preparer thread and a sender thread that pulls
 * chunks from PrintStack and sends each as a numbered raw command. PrintEventListener counts the
 * printer's replies and reports finish or error to the OnPrinterListener, and a watchdog thread
 * reports finish when replies stop arriving. cleanCache resets the queue, counters and flags
 * between jobs and registers the listener again. printText and printBmp skip the queue and send
 * one item in chunks on the caller's thread.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;
import com.pos.sdk.utils.PosByteArray;

public class PrintService {

	private  static PrintService instance = null;
	public static final int NORMALPRINTER = 1;
	public static final int DOCPRINTER = 4;
	
	private PosAccessoryManager mPosAccessoryManager = PosAccessoryManager.getDefault();
	private PrintEventListener printEventListener = new PrintEventListener();
	private PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
	int position = 0;
	
	/**
	 * Set by every error path; it stops the sender loop in print().
	 */
	boolean exit = false;

	private PrintPrepareService service = null ;
	private PrintParams printParams = null;
	private OnPrinterListener listener = null;
	
	/**
	 * True once print() has taken the final chunk; a success reply can finish the job only after
	 * this.
	 */
	boolean printFinish = false;

	/**
	 * Ensures the OnPrinterListener gets at most one onFinish or onError per job; every reporting
	 * path checks it and then sets it.
	 */
	boolean ifcallback = false;

	/**
	 * printTime counts packets sent by print() and callbacktime counts printer replies longer than
	 * one byte; the job is complete when the two match.
	 */
	int printTime = 0;
	int callbacktime = 0;

	/**
	 * Sequence number put into each command; print() and printRowData reset it to 1, and as a byte
	 * it wraps from 127 to -128.
	 */
	byte pkgNum = 0x01;
	
	int printerType = NORMALPRINTER;

	public class PrintEventListener implements PosAccessoryManager.EventListener {
		/**
		 * 错误回调方法.
		 * 
		 * @param manager 当前实例。
		 * @param errorCode 错误码
		 * @param errDetail 错误详情。
		 */
		@Override
		public void onError(PosAccessoryManager manager, int errorCode, int errDetail) {
			LogUtil.si(getClass(), LogUtil.LOG_PRINT,"onError " + errorCode +" "+errDetail);	
			exit = true;			
		}
		
		/**
		 * 消息回调方法.
		 * 
		 * @param manager 当前实例。
		 * @param infoCode 消息码
		 * @param detail 详情
		 */
		@Override
		public void onInfo(PosAccessoryManager manager, int infoCode, int detail) {
			LogUtil.si(getClass(), LogUtil.LOG_PRINT,"onInfo " + infoCode +" "+detail);
			
		}
	
		/**
		 * 打印机原始命令返回结果回调方法.
		 * <br>返回数据的第5、6字节为状态码
		 * 
		 * @param manager 当前实例。
		 * @param rawCmdRetData 打印机原始命令返回结果。
		 */
		@Override
		public void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] rawCmdRetData) {
			LogUtil.si(getClass(), LogUtil.LOG_PRINT,"onTransmitRawCmdRet " + BCDHelper.hex2DebugHexString(rawCmdRetData, rawCmdRetData.length));	
			// Replies of one byte or less are neither counted nor examined. Bytes 5 and 6 hold the
			// status: when both are zero, the job finishes only if this reply brings the count up
			// to the packets sent and the final chunk has already been queued.
			if(rawCmdRetData.length > 1){
				callbacktime++;
				LogUtil.si(getClass(), LogUtil.LOG_PRINT,"printTime " + printTime);
				LogUtil.si(getClass(), LogUtil.LOG_PRINT,"callbacktime " + callbacktime);
				if(rawCmdRetData[5] == 0x00 && rawCmdRetData[6] == 0x00){
					if(callbacktime == printTime && printFinish && !ifcallback){
						ifcallback = true;
						mPosAccessoryManager.getSpVersion();
						listener.onFinish();
					}
				}else if (rawCmdRetData[5] == -0x3 && rawCmdRetData[6] == -0x59 && !ifcallback){
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "缺纸");
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Paper deficiency");
					exit = true;
					ifcallback = true;
					listener.onError(-40002, "Printer needs paper");
				}else if (rawCmdRetData[5] == -0x3 && rawCmdRetData[6] == -0x5a && !ifcallback){
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "过热");
					LogUtil.si(getClass(), LogUtil.LOG_PRINT, "overheating");
					exit = true;
					ifcallback = true;
					listener.onError(-40003, "The printer is overheating");
				}else if (!ifcallback){
					exit = true;
					ifcallback = true;
					listener.onError(-40005, "Other errors");
				}
			}
		}	
	}
	

	/**
	 * The defaults are PrintParams(1, 0, 10), and the gray level 1500 is sent once when the
	 * instance is created.
	 */
	private PrintService(){
		service 	=	new PrintPrepareService();
		printParams = new PrintParams(1, 0, 10);
		setPrintGray(1500);
	}
	
	public static PrintService getInstance(){
		if(instance == null){
			instance = new PrintService();
		}
		return instance;
	}


	/**
	 * Call this before queueing a new job: it drops queued items and the chunk cursor, zeroes the
	 * counters and flags, and registers again the listener that setPrintGray detaches.
	 */
	public void cleanCache(){
		service.clean();
		PrintStack.getInstance().clear();
		printTime = 0;
		callbacktime = 0;
		exit = false;
		printFinish = false;
		ifcallback = false;
		
		mPosAccessoryManager.registerListener(printEventListener);
	}
	//设置打印浓度
	public void setPrintGray(int grayValue){
		
		// The level goes into the last two bytes, high byte first; for example 1500 gives 1500/256
		// = 5 and 1500%256 = 220.
		byte[] paramsData = new byte[4];
		paramsData[0] = 65;
		paramsData[1] = 2;
		paramsData[2] = (byte)(grayValue/256);
		paramsData[3] = (byte)(grayValue%256);
		// The event listener is detached before this command is sent; cleanCache and print
		// register it again.
		mPosAccessoryManager.unregisterListener(printEventListener);
		// When Property reports the API, the indexed variant is used with spNum minus one;
		// otherwise the plain call is used.
		if (Property.getInstance().isGetSpNumApiExist()) {
			mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, true, PrintCmd.getCmdGray((byte)0x31, paramsData, (byte)1), new PosByteArray());
		} else {
			mPosAccessoryManager.transmitRawCmd(true, PrintCmd.getCmdGray((byte)0x31, paramsData, (byte)1), new PosByteArray());
		}
	}
	
	
	public void setPrintParams(PrintParams printParams){
		this.printParams = printParams;
	}
	
	public void addTextToCurCache(String text){
		// Each item gets the result of DeepClone on the current default params, not the shared
		// object itself.
		service.addText(text,printParams.DeepClone());
	}
	
	public void addBmpToCurCache(Bitmap bitmap){
		service.addBitmap(bitmap,printParams.DeepClone());
	}
	
	
	public void addTextToCurCache(String text, PrintParams printParams){
		service.addText(text, printParams.DeepClone());
	}
	
	public void addBmpToCurCache(Bitmap bitmap, PrintParams printParams){
		service.addBitmap(bitmap, printParams.DeepClone());
	}
	
	/**
	 * Calls onStart, starts the preparer, and then runs the sender loop on its own thread, so this
	 * method returns at once.
	 */
	public void print(OnPrinterListener listen){
		listener = listen;
		listener.onStart();
		service.doWork();
		mPosAccessoryManager.registerListener(printEventListener);
		pkgNum = 0x01;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!exit) {
					// Status 0 means too few lines are ready, and the loop just polls again;
					// status 1 is a full chunk and status 2 is the last one.
					PrintStatusBean bean = PrintStack.getInstance().getPrintData();
					LogUtil.si(getClass(), LogUtil.LOG_PRINT,"获取打印队列状态  " + bean.getStatus());	
					if (bean.getStatus() == 1) {
						printTime ++;
						if (Property.getInstance().isGetSpNumApiExist()) {
							mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte)0x32, bean.getData(), pkgNum++), new PosByteArray());
						} else {
							mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte)0x32, bean.getData(), pkgNum++), new PosByteArray());
						}
					}else if(bean.getStatus() == 2){
						if(bean.getData() != null){
							printTime ++;
							printFinish = true;
							// 回调停止增长时视为打印结束
							new Thread(new Runnable() {
								@Override
								public void run() {
									int callbacktimeOld = callbacktime;
									while(true){
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										if(callbacktime == printTime){
											return;
										}else if(ifcallback){
											return;
										}else if(callbacktime == callbacktimeOld){
											ifcallback = true;
											mPosAccessoryManager.getSpVersion();
											listener.onFinish();
											break;
										}else{
											callbacktimeOld = callbacktime;
										}
										
									}
								}
							}).start();
							if (Property.getInstance().isGetSpNumApiExist()) {
								mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte)0x32, bean.getData(), pkgNum++), new PosByteArray());
							} else {
								mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte)0x32, bean.getData(), pkgNum++), new PosByteArray());
							}
						}else if(!ifcallback){
							// No last packet goes out, so no printer reply will finish the job.
							ifcallback = true;
							listener.onFinish();
						}
						// The sender loop ends after the final chunk; the replies or the watchdog
						// complete the job from here.
						break;
					}
				}
				
			}
		}).start();
	}

	public void printText(String text, PrintParams param){
		byte[] printData = DataCollecter.getTextPrintData(text, param);
		printRowData(printData);
	}
	
	public void printBmp(Bitmap bmp, PrintParams param){
		byte[] printData = DataCollecter.getBmpPrintData(bmp, param);
		printRowData(printData);
	}
	
	private void printRowData(byte[] printData){
		byte[] tmp = null;
		// Splits the data into chunks of ONETIME*ONELINE bytes. With chunk size C, a length of
		// 2.5C gives time 3 and a last chunk of 0.5C. An exact 2C also gives time 3 but with a
		// zero-length last chunk, and empty data sends one empty chunk.
		int time = printData.length/(DataCollecter.ONETIME*DataCollecter.ONELINE) + 1;
		pkgNum = 0x01;
        for(int index = 0;index < time; index++){
        	if(index == (time-1)){
        		tmp = new byte[printData.length-DataCollecter.ONETIME*DataCollecter.ONELINE*(time-1)];
        	}else{
        		tmp = new byte[DataCollecter.ONETIME*DataCollecter.ONELINE];
        	}
        	System.arraycopy(printData, DataCollecter.ONETIME*DataCollecter.ONELINE*index, tmp, 0, tmp.length);
        	// printTime and PrintStack are not touched on this path.
        	if (Property.getInstance().isGetSpNumApiExist()) {
        		mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum - 1, false, PrintCmd.getCmd((byte)0x32, tmp, pkgNum++), new PosByteArray());
			} else {
				mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte)0x32, tmp, pkgNum++), new PosByteArray());
			}
        }
	}

}
