// Stand-in for Google sign-in's Auth entry point (a sign-in service that cannot be had here).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    public static class GoogleSignInApi {
        /**
         * The sign-in screen's result: it carries the chosen account's id under
         * GoogleSignIn.EXTRA_ACCOUNT_ID, and the account is then the signed-in one; a result
         * without it fails. No data gives null.
         */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return null;
            String id = data.getStringExtra(GoogleSignIn.EXTRA_ACCOUNT_ID);
            if (id == null)
                return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign-in was cancelled."));
            GoogleSignIn.lastSignedIn = new GoogleSignInAccount(id);
            return new GoogleSignInResult(GoogleSignIn.lastSignedIn, Status.RESULT_SUCCESS);
        }
    }
}
