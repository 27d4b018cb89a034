/*
 * Stand-in (part of the API server replacement): accounts with their passwords, usernames and
 * sessions, kept in memory.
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
    }

    public final Map<String, UserRecord> byUid = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private int nextUid = 1000;

    void register(ApiServer server) {
    }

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
}
