package com.talneza.molishuwu.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON 数组转对象列表 (fastjson). Bad JSON throws fastjson's unchecked JSONException.
 */
public class JsonToModelList {
	public <T> List<T> analyze(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
