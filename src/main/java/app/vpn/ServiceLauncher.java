/*
 * A lazily created singleton that starts SyncService with the config and version as extras.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import service.SyncService;

public class ServiceLauncher {
    public static ServiceLauncher instance;

    public static ServiceLauncher getInstance() {
        if (instance == null) {
            instance = new ServiceLauncher();
        }
        return instance;
    }

    /**
     * Starts a sync of config (null fetches it from the servers); SyncService goes to the
     * foreground itself.
     */
    public void start(Context context, String config, String version) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("config", config);
        intent.putExtra("version", version);
        // From Android 8 a start from the background must use startForegroundService, which
        // obliges the service to call startForeground soon after. Older versions use a plain
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
