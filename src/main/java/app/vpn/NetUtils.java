/*
 * Holds static network probes that return a "true" or "false" string, sometimes followed by ":"
 * and detail, plus a launcher for `BackgroundRunnable`. The probes block the calling thread: ping
 * waits for the process to exit, and the TCP check waits up to 3 seconds.
 */
package app.vpn;

import app.App;
import app.net.HttpClient;

import com.google.gson.Gson;

import app.util.LogUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class NetUtils {
    public static boolean active;
    public static HttpClient httpClient = new HttpClient();
    public static boolean verified;
    public static Gson gson = new Gson();
    public static HashMap<String, Object> cachedInfo = null;
    public static final String[] privateIpPrefixes = new String[]{"10.", "172.", "192."};

    public static String pingHost(String host) {
        try {
            // Runs the system ping binary with three echo requests and waits for it; exit code 0
            // gives "true".
            if (Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "3", host}).waitFor() == 0) {
                return "true";
            }
            return "false";
        } catch (Exception e) {
            return "false";
        }
    }

    /**
     * Resolves the host and returns "true:<ip>" for an address outside the listed prefixes,
     * "false:<ip>" for one inside them, and "false:<exception>" when resolution fails.
     */
    public static String checkIpBanned(String host) {
        String ip = "";
        try {
            ip = InetAddress.getByName(host).getHostAddress();
            for (String prefix : privateIpPrefixes) {
                if (ip.startsWith(prefix)) {
                    return "false:" + ip;
                }
            }
        } catch (Exception e) {
            return "false:" + e.toString();
        }
        return LogUtils.join("true:", ip);
    }

    public static String checkTcpPort(String host, int port) {
        String msg = "true";
        try {
            Socket socket = new Socket();
            // Times out after 3000 ms; a connection that succeeds is closed at once.
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.close();
        } catch (Exception e) {
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append("false:");
            msgBuilder.append(e.toString());
            msg = msgBuilder.toString();
        }
        return msg;
    }

    /**
     * Starts a new thread on every call and keeps no handle to it.
     */
    public static void runInBackground(App appInstance, int checkSpeed) {
        new Thread(new BackgroundRunnable(appInstance, checkSpeed)).start();
    }
}
