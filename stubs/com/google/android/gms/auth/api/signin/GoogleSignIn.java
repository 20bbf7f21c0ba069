// Stand-in for Google sign-in (a sign-in service that cannot be had here): it remembers the
// account that the sign-in screen returned until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public class GoogleSignIn {
    /** The extra of the sign-in screen's result intent that carries the chosen account's id. */
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.ACCOUNT_ID";
    public static GoogleSignInAccount lastSignedIn;

    /**
     * The options are ignored here, unlike the real client.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }
}
