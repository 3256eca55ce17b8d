// Stand-in for Firebase Authentication's GetTokenResult: in-memory, for running the app and tests without the service.
// The token is an opaque string; FirebaseAuth.getUidForToken(token) maps it back to its user.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
