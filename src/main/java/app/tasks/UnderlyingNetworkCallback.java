/*
 * Keeps the VPN's underlying network matched to the system's callbacks: on availability or a
 * capability change it declares that single network, and on loss it passes null.
 */
package app.tasks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import service.VPNService;

public class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final VPNService vpnService;

    public UnderlyingNetworkCallback(VPNService service) {
        this.vpnService = service;
    }

    public void onAvailable(Network network) {
        this.vpnService.setUnderlyingNetworks(new Network[]{network});
    }

    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        this.vpnService.setUnderlyingNetworks(new Network[]{network});
    }

    public void onLost(Network network) {
        // In VpnService, null means follow the system default network, unlike an empty array,
        // which declares no network.
        this.vpnService.setUnderlyingNetworks(null);
    }
}
