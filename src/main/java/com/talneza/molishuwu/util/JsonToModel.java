package com.talneza.molishuwu.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 转对象: fastjson maps the keys to the bean's setters. Bad JSON throws fastjson's unchecked
 * JSONException; an empty text gives null.
 */
public class JsonToModel {
	public <T> T analyze(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}
}
