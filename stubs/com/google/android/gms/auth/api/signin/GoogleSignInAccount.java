// Stand-in for Google Sign-In's account (play-services-auth, which no registry here serves).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
  private final String idToken;

  GoogleSignInAccount(String idToken) { this.idToken = idToken; }

  public String getIdToken() { return idToken; }
}
