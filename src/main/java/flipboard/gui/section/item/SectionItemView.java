package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view that shows one item of a section. */
public interface SectionItemView {
    void bind(Section section, FeedItem item);

    FeedItem getItem();

    View getView();

    /** The view of the item's action at [index] (0: the action bar's action), or null. */
    View getActionView(int index);

    void setActionClickListener(int index, View.OnClickListener listener);

    /** Moves the content down by [topInset] pixels; false when the view does not take an inset. */
    boolean applyTopInset(int topInset);

    boolean isFullBleed();
}
