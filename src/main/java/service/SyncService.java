/*
 * Foreground service that runs one sync and reports its progress to the UI by broadcast. onCreate
 * registers a SyncReceiver for the service action, broadcasts status 8 and shows the synchronizing
 * notification. It also schedules SyncTimeoutTask to fire after five seconds. onStartCommand
 * launches SyncStartTask with the intent's config and version, guarded by the static running flag.
 * stopSync cancels the timer and clears the flag. It also unregisters the receiver, drops the
 * notification, broadcasts status 9 with syncResult and stops the service.
 */
package service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.splus.R;

import app.tasks.SyncReceiver;
import app.tasks.SyncStartTask;
import app.tasks.SyncTimeoutTask;

import app.util.VpnUtils;

import app.vpn.NotificationHelper;

import java.util.Timer;

public class SyncService extends Service {

    public BroadcastReceiver receiver;
    /**
     * Set in onCreate; nulled by stopSync so a second call skips the cancel.
     */
    public Timer syncTimer;
    /**
     * Sent to the UI as text in the status-9 broadcast; stays 0 unless changed elsewhere.
     */
    public int syncResult = 0;

    /**
     * Static, so repeated start commands launch only one SyncStartTask; stopSync clears it.
     */
    public static boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();

        //创建接收服务广播的接收器
        IntentFilter intentFilter = new IntentFilter("app.splus.action.service");
        receiver = new SyncReceiver(this);
        registerReceiver(receiver,intentFilter);

        //发送当前service状态
        VpnUtils.broadcast(getBaseContext(), "app.splus.action.ui", 8, null);

        //显示前台服务通知
        NotificationHelper.getInstance().showNotification(this, 2, getString(R.string.synchronizing), "", false, true);

        //初始化一个超时
        syncTimer = new Timer();
        // Fires once after 5000 ms unless stopSync cancels the timer first.
        syncTimer.schedule(new SyncTimeoutTask(this), 5000);
    }

    public final void stopSync() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
        running = false;

        if (receiver != null) {
            try {
                // Exceptions are swallowed, e.g. when an earlier stopSync already unregistered
                // this receiver.
                unregisterReceiver(receiver);
            } catch (Exception ignored) {}
        }

        stopForeground(true);
        // The sync result goes out as text with status 9.
        VpnUtils.broadcast(this, "app.splus.action.ui", 9, String.valueOf(syncResult));
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, ends the service at once.
        if (intent == null){
            stopSync();
            return START_STICKY_COMPATIBILITY;
        }

        String version = intent.getStringExtra("version");
        String config = intent.getStringExtra("config");

        // Extras absent from the intent arrive as null and are passed through unchanged.
        if (!running) {
            running = true;
            new Thread(new SyncStartTask(this, config, version)).start();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public boolean onUnbind(Intent intent) {
        return(super.onUnbind(intent));
    }
}
