/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of the Firebase Cloud Messaging
 * SDK, which needs Firebase's servers and an initialised FirebaseApp. Keeps the topics this app
 * is subscribed to in a set (process-wide); subscribing and unsubscribing always succeed, and the
 * returned task is already complete. getSubscribedTopics and reset are the stand-in's own, for
 * tests to read and to start afresh.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new TreeSet<>(topics));
    }
}
