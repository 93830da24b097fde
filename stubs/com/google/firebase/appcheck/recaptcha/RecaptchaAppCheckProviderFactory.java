/* Stand-in for Firebase App Check (no reachable registry serves it): random tokens for an hour. */
package com.google.firebase.appcheck.recaptcha;

import com.google.firebase.appcheck.AppCheckProviderFactory;
import com.google.firebase.appcheck.AppCheckToken;

import java.util.UUID;

public class RecaptchaAppCheckProviderFactory implements AppCheckProviderFactory {
    public static RecaptchaAppCheckProviderFactory getInstance(String siteKey) {
        return new RecaptchaAppCheckProviderFactory();
    }

    @Override
    public AppCheckToken issueToken() {
        return new AppCheckToken(UUID.randomUUID().toString(), System.currentTimeMillis() + 60 * 60 * 1000);
    }
}
