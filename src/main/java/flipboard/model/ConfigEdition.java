package flipboard.model;

/** One edition of the content guide: its name and the language and locale it stands for. */
public class ConfigEdition {
    public String displayName;
    public String language;
    public String locale;
    public boolean currentEdition;
}
