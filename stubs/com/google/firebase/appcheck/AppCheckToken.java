/* Stand-in for Firebase App Check (no reachable registry serves it): a token and its expiry. */
package com.google.firebase.appcheck;

public final class AppCheckToken {
    private final String token;
    private final long expireTimeMillis;

    /**
     * Public constructor here; Firebase's AppCheckToken is abstract.
     */
    public AppCheckToken(String token, long expireTimeMillis) {
        this.token = token;
        this.expireTimeMillis = expireTimeMillis;
    }

    public String getToken() {
        return token;
    }

    public long getExpireTimeMillis() {
        return expireTimeMillis;
    }
}
