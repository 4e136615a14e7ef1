/*
 * Gson model for a downloadable resource, read from the JSON keys s, v and url.
 */
package app.config;

import com.google.gson.annotations.SerializedName;

public class Resource {
    @SerializedName("s")
    public long size;

    @SerializedName("v")
    public String version;

    @SerializedName("url")
    public String url;
}
