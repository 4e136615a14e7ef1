/*
 * Reacts only when the int extra key equals 1, sending code 8 to the UI from the service's base
 * context. Any other key, including a missing one read as 0, is ignored.
 */
package app.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.VpnUtils;

import service.SyncService;

public class SyncReceiver extends BroadcastReceiver {
    public final SyncService service;

    public SyncReceiver(SyncService syncService) {
        this.service = syncService;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("key", 0) == 1) {
            VpnUtils.broadcast(this.service.getBaseContext(), "app.splus.action.ui", 8, null);
        }
    }
}
