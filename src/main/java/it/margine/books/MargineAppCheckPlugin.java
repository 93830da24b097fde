/*
 * Provides a Firebase App Check token to the web layer through the MargineAppCheck plugin. On
 * first use, getToken builds a single App Check instance with a reCAPTCHA provider keyed by a
 * string resource, then requests a token and resolves with the token and its expiry time. If setup
 * throws, the call is rejected as APP_CHECK_UNAVAILABLE. If fetching the token fails, it is
 * rejected as APP_CHECK_FAILED.
 */
package it.margine.books;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.recaptcha.RecaptchaAppCheckProviderFactory;

@CapacitorPlugin(name = "MargineAppCheck")
public class MargineAppCheckPlugin extends Plugin {
    private FirebaseAppCheck appCheck;

    /**
     * Synchronized so that concurrent calls initialize at most once. Later calls return the cached
     * instance without reading the key again.
     */
    private synchronized FirebaseAppCheck getAppCheck() {
        if (appCheck == null) {
            String recaptchaKey = getContext().getString(R.string.review_recaptcha_key);
            if (recaptchaKey.trim().isEmpty()) {
                throw new IllegalStateException("App Check non configurato.");
            }
            FirebaseApp app = FirebaseApp.initializeApp(getContext());
            if (app == null) {
                throw new IllegalStateException("Configurazione Firebase Android mancante.");
            }
            appCheck = FirebaseAppCheck.getInstance(app);
            appCheck.installAppCheckProviderFactory(
                RecaptchaAppCheckProviderFactory.getInstance(recaptchaKey)
            );
        }
        return appCheck;
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        try {
            // Passing false lets the SDK return a cached token that is still valid instead of
            // forcing a refresh.
            getAppCheck().getAppCheckToken(false)
                .addOnSuccessListener(token -> {
                    JSObject result = new JSObject();
                    result.put("token", token.getToken());
                    result.put("expireTimeMillis", token.getExpireTimeMillis());
                    call.resolve(result);
                })
                .addOnFailureListener(e -> call.reject(
                    "Verifica dell'app non riuscita. Riprova.",
                    "APP_CHECK_FAILED",
                    e
                ));
        } catch (Exception e) {
            // Catches the IllegalStateException thrown by getAppCheck when the key or the Firebase
            // configuration is missing.
            call.reject(
                "La scrittura assistita non è disponibile in questa versione dell'app.",
                "APP_CHECK_UNAVAILABLE",
                e
            );
        }
    }
}
