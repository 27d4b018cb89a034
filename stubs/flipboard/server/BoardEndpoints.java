/*
 * Stand-in (part of the API server replacement): boards with their topics and versions, the topic
 * catalogue and its search, follow recommendations, and items' comments in pages.
 * Boards, topics, recommendations and comments come from the data file ("boards", "topics",
 * "recommendations", "comments"); every change is kept in memory.
 */
package flipboard.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BoardEndpoints {

    static final int COMMENTS_PAGE_SIZE = 10;

    /** One board: the topic it was made from, its topics in order and its version. */
    static class BoardRecord {
        String boardId;
        String section;
        String rootTopic;
        final List<String> topics = new ArrayList<>();
        int version;
    }

    final Map<String, JsonObject> topics = new LinkedHashMap<>();
    final Map<String, BoardRecord> boards = new ConcurrentHashMap<>();
    final ApiServer server;

    BoardEndpoints(ApiServer server) {
        this.server = server;
        for (JsonElement e : array(server.data, "topics")) {
            JsonObject topic = e.getAsJsonObject();
            topics.put(topic.get("remoteid").getAsString(), topic);
        }
        for (JsonElement e : array(server.data, "boards")) {
            JsonObject o = e.getAsJsonObject();
            BoardRecord board = new BoardRecord();
            board.boardId = o.get("boardId").getAsString();
            board.section = o.get("section").getAsString();
            board.rootTopic = o.get("rootTopic").getAsString();
            for (JsonElement t : o.getAsJsonArray("topics")) board.topics.add(t.getAsString());
            board.version = o.has("version") ? o.get("version").getAsInt() : 1;
            boards.put(board.boardId, board);
        }
    }

    static void register(ApiServer server) {
        BoardEndpoints b = new BoardEndpoints(server);
        server.on("/v1/curator/boardsFor", b::boardsFor);
        server.on("/v1/curator/customizeBoard", b::customizeBoard);
        server.on("/v1/curator/updateBoard", b::updateBoard);
        server.on("/v1/social/sectionSearch", b::search);
        server.on("/v1/social/followRecommendations", b::recommendations);
        server.on("/v1/social/comments", b::comments);
    }

    static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    static String required(ApiServer.Call call, String name) {
        String value = call.param(name);
        if (value == null || value.isEmpty()) throw new ApiServer.HttpError(400, "missing " + name);
        return value;
    }

    static List<String> ids(String joined) {
        List<String> ids = new ArrayList<>();
        if (joined != null) for (String id : joined.split(",")) if (!id.isEmpty()) ids.add(id);
        return ids;
    }

    Map<String, Object> topic(String id, boolean preselect) {
        JsonObject t = topics.get(id);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("remoteid", id);
        info.put("title", t != null && t.has("title") ? t.get("title").getAsString() : id);
        info.put("feedType", "topic");
        if (preselect) info.put("preselect", true);
        return info;
    }

    Map<String, Object> board(BoardRecord board) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("boardId", board.boardId);
        result.put("version", board.version);
        result.put("rootTopic", topic(board.rootTopic, false));
        List<Object> subsections = new ArrayList<>();
        for (String id : board.topics) subsections.add(topic(id, false));
        result.put("subsections", subsections);
        return result;
    }

    static Map<String, Object> results(List<Object> results) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("results", results);
        return answer;
    }

    Object boardsFor(ApiServer.Call call) {
        List<String> sections = ids(required(call, "sections"));
        List<Object> results = new ArrayList<>();
        for (BoardRecord board : boards.values()) {
            if (sections.contains(board.section)) synchronized (board) { results.add(board(board)); }
        }
        return results(results);
    }

    /** The topics related to the root topic (those that name it as their root), suggested ones marked. */
    Object customizeBoard(ApiServer.Call call) {
        String root = required(call, "topic");
        List<Object> subsections = new ArrayList<>();
        for (JsonObject t : topics.values()) {
            if (t.has("root") && root.equals(t.get("root").getAsString())) {
                subsections.add(topic(t.get("remoteid").getAsString(), t.has("preselect") && t.get("preselect").getAsBoolean()));
            }
        }
        Map<String, Object> board = new LinkedHashMap<>();
        board.put("rootTopic", topic(root, false));
        board.put("subsections", subsections);
        return results(List.of(board));
    }

    /** Adds and removes topics; refused when the version sent is not the board's, or no topic would stay. */
    Object updateBoard(ApiServer.Call call) {
        BoardRecord board = boards.get(required(call, "boardId"));
        if (board == null) throw new ApiServer.HttpError(404, "no such board");
        int version = Integer.parseInt(required(call, "version"));
        synchronized (board) {
            if (version != board.version) throw new ApiServer.HttpError(409, "board version " + board.version + ", not " + version);
            List<String> next = new ArrayList<>(board.topics);
            next.removeAll(ids(call.param("remove")));
            for (String id : ids(call.param("add"))) {
                if (!topics.containsKey(id)) throw new ApiServer.HttpError(400, "no topic " + id);
                if (!next.contains(id)) next.add(id);
            }
            if (next.isEmpty()) throw new ApiServer.HttpError(400, "a board keeps at least one topic");
            board.topics.clear();
            board.topics.addAll(next);
            board.version++;
            return results(List.of(board(board)));
        }
    }

    /** Topics whose title holds the query, in one category for each topic's "category" (default "topic"). */
    Object search(ApiServer.Call call) {
        String query = required(call, "q").toLowerCase(Locale.ROOT);
        Map<String, List<Object>> byCategory = new LinkedHashMap<>();
        for (JsonObject t : topics.values()) {
            String title = t.has("title") ? t.get("title").getAsString() : "";
            if (title.toLowerCase(Locale.ROOT).contains(query)) {
                String category = t.has("category") ? t.get("category").getAsString() : "topic";
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("remoteid", t.get("remoteid").getAsString());
                item.put("title", title);
                byCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(item);
            }
        }
        List<Object> categories = new ArrayList<>();
        byCategory.forEach((category, items) -> categories.add(Map.of("category", category, "searchResultItems", items)));
        return Map.of("success", true, "searchResultCategories", categories);
    }

    /** The recommendations from the data file, without the profiles the user already follows. */
    Object recommendations(ApiServer.Call call) {
        Set<String> followed = call.user == null ? Set.of() : FeedEndpoints.of(server).following(call.user.uid);
        JsonObject all = server.data.has("recommendations") ? server.data.getAsJsonObject("recommendations") : new JsonObject();
        Map<String, Object> recommendations = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                if (!followed.contains(r.getAsJsonObject().get("remoteid").getAsString())) list.add(r);
            }
            recommendations.put(e.getKey(), list);
        }
        return Map.of("success", true, "recommendations", recommendations);
    }

    ApiServer.Call signedIn(ApiServer.Call call) {
        if (call.user == null) throw new ApiServer.HttpError(401, "not signed in");
        return call;
    }

    /** A page of an item's comments; the page key is the index of the page's first comment. */
    Object comments(ApiServer.Call call) {
        String itemId = required(call, "oid");
        JsonObject all = server.data.has("comments") ? server.data.getAsJsonObject("comments") : new JsonObject();
        JsonArray comments = all.has(itemId) ? all.getAsJsonArray(itemId) : new JsonArray();
        int start = call.param("pageKey") == null ? 0 : Integer.parseInt(call.param("pageKey"));
        int end = Math.min(comments.size(), start + COMMENTS_PAGE_SIZE);
        List<Object> page = new ArrayList<>();
        for (int i = start; i < end; i++) page.add(comments.get(i));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", itemId);
        item.put("commentCount", comments.size());
        item.put("commentary", page);
        if (end < comments.size()) item.put("pageKey", String.valueOf(end));
        return Map.of("success", true, "items", List.of(item));
    }
}
