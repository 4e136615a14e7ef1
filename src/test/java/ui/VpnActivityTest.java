/*
 * Opens VpnActivity under Robolectric and plays Android's part by building whatever service it
 * asked to start, then checks the status text and the button. One test uses a server list holding
 * only a closed port, so the opening sync must fail; the other walks through consent, connect and
 * disconnect.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.App;
import app.AppTest;
import app.prefs.PrefAccessor;
import app.vpn.SyncTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import service.SyncService;
import service.VPNService;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {

    /** Starts the service that the screen asked for, as Android would. */
    public static Intent runStartedService(App app) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Any started component other than SyncService is built as VPNService. A null intent,
        // meaning nothing was started, throws here.
        if (intent.getComponent().getClassName().equals(SyncService.class.getName())) {
            Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        } else {
            Robolectric.buildService(VPNService.class, intent).create().startCommand(0, 1);
        }
        // Idling delivers the service's first broadcasts to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    @Test
    public void openingSyncsAndShowsItsBroadcasts() throws Exception {
        App app = AppTest.restart();
        // The only server is a closed port, so every fetch is refused.
        PrefAccessor.write(app, "app_id", "pref_api_servers", SyncTest.serverList(SyncTest.closedPort()));
        AppTest.restart();
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        // The last broadcast sent while opening carries key 1, which the services answer with
        // their status.
        Intent asked = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(1, asked.getIntExtra("key", 0));

        Intent sync = runStartedService(app);
        // The sync started on opening carries no config extra, unlike one started by a push
        // message.
        assertNull(sync.getStringExtra("config"));
        assertEquals("Synchronizing…", activity.status.getText().toString());
        // Polls for up to 5 s while the refused fetch plays out off the main thread.
        for (int i = 0; i < 100 && !activity.status.getText().toString().equals("Synchronization failed"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Synchronization failed", activity.status.getText().toString());
    }

    @Test
    public void connectAndDisconnect() {
        App app = AppTest.restart();
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        // Drops the sync intent queued on opening, so the next check sees only what the button
        // starts.
        shadowOf(app).getNextStartedService();

        // without consent the system asks first and nothing starts
        activity.button.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() != null);
        assertNull(shadowOf(app).getNextStartedService());

        // A null prepare result means consent is already given, so the next click starts
        // VPNService directly.
        ShadowVpnService.setPrepareResult(null);
        activity.button.performClick();
        runStartedService(app);
        assertEquals("Connected", activity.status.getText().toString());
        assertEquals("Disconnect", activity.button.getText().toString());

        activity.button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", activity.status.getText().toString());
        assertEquals("Connect", activity.button.getText().toString());
    }
}
