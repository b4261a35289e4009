// Stand-in for Google Play services' Auth entry point (not served by any registry here).
// Google sign-in is not rebuilt: the sign-in Intent only names the action, and a result is a
// success only when the returned Intent carries GoogleSignInAccount.EXTRA_ID_TOKEN (put there by a test).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || !data.hasExtra(GoogleSignInAccount.EXTRA_ID_TOKEN))
                return new GoogleSignInResult(null);
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(GoogleSignInAccount.EXTRA_ID_TOKEN)));
        }
    }

    private Auth() {
    }
}
