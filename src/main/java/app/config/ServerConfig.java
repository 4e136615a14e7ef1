/*
 * Gson model for the server configuration, with each field bound to the short JSON key in its
 * annotation. Boxed Boolean and Integer fields stay null when their key is absent, so callers can
 * tell a missing setting from false or zero. The two ad maps start empty through their
 * initializers, but Gson replaces them with whatever the JSON holds, including null for an
 * explicit null. Nested Resource and UpdateInfo values follow the same rules.
 */
package app.config;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerConfig {
    @SerializedName("ldns")
    public Boolean ldns;

    /**
     * Each list entry is its own string-to-string map; the whole list is null when the key is
     * absent.
     */
    @SerializedName("api")
    public ArrayList<Map<String, String>> apiList;

    @SerializedName("ad")
    public Map<String, String> ad = new HashMap<>();

    @SerializedName("ad2")
    public Map<String, String> adSecondary = new HashMap<>();

    @SerializedName("geoApi")
    public String geoApi;

    @SerializedName("report")
    public String report;

    @SerializedName("reportAd")
    public String reportAd;

    @SerializedName("adc")
    public Integer adCooldown;

    @SerializedName("dtm")
    public Integer domainTimeMs;

    /**
     * Null when the key is absent, not an empty array.
     */
    @SerializedName("slave")
    public String[] slaveHosts;

    /**
     * Gson builds the declared LinkedHashMap at both levels, so the JSON key order survives in the
     * outer and inner maps.
     */
    @SerializedName("libs")
    public LinkedHashMap<String, LinkedHashMap<String, Resource>> libs;

    /**
     * Kept as a raw JSON tree rather than bound to a typed model.
     */
    @SerializedName("config")
    public JsonObject config;

    @SerializedName("alpn")
    public Integer alpn;

    @SerializedName("cnd")
    public Integer connectDelay;

    @SerializedName("dcd")
    public Integer disconnectDelay;

    @SerializedName("check")
    public String check;

    @SerializedName("update")
    public UpdateInfo update;

    @SerializedName("fup")
    public Boolean fupEnabled;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("dns")
    public String dns;

    @SerializedName("stop")
    public Boolean stop;

    @SerializedName("share")
    public String share;

    @SerializedName("rate")
    public Integer rate;

    @SerializedName("speed")
    public Boolean speed;

    @SerializedName("ipv6")
    public Boolean ipv6;

    @SerializedName("retryAd")
    public Integer retryAdDelay;

    @SerializedName("geosite")
    public Resource geoSite;

    @SerializedName("geoip")
    public Resource geoIp;
}
