package app.prefs;

import java.util.LinkedHashSet;

/**
 * Binds the type argument LinkedHashSet<String>, which keeps insertion order.
 */
public class StringSetType extends d.b.e.v.a_2<LinkedHashSet<String>> {
}
