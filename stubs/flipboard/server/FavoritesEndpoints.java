/*
 * Stand-in (part of the API server replacement): each user's favourite sections, kept in memory,
 * with a version that each change raises and a maximum count.
 */
package flipboard.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FavoritesEndpoints {

    /** The most favourites a user can have. */
    public static volatile int maxFavorites = 20;

    private static class Favorites {
        final List<Map<String, Object>> sections = new ArrayList<>();
        int version = 1;
    }

    private final Map<String, Favorites> byUid = new LinkedHashMap<>();

    static void register(ApiServer server) {
        FavoritesEndpoints state = new FavoritesEndpoints();
        server.on("/v1/favorites/list", call -> state.answer(state.of(call), true));
        server.on("/v1/favorites/add", call -> state.add(call));
        server.on("/v1/favorites/remove", call -> state.remove(call));
        server.on("/v1/favorites/move", call -> state.move(call));
    }

    private Favorites of(ApiServer.Call call) {
        if (call.user == null) throw new ApiServer.HttpError(401, "not signed in");
        synchronized (byUid) {
            return byUid.computeIfAbsent(call.user.uid, uid -> new Favorites());
        }
    }

    private Map<String, Object> answer(Favorites favorites, boolean success) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        answer.put("results", new ArrayList<>(favorites.sections));
        answer.put("version", favorites.version);
        return answer;
    }

    private int indexOf(Favorites favorites, String remoteid) {
        for (int i = 0; i < favorites.sections.size(); i++) {
            if (remoteid.equals(favorites.sections.get(i).get("remoteid"))) return i;
        }
        return -1;
    }

    private Object add(ApiServer.Call call) {
        Favorites favorites = of(call);
        synchronized (favorites) {
            String remoteid = call.param("sectionid");
            Map<String, Object> answer = new LinkedHashMap<>();
            boolean full = favorites.sections.size() >= maxFavorites;
            boolean ok = remoteid != null && !remoteid.isEmpty() && !full && indexOf(favorites, remoteid) < 0;
            if (ok) {
                Map<String, Object> section = new LinkedHashMap<>();
                section.put("remoteid", remoteid);
                section.put("title", call.param("title"));
                section.put("imageUrl", call.param("imageURL"));
                favorites.sections.add(section);
                favorites.version++;
            }
            answer.put("success", ok);
            answer.put("maxReached", full);
            answer.put("favorites", answer(favorites, ok));
            return answer;
        }
    }

    private Object remove(ApiServer.Call call) {
        Favorites favorites = of(call);
        synchronized (favorites) {
            boolean removed = false;
            for (String id : String.valueOf(call.param("sectionids")).split(",")) {
                int index = indexOf(favorites, id);
                if (index >= 0) {
                    favorites.sections.remove(index);
                    removed = true;
                }
            }
            if (removed) favorites.version++;
            return answer(favorites, removed);
        }
    }

    private Object move(ApiServer.Call call) {
        Favorites favorites = of(call);
        synchronized (favorites) {
            int from = Integer.parseInt(call.param("from"));
            int to = Integer.parseInt(call.param("to"));
            int size = favorites.sections.size();
            if (from < 0 || from >= size || to < 0 || to >= size) throw new ApiServer.HttpError(400, "no position " + from + " or " + to);
            favorites.sections.add(to, favorites.sections.remove(from));
            favorites.version++;
            return answer(favorites, true);
        }
    }
}
