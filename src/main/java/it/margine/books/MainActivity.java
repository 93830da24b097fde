/*
 * Registers both native plugins before super.onCreate starts the Capacitor bridge, so the web
 * layer can reach them.
 */
package it.margine.books;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MargineFilesPlugin.class);
        registerPlugin(MargineAppCheckPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
