package app.tasks;

import android.os.Handler;
import android.os.Looper;

import app.vpn.ConfigManager;

import java.util.Objects;

import service.SyncService;

public final class SyncStartTask implements Runnable {
    public final SyncService service;
    public final String token;
    public final String secret;

    public SyncStartTask(SyncService syncService, String str, String str2) {
        this.service = syncService;
        this.token = str;
        this.secret = str2;
    }

    /**
     * Blocks on applyConfig, then hands off to the main looper. progress is set before the post,
     * so SyncUpdateTask on the main thread sees the new value.
     */
    public final void run() {
        SyncService syncService = this.service;
        String str = this.token;
        String str2 = this.secret;
        Objects.requireNonNull(syncService);
        SyncProgressListener syncProgressListener = new SyncProgressListener(syncService);
        syncService.progress = ConfigManager.getInstance().applyConfig(str, str2, syncProgressListener, 3, Boolean.TRUE);
        SyncUpdateTask syncUpdateTask = new SyncUpdateTask(syncService);
        new Handler(Looper.getMainLooper()).post(syncUpdateTask);
    }
}
