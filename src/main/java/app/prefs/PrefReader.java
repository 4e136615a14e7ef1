/*
 * Read-only typed getters over PrefAccessor, all using the authority "app_id". Each getter returns
 * the default when nothing is stored or the read fails. Otherwise it casts the stored object, so a
 * value written under a different type throws ClassCastException.
 */
package app.prefs;

import android.content.Context;

public class PrefReader {
    public Context context;

    public PrefReader(Context context, String prefsName) {
        this.context = context;
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object obj = PrefAccessor.read(context, "app_id", key);
        return obj != null ? (Boolean) obj : defValue;
    }

    public int getInt(String key, int defValue) {
        Object obj = PrefAccessor.read(context, "app_id", key);
        return obj != null ? (Integer) obj : defValue;
    }

    public long getLong(String key, long defValue) {
        Object obj = PrefAccessor.read(context, "app_id", key);
        return obj != null ? (Long) obj : defValue;
    }

    public String getString(String key, String defValue) {
        Object obj = PrefAccessor.read(context, "app_id", key);
        return obj != null ? (String) obj : defValue;
    }
}
