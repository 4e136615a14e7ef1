/*
 * Update descriptor that takes size, version and URL from Resource and adds prompt texts, two
 * flags and a code. The primitive flags read false when their keys are missing.
 */
package app.config;

import com.google.gson.annotations.SerializedName;

public class UpdateInfo extends Resource {
    @SerializedName("yes")
    public String yesLabel;

    @SerializedName("no")
    public String noLabel;

    @SerializedName("notify")
    public boolean notify;

    @SerializedName("force")
    public boolean force;

    @SerializedName("msg")
    public String message;

    @SerializedName("code")
    public String code;

    @SerializedName("title")
    public String title;
}
