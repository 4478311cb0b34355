/*
 * Turns request header data into the XML text of an SvcInfo envelope, and pulls single values back
 * out of reply text by plain string search. At class load it reads five comma-separated field
 * lists from the shared CommonPropertor. getSend walks those lists in a fixed order, emitting one
 * self-closing element per field, then places the escaped trade data under Body/SVC_CONTENT.
 * getValue and getText search by index instead of using an XML parser, and compress and uncompress
 * wrap text in gzip and the Base64 class.
 */
package com.ralsarex.util.webservice;

import com.ralsarex.appframework.data.IData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StringUtil {

	private static String[] securityFields = null;
	private static String[] systemFields = null;
	private static String[] inparamFields = null;
	private static String[] infoFields = null;
	private static String[] normalFields = null;
	private static CommonPropertor properties = CommonPropertor.getInstance();
	/**
	 * All five keys must be present in the properties file: a missing one gives null here, and
	 * calling split on it throws, which fails initialization of this class. The order within each
	 * list sets the order of the emitted elements.
	 */
	static
	{
		String securityFieldsStr = properties.getProperty("SECURITY_FIELDS");
		securityFields = securityFieldsStr.split(",");
		String infoFieldsStr = properties.getProperty("INFO_FIELDS");
		infoFields = infoFieldsStr.split(",");
		String normalFieldsStr = properties.getProperty("NORMAL_FIELDS");
		normalFields = normalFieldsStr.split(",");
		String systemFieldsStr = properties.getProperty("SYSTEM_FIELDS");
		systemFields = systemFieldsStr.split(",");
		String inparamFieldsStr = properties.getProperty("INPARAM_FIELDS");
		inparamFields = inparamFieldsStr.split(",");
	}
	
	/**
	 * Emits <qname index="0" value="v" /> for a non-empty value and a bare <qname /> for a null or
	 * empty one; the value is appended as given.
	 */
	private static void getxmlString(String qname,String value,StringBuffer buf)
	{
		buf.append("<");
		buf.append(qname);
		if(value!=null&&!"".equals(value))
		{
			buf.append(" index=\"0\" value=\"");
			buf.append(value+"\"");
		}
		buf.append(" />");			
	}
	
	/** 
	* @param head 
	* @param buff
	*/
	private static void getSecurity(IData head,StringBuffer buff) {
		buff.append("<Security>");	
		for(String field:securityFields)
		{
			getxmlString(field, head.getString(field),buff);
		}
		buff.append("</Security>");
	}
	/** 
	* @param head 
	* @param buff
	*/
	private static void getSystem(IData head,StringBuffer buff) {
		buff.append("<System>");	
		for(String field:systemFields)
		{
			getxmlString(field, head.getString(field),buff);
		}
		buff.append("</System>");
	}
	/** 
	* @param head 
	* @param buff
	*/
	private static void getInparam(IData head,StringBuffer buff) {
		buff.append("<Inparam>");	
		for(String field:inparamFields)
		{
			getxmlString(field, head.getString(field),buff);
		}
		buff.append("</Inparam>");
	}	
	/** 
	* @param head 
	* @param buff
	*/
	private static void getInFields(IData head,StringBuffer buff) {
		// Unlike the other groups, these fields sit one level deeper, inside a single InField
		// element.
		buff.append("<InFields><InField>");	
		for(String field:infoFields)
		{
			getxmlString(field, head.getString(field),buff);
		}
		buff.append("</InField></InFields>");
	}
	/** 
	* @param head 
	* @param buff
	*/
	private static void getNormalFields(IData head,StringBuffer buff) {
		// Written straight into Header with no wrapping element, after ACTIONCODE and TESTFLAG.
		for(String field:normalFields)
		{
			getxmlString(field, head.getString(field),buff);
		}		
	}	
	
	/** 返回发送xml
	* @param head 
	* @param trade
	* @return 
	*/
	public static String getSend(IData head, IData trade) {
		// Element order in the output follows the call order below, so reordering the calls
		// changes the document sent.
		StringBuffer buff = new StringBuffer();
		buff.append("<SvcInfo><Header>");
		getSecurity(head,buff);
		getSystem(head, buff);		
		getxmlString("ACTIONCODE",head.getString("ACTIONCODE"),buff);
		getxmlString("TESTFLAG",head.getString("TESTFLAG"),buff);		
		getNormalFields(head, buff);
		getInparam(head, buff);
		getInFields(head, buff);
		buff.append("</Header>");
		buff.append("<Body><SVC_CONTENT>");
		String tradeStr = trade.toWadeString();
		// Unescapes first and then escapes again, so text that arrives already escaped is not
		// escaped twice: "&lt;a&gt;" becomes "<a>" and then "&lt;a&gt;" again. &amp; is undone
		// last and redone first so that no ampersand gets doubled.
		tradeStr = tradeStr.replaceAll("&lt;", "<");
		tradeStr = tradeStr.replaceAll("&gt;", ">");
		tradeStr = tradeStr.replaceAll("&amp;", "&");		
		tradeStr = tradeStr.replaceAll("&", "&amp;");
		tradeStr = tradeStr.replaceAll("<", "&lt;");
		tradeStr = tradeStr.replaceAll(">", "&gt;");

		buff.append(tradeStr);
		buff.append("</SVC_CONTENT></Body></SvcInfo>");		
		return buff.toString();
	}

	/**
	 * Expects the value attribute before index, as in <CODE value="00" index="0" />. The text from
	 * CODE up to "/>" splits on "=" into CODE value, "00" index and "0"; the second piece, cut
	 * before index, trimmed and unquoted, gives 00. The qname must occur and be followed by "/>",
	 * or substring throws; the first occurrence anywhere is used, even inside a longer name.
	 */
	public static String getValue(String qname,String xml)
	{
		int result = xml.indexOf(qname);			
		String subString = xml.substring(result);
		String resultcode ="";
		
		int end = subString.indexOf("/>");
		resultcode = subString.substring(0, end).split("=")[1];
		resultcode = resultcode.split("index")[0].trim();
		return resultcode.replace("\"", "");
	}
	
	/** 获得内容
	* @param qname 属性名
	* @param xml ,xml串
	* @return 
	*/
	public static String getText(String qname,String xml)
	{
		// For getText("a", "<x><a>hi</a></x>") the result is "hi". It takes the first opening and
		// the first closing tag, the opening tag must appear exactly as <a>, and a missing tag
		// makes substring throw.
		StringBuffer buff = new StringBuffer("<");
		buff.append(qname).append(">");
		StringBuffer buff2 = new StringBuffer("</");
		buff2.append(qname).append(">");
		int start = xml.indexOf(buff.toString());
		int end = xml.indexOf(buff2.toString());
		return xml.substring(start+buff.length(), end);
	}	
	
	
	/** 压缩
	* @param str
	* @return
	* @throws java.io.IOException
	*/
	public static String compress(String str) throws IOException {  
		  
		// Null and empty text come back unchanged, and uncompress does the same, so the pair
		// round-trips them.
		if (str == null || str.length() == 0) {  
		    return str;  
		}  
		  
		ByteArrayOutputStream byout = new ByteArrayOutputStream();  
		CheckedOutputStream out = new CheckedOutputStream(byout, new CRC32());  
		GZIPOutputStream gzip = new GZIPOutputStream(out);  
		// getBytes uses the platform default charset, and uncompress decodes with the same
		// default, so both ends must run with matching defaults.
		gzip.write(str.getBytes());  
		// Closing writes the gzip trailer; reading the byte array before this would give
		// incomplete data.
		gzip.close();  
		return Base64.encode(byout.toByteArray());  
	}  
	
	/** 解压缩
	* @param str
	* @return
	* @throws java.io.IOException
	*/
	public static String uncompress(String str) throws IOException {  
		  
		if (str == null || str.length() == 0) {  
		    return str;  
		}  
		  
		ByteArrayOutputStream byout = new ByteArrayOutputStream();  
		ByteArrayInputStream byteinput = new ByteArrayInputStream(Base64.decode(str));  
		CheckedInputStream checkinput = new CheckedInputStream(byteinput, new CRC32());  
		GZIPInputStream zip = new GZIPInputStream(checkinput);  
		byte[] buffer = new byte[1024];  
		int len;  
		  
		while ((len = zip.read(buffer)) >= 0) {  
			byout.write(buffer, 0, len);  
		}  
		zip.close();  
		checkinput.close();  
		byteinput.close();  
		return byout.toString();  
	}  	
	
}
