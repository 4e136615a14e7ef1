/*
 * Runs one network check pass for NetUtils on a background thread, sharing NetUtils' static flags
 * and cache. The geo answer is fetched only while cachedInfo is null and is reused by later
 * passes. Each pass rebuilds its result list from the comma-separated check list and posts it,
 * together with the geo map, as one JSON report.
 */
package app.vpn;

import app.App;
import app.net.HttpResponse;
import app.prefs.PrefReader;
import app.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BackgroundRunnable implements Runnable {
    public final App app;
    public final int checkSpeed;

    public BackgroundRunnable(App app, int checkSpeed) {
        this.app = app;
        this.checkSpeed = checkSpeed;
    }

    /**
     * One check at a time: geo info once, then ping, ban and TCP checks of each host:port of the
     * check list, posted as JSON to the report URL. verified tells whether the post went through.
     */
    public final void run() {
        // While a pass is already running, this one returns at once without reporting.
        if (NetUtils.active) {
            return;
        }
        NetUtils.active = true;
        try {
            PrefReader prefs = app.prefs;
            if (NetUtils.cachedInfo == null) {
                HttpResponse geo = NetUtils.httpClient.request(prefs.getString("pref_geoip_api", null), "GET", null, null, 3, 0);
                if (geo.success) {
                    NetUtils.cachedInfo = NetUtils.gson.fromJson(new String(geo.body), new MapTypeToken().getType());
                }
            }
            ArrayList<Map<String, String>> results = new ArrayList<>();
            for (String item : prefs.getString("pref_check_list", "").split(",")) {
                // Splits on the last colon, e.g. "example.org:443" gives host "example.org" and
                // port 443. Items without a colon are skipped, including the single empty item an
                // empty list splits into.
                int colon = item.lastIndexOf(':');
                if (colon < 0) {
                    continue;
                }
                String host = item.substring(0, colon).trim();
                Map<String, String> result = new HashMap<>();
                result.put("host", item.trim());
                result.put("ping", NetUtils.pingHost(host));
                result.put("banned", NetUtils.checkIpBanned(host));
                long start = System.currentTimeMillis();
                // A port that isn't a number throws here and ends the whole pass in the catch, so
                // no report is sent.
                result.put("tcp", NetUtils.checkTcpPort(host, Integer.parseInt(item.substring(colon + 1).trim())));
                // ms times only the TCP check, because start is taken after the ping and ban
                // checks finish.
                if (checkSpeed != 0) {
                    result.put("ms", String.valueOf(System.currentTimeMillis() - start));
                }
                results.add(result);
            }
            Map<String, Object> report = new HashMap<>();
            report.put("geo", NetUtils.cachedInfo);
            report.put("checks", results);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            NetUtils.verified = NetUtils.httpClient.request(prefs.getString("pref_report_url", null), "POST", headers,
                    NetUtils.gson.toJson(report).getBytes(), 3, 0).success;
        } catch (Exception e) {
            LogUtils.error("NetUtils.runInBackground: ", e);
        }
        // Cleared outside the try so that a failed pass doesn't block later ones.
        NetUtils.active = false;
    }
}
