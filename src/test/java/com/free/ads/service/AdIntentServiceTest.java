/*
 * Runs the ads-config refresh the way the app starts it, with the JVM's HTTP proxy pointed at a
 * MockWebServer. The dispatcher tells Remote Config requests from CDN requests by the Host header
 * and answers each with the response the test last assigned. Preferences are seeded with OLD and a
 * cache time of -1, so a refresh goes to the network unless a test sets a fresher time. Results
 * are read from preferences, from AdManager's places and from a count of AdsConfigUpdatedEvent
 * posts, polled while the main looper runs.
 */
package com.free.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.free.ads.AdManager;
import com.free.ads.R;
import com.free.ads.event.AdsConfigUpdatedEvent;
import com.free.ads.util.AppParams;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the service's System.currentTimeMillis() follows the main looper's clock.
@Config(instrumentedPackages = "com.free.ads.service")
public class AdIntentServiceTest {
    /**
     * Minimal configs with one place each, so findAdPlace shows which of them is loaded.
     */
    private static final String OLD = "{\"ads\":[{\"adPlaceID\":\"old_place\"}]}";
    private static final String NEW = "{\"ads\":[{\"adPlaceID\":\"new_place\"}]}";
    private static final long HOUR = 3600 * 1000L;

    private final MockWebServer server = new MockWebServer();
    /**
     * Written on the server's dispatcher thread and read on the test thread, hence the
     * copy-on-write list. remote and cdn are volatile for the same reason.
     */
    private final List<String> cdnHosts = new CopyOnWriteArrayList<>();
    /**
     * By default Remote Config fails with 503 and the CDN with 404, so a test replaces only the
     * side it exercises.
     */
    private volatile MockResponse remote = new MockResponse().setResponseCode(503);
    private volatile MockResponse cdn = new MockResponse().setResponseCode(404);
    /**
     * Counts AdsConfigUpdatedEvent posts; awaitUpdates polls this count.
     */
    private int updates;

    @Before
    public void setUp() throws Exception {
        SPUtils.getInstance().clear();
        // A cache time of -1 makes the stored config count as expired. reloadConfig makes
        // AdManager hold old_place before any refresh.
        SPUtils.getInstance().put(AdManager.KEY_ADS_CONFIG, OLD);
        SPUtils.getInstance().put(AdManager.KEY_ADS_CONFIG_CACHE_TIME, -1L);
        AdManager.getInstance().reloadConfig();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        // Only the Remote Config host is needed, because every request to any other host is
        // counted as a CDN request.
        final String remoteHost = HttpUrl.get(app.getString(R.string.firebase_remote_config_url)).host();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String host = request.getHeader("Host");
                if (host.startsWith(remoteHost)) {
                    return remote;
                }
                cdnHosts.add(host);
                return cdn;
            }
        });
        server.start();
        // These properties send the clients' requests to the mock server, and the Host header
        // still carries the intended host for the dispatcher.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering and clearing the properties keeps later tests in the same JVM from
        // reaching this subscriber or the stopped server.
        EventBus.getDefault().unregister(this);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    @Subscribe
    public void onAdsConfigUpdated(AdsConfigUpdatedEvent event) {
        updates++;
    }

    @Test
    public void cacheIsReusedFor3HoursThenFetched() throws Exception {
        // One minute short of three hours old, the cache is still fresh and no request may arrive
        // within 300 ms. One minute past that age, a request must arrive.
        SPUtils.getInstance().put(AdManager.KEY_ADS_CONFIG_CACHE_TIME, TimeUtils.getNowMills() - 3 * HOUR + 60000);
        refresh();
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));

        SPUtils.getInstance().put(AdManager.KEY_ADS_CONFIG_CACHE_TIME, TimeUtils.getNowMills() - 3 * HOUR - 60000);
        refresh();
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
    }

    @Test
    public void remoteConfigAnswerIsStoredReloadedAndPosted() throws Exception {
        // values() puts the config under the Remote Config parameter name, the shape the fetch
        // answer carries.
        remote = values(NEW);
        refresh();
        awaitUpdates(1);
        assertEquals(NEW, SPUtils.getInstance().getString(AdManager.KEY_ADS_CONFIG));
        assertEquals(AppParams.getRemoteConfigName(), SPUtils.getInstance().getString(AdManager.KEY_AD_PARAM_NAME));
        assertNotNull(AdManager.getInstance().findAdPlace("new_place"));
        // The CDN fallback is not asked once Remote Config has answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The real sleep lets a CDN request already in flight reach the dispatcher before cdnHosts
        // is checked.
        Thread.sleep(200);
        assertTrue(cdnHosts.isEmpty());
        assertEquals(1, updates);
    }

    @Test
    public void silentRemoteConfigFallsBackToCdnAfter10Seconds() throws Exception {
        // NO_RESPONSE keeps the Remote Config request hanging, so only the delay can bring in the
        // CDN.
        remote = new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
        cdn = new MockResponse().setBody(NEW);
        refresh();
        // At nine seconds no CDN request is expected. One more second reaches ten, after which
        // exactly one request follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Thread.sleep(200);
        assertTrue(cdnHosts.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitUpdates(1);
        assertEquals(1, cdnHosts.size());
        assertEquals(NEW, SPUtils.getInstance().getString(AdManager.KEY_ADS_CONFIG));
        // A CDN answer stores the version code as the parameter name, whereas a Remote Config
        // answer stores the Remote Config name.
        assertEquals(String.valueOf(AppParams.getVersionCode()),
                SPUtils.getInstance().getString(AdManager.KEY_AD_PARAM_NAME));
        assertNotNull(AdManager.getInstance().findAdPlace("new_place"));
    }

    @Test
    public void laterRefreshOfTheSameServiceStillFallsBackToCdn() throws Exception {
        // The same service instance handles both commands. The second, given after the cache is
        // aged, must still schedule its own CDN fallback.
        remote = values(NEW);
        ServiceController<AdIntentService> service = refresh();
        awaitUpdates(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first poll ends

        SPUtils.getInstance().put(AdManager.KEY_ADS_CONFIG_CACHE_TIME, TimeUtils.getNowMills() - 3 * HOUR - 60000);
        remote = new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
        cdn = new MockResponse().setBody(OLD);
        // A second start command with start id 2 on the service that is already created.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitUpdates(2);
        // The first command was answered by Remote Config, so the single CDN request comes from
        // the second.
        assertEquals(1, cdnHosts.size());
    }

    @Test
    public void invalidJsonLeavesOldConfig() throws Exception {
        final String invalid = "{\"ads\":[";
        remote = values(invalid);
        refresh();
        // Seeing the invalid text in Remote Config shows the fetch finished. Only then is it
        // checked that nothing was stored, reloaded or posted.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invalid.equals(FirebaseRemoteConfig.getInstance().getString(AppParams.getRemoteConfigName()));
            }
        });
        assertEquals(OLD, SPUtils.getInstance().getString(AdManager.KEY_ADS_CONFIG));
        assertEquals(-1L, SPUtils.getInstance().getLong(AdManager.KEY_ADS_CONFIG_CACHE_TIME));
        assertNotNull(AdManager.getInstance().findAdPlace("old_place"));
        assertEquals(0, updates);
    }

    /** Starts the refresh as the app does: AdManager.loadConfig() starts AdIntentService. */
    private ServiceController<AdIntentService> refresh() {
        // loadConfig only asks for the service to be started. Robolectric records that intent, and
        // the test builds the service from it and starts it by hand with start id 1.
        AdManager.getInstance().loadConfig();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(AdIntentService.class, intent).create().startCommand(0, 1);
    }

    private static MockResponse values(String adsConfig) throws Exception {
        return new MockResponse().setBody(new JSONObject().put(AppParams.getRemoteConfigName(), adsConfig).toString());
    }

    private void awaitUpdates(final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates >= count;
            }
        });
    }

    /** Runs the main looper until the condition holds; answers come from OkHttp's threads. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds in all. Each round runs the main looper so
        // that work posted from network threads is handled.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }
}
