/*
 * Checks the XML request StringUtil builds from a head and a trade, how it reads values and text
 * back out of XML, and that compress and uncompress round-trip mixed Chinese and ASCII text.
 */
package com.ralsarex.util.webservice;

import static org.junit.Assert.assertEquals;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import org.junit.Test;

public class StringUtilTest
{
	@Test
	public void sendXmlHasTheFieldListsAndTheTradeEscapedOnce()
	{
		IData head = new DataMap();
		head.put("STAFF_ID", "S1");
		head.put("SERVICE_CODE", "svc");
		head.put("ACTIONCODE", "0");
		head.put("BIZ_CODE", "B1");
		head.put("UNITID", "U1");
		IData trade = new DataMap();
		// Raw brackets are mixed with already escaped entities: the expectation has the raw < and
		// > escaped, while &lt; &gt; &amp; stay as they are and are not escaped a second time.
		trade.put("NOTE", "<a> &lt;b&gt; &amp;");

		// Every header field goes into a fixed layout; a field found in head becomes an element
		// with index 0 and its value, and a missing one, such as STAFF_PASSWD, becomes an empty
		// element.
		String send = StringUtil.getSend(head, trade);
		assertEquals("<SvcInfo><Header>"
				+ "<Security><STAFF_ID index=\"0\" value=\"S1\" /><STAFF_PASSWD /></Security>"
				+ "<System><SERVICE_CODE index=\"0\" value=\"svc\" /><SEQID /><BUSSID /></System>"
				+ "<ACTIONCODE index=\"0\" value=\"0\" /><TESTFLAG />"
				+ "<DEPART_ID /><UNITID index=\"0\" value=\"U1\" />"
				+ "<Inparam><OPCODE /><ACCESSTYPE /></Inparam>"
				+ "<InFields><InField><BIZ_CODE index=\"0\" value=\"B1\" /><TRANS_CODE /></InField></InFields>"
				+ "</Header><Body><SVC_CONTENT>{\"NOTE\":\"&lt;a&gt; &lt;b&gt; &amp;\"}</SVC_CONTENT></Body></SvcInfo>", send);
		// getText returns the element content as written, without unescaping the entities.
		assertEquals("{\"NOTE\":\"&lt;a&gt; &lt;b&gt; &amp;\"}", StringUtil.getText("SVC_CONTENT", send));
	}

	@Test
	public void replyValuesAreRead()
	{
		// Here value comes before index, so getValue must not depend on attribute order.
		String reply = "<SvcInfo><Header><X_RESULTCODE value=\"0\" index=\"0\"/><X_RESULTINFO value=\"ok\" index=\"0\"/></Header></SvcInfo>";
		assertEquals("0", StringUtil.getValue("X_RESULTCODE", reply));
		assertEquals("ok", StringUtil.getValue("X_RESULTINFO", reply));
	}

	@Test
	public void compressedTextComesBack() throws Exception
	{
		String text = "{\"NOTE\":\"压缩 compress\"}";
		assertEquals(text, StringUtil.uncompress(StringUtil.compress(text)));
	}
}
