/*
 * A TimerTask that stops the VPN service held from construction and, by passing TRUE, ends the
 * service too.
 */
package app.tasks;

import java.util.TimerTask;

import service.VPNService;

public class DelayedVpnStopTask extends TimerTask {

    public final VPNService vpnService;

    public DelayedVpnStopTask(VPNService vpnService) {
        this.vpnService = vpnService;
    }

    /**
     * Scheduled by VpnReceiver's watchdog, it stops the VPN when it fires.
     */
    public void run() {
        this.vpnService.stopVpn(Boolean.TRUE);
    }
}
