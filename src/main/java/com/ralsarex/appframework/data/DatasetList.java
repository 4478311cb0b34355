/*
 * An ArrayList of IData rows used as IDataset; getData is a plain indexed get, and toString
 * renders the rows as a json-lib JSON array.
 */
package com.ralsarex.appframework.data;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

public class DatasetList extends ArrayList<IData> implements IDataset
{
	private static final long serialVersionUID = 1L;

	public DatasetList()
	{
	}

	public DatasetList(List<IData> list)
	{
		super(list);
	}

	public IData getData(int index)
	{
		return get(index);
	}

	/**
	 * JSON文本
	 */
	public String toString()
	{
		return JSONArray.fromObject(this).toString();
	}
}
