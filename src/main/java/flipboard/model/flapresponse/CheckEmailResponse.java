package flipboard.model.flapresponse;

/** Whether an email address can make a new account. */
public class CheckEmailResponse {
    public static final int ERRORCODE_ACCOUNT_ALREADY_EXISTS = 1;

    public boolean success;
    public boolean valid;
    public int errorcode;
}
