/*
 * Looks up the four views of a PostItemViewNarrow in the inflated source by id and stores each,
 * cast to its field's type, in the target. Every lookup is required, so a layout that lacks one of
 * these ids, or holds a view of another type there, throws while the binding is built. Unbind
 * later nulls the fields.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionSmall;

/** Fills PostItemViewNarrow's view fields from the inflated source. */
public class PostItemViewNarrow_ViewBinding implements Unbinder {
  private PostItemViewNarrow target;

  public PostItemViewNarrow_ViewBinding(PostItemViewNarrow target, View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", FLMediaView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", FLTextView.class);
    target.smallAttribution = Utils.findRequiredViewAsType(source, R.id.small_attribution, "field 'smallAttribution'", AttributionSmall.class);
    target.videoIcon = Utils.findRequiredViewAsType(source, R.id.post_item_video_indicator, "field 'videoIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    PostItemViewNarrow target = this.target;
    // The first unbind sets target to null, so a second call throws instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.title = null;
    target.smallAttribution = null;
    target.videoIcon = null;
  }
}
