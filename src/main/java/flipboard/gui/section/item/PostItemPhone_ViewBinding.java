/*
 * ButterKnife binding for PostItemPhone. The constructor looks up each required child by id, casts
 * it onto the target's fields, and then reads three dimensions into plain int fields. unbind
 * clears the view fields and drops the target. The required-view lookups throw when an id is
 * missing, so the inflated layout must contain every view listed here.
 */
package flipboard.gui.section.item;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLFlippableVideoView;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;

public class PostItemPhone_ViewBinding implements Unbinder {
  private PostItemPhone target;

  public PostItemPhone_ViewBinding(PostItemPhone target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", FLStaticTextView.class);
    target.excerpt = Utils.findRequiredViewAsType(source, R.id.excerpt, "field 'excerpt'", FLStaticTextView.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", FLMediaViewGroup.class);
    target.imageAttribution = Utils.findRequiredViewAsType(source, R.id.post_image_attribution, "field 'imageAttribution'", FLStaticTextView.class);
    target.gradient = Utils.findRequiredView(source, R.id.gradient, "field 'gradient'");
    target.topicTagView = Utils.findRequiredViewAsType(source, R.id.item_post_topic_tag, "field 'topicTagView'", TopicTagView.class);
    target.videoIcon = Utils.findRequiredViewAsType(source, R.id.post_item_video_indicator, "field 'videoIcon'", ImageView.class);
    target.video = Utils.findRequiredViewAsType(source, R.id.post_item_video, "field 'video'", FLFlippableVideoView.class);

    // The dimension fields are set once here and unbind leaves them alone, since they hold no view
    // references.
    Resources res = source.getContext().getResources();
    target.space = res.getDimensionPixelSize(R.dimen.item_space_mini);
    target.topicTagPaddingBottom = res.getDimensionPixelSize(R.dimen.item_space);
    target.actionBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);
  }

  @Override
  public void unbind() {
    PostItemPhone target = this.target;
    // A second unbind is treated as an error instead of being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.excerpt = null;
    target.image = null;
    target.imageAttribution = null;
    target.gradient = null;
    target.topicTagView = null;
    target.videoIcon = null;
    target.video = null;
  }
}
