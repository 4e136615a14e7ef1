/*
 * Loops for -Dseconds seconds (10 by default), at 20 rounds a second. Each round builds any
 * service the app asked to start, runs the main looper, and prints the status only when it differs
 * from the last one shown.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.App;
import app.prefs.PrefAccessor;
import app.vpn.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import service.SyncService;
import ui.VpnActivity;

/**
 * Runs the app under Robolectric, which plays the host: it creates the app from the manifest,
 * stores the server list given as -Dservers, opens the launcher screen, starts the sync service that
 * it asks for, and prints the status line as it changes. README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        PrefAccessor.write(app, "app_id", "pref_api_servers", System.getProperty("servers"));
        ConfigManager.getInstance().loadServers(true);
        VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
        String shown = "";
        // For example, -Dseconds=3 gives 60 rounds of 50 ms each.
        for (int i = 0; i < Integer.getInteger("seconds", 10) * 20; i++) {
            // Taking the intent removes it from the queue, so each start request is served only
            // once.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
            }
            // Idling delivers the broadcasts that update activity.status before it is compared.
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.status.getText().toString().equals(shown)) {
                shown = activity.status.getText().toString();
                System.out.println("status: " + shown);
            }
            Thread.sleep(50);
        }
    }
}
