// Stand-in for Firebase Authentication's FirebaseAuthInvalidUserException: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
