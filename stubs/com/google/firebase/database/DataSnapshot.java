// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
// getValue maps a node back: String, Integer, Long, or a class with a no-argument constructor and
// public fields.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads back nodes of the in-memory tree. Unlike the Firebase client, which puts integer keys
 * first in numeric order and also maps values through getters and setters, this stub's getChildren
 * follows plain string order and its getValue fills public fields only.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                list.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return list;
    }

    public <T> T getValue(Class<T> type) {
        @SuppressWarnings("unchecked") T result = (T) convert(value, type);
        return result;
    }

    private static Object convert(Object node, Class<?> type) {
        if (node == null) {
            return null;
        }
        if (type == String.class && node instanceof String) {
            return node;
        }
        if ((type == Integer.class || type == int.class) && node instanceof Long) {
            return ((Long) node).intValue();
        }
        if ((type == Long.class || type == long.class) && node instanceof Long) {
            return node;
        }
        if ((type == Double.class || type == double.class) && node instanceof Number) {
            return ((Number) node).doubleValue();
        }
        if ((type == Boolean.class || type == boolean.class) && node instanceof Boolean) {
            return node;
        }
        if (!(node instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + node + " to " + type.getName());
        }
        try {
            Object object = type.getDeclaredConstructor().newInstance();
            Map<?, ?> map = (Map<?, ?>) node;
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && map.containsKey(field.getName())) {
                    field.set(object, convert(map.get(field.getName()), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't convert to " + type.getName(), e);
        }
    }
}
