package flipboard.model;

import java.util.List;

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
    /** The ids of the services the user has signed in to besides the app's own. */
    public List<String> services;
}
