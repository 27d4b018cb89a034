/*
 * Stand-in (part of the API server replacement): the item menu's endpoints (likes, negative
 * preferences, flags, muted domains, read-later saves, the user's magazines and their items and
 * covers) with their state in memory, and the item images it serves by URL: /images/<name>.png is
 * a small solid PNG whose colour comes from the name (w and h parameters give its size).
 */
package flipboard.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

public class MenuEndpoints {
    private static final Map<ApiServer, MenuEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

    /** Who liked each item (by social id). */
    public final Map<String, Set<String>> likes = new LinkedHashMap<>();
    /** Each negative preference as it was sent, with the user's uid. */
    public final List<Map<String, String>> negativePreferences = new ArrayList<>();
    public final List<Map<String, String>> flags = new ArrayList<>();
    /** Muted domains by user uid. */
    public final Map<String, Set<String>> mutedDomains = new LinkedHashMap<>();
    public final List<Map<String, String>> readLater = new ArrayList<>();
    /** The items of each magazine (by remote id), in order; the cover item by magazine. */
    public final Map<String, List<String>> magazineItems = new LinkedHashMap<>();
    public final Map<String, String> covers = new LinkedHashMap<>();

    public static MenuEndpoints of(ApiServer server) {
        return BY_SERVER.get(server);
    }

    static void register(ApiServer server) {
        MenuEndpoints state = new MenuEndpoints();
        BY_SERVER.put(server, state);
        server.on("/v1/social/like", call -> state.like(call, true));
        server.on("/v1/social/unlike", call -> state.like(call, false));
        server.on("/v1/social/negativePreferences", call -> state.record(state.negativePreferences, call, "type", "id", "section", "timestamp", "undo"));
        server.on("/v1/social/flagItem", call -> state.record(state.flags, call, "oid", "section", "url", "type"));
        server.on("/v1/social/readLater", call -> state.record(state.readLater, call, "service", "url"));
        server.on("/v1/social/mute", call -> {
            String domain = required(call, "domain");
            synchronized (state) {
                state.mutedDomains.computeIfAbsent(signedIn(call).uid, k -> new LinkedHashSet<>()).add(domain);
            }
            return Map.of("success", true, "domain", domain);
        });
        server.on("/v1/curator/magazines", call -> Map.of("success", true, "magazines", state.magazinesOf(server, signedIn(call))));
        server.on("/v1/curator/addItem", call -> state.curate(server, call, "add"));
        server.on("/v1/curator/removeItem", call -> state.curate(server, call, "remove"));
        server.on("/v1/curator/promoteToCover", call -> state.curate(server, call, "cover"));
        server.on("/images/", call -> image(call));
    }

    private synchronized Object like(ApiServer.Call call, boolean like) {
        Accounts.UserRecord user = signedIn(call);
        String oid = required(call, "oid");
        Set<String> users = likes.computeIfAbsent(oid, k -> new LinkedHashSet<>());
        if (like) users.add(user.uid); else users.remove(user.uid);
        return Map.of("success", true, "liked", like, "likes", users.size());
    }

    private synchronized Object record(List<Map<String, String>> into, ApiServer.Call call, String... names) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("uid", signedIn(call).uid);
        for (String name : names) entry.put(name, call.param(name));
        into.add(entry);
        return Map.of("success", true);
    }

    /** The data file's sections that the user owns as magazines. */
    private List<JsonObject> magazinesOf(ApiServer server, Accounts.UserRecord user) {
        List<JsonObject> result = new ArrayList<>();
        JsonObject sections = server.data.has("sections") ? server.data.getAsJsonObject("sections") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : sections.entrySet()) {
            JsonObject section = entry.getValue().getAsJsonObject();
            if (user.username != null && section.has("authorUsername") && user.username.equals(section.get("authorUsername").getAsString())) {
                JsonObject magazine = new JsonObject();
                magazine.addProperty("remoteid", section.has("remoteid") ? section.get("remoteid").getAsString() : entry.getKey());
                if (section.has("title")) magazine.add("title", section.get("title"));
                magazine.addProperty("authorUsername", user.username);
                result.add(magazine);
            }
        }
        return result;
    }

    private synchronized Object curate(ApiServer server, ApiServer.Call call, String action) {
        Accounts.UserRecord user = signedIn(call);
        String magazine = required(call, "magazine");
        boolean owned = false;
        for (JsonObject owns : magazinesOf(server, user)) owned |= magazine.equals(owns.get("remoteid").getAsString());
        if (!owned) throw new ApiServer.HttpError(403, "not your magazine: " + magazine);
        String oid = call.param("oid") != null ? call.param("oid") : required(call, "url");
        List<String> items = magazineItems.computeIfAbsent(magazine, k -> ids(server, k));
        switch (action) {
            case "add":
                if (!items.contains(oid)) items.add(oid);
                break;
            case "remove":
                if (!items.remove(oid)) throw new ApiServer.HttpError(404, "no item " + oid + " in " + magazine);
                if (oid.equals(covers.get(magazine))) covers.remove(magazine);
                break;
            default:
                covers.put(magazine, oid);
        }
        return Map.of("success", true, "magazine", magazine, "items", items.size());
    }

    /** The ids of [magazine]'s items in the data file, in order: its list before any change. */
    private static List<String> ids(ApiServer server, String magazine) {
        List<String> ids = new ArrayList<>();
        JsonObject sections = server.data.has("sections") ? server.data.getAsJsonObject("sections") : new JsonObject();
        JsonObject section = sections.has(magazine) ? sections.getAsJsonObject(magazine) : new JsonObject();
        if (section.has("items")) for (JsonElement item : section.getAsJsonArray("items")) ids.add(id(item));
        return ids;
    }

    private static String id(JsonElement item) {
        return item.getAsJsonObject().has("id") ? item.getAsJsonObject().get("id").getAsString() : null;
    }

    /** [items] of the data file less those removed from [magazine] during the run. */
    synchronized JsonArray shown(String magazine, JsonArray items) {
        List<String> kept = magazineItems.get(magazine);
        if (kept == null) return items;
        JsonArray shown = new JsonArray();
        for (JsonElement item : items) if (kept.contains(id(item))) shown.add(item);
        return shown;
    }

    private static Object image(ApiServer.Call call) throws Exception {
        String name = call.path.substring("/images/".length());
        int width = call.param("w") != null ? Integer.parseInt(call.param("w")) : 64;
        int height = call.param("h") != null ? Integer.parseInt(call.param("h")) : 48;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.85f);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new ApiServer.Raw("image/png", out.toByteArray());
    }

    static Accounts.UserRecord signedIn(ApiServer.Call call) {
        if (call.user == null) throw new ApiServer.HttpError(401, "not signed in");
        return call.user;
    }

    static String required(ApiServer.Call call, String name) {
        String value = call.param(name);
        if (value == null || value.isEmpty()) throw new ApiServer.HttpError(400, "missing " + name);
        return value;
    }
}
