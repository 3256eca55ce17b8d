// Stand-in for Firebase Realtime Database's ServerValue: in-memory, for running the app and tests without the service.
// TIMESTAMP is a placeholder map; the stand-in replaces it with the write's time in milliseconds.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {
    }
}
