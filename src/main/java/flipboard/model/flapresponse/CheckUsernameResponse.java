package flipboard.model.flapresponse;

/** Whether a username is free. */
public class CheckUsernameResponse {
    public boolean success;
    public String username;
    public boolean available;
}
