/*
 * Sends a request built from header and parameter data to a UIP service over a socket and turns
 * the JSON reply into nested IData. The public callSocket builds the request text through
 * UIPReqTool, looks up the URL and timeout by SERVICE_CODE, and may serve the reply from memcached
 * for configured service codes. The private callSocket does the transport, encrypting with 3DES
 * when the header carries a DESKEY. parseJSON2IData then converts the reply recursively. A single
 * static SecurityManager is shared by every instance.
 */
package com.valvalio.uip.base;

import com.valvalio.uip.Memcache.MemcachedCli;
import com.valvalio.uip.socket.SocketClient;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class CallUIPManager
{
    private static Logger logger = Logger.getLogger(CallUIPManager.class);
    /**
     * Static, so all instances and threads use this one object for encrypt and decrypt.
     */
    private static final com.valvalio.uip.security.SecurityManager securityManager = new com.valvalio.uip.security.SecurityManager();

    
    /**
     * 
     * @param headData 头信息
     * @param paramData 请求参数信息
     * @param readTimeOut 超时时间
     * @return
     * @throws Exception
     */
    public IData callSocket(IData headData, IData paramData, int readTimeOut) throws Exception
    {
        //1.获取请求报文
        String reqStr = UIPReqTool.getReqStr(headData, paramData);
        //2.获取待调用的UIP服务相关信息(URL及timeout)
        String serviceCode = headData.getString("SERVICE_CODE");
        // CUR_STAMP_ID and SESSIONID are passed on only to appear in the debug log lines of the
        // private callSocket.
        String curStampId = headData.getString("CUR_STAMP_ID");
        String sessionID = headData.getString("SESSIONID");
        
        Map<String, String> urlInfo = UIPReqTool.getUIPUrlInfo(serviceCode);
        String url = urlInfo.get("URL");
        
        // A nonzero readTimeOut wins; otherwise the configured TIMEOUT is parsed. A null or
        // non-numeric TIMEOUT makes Integer.valueOf throw, and the catch falls back to 10000. For
        // example, readTimeOut 0 and TIMEOUT "abc" give 10000.
        int timeOut = 0;
        try{
            if(0 != readTimeOut){
                timeOut = readTimeOut;
            }else{
                timeOut = Integer.valueOf(urlInfo.get("TIMEOUT")); 
            }
        }catch(Exception e){
            logger.error("服务调度超时时间设置有误，请检查...");
            timeOut = 10000;
        }
        
        String seqId = headData.getString("SEQID");
        String desKey = headData.getString("DESKEY"); //非空时，即采用3DES报文
        String rspMsg = null;
        
        /**
         * 3.判断是否为待缓存服务，如果是的话，先查询缓存，缓存中没有则调用服务并写入缓存。
         */
        List<List<String>> svcCodeInfoList = UIPReqTool.getSvcCodeInfoList();
        // Index 0 holds expiry intervals in seconds and index 1 holds service codes. They are
        // paired by position, so both lists must keep the same order.
        List<String> svcCodeIntvlList = svcCodeInfoList.get(0);
        List<String> svcCodeList = svcCodeInfoList.get(1);
        if(svcCodeList != null && !svcCodeList.isEmpty() && svcCodeList.contains(serviceCode)){
            MemcachedCli client = MemcachedCli.getInstance();
            // The cache key is the service code alone. Every request with the same SERVICE_CODE
            // gets the same cached reply, whatever its parameters.
            rspMsg = (String)client.get(serviceCode);
            if(rspMsg == null){
                rspMsg = callSocket(url, timeOut, desKey, seqId, serviceCode, sessionID, curStampId, reqStr);
                // The interval is read at the same position as the matching service code.
                int index = svcCodeList.indexOf(serviceCode);
                String intvlTime = svcCodeIntvlList.get(index);
                if(intvlTime != null && !intvlTime.equals("")){
                    // The interval is in seconds and is converted to milliseconds; for example,
                    // "60" gives an expiry of now plus 60000 ms. A non-numeric interval makes
                    // Long.valueOf throw out of this method.
                    Date expired = new Date(System.currentTimeMillis() + Long.valueOf(intvlTime) * 1000);
                    client.set(serviceCode, rspMsg, expired);
                }else{
                    // A null or empty interval stores the reply through the two-argument set, with
                    // no expiry date passed.
                    client.set(serviceCode, rspMsg);
                }          
            }
        }else{
            rspMsg = callSocket(url, timeOut, desKey, seqId, serviceCode, sessionID, curStampId, reqStr);
        }
        
        //4.解析响应报文
        return parseJSON2IData(rspMsg);
    }
    
    
    
    /**
     * Builds a reply in the same Header/Body shape that UIPIn.callUIP reads, with RESULT_CODE and
     * X_RESULTCODE set to "-1" and the message repeated in both parts.
     */
    private IData buildErrorObj(String mes, String svcCode)
    {
        IData respData = new DataMap();

        // 构建Header
        JSONObject head = new JSONObject();
        head.put("RESULT_CODE", "-1");
        head.put("RESULT_INFO", mes);
        head.put("SVCCODE", svcCode);
        // 构建Body
        JSONArray body = new JSONArray();
        JSONObject row = new JSONObject();
        row.put("X_RESULTCODE", "-1");
        row.put("X_RESULTINFO", mes);
        body.add(row);
        
        respData.put("Header", head);
        respData.put("Body", body);
        return respData;
    }
    
    
    
    /**
     * 如果返回的结果错误会抛出异常，直接由调用端进行捕获
     * @param jsonStr
     * @return
     */
    public IData parseJSON2IData(String jsonStr)
    {
        IData data = new DataMap();
        // Text that is not a JSON object makes fromObject throw. Per the comment above, the
        // exception reaches the caller.
        JSONObject json = JSONObject.fromObject(jsonStr);
        for (Object k : json.keySet())
        {
            Object v = json.get(k);
            // Each array element is taken as a JSONObject and parsed recursively, so arrays here
            // must hold objects, not plain values.
            if (v instanceof JSONArray){
                List<IData> list = new DatasetList();
                Iterator<JSONObject> it = ((JSONArray) v).iterator();
                while (it.hasNext()){
                    JSONObject json2 = it.next();
                    list.add(parseJSON2IData(json2.toString()));
                }
                data.put(k.toString(), list);
            }else{
                // Values that are not arrays are stored unchanged, so a nested object stays a
                // json-lib JSONObject rather than becoming IData.
                data.put(k.toString(), v);
            }
        }
        return data;
    }
    
    
    /**
     * 调用 UIP
     * @param url
     * @param timeOut
     * @param desKey
     * @param seqId
     * @param serviceCode
     * @param sessionID
     * @param curStampId
     * @param reqStr
     * @return
     * @throws Exception
     */
    private String callSocket(String url, int timeOut, String desKey, String seqId, String serviceCode, String sessionID, String curStampId, String reqStr) throws Exception{
        
        String rspMsg = null;
        // A null or empty key selects plain text; any other value selects 3DES with that key.
        if (desKey == null || "".equals(desKey)) // 明文报文
        {
            // 记录调用日志
            if (logger.isDebugEnabled())
            {
                logger.debug(url + "调用UIP接口请求报文：" + serviceCode + ":" + sessionID + ":" + curStampId + ":" + seqId
                        + ";请求原报文：" + reqStr);
            }

            // 调用UIP的sockect接口获取返回报文
            rspMsg = SocketClient.send(reqStr, url, timeOut);
        }
        else
        // 3DES报文
        {
            // 对请求报文进行加密
            String encryptReqStr = securityManager.encrypt(reqStr, desKey);
            // Removes any CR or LF characters in the encrypted text, so the request is sent as one
            // line.
            encryptReqStr = encryptReqStr.replaceAll("\n", "");
            encryptReqStr = encryptReqStr.replaceAll("\r", "");

            if (logger.isDebugEnabled())
            {
                logger.debug(url + "调用UIP接口请求报文：" + serviceCode + ":" + sessionID + ":" + curStampId + ":" + seqId
                        + ";请求原报文：" + reqStr);
                logger.debug("3DES加密后发送报文：" + encryptReqStr);
            }

            // 调用UIP的sockect接口获取返回的加密报文
            String encryptRespMsg = SocketClient.send(encryptReqStr, url, timeOut);
            if (logger.isDebugEnabled())
            {
                logger.debug("3DES解密前服务端报文：" + encryptRespMsg);
            }
            // 对返回报文进行3des解密
            rspMsg = securityManager.decrypt(encryptRespMsg, desKey);
        }

        // Both branches meet here. Line breaks are removed from the reply before it is logged and
        // parsed.
        rspMsg = rspMsg.replaceAll("\n", ""); // 防非法字符
        rspMsg = rspMsg.replaceAll("\r", ""); // 防非法字符

        // 记录调用日志
        if (logger.isDebugEnabled())
        {
            logger.debug(url + "调用UIP接口返回原始报文：" + serviceCode + ":" + sessionID + ":" + curStampId + ":" + seqId + ";返回报文："
                    + rspMsg);
        }
        return rspMsg;
    }
}
