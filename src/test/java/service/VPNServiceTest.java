/*
 * Drives VPNService under Robolectric with a minimal pref_vpn_config that has no outbounds.
 * connect() builds and starts the service, then idles the main looper so that its status
 * broadcasts land in the events list from SyncTest.listen. The tests cover the foreground
 * notification and its stop action, status replies to key 1, the watchdog set with key 11, the
 * speed timer following screen on and off, and the NetUtils checks and report against a
 * ConfigServer.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.App;
import app.AppTest;
import app.prefs.PrefAccessor;
import app.util.VpnUtils;
import app.vpn.BackgroundRunnable;
import app.vpn.NetUtils;
import app.vpn.SyncTest;

import configserver.ConfigServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VPNServiceTest {
    public App app;
    public List<String> events;

    @Before
    public void setUp() {
        app = AppTest.restart();
        events = SyncTest.listen(app);
        // The service hands this text to the point unchanged, as the first test asserts.
        PrefAccessor.write(app, "app_id", "pref_vpn_config", "{\"outbounds\":[]}");
    }

    public VPNService connect() {
        // Uses start id 1 and no flags; idling afterwards delivers whatever the service posted
        // while starting.
        VPNService service = Robolectric.buildService(VPNService.class, new Intent(app, VPNService.class)).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    public Notification notification() {
        // Id 1 is the same id the service uses for its foreground notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void connectRunsTheCoreInTheForeground() {
        VPNService service = connect();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(1, shadowOf(service).getLastForegroundNotification().actions.length);
        assertTrue(service.vpnPoint.getIsRunning());
        assertEquals("{\"outbounds\":[]}", service.vpnPoint.configureFileContent);
        // 2: is the status sent once connected, with empty content.
        assertTrue(events.contains("2:"));
        // the core asked for its TUN; establish() gives none here, so no fd is handed on
        assertNull(service.tun);
        assertEquals(-1, service.setup(java.util.Base64.getEncoder().encodeToString("m,1500 a,26.26.26.1,30 r,0.0.0.0,0".getBytes())));

        // With pref_vpn_stop_enabled false, a new connection's notification has no actions, so the
        // stop action follows this pref.
        PrefAccessor.write(app, "app_id", "pref_vpn_stop_enabled", false);
        service.stopVpn(Boolean.TRUE);
        assertNull(shadowOf(connect()).getLastForegroundNotification().actions);
    }

    @Test
    public void statusAndTheStopAction() throws Exception {
        VPNService service = connect();
        // Key 1 asks for the current status, and the reply repeats 2:.
        VpnUtils.broadcast(app, "app.splus.action.service", 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2:", events.get(events.size() - 1));

        // Firing the notification's only action stops the service: it reports 3:, stops itself and
        // clears running.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3:", events.get(events.size() - 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.running);
        // Once stopped, a status query leaves 3: as the last event.
        VpnUtils.broadcast(app, "app.splus.action.service", 1, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3:", events.get(events.size() - 1));
    }

    @Test
    public void aSecondWatchdogReplacesTheFirst() throws Exception {
        VPNService service = connect();
        // Key 11 sets a watchdog in ms. The second (60000) replaces the first (300), so the core
        // is still running 600 ms later.
        VpnUtils.broadcast(app, "app.splus.action.service", 11, "300");
        VpnUtils.broadcast(app, "app.splus.action.service", 11, "60000");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(600);
        assertTrue(service.vpnPoint.getIsRunning());

        // A 100 ms watchdog replaces the 60 s one and, within 400 ms, stops both the point and the
        // service.
        VpnUtils.broadcast(app, "app.splus.action.service", 11, "100");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(400);
        assertFalse(service.vpnPoint.getIsRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenOffStopsTheSpeedTimerAndScreenOnRestartsIt() throws Exception {
        VPNService service = connect();
        // 1.3 s leaves time for the speed timer to write a KB/s rate into the notification at
        // least once.
        Thread.sleep(1300);
        assertTrue(shadowOf(notification()).getContentText().toString().contains("KB/s"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen off drops the timer and blanks the notification text; screen on then builds a new
        // timer.
        assertNull(service.speedTimer);
        assertEquals("", shadowOf(notification()).getContentText());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service.speedTimer);
    }

    @Test
    public void checksReportEachHostOnce() throws Exception {
        ConfigServer server = SyncTest.startServer();
        // The server's own port serves as a port known to be open.
        String port = String.valueOf(server.server.getAddress().getPort());
        try {
            // Each check answers true or false, with more text after the colon on these calls.
            assertTrue(NetUtils.checkIpBanned("localhost").startsWith("true:"));
            assertTrue(NetUtils.checkIpBanned("10.1.2.3").startsWith("false:"));
            assertEquals("true", NetUtils.checkTcpPort("127.0.0.1", Integer.parseInt(port)));
            assertTrue(NetUtils.checkTcpPort("127.0.0.1", 1).startsWith("false:"));

            // These prefs point the geo lookup, the check list and the report at the local server.
            // Clearing cachedInfo and verified forces a fresh run.
            PrefAccessor.write(app, "app_id", "pref_geoip_api", server.address() + "/geo.json");
            PrefAccessor.write(app, "app_id", "pref_check_list", "127.0.0.1:" + port);
            PrefAccessor.write(app, "app_id", "pref_report_url", server.address() + "/report");
            NetUtils.cachedInfo = null;
            NetUtils.verified = false;
            File report = new File(server.folder, "report");
            // runInBackground works on another thread, so verified is polled for up to 5 s.
            NetUtils.runInBackground(app, 1);
            for (int i = 0; i < 100 && !NetUtils.verified; i++) {
                Thread.sleep(50);
            }
            assertTrue(NetUtils.verified);
            String posted = Files.readString(report.toPath());
            // The body stored by POST /report holds the country from geo.json, the tcp result for
            // the listed port, and an ms field.
            assertTrue(posted, posted.contains("\"country\":\"ZZ\"") && posted.contains("\"tcp\":\"true\"") && posted.contains("\"ms\""));

            report.delete();
            // With active set, a BackgroundRunnable run posts no report, so the deleted file stays
            // absent. The finally block resets the static flag for later tests.
            NetUtils.active = true;
            new BackgroundRunnable(app, 1).run();
            assertFalse(report.exists());
        } finally {
            NetUtils.active = false;
            server.server.stop(0);
        }
    }
}
