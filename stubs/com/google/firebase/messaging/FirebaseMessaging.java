// Stand-in for Firebase Cloud Messaging's client on the phone (the push service is not here).
// blockingGetToken() gives the device's token, made once on this machine and kept; topicsTask is
// the task whose result is the set of topics this device is subscribed to; executor runs the
// client's background work.
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import tasks.Task;
import tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Set<String> topics = Collections.synchronizedSet(new TreeSet<>());
    public final Task topicsTask;

    private FirebaseMessaging() {
        TaskCompletionSource source = new TaskCompletionSource();
        source.setResult(topics);
        topicsTask = source.task;
    }

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public String blockingGetToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
            }
            return token;
        }
    }
}
