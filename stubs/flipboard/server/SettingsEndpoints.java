/*
 * Stand-in (part of the API server replacement): the settings' endpoints. Signs a session out,
 * keeps each user's push notification settings and gives them back, and serves the content guide
 * (the data file's "contentGuide" object, else stubs/data/contentGuide.json).
 */
package flipboard.server;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsEndpoints {

    /** Push settings by user id. */
    public static final Map<String, Map<String, Boolean>> pushSettings = new ConcurrentHashMap<>();

    static void register(ApiServer server) {
        pushSettings.clear(); // a new server holds none, whatever an earlier one in this process kept
        server.on("/v1/flipboard/logout", call -> {
            server.accounts.closeSession(call.param("session"));
            return Map.of("success", true);
        });
        server.on("/v1/users/updateNotificationSettings", call -> {
            if (call.user == null) throw new ApiServer.HttpError(401, "not signed in");
            Map<String, Boolean> settings = ApiServer.GSON.fromJson(call.param("settings"), new TypeToken<LinkedHashMap<String, Boolean>>() { }.getType());
            if (settings == null) throw new ApiServer.HttpError(400, "no settings");
            pushSettings.computeIfAbsent(call.user.uid, uid -> new ConcurrentHashMap<>()).putAll(settings);
            return Map.of("success", true, "settings", pushSettings.get(call.user.uid));
        });
        server.on("/v1/users/notificationSettings", call -> {
            if (call.user == null) throw new ApiServer.HttpError(401, "not signed in");
            return Map.of("success", true, "settings", pushSettings.getOrDefault(call.user.uid, Map.of()));
        });
        server.on("/v1/static/contentGuide.json", call -> {
            if (server.data.has("contentGuide")) return server.data.get("contentGuide");
            File file = new File("stubs/data/contentGuide.json");
            if (!file.exists()) throw new ApiServer.HttpError(404, "no content guide");
            return ApiServer.GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        });
    }
}
