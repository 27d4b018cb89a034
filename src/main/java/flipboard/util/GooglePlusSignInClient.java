/*
 * Obtains a Google sign-in token for one of two scope sets and hands it, or a readable error
 * message, to a SignInCallback. The constructor builds a GoogleApiClient whose scopes depend on
 * the scope type. Once that client connects, onConnected moves requestToken onto
 * FlipboardManager's executor, which asks GoogleAuthUtil for a token with a matching scope string.
 * On success the default account is cleared and the client disconnected. Recoverable failures
 * launch a resolution screen or dialog under request code 7737, treating the context as an
 * Activity, and retryCount and authAttempts cap how often those recoveries repeat before the
 * callback gets an error.
 */
package flipboard.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

import java.io.IOException;

public final class GooglePlusSignInClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Scope type 2 builds a client with the login and profile scopes and asks for circle and
     * stream scopes. Type 3 builds a login-only client and adds a video scope to the token
     * request. Any other value leaves apiClient null and makes requestToken throw.
     */
    public static final int AUTH_SCOPE_GOOGLE_PLUS_CIRCLES_READ_WRITE = 2;
    public static final int AUTH_SCOPE_GOOGLE_PLUS_PROFILE_PLUS_YOUTUBE = 3;

    /**
     * One request code serves connection resolution, the availability error dialog and the
     * permission screen, so the host activity's result handler sees all three under this value.
     */
    public static final int GOOGLE_PLAY_SERVICE_ERROR_RESOLVE_DIALOG_REQUEST_CODE = 7737;

    private Log2 log = Log2.getLogger("GooglePlusSignInClient");

    public GoogleApiClient apiClient;
    public ConnectionResult connectionResult;
    public Context context;
    /**
     * retryCount counts reconnects after a resolution fails to launch and is never reset here;
     * authAttempts counts requestToken calls and returns to 0 only after a token arrives.
     */
    int retryCount = 0;
    int authAttempts = 0;
    private int authScopeType;
    private SignInCallback callback;

    /**
     * Package-private, so code outside flipboard.util cannot call it;
     * GooglePlusSignInClientFactory wraps it.
     */
    GooglePlusSignInClient(Context context, int authScopeType, SignInCallback callback) {
        this.context = context;
        this.callback = callback;
        this.authScopeType = authScopeType;

        // There is no default branch, so an unknown type leaves apiClient null.
        switch (authScopeType) {
            case AUTH_SCOPE_GOOGLE_PLUS_CIRCLES_READ_WRITE: {
                apiClient = new GoogleApiClient.Builder(context, this, this)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN)
                        .addScope(Plus.SCOPE_PLUS_PROFILE)
                        .build();
                break;
            }
            case AUTH_SCOPE_GOOGLE_PLUS_PROFILE_PLUS_YOUTUBE: {
                apiClient = new GoogleApiClient.Builder(context, this, this)
                        .addApi(Plus.API)
                        .addScope(Plus.SCOPE_PLUS_LOGIN)
                        .build();
                break;
            }
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                // The context is cast to Activity here, so a client built with a non-activity
                // context throws ClassCastException on any failure that has a resolution; only
                // SendIntentException is caught.
                result.startResolutionForResult((Activity) context, GOOGLE_PLAY_SERVICE_ERROR_RESOLVE_DIALOG_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                // The check runs before the increment, so retryCount values 0 through 3 each allow
                // a reconnect. That gives four retries in total, after which the fifth failed
                // launch reports the connect error.
                if (retryCount <= 3) {
                    retryCount++;
                    apiClient.connect();
                } else {
                    callback.onTokenError(context.getResources().getString(R.string.google_sign_in_plus_client_connect_error));
                }
            }
        } else {
            callback.onTokenError(context.getResources().getString(R.string.google_sign_in_plus_client_connect_error));
        }
        // Stored after handling, even for failures already reported; requestToken sets it back to
        // null once a token arrives.
        connectionResult = result;
    }

    /**
     * getToken blocks, so the token request is handed to FlipboardManager's executor instead of
     * running on the thread that delivers this callback.
     */
    @Override
    public final void onConnected(Bundle connectionHint) {
        FlipboardManager.execute(new Runnable() {
            @Override
            public void run() {
                requestToken();
            }
        });
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        log.debug("Plus client suspended");
    }

    /**
     * Builds a scope string from the fixed server client-id prefix and a space-separated scope
     * list chosen by authScopeType, then asks GoogleAuthUtil for a token for the signed-in
     * account. Each outcome ends in a callback call, a resolution screen or an error dialog.
     */
    public final void requestToken() {
        String scope;
        StringBuilder scopes = new StringBuilder("oauth2:server:client_id:CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com:api_scope:");
        switch (authScopeType) {
            case AUTH_SCOPE_GOOGLE_PLUS_CIRCLES_READ_WRITE: {
                scope = scopes.append("https://www.googleapis.com/auth/plus.login profile https://www.googleapis.com/auth/plus.stream.read https://www.googleapis.com/auth/plus.stream.write https://www.googleapis.com/auth/plus.circles.read https://www.googleapis.com/auth/plus.stream.write https://www.googleapis.com/auth/plus.circles.write").toString();
                break;
            }
            case AUTH_SCOPE_GOOGLE_PLUS_PROFILE_PLUS_YOUTUBE: {
                scope = scopes.append("https://www.googleapis.com/auth/plus.login https://gdata.youtube.com").toString();
                break;
            }
            default: {
                // Thrown before the try block, so this exception is not turned into onTokenError
                // and escapes to whatever thread ran this method.
                throw new RuntimeException("The Google Sign-in authScopeType " + authScopeType + " is NOT supported");
            }
        }
        try {
            // Counted before any call that can fail, so the first UserRecoverableAuthException
            // sees authAttempts 1. With the check below, attempts 1 to 3 open the permission
            // screen and the fourth reports an aborted sign-in.
            authAttempts++;
            String accountName = Plus.AccountApi.getAccountName(apiClient); // the apiClient is defined by scopeType
            // GoogleAuthUtil.getToken makes a blocking request and must not run on the main
            // thread.
            String token = GoogleAuthUtil.getToken(context, accountName, scope);
            // The callback runs on this background thread, and any exception it throws is caught
            // by the last catch below, which then calls onTokenError after onTokenReceived.
            callback.onTokenReceived(authScopeType, token);
            log.debug("Google Plus SSO token received");

            // Reset state
            connectionResult = null;
            // clearDefaultAccount works only on a connected client, hence the check.
            if (apiClient.isConnected()) {
                Plus.AccountApi.clearDefaultAccount(apiClient);
                apiClient.disconnect();
            }
            authAttempts = 0;
        } catch (GooglePlayServicesAvailabilityException e) {
            log.debug("Google Plus GooglePlayServicesAvailabilityException ");
            // requestToken runs on a background thread; a dialog is made and shown on the main one.
            final int statusCode = e.getConnectionStatusCode();
            FlipboardManager.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                            (Activity) context,
                            GOOGLE_PLAY_SERVICE_ERROR_RESOLVE_DIALOG_REQUEST_CODE);
                    errorDialog.show();
                }
            });
        } catch (IOException e) {
            log.debug("Google Plus IOException");
            // An IOException is reported as a temporary problem; nothing here retries it
            // automatically.
            callback.onTokenError(context.getResources().getString(R.string.google_sign_in_temporary_error_try_again));
        } catch (UserRecoverableAuthException e) {
            // This attempts to prompt the user for permission again, but will give up after 3 failed attempts.
            log.warning("Google Plus UserRecoverableAuthException, message is " + e.toString());
            if (authAttempts <= 3) {
                Intent intent = e.getIntent();
                ((Activity) context).startActivityForResult(intent, GOOGLE_PLAY_SERVICE_ERROR_RESOLVE_DIALOG_REQUEST_CODE);
            } else {
                callback.onTokenError(context.getResources().getString(R.string.google_sign_in_error_aborted));
            }
        } catch (GoogleAuthException | SecurityException e) {
            // UserRecoverableAuthException and GooglePlayServicesAvailabilityException are
            // subclasses of GoogleAuthException, so their catches must stay above this one or the
            // compiler rejects them as unreachable.
            log.warning("Google Plus GoogleAuthException, message is " + e.toString());
            callback.onTokenError(context.getResources().getString(R.string.google_sign_in_error_authentication_failed));
        } catch (Exception e) {
            e.printStackTrace();
            callback.onTokenError(context.getResources().getString(R.string.google_sign_in_error_aborted));
        }
    }

    /**
     * Removes a token from GoogleAuthUtil's cache so the next getToken call fetches a new one.
     * This call can block, and failures are only logged.
     */
    public final void clearToken(String token) {
        try {
            GoogleAuthUtil.clearToken(context, token);
        } catch (IOException | GoogleAuthException e) {
            log.error("Failed to clear Google Plus token %s", e.getMessage());
        }
    }

    /**
     * onTokenReceived gets the scope type so one callback can tell the two requests apart. It, and
     * most onTokenError calls, arrive on requestToken's background thread.
     */
    public interface SignInCallback {
        void onTokenReceived(int authScopeType, String token);

        void onTokenError(String message);
    }
}
