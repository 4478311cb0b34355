/*
 * Checks how UIPReqTool builds a request from the template, how service codes are routed to the
 * fast, middle or slow address, and the command port at ThermalSwitchPort that reloads addresses
 * and capability data. Expected routes are read from the live RequestUIPStructure settings, each a
 * host:port,timeout string, so the checks follow the configuration rather than fixed values.
 */
package com.valvalio.uip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Map;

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

    /**
     * A body as UIPIn's sample sends: an IData, an IDataset and an IData holding an IDataset.
     */
    static IData sampleBody()
    {
        IData body = new DataMap();
        body.put("TELNUM1", "13800000000");
        IData data1 = new DataMap();
        data1.put("CCCC", "CCCC");
        body.put("TELNUM6", data1);
        IDataset dataset1 = new DatasetList();
        IData data11 = new DataMap();
        data11.put("DDDD", "DDDD");
        dataset1.add(data11);
        body.put("TELNUM2", dataset1);
        IData data2 = new DataMap();
        IDataset dataset2 = new DatasetList();
        IData data21 = new DataMap();
        data21.put("AAAA", "AAAA");
        dataset2.add(data21);
        data2.put("BBBB", dataset2);
        body.put("TELNUM3", data2);
        return body;
    }

    @Test
    public void requestIsBuiltFromTheTemplate() throws Exception
    {
        IData head = new DataMap();
        head.put("SERVICE_CODE", "bossService");
        head.put("OPCODE", "333333");
        IData body = sampleBody();

        // getReqStr gives JSON with Header and Body; header fields the caller leaves out come from
        // the template, such as STAFF_ID UIPSTAFF and an empty SESSIONID.
        JSONObject req = JSONObject.fromObject(UIPReqTool.getReqStr(head, body));
        JSONObject header = req.getJSONObject("Header");
        assertEquals("bossService", header.getString("SERVICE_CODE"));
        assertEquals("333333", header.getString("OPCODE"));
        assertEquals("UIPSTAFF", header.getString("STAFF_ID"));
        assertEquals("", header.getString("SESSIONID"));
        assertEquals("ef1acb8bac6c5c3f646156dee1784e07", header.getString("STAFF_PASSWD"));
        assertEquals("47ed31ede46d9e2dcb31a4cbcba5e309", header.getString("DEPART_PASSWD"));
        // SEQID is UIPSTAFF followed by 14 time digits and an 8-digit counter, while BUSSID starts
        // with UIPDEPART and UIPSTAFF and has a 10-digit counter.
        assertTrue(header.getString("SEQID").matches("UIPSTAFF\\d{14}\\d{8}"));
        assertTrue(header.getString("BUSSID").matches("UIPDEPARTUIPSTAFF\\d{14}\\d{10}"));
        // getReqStr writes the generated SEQID back into the caller's head.
        assertEquals(header.getString("SEQID"), head.getString("SEQID"));
        assertTrue(!header.containsKey("DESKEY"));

        JSONObject reqBody = req.getJSONObject("Body");
        // Nested IData and IDataset values become JSON objects and arrays at every depth.
        assertEquals("13800000000", reqBody.getString("TELNUM1"));
        assertEquals("CCCC", reqBody.getJSONObject("TELNUM6").getString("CCCC"));
        assertEquals("DDDD", reqBody.getJSONArray("TELNUM2").getJSONObject(0).getString("DDDD"));
        assertEquals("AAAA", reqBody.getJSONObject("TELNUM3").getJSONArray("BBBB").getJSONObject(0).getString("AAAA"));
    }

    private static String routeOf(String serviceCode) throws Exception
    {
        Map<String, String> info = UIPReqTool.getUIPUrlInfo(serviceCode);
        // Joined as URL,TIMEOUT so it compares directly with a fast, middle or slow setting.
        return info.get("URL") + "," + info.get("TIMEOUT");
    }

    private static String setting(String name)
    {
        // Reads the live settings map, which the last test changes and the command port rereads on
        // flush_addr.
        return RequestUIPStructure.getInstance().getReqData().getString(name);
    }

    @Test
    public void servicesAreRoutedByTheirCapabilityData() throws Exception
    {
        assertEquals(setting("middle"), routeOf("QueryBalanceService"));
        assertEquals(setting("slow"), routeOf("BatchBillService"));
        // An unknown code falls back to the fast route.
        assertEquals(setting("fast"), routeOf("NoSuchService"));
    }

    private static String command(String command) throws Exception
    {
        // Each command gets a fresh connection, and the five-second read timeout keeps a silent
        // port from hanging the test.
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(setting("ThermalSwitchPort")));
        try
        {
            socket.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            out.println(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String reply = in.readLine();
            // the port closes each connection after its reply
            assertNull(in.readLine());
            return reply;
        }
        finally
        {
            socket.close();
        }
    }

    @Test
    public void commandPortReloadsAddressesAndCapabilityData() throws Exception
    {
        // a client that drops its connection with a reset does not stop the port
        Socket dropped = new Socket("127.0.0.1", Integer.parseInt(setting("ThermalSwitchPort")));
        // Linger on with zero time makes close send a TCP reset instead of the normal closing
        // handshake.
        dropped.setSoLinger(true, 0);
        dropped.close();

        StandIn.withoutFast(setting("fast").split(",")[0], new StandIn.Action()
        {
            public void run() throws Exception
            {
                // With the fast server closed, the capability reload still reports success, yet
                // QueryBalanceService then routes to fast, the route that unknown codes take.
                assertEquals("能力数据刷新成功!", command("flush_ser"));
                assertEquals(setting("fast"), routeOf("QueryBalanceService"));
            }
        });
        // Reloading once the server is back restores the middle route.
        assertEquals("能力数据刷新成功!", command("flush_ser"));
        assertEquals(setting("middle"), routeOf("QueryBalanceService"));

        String slow = setting("slow");
        // Points slow at the middle address in the live settings; flush_addr rereads them, so
        // BatchBillService follows.
        RequestUIPStructure.getInstance().getReqData().put("slow", setting("middle"));
        try
        {
            assertEquals("调度地址刷新成功!", command("flush_addr"));
            assertEquals(setting("middle"), routeOf("BatchBillService"));
        }
        finally
        {
            // Restores slow and reloads so that later tests see the configured route.
            RequestUIPStructure.getInstance().getReqData().put("slow", slow);
            command("flush_addr");
        }
        // Any other command gets the usage reply naming the two valid commands.
        assertEquals("指令错误，正确指令为【flush_addr,flush_ser】", command("flush"));
    }
}
