package com.ralsarex.appframework.data;

import java.util.Map;

/**
 * 数据对象：以名称为键的参数集合，贯穿整个调用链路
 */
public interface IData extends Map<String, Object>
{
	/**
	 * 取值的文本形式，不存在时返回null
	 */
	String getString(String name);

	/**
	 * 取嵌套的数据对象，普通Map(如JSONObject)转换为DataMap
	 */
	IData getData(String name);

	/**
	 * 数据的JSON文本
	 */
	String toWadeString();
}
