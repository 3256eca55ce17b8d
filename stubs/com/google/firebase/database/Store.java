// Part of the stand-in for Firebase Realtime Database: in-memory, for running the app and tests without the service.
// Holds the data tree and the listeners. Every change computes the events of each listener it
// touches and posts them to the main thread, as the real client raises its events there.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps all state in static fields guarded by LOCK: the data tree, a separate ".info" tree, the
 * standing registrations, single-value registrations still waiting for their event, and the
 * recorded onDisconnect writes. A write replaces nodes through Values.setAt and then calls
 * dispatch. dispatch looks at registrations whose path is the changed path, above it or below it,
 * filters the node again and compares it with lastNode. Only when the view differs does it post a
 * value event or the child diff. Each posted Runnable checks removed first, so clear or remove
 * stops events already queued. Nothing is sent to a server or kept beyond the process.
 */
final class Store {

    static final Object LOCK = new Object();

    /** The data, never holding ".info". */
    private static Object data;
    /** The ".info" tree: {connected: true|false}. */
    private static Object info;
    private static final List<Registration> registrations = new ArrayList<>();
    private static final List<DisconnectWrite> disconnectWrites = new ArrayList<>();
    /** Single-value listeners waiting for their event, so removeEventListener can still stop them. */
    private static final Set<Registration> singles = Collections.synchronizedSet(new HashSet<Registration>());


    static {
        clear();
    }

    private Store() {
    }

    static final class Registration {
        final DatabaseReference ref;
        final QueryParams params;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean single;
        volatile boolean removed;
        /** What the listener has been told about: the node as the query sees it. */
        Object lastNode;

        Registration(DatabaseReference ref, QueryParams params, ValueEventListener valueListener,
                     ChildEventListener childListener, boolean single) {
            this.ref = ref;
            this.params = params;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.single = single;
        }

        Object listener() {
            return valueListener != null ? valueListener : childListener;
        }
    }

    private static final class DisconnectWrite {
        final List<String> path;
        final Map<String, Object> updates; // null for a set
        final Object value;

        DisconnectWrite(List<String> path, Map<String, Object> updates, Object value) {
            this.path = path;
            this.updates = updates;
            this.value = value;
        }
    }

    static void clear() {
        synchronized (LOCK) {
            for (Registration r : registrations) {
                r.removed = true;
            }
            registrations.clear();
            for (Registration r : new ArrayList<>(singles)) {
                r.removed = true;
            }
            singles.clear();
            disconnectWrites.clear();
            data = null;
            info = Collections.unmodifiableMap(Collections.<String, Object>singletonMap("connected", true));
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Task<Void> completedTask() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(() -> source.setResult(null));
        return source.getTask();
    }

    // ---------------------------------------------------------------- reading

    private static boolean isInfo(List<String> path) {
        return !path.isEmpty() && path.get(0).equals(".info");
    }

    static Object read(List<String> path) {
        synchronized (LOCK) {
            return isInfo(path) ? Values.nodeAt(info, path, 1) : Values.nodeAt(data, path, 0);
        }
    }

    // ---------------------------------------------------------------- writing

    static void set(List<String> path, Object node) {
        if (isInfo(path)) {
            throw new DatabaseException("Invalid write location: " + Values.joinPath(path));
        }
        synchronized (LOCK) {
            data = Values.setAt(data, path, 0, node);
            dispatch(Collections.singletonList(path));
        }
    }

    /** A multi-path update: each key is a path relative to base; a null value removes. */
    static void update(List<String> base, Map<String, Object> nodes) {
        if (isInfo(base)) {
            throw new DatabaseException("Invalid write location: " + Values.joinPath(base));
        }
        synchronized (LOCK) {
            List<List<String>> changed = new ArrayList<>();
            for (Map.Entry<String, Object> e : nodes.entrySet()) {
                List<String> path = new ArrayList<>(base);
                path.addAll(Values.parsePath(e.getKey()));
                data = Values.setAt(data, path, 0, e.getValue());
                changed.add(path);
            }
            dispatch(changed);
        }
    }

    static void setInfo(String key, Object value) {
        synchronized (LOCK) {
            info = Values.setAt(info, Collections.singletonList(key), 0, value);
            List<String> path = new ArrayList<>();
            path.add(".info");
            path.add(key);
            dispatch(Collections.singletonList(path));
        }
    }

    // ---------------------------------------------------------------- onDisconnect

    static void addDisconnectWrite(List<String> path, Map<String, Object> updates, Object value) {
        synchronized (LOCK) {
            disconnectWrites.add(new DisconnectWrite(path, updates, value));
        }
    }

    static void cancelDisconnectWrites(List<String> path) {
        synchronized (LOCK) {
            Iterator<DisconnectWrite> it = disconnectWrites.iterator();
            while (it.hasNext()) {
                if (startsWith(it.next().path, path)) {
                    it.remove();
                }
            }
        }
    }

    /** Runs the recorded onDisconnect writes, as the server does when the client goes away. */
    static void runDisconnectWrites() {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            List<DisconnectWrite> writes = new ArrayList<>(disconnectWrites);
            disconnectWrites.clear();
            for (DisconnectWrite w : writes) {
                if (w.updates == null) {
                    set(w.path, Values.resolveTimestamps(w.value, now));
                } else {
                    Map<String, Object> resolved = new HashMap<>();
                    for (Map.Entry<String, Object> e : w.updates.entrySet()) {
                        resolved.put(e.getKey(), Values.resolveTimestamps(e.getValue(), now));
                    }
                    update(w.path, resolved);
                }
            }
        }
    }

    // ---------------------------------------------------------------- listeners

    static void addValueListener(DatabaseReference ref, QueryParams params, ValueEventListener l, boolean single) {
        add(new Registration(ref, params, l, null, single));
    }

    static void addChildListener(DatabaseReference ref, QueryParams params, ChildEventListener l) {
        add(new Registration(ref, params, null, l, false));
    }

    private static void add(final Registration r) {
        synchronized (LOCK) {
            FirebaseDatabase.markUsed();
            Object node = r.params.filter(readUnlocked(r.ref.path));
            r.lastNode = node;
            if (r.single) {
                final DataSnapshot snapshot = new DataSnapshot(r.ref, node, r.params);
                singles.add(r);
                post(() -> {
                    if (singles.remove(r) && !r.removed) {
                        r.removed = true;
                        r.valueListener.onDataChange(snapshot);
                    }
                });
                return;
            }
            registrations.add(r);
            List<Runnable> events = new ArrayList<>();
            if (r.valueListener != null) {
                events.add(valueEvent(r, node));
            } else {
                diff(r, null, node, events);
            }
            for (Runnable e : events) {
                post(e);
            }
        }
    }

    private static Object readUnlocked(List<String> path) {
        return isInfo(path) ? Values.nodeAt(info, path, 1) : Values.nodeAt(data, path, 0);
    }

    static void remove(DatabaseReference ref, QueryParams params, Object listener) {
        synchronized (LOCK) {
            List<Registration> all = new ArrayList<>(registrations);
            all.addAll(singles);
            for (Registration r : all) {
                if (r.listener() == listener && r.ref.path.equals(ref.path)
                        && (params.isDefault() || r.params.equals(params))) {
                    r.removed = true;
                    registrations.remove(r);
                    singles.remove(r);
                }
            }
        }
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    /** Computes and posts the events of every listener whose location relates to a changed path. */
    private static void dispatch(List<List<String>> changedPaths) {
        for (Registration r : new ArrayList<>(registrations)) {
            boolean touched = false;
            for (List<String> changed : changedPaths) {
                if (startsWith(r.ref.path, changed) || startsWith(changed, r.ref.path)) {
                    touched = true;
                    break;
                }
            }
            if (!touched) {
                continue;
            }
            Object node = r.params.filter(readUnlocked(r.ref.path));
            if (node == r.lastNode || (node != null && node.equals(r.lastNode))) {
                continue;
            }
            List<Runnable> events = new ArrayList<>();
            if (r.valueListener != null) {
                events.add(valueEvent(r, node));
            } else {
                diff(r, r.lastNode, node, events);
            }
            r.lastNode = node;
            for (Runnable e : events) {
                post(e);
            }
        }
    }

    private static Runnable valueEvent(final Registration r, Object node) {
        final DataSnapshot snapshot = new DataSnapshot(r.ref, node, r.params);
        return () -> {
            if (!r.removed) {
                r.valueListener.onDataChange(snapshot);
            }
        };
    }

    /** Child events between two views of a query, in the real client's order: removed, added, moved, changed. */
    @SuppressWarnings("unchecked")
    private static void diff(final Registration r, Object oldNode, Object newNode, List<Runnable> out) {
        Map<String, Object> oldMap = oldNode instanceof Map ? (Map<String, Object>) oldNode : Collections.<String, Object>emptyMap();
        List<Map.Entry<String, Object>> oldOrder = r.params.window(oldNode);
        List<Map.Entry<String, Object>> newOrder = r.params.window(newNode);
        Map<String, String> oldPrev = previousKeys(oldOrder);
        Map<String, String> newPrev = previousKeys(newOrder);
        Set<String> newKeys = newPrev.keySet();
        final ChildEventListener l = r.childListener;

        for (Map.Entry<String, Object> e : oldOrder) {
            if (!newKeys.contains(e.getKey())) {
                final DataSnapshot s = new DataSnapshot(r.ref.child(e.getKey()), e.getValue(), null);
                out.add(() -> {
                    if (!r.removed) {
                        l.onChildRemoved(s);
                    }
                });
            }
        }
        for (Map.Entry<String, Object> e : newOrder) {
            if (!oldMap.containsKey(e.getKey())) {
                final DataSnapshot s = new DataSnapshot(r.ref.child(e.getKey()), e.getValue(), null);
                final String prev = newPrev.get(e.getKey());
                out.add(() -> {
                    if (!r.removed) {
                        l.onChildAdded(s, prev);
                    }
                });
            }
        }
        List<Runnable> changed = new ArrayList<>();
        for (Map.Entry<String, Object> e : newOrder) {
            String key = e.getKey();
            Object before = oldMap.get(key);
            if (before == null || before == e.getValue() || before.equals(e.getValue())) {
                continue;
            }
            final DataSnapshot s = new DataSnapshot(r.ref.child(key), e.getValue(), null);
            final String prev = newPrev.get(key);
            boolean orderValueChanged = r.params.orderBy != QueryParams.OrderBy.KEY
                    && Values.compareValues(r.params.indexValue(key, before), r.params.indexValue(key, e.getValue())) != 0;
            String oldPrevKey = oldPrev.get(key);
            if (orderValueChanged && (prev == null ? oldPrevKey != null : !prev.equals(oldPrevKey))) {
                out.add(() -> {
                    if (!r.removed) {
                        l.onChildMoved(s, prev);
                    }
                });
            }
            changed.add(() -> {
                if (!r.removed) {
                    l.onChildChanged(s, prev);
                }
            });
        }
        out.addAll(changed);
    }

    private static Map<String, String> previousKeys(List<Map.Entry<String, Object>> order) {
        Map<String, String> result = new HashMap<>();
        String prev = null;
        for (Map.Entry<String, Object> e : order) {
            result.put(e.getKey(), prev);
            prev = e.getKey();
        }
        return result;
    }
}
