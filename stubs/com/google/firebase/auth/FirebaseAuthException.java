// Stand-in for Firebase Authentication's FirebaseAuthException: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

public class FirebaseAuthException extends com.google.firebase.FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** For example "ERROR_INVALID_EMAIL", "ERROR_WRONG_PASSWORD", "ERROR_USER_NOT_FOUND". */
    public String getErrorCode() {
        return errorCode;
    }
}
