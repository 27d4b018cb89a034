package flipboard.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.a.a.a.a_2$1;

import flipboard.app.R;
import flipboard.gui.dialog.DialogHelper;
import flipboard.io.NetworkManager;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlapClient;
import flipboard.toolbox.MapUtil;

import java.util.Collection;

/**
 * Fragment for scanning authenticator codes
 */
public class FlipboardAuthenticatorFragment extends BaseFragment {

    /**
     * URI passed in at creation. It is used once when the view is first created and then dropped.
     */
    private Uri tokenUri;

    /**
     * The URI is stored under "extra_token_uri", the same key a(Bundle) reads back.
     */
    public static FlipboardAuthenticatorFragment newInstance(Uri tokenUri) {
        FlipboardAuthenticatorFragment fragment = new FlipboardAuthenticatorFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_token_uri", tokenUri);
        fragment.f(bundle);
        return fragment;
    }

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        tokenUri = (Uri) p_3.get("extra_token_uri");
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flipboard_authenticator, container, false);
        ButterKnife.a(this, view);
        // After authorizing, both the field and p_3 are cleared, so recreating the view does not
        // send the token a second time.
        if (tokenUri != null) {
            FlipboardAuthenticatorFragment.authorizeFromUri(j(), tokenUri);
            tokenUri = null;
            p_3.clear();
        }

        return view;
    }

    /**
     * Scan formats are sent as one comma-separated extra, e.g. ["QR_CODE", "EAN_13"] becomes
     * "QR_CODE,EAN_13". A null format collection sends no SCAN_FORMATS extra.
     */
    @OnClick
    public void onClickScanQrCode() {
        com.google.a.a.a.a_2 integrator = new com.google.a.a.a.a_2(j());
        Collection<String> formats = com.google.a.a.a.a_2.e;
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory("android.intent.category.DEFAULT");
        if (formats != null) {
            // pass the accepted formats as a comma-separated list
            StringBuilder joinedFormats = new StringBuilder();
            for (String format : formats) {
                if (joinedFormats.length() > 0) {
                    joinedFormats.append(',');
                }
                joinedFormats.append(format);
            }
            intent.putExtra("SCAN_FORMATS", joinedFormats.toString());
        }
        String scannerPackage = integrator.a(intent);
        // When no scanner app handles the intent, a dialog is shown instead of starting a scan.
        if (scannerPackage == null) {
            // no app found that can handle the scan intent
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(integrator.h);
            dialogBuilder.setTitle(integrator.j);
            dialogBuilder.setMessage(integrator.k);
            dialogBuilder.setPositiveButton(integrator.l, new a_2$1(integrator));
            dialogBuilder.setNegativeButton(integrator.m, null);
            dialogBuilder.setCancelable(true);
            dialogBuilder.show();
        } else {
            intent.setPackage(scannerPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            integrator.b(intent);
            if (integrator.i == null) {
                // The scan result returns through a(int, int, Intent) below.
                integrator.h.startActivityForResult(intent, 49374);
            } else {
                integrator.i.startActivityForResult(intent, 49374);
            }
        }
    }

    @Override
    public final void a(int requestCode, int resultCode, Intent intent) {
        super.a(requestCode, resultCode, intent);
        com.google.a.a.a.b_2 result = com.google.a.a.a.a_2.a(requestCode, resultCode, intent);
        if (result != null) {
            // Empty scan text is ignored. Any other text is parsed as a URI and validated in
            // authorizeFromUri.
            if (!MapUtil.isEmpty(result.a)) {
                FlipboardAuthenticatorFragment.authorizeFromUri(j(), Uri.parse(result.a));
                tokenUri = null;
            }
        }
    }

    private static void authorizeFromUri(final Context context, Uri tokenUri) {
        boolean isCorrectScheme = "flipboard".equals(tokenUri.getScheme());
        boolean isCorrectHost = "authorize".equals(tokenUri.getHost());
        if (!isCorrectScheme || !isCorrectHost) {
            new DialogHelper.Builder(context)
                    .setTitle(R.string.scan_code_invalid_title)
                    .setMessage(R.string.scan_code_invalid_message)
                    .setPositiveButton(R.string.ok_button, null)
                    .show();
            return;
        }

        if (!NetworkManager.instance.isNetworkEnabled()) {
            new DialogHelper.Builder(context)
                    .setTitle(R.string.scan_code_failed_title)
                    .setMessage(R.string.fl_account_login_failed_offline_message)
                    .setPositiveButton(R.string.ok_button, null)
                    .show();
            return;
        }

        // Uri.getQueryParameter returns the decoded value, or null when the URI has no token
        // parameter. That value is passed on as is.
        String token = tokenUri.getQueryParameter("token");
        FlapClient.getInstance().authorizeToken(token)
                .b(e.h.a_2.b())
                .a(e.a.b.a_2.a())
                .e(new e.c.g() {
                    @Override
                    public Object call(Object response) {
                        /* we don't care about the actual results of the request */
                        return new FlapObjectResult<>();
                    }
                })
                .c(new e.c.b_2() {
                    @Override
                    public void call(Object o) {
                        FlapObjectResult result = (FlapObjectResult) o;
                        if (result.success) {
                            new DialogHelper.Builder(context)
                                    .setTitle(R.string.scan_code_success_message)
                                    .setPositiveButton(R.string.ok_button, null)
                                    .show();
                        } else {
                            new DialogHelper.Builder(context)
                                    .setTitle(R.string.scan_code_failed_title)
                                    .setMessage(R.string.scan_code_failed_default_message)
                                    .setPositiveButton(R.string.ok_button, null)
                                    .show();
                        }
                    }
                });
    }
}
