/*
 * Gson TypeToken that captures LinkedHashSet<String>, so deserialized string sets keep insertion
 * order.
 */
package app.prefs;

import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashSet;

public class StringSetType extends TypeToken<LinkedHashSet<String>> {
}
