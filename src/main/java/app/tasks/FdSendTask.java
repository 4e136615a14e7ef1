package app.tasks;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.FileDescriptor;

import service.VPNService;

public final class FdSendTask implements Runnable {
    public final VPNService vpnService;
    public final File socketFile;
    public final String socketPath;
    public final FileDescriptor fileDescriptor;

    public FdSendTask(VPNService vPNService, File file, String str, FileDescriptor fileDescriptor) {
        this.vpnService = vPNService;
        this.socketFile = file;
        this.socketPath = str;
        this.fileDescriptor = fileDescriptor;
    }

    /**
     * Polls once a second until the socket file exists, then sends the descriptor with one data
     * byte (42), since a descriptor needs a byte to travel with. The loop ends after one send,
     * after the seventh failure, or when running turns false.
     */
    public final void run() {
        VPNService vPNService = this.vpnService;
        File file = this.socketFile;
        String str = this.socketPath;
        FileDescriptor fileDescriptor = this.fileDescriptor;
        int retries = 0;
        while (vPNService.running) {
            try {
                Thread.sleep(1000);
                if (!vPNService.running || !file.exists()) {
                    continue;
                }
                vPNService.getPackageName();
                try (LocalSocket socket = new LocalSocket()) {
                    socket.connect(new LocalSocketAddress(str, LocalSocketAddress.Namespace.FILESYSTEM));
                    socket.setFileDescriptorsForSend(new FileDescriptor[]{fileDescriptor});
                    socket.getOutputStream().write(42);
                }
            } catch (Exception exception) {
                app.util.LogUtils.error("VPNService.sendFd: ", exception);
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
