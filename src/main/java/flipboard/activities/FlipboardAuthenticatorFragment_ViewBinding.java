package flipboard.activities;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import flipboard.app.R;

/**
 * Wires the scan button's click to onClickScanQrCode.
 */
public class FlipboardAuthenticatorFragment_ViewBinding implements Unbinder {
  private FlipboardAuthenticatorFragment target;

  private View scanView;

  public FlipboardAuthenticatorFragment_ViewBinding(final FlipboardAuthenticatorFragment target, View source) {
    this.target = target;

    View view = Utils.findRequiredView(source, R.id.flipboard_authenticator_scan_button, "method 'onClickScanQrCode'");
    scanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickScanQrCode();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    scanView.setOnClickListener(null);
    scanView = null;
  }
}
