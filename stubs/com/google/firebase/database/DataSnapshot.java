// Stand-in for Firebase Realtime Database's DataSnapshot: in-memory, for running the app and tests without the service.
// An immutable view of the data at a location (for a query: only the children it keeps, iterated in its order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final QueryParams params; // null: key order

    DataSnapshot(DatabaseReference ref, Object node, QueryParams params) {
        this.ref = ref;
        this.node = node;
        this.params = params;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /** Long, Double, Boolean, String, Map&lt;String, Object&gt;, List&lt;Object&gt; or null. */
    public Object getValue() {
        return Values.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.toClass(node, valueType);
    }

    public DataSnapshot child(String path) {
        List<String> segments = Values.parsePath(path);
        return new DataSnapshot(ref.child(path), Values.nodeAt(node, segments, 0), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map && !((Map<?, ?>) node).isEmpty();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        QueryParams order = params != null ? params : QueryParams.DEFAULT;
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : order.window(node)) {
            children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue(), null));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
