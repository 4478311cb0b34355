/*
 * Checks SocketClient against the server StandIn starts on the fast address. One channel carries
 * successive messages, each answered with its own reply, and it carries the ClientHeadBeat handler
 * and the 500 ms connect timeout. With nothing listening, sendMessage returns a -1 failure reply
 * within the wait instead of throwing.
 */
package com.valvalio.uip.socket.NettySocketClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvalio.uip.base.RequestUIPStructure;

import java.net.ServerSocket;

import net.sf.json.JSONObject;

import org.jboss.netty.channel.Channel;
import org.junit.Test;

import uipstub.StandIn;

public class SocketClientTest
{
    private static SocketClient client(int port)
    {
        SocketClient client = new SocketClient();
        client.setUrl("127.0.0.1");
        client.setPort(port);
        client.setCharCode("UTF-8");
        // Replies are waited for up to 5 s, and the failure test expects its answer well before
        // that.
        client.setWaitSeconds(5);
        client.setConnectTimeoutMillis(500L);
        client.init();
        client.connect();
        return client;
    }

    private static JSONObject send(SocketClient client, String serialNumber)
    {
        // The server copies SERIAL_NUMBER into the reply header as SERIALNUMBER, which tells the
        // replies apart.
        return JSONObject.fromObject(client.sendMessage("{\"Header\":{\"SERVICE_CODE\":\"EchoService\"},\"Body\":{\"SERIAL_NUMBER\":\"" + serialNumber + "\"}}"));
    }

    @Test
    public void eachMessageGetsTheReplyWithItsKey() throws Exception
    {
        StandIn.start();
        String fast = RequestUIPStructure.getInstance().getReqData().getString("fast");
        // The fast setting is host:port,timeout, and this takes the port.
        SocketClient client = client(Integer.parseInt(fast.split(",")[0].split(":")[1]));
        try
        {
            Channel channel = client.getChannel();
            assertNotNull(channel.getPipeline().get(ClientHeadBeat.class));
            assertEquals(500, channel.getConfig().getConnectTimeoutMillis());
            assertEquals("1", send(client, "1").getJSONObject("Header").getString("SERIALNUMBER"));
            assertEquals("2", send(client, "2").getJSONObject("Header").getString("SERIALNUMBER"));
            // The same channel served both messages, so no new connection was opened.
            assertSame(channel, client.getChannel());
        }
        finally
        {
            client.closeConn();
        }
    }

    @Test(timeout = 20000)
    public void nothingListeningGivesTheFailureReply() throws Exception
    {
        // Binding port 0 and closing at once gives a port that was just free, so a connect to it
        // is refused.
        ServerSocket free = new ServerSocket(0);
        free.close();
        SocketClient client = client(free.getLocalPort());
        try
        {
            long start = System.currentTimeMillis();
            JSONObject reply = send(client, "1");
            // A refused connect must fail fast rather than wait out the 5 s reply wait.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertEquals("-1", reply.getJSONObject("Body").getString("X_RESULTCODE"));
            assertEquals("发送消息出现异常,失败", reply.getJSONObject("Body").getString("X_RESULTINFO"));

            // with no connect timeout set, one reconnect is tried
            client.setConnectTimeoutMillis(null);
            assertEquals("-1", send(client, "2").getJSONObject("Body").getString("X_RESULTCODE"));
        }
        finally
        {
            client.closeConn();
        }
    }
}
