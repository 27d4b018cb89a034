package flipboard.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import flipboard.app.R;
import flipboard.gui.IconButton;
import flipboard.gui.PanningImageView;

/**
 * Wires the cover's views and clicks by resource id from the source view. Continue and sign-in are
 * both fields and click targets. The tap target only forwards clicks to onClickCover.
 */
public class FirstLaunchCoverActivity_ViewBinding implements Unbinder {
  private FirstLaunchCoverActivity target;

  private View continueView;

  private View signInView;

  private View tapTargetView;

  public FirstLaunchCoverActivity_ViewBinding(FirstLaunchCoverActivity target, View source) {
    this.target = target;

    View view;
    target.coverPanningImageView = butterknife.a.b_2.b(source, R.id.first_launch_cover_image, "field 'coverPanningImageView'", PanningImageView.class);
    view = butterknife.a.b_2.a(source, R.id.first_launch_cover_continue, "field 'continueButton' and method 'onClickContinue'");
    target.continueButton = butterknife.a.b_2.c(view, R.id.first_launch_cover_continue, "field 'continueButton'", IconButton.class);
    continueView = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.onClickContinue();
      }
    });
    view = butterknife.a.b_2.a(source, R.id.first_launch_cover_sign_in, "field 'signInTextView' and method 'onClickLogin'");
    target.signInTextView = butterknife.a.b_2.c(view, R.id.first_launch_cover_sign_in, "field 'signInTextView'", TextView.class);
    signInView = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.onClickLogin();
      }
    });
    view = butterknife.a.b_2.a(source, R.id.first_launch_cover_tap_target, "method 'onClickCover'");
    tapTargetView = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View clicked) {
        target.onClickCover();
      }
    });
    // Resolved to whole pixels once at bind time. onResume uses it as the button's bottom margin.
    target.itemSpaceOverflow = source.getContext().getResources().getDimensionPixelSize(R.dimen.item_space_overflow);
  }
}
