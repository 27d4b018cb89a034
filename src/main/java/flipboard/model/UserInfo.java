package flipboard.model;

/** The server's answer to a sign-in, a sign-up or a change of the user's details. */
public class UserInfo {
    public boolean success;
    public String errormessage;
    public String userid;
    public String session;
    public String name;
    public String username;
    public String email;
    public String image;
    /** True when the sign-in made a new account. */
    public boolean newUser;
}
