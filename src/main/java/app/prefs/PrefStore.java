package app.prefs;

import java.util.Set;

/**
 * Key-value storage contract implemented by SharedPrefStore. Unlike the other getters, getBytes
 * takes no default value.
 */
public interface PrefStore {
    boolean contains2(String str);

    boolean getBoolean2(String str, boolean z);

    byte[] getBytes(String str);

    int getInt2(String str, int i);

    long getLong2(String str, long j);

    String getString2(String str, String str2);

    Set<String> getStringSet2(String str, Set<String> set);

    void putBoolean2(String str, boolean z);

    void putBytes(String str, byte[] bArr);

    void putInt2(String str, int i);

    void putLong2(String str, long j);

    void putString2(String str, String str2);

    void putStringSet2(String str, Set<String> set);
    void remove2(String str);
}
