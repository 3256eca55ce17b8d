// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
