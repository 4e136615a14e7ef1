/*
 * Subclassing `TypeToken` keeps `HashMap<String, Object>` at runtime, so Gson can parse a JSON
 * object into a generic map.
 */
package app.vpn;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class MapTypeToken extends TypeToken<HashMap<String, Object>> {
}
