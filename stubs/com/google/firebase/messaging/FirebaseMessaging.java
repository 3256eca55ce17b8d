// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: for running the app and tests without the service.
// Keeps the set of subscribed topics (getSubscribedTopics(); resetForTests() empties it).
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topic = checkTopic(topic);
        synchronized (topics) {
            topics.add(topic);
        }
        return done();
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topic = checkTopic(topic);
        synchronized (topics) {
            topics.remove(topic);
        }
        return done();
    }

    /** The topic without a "/topics/" prefix; throws for names the service would refuse. */
    private static String checkTopic(String topic) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return topic;
    }

    private static Task<Void> done() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(null));
        return source.getTask();
    }

    // ---------------------------------------------------------------- for tests and the host

    /** A copy of the subscribed topics, sorted. */
    public static Set<String> getSubscribedTopics() {
        synchronized (INSTANCE.topics) {
            return Collections.unmodifiableSet(new TreeSet<>(INSTANCE.topics));
        }
    }

    public static void resetForTests() {
        synchronized (INSTANCE.topics) {
            INSTANCE.topics.clear();
        }
    }
}
