package app.tasks;

import app.util.VpnUtils;

import service.SyncService;

public final class SyncUpdateTask implements Runnable {
    public final SyncService service;

    public SyncUpdateTask(SyncService syncService) {
        this.service = syncService;
    }

    /**
     * Sends syncResult with code 9, then stops the sync. It is posted to the main looper.
     */
    public final void run() {
        VpnUtils.broadcast(service, "app.splus.action.ui", 9, String.valueOf(service.syncResult));
        service.stopSync();
    }
}
