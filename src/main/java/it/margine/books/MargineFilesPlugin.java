/*
 * Lets the web layer read the app version and save a PDF or JSON backup to a location the user
 * picks. savePdf and saveJson check the payload and filename, then open the system create-document
 * picker. The call stays pending until saveResult gets the picker's answer. saveResult reads the
 * original call's data again, decodes it according to the method that started it, and writes it to
 * the chosen document.
 */
package it.margine.books;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "MargineFiles")
public class MargineFilesPlugin extends Plugin {
    /**
     * Limit on decoded size: 25 MB, or 26214400 bytes. The same limit applies to the UTF-8 bytes
     * of JSON backups.
     */
    private static final int MAX_DOCUMENT_BYTES = 25 * 1024 * 1024;
    // Upper bound on the length of the Base64-encoded PDF payload
    private static final int MAX_BASE64_CHARS = 35 * 1024 * 1024;

    @PluginMethod
    public void getAppInfo(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(),
                0
            );
            JSObject result = new JSObject();
            result.put("version", info.versionName);
            // getLongVersionCode exists only from API 28 (P). Older devices use the int
            // versionCode instead.
            result.put(
                "versionCode",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode
            );
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException e) {
            call.reject("Versione dell’app non disponibile.", e);
        }
    }

    @PluginMethod
    public void savePdf(PluginCall call) {
        String data = call.getString("data");
        String filename = call.getString("filename", "margine-diario.pdf");
        // The filename needs 1 to 150 characters from the set, followed by .pdf. For example,
        // "diario-2.pdf" passes, but "a b.pdf" and "x.PDF" fail. The Base64 length is checked
        // before decoding, so an oversized payload is never decoded.
        if (data == null || data.length() > MAX_BASE64_CHARS || !filename.matches("[A-Za-z0-9._-]{1,150}\\.pdf")) {
            call.reject("PDF non valido o troppo grande (massimo 25 MB).");
            return;
        }
        try {
            // This decode only validates. saveResult decodes the same string again when it writes.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // Accepts 5 to 26214400 bytes whose first five bytes are the ASCII header %PDF-.
            if (bytes.length > MAX_DOCUMENT_BYTES || bytes.length < 5 || !(new String(bytes, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"))) {
                call.reject("Documento PDF non valido.");
                return;
            }
        } catch (IllegalArgumentException e) {
            call.reject("Documento PDF non valido.", e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        try {
            // Capacitor keeps the call and passes it to saveResult when the picker returns.
            startActivityForResult(call, intent, "saveResult");
        } catch (ActivityNotFoundException e) {
            call.reject("Nessuna applicazione disponibile per salvare il documento.", e);
        }
    }

    @PluginMethod
    public void saveJson(PluginCall call) {
        String data = call.getString("data");
        String filename = call.getString("filename", "margine-backup.json");
        // The limit counts UTF-8 bytes, not characters, so multibyte text reaches it with fewer
        // characters.
        if (data == null || data.getBytes(StandardCharsets.UTF_8).length > MAX_DOCUMENT_BYTES) {
            call.reject("Backup non valido o troppo grande (massimo 25 MB).");
            return;
        }
        // Unlike savePdf, no extension is required.
        if (!filename.matches("[A-Za-z0-9._-]{1,150}")) {
            call.reject("Nome del backup non valido.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, filename);
        try {
            startActivityForResult(call, intent, "saveResult");
        } catch (ActivityNotFoundException e) {
            call.reject("Nessuna applicazione disponibile per salvare il documento.", e);
        }
    }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject response = new JSObject();
        // Cancelling the picker or getting no URI back is not an error: the call resolves with
        // saved false.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            response.put("saved", false);
            call.resolve(response);
            return;
        }
        // Mode "wt" truncates an existing document, so no longer, older content is left after the
        // new bytes.
        try (OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData(), "wt")) {
            if (output == null) throw new IOException("Documento non accessibile.");
            String data = call.getString("data");
            if (data == null) throw new IOException("Contenuto del backup non disponibile. Riprova l'esportazione.");
            // The original method name selects the encoding: savePdf data is Base64, and anything
            // else is written as UTF-8.
            byte[] bytes = call.getMethodName().equals("savePdf")
                ? Base64.decode(data, Base64.DEFAULT)
                : data.getBytes(StandardCharsets.UTF_8);
            output.write(bytes);
            output.flush();
        } catch (IOException | SecurityException e) {
            call.reject("Impossibile salvare il backup nella posizione scelta.", e);
            return;
        }
        response.put("saved", true);
        call.resolve(response);
    }

}
