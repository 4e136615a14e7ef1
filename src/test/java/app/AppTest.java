/*
 * Robolectric tests of startup, of the settings path and of HttpClient retries. restart clears the
 * ConfigManager singleton and calls onCreate again on the same Application. Stored settings
 * therefore survive between restarts as on a device, while the manager is rebuilt from them.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import app.io.FileUtil;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.prefs.PrefAccessor;
import app.vpn.ConfigManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Restarts the app as Android would on its next launch. */
    public static App restart() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Cleared so that the getInstance in onCreate doesn't reuse the previous start's manager.
        ConfigManager.instance = null;
        app.onCreate();
        return app;
    }

    @Test
    public void startMakesTheTokenOnceAndLoadsTheStoredServers() {
        App app = restart();
        assertEquals(app.getFilesDir().getAbsolutePath(), FileUtil.baseDir);
        // no stored list: the built-in one can't be read here, yet the app is up
        assertNull(ConfigManager.getInstance().servers);
        // The token read from settings must equal the manager's, and a second start must keep it,
        // showing it is made once and stored.
        String token = app.prefs.getString("pref_firebase_token", null);
        assertNotNull(token);
        assertEquals(token, ConfigManager.getInstance().firebaseToken);

        // Storing a server list makes the next start load it instead of the built-in one; the
        // port-1 URLs are never contacted here.
        PrefAccessor.write(app, "app_id", "pref_api_servers", "[{\"config\":\"http://127.0.0.1:1/config\",\"_config\":\"http://127.0.0.1:1/_config\"}]");
        restart();
        assertEquals(token, ConfigManager.getInstance().firebaseToken);
        assertEquals("http://127.0.0.1:1/config", ConfigManager.getInstance().servers.get(0).get("config"));
    }

    @Test
    public void settingsGoThroughTheProviderEncrypted() {
        App app = restart();
        PrefAccessor.write(app, "app_id", "pref_share", "share-text");
        // One value each of string, boolean, int and long is written through PrefAccessor and read
        // back through PrefReader. A key never written returns the given default.
        PrefAccessor.write(app, "app_id", "pref_vpn_stop_enabled", false);
        PrefAccessor.write(app, "app_id", "pref_alpn_type", 7);
        PrefAccessor.write(app, "app_id", "pref_time", 9L);
        assertEquals("share-text", app.prefs.getString("pref_share", null));
        assertFalse(app.prefs.getBoolean("pref_vpn_stop_enabled", true));
        assertEquals(7, app.prefs.getInt("pref_alpn_type", 0));
        assertEquals(9L, app.prefs.getLong("pref_time", 0));
        assertEquals("none", app.prefs.getString("pref_unknown", "none"));

        // The raw shared preferences are keyed by the hashed name and hold Base64 text whose
        // decoded bytes must not contain the plain value.
        String stored = app.getSharedPreferences("app_id", Context.MODE_PRIVATE).getString(PrefAccessor.hash("pref_share"), null);
        assertFalse(new String(Base64.decode(stored, 0)).contains("share-text"));
    }

    @Test
    public void httpAnswersAndFailsAfterTheGivenTries() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // /ok answers 200 and every other path 500, both with the body hi; hits counts
            // requests.
            int status = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500;
            hits.incrementAndGet();
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("hi".getBytes());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpResponse ok = new HttpClient().request(base + "/ok", "GET", null, null, 3, 0);
            assertTrue(ok.success);
            assertEquals("hi", new String(ok.body));

            hits.set(0);
            assertFalse(new HttpClient().request(base + "/error", "GET", null, null, 3, 0).success);
            // Three hits with maxTries 3 show that a 500 is retried until the tries run out.
            assertEquals(3, hits.get());
        } finally {
            server.stop(0);
        }
        // After stop the port refuses connections, so both tries throw and the result is false,
        // not an exception.
        assertFalse(new HttpClient().request(base + "/ok", "GET", null, null, 2, 0).success);
        // A null url fails inside the try and still returns a response with success false, not
        // null.
        assertFalse(new HttpClient().request(null, "GET", null, null, 1, 0).success);
    }
}
