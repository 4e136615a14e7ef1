package app.prefs;

import android.content.Context;
import android.util.Base64;

import java.util.Set;

/**
 * Backed by the SharedPreferences file named prefsName, opened in private mode (0). Writes use
 * apply(), so they reach disk asynchronously, but a read right after sees the new value.
 */
public class SharedPrefStore implements PrefStore {

    public Context context;

    public String prefsName;

    public SharedPrefStore(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    @Override
    public boolean contains2(String key) {
        return context.getSharedPreferences(prefsName, 0).contains(key);
    }

    @Override
    public void remove2(String key) {
        context.getSharedPreferences(prefsName, 0).edit().remove(key).apply();
    }

    @Override
    public String getString2(String key, String defValue) {
        return context.getSharedPreferences(prefsName, 0).getString(key, defValue);
    }

    @Override
    public void putInt2(String key, int value) {
        context.getSharedPreferences(prefsName, 0).edit().putInt(key, value).apply();
    }

    @Override
    public Set<String> getStringSet2(String str, Set<String> set) {
        return context.getSharedPreferences(prefsName, 0).getStringSet(str, set);
    }

    /**
     * Bytes are kept as a Base64 string with DEFAULT flags, which insert line breaks. getBytes
     * decodes with the same flags.
     */
    @Override
    public void putBytes(String str, byte[] value) {
        context.getSharedPreferences(prefsName, 0).edit().putString(str, Base64.encodeToString(value, 0)).apply();
    }

    @Override
    public void putString2(String str, String value) {
        context.getSharedPreferences(prefsName, 0).edit().putString(str, value).apply();
    }

    @Override
    public boolean getBoolean2(String str, boolean z) {
        return context.getSharedPreferences(prefsName, 0).getBoolean(str, z);
    }

    /**
     * When nothing is stored, decode receives null and throws instead of returning null, so check
     * contains2 first.
     */
    @Override
    public byte[] getBytes(String str) {
        return Base64.decode(context.getSharedPreferences(prefsName, 0).getString(str, null), 0);
    }

    @Override
    public void putLong2(String str, long value) {
        context.getSharedPreferences(prefsName, 0).edit().putLong(str, value).apply();
    }

    @Override
    public long getLong2(String str, long j) {
        return context.getSharedPreferences(prefsName, 0).getLong(str, j);
    }

    @Override
    public void putStringSet2(String str, Set<String> set) {
        context.getSharedPreferences(prefsName, 0).edit().putStringSet(str, set).apply();
    }

    @Override
    public int getInt2(String str, int i) {
        return context.getSharedPreferences(prefsName, 0).getInt(str, i);
    }

    @Override
    public void putBoolean2(String str, boolean value) {
        context.getSharedPreferences(prefsName, 0).edit().putBoolean(str, value).apply();
    }
}
