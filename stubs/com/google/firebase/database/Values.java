// Part of the stand-in for Firebase Realtime Database: in-memory, for running the app and tests without the service.
// Converts between the stored tree (null, Boolean, Long, Double, String, unmodifiable maps of
// String -> node, never empty) and plain Java values, beans and Kotlin data classes. It also holds
// the ordering rules of keys and values.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Values {

    private Values() {
    }

    // ---------------------------------------------------------------- paths and keys

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        if (path == null) {
            return segments;
        }
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            if (i == 0 && segment.equals(".info")) {
                continue;
            }
            if (!isValidKey(segment)) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Paths must not contain '.', '#', '$', '[' or ']'");
            }
        }
        return segments;
    }

    static boolean isValidKey(String key) {
        if (key.isEmpty()) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 32 || c == 127) {
                return false;
            }
        }
        return true;
    }

    static String joinPath(List<String> segments) {
        if (segments.isEmpty()) {
            return "/";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : segments) {
            sb.append('/').append(s);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- tree access

    @SuppressWarnings("unchecked")
    static Object childOf(Object node, String key) {
        if (node instanceof Map) {
            return ((Map<String, Object>) node).get(key);
        }
        return null;
    }

    static Object nodeAt(Object node, List<String> segments, int from) {
        Object current = node;
        for (int i = from; i < segments.size() && current != null; i++) {
            current = childOf(current, segments.get(i));
        }
        return current;
    }

    /** Returns a copy of node with value placed at segments[from..]; unchanged branches are shared. */
    @SuppressWarnings("unchecked")
    static Object setAt(Object node, List<String> segments, int from, Object value) {
        if (from == segments.size()) {
            return value;
        }
        String key = segments.get(from);
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        Object oldChild = map.get(key);
        Object newChild = setAt(oldChild, segments, from + 1, value);
        if (newChild == oldChild) {
            return node; // nothing changed, e.g. removing below a leaf or below nothing
        }
        Map<String, Object> copy = new HashMap<>(map);
        if (newChild == null) {
            copy.remove(key);
        } else {
            copy.put(key, newChild);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    // ---------------------------------------------------------------- Java value -> node

    private static final Object TIMESTAMP_MARK = ServerValue.TIMESTAMP;

    /**
     * Converts a value handed to setValue/updateChildren into a node. With now == null the
     * ServerValue.TIMESTAMP placeholder is kept (for onDisconnect writes), otherwise it becomes now.
     */
    static Object toNode(Object value, Long now) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Short and Byte values are widened to Long here, unlike the Firebase client, which
        // rejects numbers of those types and asks for an int, long, float or double.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid value: NaN and Infinity are not supported");
            }
            return d;
        }
        // A Character is written as a one-letter String in this stub, unlike the Firebase client,
        // which throws because characters are not supported and Strings should be used.
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (isTimestampPlaceholder(map)) {
                return now == null ? TIMESTAMP_MARK : now;
            }
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Only maps with String keys can be written, found key " + e.getKey());
                }
                String key = (String) e.getKey();
                if (!isValidKey(key)) {
                    throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                }
                Object child = toNode(e.getValue(), now);
                if (child != null) {
                    result.put(key, child);
                }
            }
            return result.isEmpty() ? null : Collections.unmodifiableMap(result);
        }
        if (value instanceof Collection) {
            return listToNode(new ArrayList<Object>((Collection<?>) value), now);
        }
        // Object arrays are written like Lists, under keys "0", "1" and so on, in this stub,
        // unlike the Firebase client, which throws for every array type when serializing.
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            Collections.addAll(list, (Object[]) value);
            return listToNode(list, now);
        }
        if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing primitive arrays is not supported, use a List");
        }
        return beanToNode(value, now);
    }

    static boolean isTimestampPlaceholder(Map<?, ?> map) {
        return map.size() == 1 && "timestamp".equals(map.get(".sv"));
    }

    private static Object listToNode(List<Object> list, Long now) {
        Map<String, Object> result = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            Object child = toNode(list.get(i), now);
            if (child != null) {
                result.put(Integer.toString(i), child);
            }
        }
        return result.isEmpty() ? null : Collections.unmodifiableMap(result);
    }

    private static Object beanToNode(Object bean, Long now) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : readBean(bean).entrySet()) {
            Object child = toNode(e.getValue(), now);
            if (child != null) {
                result.put(e.getKey(), child);
            }
        }
        // A bean with no readable properties at all gives null here, so the write acts as a
        // delete. The Firebase client throws instead when a class has no properties to serialize.
        return result.isEmpty() ? null : Collections.unmodifiableMap(result);
    }

    /** Replaces kept TIMESTAMP placeholders with now. */
    @SuppressWarnings("unchecked")
    static Object resolveTimestamps(Object node, long now) {
        if (node == TIMESTAMP_MARK) {
            return now;
        }
        if (node instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                copy.put(e.getKey(), resolveTimestamps(e.getValue(), now));
            }
            return Collections.unmodifiableMap(copy);
        }
        return node;
    }

    /** Properties of a bean or Kotlin data class: public getters and public fields, minus @Exclude. */
    private static Map<String, Object> readBean(Object bean) {
        Class<?> cls = bean.getClass();
        Map<String, Object> props = new LinkedHashMap<>();
        for (Method m : cls.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                    || m.getDeclaringClass() == Object.class || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            // Property names come only from the getter or field name in this stub. The Firebase
            // client's PropertyName annotation is never read here, so a renamed property is stored
            // under its plain name.
            String name = propertyNameOfGetter(m);
            if (name == null || m.isAnnotationPresent(Exclude.class) || isFieldExcluded(cls, name)) {
                continue;
            }
            try {
                m.setAccessible(true);
                props.put(name, m.invoke(bean));
            } catch (Exception e) {
                throw new DatabaseException("Could not read property " + name + " of " + cls.getName(), e);
            }
        }
        for (Field f : cls.getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isAnnotationPresent(Exclude.class)
                    || props.containsKey(f.getName())) {
                continue;
            }
            try {
                props.put(f.getName(), f.get(bean));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not read field " + f.getName() + " of " + cls.getName(), e);
            }
        }
        return props;
    }

    private static String propertyNameOfGetter(Method m) {
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3 && !n.equals("getClass")) {
            return decapitalize(n.substring(3));
        }
        if (n.startsWith("is") && n.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return decapitalize(n.substring(2));
        }
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private static boolean isFieldExcluded(Class<?> cls, String name) {
        Field f = findField(cls, name);
        if (f == null) {
            f = findField(cls, "is" + capitalize(name));
        }
        return f != null && f.isAnnotationPresent(Exclude.class);
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- node -> Java value

    /** The node as plain Java values: HashMap, ArrayList (for array-like nodes), Long, Double, ... */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        int max = arrayLikeMax(map);
        if (max >= 0) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toPlain(map.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            result.put(e.getKey(), toPlain(e.getValue()));
        }
        return result;
    }

    /** As the real client does: keys all small non-negative integers, more than half filled. */
    private static int arrayLikeMax(Map<String, Object> map) {
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = parseIntKey(key);
            if (i == null || i < 0) {
                return -1;
            }
            max = Math.max(max, i);
        }
        return max < 2 * map.size() ? max : -1;
    }

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object node, Class<T> cls) {
        return (T) convert(node, cls);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return convert(node, upper.length > 0 ? upper[0] : Object.class);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<String, Object> e : asMap(node, type).entrySet()) {
                    result.put(e.getKey(), convert(e.getValue(), args[1]));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                Collection<Object> result = Set.class.isAssignableFrom(raw)
                        ? new java.util.LinkedHashSet<>() : new ArrayList<>();
                for (Object child : childrenInKeyOrder(node, type)) {
                    result.add(convert(child, args[0]));
                }
                return result;
            }
            return convert(node, raw);
        }
        if (type instanceof GenericArrayType) {
            throw new DatabaseException("Arrays are not supported, use a List instead");
        }
        if (!(type instanceof Class)) {
            return toPlain(node);
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Object.class) {
            return toPlain(node);
        }
        if (cls == String.class) {
            if (node instanceof String) {
                return node;
            }
            throw failed(node, cls);
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            throw failed(node, cls);
        }
        if (cls == Long.class || cls == long.class) {
            if (node instanceof Long) {
                return node;
            }
            if (node instanceof Double) {
                double d = (Double) node;
                if (d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                    return (long) d;
                }
            }
            throw failed(node, cls);
        }
        if (cls == Integer.class || cls == int.class) {
            if (node instanceof Number) {
                double d = ((Number) node).doubleValue();
                if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                    return ((Number) node).intValue();
                }
            }
            throw failed(node, cls);
        }
        if (cls == Double.class || cls == double.class) {
            if (node instanceof Number) {
                return ((Number) node).doubleValue();
            }
            throw failed(node, cls);
        }
        if (cls == Float.class || cls == float.class) {
            if (node instanceof Number) {
                return ((Number) node).floatValue();
            }
            throw failed(node, cls);
        }
        if (cls == Short.class || cls == short.class || cls == Byte.class || cls == byte.class
                || cls == Character.class || cls == char.class) {
            throw new DatabaseException("Deserializing values to " + cls.getSimpleName() + " is not supported");
        }
        if (cls.isEnum()) {
            if (node instanceof String) {
                try {
                    return Enum.valueOf((Class<? extends Enum>) cls, (String) node);
                } catch (IllegalArgumentException e) {
                    throw new DatabaseException("Could not find enum value of " + cls.getName() + " for value \"" + node + "\"");
                }
            }
            throw failed(node, cls);
        }
        if (Map.class.isAssignableFrom(cls)) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> e : asMap(node, cls).entrySet()) {
                result.put(e.getKey(), toPlain(e.getValue()));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            List<Object> result = new ArrayList<>();
            for (Object child : childrenInKeyOrder(node, cls)) {
                result.add(toPlain(child));
            }
            return result;
        }
        if (cls.isArray()) {
            throw new DatabaseException("Arrays are not supported, use a List instead");
        }
        return toBean(node, cls);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node, Type type) {
        if (node instanceof Map) {
            return (Map<String, Object>) node;
        }
        throw failed(node, type);
    }

    private static List<Object> childrenInKeyOrder(Object node, Type type) {
        Map<String, Object> map = asMap(node, type);
        List<String> keys = new ArrayList<>(map.keySet());
        keys.sort(KEY_ORDER);
        List<Object> result = new ArrayList<>();
        for (String k : keys) {
            result.add(map.get(k));
        }
        return result;
    }

    private static DatabaseException failed(Object node, Type type) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + type.getTypeName());
    }

    private static Object toBean(Object node, Class<?> cls) {
        Map<String, Object> map = asMap(node, cls);
        Object bean;
        try {
            Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + cls.getName()
                    + " does not define a no-argument constructor. If you are using a Kotlin data class, give every parameter a default value.");
        } catch (Exception e) {
            throw new DatabaseException("Could not create an instance of " + cls.getName(), e);
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            setProperty(bean, cls, e.getKey(), e.getValue());
        }
        return bean;
    }

    private static void setProperty(Object bean, Class<?> cls, String name, Object node) {
        String cap = capitalize(name);
        Method setter = findSetter(cls, "set" + cap);
        if (setter != null && !setter.isAnnotationPresent(Exclude.class)) {
            Field f = findField(cls, name);
            if (f != null && f.isAnnotationPresent(Exclude.class)) {
                return;
            }
            try {
                setter.setAccessible(true);
                setter.invoke(bean, convertForSlot(node, setter.getGenericParameterTypes()[0], setter.getParameterTypes()[0]));
                return;
            } catch (DatabaseException e) {
                throw e;
            } catch (Exception e) {
                throw new DatabaseException("Could not set property " + name + " of " + cls.getName(), e);
            }
        }
        Field field = findField(cls, name);
        if (field == null) {
            Field isField = findField(cls, "is" + cap);
            if (isField != null && (isField.getType() == boolean.class || isField.getType() == Boolean.class)) {
                field = isField;
            }
        }
        if (field == null || field.isAnnotationPresent(Exclude.class) || Modifier.isTransient(field.getModifiers())) {
            // A stored key with no matching setter or field is dropped silently here. The Firebase
            // client also skips it but logs a warning, or throws when the class carries
            // ThrowOnExtraProperties, which this stub never checks.
            return; // extra property: ignored
        }
        try {
            field.setAccessible(true);
            field.set(bean, convertForSlot(node, field.getGenericType(), field.getType()));
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Could not set field " + name + " of " + cls.getName(), e);
        }
    }

    private static Object convertForSlot(Object node, Type genericType, Class<?> rawType) {
        Object value = convert(node, genericType);
        if (value == null && rawType.isPrimitive()) {
            throw new DatabaseException("Cannot store null in a primitive property of type " + rawType.getName());
        }
        return value;
    }

    private static Method findSetter(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()) {
                    return m;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- ordering

    /** Parses keys the real database treats as integers: 32-bit, no leading zeros, no "-0". */
    static Integer parseIntKey(String key) {
        int len = key.length();
        if (len == 0 || len > 11) {
            return null;
        }
        int start = key.charAt(0) == '-' ? 1 : 0;
        if (start == len) {
            return null;
        }
        if (key.charAt(start) == '0' && (len - start > 1 || start == 1)) {
            return null;
        }
        for (int i = start; i < len; i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        long v = Long.parseLong(key);
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
            return null;
        }
        return (int) v;
    }

    /** Integer-like keys first, numerically; then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        if (a.equals(b)) {
            return 0;
        }
        Integer ia = parseIntKey(a);
        Integer ib = parseIntKey(b);
        if (ia != null && ib != null) {
            int c = Integer.compare(ia, ib);
            return c != 0 ? c : Integer.compare(a.length(), b.length());
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    };

    private static int typeRank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        if (v instanceof String) {
            return 4;
        }
        return 5;
    }

    /** null < false < true < numbers < strings < objects (objects are all equal). */
    static int compareValues(Object a, Object b) {
        int ra = typeRank(a);
        int rb = typeRank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }
}
