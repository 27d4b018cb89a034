/* Stand-in for Google Play services (plus): only the members the app calls. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("plus");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("profile");

    public interface Account {
        String getAccountName(GoogleApiClient client);

        void clearDefaultAccount(GoogleApiClient client);
    }

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient must be connected.");
            return client.getAccountName();
        }

        // Empty in this stub, whereas Google's version clears the app's default account so that
        // the next connect asks the user again.
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    };

    private Plus() {
    }
}
