// Stand-in for Firebase's FirebaseTooManyRequestsException: for running the app and tests without the Firebase SDK.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
