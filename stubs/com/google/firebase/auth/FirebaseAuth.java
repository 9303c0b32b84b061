// Stand-in for Firebase Auth, which no registry here serves. No Firebase server is reached: a
// Google ID token signs in the user that its claims name (email, name, picture, and sub as the
// uid), read from the JWT's base64url JSON payload; its signature is not checked.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;

public class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  private FirebaseUser currentUser;

  public static FirebaseAuth getInstance() { return INSTANCE; }

  public FirebaseUser getCurrentUser() { return currentUser; }

  public Task<AuthResult> signInWithCredential(AuthCredential credential) {
    try {
      String payload = credential.idToken.split("\\.")[1];
      JSONObject claims = new JSONObject(
          new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
      String picture = claims.optString("picture", null);
      currentUser = new FirebaseUser(claims.getString("sub"), claims.optString("email", null),
          claims.optString("name", null), picture == null ? null : Uri.parse(picture));
      return Tasks.forResult(new AuthResult() {});
    } catch (Exception e) {
      return Tasks.forException(new IllegalArgumentException("Unreadable ID token", e));
    }
  }

  public void signOut() { currentUser = null; }
}
