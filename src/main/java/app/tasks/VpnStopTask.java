/*
 * A TimerTask whose run stops the given VPNService and, through TRUE, ends the service as well.
 */
package app.tasks;

import java.util.TimerTask;

import service.VPNService;

public class VpnStopTask extends TimerTask {

    public final VPNService vpnService;

    public VpnStopTask(VPNService vpnService) {
        this.vpnService = vpnService;
    }

    /**
     * Stops the VPN when the timer fires.
     */
    public void run() {
        this.vpnService.stopVpn(Boolean.TRUE);
    }
}
