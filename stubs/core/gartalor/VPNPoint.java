/*
 * Stand-in for the gartalor VPN core's point (see Gartalor.java): it keeps the configuration,
 * asks the app for its TUN through prepare() and setup(), and proxies no traffic.
 */
package gartalor;

import java.util.Base64;

public class VPNPoint {
    public final VPNServiceSupportsSet support;
    public String configureFileContent;
    public boolean isRunning;

    public VPNPoint(VPNServiceSupportsSet support) {
        this.support = support;
    }

    public void setConfigureFileContent(String content) {
        configureFileContent = content;
    }

    public boolean getIsRunning() {
        return isRunning;
    }

    /**
     * Starts the point: the TUN parameters are space-separated entries, m,MTU a,ADDRESS,PREFIX
     * and r,ROUTE,PREFIX. The point keeps running whatever setup answers, until stopLoop.
     */
    public void runLoop() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        support.prepare();
        String parameters = "m,1500 a,26.26.26.1,30 r,0.0.0.0,0";
        support.setup(Base64.getEncoder().encodeToString(parameters.getBytes()));
        support.onEmitStatus(0, "running");
    }

    public void stopLoop() {
        isRunning = false;
    }
}
