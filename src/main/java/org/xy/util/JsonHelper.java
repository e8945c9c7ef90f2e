/*
 * Reads JSON text through fastjson's JSON.parseObject, turning parse failures into null rather
 * than exceptions.
 */
package org.xy.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class JsonHelper {
	// 顶层字段的文本值，没有该字段时为null
	public static String getValueFromJson(String key, String json) {
		JSONObject object = parseJSON2Map(json);
		if (object == null || object.get(key) == null) {
			return null;
		}
		// Non-text values come back via toString, e.g. the number 5 as "5".
		return object.get(key).toString();
	}

	// 顶层对象，文本不是JSON对象时为null
	public static JSONObject parseJSON2Map(String json) {
		try {
			return JSON.parseObject(json);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
