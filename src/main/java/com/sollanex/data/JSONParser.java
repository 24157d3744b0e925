/*
 * Converts between Message objects and JSON text by building the output by hand, using fastjson
 * only to quote strings and format scalar values. msg2json writes the type, request, response,
 * code and error fields, passing both maps to map2json, which recurses with list2json through
 * nested maps and lists. json2msg parses with fastjson and turns nested JSONObjects back into
 * plain HashMaps through json2map, so the result can be serialized again; main runs that round
 * trip three times.
 */
package com.sollanex.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sollanex.bean.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONParser {

	/**
	 * 消息对象转JSON
	 * @param msg 消息对象
	 * @return json字符串
	 */
	public static String msg2json(Message msg) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"type\":").append(quote(msg.getType())).append(",");
		sb.append("\"request\":").append(map2json(msg.getRequest())).append(",");
		sb.append("\"response\":").append(map2json(msg.getResponse())).append(",");
		// Null code and error are replaced by an empty string so they come out as "".
		sb.append("\"code\":").append(quote(msg.getCode()==null?"":msg.getCode())).append(",");
		sb.append("\"error\":").append(quote(msg.getError()==null?"":msg.getError()));
		sb.append("}");
		return sb.toString();
	}

	/**
	 * fastjson turns the String.valueOf text into a quoted, escaped JSON string, so a null
	 * argument becomes the quoted text null.
	 */
	private static String quote(Object value) {
		return JSON.toJSONString(String.valueOf(value));
	}

	public static String map2json(Map<String, Object> map) {
		if (map == null || map.size() == 0) {
			return "{}";
		}

		StringBuffer sb = new StringBuffer();
		sb.append("{");
		// Entries follow the map's iteration order; for example a map with a=1 and b="x" becomes
		// {"a":1,"b":"x"}, since strings go through quote and other scalars through fastjson.
		Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Map) {
				sb.append(quote(key)).append(":").append(map2json((Map) value)).append(",");
			} else if (value instanceof List) {
				sb.append(quote(key)).append(":").append(list2json((List) value)).append(",");
			} else if(value instanceof String) {
				sb.append(quote(key)).append(":").append(quote(value)).append(",");
			} else {
				sb.append(quote(key)).append(":").append(JSON.toJSONString(value)).append(",");
			}
		}
		// The map is non-empty here, so at least one entry left a trailing comma, which this
		// removes.
		sb = sb.delete(sb.length() - 1, sb.length());
		sb.append("}");
		return sb.toString();
	}

	private static String list2json(List<Object> list) {
		if (list == null || list.size() == 0) {
			return "[]";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		Iterator<Object> iter = list.iterator();
		while (iter.hasNext()) {
			Object value = iter.next();
			if (value instanceof Map) {
				sb.append(map2json((Map) value)).append(",");
			} else if (value instanceof List) {
				sb.append(list2json((List) value)).append(",");
			} else if (value instanceof String) {
				sb.append(quote(value)).append(",");
			} else {
				// Elements other than maps, lists and strings are written with their toString
				// text, so a Double 120.345 prints as 120.345, unlike map2json, which formats such
				// values with fastjson.
				sb.append(value).append(",");
			}
		}
		sb = sb.delete(sb.length() - 1, sb.length());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * json转消息对象
	 * @param msg json字符串
	 * @return 消息对象
	 */
	public static Message json2msg(String msg) {
		if(msg == null || msg.length() == 0) return null;
		JSONObject jsonobject = JSON.parseObject(msg);
		Message ret = new Message();
		ret.setType(jsonobject.getString("type"));
		ret.setCode(jsonobject.getString("code"));
		ret.setError(jsonobject.getString("error"));
		ret.setRequest(json2map(jsonobject.getJSONObject("request")));
		ret.setResponse(json2map(jsonobject.getJSONObject("response")));
		return ret;
	}

	private static Map<String, Object> json2map(JSONObject obj) {
		// Yields null rather than an empty map for an empty object; msg2json writes that back as
		// {}.
		if (obj == null || obj.isEmpty()) {
			return null;
		}
		Iterator<String> nameItr = obj.keySet().iterator();
		Map<String, Object> ret = new HashMap<>();
		while (nameItr.hasNext()) {
			String key = nameItr.next();
			Object value = obj.get(key);
			if (value instanceof JSONArray) {
				List list = new ArrayList();
				JSONArray array =  (JSONArray)value;
				Iterator<Object> iter = array.iterator();
				while(iter.hasNext()) {
					Object child = iter.next();
					// Object elements become maps, and all others, nested arrays included, are
					// kept as parsed; a JSONArray is still a List, so list2json can write it
					// later.
					if(!(child instanceof JSONObject)) {
						list.add(child);
					} else {
						list.add(json2map((JSONObject)child));
					}
				}
				ret.put(key, list);
			} else if (value instanceof JSONObject) {
				ret.put(key,json2map((JSONObject) value));
			} else {
				ret.put(key,value);
			}
		}
		return ret;
	}

	public static void main(String[] args) {
		try {
			// Each pass feeds the previous output back in and prints the result.
			String s = "{type:'type',code:'001',error:'errorMsg',request:{condition:'test',testcondition:'top',},response:{info:[{ais:'123',jd:120.345,wd:30.12,sd:12,fx:234,cbmc:'浙湖州货12089'},{ais:'123',jd:120.345,wd:30.12,sd:12,fx:234,cbmc:'浙湖州货12089'},{ais:'123',jd:120.345,wd:30.12,sd:12,fx:234,cbmc:'浙湖州货12089'}]}}";
			Message msg = JSONParser.json2msg(s);
			String str = JSONParser.msg2json(msg);
			System.out.println(str);
			msg = JSONParser.json2msg(str);
			str = JSONParser.msg2json(msg);
			System.out.println(str);
			msg = JSONParser.json2msg(str);
			str = JSONParser.msg2json(msg);
			System.out.println(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
