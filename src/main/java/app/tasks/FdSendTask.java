/*
 * Hands a file descriptor to whatever listens on a filesystem-namespace Unix socket, polling once
 * a second while the VPN service runs. Each attempt waits for the socket file to exist, connects,
 * attaches the descriptor as ancillary data and writes one byte to carry it. After one successful
 * send the loop breaks.
 */
package app.tasks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.FileDescriptor;

import app.util.LogUtils;

import service.VPNService;

public final class FdSendTask implements Runnable {
    public final VPNService vpnService;
    public final File socketFile;
    public final String socketPath;
    public final FileDescriptor fileDescriptor;

    public FdSendTask(VPNService vpnService, File socketFile, String socketPath, FileDescriptor fileDescriptor) {
        this.vpnService = vpnService;
        this.socketFile = socketFile;
        this.socketPath = socketPath;
        this.fileDescriptor = fileDescriptor;
    }

    public final void run() {
        int retries = 0;
        while (vpnService.running) {
            try {
                Thread.sleep(1000);
                // A missing socket file is not a failure; the loop keeps waiting without touching
                // the retry count.
                if (!vpnService.running || !socketFile.exists()) {
                    continue;
                }
                try (LocalSocket socket = new LocalSocket()) {
                    socket.connect(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
                    socket.setFileDescriptorsForSend(new FileDescriptor[]{fileDescriptor});
                    // The byte is needed because ancillary data only travels alongside real data.
                    socket.getOutputStream().write(42);
                }
            } catch (Exception exception) {
                LogUtils.error("VPNService.sendFd: ", exception);
                // retry a few times before giving up
                if (retries <= 5) {
                    retries++;
                    continue;
                }
            }
            break;
        }
    }
}
