/*
 * Finds the views of a SectionLinkItemView in the inflated source by id and stores each, cast to
 * its declared type, in the matching field. Unbind nulls those fields. Every lookup is required,
 * so a missing id or a view of the wrong type throws while the binding is built. No listeners are
 * attached, so there is nothing else to undo.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;

/** Fills SectionLinkItemView's view fields from the inflated source. */
public class SectionLinkItemView_ViewBinding implements Unbinder {
  private SectionLinkItemView target;

  public SectionLinkItemView_ViewBinding(SectionLinkItemView target, View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", FLMediaView.class);
    target.author = Utils.findRequiredViewAsType(source, R.id.author, "field 'author'", FLTextView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", FLTextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", FLTextView.class);
    target.followButton = Utils.findRequiredViewAsType(source, R.id.follow_button, "field 'followButton'", FollowButton.class);
    target.itemActionBar = Utils.findRequiredViewAsType(source, R.id.item_action_bar, "field 'itemActionBar'", ItemActionBar.class);
    target.contentContainer = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'contentContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    SectionLinkItemView target = this.target;
    // Once unbind has cleared target, a second call throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.author = null;
    target.name = null;
    target.description = null;
    target.followButton = null;
    target.itemActionBar = null;
    target.contentContainer = null;
  }
}
