/*
 * Dispatches broadcasts to the VPN service by their int extra key, then reacts separately to
 * screen on and off actions. Key 1 reports the running state to the UI (2 running, 3 not), key 6
 * stops the VPN, and key 11 schedules a delayed stop. The action check runs for every intent,
 * including keyed ones.
 */
package app.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.VpnUtils;

import java.util.Timer;

import service.VPNService;

public class VpnReceiver extends BroadcastReceiver {

    public final VPNService vpnService;

    public VpnReceiver(VPNService vpnService) {
        this.vpnService = vpnService;
    }

    public void onReceive(Context context, Intent intent) {
        int key = intent.getIntExtra("key", 0);
        String content = intent.getStringExtra("content");
        if (key == 1) {
            VpnUtils.broadcast(context, "app.splus.action.ui",
                    vpnService.vpnPoint.getIsRunning() ? 2 : 3, "");
        } else if (key == 6) {
            vpnService.stopVpn(Boolean.TRUE);
        } else if (key == 11) {
            // content must hold a decimal millisecond count or parseInt throws out of onReceive;
            // for example, "5000" runs DelayedVpnStopTask five seconds later.
            int delay = Integer.parseInt(content);
            try {
                // Any earlier watchdog is cancelled first, so only the most recent delay can fire.
                Timer watchdogTimer = vpnService.watchdogTimer;
                if (watchdogTimer != null) {
                    watchdogTimer.cancel();
                    vpnService.watchdogTimer = null;
                }
            } catch (Exception e) {
            }
            vpnService.watchdogTimer = new Timer();
            vpnService.watchdogTimer.schedule(new DelayedVpnStopTask(vpnService),
                    delay);
        }
        String action = intent.getAction();
        // Screen off cancels the speed timer and blanks the notification text; screen on restarts
        // the timer through startSpeedTimer.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            Timer speedTimer = vpnService.speedTimer;
            if (speedTimer != null) {
                speedTimer.cancel();
                vpnService.speedTimer = null;
                vpnService.notifier.updateNotification(vpnService, "", "");
            }
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            vpnService.startSpeedTimer();
        }
    }
}
