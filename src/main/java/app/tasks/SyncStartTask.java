package app.tasks;

import android.os.Handler;
import android.os.Looper;

import app.vpn.ConfigManager;

import service.SyncService;

public final class SyncStartTask implements Runnable {
    public final SyncService service;
    public final String config;
    public final String version;

    public SyncStartTask(SyncService syncService, String config, String version) {
        this.service = syncService;
        this.config = config;
        this.version = version;
    }

    /**
     * Blocks on applyConfig, then hands off to the main looper. syncResult is set before the post,
     * so SyncUpdateTask on the main thread sees the new value.
     */
    public final void run() {
        service.syncResult = ConfigManager.getInstance().applyConfig(config, version, new SyncProgressListener(service), 3, Boolean.TRUE);
        new Handler(Looper.getMainLooper()).post(new SyncUpdateTask(service));
    }
}
