/* Stand-in for Firebase's FirebaseApp (the real SDK is AARs that reach Google): the default app. */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /**
     * Tracks the default app only; Firebase's getApps also lists apps made under other names.
     */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return instance == null ? Collections.emptyList() : Collections.singletonList(instance);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance != null) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        instance = new FirebaseApp(options);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return instance;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
