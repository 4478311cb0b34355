/*
 * A list of IData rows with an index-based getData accessor.
 */
package com.ralsarex.appframework.data;

import java.util.List;

/**
 * 数据集：IData的列表
 */
public interface IDataset extends List<IData>
{
	IData getData(int index);
}
