package flipboard.model;

import java.util.List;

/** The first-launch configuration: the sections a new account starts with. */
public class ConfigFirstLaunch {
    public List<FirstRunSection> TopicPickerDefaultSections;
}
