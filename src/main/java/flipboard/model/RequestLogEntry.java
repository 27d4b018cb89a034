package flipboard.model;

import java.util.Map;

import flipboard.service.FlapClient;

/** One request of the app's HTTP client, kept for bug reports: what was asked and what came back. */
public class RequestLogEntry {
    public String url;
    public long startTimeUTC;
    public String flJobId;
    public String httpMethod;
    @SuppressWarnings("rawtypes")
    public Map response;
    public int statusCode;
    public long responseSizeBytes;
    public boolean finished;

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }

    /** True for a request to the app's own API server. */
    public static boolean isFlipboardApiRequest(String url) {
        return url != null && url.startsWith(FlapClient.getClient().baseUrl());
    }
}
