/*
 * Sends in-app broadcasts that carry an int key and a string content.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

public class VpnUtils {

    /**
     * Sends key and content on action to the app's own receivers: the ui action for the screen,
     * the service action for SyncService and VPNService.
     */
    public static void broadcast(Context context, String action, int key, String content) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to this app's receivers, so other apps registered for the
        // same action don't get it.
        intent.setPackage(context.getPackageName());
        intent.putExtra("key", key);
        intent.putExtra("content", content);
        context.sendBroadcast(intent);
    }
}
