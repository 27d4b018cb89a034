package flipboard.gui.section;

/** A page view that wants to know when it becomes, or stops being, the page on screen. */
public interface CarouselPage {
    void setCarouselPageActive(boolean active);
}
