/*
 * Loads the UIP client settings once, when the class loads, from the shared RequestUIPStructure
 * document and request data. The settings are the cached service code list, the memcached servers
 * that seed MemcachedPool, the fast/middle/slow call addresses and a control port. getUIPUrlInfo
 * picks an address by looking up the service code's speed in serviceData, a URI-to-speed map
 * fetched through a UIP call, and falls back to speed 1. A daemon socket thread on the control
 * port rebuilds the addresses (flush_addr) or reloads serviceData (flush_ser) at runtime.
 * getReqStr walks the Message/Header and Message/Body elements of the same document to build the
 * JSON request text.
 */
package com.valvalio.uip.base;

import com.valvalio.uip.Memcache.MemcachedPool;
import com.valvalio.uip.Memcache.MemcachedServer;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * 调用UIP的请求工具 从xml配置文件中读取缓存服务、调用地址，并拼接请求报文
 */
public final class UIPReqTool {

	/**
	 * Two parallel lists built from CacheSvcodeList: index 0 holds the part before '#' of each
	 * entry and index 1 the part after it, so position i in both lists describes the same entry.
	 */
	private static List<List<String>> svcCodeInfoList = null;
	/**
	 * Holds only the entries that passed the numeric host:port check; it is empty when none did.
	 */
	private static List<MemcachedServer> memcachedServers = null;

	/**
	 * Keyed by speed (1 fast, 2 middle, 3 slow); each value holds "URL" and "TIMEOUT" strings. The
	 * whole map is replaced on every initReqAddress call.
	 */
	private static Map<Integer, Map<String, String>> urlMap = null;

	private static Random random = null;

	private static com.valvalio.uip.security.SecurityManager securityManager = new com.valvalio.uip.security.SecurityManager();
	
    /**
     * Set by initThermalSwitch before ServerThread starts, because run reads it to bind the
     * control socket.
     */
    private static int port;
	
	/**
	 * Maps URI to an EFFICIENCY string that must parse as an int speed. It is replaced whole by
	 * loadServiceData, so readers see the old map or the new one, never a half-filled one. It
	 * starts empty, so until loading succeeds every service code resolves to speed 1.
	 */
	private static volatile Map serviceData=new HashMap();
	
	private static Logger logger = Logger.getLogger(UIPReqTool.class);

	// 静态代码块处理
	static {

		Document doc = RequestUIPStructure.getInstance().getDoc();
		Element root = doc.getRootElement();
		String[] svcCodeInfoArray = null;
		svcCodeInfoList = new ArrayList<List<String>>();
		List<String> svcCodeIntvlList = new ArrayList<String>();
		List<String> svcCodeList = new ArrayList<String>();
		Element cacheSvcodeElement = root.getChild("CacheSvcodeList");
		// Entries are separated by ';' and empty pieces, such as one after a trailing ';', are
		// skipped; "60#A;300#B;" yields [60, 300] and [A, B]. Each non-empty entry must contain
		// '#', or index 1 throws and class initialization fails; the limit of 2 keeps any further
		// '#' in the second part.
		svcCodeInfoArray = cacheSvcodeElement.getValue().split(";");
		for (String svcCodeInfo : svcCodeInfoArray) {
			if (!"".equals(svcCodeInfo)) {
				String[] svcCodeArray = svcCodeInfo.split("#", 2);
				svcCodeIntvlList.add(svcCodeArray[0]);
				svcCodeList.add(svcCodeArray[1]);
			}
		}
		svcCodeInfoList.add(svcCodeIntvlList);
		svcCodeInfoList.add(svcCodeList);

		memcachedServers = new ArrayList<MemcachedServer>();

		Element memcacheUrlElement = root.getChild("MemcacheUrl");
		String[] memcacheUrlArray = memcacheUrlElement.getValue().split(";");

		for (String memcacheUrl : memcacheUrlArray) {
			// Accepts only four dotted 1-3 digit numbers plus a 4-5 digit port; host names or
			// 3-digit ports are dropped without notice.
			if (memcacheUrl.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{4,5}")) {
				String[] arguments = memcacheUrl.split(":");
				MemcachedServer server = new MemcachedServer(arguments[0], Integer.valueOf(arguments[1]), 1);
				memcachedServers.add(server);
			}
		}

		// The pool is initialized only when at least one server parsed; any failure is printed and
		// ignored so class loading continues.
		try {
			List<MemcachedServer> servers = UIPReqTool.getMemcacheServers();
			if (servers != null && !servers.isEmpty()) {
				MemcachedPool pool = MemcachedPool.getInstance();
				pool.initPool(servers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// initThermalSwitch must run before the thread starts, since the thread reads port as soon
		// as it runs.
		initReqAddress();
		
		initThermalSwitch();
		try {
			new ServerThread().start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If this call fails, serviceData stays empty and every service code uses the fast
		// address.
		try {
			//加载能力数据
			loadServiceData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private UIPReqTool() {
		/** 不允许new UIPReqTool()对象 **/
	}

	/**
	 * 初始化请求地址
	 */
	private static synchronized void initReqAddress() {
		// The map is assigned empty and then filled, so this method shares the class lock with
		// getUIPUrlInfo to keep lookups from seeing it half-built.
		urlMap = new HashMap<Integer, Map<String, String>>();
		random = new Random();
		IData reqData = RequestUIPStructure.getInstance().getReqData();
		// Each of fast/middle/slow has the form "address,timeout". A missing key leaves that speed
		// absent, and getUIPUrlInfo then returns null for services mapped to it.
		String fast = reqData.getString("fast");
		if (StringUtils.isNotEmpty(fast)) {
			buildUrlMap(fast, 1);
		}
		String middle = reqData.getString("middle");
		if (StringUtils.isNotEmpty(middle)) {
			buildUrlMap(middle, 2);
		}
		String slow = reqData.getString("slow");
		if (StringUtils.isNotEmpty(slow)) {
			buildUrlMap(slow, 3);
		}
	}

	/**
	 * 构造调用地址map
	 * 
	 * @param adrInfo
	 * @param speed
	 */
	private static void buildUrlMap(String adrInfo, int speed) {
		// adrInfo must contain a comma, or index 1 throws. For "a.b.c.d:8080,30000" the map stores
		// URL "a.b.c.d:8080" and TIMEOUT "30000", and only when the address passes the numeric
		// pattern.
		String[] urlInfoStr = adrInfo.split(",");
		String url = urlInfoStr[0];
		String timeout = urlInfoStr[1];
		if (url.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}:\\d{4,5}")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("URL", url);
			map.put("TIMEOUT", timeout);
			urlMap.put(speed, map);
		}
	}
	
	/**
	 * 加载能力数据
	 */
	private static void loadServiceData() throws Exception {
		// Rows are collected into a fresh map and published in one assignment at the end, so a
		// failed call leaves the previous data in place.
		Map newData=new HashMap();
		UIPIn uipIn = new UIPIn();
		//设置头信息
		uipIn.putHead("SERVICE_CODE","DbCodeService");
		uipIn.putHead("SESSIONID","xxxx");
		uipIn.putParam("SQL_REF", "QUERY_SERVICEINFO");
		uipIn.putParam("TAB_NAME", "TF_EE_URI");
			UIPOut uipOut = uipIn.callUIP();
			// The cast assumes the reply body is a DatasetList; any other body type throws
			// ClassCastException to the caller.
			DatasetList bodyInfoMap = (DatasetList) uipOut.getBodyInfoMap();
			for(int j=0;j<bodyInfoMap.size();j++){
				IData data = bodyInfoMap.getData(j);
				String URI=null;
				String EFFICIENCY=null;
				// A row whose getString throws is treated like a row with missing fields and is
				// skipped.
				try{
					URI = data.getString("URI");
					EFFICIENCY = data.getString("EFFICIENCY");	
				}catch(Exception e){
					
				}
				if(null!=URI&&!"".equals(URI)&&null!=EFFICIENCY&&!"".equals(EFFICIENCY))
				newData.put(URI, EFFICIENCY);
			}
			serviceData=newData;
			logger.info("客户端JAR加载的能力数据>>>>>>>>>>"+serviceData);
	}
	
	private static void initThermalSwitch(){
		IData reqData = RequestUIPStructure.getInstance().getReqData();
		try {
			// A missing or non-numeric ThermalSwitchPort falls back to the fixed default port.
			port=Integer.parseInt(reqData.getString("ThermalSwitchPort"));
		} catch (Exception e) {
			port=18588;
		}
	}

	/**
	 * 从xml配置文件中获取缓存服务地址
	 * 
	 * @return
	 */
	public static List<MemcachedServer> getMemcacheServers() {
		return memcachedServers;
	}

	/**
	 * 从配置文件中获取要缓存的进去的服务
	 * 
	 * @return
	 */
	public static List<List<String>> getSvcCodeInfoList() {
		return svcCodeInfoList;
	}

	/**
	 * 得到UIP接口的URL及超时信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public static synchronized Map<String, String> getUIPUrlInfo(String serviceCode) throws Exception {
		// Fails only when no speed at all was configured. When the chosen speed has no address,
		// the result is null rather than an exception.
		if (urlMap.size() > 0) {
			// Example: serviceData {X:"3"} gives X the slow entry, and an unknown code gets "1". A
			// non-numeric EFFICIENCY makes parseInt throw NumberFormatException.
			String speed = (String) serviceData.get(serviceCode);
			if(null==speed||"".equals(speed)){
				speed="1";
			}
			return urlMap.get(Integer.parseInt(speed));
		} else {
			throw new Exception("<RequestUrl> url配置不符合规范");
		}
	}
	
	/**
	 * 调用该方法，用来改变集合里的信息
	 */
	public static void thermalSwitch() {
		// Rereads fast/middle/slow from the request data and replaces urlMap under the class lock.
		initReqAddress();
	}
	
	static class ServerThread extends Thread{
		
		// 守护线程，不阻止调用程序退出
		ServerThread() {
			// As a daemon, the listener never keeps the JVM alive.
			setDaemon(true);
		}
		
		public void run() {
			BufferedReader br=null;
			PrintWriter pw=null;
			Socket socket=null;
			try {
				String returnMes="";
				
				// Binding happens once. If it fails, for example because the port is in use, the
				// thread prints the error and ends, and no runtime refresh is possible.
				ServerSocket serverSocket=new ServerSocket(port);
				while(true){
					try {
					socket=serverSocket.accept();
					br=new BufferedReader(new InputStreamReader(socket.getInputStream()));
					pw=new PrintWriter(socket.getOutputStream());
					// Each connection sends one command line and gets one reply line, then the
					// socket is closed.
					String command=br.readLine();
					if("flush_addr".equals(command)){
						returnMes="调度地址刷新成功!\r\n";
						thermalSwitch();
					}else if("flush_ser".equals(command)){
						returnMes="能力数据刷新成功!\r\n";
						loadServiceData();
					}else{
						returnMes="指令错误，正确指令为【flush_addr,flush_ser】\r\n";
					}
					pw.print(returnMes);
					pw.flush();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// 每条指令处理完即关闭连接
						if(null!=socket){
							socket.close();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(null!=pw){
					pw.close();
				}
				if(null!=br){
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(null!=socket){
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
	}

	/**
	 * 处理请求报文成JSON格式
	 * 
	 * @param headData
	 * @param bodyData
	 * @return
	 * @throws Exception
	 */
	public static String getReqStr(IData headData, IData bodyData) throws Exception {

		// Produces {"Header":{...},"Body":...}, with the structure of both parts taken from the
		// Message element of the configuration document.
		Document doc = RequestUIPStructure.getInstance().getDoc();
		Element root = doc.getRootElement();
		Element message = root.getChild("Message");
		Element head = message.getChild("Header");
		Element body = message.getChild("Body");

		// Header is built first; getDefaultValue also writes generated values back into headData,
		// so the caller can see what was sent.
		String headStr = getHeadReqStr(head, headData);// 拼出Header部分

		String bodyStr = getBodyReqStr(body, bodyData);// 拼出Body部分

		return "{" + headStr + "," + bodyStr + "}";// 拼接Header部分和Body部分
	}

	/**
	 * 拼接Body部分
	 * 
	 * @param body
	 * @param bodyData
	 * @return
	 */
	private static String getBodyReqStr(Element body, IData bodyData) {

		StringBuffer bodyBuf = new StringBuffer();

		spliceBodyStr(body, bodyData, bodyBuf);

		return bodyBuf.toString();
	}

	/**
	 * Same recursion as spliceHeadStr, except that every leaf gets the whole bodyData.toString()
	 * unquoted. A Body with a single DATA leaf gives "Body":{"DATA":<bodyData text>}.
	 */
	private static void spliceBodyStr(Element root, IData bodyData, StringBuffer bodyBuf) {

		if (root.getChildren().size() > 0) {
			String name = root.getName();
			bodyBuf.append("\"").append(name).append("\"").append(":{");
			List<Element> childrenEle = root.getChildren();
			int size = childrenEle.size();
			for (int i = 0; i < size; i++) {
				Element rootNew = childrenEle.get(i);
				spliceBodyStr(rootNew, bodyData, bodyBuf);
				if (i != size - 1) {
					bodyBuf.append(",");
				}
			}
			bodyBuf.append("}");
		} else {
			String name = root.getName();
			bodyBuf.append("\"").append(name).append("\"").append(":");
			bodyBuf.append(bodyData.toString());
		}
	}

	/**
	 * 拼接Head部分
	 * 
	 * @param head
	 * @param headData
	 * @return
	 */
	private static String getHeadReqStr(Element head, IData headData) throws Exception {
		StringBuffer headBuf = new StringBuffer();

		spliceHeadStr(head, headData, headBuf);

		return headBuf.toString();
	}

	/**
	 * 递归拼接Head部分字符串
	 * 
	 * @param root
	 * @param headData
	 * @param buf
	 */
	private static void spliceHeadStr(Element root, IData headData, StringBuffer buf) throws Exception {
		// Elements with children become nested objects with comma-separated members. Leaves become
		// quoted string values that are appended as-is.
		if (root.getChildren().size() > 0) {
			String name = root.getName();
			buf.append("\"").append(name).append("\"").append(":{");
			List<Element> childrenEle = root.getChildren();
			int size = childrenEle.size();
			for (int i = 0; i < size; i++) {
				Element rootNew = childrenEle.get(i);
				spliceHeadStr(rootNew, headData, buf);
				if (i != size - 1) {
					buf.append(",");
				}
			}
			buf.append("}");
		} else {
			String name = root.getName();
			String value = "";
			// A non-empty value supplied by the caller wins over any configured default.
			if (StringUtils.isNotEmpty(headData.getString(name))) {
				value = headData.getString(name);
			} else {
				value = getDefaultValue(name, root, headData);
			}
			buf.append("\"").append(name).append("\"").append(":");
			buf.append("\"").append(value).append("\"");
		}
	}

	/**
	 * 得到默认的值
	 * 
	 * @param name
	 * @param root
	 * @param headData
	 * @return
	 */
	private static String getDefaultValue(String name, Element root, IData headData) throws Exception {
		// SEQID and BUSSID are generated from the staff and department ids, passwords are
		// MD5-encrypted from the request data, and other leaves use their text in the
		// configuration. Each result is stored in headData.
		IData reqData = RequestUIPStructure.getInstance().getReqData();
		if ("SEQID".equals(name)) {
			String seqId = SeqIdGenerator.getSeqId(reqData.getString("STAFF_ID"));
			headData.put("SEQID", seqId);
			return seqId;
		} else if ("BUSSID".equals(name)) {
			String bussId = SeqIdGenerator.getBussId(reqData.getString("DEPART_ID"), reqData.getString("STAFF_ID"));
			headData.put("BUSSID", bussId);
			return bussId;
		} else if ("STAFF_PASSWD".equals(name)) {
			String passWord = securityManager.md5Encrypt(reqData.getString("STAFF_PASSWD"));
			headData.put("STAFF_PASSWD", passWord);
			return passWord;
		} else if ("DEPART_PASSWD".equals(name)) {
			String passWord = securityManager.md5Encrypt(reqData.getString("DEPART_PASSWD"));
			headData.put("DEPART_PASSWD", passWord);
			return passWord;
		} else {
			String value = root.getValue();
			if (null == value) {
				value = "";
			}
			headData.put(name, value);
			return root.getValue();
		}
	}
}
