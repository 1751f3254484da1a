/*
 * Parses a JSON print request and feeds its items, in array order, into PrintService's current
 * cache. The constructor parses the message text. AddToPrintService clears the cache, builds a
 * PrintJsonBean for every element of "spos" and passes each one to AddData. For every item,
 * AddData adjusts one shared PrintParams, calls DataVerify.verifyPrint with the item's height, and
 * adds text or a bitmap to the cache. Images for "jpg" items come from the constructor's bitmaps
 * array, used in order.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.verify.DataVerify;
import com.tormerix.zxing.utils.QRUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintJsonFactory {

    private JSONObject printJson  = null;
    /**
     * One supplied image per "jpg" item, in request order; bitmapIndex points at the next one to
     * use.
     */
    private Bitmap []bitmaps = null;
    private int bitmapIndex = 0;
    private List<PrintJsonBean> printJsonBeans = null;

    public PrintJsonFactory(String message,Bitmap []bitmaps){
        try {
            // Invalid JSON is rethrown as IllegalArgumentException, so no factory is built for a
            // malformed message.
            this.printJson = new JSONObject(message);
            this.bitmaps = bitmaps;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    public void AddToPrintService(PrintParams printParams){
    	// The cache is cleared before parsing, so a request that then fails with a JSONException
    	// still leaves the cache empty.
    	PrintService.getInstance().cleanCache();
        JSONArray mJsonArray = null;
        try {
            printJsonBeans = new ArrayList<>();
            // 解析spos节点
            mJsonArray = printJson.getJSONArray("spos");
            // Every bean is built before any item is added, so the whole spos array is read before
            // the cache receives data.
            for(int i=0;i<mJsonArray.length();i++){
            	LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"获取第" + (i+1)+"JSON数据");
            	LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"Get the " + (i+1) + " JSON data");
                printJsonBeans.add(new PrintJsonBean((JSONObject) mJsonArray.opt(i)));
            }
            
            // The reset makes each call start from bitmaps[0]. The n-th jpg item, counting from
            // zero, uses bitmaps[n], so the array needs at least as many entries as there are jpg
            // items.
            this.bitmapIndex = 0;
            for (int i = 0; i < printJsonBeans.size(); i++) {
                AddData(printJsonBeans.get(i),printParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

     /**
      * The same printParam object is changed for every item and handed to each add call. Fields
      * this method never sets (linespace, zoom, font type, NoFeed) keep the caller's values, and a
      * format set for one text item stays in place for later items.
      */
     private void AddData(PrintJsonBean printJsonBean,PrintParams printParam){
         switch(printJsonBean.getContentType()){
             case PrintJsonBean.CONTENTTYPE_TXT:
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------增加文本打印数据------");
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------Add text print data------");
                 // 文字字体: FONT_16x16: 小字字体     FONT_24x24:中字字体      FONT_32x32 : 大字字体
                 switch (printJsonBean.getSize()){
                     case PrintJsonBean.FONT_SIZE1:
                         if(printJsonBean.getBold()){
                             printParam.setFormat(DataCollecter.FONT_16x16_B);
                         }
                         else{
                             printParam.setFormat(DataCollecter.FONT_16x16);
                         }
                         DataVerify.getInstance().verifyPrint(16+printParam.getLinespace());
                         break;
                     case PrintJsonBean.FONT_SIZE2:
                         if(printJsonBean.getBold()){
                             printParam.setFormat(DataCollecter.FONT_24x24_B);
                         }
                         else{
                             printParam.setFormat(DataCollecter.FONT_24x24);
                         }
                         DataVerify.getInstance().verifyPrint(24+printParam.getLinespace());
                         break;
                     case PrintJsonBean.FONT_SIZE3:
                         if(printJsonBean.getBold()){
                             printParam.setFormat(DataCollecter.FONT_32x32_B);
                         }
                         else{
                             printParam.setFormat(DataCollecter.FONT_32x32);
                         }
                         DataVerify.getInstance().verifyPrint(32+printParam.getLinespace());
                         break;
                     default:
                         if(printJsonBean.getBold()){
                             printParam.setFormat(DataCollecter.FONT_24x24_B);
                         }
                         else{
                             printParam.setFormat(DataCollecter.FONT_24x24);
                         }
                         DataVerify.getInstance().verifyPrint(24+printParam.getLinespace());
                         break;
                 }
                 // Translates PrintJsonBean's position codes 5/6/7 into DataCollecter's 0/1/2.
                 // getPosition never returns anything else, so align is always set.
                 switch (printJsonBean.getPosition()){
                     case PrintJsonBean.LEFT:
                         printParam.setAlign(DataCollecter.LEFT);
                         break;
                     case PrintJsonBean.CENTER:
                         printParam.setAlign(DataCollecter.CENTER);
                         break;
                     case PrintJsonBean.RIGHT:
                         printParam.setAlign(DataCollecter.RIGHT);
                         break;
                 }
                 PrintService.getInstance().addTextToCurCache(printJsonBean.getContent(),printParam);
                 break;
             case PrintJsonBean.CONTENTTYPE_JPG:
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------增加JPG打印数据------");
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------Adding JPG to print data------");
            	 switch (printJsonBean.getPosition()){
                     case PrintJsonBean.LEFT:
                         printParam.setAlign(DataCollecter.LEFT);
                         break;
                     case PrintJsonBean.CENTER:
                         printParam.setAlign(DataCollecter.CENTER);
                         break;
                     case PrintJsonBean.RIGHT:
                         printParam.setAlign(DataCollecter.RIGHT);
                         break;
                 }
                 // The check uses the pixel height of the bitmap about to be added; bitmapIndex
                 // only advances on the next line.
                 DataVerify.getInstance().verifyPrint(bitmaps[bitmapIndex].getHeight());
                 PrintService.getInstance().addBmpToCurCache(bitmaps[bitmapIndex++],printParam);
                 break;
             case PrintJsonBean.CONTENTTYPE_YWM:
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------增加一维码打印数据------");
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------Adding one-dimensional print data------");
            	 switch (printJsonBean.getPosition()){
                     case PrintJsonBean.LEFT:
                         printParam.setAlign(DataCollecter.LEFT);
                         break;
                     case PrintJsonBean.CENTER:
                         printParam.setAlign(DataCollecter.CENTER);
                         break;
                     case PrintJsonBean.RIGHT:
                         printParam.setAlign(DataCollecter.RIGHT);
                         break;
                 }
            	 // For one-dimension items getHeight is already in pixels (level 2 gives 90). That
            	 // height goes to QRUtil together with the width from getSize, which is 128 per
            	 // level.
            	 DataVerify.getInstance().verifyPrint(printJsonBean.getHeight());
            	 PrintService.getInstance().addBmpToCurCache(QRUtil.getBarcodeBMP(printJsonBean.getContent(),printJsonBean.getSize(),printJsonBean.getHeight()),printParam);
            	
                 break;
             case PrintJsonBean.CONTENTTYPE_EWM:
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------增加二维码打印数据------");
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------Adding two-dimensional print data------");
            	 switch (printJsonBean.getPosition()){
                     case PrintJsonBean.LEFT:
                         printParam.setAlign(DataCollecter.LEFT);
                         break;
                     case PrintJsonBean.CENTER:
                         printParam.setAlign(DataCollecter.CENTER);
                         break;
                     case PrintJsonBean.RIGHT:
                         printParam.setAlign(DataCollecter.RIGHT);
                         break;
                 }
                 // The QR side from getSize (level 3 gives 194) is used both for the check and as
                 // the image size.
                 DataVerify.getInstance().verifyPrint(printJsonBean.getSize());
                 PrintService.getInstance().addBmpToCurCache(QRUtil.createQRCode(printJsonBean.getContent(), printJsonBean.getSize()),printParam);
                 break;
             // Unrecognised content types are only logged: nothing is added and no bitmap is used
             // up.
             case PrintJsonBean.CONTENTTYPE_UNKOWN:
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------增加未知打印数据------");
            	 LogUtil.si(this.getClass(),LogUtil.LOG_PRINT,"-------Adding unknown print data------");
                 break;
         }

     }
}
