// Stand-in for Firebase Auth's sign-in result (no registry here serves Firebase Auth).
package com.google.firebase.auth;

public interface AuthResult {}
