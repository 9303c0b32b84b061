// Stand-in for Google Sign-In's client (play-services-auth, which no registry here serves).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {
  private final Activity activity;
  private final GoogleSignInOptions options;

  GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
    this.activity = activity;
    this.options = options;
  }

  /**
   * The intent of the sign-in screen. While an account is remembered it is offered again, so the
   * screen can return it without showing the account picker.
   */
  public Intent getSignInIntent() {
    Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage(activity.getPackageName())
        .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    if (GoogleSignIn.lastAccount != null) {
      intent.putExtra(GoogleSignIn.EXTRA_ID_TOKEN, GoogleSignIn.lastAccount.getIdToken());
    }
    return intent;
  }

  public void signOut() { GoogleSignIn.lastAccount = null; }
}
