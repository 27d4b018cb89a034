package flipboard.model;

/** One logged request (placeholder in the settings branch: the fields the request log shows). */
public class RequestLogEntry {
    public String url;
    public String httpMethod;
    public int statusCode;
}
