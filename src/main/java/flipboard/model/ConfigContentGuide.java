package flipboard.model;

import java.util.List;

/** The content guide (contentGuide.json): the editions the user can choose from. */
public class ConfigContentGuide {
    public List<ConfigEdition> editions;
}
