/*
 * Fetches the app's remote configuration from an ordered list of API servers, saves its settings
 * to preferences, and can download the native libraries and geo data files that the config lists.
 * `init` must run first. It sets `app`, creates or reuses the per-install id that `request` sends
 * as the "id" header, and loads the server list from preferences or from a built-in encrypted
 * list. `applyConfig` then gets the config JSON, fills in a UUID when the JSON asks for one,
 * replaces and stores the server list, and writes each setting. When asked, it also syncs
 * libraries through `LibraryUpdater` and geo files through `GeoDataManager`, advancing `syncStage`
 * at each step. `checkGeoFiles` lets a caller find out beforehand whether such a download is
 * needed.
 */
package app.vpn;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.App;
import app.callback.StatusCallback;
import app.config.Resource;
import app.config.ServerConfig;
import app.net.AesCipher;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.prefs.PrefAccessor;

import app.io.FileUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.util.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ConfigManager {
    public static ConfigManager instance;
    public final HttpClient httpClient = new HttpClient();
    /**
     * Each map is one server, keyed by request type ("config", "_config") to a URL; list order is
     * the order servers are tried, and `request` reorders it.
     */
    public ArrayList<Map<String, String>> servers;
    public App app;
    public final Gson gson = new Gson();
    /**
     * Sent as the "id" header on every `request`; created once in `init` and persisted so it stays
     * the same across launches.
     */
    public String firebaseToken;
    /**
     * Progress marker for `applyConfig`: 1 before libraries, 2 before geoip.dat, 3 before
     * geosite.dat, 4 when all are done. It is reset to 0 only when `applyConfig` calls
     * `fetchConfig` itself.
     */
    public int syncStage;

    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Reads the "_config" URL with one try per server and returns the body as plain text, unlike
     * `fetchConfig`, which decrypts.
     */
    public String fetchBackupConfig() {
        byte[] body = request("GET", null, null, "_config", 1, 0).body;
        if (body == null) {
            return null;
        }
        return new String(body);
    }

    /**
     * Uses up to 3 tries per server, then decrypts with the default key; returns null when no
     * server answers or decryption fails.
     */
    public String fetchConfig() {
        syncStage = 0;
        byte[] body = request("GET", null, null, "config", 3, 0).body;
        if (body == null) {
            return null;
        }
        byte[] decrypted = AesCipher.decryptDefault(body);
        if (decrypted == null) {
            return null;
        }
        return new String(decrypted);
    }

    // Tries each server in turn; the first one that answers is moved to the front of the list.
    public HttpResponse request(String method, Map<String, String> headers, byte[] body, String type, int maxTries, int retryCount) {
        // Stays null when `servers` is empty; otherwise ends as the winning response or as the
        // last server's failed one.
        HttpResponse response = null;
        Map<String, String> reqHeaders = null;
        for (int i = 0; i < servers.size(); i++) {
            // The header map is created once and reused for every server in the loop.
            if (reqHeaders == null) {
                reqHeaders = new HashMap<>();
            }
            reqHeaders.put("id", firebaseToken);
            response = httpClient.request(servers.get(i).get(type), method, reqHeaders, null, maxTries, retryCount);
            if (response.success) {
                // Example: with servers [A, B, C], if B answers at i=1 the list becomes [B, A, C],
                // so the next call tries B first.
                if (i != 0) {
                    Map<String, String> server = servers.get(i);
                    servers.remove(i);
                    servers.add(0, server);
                }
                break;
            }
        }
        return response;
    }

    /**
     * `app` is set first because everything below reads `app.prefs`.
     */
    public void init(App application) {
        app = application;
        try {
            firebaseToken = app.prefs.getString("pref_firebase_token", null);
            if (firebaseToken == null) {
                try {
                    // A random UUID is encrypted, Base64-encoded and URL-encoded so it can travel
                    // as a header value. Any exception in this block is swallowed, so the token
                    // may remain null while `loadServers` still runs.
                    firebaseToken = URLEncoder.encode(Base64.encodeToString(AesCipher.encrypt(UUID.randomUUID().toString().getBytes()), Base64.DEFAULT), "utf-8");
                } catch (UnsupportedEncodingException ignored) {
                }
                PrefAccessor.write(app.prefs.context, "app_id", "pref_firebase_token", firebaseToken);
            }
        } catch (Exception ignored) {
        }
        loadServers(true);
    }

    public void loadServers(boolean force) {
        // With `force` false, a non-empty list already in memory is kept and preferences are not
        // read.
        if (!force && servers != null && servers.size() > 0) {
            return;
        }
        try {
            String apis = app.prefs.getString("pref_api_servers", null);
            // The stored JSON is used only if its text contains "config", the key `fetchConfig`
            // looks up.
            if (apis != null && apis.contains("config")) {
                servers = gson.fromJson(apis, new TypeToken<ArrayList<Map<String, String>>>() {}.getType());
            }
        } catch (Exception e) {
            LogUtils.error("ConfigManager.loadServers: ", e);
        }
        // Built-in encrypted server list, used when no stored list is available.
        if (servers == null || servers.size() == 0) {
            // Decoded, decrypted with the default key and parsed into the same list-of-maps shape
            // as the stored list.
            String raw = new String(AesCipher.decryptDefault(Base64.decode("0y5HEBBHLtNXip1Bj1yYlALptyFJxsV2D+p72AuTPl7/vrP9axDBuqaahmdHs8MNAopQFPlCPcIhjrUSXvmzTkGyDolN0EKCip/Pi0kSoUJDPPEf1ZVyDg9PeopQZguUDaH1akX1Om/P1j4vZjl+pGsWgHpUFrIqSyBIK1lZnZmMFyGsKNvly7tW9AtbHzEk9uLRy8PzmMyrmV1NHPQfb1U49r0j1fz01saTt68666eWP5lzH8NF7bqBzLHfmLVM2mSaKZXtzTmPte/qa3eYJP1/KC01GfOM4rCckgc6/7HH/LaNQw3tiqAYSn4X0L1YiZahOADJ7S2pE0jpF8gRu/0I0dRXKI0CaELd8Vx/NHA6ndvjT196mA2qP3Wb2xdL0lv4G+YIhHX+d2b0R5WlLKw3A5C8uwTUUag4nW6xYBj/mcezNsKhn+wGpdkZGgPMuHJRiiiGMpfJ8ZIUEcd3Ar8PCHJs/y96EYmIlpwozw0S4pgAO0F0UZGugPWlZNYEwwPCx0dxRjf8R0WBN2coKm6RkbjeJOruzPF5w41huVByAXxO6Oyzf06VxNi/p9zz5S1IUAhiibdwCK+GfT7yhziE6jw=", Base64.DEFAULT)));
            servers = gson.fromJson(raw, new TypeToken<ArrayList<Map<String, String>>>() {}.getType());
        }
    }

    // Returns true when the geo data files or a native library differ from the versions in the config.
    public boolean checkGeoFiles(String json) {
        ServerConfig serverConfig = gson.fromJson(json, ServerConfig.class);
        // Geo files are checked first through `isStale`, which also counts an unreadable version
        // file as stale; either stale file returns true at once.
        if (!GeoDataManager.getInstance().isStale("geoip.dat", serverConfig.geoIp) && !GeoDataManager.getInstance().isStale("geosite.dat", serverConfig.geoSite)) {
            try {
                for (Map.Entry<String, LinkedHashMap<String, Resource>> lib : serverConfig.libs.entrySet()) {
                    // Each library's "<name>.v" file is compared with the version for the device's
                    // primary ABI: `SUPPORTED_ABIS[0]` on API 21 and later, `CPU_ABI` before that.
                    if (!FileUtil.readText(FileUtil.baseDir + "/" + lib.getKey() + ".v").equals(lib.getValue().get(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI).version)) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            // An exception inside the library loop ends it and falls through to this false.
            return false;
        }
        return true;
    }

    /**
     * Returns 1 on success, 0 when no config is obtained or any download fails, and -1 when a
     * required UUID can't be obtained. `rawConfig` null means fetch from the servers.
     */
    public int applyConfig(String rawConfig, String version, StatusCallback callback, int maxTries, Boolean download) {
        String json;
        if (rawConfig == null) {
            json = fetchConfig();
        } else {
            json = rawConfig;
        }
        if (json == null) {
            return 0;
        }
        // For the "#UUID#" placeholder, a UUID already in preferences is reused. Otherwise one is
        // fetched from the config's `uuid` URL and kept only if it contains "-".
        if (json.contains("#UUID#")) {
            String uuidUrl = gson.fromJson(json, ServerConfig.class).uuid;
            String uuid = app.prefs.getString("pref_vpn_config_uuid", null);
            if (uuid == null) {
                byte[] body = httpClient.request(uuidUrl, "GET", null, null, maxTries, 0).body;
                if (body == null) {
                    uuid = null;
                } else {
                    uuid = new String(body).trim();
                }
                if (uuid != null && uuid.contains("-")) {
                    PrefAccessor.write(app.prefs.context, "app_id", "pref_vpn_config_uuid", uuid.trim());
                    // Posted to the main looper, so `UuidSaver` runs on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new UuidSaver(this, uuid));
                }
            }
            if (uuid == null || !uuid.contains("-")) {
                return -1;
            }
            json = json.replace("#UUID#", uuid);
        }
        // The config is parsed again after substitution so every field carries the real UUID.
        ServerConfig serverConfig = gson.fromJson(json, ServerConfig.class);
        servers = serverConfig.apiList;
        PrefAccessor.write(app.prefs.context, "app_id", "pref_api_servers", gson.toJson(servers));
        // Reloads from what was just written. If `apiList` was missing, "null" is stored, which
        // lacks "config", and the built-in list is used instead.
        loadServers(true);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_vpn_config", gson.toJson(serverConfig.config));
        PrefAccessor.write(app.prefs.context, "app_id", "pref_geoip_api", serverConfig.geoApi);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_report_url", serverConfig.report);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_ad_report_url", serverConfig.reportAd);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_check_list", serverConfig.check);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_vpn_speed_enabled", serverConfig.speed == null ? true : serverConfig.speed.booleanValue());
        PrefAccessor.write(app.prefs.context, "app_id", "pref_vpn_stop_enabled", serverConfig.stop == null ? true : serverConfig.stop.booleanValue());
        PrefAccessor.write(app.prefs.context, "app_id", "pref_vpn_local_dns", serverConfig.ldns == null ? true : serverConfig.ldns.booleanValue());
        PrefAccessor.write(app.prefs.context, "app_id", "pref_vpn_forward_ipv6", serverConfig.ipv6 == null ? true : serverConfig.ipv6.booleanValue());
        PrefAccessor.write(app.prefs.context, "app_id", "pref_force_update", serverConfig.fupEnabled == null ? false : serverConfig.fupEnabled.booleanValue());
        PrefAccessor.write(app.prefs.context, "app_id", "pref_alpn_type", serverConfig.alpn == null ? 0 : serverConfig.alpn);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_connect_delay", serverConfig.connectDelay == null ? 0 : serverConfig.connectDelay);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_disconnect_delay", serverConfig.disconnectDelay == null ? 0 : serverConfig.disconnectDelay);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_retry_load_ad", serverConfig.retryAdDelay == null ? 0 : serverConfig.retryAdDelay);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_auto_dc_delay", serverConfig.adCooldown == null ? 0 : serverConfig.adCooldown);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_auto_dc_timer", serverConfig.domainTimeMs == null ? 0 : serverConfig.domainTimeMs);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_ad_switch_rate", serverConfig.rate == null ? 0 : serverConfig.rate);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_slave_servers", serverConfig.slaveHosts == null ? null : gson.toJson(serverConfig.slaveHosts));
        PrefAccessor.write(app.prefs.context, "app_id", "pref_vpn_dns_agent", (serverConfig.dns == null || serverConfig.dns.equals("")) ? "8.8.8.8" : serverConfig.dns);
        PrefAccessor.write(app.prefs.context, "app_id", "pref_share", serverConfig.share);
        // `download` is a `Boolean`, so null here throws on unboxing.
        if (download) {
            syncStage++;
            LibraryUpdater libraryUpdater = LibraryUpdater.getInstance();
            boolean libsSynced = true;
            try {
                for (Map.Entry<String, LinkedHashMap<String, Resource>> entry : serverConfig.libs.entrySet()) {
                    // Each library gets the resource for the device's ABI; the first failure stops
                    // the loop, and exceptions are logged and count as failure.
                    if (!libraryUpdater.syncLib(callback, entry.getKey(), entry.getValue().get(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI), maxTries, 0)) {
                        libsSynced = false;
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtils.error("syncLibs: ", e);
                libsSynced = false;
            }
            if (!libsSynced) {
                return 0;
            }
            syncStage++;
            // On a failed download the method returns 0 with `syncStage` left at the step reached,
            // so callers can tell where syncing stopped.
            if (!GeoDataManager.getInstance().downloadFile(callback, "geoip.dat", serverConfig.geoIp, maxTries, 0)) {
                return 0;
            }
            syncStage++;
            if (!GeoDataManager.getInstance().downloadFile(callback, "geosite.dat", serverConfig.geoSite, maxTries, 0)) {
                return 0;
            }
            syncStage++;
        }
        // Update and ad settings are written only once every download has succeeded, or when none
        // was requested; a failed sync leaves their previous values.
        PrefAccessor.write(app.prefs.context, "app_id", "pref_update", serverConfig.update == null ? null : gson.toJson(serverConfig.update));
        PrefAccessor.write(app.prefs.context, "app_id", "pref_ad", serverConfig.ad == null ? null : gson.toJson(serverConfig.ad));
        PrefAccessor.write(app.prefs.context, "app_id", "pref_ad2", serverConfig.adSecondary == null ? null : gson.toJson(serverConfig.adSecondary));
        // The version file is written last, so it marks only a completed apply.
        FileUtil.writeText(FileUtil.baseDir + File.separator + "v", version);
        return 1;
    }
}
