/*
 * StubServer: the stand-in for the app's servers (config, ad config, feed, HTML bundle, images, APK,
 * URL shortener, push-token registration, analytics), all of which the app names as http://*.example
 * URLs.
 *
 * The app reaches it only through the JVM proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests arrive with absolute URIs such as
 * "GET http://res.example/android/configV1-0.json". HttpServer matches those by their path, and this
 * server answers by the URL's path alone, ignoring the host:
 *
 *   /android/htmlV1-0.zip       GET   zip of the folder <dataDir>/bundle/, made on each request
 *   /urlshortener/v1/url        POST  JSON {"longUrl": "..."} -> lines holding "id": "http://<host>/s/<code>"
 *   /s/<code>                   GET   302 to the long URL that code was made for
 *   /app/andriodTokenCollect.php POST form field regId, recorded; answers 200 "OK"
 *   /app/andriodUnRigister.php  any   answers 200 "OK"
 *   /piwik.php                  any   analytics hit, request URI (with query) recorded; answers 204
 *   anything else               GET   the file <dataDir>/<path>, 404 when missing
 *
 * Run alone: java stubs/server/StubServer.java <dataDir> <port>   (port 0 = any free port; prints it)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    public static final String BUNDLE_ZIP_PATH = "/android/htmlV1-0.zip";
    public static final String SHORTENER_PATH = "/urlshortener/v1/url";
    public static final String SHORT_PREFIX = "/s/";
    public static final String REGISTER_PATH = "/app/andriodTokenCollect.php";
    public static final String UNREGISTER_PATH = "/app/andriodUnRigister.php";
    public static final String PIWIK_PATH = "/piwik.php";

    private static final Pattern LONG_URL = Pattern.compile("\"longUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Path dataDir;
    private final List<String> registrations = new ArrayList<>();
    private final List<String> hits = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> codeByUrl = new HashMap<>();
    private final Map<String, String> urlByCode = new HashMap<>();
    private long nextCode = 1;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    /** Starts listening on 127.0.0.1; port 0 picks any free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** Copies <dataDir>/feed/news/edition/ to <dataDir>/feed/news/yyyy/MM/dd/ for date "yyyy-MM-dd". */
    public static void layEdition(Path dataDir, String date) throws IOException {
        String[] ymd = date.split("-");
        Path news = dataDir.resolve("feed").resolve("news");
        Path from = news.resolve("edition");
        Path to = news.resolve(ymd[0]).resolve(ymd[1]).resolve(ymd[2]);
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Tokens POSTed to the registration path (form field regId), in order. */
    public List<String> registrations() {
        synchronized (registrations) {
            return new ArrayList<>(registrations);
        }
    }

    /** Analytics request URIs with their query, in order. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    /** Path of every request served, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            String method = ex.getRequestMethod();
            synchronized (requests) {
                requests.add(path);
            }
            if (path.equals(BUNDLE_ZIP_PATH)) {
                send(ex, 200, "application/zip", zipFolder(dataDir.resolve("bundle")));
            } else if (path.equals(SHORTENER_PATH) && method.equals("POST")) {
                shorten(ex);
            } else if (path.startsWith(SHORT_PREFIX)) {
                String url;
                synchronized (codeByUrl) {
                    url = urlByCode.get(path.substring(SHORT_PREFIX.length()));
                }
                if (url == null) {
                    sendText(ex, 404, "Not Found");
                } else {
                    ex.getResponseHeaders().set("Location", url);
                    // Always a 302 here; Google's URL shortener answered its short links with a
                    // 301.
                    send(ex, 302, null, new byte[0]);
                }
            } else if (path.equals(REGISTER_PATH)) {
                String regId = formField(readBody(ex), "regId");
                if (regId == null) {
                    regId = formField(uri.getRawQuery(), "regId");
                }
                if (regId != null) {
                    synchronized (registrations) {
                        registrations.add(regId);
                    }
                }
                sendText(ex, 200, "OK");
            } else if (path.equals(UNREGISTER_PATH)) {
                readBody(ex);
                sendText(ex, 200, "OK");
            } else if (path.equals(PIWIK_PATH)) {
                String body = readBody(ex);
                String hit = uri.toString() + (body.isEmpty() ? "" : " " + body);
                synchronized (hits) {
                    hits.add(hit);
                }
                // Always 204 with no body; Piwik's piwik.php answers with a 1x1 GIF unless the
                // request sets send_image=0.
                send(ex, 204, null, new byte[0]);
            } else if (method.equals("GET") || method.equals("HEAD")) {
                serveFile(ex, path);
            } else {
                sendText(ex, 405, "Method Not Allowed");
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                sendText(ex, 500, "Error");
            } catch (IOException | RuntimeException ignored) {
                // response already started
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            sendText(ex, 404, "Not Found");
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private void shorten(HttpExchange ex) throws IOException {
        Matcher m = LONG_URL.matcher(readBody(ex));
        if (!m.find()) {
            // A plain-text 400 here; Google's URL shortener API reported errors as a JSON error
            // object.
            sendText(ex, 400, "longUrl missing");
            return;
        }
        String longUrl = m.group(1).replace("\\/", "/").replace("\\\"", "\"");
        String code;
        synchronized (codeByUrl) {
            code = codeByUrl.get(longUrl);
            if (code == null) {
                code = Long.toString(nextCode++, 36);
                codeByUrl.put(longUrl, code);
                urlByCode.put(code, longUrl);
            }
        }
        String host = ex.getRequestURI().getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
        }
        if (host == null) {
            // Google's API always gave goo.gl links; here the host comes from the request and
            // falls back to short.example.
            host = "short.example";
        }
        String json = "{\n"
                + " \"kind\": \"urlshortener#url\",\n"
                + " \"id\": \"http://" + host + SHORT_PREFIX + code + "\",\n"
                + " \"longUrl\": \"" + longUrl.replace("\"", "\\\"") + "\"\n"
                + "}\n";
        send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zipFolder(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                if (p.equals(folder)) {
                    continue;
                }
                String name = folder.relativize(p).toString().replace('\\', '/');
                if (Files.isDirectory(p)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(p, zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String formField(String form, String name) {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=UTF-8";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
        if (n.endsWith(".js")) return "application/javascript; charset=UTF-8";
        if (n.endsWith(".css")) return "text/css; charset=UTF-8";
        if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean noBody = code == 204 || code == 304 || ex.getRequestMethod().equals("HEAD");
        if (noBody) {
            if (code != 204 && code != 304) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/StubServer.java <dataDir> <port>");
            System.exit(2);
        }
        StubServer stub = new StubServer(Paths.get(args[0]));
        int port = stub.start(Integer.parseInt(args[1]));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println(port);
        System.out.flush();
    }
}
