/*
 * Stand-in (part of the API server replacement): serves the files the app loads (its config, the
 * ad block list, the content guide ...) from the "files" object of the data file, each under
 * /v1/static/<name>. A file is a text, or JSON that is sent as it is.
 */
package flipboard.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class FileEndpoints {

    static void register(ApiServer server) {
        JsonObject files = server.data.has("files") ? server.data.getAsJsonObject("files") : new JsonObject();
        for (Map.Entry<String, JsonElement> file : files.entrySet()) {
            JsonElement content = file.getValue();
            server.on("/v1/static/" + file.getKey(), call ->
                    content.isJsonPrimitive() ? content.getAsString() : ApiServer.GSON.toJson(content));
        }
    }
}
