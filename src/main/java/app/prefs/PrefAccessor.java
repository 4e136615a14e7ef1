/*
 * Stores serializable objects in a content provider, addressed by the MD5 hex of each key. write
 * serializes the object with Java serialization, encrypts the bytes with AesCipher and sends them
 * as the value column of an update. read queries the same URI, decrypts the blob and deserializes
 * it. Both swallow failures: read returns null and write only logs.
 */
package app.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.net.AesCipher;
import app.util.LogUtils;
import pref.PreferenceProvider;

public class PrefAccessor {

    /**
     * MD5 instance reused by every hash call.
     */
    public static MessageDigest digest;

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
        }
    }

    public static Object read(Context context, String authority, String key) {
        try {
            // The URI is built from the hashed key, so read and write reach the same row only
            // because both hash it the same way.
            Uri uri = PreferenceProvider.buildUri(authority, hash(key), 6);
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            Object obj = null;
            if (cursor != null && cursor.moveToFirst()) {
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("value"));
                // A row whose blob is null returns null at once, after closing the cursor.
                if (blob == null) {
                    cursor.close();
                    return null;
                }
                byte[] decrypted = AesCipher.decryptDefault(blob);
                // A blob that fails to deserialize leaves obj null, and the cursor is still closed
                // below.
                try {
                    obj = new ObjectInputStream(new ByteArrayInputStream(decrypted)).readObject();
                } catch (Exception ignored) {
                }
            }
            if (cursor == null) {
                return obj;
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return obj;
        } catch (Exception e) {
            return null;
        }

    }

    public static void write(Context context, String authority, String key, Object obj) {
        try {
            String hash = hash(key);
            Uri uri = PreferenceProvider.buildUri(authority, hash, 6);
            ContentValues contentValues = new ContentValues();
            // The row stores the hashed key, matching the hash in the URI.
            contentValues.put("key", hash);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream).writeObject(obj);
            // read reverses this with AesCipher.decryptDefault, so the two calls must stay matched
            // for values to round-trip.
            contentValues.put("value", AesCipher.encrypt(byteArrayOutputStream.toByteArray()));
            context.getContentResolver().update(uri, contentValues, null, null);
        } catch (Exception e) {
            LogUtils.error("PrefAccessor.update: ", e);
        }
    }

    /**
     * Returns the lower-case hex MD5 of the key's bytes in the default charset, always 32
     * characters long.
     */
    public static String hash(String str) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest(str.getBytes())) {
            // OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps two of them with
            // any leading zero; for example, byte 0x0A becomes 0x10A, then "10a", then "0a".
            sb.append(Integer.toHexString((b & 255) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }
}
