package com.valvalio.uip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import uipstub.StandIn;

public class UIPReqToolTest
{
    @BeforeClass
    public static void startStandIn() throws Exception
    {
        StandIn.start();
    }

    @Test
    public void requestIsBuiltFromTheTemplate() throws Exception
    {
        IData head = new DataMap();
        head.put("SERVICE_CODE", "bossService");
        head.put("OPCODE", "333333");
        IData body = new DataMap();
        body.put("TELNUM1", "13800000000");
        IData inner = new DataMap();
        IDataset rows = new DatasetList();
        IData row = new DataMap();
        row.put("AAAA", "AAAA");
        rows.add(row);
        inner.put("BBBB", rows);
        body.put("TELNUM3", inner);

        JSONObject req = JSONObject.fromObject(UIPReqTool.getReqStr(head, body));
        JSONObject header = req.getJSONObject("Header");
        assertEquals("bossService", header.getString("SERVICE_CODE"));
        assertEquals("333333", header.getString("OPCODE"));
        assertEquals("UIPSTAFF", header.getString("STAFF_ID"));
        assertEquals("", header.getString("SESSIONID"));
        assertEquals("efcef2e09e10f781f6592cf5523ec1e9", header.getString("STAFF_PASSWD"));
        assertEquals("47c913b7116aa39fbbab977b4203888f", header.getString("DEPART_PASSWD"));
        assertTrue(header.getString("SEQID").matches("UIPSTAFF\\d{14}\\d{8}"));
        assertTrue(header.getString("BUSSID").matches("UIPDEPARTUIPSTAFF\\d{14}\\d{10}"));
        assertEquals(header.getString("SEQID"), head.getString("SEQID"));
        assertTrue(!header.containsKey("DESKEY"));

        JSONObject reqBody = req.getJSONObject("Body");
        assertEquals("13800000000", reqBody.getString("TELNUM1"));
        assertEquals("AAAA", reqBody.getJSONObject("TELNUM3").getJSONArray("BBBB").getJSONObject(0).getString("AAAA"));
    }
}
