// Stand-in for Firebase Authentication's AuthCredential: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
