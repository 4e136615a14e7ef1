/*
 * Handles Firebase Cloud Messaging data messages and token refreshes for the app. Any data message
 * carrying both "config" and "_config" values has them packed into a one-entry server list, saved
 * to preferences, and reloaded through ConfigManager. A message whose "type" is "sync" then starts
 * StopForegroundTask on a new thread. Refreshed tokens are kept in preferences and on the
 * ConfigManager singleton. Errors while handling a message are logged, not rethrown.
 */
package service;

import app.App;

import app.prefs.PrefAccessor;

import app.tasks.StopForegroundTask;

import app.util.LogUtils;

import app.vpn.ConfigManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

public class FcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Messages with an empty data map are ignored entirely.
            if (message.getData().size() > 0) {
                String type = "";

                if (message.getData().containsKey("type")){
                    type = message.getData().get("type");
                }
                // A key can map to null, so null is folded to empty before equals is called.
                type = type != null ? type : "";

                // Runs before the sync check, so new servers are loaded before StopForegroundTask
                // starts.
                saveServerConfig(message);

                if (type.equals("sync")) {
                    new Thread(new StopForegroundTask(this)).start();
                }
            }
        } catch (Exception e) {
            LogUtils.error("FcmService.onMessageReceived: ", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Empty tokens are not stored.
        if (token.equals("")) return;
        App context = (App) getApplication();
        PrefAccessor.write(context.settings.context, "app_id", "pref_firebase_token", token);
        ConfigManager.getInstance().firebaseToken = token;
    }

    public final void saveServerConfig(RemoteMessage message) {
        String config = "";
        String _config = "";

        if (message.getData().containsKey("config")){
            config = message.getData().get("config");
        }
        config = config != null ? config : "";


        if (message.getData().containsKey("_config")){
            _config = message.getData().get("_config");
        }
        _config = _config != null ? _config : "";

        // Both values must be non-empty; otherwise the stored server list stays unchanged.
        if (!config.equals("") && !_config.equals("")) {
            // For config "a" and _config "b" this yields [{"_config":"b","config":"a"}]; both
            // values are trimmed first.
            String servers = LogUtils.builder("[{")
                    .append("\"_config\":\"").append(_config.trim()).append("\",")
                    .append("\"config\":\"").append(config.trim())
                    .append("\"}]")
                    .toString();

            App context = (App) getApplication();
            PrefAccessor.write(context.settings.context, "app_id", "pref_api_servers", servers);
            // Called only after the preference write, so the reload sees the new list.
            ConfigManager.getInstance().loadServers(true);
        }
    }
}
