/*
 * Sends two getToken calls through Start's bridge and checks that both get back the same token
 * with a future expiry.
 */
package it.margine.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MargineAppCheckPluginTest {
    private final Start host = new Start();

    /**
     * Builds the JSON message the web side would post to the bridge.
     */
    private JSONObject getToken(String callbackId) throws Exception {
        String answer = host.post("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"MargineAppCheck\",\"methodName\":\"getToken\",\"options\":{}}");
        // The answer is the script evaluated in the WebView, so the JSON payload is taken from
        // just after the first '(' up to, but not including, the last character.
        return new JSONObject(answer.substring(answer.indexOf('(') + 1, answer.length() - 1)).getJSONObject("data");
    }

    @Test
    public void getTokenResolvesAndReusesAStillValidToken() throws Exception {
        host.launch(null);
        JSONObject first = getToken("1");
        // The second call is expected to reuse the first token, because that token has not yet
        // expired.
        JSONObject second = getToken("2");
        assertTrue(first.getLong("expireTimeMillis") > System.currentTimeMillis());
        assertEquals(first.getString("token"), second.getString("token"));
    }
}
