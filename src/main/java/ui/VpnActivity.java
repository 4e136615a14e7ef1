/*
 * The one screen: a status line and a connect/disconnect button, driven entirely by keys broadcast
 * on the ui action. On creation it registers its receiver and starts a sync with the app's version
 * name. On each resume it asks the service side (key 1) to report. The button either asks the VPN
 * to stop or, after consent, starts VPNService, whose connect broadcast (2) flips the button.
 */
package ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.splus.R;
import app.util.LogUtils;
import app.util.VpnUtils;
import app.vpn.ServiceLauncher;

import service.VPNService;

public class VpnActivity extends Activity {
    public TextView status;
    public Button button;
    public boolean connected;

    /**
     * Shows what SyncService and VPNService send on the ui action.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String content = intent.getStringExtra("content");
            // Keys 8, 10 and 9 follow a sync: started, progress with content filled into
            // sync_progress, and done when content is "1", failed otherwise. Keys 2 and 3 mean
            // connected and disconnected, and any other key is ignored.
            switch (intent.getIntExtra("key", 0)) {
                case 8:
                    status.setText(R.string.synchronizing);
                    break;
                case 10:
                    status.setText(getString(R.string.sync_progress, content));
                    break;
                case 9:
                    status.setText("1".equals(content) ? R.string.sync_done : R.string.sync_failed);
                    break;
                case 2:
                    // connected mirrors the last broadcast, not the service itself, and decides
                    // what toggle does.
                    connected = true;
                    status.setText(R.string.connected);
                    button.setText(R.string.disconnect);
                    break;
                case 3:
                    connected = false;
                    status.setText(R.string.disconnected);
                    button.setText(R.string.connect);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);
        status = findViewById(R.id.status);
        button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggle();
            }
        });
        // Registered before the sync starts, so the screen is already listening for its first
        // broadcasts.
        registerReceiver(receiver, new IntentFilter("app.splus.action.ui"));
        String version = null;
        try {
            // version stays null if the lookup fails, and the sync starts either way.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtils.error("VpnActivity.version: ", e);
        }
        // A null config makes SyncService fetch it from the servers.
        ServiceLauncher.getInstance().start(this, null, version);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VpnUtils.broadcast(this, "app.splus.action.service", 1, null);
    }

    /**
     * Disconnect stops the VPN (key 6); Connect first asks for the user's consent.
     */
    public void toggle() {
        if (connected) {
            VpnUtils.broadcast(this, "app.splus.action.service", 6, null);
            return;
        }
        // prepare returns null when consent is already given, so the result handler is called
        // directly as if the user had agreed.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 1);
        } else {
            onActivityResult(1, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 ties this to the consent dialog, so a refusal starts nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startService(new Intent(this, VPNService.class));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
