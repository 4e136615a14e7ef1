package app.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import app.splus.R;

import b.f.b.h_2;
import b.f.b.j_2;
import b.f.b.k_2;

import ui.VpnActivity;

public class NotificationHelper {
    public static NotificationHelper instance;
    public NotificationManager notificationManager;
    public k_2 builder;

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    public void showNotification(Context context, int id, String title, String message, boolean withStop, boolean force) {
        Intent intent = new Intent(context, VpnActivity.class);
        intent.putExtra("TAP", true);
        PendingIntent tapIntent = PendingIntent.getActivity(context, 0, intent, 134217728);
        Intent stopIntent = new Intent("app.splus.action.service");
        stopIntent.setPackage("app.splus");
        stopIntent.putExtra("key", 6);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 1, stopIntent, 134217728);
        String channelId;
        if (Build.VERSION.SDK_INT >= 26) {
            channelId = String.valueOf(id);
            NotificationChannel channel = new NotificationChannel(channelId, "Background Service", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(-12303292);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(0);
            getNotificationManager(context).createNotificationChannel(channel);
        } else {
            channelId = "";
        }
        k_2 builder = new k_2(context, channelId);
        builder.p = Color.parseColor("#ff0099cc");
        builder.t.icon = R.mipmap.notification_icon;
        builder.d(title);
        builder.j = -2;
        builder.e(2, true);
        builder.k = false;
        builder.e(8, true);
        builder.g = tapIntent;
        this.builder = builder;
        if (!message.equals("")) {
            this.builder.c(message);
        }
        if (withStop) {
            builder.b_4.add(new h_2(R.drawable.ic_close, context.getString(R.string.notification_action_stop_vpn), stopPendingIntent));
        }
        if (force) {
            ((Service) context).startForeground(id, this.builder.a());
            return;
        }
        this.builder.e(16, true);
        getNotificationManager(context).notify(id, this.builder.a());
    }

    public void updateNotification(Context context, String title, String message) {
        if (this.builder != null) {
            j_2 style = new j_2();
            style.d(title);
            this.builder.g(style);
            this.builder.c(title);
            this.builder.m = k_2.b(message);
            getNotificationManager(context).notify(1, this.builder.a());
        }
    }

    public final NotificationManager getNotificationManager(Context context) {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) context.getSystemService("notification");
        }
        return this.notificationManager;
    }
}
