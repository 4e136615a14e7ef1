package app.config;

import d.b.e.t.b_2;

public class Resource {
    /**
     * A primitive long, so size is 0 rather than null when unset.
     */
    @b_2("s")
    public long size;

    @b_2("v")
    public String version;

    @b_2("url")
    public String url;
}
