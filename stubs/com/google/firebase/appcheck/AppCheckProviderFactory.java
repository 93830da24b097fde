/* Stand-in for Firebase App Check (no reachable registry serves it): what issues the tokens. */
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
    /**
     * Firebase's interface instead declares create(FirebaseApp), which returns an
     * AppCheckProvider.
     */
    AppCheckToken issueToken();
}
