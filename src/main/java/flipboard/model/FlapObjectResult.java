package flipboard.model;

/** A server answer that says whether the request succeeded, with an optional result. */
public class FlapObjectResult<T> {
    public boolean success;
    public String errormessage;
    public T result;
}
