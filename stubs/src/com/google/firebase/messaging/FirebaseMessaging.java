/* Stand-in for Firebase's FirebaseMessaging: a push token made here once per app. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    /**
     * A local random id, ready at once; Firebase fetches tokens from its servers.
     */
    public Task<String> getToken() {
        return new Task<>(token);
    }
}
