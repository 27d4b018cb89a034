/*
 * Stand-in for the third-party sign-in SDKs (Facebook, Facebook Account Kit, Twitter, Samsung
 * account, the read-later services), which can't be had. A service is there when the device holds
 * an account of its type (AccountManager); a sign-in answers with a token for that account, and
 * with a cancel when the device holds none.
 */
package signin.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class ServiceSignIn {

    public interface Callback {
        void onToken(String token, String tokenSecret);

        void onCancel();
    }

    private ServiceSignIn() {
    }

    /** The device account type of [service]. */
    public static String accountType(String service) {
        switch (service) {
            case "facebook":
                return "com.facebook.auth.login";
            case "twitter":
                return "com.twitter.android.auth.login";
            case "samsung":
                return "com.osp.app.signin";
            default:
                return "signin." + service;
        }
    }

    public static boolean isAvailable(Context context, String service) {
        return AccountManager.get(context).getAccountsByType(accountType(service)).length > 0;
    }

    public static void signIn(Context context, String service, Callback callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(accountType(service));
        if (accounts.length == 0) {
            callback.onCancel();
        } else {
            callback.onToken(service + "." + accounts[0].name, "twitter".equals(service) ? "secret." + accounts[0].name : null);
        }
    }
}
