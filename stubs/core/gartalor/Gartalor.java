/*
 * Stand-in for the gartalor VPN core, a native library that the app downloads and loads on a
 * device. It only drives the app's VPNServiceSupportsSet callbacks as a core would; it proxies
 * no traffic.
 */
package gartalor;

public class Gartalor {

    public static VPNPoint newVPNPoint(VPNServiceSupportsSet support) {
        return new VPNPoint(support);
    }
}
