/*
 * A content provider over the SharedPrefStore named app_id. query reads the bytes of one key and
 * update writes them. insert, delete and getType do nothing.
 */
package pref;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.prefs.SharedPrefStore;

/**
 * Serves the app's encrypted settings under authority app_id. PrefAccessor hashes each key and
 * encrypts each value before they reach it, so it only keeps bytes.
 */
public class PreferenceProvider extends ContentProvider {
    public SharedPrefStore store;

    /**
     * The Uri of key: content://authority/type/key. Type 6 stands for bytes, the only type used.
     */
    public static Uri buildUri(String authority, String key, int type) {
        return Uri.parse("content://" + authority + "/" + type + "/" + key);
    }

    @Override
    public boolean onCreate() {
        store = new SharedPrefStore(getContext(), "app_id");
        return true;
    }

    /**
     * One row with column value holding the stored bytes, or no row when key is unknown.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        String key = uri.getLastPathSegment();
        // contains is checked first, so an unknown key gives an empty cursor and never a row with
        // null bytes.
        if (store.contains(key)) {
            cursor.addRow(new Object[]{store.getBytes(key)});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The key and value come from the ContentValues, not from the Uri. The count returned is
        // always 1, whatever was written.
        store.putBytes(values.getAsString("key"), values.getAsByteArray("value"));
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
