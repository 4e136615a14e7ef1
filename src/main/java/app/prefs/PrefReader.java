package app.prefs;

import android.content.Context;

public class PrefReader {
    public Context context;

    public PrefReader(Context context, String prefsName) {
        this.context = context;
    }

    /**
     * Each getter returns the default only when the value is missing or unreadable. A value stored
     * under another type throws ClassCastException on the cast.
     */
    public boolean getBoolean(String str, boolean z) {
        Object obj = PrefAccessor.read(context, "app_id", str);
        return obj != null ? (Boolean) obj : z;
    }

    public int getInt(String str, int i) {
        Object obj = PrefAccessor.read(context, "app_id", str);
        return obj != null ? (Integer) obj : i;
    }

    public long getLong(String str, long j) {
        Object obj = PrefAccessor.read(context, "app_id", str);
        return obj != null ? (Long) obj : j;
    }

    public String getString(String str, String str2) {
        Object obj = PrefAccessor.read(context, "app_id", str);
        return obj != null ? (String) obj : str2;
    }
}
