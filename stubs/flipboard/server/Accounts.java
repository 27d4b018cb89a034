/*
 * Stand-in (part of the API server replacement): accounts with their passwords, usernames and
 * sessions, kept in memory, and the account help page.
 */
package flipboard.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

    /** One account on the server. */
    public static class UserRecord {
        public String uid;
        public String email;
        public String password;
        public String username;
        public String name;
        public String image;
        /** The services the user has signed in to besides this one (a read-later service ...). */
        public final java.util.Set<String> services = new java.util.LinkedHashSet<>();
    }

    public final Map<String, UserRecord> byUid = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private int nextUid = 1000;

    void register(ApiServer server) {
        server.on("/v1/flipboard/checkEmail", this::checkEmail);
        server.on("/v1/flipboard/checkUsername", this::checkUsername);
        server.on("/v1/flipboard/createAccount", this::createAccount);
        server.on("/v1/flipboard/login", this::login);
        server.on("/v1/flipboard/loginWithToken", this::loginWithToken);
        server.on("/v1/flipboard/updateUserDetails", this::updateUserDetails);
        server.on("/v1/flipboard/lengthenURL", call -> lengthenUrl(server, call));
        server.on("/v1/flipboard/webLogin", this::issueWebLoginToken);
        server.on("/v1/flipboard/authorizeToken", this::authorizeToken);
        server.on("/help/account", call -> new ApiServer.Raw("text/html; charset=utf-8", HELP_PAGE.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    static final String HELP_PAGE = "<html><body><h1>Account help</h1>"
            + "<p>Sign in with the email address or username and the password of your account.</p>"
            + "<p>A new account needs an email address and a password of at least six characters.</p></body></html>";

    public synchronized UserRecord create(String email, String password, String name) {
        UserRecord user = new UserRecord();
        user.uid = String.valueOf(nextUid++);
        user.email = email;
        user.password = password;
        user.name = name;
        byUid.put(user.uid, user);
        return user;
    }

    public UserRecord byEmail(String email) {
        for (UserRecord user : byUid.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    public UserRecord byUsername(String username) {
        for (UserRecord user : byUid.values()) {
            if (user.username != null && user.username.equalsIgnoreCase(username)) return user;
        }
        return null;
    }

    /** Opens a session for [user] and gives its token. */
    public String openSession(UserRecord user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.uid);
        return token;
    }

    public void closeSession(String token) {
        if (token != null) sessions.remove(token);
    }

    public UserRecord userForSession(String token) {
        String uid = token == null ? null : sessions.get(token);
        return uid == null ? null : byUid.get(uid);
    }

    // Endpoints of the sign-up / sign-in and web-login jobs. Each answers a map sent as JSON.

    /** Answered by checkEmail when the address already has an account. */
    public static final int ERRORCODE_ACCOUNT_ALREADY_EXISTS = 1;
    static final java.util.regex.Pattern EMAIL = java.util.regex.Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final java.util.regex.Pattern USERNAME = java.util.regex.Pattern.compile("[a-zA-Z0-9_]{1,15}");

    /** Service accounts ("service:token subject") with the uid they sign in to. */
    public final Map<String, String> serviceUsers = new ConcurrentHashMap<>();
    /** Web-login tokens: issued ones map to "", authorised ones to the authorising uid. */
    public final Map<String, String> webLoginTokens = new ConcurrentHashMap<>();

    private static Map<String, Object> result(boolean success) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("success", success);
        return map;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> map = result(false);
        map.put("errormessage", message);
        return map;
    }

    private Map<String, Object> userInfo(UserRecord user, boolean newUser) {
        Map<String, Object> map = result(true);
        map.put("userid", user.uid);
        map.put("session", openSession(user));
        map.put("name", user.name);
        map.put("username", user.username);
        map.put("email", user.email);
        map.put("image", user.image);
        map.put("newUser", newUser);
        map.put("services", user.services);
        return map;
    }

    Object checkEmail(ApiServer.Call call) {
        String email = String.valueOf(call.param("email")).trim();
        Map<String, Object> map = result(true);
        boolean exists = byEmail(email) != null;
        map.put("valid", EMAIL.matcher(email).matches() && !exists);
        map.put("errorcode", exists ? ERRORCODE_ACCOUNT_ALREADY_EXISTS : 0);
        return map;
    }

    Object checkUsername(ApiServer.Call call) {
        String username = String.valueOf(call.param("username"));
        Map<String, Object> map = result(true);
        map.put("username", username);
        map.put("available", USERNAME.matcher(username).matches() && byUsername(username) == null);
        return map;
    }

    synchronized Object createAccount(ApiServer.Call call) {
        String email = String.valueOf(call.param("email")).trim();
        String password = call.param("password");
        if (!EMAIL.matcher(email).matches()) return failure("Please enter a valid email address");
        if (byEmail(email) != null) return failure("An account with this email address already exists");
        if (password == null || password.length() < 6) return failure("Passwords need at least 6 characters");
        return userInfo(create(email, password, null), true);
    }

    Object login(ApiServer.Call call) {
        String name = String.valueOf(call.param("username")).trim();
        UserRecord user = name.contains("@") ? byEmail(name) : byUsername(name);
        if (user == null) return failure("No account was found for " + name);
        if (user.password == null || !user.password.equals(call.param("password"))) return failure("The password is not correct");
        return userInfo(user, false);
    }

    synchronized Object loginWithToken(ApiServer.Call call) {
        String service = call.param("service");
        String token = call.param("access_token");
        if (service == null || token == null || token.isEmpty()) return failure("No token was given");
        String key = service + ":" + token;
        // A signed-in user's token adds the service to that user.
        if (call.user != null) {
            serviceUsers.put(key, call.user.uid);
            call.user.services.add(service);
            return userInfo(call.user, false);
        }
        UserRecord user = serviceUsers.containsKey(key) ? byUid.get(serviceUsers.get(key)) : null;
        if (user != null) return userInfo(user, false);
        // A token the server has not seen names a new account of that service.
        int dot = token.indexOf('.');
        user = create(null, null, dot < 0 ? token : token.substring(dot + 1));
        serviceUsers.put(key, user.uid);
        return userInfo(user, true);
    }

    synchronized Object updateUserDetails(ApiServer.Call call) {
        if (call.user == null) throw new ApiServer.HttpError(401, "not signed in");
        String username = call.param("username");
        if (username != null && !username.isEmpty()) {
            UserRecord other = byUsername(username);
            if (!USERNAME.matcher(username).matches() || (other != null && other != call.user)) {
                return failure("The username " + username + " is taken");
            }
            call.user.username = username;
        }
        if (call.param("name") != null) call.user.name = call.param("name");
        if (call.param("image") != null) call.user.image = call.param("image");
        Map<String, Object> map = result(true);
        map.put("userid", call.user.uid);
        map.put("name", call.user.name);
        map.put("username", call.user.username);
        map.put("image", call.user.image);
        return map;
    }

    /** A short link of the data file's "shortLinks" (code to URL) gives its URL; others come back as sent. */
    Object lengthenUrl(ApiServer server, ApiServer.Call call) {
        String url = call.param("url");
        if (url == null) throw new ApiServer.HttpError(400, "no url");
        String code = url.substring(url.lastIndexOf('/') + 1);
        com.google.gson.JsonObject links = server.data.getAsJsonObject("shortLinks");
        Map<String, Object> map = result(true);
        map.put("result", links != null && links.has(code) ? links.get(code).getAsString() : url);
        return map;
    }

    /** What a browser asking to sign in calls: a pending token to show as a link or QR code. */
    Object issueWebLoginToken(ApiServer.Call call) {
        String token = UUID.randomUUID().toString().replace("-", "");
        webLoginTokens.put(token, "");
        Map<String, Object> map = result(true);
        map.put("token", token);
        map.put("url", "flipboard://authorize?token=" + token);
        return map;
    }

    Object authorizeToken(ApiServer.Call call) {
        if (call.user == null) return failure("Sign in to authorize a web login");
        String token = call.param("token");
        // Only an issued token that no one has authorised yet is accepted.
        if (token == null || !webLoginTokens.replace(token, "", call.user.uid)) return failure("Unknown token");
        return result(true);
    }
}
