/*
 * Tests HttpSaveClient and the canvas's save and load against SaveServer processes that act as the
 * HTTP proxy. useServer launches a server with port 0, reads the chosen port from its first output
 * line and writes it into the JVM-wide proxy properties. Those properties outlive each test, so
 * every later request goes to the last server set. All launched processes are kept in one list and
 * destroyed after the class. The tests assert the client's return codes: 0 on success, -3 when the
 * operator can't be resolved or nothing answers, -5 when nothing is saved for the identity, and -6
 * with no connection.
 */
package Heroes2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/** HttpSaveClient against stubs/SaveServer.java, reached as the HTTP proxy on 127.0.0.1. */
public class SaveServerTest
{
    /**
     * Every launched process is kept here because the servers run until stopServers destroys them
     * after the class.
     */
    private static final List<Process> servers = new ArrayList<Process>();
    private final GameCanvas canvas = Phone.canvas();

    /** Starts the stand-in for an operator and points the proxy settings at it. */
    private static void useServer(String operator) throws Exception
    {
        // The java launcher runs the .java source file directly, and the port "0" makes the server
        // bind to any free port.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/SaveServer.java", operator, "0");
        // Error output is merged into the same stream, so readLine sees the server's first line
        // whichever stream it was written to.
        builder.redirectErrorStream(true);
        Process server = builder.start();
        servers.add(server);
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // From that example line, the text after the last colon is "51234".
        useProxyPort(line.substring(line.lastIndexOf(':') + 1));
    }

    private static void useProxyPort(String port)
    {
        // These are system properties, so they affect every later HTTP connection in this JVM,
        // including those made in other tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    @AfterClass
    public static void stopServers()
    {
        for (Process server : servers)
            server.destroy();
    }

    @Test
    public void gameSaveThenLoadPutsTheViewBack() throws Exception
    {
        useServer("FET");
        canvas.cameraX = 200;
        canvas.cameraY = 40;
        assertEquals(0, canvas.save());
        canvas.cameraX = 0;
        canvas.cameraY = 0;
        // The map camera is reset too, so the column, row and map asserts below can only pass if
        // load sets them.
        GameMap.updateCamera(0, 0);
        assertEquals(12, canvas.load());
        assertEquals(200, canvas.cameraX);
        assertEquals(40, canvas.cameraY);
        assertEquals(6, GameMap.cameraCol);
        assertEquals(2, GameMap.cameraRow);
        assertEquals(1, GameMap.mapId);
    }

    @Test
    public void chtIdentitySavesAndLoadsItsBytes() throws Exception
    {
        useServer("CHT");
        HttpSaveClient client = new HttpSaveClient();
        byte[] save = { 1, 2, 3, 4, 5, 6, 7, 8 };
        assertEquals(0, client.connect("cht"));
        // With CHT, the client's token is "[CHT]" followed by the subscriber number the stub
        // reports.
        assertEquals("[CHT]0912000001", client.authToken);
        assertEquals(0, client.send(save, new byte[] { 9 }));
        client.disconnect();
        byte[] buffer = new byte[8];
        assertEquals(0, client.connect("cht"));
        // The 8-byte buffer limits the download, and the stub returns at most that many bytes of
        // the stored save.
        assertEquals(8, client.receive(buffer, new byte[0]));
        client.disconnect();
        assertArrayEquals(save, buffer);
        // Another user of the same phone has nothing saved.
        assertEquals(0, client.connect("other"));
        // The identity "other" has no upload, so the stub returns an empty body and receive
        // reports -5.
        assertEquals(-5, client.receive(buffer, new byte[0]));
        client.disconnect();
    }

    @Test
    public void unknownOperatorOrNoServerGivesMinus3() throws Exception
    {
        useServer("XYZ");
        // XYZ is neither CHT nor an operator whose page carries a host and URL, so connect gives
        // up with -3.
        assertEquals(-3, new HttpSaveClient().connect("player"));
        // Pointing the proxy at port 1 on the loopback makes the connection itself fail, which
        // also yields -3.
        useProxyPort("1");
        assertEquals(-3, new HttpSaveClient().connect("player"));
    }

    @Test
    public void sendAndReceiveWithNoConnectionGiveMinus6() throws Exception
    {
        // Neither send nor receive is preceded by connect here, and both return -6.
        HttpSaveClient client = new HttpSaveClient();
        assertEquals(-6, client.send(new byte[4], new byte[0]));
        assertEquals(-6, client.receive(new byte[4], new byte[0]));
    }
}
