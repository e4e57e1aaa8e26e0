/*
 * Stand-in for the app's own HTTP server, which can't be had here (see README, "Stand-ins").
 * Plain JDK HTTP server on 127.0.0.1 with the wire format the app speaks (api/BaseApi.java):
 * form POSTs, GETs with a query, long polls, multipart uploads; every reply is HTTP 200 with a
 * JSON object holding "status" and "msg". State is kept in memory (Store); each area of the
 * API registers its endpoints from its own class.
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {

    /** One endpoint: answers a request with the JSON object to send. */
    public interface Endpoint {
        JsonElement handle(Request request) throws Exception;
    }

    /**
     * One web page that is not JSON (for example a payment service's page the app opens in a
     * web view): answers a request with the HTML to send.
     */
    public interface Page {
        String handle(Request request) throws Exception;
    }

    /** An app-level failure: answered as {"status":"error","msg":msg}. */
    public static class ApiError extends Exception {
        public ApiError(String msg) {
            super(msg);
        }
    }

    public final Store store;
    private final HttpServer mHttp;
    private final java.util.concurrent.ExecutorService mThreads = Executors.newCachedThreadPool();
    private final Map<String, Endpoint> mEndpoints = new ConcurrentHashMap<>();
    private final Map<String, Page> mPages = new ConcurrentHashMap<>();
    private final File mUploadDir;

    private StandInServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        mHttp.setExecutor(mThreads);
        mUploadDir = Files.createTempDirectory("standin-uploads").toFile();
        store = new Store(this);
        mHttp.createContext("/", this::serve);
        CommonApi.register(this);
        MemberApi.register(this);
        EventApi.register(this);
        ChatApi.register(this);
        TargetApi.register(this);
        NotificationApi.register(this);
        GiftApi.register(this);
        PurchaseApi.register(this);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.mHttp.start();
        return server;
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** The address the app is pointed at: endpoint paths are appended to it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Stops serving; the uploads go with the server. */
    public void stop() {
        mHttp.stop(0);
        mThreads.shutdownNow();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(mUploadDir.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void on(String path, Endpoint endpoint) {
        mEndpoints.put(path, endpoint);
    }

    /** Serves an HTML page at path (text/html; charset=utf-8). */
    public void onPage(String path, Page page) {
        mPages.put(path, page);
    }

    /**
     * Saves uploaded bytes and gives back the URL this server serves them at. The file is named
     * by the query's p, as the app expects of an image address (it saves a picture under the text
     * after "p=").
     */
    public String saveUpload(byte[] data, String fileName) throws IOException {
        String name = System.nanoTime() + "_" + (fileName == null ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.write(new File(mUploadDir, name).toPath(), data);
        return baseUrl() + "uploads?p=" + name;
    }

    public static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        o.addProperty("msg", "success");
        return o;
    }

    public static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("msg", msg);
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("uploads/") || path.equals("uploads")) {
                String name = path.equals("uploads") ? new Request(this, ex).get("p", "") : path.substring("uploads/".length());
                File f = new File(mUploadDir, name.replace("/", ""));
                if (f.isFile()) {
                    send(ex, 200, Files.readAllBytes(f.toPath()), contentType(f.getName()));
                } else {
                    send(ex, 404, new byte[0], "text/plain");
                }
                return;
            }
            Page page = mPages.get(path);
            if (page != null) {
                send(ex, 200, page.handle(new Request(this, ex)).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                return;
            }
            Endpoint endpoint = mEndpoints.get(path);
            if (endpoint == null) {
                send(ex, 404, ("no endpoint " + path).getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            Request request = new Request(this, ex);
            JsonElement reply;
            try {
                reply = endpoint.handle(request);
            } catch (ApiError e) {
                reply = fail(e.getMessage());
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** One request: its parameters from the query and the form or multipart body. */
    public static class Request {
        public final StandInServer server;
        public final Map<String, String> params = new HashMap<>();
        public byte[] file;
        public String fileName;

        Request(StandInServer server, HttpExchange ex) throws IOException {
            this.server = server;
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        public String get(String key) {
            return params.get(key);
        }

        public String get(String key, String fallback) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? fallback : v;
        }

        public int getInt(String key, int fallback) {
            try {
                return Integer.parseInt(params.get(key).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /** The member the access_token belongs to; a token the server doesn't know is refused. */
        public Store.Member member() throws ApiError {
            Store.Member m = server.store.memberForToken(get("access_token"));
            if (m == null) {
                throw new ApiError("TOKEN_EXPIRED");
            }
            return m;
        }

        private void parseForm(String s) {
            if (s == null) {
                return;
            }
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (filename != null) {
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                    fileName = filename;
                } else if (name != null) {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Runs the server alone: StandInServer [port]. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }
}
