// Stand-in for Firebase Realtime Database's Query: in-memory, for running the app and tests without the service.
// Each call returns a new Query; listeners get the children the query keeps, in its order.
package com.google.firebase.database;

import java.util.List;

/**
 * A query is an immutable pair of a path and a QueryParams. Each ordering, range or limit call
 * copies the params, sets one part and returns a new Query. The private helpers order, start, end
 * and limit reject a second call of the same kind, and checkKeyBounds rejects key ordering unless
 * every bound is a single String. equalTo is a start followed by an end at the same value.
 * Listener methods pass the path and params on to Store.
 */
public class Query {
    final List<String> path;
    final QueryParams params;

    Query(List<String> path, QueryParams params) {
        this.path = path;
        this.params = params;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    // ---------------------------------------------------------------- listeners

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.addValueListener(getRef(), params, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Store.addValueListener(getRef(), params, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.addChildListener(getRef(), params, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        // A null listener is ignored here; the real client throws a NullPointerException for it.
        if (listener != null) {
            Store.remove(getRef(), params, listener);
        }
    }

    public void removeEventListener(ChildEventListener listener) {
        if (listener != null) {
            Store.remove(getRef(), params, listener);
        }
    }

    /** Accepted; everything is in memory anyway. */
    public void keepSynced(boolean keepSynced) {
    }

    // ---------------------------------------------------------------- ordering

    private Query order(QueryParams.OrderBy orderBy, List<String> childPath) {
        if (params.orderSet) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        QueryParams p = params.copy();
        p.orderBy = orderBy;
        p.childPath = childPath;
        p.orderSet = true;
        checkKeyBounds(p);
        return new Query(path, p);
    }

    public Query orderByChild(String childPath) {
        if (childPath == null) {
            throw new NullPointerException("Key can't be null");
        }
        if (childPath.equals("$key") || childPath.equals(".key") || childPath.equals("$priority")
                || childPath.equals(".priority") || childPath.equals("$value") || childPath.equals(".value")) {
            throw new IllegalArgumentException("Can't use '" + childPath + "' as path, please use the orderBy method for it instead");
        }
        return order(QueryParams.OrderBy.CHILD, Values.parsePath(childPath));
    }

    public Query orderByKey() {
        return order(QueryParams.OrderBy.KEY, null);
    }

    public Query orderByValue() {
        return order(QueryParams.OrderBy.VALUE, null);
    }

    // ---------------------------------------------------------------- ranges

    private Query start(Object value, String key) {
        if (params.hasStart) {
            throw new IllegalArgumentException("Can't call startAt() or equalTo() multiple times");
        }
        QueryParams p = params.copy();
        p.hasStart = true;
        p.startValue = value;
        p.startKey = key;
        checkKeyBounds(p);
        return new Query(path, p);
    }

    private Query end(Object value, String key) {
        if (params.hasEnd) {
            throw new IllegalArgumentException("Can't call endAt() or equalTo() multiple times");
        }
        QueryParams p = params.copy();
        p.hasEnd = true;
        p.endValue = value;
        p.endKey = key;
        checkKeyBounds(p);
        return new Query(path, p);
    }

    private Query equal(Object value, String key) {
        if (params.hasStart || params.hasEnd) {
            throw new IllegalArgumentException("Can't combine equalTo() with startAt() or endAt()");
        }
        return start(value, key).end(value, key);
    }

    private static void checkKeyBounds(QueryParams p) {
        if (p.orderBy != QueryParams.OrderBy.KEY) {
            return;
        }
        boolean ok = (!p.hasStart || (p.startValue instanceof String && p.startKey == null))
                && (!p.hasEnd || (p.endValue instanceof String && p.endKey == null));
        if (!ok) {
            throw new IllegalArgumentException("You must use startAt(String value), endAt(String value) or equalTo(String value) "
                    + "in combination with orderByKey(). Other types of values or the versions with 2 parameters are not supported");
        }
    }

    public Query startAt(String value) {
        return start(value, null);
    }

    public Query startAt(double value) {
        return start(value, null);
    }

    public Query startAt(boolean value) {
        return start(value, null);
    }

    public Query startAt(String value, String key) {
        return start(value, key);
    }

    public Query startAt(double value, String key) {
        return start(value, key);
    }

    public Query startAt(boolean value, String key) {
        return start(value, key);
    }

    public Query endAt(String value) {
        return end(value, null);
    }

    public Query endAt(double value) {
        return end(value, null);
    }

    public Query endAt(boolean value) {
        return end(value, null);
    }

    public Query endAt(String value, String key) {
        return end(value, key);
    }

    public Query endAt(double value, String key) {
        return end(value, key);
    }

    public Query endAt(boolean value, String key) {
        return end(value, key);
    }

    public Query equalTo(String value) {
        return equal(value, null);
    }

    public Query equalTo(double value) {
        return equal(value, null);
    }

    public Query equalTo(boolean value) {
        return equal(value, null);
    }

    public Query equalTo(String value, String key) {
        return equal(value, key);
    }

    public Query equalTo(double value, String key) {
        return equal(value, key);
    }

    public Query equalTo(boolean value, String key) {
        return equal(value, key);
    }

    // ---------------------------------------------------------------- limits

    private Query limit(int limit, boolean fromStart) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        if (params.limit > 0) {
            throw new IllegalArgumentException("Can't call limitToFirst() or limitToLast() twice");
        }
        QueryParams p = params.copy();
        p.limit = limit;
        p.limitFromStart = fromStart;
        return new Query(path, p);
    }

    public Query limitToFirst(int limit) {
        return limit(limit, true);
    }

    public Query limitToLast(int limit) {
        return limit(limit, false);
    }
}
