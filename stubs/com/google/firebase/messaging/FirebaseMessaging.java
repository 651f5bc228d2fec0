// Stand-in for Firebase Cloud Messaging's client on the phone (the push service is not here).
// a() gives the device's token, made once on this machine and kept; h is the task whose result
// is the set of topics this device is subscribed to; f runs the client's background work.
package com.google.firebase.messaging;

import com.google.firebase.FirebaseApp;

import R0.i_2;
import R0.p_2;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static String token;

    public final ExecutorService f = Executors.newSingleThreadExecutor();
    public final Set<String> topics = Collections.synchronizedSet(new TreeSet<>());
    public final p_2 h;

    private FirebaseMessaging() {
        i_2 source = new i_2();
        source.a(topics);
        h = source.a;
    }

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public String a() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
            }
            return token;
        }
    }
}
