package app.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.VpnUtils;

import java.util.Objects;
import java.util.Timer;

import service.VPNService;

public class VpnReceiver extends BroadcastReceiver {

    public final VPNService vpnService;

    public VpnReceiver(VPNService vpnService) {
        this.vpnService = vpnService;
    }

    public void onReceive(Context context, Intent intent) {
        VPNService vpnService = this.vpnService;
        int i = VPNService.defaultValue;
        Objects.requireNonNull(vpnService);
        // Key 1 answers with code 2 if vpnPoint reports running, else 3. Key 6 stops the VPN. Key
        // 11 reschedules the watchdog.
        int intExtra = intent.getIntExtra("key", 0);
        String stringExtra = intent.getStringExtra("content");
        if (intExtra == 1) {
            VpnUtils.broadcast(context, "app.splus.action.ui",
                    vpnService.vpnPoint.getIsRunning() ? 2 : 3, "");
        } else if (intExtra == 6) {
            vpnService.stopVpn(Boolean.TRUE);
        } else if (intExtra == 11) {
            // content must hold the delay in milliseconds. Missing or non-numeric content throws
            // NumberFormatException before the timer is touched.
            int parseInt = Integer.parseInt(stringExtra);
            try {
                Timer timer = vpnService.watchdogTimer;
                if (timer != null) {
                    timer.cancel();
                    vpnService.watchdogTimer = null;
                }
            } catch (Exception e) {
            }
            // The old watchdog was cancelled above, so only one pending stop exists.
            vpnService.watchdogTimer = new Timer();
            vpnService.watchdogTimer.schedule(new DelayedVpnStartTask(vpnService),
                    parseInt);
        }
        String action = intent.getAction();
        // Screen off cancels the speed timer and blanks the notification text. Screen on restarts
        // the timer.
        if (action.equals("android.intent.action.SCREEN_OFF")) {
            Timer timer2 = vpnService.speedTimer;
            if (timer2 != null) {
                timer2.cancel();
                vpnService.speedTimer = null;
                vpnService.notifier.updateNotification(vpnService, "", "");
            }
        } else if (action.equals("android.intent.action.SCREEN_ON")) {
            vpnService.startSpeedTimer();
        }
    }
}
