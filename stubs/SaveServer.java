/*
 * Stand-in for the carrier identity pages and the save server that HttpSaveClient calls, which
 * can't be had here. The game reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the URLs in the game stay as they are.
 *
 * Run: java stubs/SaveServer.java [OPERATOR [PORT [UID]]]
 *   OPERATOR  what the identity page answers: FET, TCC, VIBO, CHT or any other word (default FET)
 *   PORT      the port on 127.0.0.1 (default 8765; 0 picks a free one)
 *   UID       the subscriber id the uid pages report (default 0912000001)
 * Uploads are kept in memory under the identity of their header until the server stops.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SaveServer {
    static final int HEADER = 64;

    final String operator;
    final String uid;
    final Map<String, byte[]> saves = new ConcurrentHashMap<>();

    SaveServer(String operator, String uid) {
        this.operator = operator;
        this.uid = uid;
    }

    public static void main(String[] args) throws IOException {
        String operator = args.length > 0 ? args[0] : "FET";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        String uid = args.length > 2 ? args[2] : "0912000001";
        SaveServer stub = new SaveServer(operator, uid);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, new byte[0]);
            }
        });
        server.start();
        System.out.println("SaveServer " + operator + " listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
        if (path.endsWith("/api_getuid.jsp")) {
            String page = "<operator>" + operator + "</operator>";
            if (operator.equals("FET") || operator.equals("TCC") || operator.equals("VIBO")) {
                page += "<Host>uid.portal.example</Host><Url>getuid.jsp</Url>";
            }
            reply(exchange, 200, page);
        } else if (path.endsWith("/getuid.jsp")) {
            reply(exchange, 200, "<uid>" + uid + "</uid>");
        } else if (path.endsWith("/AuthCS")) {
            reply(exchange, 200, "<result>success</result><subno>" + uid + "</subno>");
        } else if (path.endsWith("/httpsaveload") && body.length >= HEADER) {
            reply(exchange, 200, saveOrLoad(body));
        } else {
            reply(exchange, 404, "not found");
        }
    }

    /**
     * The 64-byte header: byte 0 is 0x80 for an upload and 0x81 for a download, the identity
     * stands between its '*'s, the little-endian int at 32 is where the save data starts and the
     * one at 36 its length (an upload) or the room the client has for it (a download).
     */
    byte[] saveOrLoad(byte[] body) {
        String text = new String(body, 0, 32, StandardCharsets.ISO_8859_1);
        String identity = text.substring(text.indexOf('*') + 1, text.lastIndexOf('*'));
        ByteBuffer ints = ByteBuffer.wrap(body, 32, 8).order(ByteOrder.LITTLE_ENDIAN);
        int start = ints.getInt();
        int length = ints.getInt();
        if ((body[0] & 0xff) == 0x80) {
            saves.put(identity, Arrays.copyOfRange(body, start, start + length));
            return "success".getBytes(StandardCharsets.ISO_8859_1);
        }
        byte[] saved = saves.getOrDefault(identity, new byte[0]);
        return Arrays.copyOf(saved, Math.min(saved.length, length));
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
