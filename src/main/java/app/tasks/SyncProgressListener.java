/*
 * Relays sync progress to the UI as a broadcast with code 10 and the text status, a comma, then
 * ConfigManager's current syncStage; for example, status 40 gives "40," followed by the stage.
 */
package app.tasks;

import app.callback.StatusCallback;
import app.vpn.ConfigManager;
import app.util.VpnUtils;

import service.SyncService;

public final class SyncProgressListener implements StatusCallback {
    public final SyncService service;

    public SyncProgressListener(SyncService syncService) {
        this.service = syncService;
    }

    public final void onStatus(int status, String statusText) {
        StringBuilder sb = new StringBuilder();
        sb.append(status);
        sb.append(",");
        sb.append(ConfigManager.getInstance().syncStage);
        VpnUtils.broadcast(service, "app.splus.action.ui", 10, sb.toString());
    }
}
