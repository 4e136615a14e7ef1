/*
 * Runs the VPN as an Android VpnService and acts as the Gartalor core's VPNServiceSupportsSet
 * callback. onCreate builds the core's VPNPoint and registers the receiver and a non-VPN network
 * request. onStartCommand feeds the stored config to the core and starts its loop. The core then
 * calls setup to get a TUN, protect to keep its own sockets outside the tunnel, and shutdown to
 * end. stopVpn is the one teardown path for the timers, the TUN and the screen state.
 */
package service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import app.App;
import app.io.FileUtil;
import app.prefs.PrefReader;
import app.splus.R;
import app.tasks.FdSendTask;
import app.tasks.UnderlyingNetworkCallback;
import app.tasks.VpnReceiver;
import app.util.LogUtils;
import app.util.VpnUtils;
import app.vpn.NetUtils;
import app.vpn.NotificationHelper;

import java.io.File;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

import gartalor.Gartalor;
import gartalor.VPNPoint;
import gartalor.VPNServiceSupportsSet;

public class VPNService extends VpnService implements VPNServiceSupportsSet {
    public boolean running;
    public VPNPoint vpnPoint;
    public Timer watchdogTimer;
    public Timer speedTimer;
    public NotificationHelper notifier;
    public PrefReader prefs;
    public VpnReceiver receiver;
    public UnderlyingNetworkCallback networkCallback;
    public ParcelFileDescriptor tun;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = ((App) getApplication()).prefs;
        notifier = NotificationHelper.getInstance();
        vpnPoint = Gartalor.newVPNPoint(this);
        // The service action carries the screen's requests, and screen on and screen off also
        // reach VpnReceiver.
        IntentFilter intentFilter = new IntentFilter("app.splus.action.service");
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        receiver = new VpnReceiver(this);
        registerReceiver(receiver, intentFilter);
        networkCallback = new UnderlyingNetworkCallback(this);
        // Requests an internet network without the VPN transport, so the callback hears about
        // networks other than this tunnel.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).requestNetwork(request, networkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        notifier.showNotification(this, 1, getString(R.string.connected), "", prefs.getBoolean("pref_vpn_stop_enabled", true), true);
        // An empty config goes to the core when none is stored.
        vpnPoint.setConfigureFileContent(prefs.getString("pref_vpn_config", ""));
        vpnPoint.runLoop();
        VpnUtils.broadcast(this, "app.splus.action.ui", 2, "");
        startSpeedTimer();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public long prepare() {
        return 0;
    }

    /**
     * Builds the TUN from the core's parameters (m,MTU a,ADDRESS,PREFIX r,ROUTE,PREFIX) and the
     * stored DNS, then hands its descriptor to the core. Returns -1 when no TUN comes.
     */
    @Override
    public long setup(String b64par) {
        try {
            Builder builder = new Builder();
            builder.setSession(getString(R.string.app_name));
            for (String entry : new String(Base64.decode(b64par, Base64.DEFAULT)).trim().split(" ")) {
                String[] parts = entry.split(",");
                if (parts[0].equals("m")) {
                    builder.setMtu(Integer.parseInt(parts[1]));
                } else if (parts[0].equals("a")) {
                    builder.addAddress(InetAddress.getByName(parts[1]), Integer.parseInt(parts[2]));
                } else if (parts[0].equals("r")) {
                    builder.addRoute(InetAddress.getByName(parts[1]), Integer.parseInt(parts[2]));
                }
            }
            builder.addDnsServer(InetAddress.getByName(prefs.getString("pref_vpn_dns_agent", "8.8.8.8")));
            // establish returns null when the app has no VPN consent or the consent was revoked.
            tun = builder.establish();
            if (tun == null) {
                return -1;
            }
            File socketFile = new File(FileUtil.baseDir, "sock_path");
            // The descriptor and the sock_path file in the files folder go to FdSendTask on a new
            // thread, so setup returns without waiting for it.
            new Thread(new FdSendTask(this, socketFile, socketFile.getAbsolutePath(), tun.getFileDescriptor())).start();
            // Starts a check pass, which also times the TCP checks when the speed preference is
            // on.
            NetUtils.runInBackground((App) getApplication(), prefs.getBoolean("pref_vpn_speed_enabled", true) ? 1 : 0);
            return 0;
        } catch (Exception e) {
            LogUtils.error("VPNService.setup: ", e);
            return -1;
        }
    }

    @Override
    public long protect(long fd) {
        // protect keeps this socket's traffic out of the tunnel; the core gets 0 for success and
        // -1 for failure.
        return protect((int) fd) ? 0 : -1;
    }

    @Override
    public long onEmitStatus(long t, String message) {
        return 0;
    }

    @Override
    public long shutdown() {
        // A shutdown that the core starts also ends the service.
        stopVpn(Boolean.TRUE);
        return 0;
    }

    /**
     * Stops the core, the timers and the TUN and tells the screen (3); TRUE also ends the service.
     */
    public void stopVpn(Boolean stopService) {
        running = false;
        vpnPoint.stopLoop();
        // Each timer is cancelled and set to null so that startSpeedTimer can make a new one on
        // the next connect.
        if (watchdogTimer != null) {
            watchdogTimer.cancel();
            watchdogTimer = null;
        }
        if (speedTimer != null) {
            speedTimer.cancel();
            speedTimer = null;
        }
        try {
            if (tun != null) {
                tun.close();
                tun = null;
            }
        } catch (Exception e) {
            LogUtils.error("VPNService.stopVpn: ", e);
        }
        VpnUtils.broadcast(this, "app.splus.action.ui", 3, "");
        if (stopService) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * With pref_vpn_speed_enabled, shows the traffic rate in the notification every second.
     */
    public void startSpeedTimer() {
        // An existing timer blocks a second one, so repeated starts don't stack updates.
        if (speedTimer != null || !prefs.getBoolean("pref_vpn_speed_enabled", true)) {
            return;
        }
        speedTimer = new Timer();
        speedTimer.schedule(new TimerTask() {
            // The baselines are taken when the task is made, and each tick subtracts the totals
            // from one second before. E.g. rx going from 5,000,000 to 5,204,800 bytes shows ↓ 200
            // KB/s. The counters are device totals, so the rate covers all traffic.
            long rx = TrafficStats.getTotalRxBytes();
            long tx = TrafficStats.getTotalTxBytes();

            public void run() {
                long rxNow = TrafficStats.getTotalRxBytes();
                long txNow = TrafficStats.getTotalTxBytes();
                notifier.updateNotification(VPNService.this, "↓ " + (rxNow - rx) / 1024 + " KB/s  ↑ " + (txNow - tx) / 1024 + " KB/s", "");
                rx = rxNow;
                tx = txNow;
            }
        }, 1000, 1000);
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate; an error is logged so that super.onDestroy
        // still runs.
        try {
            unregisterReceiver(receiver);
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            LogUtils.error("VPNService.onDestroy: ", e);
        }
        super.onDestroy();
    }
}
