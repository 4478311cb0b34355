/*
 * A HashMap-backed IData: getString gives a value's toString or null, getData passes IData and
 * null through and copies any other Map into a new DataMap, and both text forms are json-lib JSON.
 */
package com.ralsarex.appframework.data;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class DataMap extends HashMap<String, Object> implements IData
{
	private static final long serialVersionUID = 1L;

	public String getString(String name)
	{
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public IData getData(String name)
	{
		Object value = get(name);
		if (value instanceof IData || value == null)
		{
			return (IData) value;
		}
		// The copy is shallow; a value that is not a Map fails the cast with ClassCastException.
		IData data = new DataMap();
		data.putAll((Map<String, Object>) value);
		return data;
	}

	public String toWadeString()
	{
		return toString();
	}

	/**
	 * JSON文本，嵌套的IData、IDataset一并转换
	 */
	public String toString()
	{
		return JSONObject.fromObject(this).toString();
	}
}
