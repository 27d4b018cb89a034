/*
 * Stand-in: a small working replacement for the app's API server, which can't be had. It keeps
 * its state in memory (accounts, sessions and each area's own state) and serves feed items and
 * sections from a JSON data file whose path is a setting. Every reply is computed from the request
 * and that state. Each area registers its endpoints in its own *Endpoints class.
 */
package flipboard.server;

import com.google.gson.Gson;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    /** One endpoint: answers a request with an object that is sent back as JSON. */
    public interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    /** A request as an endpoint sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;
        /** The raw query of the URL, or null. */
        public String query;
        /** The signed-in user of the request's session, or null. */
        public Accounts.UserRecord user;

        Call(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    /** An answer other than 200, with its status. */
    public static class HttpError extends RuntimeException {
        public final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final Gson GSON = new Gson();

    public final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    public final Accounts accounts = new Accounts();
    /** The data file: sections with their items, and the files the app loads. */
    public final JsonObject data;
    private HttpServer server;

    public ApiServer(File dataFile) throws IOException {
        data = dataFile != null && dataFile.exists()
                ? GSON.fromJson(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8), JsonObject.class)
                : new JsonObject();
        accounts.register(this);
        SettingsEndpoints.register(this);
        FavoritesEndpoints.register(this); UsageEndpoints.register(this); FileEndpoints.register(this);
        BoardEndpoints.register(this);
        MenuEndpoints.register(this);
        AdEndpoints.register(this);
        FeedEndpoints.register(this);
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Starts listening on 127.0.0.1 at [port] (0 picks a free one). */
    public ApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        FeedEndpoints.of(this).stop();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String json;
        try {
            Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            exchange.getRequestHeaders().forEach((k, v) -> call.headers.put(k.toLowerCase(), v.get(0)));
            parseQuery(exchange.getRequestURI().getRawQuery(), call.params);
            call.body = readAll(exchange.getRequestBody());
            String contentType = call.headers.getOrDefault("content-type", "");
            if (contentType.startsWith("application/x-www-form-urlencoded") && call.headers.get("content-encoding") == null) {
                parseQuery(new String(call.body, StandardCharsets.UTF_8), call.params);
            }
            call.user = accounts.userForSession(call.param("session"));
            call.query = exchange.getRequestURI().getRawQuery();
            Endpoint endpoint = endpoints.get(call.path);
            if (endpoint == null) endpoint = endpoints.get(call.path.substring(0, call.path.lastIndexOf('/') + 1));
            if (endpoint == null) throw new HttpError(404, "no endpoint " + call.path);
            Object result = endpoint.handle(call);
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                exchange.getResponseHeaders().set("Content-Type", raw.contentType);
                exchange.getResponseHeaders().set("Cache-Control", "max-age=86400");
                exchange.sendResponseHeaders(200, raw.bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(raw.bytes);
                }
                return;
            }
            json = result instanceof String ? (String) result : GSON.toJson(result);
        } catch (HttpError e) {
            status = e.status;
            json = GSON.toJson(Map.of("success", false, "errormessage", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            status = 500;
            json = GSON.toJson(Map.of("success", false, "errormessage", String.valueOf(e)));
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Starts the server: args are the port (0 for a free one) and the data file. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataFile = new File(args.length > 1 ? args[1] : System.getProperty("flipboard.server.data", "stubs/data/content.json"));
        ApiServer server = new ApiServer(dataFile).start(port);
        System.out.println("API server replacement on " + server.baseUrl());
    }

    /** An answer that is sent as is, with its content type, instead of as JSON. */
    public static class Raw {
        public final String contentType;
        public final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }
}
