// Stand-in for Google Sign-In (play-services-auth), which no registry here serves. The sign-in
// screen itself, a Google service, is not rebuilt: its result intent carries the account's ID token
// under EXTRA_ID_TOKEN, and no token means the user cancelled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
  public static final String EXTRA_ID_TOKEN = "idToken";
  public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

  /** The account signed in last, until a client signs out. */
  static GoogleSignInAccount lastAccount;

  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    return new GoogleSignInClient(activity, options);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
    if (idToken == null || idToken.isEmpty()) {
      return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
    }
    lastAccount = new GoogleSignInAccount(idToken);
    return Tasks.forResult(lastAccount);
  }
}
