package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The state the server keeps for the user, such as the authors and sites the user muted. */
public class UserState {
    public State state = new State();

    public static class State {
        /** Null until the server sent the user's state. */
        public Data data;
    }

    public static class Data {
        public List<String> mutedAuthors;
        public List<String> mutedSourceDomains = new ArrayList<>();
    }
}
