/*
 * Implements PrefStore on Android SharedPreferences and looks the preferences up through the
 * context on every call. SharedPreferences has no byte-array type, so putBytes stores Base64 text
 * and getBytes decodes it. Those bytes share the string namespace, so getString on such a key
 * returns the Base64 text. Typed getters follow SharedPreferences rules: reading a key stored
 * under another type throws ClassCastException.
 */
package app.prefs;

import android.content.Context;
import android.util.Base64;

import java.util.Set;

/**
 * Backed by the SharedPreferences file named prefsName, opened in private mode. Writes use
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
    public boolean contains(String key) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains(key);
    }

    @Override
    public void remove(String key) {
        // Removing a key that is not stored does nothing.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    @Override
    public String getString(String key, String defValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defValue);
    }

    @Override
    public void putInt(String key, int value) {
        // int and long are distinct stored types, so getLong on a key written by putInt throws
        // ClassCastException.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getStringSet(key, defValues);
    }

    @Override
    public void putBytes(String key, byte[] value) {
        // Base64.DEFAULT wraps output at 76 characters and ends it with a newline; decoding with
        // the same flag skips that whitespace.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, Base64.encodeToString(value, Base64.DEFAULT)).apply();
    }

    @Override
    public void putString(String key, String value) {
        // Per SharedPreferences.Editor, a null value removes the key rather than storing null.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    /**
     * When nothing is stored, decode receives null and throws instead of returning null, so check
     * contains first.
     */
    @Override
    public byte[] getBytes(String key) {
        // A value written through putString that is not valid Base64 makes decode throw
        // IllegalArgumentException.
        return Base64.decode(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null), Base64.DEFAULT);
    }

    @Override
    public void putLong(String key, long value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    @Override
    public long getLong(String key, long defValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    @Override
    public void putStringSet(String key, Set<String> values) {
        // Per SharedPreferences.Editor, a null set removes the key.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putStringSet(key, values).apply();
    }

    @Override
    public int getInt(String key, int defValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
