/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase of the Firebase Realtime Database
 * SDK, which is not served here and needs Firebase's servers. Plays the server: one in-memory
 * tree of paths for the whole process (a node holds a value, or named children). Values written
 * with setValue reach every ValueEventListener on that path, on a path above it or below it
 * whose value changed; a listener also gets the current value when added. Listeners are called on
 * the main thread, and not after they were removed.
 * reset() is the stand-in's own: it empties the tree and forgets every listener, as a fresh
 * server (for tests).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Map<String, Object> root = new TreeMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    static String normalize(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (normalized.length() > 0) {
                    normalized.append('/');
                }
                normalized.append(segment);
            }
        }
        return normalized.toString();
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /**
     * True when one path is the other or lies below it.
     */
    private static boolean related(String a, String b) {
        return a.equals(b) || a.isEmpty() || b.isEmpty() || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /**
     * The value at the path: a leaf value, a copy of the children as nested maps, or null.
     */
    synchronized Object read(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return copy(node);
    }

    synchronized void write(String path, Object value) {
        Map<String, Object> before = new LinkedHashMap<>();
        for (String listened : listeners.keySet()) {
            if (related(listened, path)) {
                before.put(listened, read(listened));
            }
        }

        Object newValue = copy(value);
        String[] segments = segments(path);
        if (segments.length == 0) {
            root = newValue instanceof Map ? castMap(newValue) : new TreeMap<String, Object>();
        } else {
            Map<String, Object> node = root;
            List<Map<String, Object>> parents = new ArrayList<>();
            for (int i = 0; i < segments.length - 1; i++) {
                Object child = node.get(segments[i]);
                if (!(child instanceof Map)) {
                    if (newValue == null) {
                        break;
                    }
                    child = new TreeMap<String, Object>();
                    node.put(segments[i], child);
                }
                parents.add(node);
                node = castMap(child);
            }
            if (parents.size() == segments.length - 1) {
                if (newValue == null) {
                    node.remove(segments[segments.length - 1]);
                    // Firebase keeps no empty nodes: emptied parents go too.
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(segments[i]);
                        node = parents.get(i);
                    }
                } else {
                    node.put(segments[segments.length - 1], newValue);
                }
            }
        }

        for (Map.Entry<String, Object> entry : before.entrySet()) {
            Object after = read(entry.getKey());
            if (!Objects.equals(entry.getValue(), after)) {
                for (ValueEventListener listener : new ArrayList<>(listeners.get(entry.getKey()))) {
                    deliver(entry.getKey(), listener, after);
                }
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(path, list);
        }
        list.add(listener);
        deliver(path, listener, read(path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) {
            while (list.remove(listener)) {
                // every registration of this listener on this path
            }
            if (list.isEmpty()) {
                listeners.remove(path);
            }
        }
    }

    private synchronized boolean isListening(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        return list != null && list.contains(listener);
    }

    private void deliver(final String path, final ValueEventListener listener, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isListening(path, listener)) {
                    listener.onDataChange(new DataSnapshot(value));
                }
            }
        });
    }

    /**
     * A deep copy; maps become sorted maps without null or empty children.
     */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = copy(entry.getValue());
            if (child != null && !(child instanceof Map && ((Map<?, ?>) child).isEmpty())) {
                copy.put(String.valueOf(entry.getKey()), child);
            }
        }
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }
}
