/*
 * Sets up process-wide state when the app starts. It fixes the files folder that FileUtil builds
 * paths from and opens two settings readers on the app_id store. It then runs the config manager's
 * first load, whose failure is logged instead of stopping startup.
 */
package app;

import android.app.Application;

import app.io.FileUtil;
import app.prefs.PrefReader;
import app.prefs.SharedPrefStore;
import app.util.LogUtils;
import app.vpn.ConfigManager;

public class App extends Application {
    public PrefReader prefs;
    public SharedPrefStore settings;

    @Override
    public void onCreate() {
        super.onCreate();
        FileUtil.baseDir = getFilesDir().getAbsolutePath();
        prefs = new PrefReader(this, "app_id");
        settings = new SharedPrefStore(this, "app_id");
        // With no stored server list, init falls back to the built-in one, which can fail to
        // decrypt: the app still starts, with no servers until one is stored.
        try {
            ConfigManager.getInstance().init(this);
        } catch (Exception e) {
            LogUtils.error("App.onCreate: ", e);
        }
    }
}
