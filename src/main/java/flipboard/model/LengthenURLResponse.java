package flipboard.model;

/** The full URL of a shortened one. */
public class LengthenURLResponse {
    public boolean success;
    public String result;
}
