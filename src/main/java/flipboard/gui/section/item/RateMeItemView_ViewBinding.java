/*
 * Binds a RateMeItemView: finds its buttons, message and follow-up text views in the inflated
 * source, and sends taps on the yes, no and support views to rateMe, noThanks and support on the
 * target. The three clickable views are kept in fields so that unbind can detach their listeners
 * after it nulls the target's fields. Unbind may run only once.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.FLTextView;

/** Fills RateMeItemView's view fields and sends its three buttons' clicks to their methods. */
public class RateMeItemView_ViewBinding implements Unbinder {
  private RateMeItemView target;
  private View yesView;
  private View noView;
  private View supportView;

  public RateMeItemView_ViewBinding(final RateMeItemView target, View source) {
    this.target = target;

    yesView = Utils.findRequiredView(source, R.id.rate_me_yes, "field 'yesButton' and method 'rateMe'");
    target.yesButton = yesView;
    // DebouncingOnClickListener ignores further debounced taps for a moment after one is handled,
    // so a quick double tap runs rateMe only once.
    yesView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rateMe();
      }
    });
    noView = Utils.findRequiredView(source, R.id.rate_me_no, "field 'noButton' and method 'noThanks'");
    target.noButton = noView;
    noView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.noThanks();
      }
    });
    target.messageView = Utils.findRequiredView(source, R.id.rate_me_message, "field 'messageView'");
    supportView = Utils.findRequiredView(source, R.id.rate_me_support, "field 'supportText' and method 'support'");
    // The support view is found once as a plain View for its listener and then cast to FLTextView
    // for the field. castView throws if the layout's view has another type.
    target.supportText = Utils.castView(supportView, R.id.rate_me_support, "field 'supportText'", FLTextView.class);
    supportView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.support();
      }
    });
    target.afterTopTextView = Utils.findRequiredViewAsType(source, R.id.rate_me_after_top, "field 'afterTopTextView'", TextView.class);
    target.afterBottomTextView = Utils.findRequiredViewAsType(source, R.id.rate_me_after_bottom, "field 'afterBottomTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    RateMeItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.yesButton = null;
    target.noButton = null;
    target.messageView = null;
    target.supportText = null;
    target.afterTopTextView = null;
    target.afterBottomTextView = null;

    // Each listener is cleared before its view is dropped. Otherwise a view that outlives the
    // binding would still call into the old target.
    yesView.setOnClickListener(null);
    yesView = null;
    noView.setOnClickListener(null);
    noView = null;
    supportView.setOnClickListener(null);
    supportView = null;
  }
}
