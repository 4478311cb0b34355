/*
 * Runs UIPIn calls end to end against the servers StandIn starts, covering the echoed header and
 * nested body rows, read timeouts, 3DES in both directions, the error reply when nothing listens,
 * and memcached caching of a listed service. call builds every request with SERVICE_CODE,
 * SESSIONID and SERIAL_NUMBER. fast holds the host:port URL and the TIMEOUT that EchoService is
 * routed to, and the timeout and server-down tests use it to take that address over.
 */
package com.valvalio.uip.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.valvalio.uip.Memcache.MemcachedServer;
import com.valvalio.uip.Memcache.PoolDefaultProperties;
import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import net.sf.json.JSONArray;

import org.junit.BeforeClass;
import org.junit.Test;

import uipstub.StandIn;

public class UIPInTest
{
    private static Map<String, String> fast;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // start runs only once per JVM, so UIPReqToolTest and this class share the same servers.
        StandIn.start();
        fast = UIPReqTool.getUIPUrlInfo("EchoService");
    }

    private static UIPIn echoCall()
    {
        return call("EchoService", "13800000000");
    }

    private static UIPIn call(String serviceCode, String serialNumber)
    {
        UIPIn uipIn = new UIPIn();
        uipIn.putHead("SERVICE_CODE", serviceCode);
        uipIn.putHead("SESSIONID", "xxxx");
        uipIn.putParam("SERIAL_NUMBER", serialNumber);
        return uipIn;
    }

    private static String servedSerial(String serviceCode, String serialNumber) throws Exception
    {
        // The server sends the request body back as row 0, so this yields the serial number of the
        // reply actually served, whether cached or not.
        return ((IDataset) call(serviceCode, serialNumber).callUIP().getBodyInfoMap()).getData(0).getString("SERIAL_NUMBER");
    }

    @Test
    public void callReturnsTheReplyHeaderAndBodyRows() throws Exception
    {
        UIPIn uipIn = echoCall();
        IData body = UIPReqToolTest.sampleBody();
        // The sample's keys become parameters, so the request body holds a string, an IData, an
        // IDataset and an IData holding an IDataset.
        for (String name : body.keySet())
        {
            uipIn.putParam(name, body.get(name));
        }

        UIPOut out = uipIn.callUIP();
        DataMap header = (DataMap) out.getHeaderInfoMap();
        assertEquals("0", header.getString("RESULT_CODE"));
        assertEquals("EchoService", header.getString("SERVICE_CODE"));
        assertEquals("xxxx", header.getString("SESSIONID"));
        assertEquals("13800000000", header.getString("SERIALNUMBER"));
        IDataset rows = (IDataset) out.getBodyInfoMap();
        assertEquals(1, rows.size());
        IData row = rows.getData(0);
        assertEquals("13800000000", row.getString("SERIAL_NUMBER"));
        // Nested values come back in the types this test expects: TELNUM6 as IData and TELNUM2 as
        // IDataset, while the list inside TELNUM3 stays a json-lib JSONArray.
        assertEquals("CCCC", row.getData("TELNUM6").getString("CCCC"));
        assertEquals("DDDD", ((IDataset) row.get("TELNUM2")).getData(0).getString("DDDD"));
        JSONArray bbbb = (JSONArray) row.getData("TELNUM3").get("BBBB");
        assertEquals("AAAA", bbbb.getJSONObject(0).getString("AAAA"));
    }

    @Test
    public void readTimeoutIsTheCallersElseTheServicesSetting() throws Exception
    {
        // Inside withoutFast, a ServerSocket that never accepts takes over the fast port, so
        // connections sit in its backlog and no reply ever comes.
        final String[] hostPort = fast.get("URL").split(":");
        StandIn.withoutFast(fast.get("URL"), new StandIn.Action()
        {
            public void run() throws Exception
            {
                ServerSocket silent = new ServerSocket(Integer.parseInt(hostPort[1]), 50, InetAddress.getByName(hostPort[0]));
                try
                {
                    // An explicit 300 ms read timeout must end the call at about 300 ms, while 0
                    // falls back to the service's TIMEOUT setting.
                    assertTimesOut(300, 300);
                    assertTimesOut(0, Integer.parseInt(fast.get("TIMEOUT")));
                }
                finally
                {
                    // The socket is closed here, inside the action, because withoutFast binds the
                    // same port again once the action returns.
                    silent.close();
                }
            }
        });
    }

    private static void assertTimesOut(int readTimeOut, long expected) throws Exception
    {
        long start = System.currentTimeMillis();
        UIPOut out = echoCall().callUIP(readTimeOut);
        long took = System.currentTimeMillis() - start;
        assertEquals("-1", ((IData) out.getHeaderInfoMap()).getString("RESULT_CODE"));
        // Up to 1.5 s over is allowed, so for readTimeOut 300 the call must take 300 to 1799 ms.
        assertTrue("took " + took, took >= expected && took < expected + 1500);
    }

    @Test
    public void callWithDesKeyIsEncryptedBothWays() throws Exception
    {
        UIPIn uipIn = echoCall();
        // DESKEY makes the request go out encrypted. The server decrypts any line not starting
        // with { and encrypts its answer, so a readable row shows that both directions used the
        // key.
        uipIn.putHead("DESKEY", StandIn.DES_KEY);
        UIPOut out = uipIn.callUIP();
        assertEquals("0", ((IData) out.getHeaderInfoMap()).getString("RESULT_CODE"));
        assertEquals("13800000000", ((IDataset) out.getBodyInfoMap()).getData(0).getString("SERIAL_NUMBER"));
    }

    @Test
    public void callWithTheServerDownGivesTheErrorReply() throws Exception
    {
        StandIn.withoutFast(fast.get("URL"), new StandIn.Action()
        {
            public void run() throws Exception
            {
                // Nothing listens on the fast address, so this -1 reply, in the header and as one
                // body row, comes from the calling side.
                UIPOut out = echoCall().callUIP();
                assertEquals("-1", ((IData) out.getHeaderInfoMap()).getString("RESULT_CODE"));
                assertEquals("-1", ((IDataset) out.getBodyInfoMap()).getData(0).getString("X_RESULTCODE"));
            }
        });
    }

    @Test
    public void listedServiceIsCachedInMemcachedForItsInterval() throws Exception
    {
        // Clears an entry left by an earlier run so that the first call reaches the server.
        new MemCachedClient().delete("bossService");
        assertEquals("first", servedSerial("bossService", "first"));
        // bossService is cached: this call sends second but gets the first reply. EchoService
        // below is not cached, so each of its calls gets its own serial.
        assertEquals("first", servedSerial("bossService", "second"));
        assertEquals("first", servedSerial("EchoService", "first"));
        assertEquals("second", servedSerial("EchoService", "second"));

        // Asks the first configured memcached server directly with a meta get and the t flag,
        // whose reply carries the item's remaining time to live as t followed by seconds.
        MemcachedServer server = UIPReqTool.getMemcacheServers().get(0);
        Socket socket = new Socket(server.getIp(), server.getPort());
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        out.print("mg bossService t\r\n");
        out.flush();
        String meta = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        socket.close();
        // The first entry of the first list from getSvcCodeInfoList is taken as the caching
        // interval, and the TTL must be within 5 seconds of it.
        long interval = Long.parseLong(UIPReqTool.getSvcCodeInfoList().get(0).get(0));
        long ttl = Long.parseLong(meta.substring(meta.indexOf(" t") + 2));
        assertTrue(meta, Math.abs(ttl - interval) <= 5);
        // Also checks that the library's default pool was started with the configured server and
        // with the maxConn from PoolDefaultProperties.
        assertEquals(server.getIp() + ":" + server.getPort(), SockIOPool.getInstance().getServers()[0]);
        assertEquals(new PoolDefaultProperties().getProperty("maxConn"), String.valueOf(SockIOPool.getInstance().getMaxConn()));
        new MemCachedClient().delete("bossService");
    }
}
