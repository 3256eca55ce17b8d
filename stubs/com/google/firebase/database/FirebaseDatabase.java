// Stand-in for Firebase Realtime Database's FirebaseDatabase: in-memory, for running the app and tests without the service.
// One shared in-memory database. Helpers for tests and the host: resetForTests(), goOffline() /
// goOnline() (goOffline runs the recorded onDisconnect writes and makes ".info/connected" false),
// readNow(path).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private static boolean used;
    /** The Application during whose life the database was first used (a Robolectric test gets a new one). */
    private static Object usedBy;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        markUsed();
        return new DatabaseReference(new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        markUsed();
        List<String> segments = Values.parsePath(path);
        return new DatabaseReference(segments);
    }

    /** Accepted before first use; afterwards it throws, as the real client does. */
    public void setPersistenceEnabled(boolean isEnabled) {
        synchronized (Store.LOCK) {
            if (used && (usedBy == null || usedBy == currentApplication())) {
                throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other use of the FirebaseDatabase instance.");
            }
        }
    }

    /** Runs the recorded onDisconnect writes (as the server would on a lost connection); ".info/connected" becomes false. */
    public void goOffline() {
        Store.runDisconnectWrites();
        Store.setInfo("connected", false);
    }

    public void goOnline() {
        Store.setInfo("connected", true);
    }

    // ---------------------------------------------------------------- for tests and the host

    /** Clears all data, listeners (which then get no further events) and onDisconnect writes; back online. */
    public static void resetForTests() {
        synchronized (Store.LOCK) {
            Store.clear();
            used = false;
            usedBy = null;
        }
    }

    /** The value at path as DataSnapshot.getValue() gives it, read at once on the calling thread (for the backend stand-in, which must not wait for the main thread). */
    public static Object readNow(String path) {
        return Values.toPlain(Store.read(Values.parsePath(path)));
    }

    static void markUsed() {
        synchronized (Store.LOCK) {
            Object app = currentApplication();
            if (!used || (usedBy != null && usedBy != app)) {
                used = true;
                usedBy = app;
            }
        }
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
