// Part of the stand-in for Firebase Realtime Database: in-memory, for running the app and tests without the service.
// The ordering, range and limit of a Query, and how they pick and sort the children of a node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class QueryParams {

    enum OrderBy { PRIORITY, KEY, VALUE, CHILD }

    static final QueryParams DEFAULT = new QueryParams();

    OrderBy orderBy = OrderBy.PRIORITY;
    List<String> childPath;
    boolean orderSet;

    boolean hasStart;
    Object startValue;
    String startKey; // null: before every key

    boolean hasEnd;
    Object endValue;
    String endKey; // null: after every key

    int limit; // 0: none
    boolean limitFromStart;

    QueryParams copy() {
        QueryParams p = new QueryParams();
        p.orderBy = orderBy;
        p.childPath = childPath;
        p.orderSet = orderSet;
        p.hasStart = hasStart;
        p.startValue = startValue;
        p.startKey = startKey;
        p.hasEnd = hasEnd;
        p.endValue = endValue;
        p.endKey = endKey;
        p.limit = limit;
        p.limitFromStart = limitFromStart;
        return p;
    }

    boolean isDefault() {
        return !orderSet && !hasStart && !hasEnd && limit == 0;
    }

    /** The value a child is ordered by under this query. */
    Object indexValue(String key, Object node) {
        switch (orderBy) {
            case VALUE:
                return node instanceof Map ? Collections.emptyMap() : node;
            case CHILD:
                Object v = Values.nodeAt(node, childPath, 0);
                return v instanceof Map ? Collections.emptyMap() : v;
            default:
                return null; // priorities are not used by the app: all children tie on null
        }
    }

    int compare(String k1, Object n1, String k2, Object n2) {
        if (orderBy == OrderBy.KEY) {
            return Values.KEY_ORDER.compare(k1, k2);
        }
        int c = Values.compareValues(indexValue(k1, n1), indexValue(k2, n2));
        return c != 0 ? c : Values.KEY_ORDER.compare(k1, k2);
    }

    Comparator<Map.Entry<String, Object>> comparator() {
        return (a, b) -> compare(a.getKey(), a.getValue(), b.getKey(), b.getValue());
    }

    private int compareToBound(String key, Object node, Object boundValue, String boundKey, boolean isStart) {
        if (orderBy == OrderBy.KEY) {
            return Values.KEY_ORDER.compare(key, (String) boundValue);
        }
        int c = Values.compareValues(indexValue(key, node), boundValue);
        if (c != 0) {
            return c;
        }
        if (boundKey == null) {
            return isStart ? 1 : -1;
        }
        return Values.KEY_ORDER.compare(key, boundKey);
    }

    /** The children of node that this query keeps, in query order. */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> window(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (!(node instanceof Map)) {
            return entries;
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (hasStart && compareToBound(e.getKey(), e.getValue(), startValue, startKey, true) < 0) {
                continue;
            }
            if (hasEnd && compareToBound(e.getKey(), e.getValue(), endValue, endKey, false) > 0) {
                continue;
            }
            entries.add(e);
        }
        entries.sort(comparator());
        if (limit > 0 && entries.size() > limit) {
            entries = limitFromStart
                    ? new ArrayList<>(entries.subList(0, limit))
                    : new ArrayList<>(entries.subList(entries.size() - limit, entries.size()));
        }
        return entries;
    }

    /** The node as this query sees it: only the kept children (a leaf stays as it is for default queries). */
    Object filter(Object node) {
        if (isDefault() || !(node instanceof Map)) {
            return isDefault() ? node : null;
        }
        List<Map.Entry<String, Object>> kept = window(node);
        if (kept.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : kept) {
            result.put(e.getKey(), e.getValue());
        }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueryParams && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "orderBy=" + orderBy + (childPath == null ? "" : ":" + Values.joinPath(childPath))
                + (hasStart ? " start=" + describe(startValue) + "," + startKey : "")
                + (hasEnd ? " end=" + describe(endValue) + "," + endKey : "")
                + (limit > 0 ? " limit=" + (limitFromStart ? "first " : "last ") + limit : "");
    }

    private static String describe(Object v) {
        return v == null ? "null" : v.getClass().getSimpleName() + ":" + v;
    }
}
