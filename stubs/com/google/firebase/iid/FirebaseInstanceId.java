// Stand-in for Firebase Instance ID's FirebaseInstanceId: for running the app and tests without the service.
// getToken() gives a token generated once per process; resetForTests() makes the next call generate a new one.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder("standin-fcm-");
            for (int i = 0; i < 40; i++) {
                sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
            }
            token = sb.toString();
        }
        return token;
    }

    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.token = null;
        }
    }
}
