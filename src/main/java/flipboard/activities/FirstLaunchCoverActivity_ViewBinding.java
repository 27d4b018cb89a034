/*
 * Binds FirstLaunchCoverActivity's views and click handlers. It looks up the image, continue
 * button and sign-in link from the source view and stores them in the activity's fields. It
 * attaches debounced listeners that call onClickContinue, onClickLogin and onClickCover, and
 * resolves item_space_overflow into pixels. The three clicked views are kept so unbind can detach
 * their listeners, and unbind also nulls the activity's view fields.
 */
package flipboard.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;
import flipboard.gui.IconButton;
import flipboard.gui.PanningImageView;

public class FirstLaunchCoverActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; unbind uses it to detect a second call.
   */
  private FirstLaunchCoverActivity target;

  private View continueView;

  private View signInView;

  private View tapTargetView;

  public FirstLaunchCoverActivity_ViewBinding(final FirstLaunchCoverActivity target, View source) {
    this.target = target;

    View view;
    target.coverPanningImageView = Utils.findRequiredViewAsType(source, R.id.first_launch_cover_image, "field 'coverPanningImageView'", PanningImageView.class);
    view = Utils.findRequiredView(source, R.id.first_launch_cover_continue, "field 'continueButton' and method 'onClickContinue'");
    target.continueButton = Utils.castView(view, R.id.first_launch_cover_continue, "field 'continueButton'", IconButton.class);
    continueView = view;
    // Debounced listener: clicks that arrive in quick succession trigger the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickContinue();
      }
    });
    view = Utils.findRequiredView(source, R.id.first_launch_cover_sign_in, "field 'signInTextView' and method 'onClickLogin'");
    target.signInTextView = Utils.castView(view, R.id.first_launch_cover_sign_in, "field 'signInTextView'", TextView.class);
    signInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickLogin();
      }
    });
    // This view is only clicked, so it is looked up but never cast or stored on the activity.
    view = Utils.findRequiredView(source, R.id.first_launch_cover_tap_target, "method 'onClickCover'");
    tapTargetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickCover();
      }
    });
    // getDimensionPixelSize converts the dimension to whole pixels.
    target.itemSpaceOverflow = source.getContext().getResources().getDimensionPixelSize(R.dimen.item_space_overflow);
  }

  @Override
  public void unbind() {
    FirstLaunchCoverActivity target = this.target;
    // A second call to unbind fails here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coverPanningImageView = null;
    target.continueButton = null;
    target.signInTextView = null;

    continueView.setOnClickListener(null);
    continueView = null;
    signInView.setOnClickListener(null);
    signInView = null;
    tapTargetView.setOnClickListener(null);
    tapTargetView = null;
  }
}
