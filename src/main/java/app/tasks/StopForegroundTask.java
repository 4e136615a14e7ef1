package app.tasks;

import app.vpn.ConfigManager;
import app.vpn.NotificationHelper;
import app.vpn.ServiceLauncher;

import java.util.Objects;

import service.FcmService;

public final class StopForegroundTask implements Runnable {
    public final FcmService service;

    public StopForegroundTask(FcmService fcmService) {
        this.service = fcmService;
    }

    public final void run() {
        FcmService fcmService = this.service;
        Objects.requireNonNull(fcmService);
        // Without a backup config (null or empty), leave the foreground and drop the notification
        // builder. Otherwise restart through ServiceLauncher with that config.
        String fetchBackupConfig = ConfigManager.getInstance().fetchBackupConfig();
        if (fetchBackupConfig == null || fetchBackupConfig.equals("")) {
            NotificationHelper instance = NotificationHelper.getInstance();
            Objects.requireNonNull(instance);
            fcmService.stopForeground(true);
            instance.builder = null;
        } else {
            ServiceLauncher.getInstance().start(fcmService, fetchBackupConfig, null);
        }
    }
}
