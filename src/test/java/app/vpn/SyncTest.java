/*
 * Exercises config syncing against a local ConfigServer running over a temporary copy of
 * stubs/server/example. setUp stores a server list whose first entry is a closed port and whose
 * second is the live server, so every fetch has to get past the refused one first. The tests then
 * drive ConfigManager directly (fetch, apply, geo checks), SyncService through Robolectric while
 * counting the ui broadcasts that listen collects, and FcmService with hand-built RemoteMessages.
 * The static helpers startServer, closedPort, serverList, listen and message are shared with the
 * service and ui tests.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import app.App;
import app.AppTest;
import app.io.FileUtil;
import app.prefs.PrefAccessor;
import app.util.VpnUtils;

import com.google.firebase.messaging.RemoteMessage;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import service.FcmService;
import service.SyncService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    public ConfigServer server;
    public App app;
    public String refused;

    /** The stand-in config server over a copy of stubs/server/example. */
    public static ConfigServer startServer() throws Exception {
        // A fresh temp folder for each server keeps POST bodies and the uuid.txt written by a test
        // away from the example files.
        File folder = Files.createTempDirectory("config").toFile();
        // listFiles gives null when the folder is missing, so running outside the project root
        // fails here with a NullPointerException.
        for (File file : new File("stubs/server/example").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        // Port 0 lets the system choose a free port, and address() reports the one actually bound.
        return new ConfigServer(0, folder);
    }

    /**
     * Gives a base URL on which nothing listens: the socket binds a free port and
     * try-with-resources closes it before the URL is used, so connections to it are refused.
     */
    public static String closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    public static String serverList(String... bases) {
        StringBuilder sb = new StringBuilder("[");
        for (String base : bases) {
            // A comma is added only once the builder holds more than the opening bracket, which
            // puts it before every object but the first.
            sb.append(sb.length() > 1 ? "," : "").append("{\"config\":\"").append(base).append("/config\",\"_config\":\"").append(base).append("/_config\"}");
        }
        return sb.append("]").toString();
    }

    /** Collects what arrives on the ui action. */
    public static List<String> listen(Context context) {
        // The list fills on the main looper as broadcasts are delivered, so callers must idle the
        // looper before reading it.
        List<String> events = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                // Each event reads key:content, with 0 for a missing key and "null" for null
                // content. For example, key 9 with content "1" gives "9:1", and key 2 with empty
                // content gives "2:".
                events.add(intent.getIntExtra("key", 0) + ":" + intent.getStringExtra("content"));
            }
        }, new IntentFilter("app.splus.action.ui"));
        return events;
    }

    /** Runs the main looper until an event starting with prefix arrives, for 10 s at most. */
    public static void await(List<String> events, String prefix) throws Exception {
        // 200 rounds of 50 ms give the 10 s bound. Each round idles the main looper so that
        // broadcasts sent from background threads get delivered.
        for (int i = 0; i < 200 && events.stream().noneMatch(e -> e.startsWith(prefix)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The failure message lists the events that did arrive.
        assertTrue(events + " lacks " + prefix, events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        refused = closedPort();
        app = AppTest.restart();
        // Clears these singletons so that no instance from an earlier test carries over.
        GeoDataManager.instance = null;
        LibraryUpdater.instance = null;
        // The refused base comes first, so a fetch only succeeds after moving past it.
        PrefAccessor.write(app, "app_id", "pref_api_servers", serverList(refused, server.address()));
        // The app is restarted after the write so that the new list is in place when it starts.
        AppTest.restart();
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    /**
     * Builds the expected plain config by replacing #SERVER# exactly as the server does, so it
     * equals what /_config serves.
     */
    public String plainConfig() throws Exception {
        return Files.readString(new File(server.folder, "config.json").toPath()).replace("#SERVER#", server.address());
    }

    @Test
    public void fetchFailsOverToTheAnsweringServer() throws Exception {
        ConfigManager manager = ConfigManager.getInstance();
        assertEquals(plainConfig(), manager.fetchConfig());
        // After a successful fetch, the answering server has moved to the front of the list.
        assertEquals(server.address() + "/config", manager.servers.get(0).get("config"));
        // The backup fetch reads the plain /_config URL and returns the same text.
        assertEquals(plainConfig(), manager.fetchBackupConfig());

        // a config body that is not encrypted under the app's key is no config
        manager.servers.get(0).put("config", server.address() + "/_config");
        assertNull(manager.fetchConfig());
    }

    @Test
    public void applyStoresTheSettingsAndDownloadsTheFiles() throws Exception {
        ConfigManager manager = ConfigManager.getInstance();
        String plain = plainConfig();
        // With the uuid URL pointed at geo.json, applyConfig returns -1 and stores no uuid.
        assertEquals(-1, manager.applyConfig(plain.replace(server.address() + "/uuid", server.address() + "/geo.json"), "1.0", (s, t) -> { }, 3, Boolean.TRUE));
        assertNull(app.prefs.getString("pref_vpn_config_uuid", null));

        // the uuid answer goes into the config as it is stored: trimmed
        Files.writeString(new File(server.folder, "uuid.txt").toPath(), "1234-5678\n");
        // With the geoip.zip hash replaced by 0123 and the uuid read from uuid.txt, applyConfig
        // returns 0 but still stores the config holding the trimmed uuid.
        String geoHash = FileUtil.fileHash(server.folder + "/geoip.zip");
        assertEquals(0, manager.applyConfig(plain.replace(geoHash, "0123").replace("/uuid", "/uuid.txt"), "1.0", (s, t) -> { }, 3, Boolean.TRUE));
        assertTrue(app.prefs.getString("pref_vpn_config", null).contains("\"1234-5678\""));

        assertEquals(1, manager.applyConfig(null, "1.0", (s, t) -> { }, 3, Boolean.TRUE));
        String uuid = app.prefs.getString("pref_vpn_config_uuid", null);
        assertTrue(uuid.contains("-"));
        assertTrue(app.prefs.getString("pref_vpn_config", null).contains(uuid));
        assertEquals("8.8.8.8", app.prefs.getString("pref_vpn_dns_agent", null));
        assertTrue(app.prefs.getBoolean("pref_vpn_speed_enabled", false));
        assertFalse(app.prefs.getBoolean("pref_force_update", true));
        for (String name : new String[]{"gartalor", "geoip.dat", "geosite.dat"}) {
            assertTrue(name, new File(FileUtil.baseDir, name).isFile());
        }
        assertEquals("1.0", FileUtil.readText(FileUtil.baseDir + "/v"));

        // A second apply keeps the uuid already stored instead of taking a new one.
        assertEquals(1, manager.applyConfig(null, "1.0", (s, t) -> { }, 3, Boolean.TRUE));
        assertEquals(uuid, app.prefs.getString("pref_vpn_config_uuid", null));
        // Idling lets work posted to the main looper finish before app.settings is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uuid, app.settings.getString("pref_vpn_config_uuid", null));
    }

    @Test
    public void geoFilesAreStaleUntilSynced() throws Exception {
        ConfigManager manager = ConfigManager.getInstance();
        // checkGeoFiles answers true before any sync and false once one has placed the files.
        assertTrue(manager.checkGeoFiles(plainConfig()));
        assertEquals(1, manager.applyConfig(null, "1.0", (s, t) -> { }, 3, Boolean.TRUE));
        assertFalse(manager.checkGeoFiles(plainConfig()));
    }

    @Test
    public void syncServiceReportsItsProgressAndRunsAgain() throws Exception {
        // Two rounds show that the service can be started again after it has stopped itself.
        List<String> events = listen(app);
        for (int round = 0; round < 2; round++) {
            // ServiceLauncher only queues the start, so the intent is taken from the queue and the
            // service is built by hand.
            ServiceLauncher.getInstance().start(app, null, "1.0");
            Intent intent = shadowOf(app).getNextStartedService();
            SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
            assertEquals("Synchronizing…", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
            VpnUtils.broadcast(app, "app.splus.action.service", 1, null);
            // 9:1 ends the sync, and key 8 is expected exactly twice per round.
            await(events, "9:1");
            assertEquals(2, events.stream().filter(e -> e.startsWith("8:")).count());
            // the second sync finds the files up to date and downloads nothing
            assertEquals(round == 0, events.stream().anyMatch(e -> e.matches("10:\\d+,\\d")));
            // Stopping also clears the static running flag before the next round starts.
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertFalse(SyncService.running);
            events.clear();
        }
    }

    /**
     * Builds a RemoteMessage from alternating keys and values; for example, message("type",
     * "sync") puts type=sync in its bundle. An odd count throws ArrayIndexOutOfBoundsException.
     */
    public static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessagesUpdateTheServersAndStartASync() throws Exception {
        FcmService fcm = Robolectric.buildService(FcmService.class).create().get();
        ConfigManager manager = ConfigManager.getInstance();
        // A message carrying only config replaces the first server's config URL.
        fcm.onMessageReceived(message("config", refused + "/config"));
        assertEquals(refused + "/config", manager.servers.get(0).get("config"));

        fcm.onMessageReceived(message("config", refused + "/config", "_config", refused + "/_config"));
        // With both URLs given, the list shrinks to that one server.
        assertEquals(1, manager.servers.size());
        assertEquals(refused + "/_config", manager.servers.get(0).get("_config"));

        // no backup config comes: the service leaves the foreground
        NotificationHelper.getInstance().builder = new androidx.core.app.NotificationCompat.Builder(app, "1");
        fcm.onMessageReceived(message("type", "sync", "config", refused + "/config", "_config", refused + "/_config"));
        // The builder is cleared off the test thread, so the test polls for it for up to 5 s.
        for (int i = 0; i < 100 && NotificationHelper.getInstance().builder != null; i++) {
            Thread.sleep(50);
        }
        assertNull(NotificationHelper.getInstance().builder);

        // With the live server, the sync starts SyncService with the fetched plain config as its
        // config extra. The start happens off the test thread, so it is polled for up to 5 s.
        fcm.onMessageReceived(message("type", "sync", "config", server.address() + "/config", "_config", server.address() + "/_config"));
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(plainConfig(), started.getStringExtra("config"));

        fcm.onNewToken("token-1");
        // An empty token is ignored, so both the pref and the manager keep token-1.
        fcm.onNewToken("");
        assertEquals("token-1", app.prefs.getString("pref_firebase_token", null));
        assertEquals("token-1", manager.firebaseToken);
    }
}
