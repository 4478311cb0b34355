package uipstub;

import com.ralsarex.appframework.data.IData;
import com.valvalio.uip.base.RequestUIPStructure;
import com.valvalio.uip.security.SecurityManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Stand-in for the UIP socket service platform, which can't be had here. It is not the real server.
 *
 * Plain form: one request line in, a 4-byte big-endian length and that many UTF-8 bytes out, then
 * the connection closes. Keyed form: each line "KEY@@@@request" gets "KEY@@@@answer\r\n" on the
 * same connection, which stays open for the next line. A line that isn't JSON is decrypted with the stand-in's own 3DES key
 * (system property uip.stub.deskey), and the answer is encrypted with it. The answer echoes the
 * request header with RESULT_CODE and RESULT_INFO (and SERIALNUMBER from the body's SERIAL_NUMBER);
 * its body holds the rows of stubs/tables/TAB_NAME.json for DbCodeService, else the request body.
 * One thread serves each connection.
 */
public class UipServerStandIn implements Runnable
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final ServerSocket serverSocket;

    private final String desKey;

    private final SecurityManager securityManager = new SecurityManager();

    private final Thread acceptor;

    public UipServerStandIn(String address, String desKey) throws IOException
    {
        String[] hostPort = address.split(":");
        this.serverSocket = new ServerSocket(Integer.parseInt(hostPort[1]), 512, InetAddress.getByName(hostPort[0]));
        this.desKey = desKey;
        this.acceptor = new Thread(this, "uip-stand-in-" + address);
        acceptor.start();
    }

    /**
     * Starts one stand-in on each of the fast, middle and slow addresses of etc/uipRequest.xml.
     */
    public static List<UipServerStandIn> startAll(String desKey) throws IOException
    {
        IData settings = RequestUIPStructure.getInstance().getReqData();
        List<UipServerStandIn> servers = new ArrayList<UipServerStandIn>();
        for (String speed : new String[] {"fast", "middle", "slow"})
        {
            String address = settings.getString(speed).split(",")[0];
            servers.add(new UipServerStandIn(address, desKey));
            System.out.println("UIP stand-in listening on " + address);
        }
        return servers;
    }

    public static void main(String[] args) throws IOException
    {
        startAll(System.getProperty("uip.stub.deskey"));
    }

    /**
     * Closes the port and waits until it is free again.
     */
    public void close() throws Exception
    {
        serverSocket.close();
        acceptor.join();
    }

    public void run()
    {
        while (!serverSocket.isClosed())
        {
            try
            {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        serve(socket);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    private void serve(Socket socket)
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF8));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String line = in.readLine();
            while (line != null && line.contains("@@@@"))
            {
                int body = line.indexOf("@@@@") + 4;
                out.write((line.substring(0, body) + answer(line.substring(body)) + "\r\n").getBytes(UTF8));
                out.flush();
                line = in.readLine();
            }
            if (line != null)
            {
                byte[] answer = answer(line).getBytes(UTF8);
                out.writeInt(answer.length);
                out.write(answer);
                out.flush();
            }
            socket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The answer to one request line, encrypted when the line was.
     */
    private String answer(String line) throws Exception
    {
        String text = line.trim();
        boolean encrypted = desKey != null && !text.startsWith("{");
        String answer;
        try
        {
            if (encrypted)
            {
                text = securityManager.decrypt(text, desKey);
            }
            answer = reply(JSONObject.fromObject(text)).toString();
        }
        catch (Exception e)
        {
            answer = error(new JSONObject(), "request can't be read: " + e).toString();
        }
        return encrypted ? securityManager.encrypt(answer, desKey) : answer;
    }

    private JSONObject reply(JSONObject request) throws IOException
    {
        JSONObject header = JSONObject.fromObject(request.getJSONObject("Header"));
        JSONObject body = request.getJSONObject("Body");
        JSONArray rows = new JSONArray();
        if ("DbCodeService".equals(header.optString("SERVICE_CODE")))
        {
            String table = body.optString("TAB_NAME");
            File file = new File("stubs/tables", table + ".json");
            if (!table.matches("\\w+") || !file.isFile())
            {
                return error(header, "unknown table: " + table);
            }
            rows = JSONArray.fromObject(new String(Files.readAllBytes(file.toPath()), UTF8));
        }
        else
        {
            rows.add(body);
        }
        if (body.containsKey("SERIAL_NUMBER"))
        {
            header.put("SERIALNUMBER", body.get("SERIAL_NUMBER"));
        }
        header.put("RESULT_CODE", "0");
        header.put("RESULT_INFO", "OK");
        return result(header, rows);
    }

    private JSONObject error(JSONObject header, String why)
    {
        header.put("RESULT_CODE", "-1");
        header.put("RESULT_INFO", why);
        JSONObject row = new JSONObject();
        row.put("X_RESULTCODE", "-1");
        row.put("X_RESULTINFO", why);
        JSONArray rows = new JSONArray();
        rows.add(row);
        return result(header, rows);
    }

    private JSONObject result(JSONObject header, JSONArray rows)
    {
        JSONObject result = new JSONObject();
        result.put("Header", header);
        result.put("Body", rows);
        return result;
    }
}
