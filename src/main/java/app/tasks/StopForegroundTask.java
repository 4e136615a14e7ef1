/*
 * Either takes the FCM service out of the foreground or passes a backup config on. If
 * fetchBackupConfig returns null or empty, stopForeground(true) also removes the notification, and
 * the shared builder is cleared. Otherwise the config and service go to ServiceLauncher.start.
 */
package app.tasks;

import app.vpn.ConfigManager;
import app.vpn.NotificationHelper;
import app.vpn.ServiceLauncher;

import service.FcmService;

public final class StopForegroundTask implements Runnable {
    public final FcmService service;

    public StopForegroundTask(FcmService fcmService) {
        this.service = fcmService;
    }

    public final void run() {
        String backupConfig = ConfigManager.getInstance().fetchBackupConfig();
        if (backupConfig == null || backupConfig.equals("")) {
            service.stopForeground(true);
            NotificationHelper.getInstance().builder = null;
        } else {
            ServiceLauncher.getInstance().start(service, backupConfig, null);
        }
    }
}
