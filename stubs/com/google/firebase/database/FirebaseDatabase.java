// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
// The game's server is not rebuilt: one in-memory tree per process holds the data, so that two
// players of one process meet through it. A node is a String, Long, Double, Boolean or a sorted
// map of children; a write replaces the maps along its path, so a snapshot never changes.
// Listeners are called on the main looper, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private long pushCounter;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** One listener attached at one path; single is for addListenerForSingleValueEvent. */
    private static final class Registration {
        final String path;
        final Object listener;
        final boolean single;

        Registration(String path, Object listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }

    synchronized String nextPushKey() {
        // Keys sort in creation order, like the real client's push ids.
        return String.format("-%013d%06d", System.currentTimeMillis(), ++pushCounter);
    }

    synchronized Object valueAt(String path) {
        return at(root, path);
    }

    synchronized void write(String path, Object value) {
        Object oldRoot = root;
        root = with(root, segments(path), 0, value);
        for (Registration r : new ArrayList<>(registrations)) {
            if (overlaps(path, r.path)) {
                Object before = at(oldRoot, r.path);
                Object after = at(root, r.path);
                if (r.listener instanceof ValueEventListener) {
                    if (!Objects.equals(before, after)) {
                        post(r, () -> ((ValueEventListener) r.listener).onDataChange(snapshot(r.path, after)));
                    }
                } else {
                    childEvents(r, before, after);
                }
            }
        }
    }

    synchronized void addValueListener(String path, ValueEventListener listener, boolean single) {
        Registration r = new Registration(path, listener, single);
        registrations.add(r);
        Object value = valueAt(path);
        post(r, () -> listener.onDataChange(snapshot(path, value)));
    }

    synchronized void addChildListener(String path, ChildEventListener listener) {
        Registration r = new Registration(path, listener, false);
        registrations.add(r);
        childEvents(r, null, valueAt(path));
    }

    synchronized void removeListener(String path, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    private void childEvents(Registration r, Object before, Object after) {
        Map<String, Object> old = children(before);
        Map<String, Object> now = children(after);
        ChildEventListener listener = (ChildEventListener) r.listener;
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            String key = e.getKey();
            String previousKey = previous;
            DataSnapshot child = snapshot(child(r.path, key), e.getValue());
            if (!old.containsKey(key)) {
                post(r, () -> listener.onChildAdded(child, previousKey));
            } else if (!old.get(key).equals(e.getValue())) {
                post(r, () -> listener.onChildChanged(child, previousKey));
            }
            previous = key;
        }
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot child = snapshot(child(r.path, e.getKey()), e.getValue());
                post(r, () -> listener.onChildRemoved(child));
            }
        }
    }

    /** Delivers on the main looper, unless the listener was removed meanwhile. */
    private void post(Registration r, Runnable event) {
        mainHandler.post(() -> {
            synchronized (this) {
                if (!registrations.contains(r)) {
                    return;
                }
                if (r.single) {
                    registrations.remove(r);
                }
            }
            event.run();
        });
    }

    private DataSnapshot snapshot(String path, Object value) {
        return new DataSnapshot(new DatabaseReference(this, path), value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return (node instanceof Map) ? (Map<String, Object>) node : new TreeMap<>();
    }

    private static Object at(Object node, String path) {
        for (String key : segments(path)) {
            node = children(node).get(key);
        }
        return node;
    }

    /** The tree with value put at the path; emptied maps are dropped, as Firebase keeps none. */
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(children(node));
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    static String child(String path, String key) {
        return path.isEmpty() ? key : path + "/" + key;
    }

    static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    /** True when one path is the other or lies below it. */
    private static boolean overlaps(String a, String b) {
        return a.equals(b) || a.isEmpty() || b.isEmpty() || a.startsWith(b + "/") || b.startsWith(a + "/");
    }
}
