// Stand-in for Firebase Realtime Database's OnDisconnect: in-memory, for running the app and tests without the service.
// Writes are recorded and run when the host or a test calls FirebaseDatabase.getInstance().goOffline().
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnDisconnect {
    private final List<String> path;

    OnDisconnect(List<String> path) {
        this.path = path;
    }

    public Task<Void> setValue(Object value) {
        Store.addDisconnectWrite(path, null, Values.toNode(value, null));
        return Store.completedTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> nodes = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            Values.parsePath(e.getKey());
            nodes.put(e.getKey(), Values.toNode(e.getValue(), null));
        }
        Store.addDisconnectWrite(path, nodes, null);
        return Store.completedTask();
    }

    /** Drops the recorded writes at this location and below it. */
    public Task<Void> cancel() {
        Store.cancelDisconnectWrites(path);
        return Store.completedTask();
    }
}
