// Stand-in for Firebase Authentication's FirebaseAuthInvalidCredentialsException: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
