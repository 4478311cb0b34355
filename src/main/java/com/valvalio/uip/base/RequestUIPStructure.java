/*
 * Eager singleton that, when the class is initialized, parses uipRequest.xml from the classpath
 * with JDOM. It keeps the document and flattens every leaf element into defaultData as a
 * name-to-text entry. Parse and read errors are only logged, which leaves doc null and defaultData
 * empty.
 */
package com.valvalio.uip.base;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class RequestUIPStructure
{
	private static Logger logger=Logger.getLogger(RequestUIPStructure.class); // 记录日志
	
	private static final String STRUCT_FILE = "etc/uipRequest.xml"; // 结构配置文件位置
	
	private Document doc = null; 	// 配置文件文档对象
	
	private IData defaultData = new DataMap(); // 默认数据
	
	/**
	 * Created during class initialization, so the XML is read once per class loader, before the
	 * first getInstance call returns.
	 */
	private static final RequestUIPStructure requestUIPStructure = new RequestUIPStructure();
	/**
	* 构造函数，初始化内部属性设置
	*/
	private RequestUIPStructure()
	{
	    SAXBuilder builder = new SAXBuilder();
	    InputStream is = null;
	    logger.info("新建配置文件读取流！");
	    try
	    {
	    	is = RequestUIPStructure.class.getClassLoader().getResourceAsStream("uipRequest.xml");
	        doc = builder.build(is);
	        Element root = doc.getRootElement();
	        loadDefaultData(root);
	    }
	    catch (JDOMException e)
	    {
	    	logger.error("UIP报文结构配置文件加载错误",e);
	    }
	    catch (IOException e)
	    {
	    	logger.error("UIP报文结构配置文件读取错误",e);
	    }finally{
	    	// The stream is closed in finally, whether parsing succeeded or not.
	    	if (is != null) {
	    		try {
					is.close();
					logger.info("文件读取流关闭成功！");
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
	private void loadDefaultData(Element root){
		
		// Only leaf elements are stored. A name that appears more than once is overwritten, so the
		// last one in document order wins; for example, two CODE leaves keep the second value.
		if(root.getChildren().size() == 0){
			String value = root.getValue();
			String name = root.getName();
			defaultData.put(name, value);
		}else{
			List<Element> childrenEle = root.getChildren();
			for(int i=0;i<childrenEle.size();i++){
				Element ele = childrenEle.get(i);
				loadDefaultData(ele);
			}
		}
		
	}
	public static RequestUIPStructure getInstance(){
		return requestUIPStructure;
	}
	
	/**
	 * 返回配置文件文档对象
	 * @return 配置文件文档对象
	 */
	public Document getDoc(){
        return doc;
	}
	
	/**
	 * Returns the shared map itself, so changes made by a caller are seen by every other caller.
	 */
	public IData getReqData(){
		return defaultData;
	}

}
