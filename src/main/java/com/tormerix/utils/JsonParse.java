/*
 * Serialises a list of print items into one JSON string of the form {"spos":[...]}, with one
 * object per item. Each item's content type is checked against the four allowed values before its
 * fields are put into a map and turned into a JSONObject. The objects are then joined with commas
 * by hand. A null or empty list returns null instead of an empty array.
 */
package com.tormerix.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonParse {
	public final static String CONTENTTYPE_TXT = "txt";
	public final static String CONTENTTYPE_IMAGE = "jpg";
	public final static String CONTENTTYPE_ONE_DIMENSION = "one-dimension";
	public final static String CONTENTTYPE_TWO_DIMENSION = "two-dimension";
	
	public final static String POSITION_LEFT = "left";
	public final static String POSITION_CENTER = "center";
	public final static String POSITION_RIGHT = "right";
	
	
	public final static String CONTENTTYPE_EMPTY = "type cannot be empty";
	public final static String CONTENTTYPE_UNKNOW = "type cannot exceed the prescribed scope";
	
	
	public final static String CONTENTTYPE = "content-type";
	public final static String SIZE = "size";
	public final static String CONTENT = "content";
	public final static String POSITON = "position";
	public final static String BOLD = "bold";
	public final static String HEIGHT = "height";

	public final static String TAG_STRING = "spos";
	public final static String SPIT_STRING = ",";

	public static String jsonParse(List<PrintParams> listparams) throws Exception {
		/* init JsonArray and Jsonobject */
		if (listparams != null && listparams.size() > 0) {
			JSONObject jsonobj = null;
			String jsonstr = "";
			for (int i = 0; i < listparams.size(); i++) {
				PrintParams params = listparams.get(i);
				//check params
				//type
				if(TextUtils.isEmpty(params.getContentType())){
					throw new Exception(CONTENTTYPE_EMPTY);
				}
				// The comparison is exact and case-sensitive, so JPG or Txt is rejected with
				// CONTENTTYPE_UNKNOW.
				if(!params.getContentType().equals(CONTENTTYPE_TXT) && !params.getContentType().equals(CONTENTTYPE_IMAGE) && !params.getContentType().equals(CONTENTTYPE_ONE_DIMENSION) && !params.getContentType().equals(CONTENTTYPE_TWO_DIMENSION)){
					throw new Exception(CONTENTTYPE_UNKNOW);
				}
				//build map
				Map<String,Object> dataMap = new HashMap<String,Object>();
				dataMap.put(JsonParse.CONTENTTYPE, params.getContentType());
				// All values are stored as strings: numbers through concatenation and bold as 1 or
				// 0, so size 24 becomes the string 24.
				dataMap.put(SIZE, params.getSize()+"");
				dataMap.put(CONTENT, params.getContent());
				dataMap.put(POSITON, getPositionByInteger(params.getPosition()));
				dataMap.put(BOLD, params.getBold() ? "1" : "0");
				dataMap.put(HEIGHT, params.getHeight()+"");
				// Key order inside each object follows the HashMap, so it is not fixed.
				jsonobj = new JSONObject(dataMap);
				
				// 非最后一项时追加分隔符
				if(i != listparams.size() -1){
					jsonstr = jsonstr + jsonobj.toString() + ",";
				}else{
					jsonstr = jsonstr + jsonobj.toString();
				}
			}
			return "{"+"\""+TAG_STRING+"\""+":[" + jsonstr +"]"+"}";
		}
		return null;
	}

	
	/**
	 * Maps 0, 1 and 2 to left, center and right; any other value, such as 5 or -1, falls back to
	 * left.
	 */
	private static String getPositionByInteger(int position){
		switch (position) {
		case 0:
			return POSITION_LEFT;
		case 1:
			return POSITION_CENTER;
		case 2:
			return POSITION_RIGHT;
		default:
			return POSITION_LEFT;
		}
	}
}
