/*
 * Runs the MargineFiles plugin's methods through Start with raw bridge messages. Each test
 * launches the activity first, with either a temporary folder, where the simulated picker saves,
 * or null, where every picker is cancelled. Each test then checks both the answer text and the
 * bytes or characters that ended up on disk.
 */
package it.margine.books;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MargineFilesPluginTest {
    private static final String PDF = "JVBERi0xLjQK"; // "%PDF-1.4\n"

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Start host = new Start();
    /**
     * Pre-incremented in call, so the first message of each test instance carries id 1.
     */
    private int callbackId;

    private String call(String method, String options) throws InterruptedException {
        return host.post("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"MargineFiles\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
    }

    @Test
    public void getAppInfoResolvesTheManifestVersion() throws Exception {
        host.launch(null);
        // The expected fragment fixes the key order and needs versionCode to be a JSON number, not
        // a string.
        assertThat(call("getAppInfo", "{}"), containsString("\"data\":{\"version\":\"1.0\",\"versionCode\":1}"));
    }

    @Test
    public void savePdfReplacesTheChosenDocument() throws Exception {
        File pdf = folder.newFile("diario.pdf");
        // 100 zero bytes are written first. Reading back exactly the nine decoded bytes therefore
        // shows the document was replaced, not appended to or partly overwritten.
        Files.write(pdf.toPath(), new byte[100]);
        // Start resolves the picker to folder/EXTRA_TITLE, so the file is found only if the plugin
        // passed diario.pdf as the picker title.
        host.launch(folder.getRoot());
        assertThat(call("savePdf", "{\"data\":\"" + PDF + "\",\"filename\":\"diario.pdf\"}"), containsString("\"data\":{\"saved\":true}"));
        assertEquals("%PDF-1.4\n", Files.readString(pdf.toPath()));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, host.picker.getAction());
        assertEquals("application/pdf", host.picker.getType());
    }

    @Test
    public void saveJsonWritesUtf8TextUnderTheDefaultName() throws Exception {
        // No filename is sent, so the file can only appear under margine-backup.json if the plugin
        // supplies that name as the title.
        host.launch(folder.getRoot());
        // The accented letters are non-ASCII. Files.readString decodes UTF-8, so the equality
        // below holds only if the plugin wrote UTF-8.
        assertThat(call("saveJson", "{\"data\":\"{\\\"nota\\\":\\\"però è così\\\"}\"}"), containsString("\"data\":{\"saved\":true}"));
        assertEquals("{\"nota\":\"però è così\"}", Files.readString(folder.getRoot().toPath().resolve("margine-backup.json")));
        assertEquals("application/json", host.picker.getType());
    }

    @Test
    public void badInputIsRejectedAndACancelledPickerSavesNothing() throws Exception {
        // With no folder, any picker that opens is answered RESULT_CANCELED.
        host.launch(null);
        // A name not ending in .pdf is rejected with the same message used for bad or oversized
        // PDF data.
        assertThat(call("savePdf", "{\"data\":\"" + PDF + "\",\"filename\":\"diario.txt\"}"), containsString("PDF non valido o troppo grande"));
        assertThat(call("saveJson", "{\"data\":\"{}\",\"filename\":\"a/b.json\"}"), containsString("Nome del backup non valido."));
        // Two different kinds of bad data are expected to give the same rejection text.
        assertThat(call("savePdf", "{\"data\":\"@@@@\"}"), containsString("Documento PDF non valido."));
        assertThat(call("savePdf", "{\"data\":\"aGVsbG8=\"}"), containsString("Documento PDF non valido."));
        // Valid data with a cancelled picker resolves saved:false rather than rejecting.
        assertThat(call("saveJson", "{\"data\":\"{}\"}"), containsString("\"data\":{\"saved\":false}"));
    }
}
