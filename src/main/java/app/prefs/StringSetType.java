package app.prefs;

import java.util.LinkedHashSet;

/**
 * Binds the type argument LinkedHashSet<String>, which keeps insertion order.
 */
public class StringSetType extends com.google.gson.reflect.TypeToken<LinkedHashSet<String>> {
}
