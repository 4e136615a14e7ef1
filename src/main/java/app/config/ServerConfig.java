package app.config;

import d.b.e.l;
import d.b.e.t.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Boolean and Integer fields are boxed and start as null, so unboxing one that was never set
 * throws NullPointerException. Only ad and adSecondary start as empty maps.
 */
public class ServerConfig {
    @b_2("ldns")
    public Boolean ldns;

    @b_2("api")
    public ArrayList<Map<String, String>> apiList;

    @b_2("ad")
    public Map<String, String> ad = new HashMap<>();

    @b_2("ad2")
    public Map<String, String> adSecondary = new HashMap<>();

    @b_2("geoApi")
    public String geoApi;

    @b_2("report")
    public String report;

    @b_2("reportAd")
    public String reportAd;

    @b_2("adc")
    public Integer adCooldown;

    @b_2("dtm")
    public Integer domainTimeMs;

    @b_2("slave")
    public String[] slaveHosts;

    /**
     * LinkedHashMap keeps insertion order at both levels of libs.
     */
    @b_2("libs")
    public LinkedHashMap<String, LinkedHashMap<String, Resource>> libs;

    @b_2("config")
    public l config;

    @b_2("alpn")
    public Integer alpn;

    @b_2("cnd")
    public Integer connectDelay;

    @b_2("dcd")
    public Integer disconnectDelay;

    @b_2("check")
    public String check;

    @b_2("update")
    public UpdateInfo update;

    @b_2("fup")
    public Boolean fupEnabled;

    @b_2("uuid")
    public String uuid;

    @b_2("dns")
    public String dns;

    @b_2("stop")
    public Boolean stop;

    @b_2("share")
    public String share;

    @b_2("rate")
    public Integer rate;

    @b_2("speed")
    public Boolean speed;

    @b_2("ipv6")
    public Boolean ipv6;

    @b_2("retryAd")
    public Integer retryAdDelay;

    @b_2("geosite")
    public Resource geoSite;

    @b_2("geoip")
    public Resource geoIp;
}
