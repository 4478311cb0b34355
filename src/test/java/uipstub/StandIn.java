/*
 * Keeps one list of UipServerStandIn servers shared by all test classes, with entry 0 on the fast
 * address; start is synchronized, so only its first call starts them.
 */
package uipstub;

import java.io.IOException;
import java.util.List;

/**
 * Starts the UIP server stand-in once for the test JVM, on the addresses of etc/uipRequest.xml,
 * with the tests' 3DES key.
 */
public final class StandIn
{
    public static final String DES_KEY = "uip-tests-3des-key";

    private static List<UipServerStandIn> servers;

    public static synchronized void start() throws IOException
    {
        if (servers == null)
        {
            servers = UipServerStandIn.startAll(DES_KEY);
        }
    }

    /**
     * Takes the stand-in off the fast address for the run of the given action, then puts it back.
     */
    public static void withoutFast(String fastAddress, Action action) throws Exception
    {
        // start must have run first, else servers is null. close waits for the acceptor thread, so
        // the port is free before the action runs.
        servers.get(0).close();
        try
        {
            action.run();
        }
        finally
        {
            // Runs even if the action throws; the new server binds the address again, so the
            // action must have released that port by now.
            servers.set(0, new UipServerStandIn(fastAddress, DES_KEY));
        }
    }

    public interface Action
    {
        void run() throws Exception;
    }
}
