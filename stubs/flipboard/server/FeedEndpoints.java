/*
 * Stand-in (part of the API server replacement): sections' feeds from the data file, page by page,
 * and the sections each user follows. The data file's relative
 * URLs ("/img/WxH/rrggbb.png", "/article/...") are served by a small file server of its own, which
 * draws each placeholder image as a solid colour of the size its name gives.
 */
package flipboard.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedEndpoints {
    /** Items in one page of a feed. */
    public static final int PAGE_SIZE = 20;
    private static final Map<ApiServer, FeedEndpoints> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Pattern IMAGE = Pattern.compile("/img/(\\d+)x(\\d+)/([0-9a-fA-F]{6})\\.png");

    private final ApiServer server;
    /** The sections each user (by uid) follows. */
    public final Map<String, Set<String>> follows = new LinkedHashMap<>();
    /** Each user's favourite sections, in order, and the version of the list. */
    private HttpServer files;

    private FeedEndpoints(ApiServer server) {
        this.server = server;
    }

    public static FeedEndpoints of(ApiServer server) {
        return INSTANCES.get(server);
    }

    static void register(ApiServer server) {
        FeedEndpoints feeds = new FeedEndpoints(server);
        INSTANCES.put(server, feeds);
        server.on("/v1/users/updateFeed", feeds::feed);
        server.on("/v1/social/follow", call -> feeds.follow(call, true));
        server.on("/v1/social/unfollow", call -> feeds.follow(call, false));
    }

    private JsonObject section(String remoteid) {
        JsonObject sections = server.data.has("sections") ? server.data.getAsJsonObject("sections") : new JsonObject();
        JsonElement section = remoteid == null ? null : sections.get(remoteid);
        if (section == null) throw new ApiServer.HttpError(404, "no section " + remoteid);
        return section.getAsJsonObject();
    }

    /** A section's metadata: its data entry without its items, with its remote id. */
    private JsonObject meta(String remoteid) {
        JsonObject meta = section(remoteid).deepCopy();
        meta.remove("items");
        meta.addProperty("remoteid", remoteid);
        return absolute(meta).getAsJsonObject();
    }

    /** One page of a section's items, from the index in pageKey. */
    private Object feed(ApiServer.Call call) throws IOException {
        String remoteid = call.param("sections");
        JsonArray items = section(remoteid).has("items") ? section(remoteid).getAsJsonArray("items") : new JsonArray();
        items = MenuEndpoints.of(server).shown(remoteid, items);
        int start = 0;
        if (call.param("pageKey") != null) {
            try {
                start = Integer.parseInt(call.param("pageKey"));
            } catch (NumberFormatException e) {
                throw new ApiServer.HttpError(400, "bad pageKey " + call.param("pageKey"));
            }
        }
        int end = Math.min(items.size(), start + PAGE_SIZE);
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) page.add(absolute(items.get(i).deepCopy()));
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.add("items", page);
        result.addProperty("eof", end >= items.size());
        if (end < items.size()) result.addProperty("pageKey", String.valueOf(end));
        result.add("section", meta(remoteid));
        if (start == 0 && section(remoteid).has("ads")) result.add("ads", absolute(section(remoteid).get("ads").deepCopy()));
        if (start == 0 && section(remoteid).has("sidebarGroups")) result.add("sidebarGroups", absolute(section(remoteid).get("sidebarGroups").deepCopy()));
        return result;
    }

    /** The sections [uid] follows. */
    public Set<String> following(String uid) {
        synchronized (follows) {
            return new LinkedHashSet<>(follows.getOrDefault(uid, Collections.emptySet()));
        }
    }

    private Object follow(ApiServer.Call call, boolean follow) {
        if (call.user == null) throw new ApiServer.HttpError(401, "not signed in");
        String remoteid = call.param("section");
        Set<String> followed;
        synchronized (follows) {
            followed = follows.computeIfAbsent(call.user.uid, uid -> new LinkedHashSet<>());
            if (follow) followed.add(remoteid); else followed.remove(remoteid);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("following", follow);
        return result;
    }

    /**
     * [element] with each string that starts with "/" made a URL of the file server, but ad tracking
     * URLs ("/ads/track/...") a URL of the API server, whose ad endpoints record them.
     */
    private JsonElement absolute(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) entry.setValue(absolute(entry.getValue()));
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) array.set(i, absolute(array.get(i)));
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("/")) {
            String path = element.getAsString();
            return new com.google.gson.JsonPrimitive((path.startsWith("/ads/track/") ? server.baseUrl() : filesBaseUrl()) + path);
        }
        return element;
    }

    private synchronized String filesBaseUrl() {
        if (files == null) {
            try {
                files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            files.createContext("/", this::serveFile);
            files.start();
        }
        return "http://127.0.0.1:" + files.getAddress().getPort();
    }

    /** A placeholder image, drawn from its name, or a plain page for an article. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher image = IMAGE.matcher(path);
        byte[] body;
        String type;
        int status = 200;
        if (image.matches()) {
            int width = Math.min(2000, Integer.parseInt(image.group(1)));
            int height = Math.min(2000, Integer.parseInt(image.group(2)));
            BufferedImage picture = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = picture.createGraphics();
            graphics.setColor(new Color(Integer.parseInt(image.group(3), 16)));
            graphics.fillRect(0, 0, width, height);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            body = out.toByteArray();
            type = "image/png";
        } else if (path.startsWith("/article/")) {
            body = ("<html><body><h1>" + path.substring("/article/".length()) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            body = new byte[0];
            type = "text/plain";
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public void stop() {
        if (files != null) files.stop(0);
    }
}
