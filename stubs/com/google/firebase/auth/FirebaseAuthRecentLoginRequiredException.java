// Stand-in for Firebase Authentication's FirebaseAuthRecentLoginRequiredException: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthInvalidUserException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
