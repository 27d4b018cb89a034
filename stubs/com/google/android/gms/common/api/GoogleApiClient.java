/*
 * Stand-in for Google Play services (common): a client that connects when the device holds a Google
 * account (AccountManager, type "com.google") and fails with SIGN_IN_REQUIRED otherwise, resolved by
 * the system's account chooser. The connected account is the device's first Google account.
 * Callbacks come on the main thread.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * Never called by this stub, whereas Google's client calls it when its connection to the
         * service is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;
        private final List<Api> apis = new ArrayList<>();
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        /**
         * Builds even when no API was added, whereas Google's builder throws if addApi was never
         * called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private String accountName;

    GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public void connect() {
        Account[] accounts = AccountManager.get(builder.context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (accounts.length > 0) {
                accountName = accounts[0].name;
                builder.callbacks.onConnected(null);
            } else {
                Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[] {GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
                builder.failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        PendingIntent.getActivity(builder.context, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
            }
        });
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public void disconnect() {
        accountName = null;
    }

    /** The connected account's name, or null. */
    public String getAccountName() {
        return accountName;
    }
}
