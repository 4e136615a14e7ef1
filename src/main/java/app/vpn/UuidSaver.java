/*
 * A Runnable holding a ConfigManager and a uuid, which writes the uuid into the manager's app
 * settings when run.
 */
package app.vpn;

public final class UuidSaver implements Runnable {
    public final ConfigManager manager;
    public final String uuid;

    public UuidSaver(ConfigManager configManager, String uuid) {
        this.manager = configManager;
        this.uuid = uuid;
    }

    /**
     * Posted to the main looper once applyConfig has stored the trimmed uuid; keeps it in settings too.
     */
    public final void run() {
        manager.app.settings.putString("pref_vpn_config_uuid", uuid);
    }
}
