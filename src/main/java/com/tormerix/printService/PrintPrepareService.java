/*
 * Collects text and bitmap items with their print parameters in a list. When asked, it turns them
 * into raw print bytes on a background thread and feeds them into the shared PrintStack queue. It
 * ends each job with a null entry that marks the end of the data. PrintService fills it through
 * addText and addBitmap, empties it through clean, and starts doWork when printing begins.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;

import java.util.ArrayList;
import java.util.List;

/**
 * 打印数据处理
 *
 */
public class PrintPrepareService {
	
	/**
	 * Items queued since the last clean, in print order; the worker thread started by doWork reads
	 * them.
	 */
	private List<PrintDataBean> printData = null;

	
	public PrintPrepareService(){
		printData = new ArrayList<PrintDataBean>();
	}
	
	public void addText(String text, PrintParams params){
		printData.add(new PrintDataBean(text, params));
	}

	public void addBitmap(Bitmap bitmap, PrintParams params){
		printData.add(new PrintDataBean(bitmap, params));
	}
	public void clean(){
		printData.clear();
	}
	
	public void doWork(){
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// Items that are neither String nor Bitmap are skipped without being queued.
				for (int i = 0; i < printData.size(); i++){
					byte[] tmp = null;
					PrintDataBean dataBean = printData.get(i);
					if (dataBean.getData() instanceof String){
						LogUtil.si(getClass(),LogUtil.LOG_PRINT,"文字数据 ");
						tmp = DataCollecter.getTextPrintData((String) dataBean.getData(), dataBean.getParams());
						LogUtil.si(getClass(),LogUtil.LOG_PRINT,"添加文字数据 ");
						// The line count given to the stack is the byte length divided by
						// DataCollecter.ONELINE, so each converted block is treated as whole rows
						// of that width.
						PrintStack.getInstance().add(new PrintStackBean(tmp, tmp.length/DataCollecter.ONELINE ));
					} else if (dataBean.getData() instanceof Bitmap){
						LogUtil.si(getClass(),LogUtil.LOG_PRINT,"bitmap数据 ");
						tmp = DataCollecter.getBmpPrintData((Bitmap) dataBean.getData(), dataBean.getParams());
						LogUtil.si(getClass(),LogUtil.LOG_PRINT,"添加bitmap数据 ");
						PrintStack.getInstance().add(new PrintStackBean(tmp, tmp.length/DataCollecter.ONELINE ));
					}
					
				}
				LogUtil.si(getClass(), LogUtil.LOG_PRINT,"处理完毕，添加null ");
				// null marks the end of the data
				PrintStack.getInstance().add(null);
			}
		}).start();
	}

}
