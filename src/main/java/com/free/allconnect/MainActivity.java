/*
 * Decides at startup whether to send the user on to the privacy screen or to show the main screen.
 * When it stays, it shows the current server, starts the IP lookup, binds LoadDataService and
 * registers as its LoadListener once connected, then checks consent and shows the launch ad. After
 * that the service's callbacks drive the screen: load start opens a progress dialog, applied
 * config goes to initAdsIfEnabled, and ping end closes the dialog and refreshes the server line.
 */
package com.free.allconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.TextView;

import com.free.ads.AdManager;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.service.LoadDataService;
import com.free.base.BaseActivity;
import com.free.base.gdpr.PrivacyActivity;
import com.free.base.guide.GuideActivity;

/**
 * The launcher and main screen: routes a first run or an undecided EEA user to the privacy screen,
 * otherwise listens to the config load and shows the current server.
 */
public class MainActivity extends BaseActivity implements LoadDataService.LoadListener {
    private TextView tvCurrentServer;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((LoadDataService.LocalBinder) service).getService().addListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public MainActivity() {
        super(R.layout.activity_main);
    }

    @Override
    protected void initViews() {
        // Each redirect calls finish and returns, so none of the setup below runs for a screen
        // that is closing.
        if (GuideActivity.isShowGuide()) {
            PrivacyActivity.startActivity(this);
            finish();
            return;
        }
        if (needCollectConsent()) {
            PrivacyActivity.startActivity(this, PrivacyActivity.SHOW_CONSENT_WHEN_LOAD);
            finish();
            return;
        }
        tvCurrentServer = findViewById(R.id.tvCurrentServer);
        showCurrentServer();
        ServerConfigManager.getInstance().loadIpInfo();
        // The result of bindService is kept so that onDestroy unbinds only a binding that was
        // actually made.
        bound = bindService(new Intent(this, LoadDataService.class), connection, Context.BIND_AUTO_CREATE);
        checkConsentEveryLaunch();
        AdManager.getInstance().showLaunchAd();
    }

    private void showCurrentServer() {
        ServerBean server = ServerConfigManager.getInstance().getCurrentServer();
        // With no current server, the line shows the no_server text instead of a country.
        tvCurrentServer.setText(getString(R.string.current_server,
                server == null ? getString(R.string.no_server) : server.getCountryName()));
    }

    @Override
    public void notifyLoadStart() {
        showProgressDialog();
    }

    @Override
    public void notifyConfigApplied() {
        ServerConfigManager.getInstance().initAdsIfEnabled(this);
    }

    @Override
    public void notifyPingStart() {
    }

    @Override
    public void notifyPingEnd() {
        // Closes the dialog opened in notifyLoadStart.
        dismissProgressDialog();
        showCurrentServer();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
