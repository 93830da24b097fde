/*
 * Plays both the device and the web page around MainActivity. Call launch before post. launch sets
 * a WebView package, builds the activity and keeps its WebView. post hands a raw message to the
 * bridge's JavaScript interface, waits with settle for the plugin thread and the main looper, and
 * answers any picker the call opened. The folder and the last picker intent stay on the instance
 * between calls.
 */
package it.margine.books;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start under Robolectric, the Android host: launches MainActivity and plays the device's part
 * (a WebView package, the service worker controller, a document picker saving into the folder or
 * cancelled without one) and the web page's. Not run by plain mvn test (no test pattern matches):
 *     mvn test -Dtest=Start -Dcalls=calls.txt -Dfolder=saved
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    MainActivity activity;
    WebView webView;
    /**
     * Null makes every picker come back cancelled with no data.
     */
    File folder;
    // The last picker opened.
    Intent picker;

    @Test
    public void run() throws Exception {
        // Without -Dfolder every save is cancelled.
        String folderName = System.getProperty("folder");
        launch(folderName == null ? null : new File(folderName));
        // Each non-blank line is one bridge message. The printed value is its answer, or "null"
        // when nothing new reached the WebView.
        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
            if (!line.isBlank()) System.out.println(post(line));
        }
    }

    void launch(File folder) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        // Must happen before the activity is built, so code that asks for the current WebView
        // package during setup finds one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        this.folder = folder;
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a call as native-bridge.js does; returns the answer that reached the WebView, or null. */
    String post(String message) throws InterruptedException {
        // Kept only for the identity comparison at the end.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        settle();
        // Only the next started-for-result intent is taken, so one picker per call is answered.
        var started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null) {
            picker = started.intent;
            // For example, a picker titled diario.pdf with folder saved gives
            // file:.../saved/diario.pdf and RESULT_OK. With no folder, the result is
            // RESULT_CANCELED with null data.
            Intent chosen = folder == null ? null
                : new Intent().setData(Uri.fromFile(new File(folder, picker.getStringExtra(Intent.EXTRA_TITLE))));
            shadowOf(activity).receiveResult(picker, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
            // Delivering the result can queue more work on the plugin thread and the main thread,
            // so both are drained again before reading the answer.
            settle();
        }
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        // The same string object: nothing new reached the WebView.
        return answer == before ? null : answer;
    }

    // Waits for the bridge's plugin thread, then runs what it left on the main thread.
    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind earlier plugin work on the bridge's thread, so reaching
        // it means that work has run.
        activity.getBridge().execute(done::countDown);
        // If the wait times out, await returns false and post carries on regardless.
        done.await(10, TimeUnit.SECONDS);
        // Runs the tasks the plugin thread posted to the main thread, such as the evaluated
        // JavaScript answer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Robolectric has no WebView provider.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A new anonymous controller on every call: it has no settings, and it drops whatever
            // client it is given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
