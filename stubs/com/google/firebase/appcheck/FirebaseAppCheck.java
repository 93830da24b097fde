/* Stand-in for Firebase App Check (no reachable registry serves it): reuses a token until it expires. */
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAppCheck {
    private static final Map<String, FirebaseAppCheck> INSTANCES = new HashMap<>();

    private AppCheckProviderFactory factory;
    private AppCheckToken token;

    public static synchronized FirebaseAppCheck getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app.getName(), name -> new FirebaseAppCheck());
    }

    public synchronized void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        this.factory = factory;
    }

    public synchronized Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        if (forceRefresh || token == null || token.getExpireTimeMillis() <= System.currentTimeMillis()) {
            token = factory.issueToken();
        }
        // Resolves at once with a locally issued token; Firebase fetches tokens asynchronously
        // from its servers.
        return Tasks.forResult(token);
    }
}
