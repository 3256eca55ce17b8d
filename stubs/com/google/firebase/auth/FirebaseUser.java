// Stand-in for Firebase Authentication's FirebaseUser: in-memory, for running the app and tests without the service.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    String email;
    String password;
    String token;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** null for an anonymous user. */
    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    /** Nobody reads the stand-in's mails, so addresses are never verified. */
    public boolean isEmailVerified() {
        return false;
    }

    /** A token the REST stand-in can check with FirebaseAuth.getUidForToken(token); forceRefresh issues a new one. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return FirebaseAuth.getInstance().idToken(this, forceRefresh);
    }

    public Task<Void> reload() {
        return FirebaseAuth.getInstance().reload(this);
    }

    /** Turns this (anonymous) user into an email/password user, keeping the uid. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    @Override
    public String toString() {
        return "FirebaseUser { uid = " + uid + ", email = " + email + " }";
    }
}
