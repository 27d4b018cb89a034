package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import flipboard.app.R;
import flipboard.gui.dialog.DialogHelper;
import flipboard.io.NetworkManager;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlapClient;
import flipboard.toolbox.MapUtil;

/**
 * Fragment for scanning authenticator codes
 */
public class FlipboardAuthenticatorFragment extends BaseFragment {

    /**
     * Holds the argument URI until onCreateView sends it; null after that or when no URI was
     * given.
     */
    private Uri tokenUri;

    /**
     * The URI is stored under "extra_token_uri", the same key onCreate reads back.
     */
    public static FlipboardAuthenticatorFragment newInstance(Uri tokenUri) {
        FlipboardAuthenticatorFragment fragment = new FlipboardAuthenticatorFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_token_uri", tokenUri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to exist, as newInstance guarantees. A missing key just leaves
        // tokenUri null.
        tokenUri = (Uri) getArguments().get("extra_token_uri");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flipboard_authenticator, container, false);
        ButterKnife.bind(this, view);
        // After authorizing, both the field and the arguments are cleared, so recreating the view does not
        // send the token a second time.
        if (tokenUri != null) {
            FlipboardAuthenticatorFragment.authorizeFromUri(getActivity(), tokenUri);
            tokenUri = null;
            getArguments().clear();
        }

        return view;
    }

    @OnClick(R.id.flipboard_authenticator_scan_button)
    public void onClickScanQrCode() {
        // The scan is started from this fragment, so its result returns through onActivityResult
        // below. With no scanner app, the integrator shows its install dialog instead.
        IntentIntegrator integrator = new IntentIntegrator(getActivity()) {
            @Override
            protected void startActivityForResult(Intent intent, int code) {
                FlipboardAuthenticatorFragment.this.startActivityForResult(intent, code);
            }
        };
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for request codes that did not come from the
        // integrator, so other results fall through untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // Scan results whose contents MapUtil.isEmpty reports as empty are dropped without a
            // dialog.
            if (!MapUtil.isEmpty(result.getContents())) {
                // Scanned contents go through the same scheme and host check as argument URIs, so
                // any non-Flipboard QR code gets the invalid-code dialog.
                FlipboardAuthenticatorFragment.authorizeFromUri(getActivity(), Uri.parse(result.getContents()));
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

        // Checked before any request is made, so offline users get the offline message instead of
        // a failed request.
        if (!NetworkManager.INSTANCE.isNetworkEnabled()) {
            new DialogHelper.Builder(context)
                    .setTitle(R.string.scan_code_failed_title)
                    .setMessage(R.string.fl_account_login_failed_offline_message)
                    .setPositiveButton(R.string.ok_button, null)
                    .show();
            return;
        }

        String token = tokenUri.getQueryParameter("token");
        FlapClient.getClient().authorizeToken(token)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .onErrorReturn(new rx.functions.Func1() {
                    @Override
                    public Object call(Object response) {
                        /* we don't care about the actual results of the request */
                        return new FlapObjectResult<>();
                    }
                })
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        FlapObjectResult result = (FlapObjectResult) o;
                        // The dialogs use the context captured when authorizeFromUri was called.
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
