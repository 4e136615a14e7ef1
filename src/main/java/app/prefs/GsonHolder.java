/*
 * One Gson instance with default settings, shared through a mutable static field.
 */
package app.prefs;

import com.google.gson.Gson;

public class GsonHolder {

    public static Gson gson = new Gson();
}
