/*
 * Timer task that stops the sync and sends code 2 to the UI, but only while a sync timer is set
 * and the static SyncService.running flag is false.
 */
package app.tasks;

import app.util.VpnUtils;

import java.util.TimerTask;

import service.SyncService;

public class SyncTimeoutTask extends TimerTask {
    public final SyncService service;

    public SyncTimeoutTask(SyncService syncService) {
        this.service = syncService;
    }

    public void run() {
        if (service.syncTimer != null && !SyncService.running) {
            service.stopSync();
            VpnUtils.broadcast(this.service.getBaseContext(), "app.splus.action.ui", 2, null);
        }
    }
}
