/*
 * Contract for a typed key-value store. Each getter takes a default that is returned when the key
 * is missing, except getBytes, which has none. contains and remove work by key alone.
 */
package app.prefs;

import java.util.Set;

public interface PrefStore {
    boolean contains(String key);

    boolean getBoolean(String key, boolean defValue);

    byte[] getBytes(String key);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);

    Set<String> getStringSet(String key, Set<String> defValues);

    void putBoolean(String key, boolean value);

    void putBytes(String key, byte[] value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putString(String key, String value);

    void putStringSet(String key, Set<String> values);
    void remove(String key);
}
