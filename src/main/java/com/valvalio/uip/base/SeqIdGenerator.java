/*
 * Builds identifiers by joining a caller prefix, the current time to the second (yyyyMMddHHmmss),
 * and a zero-padded counter. Three independent static counters serve seq ids, buss ids and request
 * form numbers, and each wraps back to 0 after its maximum. The public methods are static
 * synchronized, so the counters are guarded by the class lock; the private helpers depend on being
 * called only from them. The counters start at 0 on each class load.
 */
package com.valvalio.uip.base;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SeqIdGenerator
{
    /**
     * Counter for getSeqId; its returned values stay within 0..99999999, so they fit in 8 digits.
     */
    private static int count = 0;

    private static long buss = 0;
    
    private static int reqformnum = 0 ;

    /**
     * SeqId 生成方法
     * 
     * @param orgChannelId,
     *            机构ID
     * @return seqId
     */
    public synchronized static String getSeqId(String orgChannelId)
    {
        // For example, prefix "A1" with counter 7 gives "A1", then the 14-digit timestamp, then
        // "00000007".
        return orgChannelId + getYMD() + get8BitsID();
    }

    /**
     * BussId 生成方法
     * 
     * @param orgChannelId,
     *            机构ID
     * @param homeChannelId,
     *            店编码
     * @return bussId
     */
    public synchronized static String getBussId(String orgChannelId, String homeChannelId)
    {
        // The store code is joined directly after the org id with no separator, followed by the
        // timestamp and a 10-digit counter.
        return orgChannelId + homeChannelId + getYMD() + get10BitsID();
    }

    public synchronized static String getReqFormNum(String orgChannelId){
        return orgChannelId+getYMD()+get8BitsReqNum();
    }
    
    /**
     * SeqId计数方法
     * 
     * @return count
     */
    private static int getSeqCount()
    {
        // After 99999999 is returned, count becomes 100000000. The next call resets it and returns
        // 0, leaving count at 1.
        if (count > 99999999)
        {
            count = 0;
            return count++;
        }
        return count++;
    }

    /**
     * BussId计数方法
     * 
     * @return buss
     */
    private static long getBussCount()
    {
        // A long is needed because 9999999999 is larger than the int range. The counter wraps like
        // the seq counter, so it fits in 10 digits.
        if (buss > 9999999999L)
        {
            buss = 0;
            return buss++;
        }
        return buss++;
    }
    /**
     * reqformnum计数方法
     * 
     * @return reqformnum
     */
    private static int getReqFormCount(){
        // The request form counter has its own sequence, so it does not move the seq id counter.
        if(reqformnum > 99999999){
            reqformnum = 0;
            return reqformnum++;
        }
        return reqformnum++;
    }

    /**
     * 构造十位ID
     * 
     * @return id
     */
    private static String get10BitsID()
    {
        String countId = String.valueOf(getBussCount());
        int length = countId.length();

        // Values never go past 10 digits, so only left zero padding is needed; for example, 42
        // becomes "0000000042".
        if (length == 10)
            return countId;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10 - length; i++)
        {
            sb.append("0");
        }
        sb.append(countId);
        return sb.toString();
    }

    /**
     * 构造8位ID
     * 
     * @return id
     */
    private static String get8BitsID()
    {
        String countId = String.valueOf(getSeqCount());
        int length = countId.length();

        // For example, 7 becomes "00000007". A value of 99999999 is returned unchanged.
        if (length == 8)
            return countId;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8 - length; i++)
        {
            sb.append("0");
        }
        sb.append(countId);
        return sb.toString();
    }
    
    /**
     * reqformnum 获取8位ID
     * 
     * @return id
     */
    private static String get8BitsReqNum()
    {
        String countId = String.valueOf(getReqFormCount());
        int length = countId.length();

        if (length == 8)
            return countId;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8 - length; i++)
        {
            sb.append("0");
        }
        sb.append(countId);
        return sb.toString();
    }

    /**
     * 获取时间
     * 
     * @return time
     */
    private static String getYMD()
    {
        // A new formatter is made on each call. Two ids with the same prefix made within the same
        // second differ only in the counter.
        SimpleDateFormat fymd = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        return fymd.format(date);
    }
    
    
}
