/*
 * Stand-in for the public speed-test service, which cannot be reached here: a small HTTP server on
 * 127.0.0.1. It publishes a client config with the client's location and a server list whose
 * servers all live on this server under /s<id>/; it generates each randomNxN.jpg download with N*N
 * bytes on request and reads each upload's body whole before it answers. It counts the transfer
 * requests each server gets. Point the app at it with the system property "speedtest.service" set
 * to getAddress().
 */
package speedtestservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubSpeedTestService {
    private static final Pattern TRANSFER = Pattern.compile("/s(\\d+)/(upload\\.php|random(\\d+)x(\\d+)\\.jpg)");

    private final HttpServer server;
    private final double clientLat;
    private final double clientLon;
    private final String[][] servers;
    private final Map<Integer, AtomicInteger> requests = new ConcurrentHashMap<>();

    /**
     * servers: one {name, lat, lon} per test server; the first gets id 1.
     */
    public StubSpeedTestService(double clientLat, double clientLon, String[]... servers) throws IOException {
        this.clientLat = clientLat;
        this.clientLon = clientLon;
        this.servers = servers;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // transfer requests (downloads and uploads) that server id got
    public int requestsTo(int id) {
        AtomicInteger count = requests.get(id);
        return count == null ? 0 : count.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (InputStream body = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[8192];
            long uploaded = 0;
            int read;
            while ((read = body.read(buffer)) != -1) {
                uploaded += read;
            }
            Matcher transfer = TRANSFER.matcher(path);
            if (path.equals("/speedtest-config.php")) {
                send(exchange, out, String.format(Locale.US,
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings><client ip=\"127.0.0.1\" lat=\"%s\" lon=\"%s\" isp=\"loopback\"/></settings>",
                        clientLat, clientLon));
            } else if (path.equals("/speedtest-servers-static.php")) {
                StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings><servers>");
                for (int i = 0; i < servers.length; i++) {
                    int id = i + 1;
                    list.append(String.format(Locale.US,
                            "<server url=\"%s/s%d/upload.php\" lat=\"%s\" lon=\"%s\" name=\"%s\" country=\"Loopback\" cc=\"LO\" sponsor=\"Stub\" id=\"%d\" host=\"127.0.0.1:8080\"/>",
                            getAddress(), id, servers[i][1], servers[i][2], servers[i][0], id));
                }
                send(exchange, out, list.append("</servers></settings>").toString());
            } else if (transfer.matches() && Integer.parseInt(transfer.group(1)) <= servers.length) {
                requests.computeIfAbsent(Integer.parseInt(transfer.group(1)), k -> new AtomicInteger()).incrementAndGet();
                if (transfer.group(3) == null) {
                    send(exchange, out, "size=" + uploaded);
                } else {
                    long size = Long.parseLong(transfer.group(3)) * Long.parseLong(transfer.group(4));
                    exchange.sendResponseHeaders(200, size);
                    Arrays.fill(buffer, (byte) 0x5a);
                    for (long left = size; left > 0; left -= buffer.length) {
                        out.write(buffer, 0, (int) Math.min(buffer.length, left));
                    }
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private static void send(HttpExchange exchange, OutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        out.write(bytes);
    }
}
