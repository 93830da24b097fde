/*
 * Launches the app through Start with no save folder, then checks that the Capacitor bridge
 * returns the right plugin class for each of the two names the web page calls.
 */
package it.margine.books;

import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void bridgeServesBothPluginsByName() {
        Start host = new Start();
        host.launch(null);
        Bridge bridge = host.activity.getBridge();
        assertTrue(bridge.getPlugin("MargineFiles").getInstance() instanceof MargineFilesPlugin);
        assertTrue(bridge.getPlugin("MargineAppCheck").getInstance() instanceof MargineAppCheckPlugin);
    }
}
