// Stand-in for the speed-test gateway and the speed-test servers, which can't be had here. It runs
// on this machine's loopback, for the tests and the start example (it is not part of the app), and
// answers the protocol that the app speaks:
// - gateway (form POSTs): init, result, vote and bg; result and bg must carry the right hash;
// - socket server: "Z" is answered "A", "MOBILEDOWN" starts a byte stream, every other line (an
//   upload packet) gets one reply line;
// - HTTP on port 80: GET of the probe and download files, POST of uploads.
// Like a real link, replies come linkLatencyMs late and both directions are paced to
// linkBytesPerSecond per connection.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.garvivik.mybroadband.HashUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServers {
    public static final String HOST = "127.0.0.1";
    public static final String SALT = "HASH_SALT_PLACEHOLDER";

    /** What init hands out; a test may change them before the app asks. */
    public int bgSendInterval = 0;
    public int minBgDistance = 100;
    public int bgInterval = 15;
    public int bgTesting = 1;
    public int bgSignal = 1;
    /** When false, init points the servers' socket port at a closed port, so only HTTP works. */
    public boolean socketMode = true;
    public long linkBytesPerSecond = 20L * 1024 * 1024;
    public int linkLatencyMs = 15;
    public static final int DOWNLOAD_FILE_BYTES = 20 * 1024 * 1024;

    /** What the gateway received and accepted. */
    public final List<Map<String, String>> results = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> votes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> backgrounds = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private HttpServer gateway;
    private ServerSocket socketServer;
    private ServerSocket httpServer;
    private int closedPort;
    private volatile boolean running;

    public String gatewayUrl() {
        return "http://" + HOST + ":" + gateway.getAddress().getPort() + "/apps/gateway.php";
    }

    public StubServers start() throws IOException {
        running = true;
        InetAddress loopback = InetAddress.getByName(HOST);
        ServerSocket unused = new ServerSocket(0, 1, loopback);
        closedPort = unused.getLocalPort();
        unused.close();
        gateway = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        gateway.createContext("/", this::gateway);
        gateway.start();
        socketServer = new ServerSocket(0, 50, loopback);
        httpServer = new ServerSocket(80, 50, loopback);
        accept(socketServer, false);
        accept(httpServer, true);
        return this;
    }

    public void stop() {
        running = false;
        gateway.stop(0);
        try {
            socketServer.close();
            httpServer.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- gateway ----

    private void gateway(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String action = String.valueOf(form.get("action"));
        int status = 200;
        String answer;
        try {
            if (action.equals("init")) {
                answer = init();
            } else if (action.equals("result") && hashOk(form, "ccode", "longitude", "latitude", "accuracy", "coordinates_mode", "latency",
                    "download", "upload", "data_download", "data_upload", "legacy", "threads", "misc")) {
                answer = result(form, exchange.getRemoteAddress().getAddress().getHostAddress());
            } else if (action.equals("vote") && knownResult(form.get("resultId"))) {
                votes.add(form);
                answer = "OK";
            } else if (action.equals("bg") && hashOk(form, "constant", "series")) {
                new JSONArray(form.get("series"));
                backgrounds.add(form);
                answer = "OK";
            } else {
                status = 403;
                answer = "error";
            }
        } catch (Exception e) {
            status = 400;
            answer = "error";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String init() {
        String base = "http://" + HOST + "/speedtest/";
        int port = socketMode ? socketServer.getLocalPort() : closedPort;
        JSONObject server = new JSONObject(map("name", "Loopback", "latency", base + "speedprobe.php",
                "download", base + "simple.download.test", "upload", base + "random4000x4000.jpg"));
        JSONObject ports = new JSONObject(map("latency", port, "download", port, "upload", port));
        return new JSONObject(map("userServers", new JSONArray().put(server), "userServersPort", new JSONArray().put(ports),
                "sockettimeout", 1, "bgsendinterval", bgSendInterval, "minbgdistance", minBgDistance, "bginterval", bgInterval,
                "bg_testing", bgTesting, "bg_signal", bgSignal)).toString();
    }

    /** The same scheme as the app's SpeedTestApi: free text URL-encoded, all joined in order, salt last. */
    private boolean hashOk(Map<String, String> form, String... fields) {
        StringBuilder raw = new StringBuilder();
        for (String field : fields) {
            String value = form.get(field);
            if (value == null) {
                return false;
            }
            boolean freeText = field.equals("ccode") || field.equals("misc") || field.equals("constant") || field.equals("series");
            raw.append(freeText ? HashUtil.encodePart(value) : value);
        }
        return HashUtil.hash(raw + SALT).equals(form.get("hash"));
    }

    private String result(Map<String, String> form, String clientAddress) throws Exception {
        JSONObject misc = new JSONObject(form.get("misc"));
        synchronized (results) {
            results.add(form);
            String isp = misc.optString("51", "");
            return new JSONObject(map("resultId", results.size(), "category", misc.has("21") ? "android_wifi" : "android_cellular",
                    "isp", isp.isEmpty() ? "Local network " + clientAddress : isp)).toString();
        }
    }

    private boolean knownResult(String resultId) {
        try {
            int id = Integer.parseInt(resultId);
            return id >= 1 && id <= results.size();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- speed-test servers ----

    private void accept(final ServerSocket server, final boolean http) {
        Thread acceptor = new Thread(() -> {
            while (running) {
                try {
                    final Socket client = server.accept();
                    Thread worker = new Thread(() -> serve(client, http));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket client, boolean http) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream(), 64 * 1024);
            OutputStream out = socket.getOutputStream();
            if (http) {
                serveHttp(in, out);
                return;
            }
            String line;
            while ((line = readLine(in)) != null) {
                if (line.equals("MOBILEDOWN")) {
                    stream(out, Long.MAX_VALUE);
                    return;
                }
                delay();
                out.write((line.equals("Z") ? "A\n" : "OK " + line.length() + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        String request = readLine(in);
        if (request == null) {
            return;
        }
        long contentLength = 0;
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty()) {
            if (header.toLowerCase().startsWith("content-length:")) {
                contentLength = Long.parseLong(header.substring(15).trim());
            }
        }
        delay();
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1].split("\\?")[0] : "";
        if (parts[0].equals("POST")) {
            long received = pace(in, contentLength);
            respond(out, "200 OK", ("received " + received).getBytes(StandardCharsets.US_ASCII));
        } else if (path.endsWith("/simple.download.test")) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + DOWNLOAD_FILE_BYTES + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            stream(out, DOWNLOAD_FILE_BYTES);
        } else if (path.endsWith("/speedprobe.php") || path.endsWith("/upload.php")) {
            respond(out, "200 OK", "OK".getBytes(StandardCharsets.US_ASCII));
        } else {
            respond(out, "404 Not Found", new byte[0]);
        }
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Sends bytes at the link rate until count is reached or the client closes. */
    private void stream(OutputStream out, long count) throws IOException {
        byte[] chunk = new byte[64 * 1024];
        long start = System.nanoTime();
        long sent = 0;
        while (sent < count && running) {
            int n = (int) Math.min(chunk.length, count - sent);
            out.write(chunk, 0, n);
            sent += n;
            waitForLink(start, sent);
        }
        out.flush();
    }

    /** Reads count bytes at the link rate; returns how many came. */
    private long pace(InputStream in, long count) throws IOException {
        byte[] chunk = new byte[64 * 1024];
        long start = System.nanoTime();
        long received = 0;
        int n;
        while (received < count && (n = in.read(chunk, 0, (int) Math.min(chunk.length, count - received))) > 0) {
            received += n;
            waitForLink(start, received);
        }
        return received;
    }

    private void delay() {
        try {
            Thread.sleep(linkLatencyMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void waitForLink(long startNanos, long bytes) {
        long dueNanos = startNanos + bytes * 1000000000L / linkBytesPerSecond;
        long waitMs = (dueNanos - System.nanoTime()) / 1000000L;
        if (waitMs > 0) {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One line without its end; upload packets are paced like any other traffic. */
    private String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        long start = System.nanoTime();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
            if ((line.length() & 0xffff) == 0) {
                waitForLink(start, line.length());
            }
        }
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    private static String read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line);
        }
        return text.toString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
