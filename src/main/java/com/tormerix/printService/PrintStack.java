/*
 * Singleton list that buffers converted print blocks between the preparer thread, which adds them,
 * and the sender thread in PrintService, which takes them out in chunks of DataCollecter.ONETIME
 * lines. It tracks total and already-sent line counts and a read cursor made of a block index and
 * a line within that block, so a chunk can span block boundaries. Adding null sets TransmitFinish,
 * after which the remainder is released even when it is shorter than a full chunk.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;

import java.util.ArrayList;

public class PrintStack extends ArrayList<PrintStackBean>{
	
	private static PrintStack instance = null;

	/**
	 * Read cursor: index of the block being copied from.
	 */
	private int nowIndex = 0;
	
	/**
	 * Lines of the block at nowIndex that have already been copied out.
	 */
	private int nowLine = 0;
	
	/**
	 * Number of non-null blocks added; the null end marker is not counted.
	 */
	private int totalIndex = 0;
	
	private int totalLine = 0;
		
	/**
	 * Lines already handed out in chunks; totalLine minus usedLine is what is still unsent.
	 */
	private int usedLine = 0;
	
	boolean TransmitFinish = false;

	/**
	 * Line count of the chunk most recently requested from CopyData.
	 */
	int ReadyLine = 0;
	
	
	public static PrintStack getInstance(){
		if(instance == null){
			instance = new PrintStack();
		}
		return instance;
	}
	
	private PrintStack(){};
	
	@Override
	public void clear() {
		super.clear();

		LogUtil.si(getClass(),LogUtil.LOG_PRINT, "初始化打印队列");
		nowIndex = 0;
		
		nowLine = 0;
		
		totalIndex = 0;
				
		usedLine = 0;
		
		totalLine = 0;
		
		TransmitFinish = false;
	}
	
	@Override
	public synchronized boolean add(PrintStackBean printDataBean){
		LogUtil.si(getClass(),LogUtil.LOG_PRINT, "打印队列收到数据添加请求");
		if(printDataBean == null){
			TransmitFinish = true;
		}else{
			totalIndex++;
			LogUtil.si(getClass(),LogUtil.LOG_PRINT, "添加"+printDataBean.getLine());	
			LogUtil.si(getClass(),LogUtil.LOG_PRINT, "添加"+BCDHelper.hex2DebugHexString(printDataBean.getData(),printDataBean.getData().length));	
			totalLine += printDataBean.getLine();
		}
		return super.add(printDataBean);
	}
	
	public synchronized PrintStatusBean getPrintData(){
			LogUtil.si(getClass(),LogUtil.LOG_PRINT, "getPrintData");	
			if(!TransmitFinish){
				LogUtil.si(getClass(),LogUtil.LOG_PRINT, "TransmitFinish "+TransmitFinish);	
				LogUtil.si(getClass(),LogUtil.LOG_PRINT, "usedLine "+usedLine);	
				// Outside the final phase, a chunk is handed out only when more than ONETIME unsent
				// lines are queued, so every chunk sent before the end is full size.
				if(((totalLine-usedLine) <= DataCollecter.ONETIME) || (this.size() < 1)){
					LogUtil.si(getClass(),LogUtil.LOG_PRINT, "所有行数减去使用行数不满足返回条件，返回PRE状态");	
					return new PrintStatusBean(null, 0);
				}else{
					LogUtil.si(getClass(),LogUtil.LOG_PRINT, "返回打印数据及状态");	
					ReadyLine = DataCollecter.ONETIME;
					return new PrintStatusBean(CopyData(ReadyLine), 1);
				}
			}else{
				LogUtil.si(getClass(),LogUtil.LOG_PRINT, "TransmitFinish "+TransmitFinish);	
				LogUtil.si(getClass(),LogUtil.LOG_PRINT, "totalLine "+totalLine);	
				LogUtil.si(getClass(),LogUtil.LOG_PRINT, "usedLine "+usedLine);
				// Final phase: a remainder of ONETIME lines or fewer is returned with status 2.
				// With no unsent lines left, CopyData passes the used-up blocks and returns null
				// at the end marker, which print() treats as having no last packet.
				if((totalLine - usedLine) <= DataCollecter.ONETIME){
					LogUtil.si(getClass(),LogUtil.LOG_PRINT, "打印完成，返回最后数据");
					ReadyLine = (totalLine - usedLine);
					return new PrintStatusBean(CopyData(ReadyLine), 2);
				}else{
					LogUtil.si(getClass(),LogUtil.LOG_PRINT, "返回一次打印的数据");
					ReadyLine = DataCollecter.ONETIME;
					return new PrintStatusBean(CopyData(ReadyLine), 1);
				}
			}
		
	}
	
	//从打印队列中copy数据
	private byte[] CopyData(int copyLine){
		
		LogUtil.si(getClass(),LogUtil.LOG_PRINT,"CopyData");	
		LogUtil.si(getClass(),LogUtil.LOG_PRINT,"copyLine "+copyLine);	
		
		// Fills a buffer of copyLine rows, moving the cursor across blocks. For example, with
		// blocks of 3 and 5 lines, the cursor at the start and copyLine 4, 3 rows come from the
		// first block, the cursor moves on, and 1 row comes from the second, leaving nowLine at 1
		// and usedLine at 4.
		byte [] PrintReady = new byte[copyLine*DataCollecter.ONELINE];
		
		PrintStackBean tmp;
		int copyedLine = 0;
		int leftLine = 0;

		while(true){
			LogUtil.si(getClass(),LogUtil.LOG_PRINT,"nowIndex "+nowIndex);
			
			LogUtil.si(getClass(),LogUtil.LOG_PRINT,"nowLine "+nowLine);
			
			// A cursor past the stored blocks or on the null end marker yields null instead of a
			// buffer.
			if(this.size() <= nowIndex || PrintStack.this.get(nowIndex) == null){  
				return null; 
			}
			tmp = PrintStack.this.get(nowIndex);
			leftLine = tmp.getLine() - nowLine;
			
			LogUtil.si(getClass(),LogUtil.LOG_PRINT,"leftLine "+leftLine);
			
			if(leftLine <= 0){
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"leftLine == 0 ");
				nowIndex++;
				nowLine = 0;
				continue;
			}
			if(leftLine >= (copyLine-copyedLine)){
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"leftLine >= copyedLine");
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"copyLine "+copyLine);
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"copyedLine "+copyedLine);
				System.arraycopy(tmp.getData(), DataCollecter.ONELINE*nowLine, PrintReady, 0 + DataCollecter.ONELINE*copyedLine, DataCollecter.ONELINE*(copyLine-copyedLine));
				usedLine += copyLine-copyedLine;
				nowLine += copyLine-copyedLine;
				return PrintReady;
			}else if(leftLine < (copyLine-copyedLine)){
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"leftLine < copyedLine");
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"copyLine "+copyLine);
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"copyedLine "+copyedLine);
				System.arraycopy(tmp.getData(), 0+DataCollecter.ONELINE*nowLine, PrintReady, 0+DataCollecter.ONELINE*copyedLine, DataCollecter.ONELINE*leftLine);
				usedLine += leftLine ;
				copyedLine += leftLine;
				
				LogUtil.si(getClass(),LogUtil.LOG_PRINT,"totalIndex "+totalIndex);
				
				// The cursor moves to the next block only while a later non-null block exists.
				if(nowIndex < totalIndex-1){
					nowIndex++;
				}
				nowLine = 0;
			}
		}
		
	}

}
