/*
 * Stand-in (part of the API server replacement): records the ad tracking URLs the app sends. Every
 * request under /ads/track/ (click values, click-tracking URLs, metric values) is kept with its
 * query, in order.
 */
package flipboard.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdEndpoints {
    private static final Map<ApiServer, AdEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    /** The tracking requests received: path, then "?query" when there was one. */
    public final List<String> tracked = Collections.synchronizedList(new ArrayList<>());

    public static AdEndpoints of(ApiServer server) {
        return BY_SERVER.get(server);
    }

    static void register(ApiServer server) {
        AdEndpoints state = new AdEndpoints();
        BY_SERVER.put(server, state);
        server.on("/ads/track/", call -> {
            String query = call.query == null ? "" : "?" + call.query;
            state.tracked.add(call.path + query);
            return Map.of("success", true, "tracked", state.tracked.size());
        });
    }
}
