/*
 * Stand-in (part of the API server replacement): the usage endpoint. It inflates each uploaded
 * batch ("data=" and the URL-encoded JSON list of events, deflated) and keeps it in memory.
 */
package flipboard.server;

import com.google.gson.JsonArray;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;

public class UsageEndpoints {

    private static final Map<ApiServer, List<JsonArray>> BATCHES = new WeakHashMap<>();

    /** The batches [server] has received, oldest first. */
    public static List<JsonArray> batches(ApiServer server) {
        synchronized (BATCHES) {
            return BATCHES.computeIfAbsent(server, s -> new CopyOnWriteArrayList<>());
        }
    }

    static void register(ApiServer server) {
        List<JsonArray> batches = batches(server);
        server.on("/v1/usage", call -> {
            byte[] body = call.body;
            if ("deflate".equalsIgnoreCase(call.headers.get("content-encoding"))) {
                body = ApiServer.readAll(new InflaterInputStream(new ByteArrayInputStream(body)));
            }
            String form = new String(body, StandardCharsets.UTF_8);
            if (!form.startsWith("data=")) throw new ApiServer.HttpError(400, "no data");
            JsonArray events = ApiServer.GSON.fromJson(URLDecoder.decode(form.substring(5), StandardCharsets.UTF_8), JsonArray.class);
            batches.add(events);
            return Map.of("success", true, "count", events.size());
        });
    }
}
