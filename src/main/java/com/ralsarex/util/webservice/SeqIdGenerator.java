/*
 * Builds identifier strings by joining caller-given channel codes, the current time to the second
 * as 14 digits, and a zero-padded counter. Three independent static counters back the order ID,
 * the business ID and the request form number. Each public builder is synchronized on the class,
 * so the unsynchronized private helpers that bump those counters are only reached under that lock.
 * Counters start at zero on every class load and wrap back to zero past their digit limit.
 */
package com.ralsarex.util.webservice;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SeqIdGenerator 
{
	/**
	 * Shared order-ID counter; only getSeqCount reads or changes it.
	 */
	private static int count = 0;  
	
	private static long buss = 0;
	
	private static int reqformnum = 0; 
	/**
	 * 获取先查询机构的订单(请求ID)ID
	 * @param orgChannelId
	 * @return
	 */
	public static synchronized String getSeqId(String orgChannelId)
	{
		// For orgChannelId "A1" and counter 42 the result is "A1", then 14 time digits, then
		// "00000042": 24 characters in all.
		return orgChannelId + getYMD() + get8BitsID();
	}
	
	/**
	 * 获取先查询机构的业务ID
	 * @param orgChannelId
	 * @param homeChannelId
	 * @return
	 */	
	public static synchronized String getBussId(String orgChannelId,String homeChannelId)
	{
		return orgChannelId + homeChannelId + getYMD() + get10BitsID();
	}	
	/**
	 * 获取先查询机构的请求单号
	 * @param orgChannelId
	 * @return
	 */
	public static synchronized String getReqFormNum(String orgChannelId)
	{
		return orgChannelId + getYMD() + get8BitsReqNum();
	}	
	

	/**
	 * 得到8位数字 订单ID自增序列
	 * @return
	 */
	private static int getSeqCount()
	{
		// After 99999999 is handed out the counter holds 100000000, so the next call lands here,
		// resets and returns 0; values cycle from 0 to 99999999 and always fit eight digits.
		if (count > 99999999)
		{
			count = 0;
			return count++;
		}
		return count++;
	}


	/**
	 * 得到10位数字 业务ID自增序列
	 * @return
	 */	
	private static long getBussCount()
	{
		// Same wrap as the order counter but at ten digits; the literal needs the long suffix
		// because it exceeds the int range.
		if (buss > 9999999999l)
		{
			buss = 0;
			return buss++;
		}
		return buss++;
	}
	
	/**
	 * 得到8位数字 生成请求单号的自增序列
	 * @return
	 */
	private static int getReqFormCount()
	{
		if (reqformnum > 99999999)
		{
			reqformnum = 0;
			return reqformnum++;
		}
		return reqformnum++;
	}	


	
	/**
	 * 获得10位的业务ID, 不足补0
	 * @return
	 */
	private static String get10BitsID()
	{
		String countId = String.valueOf(getBussCount());
		int length = countId.length();
		// Counter values never exceed ten digits, so padding only ever adds zeros on the left: 42
		// becomes "0000000042".
		if (length == 10)
		{
			return countId;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 10 - length; i++)
		{
			sb.append("0");
		}
		sb.append(countId);
		return sb.toString();
	}	

	/**
	 * 获得8位的订单ID, 不足补0
	 * @return
	 */
	private static String get8BitsID()
	{
		String countId = String.valueOf(getSeqCount());
		int length = countId.length();
		if (length == 8)
		{
			return countId;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8 - length; i++)
		{
			sb.append("0");
		}
		sb.append(countId);
		return sb.toString();
	}

	/**
	 * 获得8位的请求单号ID, 不足补0
	 * @return
	 */
	private static String get8BitsReqNum()
	{
		String countId = String.valueOf(getReqFormCount());
		int length = countId.length();
		if (length == 8)
		{
			return countId;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8 - length; i++)
		{
			sb.append("0");
		}
		sb.append(countId);
		return sb.toString();
	}
	
	/**
	 * 根据当前时间， 生成一个用在订单ID中的14位字符串，格式为yyyyMMddHHmmss
	 * @return
	 */
	private static String getYMD()
	{
		// Two calls in the same second get the same 14 digits, so only the counter tells their IDs
		// apart.
		SimpleDateFormat fymd = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		return fymd.format(date);
	}
}
