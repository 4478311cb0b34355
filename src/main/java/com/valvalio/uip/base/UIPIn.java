/*
 * Holds the Header and Body of one UIP request. Callers fill it through putHead and putParam, then
 * call callUIP, which sends it through CallUIPManager. The reply is wrapped in a UIPOut, with the
 * header at key 0 and the body dataset at key 1. The class also provides JSON to IData converters
 * and a main method that runs one sample call on a thread pool. Each instance owns its own header
 * and body maps.
 */
package com.valvalio.uip.base;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class UIPIn {
	
    /**
     * CallUIPManager reads SERVICE_CODE, SESSIONID, CUR_STAMP_ID, SEQID and DESKEY from these
     * entries.
     */
    private IData headerData = new DataMap();                //UIP 请求中的根节点-Header
    private IData bodyData = new DataMap();                 //UIP 请求中的根节点-Body
    
    /**
     * 调用UIP
     * @return 
     * @throws Exception
     */
    public  UIPOut callUIP() throws Exception{
    	
    	// A timeout of 0 tells CallUIPManager to use the timeout configured for the service.
    	return  callUIP(0);
    	
    }
    /**
     * 调用UIP 可设置超时时间
     * @param readTimeOut 超时时间，以毫秒为单位，为0时使用服务配置的超时时间
     * @return
     * @throws Exception
     */
    
    public UIPOut callUIP(int readTimeOut) throws Exception{
		UIPOut uo=new UIPOut();
        // A new manager is made per call; the only state it shares is its static SecurityManager.
        CallUIPManager callUIPManager = new CallUIPManager();
        IData respData = callUIPManager.callSocket(headerData, bodyData,readTimeOut);
        // The reply is turned back into JSON so that Body can be read as text. The reply must
        // contain Body; otherwise get returns null and toString throws.
        JSONObject respDataJson=JSONObject.fromObject(respData);
        String jsonBody=respDataJson.get("Body").toString();
		IDataset respBody=new DatasetList(parseJSONARRAY2IDataset(jsonBody));
		
		Map<Integer,Object> reMap=new HashMap<Integer, Object>();
		
		IData respHeader= respData.getData("Header");
		// Keys 0 and 1 match getHeaderInfoMap and getBodyInfoMap in UIPOut.
		reMap.put(0, respHeader);
		reMap.put(1, respBody);
		
		uo.setReMap(reMap);
		return uo;
		
	}
    
    
    
	public IDataset parseJSONARRAY2IDataset(String jsonStr){
		IDataset data = new DatasetList(); 
		
		JSONArray jsonArray = JSONArray.fromObject(jsonStr);
		for(int i=0;i<jsonArray.size();i++){
			
			Object k=jsonArray.get(i);
			
		
			// An object element becomes one IData. A nested array is flattened into the same
			// dataset through addAll, so [[{a},{b}],{c}] yields three entries.
			if(k instanceof JSONObject){  				
				data.add(parseJSON2IData(k.toString()));
			}else {
				data.addAll(parseJSONARRAY2IDataset(k.toString()));
			}

		}
		return data;
	}  
    
	/**
	 * Same conversion as CallUIPManager.parseJSON2IData: arrays of objects become lists of IData,
	 * and all other values are stored unchanged.
	 */
	public static IData parseJSON2IData(String jsonStr){
		IData data = new DataMap(); 
		JSONObject json = JSONObject.fromObject(jsonStr);
		for( Object k : json.keySet() )
		{
			Object v = json.get(k); 
			if(v instanceof JSONArray){    
				List<IData> list = new DatasetList();                  
				Iterator<JSONObject> it = ((JSONArray)v).iterator();
				while(it.hasNext())
				{
					JSONObject json2 = it.next();
					list.add(parseJSON2IData(json2.toString()));
				}
				data.put(k.toString(), list);
			}else 
			{
				data.put(k.toString(), v);
			}
		}
		return data;
	}
	
    
	/**
     * 调用Head参数设置
     * @param paramItem 请求名称
     * @param paramValue 参数值
     */
    public void  putHead(String paramItem ,Object paramValue){
    	// A later put with the same key replaces the earlier value.
    	headerData.put(paramItem, paramValue);
    }
    
    /**
     * 调用Head参数设置（整体设置）
     * @param paramMap
     */
    public void  putHeadAll(IData  paramMap){
    	// Merges paramMap into the header, and its values override existing keys.
    	headerData.putAll(paramMap);
    }
    
    /**
     * 调用Body参数设置
     * @param paramItem
     * @param paramValue
     */
    public void  putParam(String paramItem ,Object paramValue){
    	bodyData.put(paramItem, paramValue);
    }
    
    /**
     * 调用Body参数设置（整体设置）
     * @param paramMap
     */
    public void  putParamAll(Map<String, String>  paramMap){
    	// Takes a plain String map. Nested values have to go through putParam instead.
    	bodyData.putAll(paramMap);
    }
    
    /**
     * Sample driver. It submits one task to a cached thread pool and prints the milliseconds
     * elapsed since start after each call. shutdown lets the submitted task finish but accepts no
     * new ones.
     */
    public static void main(String[] args) {
    	final long startTime = System.currentTimeMillis();
        Runnable[] runnable = new Runnable[1];
        for(int i = 0;i<1;i++) {
        	runnable[i]=new Runnable() {
        		public void run() {
        			try {
        				for(int i = 0;i<1;i++) {
        					callUIPin();
        					
        					System.out.println(System.currentTimeMillis() - startTime);
        				}
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
        		}
        	};
        }
        ExecutorService service = Executors.newCachedThreadPool();
        for(int i = 0; i< 1; i++){
            service.execute(runnable[i]);
        }

        // 关闭启动线程，关闭后不能再启动新的线程
        service.shutdown();
	}
    
    /**
     * Builds a sample request whose body holds nested values: a map (TELNUM6), a list of maps
     * (TELNUM2) and a map holding a list (TELNUM3). It then prints the header and body of the
     * reply.
     */
    private static void callUIPin() {
    	
    	for(int i=0;i<1;i++) {
    		UIPIn uipIn=new UIPIn();
    		uipIn.putHead("SERVICE_CODE", "bossService");
			//传入业务参数			
        	uipIn.putHead("OPCODE", "333333");
        	uipIn.putHead("SESSIONID", "xxxx");  
        	uipIn.putHead("CUR_STAMP_ID", "yyyyyy");
        	
        	uipIn.putHead("ACCESSTYPE", "bsacTYNET");  
        	uipIn.putHead("UNITID", "bsacTYNET");  

        	uipIn.putParam("TELNUM1", "13800000000");
        	uipIn.putParam("TELNUM5", "13800000000");
        	uipIn.putParam("TELNUM4", "13800000000");
        	uipIn.putParam("TELNUM7", "1");
        	//传入Body参数复杂对象处理
        	IData data1= new DataMap();
        	data1.put("CCCC", "CCCC");
        	uipIn.putParam("TELNUM6", data1);
        	
        	IDataset  dataset1=new DatasetList();
        	IData data11= new DataMap();
        	data11.put("DDDD", "DDDD");
        	dataset1.add(data11);
        	uipIn.putParam("TELNUM2", dataset1);
        	
        	IData data2= new DataMap();
        	IDataset  dataset2=new DatasetList();
        	IData data21= new DataMap();
        	data21.put("AAAA", "AAAA");
        	dataset2.add(data21);
        	data2.put("BBBB", dataset2);
        	uipIn.putParam("TELNUM3", data2);
        	
        	
        	try {
        		UIPOut uipOut=uipIn.callUIP();
        		System.out.println("--->>>>UIP调用Head返回结果："+uipOut.getHeaderInfoMap());
        		System.out.println("--->>>>UIP调用Body返回结果："+uipOut.getBodyInfoMap());
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    	}
    }
    
    /**
     * Thread1 to Thread10 share one body: each runs one sample call and prints any exception. They
     * are inner classes, so creating one needs a UIPIn instance.
     */
    class Thread1 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread2 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread3 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread4 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread5 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread6 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread7 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread8 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread9 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    class Thread10 extends Thread{
    	@Override
    	public void run() {		
    		try {
    			callUIPin();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    }
    
}
