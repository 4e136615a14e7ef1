/*
 * String-joining helpers and an error logger. append and appendAll add to the given builder and
 * return its whole contents, not just the added parts. Every error is logged under the tag splus.
 */
package app.util;

import android.util.Log;

public class LogUtils {

    public static String join(String a, String b) {
        return a + b;
    }

    public static String append(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendAll(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static StringBuilder builder(String s) {
        return new StringBuilder(s);
    }

    public static void error(String msg, Throwable e) {
        Log.e("splus", msg, e);
    }
}
