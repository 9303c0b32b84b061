// Stand-in for Firebase Auth's credential (no registry here serves Firebase Auth).
package com.google.firebase.auth;

public class AuthCredential {
  final String idToken;

  AuthCredential(String idToken) { this.idToken = idToken; }
}
