/*
 * Builds the ongoing notification for the VPN service. Tapping it opens `VpnActivity` with "TAP"
 * set, and an optional stop action sends the app's service broadcast with key 6. The last builder
 * is kept so `updateNotification` can change its text and repost it. The `NotificationManager` is
 * fetched once and cached.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import app.splus.R;

import androidx.core.app.NotificationCompat;

import ui.VpnActivity;

public class NotificationHelper {
    public static NotificationHelper instance;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder builder;

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * `force` posts through `startForeground`, so `context` must then be a `Service`, or the cast
     * throws. Otherwise the notification is posted normally and auto-cancels.
     */
    public void showNotification(Context context, int id, String title, String message, boolean withStop, boolean force) {
        Intent intent = new Intent(context, VpnActivity.class);
        intent.putExtra("TAP", true);
        PendingIntent tapIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopIntent = new Intent("app.splus.action.service");
        stopIntent.setPackage("app.splus");
        stopIntent.putExtra("key", 6);
        // Request codes 0 and 1 keep the tap and stop pending intents apart; `FLAG_UPDATE_CURRENT`
        // refreshes their extras on reuse.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the notification id as text. On versions before O no channel is
            // created, and the empty id has no effect.
            channelId = String.valueOf(id);
            NotificationChannel channel = new NotificationChannel(channelId, "Background Service", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.DKGRAY);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager(context).createNotificationChannel(channel);
        } else {
            channelId = "";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setColor(Color.parseColor("#ff0099cc"));
        builder.setSmallIcon(R.mipmap.notification_icon);
        builder.setContentTitle(title);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(tapIntent);
        this.builder = builder;
        // `message` must not be null; an empty message leaves the content text unset.
        if (!message.equals("")) {
            this.builder.setContentText(message);
        }
        if (withStop) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_close, context.getString(R.string.notification_action_stop_vpn), stopPendingIntent));
        }
        if (force) {
            ((Service) context).startForeground(id, this.builder.build());
            return;
        }
        this.builder.setAutoCancel(true);
        getNotificationManager(context).notify(id, this.builder.build());
    }

    /**
     * Does nothing before `showNotification` has run. It always reposts under id 1, so it replaces
     * the shown notification only when that used id 1. The title fills both the big text and the
     * content text, and the message goes to the subtext.
     */
    public void updateNotification(Context context, String title, String message) {
        if (this.builder != null) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(title);
            this.builder.setStyle(style);
            this.builder.setContentText(title);
            this.builder.setSubText(message);
            getNotificationManager(context).notify(1, this.builder.build());
        }
    }

    public final NotificationManager getNotificationManager(Context context) {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return this.notificationManager;
    }
}
