// Stand-in for Firebase Realtime Database's DatabaseReference: in-memory, for running the app and tests without the service.
// Writes change the in-memory tree at once; listeners hear of it on the main thread; returned
// Tasks and CompletionListeners complete on the main thread after the events.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A location fixed by an unmodifiable copy of its path segments: child, getParent and push build
 * new references, and equality and hashing follow the path alone. Writes turn their values into
 * stored nodes with the call's current time, then hand them to Store, which changes the tree and
 * queues the events of the listeners concerned.
 */
public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(Collections.unmodifiableList(new ArrayList<>(path)), QueryParams.DEFAULT);
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Values.parsePath(pathString));
        return new DatabaseReference(childPath);
    }

    public DatabaseReference getParent() {
        if (path.isEmpty()) {
            return null;
        }
        return new DatabaseReference(path.subList(0, path.size() - 1));
    }

    /** null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A child with a new unique key: time-ordered and lexicographically sortable. */
    public DatabaseReference push() {
        return child(PushIds.next());
    }

    // ---------------------------------------------------------------- writes

    public Task<Void> setValue(Object value) {
        Store.set(path, Values.toNode(value, System.currentTimeMillis()));
        return Store.completedTask();
    }

    public void setValue(Object value, final CompletionListener listener) {
        Store.set(path, Values.toNode(value, System.currentTimeMillis()));
        complete(listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        applyUpdate(update);
        return Store.completedTask();
    }

    public Task<Void> removeValue() {
        Store.set(path, null);
        return Store.completedTask();
    }

    private void applyUpdate(Map<String, Object> update) {
        long now = System.currentTimeMillis();
        Map<String, Object> nodes = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            nodes.put(e.getKey(), Values.toNode(e.getValue(), now));
        }
        Store.update(path, nodes);
    }

    private void complete(final CompletionListener listener) {
        if (listener != null) {
            Store.post(() -> listener.onComplete(null, DatabaseReference.this));
        }
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(path);
    }

    // ---------------------------------------------------------------- identity

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // The host is fixed here, whereas the real client's toString gives the URL of the
        // configured database.
        return "https://standin.firebaseio.invalid" + (path.isEmpty() ? "" : Values.joinPath(path));
    }

    /** Push keys: 8 characters of time in ms, then 12 random ones, over an alphabet in ASCII order. */
    static final class PushIds {
        private static final String ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        private static final SecureRandom RANDOM = new SecureRandom();
        private static long lastTime;
        private static final int[] lastRandom = new int[12];

        static synchronized String next() {
            long now = System.currentTimeMillis();
            if (now == lastTime) {
                // Same millisecond: count up so keys stay in creation order.
                int i = 11;
                while (i >= 0 && lastRandom[i] == 63) {
                    lastRandom[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    lastRandom[i]++;
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    lastRandom[i] = RANDOM.nextInt(64);
                }
                lastTime = now;
            }
            char[] time = new char[8];
            long t = now;
            for (int i = 7; i >= 0; i--) {
                time[i] = ALPHABET.charAt((int) (t % 64));
                t /= 64;
            }
            StringBuilder sb = new StringBuilder(20).append(time);
            for (int r : lastRandom) {
                sb.append(ALPHABET.charAt(r));
            }
            return sb.toString();
        }
    }
}
