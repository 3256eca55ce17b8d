// Stand-in for Firebase Authentication's AuthResult: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
