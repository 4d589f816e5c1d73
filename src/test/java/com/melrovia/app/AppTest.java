/*
 * Shared base for plugin tests: each test gets a freshly started host and calls one plugin, whose
 * id the subclass fixes in its constructor.
 */
package com.melrovia.app;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the plugin tests: MainActivity started, calls to one plugin. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private final String plugin;
    AppHost host;

    AppTest(String plugin) {
        this.plugin = plugin;
    }

    @Before
    public void start() throws Exception {
        host = AppHost.start();
    }

    // The data of a resolved call (null if none).
    JSONObject ok(String method, JSONObject options) throws Exception {
        // Fails the test with the full reply text when the call did not succeed.
        JSONObject reply = host.call(plugin, method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    String error(String method, JSONObject options) throws Exception {
        // Does not assert failure; a successful reply has no error object, so getJSONObject
        // throws.
        return host.call(plugin, method, options).getJSONObject("error").getString("message");
    }

    static JSONObject o(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }
}
