package flipboard.model;

/** A page layout for a section (placeholder in the settings branch: only its name). */
public class SectionPageTemplate {
    public String name;

    public String getName() {
        return name;
    }
}
