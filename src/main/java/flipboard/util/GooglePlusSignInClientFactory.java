/*
 * Adapts client creation to an RxJava Func1, so a stream of activities can be mapped to sign-in
 * clients that share one scope type and callback.
 */
package flipboard.util;

import flipboard.activities.FlipboardActivity;

import rx.functions.Func1;

public final class GooglePlusSignInClientFactory implements Func1<FlipboardActivity, GooglePlusSignInClient> {

    final GooglePlusSignInClient.SignInCallback callback;
    final int authScopeType;

    public GooglePlusSignInClientFactory(int authScopeType, GooglePlusSignInClient.SignInCallback callback) {
        this.authScopeType = authScopeType;
        this.callback = callback;
    }

    /**
     * Each call returns a new client bound to the given activity, which the resolution paths need
     * as an Activity.
     */
    @Override
    public final GooglePlusSignInClient call(FlipboardActivity flipboardActivity) {
        return new GooglePlusSignInClient(flipboardActivity, authScopeType, callback);
    }

}
