package app.tasks;

import app.util.VpnUtils;

import service.SyncService;

public final class SyncUpdateTask implements Runnable {
    public final SyncService service;

    public SyncUpdateTask(SyncService syncService) {
        this.service = syncService;
    }

    /**
     * Sends progress with code 9, then stops the sync. It is posted to the main looper.
     */
    public final void run() {
        SyncService syncService = this.service;
        VpnUtils.broadcast(syncService, "app.splus.action.ui", 9, String.valueOf(syncService.progress));
        syncService.stopSync();
    }
}
