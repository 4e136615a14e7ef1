package app.config;

import d.b.e.t.b_2;

/**
 * Extends Resource, so it also carries size, version and url.
 */
public class UpdateInfo extends Resource {
    @b_2("yes")
    public String yesLabel;

    @b_2("no")
    public String noLabel;

    @b_2("notify")
    public boolean notify;

    @b_2("force")
    public boolean force;

    @b_2("msg")
    public String message;

    @b_2("code")
    public String code;

    @b_2("title")
    public String title;
}
