/*
 * Drives LoadDataService under Robolectric against a local MockWebServer, which the requests reach
 * through the proxy properties that startProxy sets, so the four config hosts need not exist. Each
 * test clears preferences and the ServerConfigManager singleton, starts the service the way the
 * app does, and records listener callbacks in heard and PingFinishedEvent posts in pingsFinished.
 * It then steps the main looper with await until a load source, an applied method or a finished
 * ping round appears. Per Host header, the dispatcher decides which source answers fast, late,
 * wrongly or never. The assertions read the outcome back from SPUtils and ServerConfigManager.
 */
package com.free.allconnect.service;

import android.app.Application;
import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;
import com.free.allconnect.ServerConfigManager;
import com.free.allconnect.event.PingFinishedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static com.free.allconnect.ServerTestSupport.await;
import static com.free.allconnect.ServerTestSupport.encode;
import static com.free.allconnect.ServerTestSupport.reset;
import static com.free.allconnect.ServerTestSupport.startProxy;
import static com.free.allconnect.ServerTestSupport.stopProxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadDataServiceTest {
    /**
     * Index i here pairs with index i of SOURCES, which is the load_source value stored when that
     * host's answer is the one applied.
     */
    private static final String[] HOSTS = {"config.github.example", "api.example", "api2.example",
            "vpn-config.firebaseio.example"};
    private static final String[] SOURCES = {"data_load_from_github", "data_load_from_api",
            "data_load_from_api2", "data_load_from_firebase"};

    /**
     * Each call to start adds one more listener that appends here, so a test that starts twice
     * hears both services in one list; the ping test clears it before each round.
     */
    private final List<String> heard = new ArrayList<>();
    private MockWebServer server;
    /**
     * This is only counted while the test is registered on the default EventBus, which setUp does
     * before any start.
     */
    private int pingsFinished;

    @Before
    public void setUp() throws Exception {
        reset();
        // Clearing the record of started services makes getNextStartedService in start return the
        // intent queued by this test's own start call.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // stopProxy skips the shutdown on null, so a test that never started a server still tears
        // down.
        stopProxy(server);
    }

    @Subscribe
    public void onPingFinished(PingFinishedEvent event) {
        pingsFinished++;
    }

    /** Starts the service the way the app does, with a listener that records what it hears. */
    private void start(boolean useCache) {
        Application app = RuntimeEnvironment.getApplication();
        if (useCache) {
            LoadDataService.startUsingCache(app);
        } else {
            LoadDataService.startRefresh(app);
        }
        // The static start helpers only queue an intent. Building the service from that intent and
        // running startCommand processes the same intent the app would send.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<LoadDataService> controller = Robolectric.buildService(LoadDataService.class, intent).create();
        controller.get().addListener(new LoadDataService.LoadListener() {
            public void notifyLoadStart() { heard.add("loadStart"); }
            public void notifyConfigApplied() { heard.add("configApplied"); }
            public void notifyPingStart() { heard.add("pingStart"); }
            public void notifyPingEnd() { heard.add("pingEnd"); }
        });
        // The command runs after addListener, so the listener hears loadStart and every later
        // callback.
        controller.startCommand(0, 1);
    }

    private static String config(String method) {
        // For example, config("fast") encodes {"servers":[],"method":"fast"}. The method is what
        // getSsMethod returns once that answer is applied, and the encoded text is what the
        // service stores under pref_encode_server_response_key.
        return encode("{'servers':[],'method':'" + method + "'}");
    }

    private static String loadSource() {
        return SPUtils.getInstance().getString("load_source");
    }

    private static final Callable<Boolean> LOADED = new Callable<Boolean>() {
        public Boolean call() {
            // load_source reads as empty until a source has been applied, so a non-empty value
            // means a load finished.
            return !loadSource().isEmpty();
        }
    };

    /** A Firebase value is a JSON string. */
    private static MockResponse answer(RecordedRequest request, String body) {
        // The fourth host gets the encoded text wrapped in double quotes, making it a JSON string;
        // every other host gets it raw.
        boolean firebase = request.getHeader("Host").equals(HOSTS[3]);
        return new MockResponse().setBody(firebase ? "\"" + body + "\"" : body);
    }

    @Test
    public void firstSourceToAnswerIsAppliedAndTheRestIgnored() throws Exception {
        // In round i, host i answers at once and every other host's body is delayed 300 ms. After
        // the first load is recorded, sleeping 700 ms and idling lets the slower answers arrive,
        // and the assertions show they changed neither the source, the method nor the stored
        // response.
        for (int i = 0; i < HOSTS.length; i++) {
            // Resetting and swapping the server each round starts every round with no stored
            // source; in the first round stopProxy gets null.
            reset();
            stopProxy(server);
            final String fastHost = HOSTS[i];
            server = startProxy(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    if (request.getHeader("Host").equals(fastHost)) {
                        return answer(request, config("fast"));
                    }
                    return answer(request, config("slow")).setBodyDelay(300, TimeUnit.MILLISECONDS);
                }
            });
            start(false);
            // A step of 0 runs only the tasks already due on the main looper, without moving its
            // clock.
            await(LOADED, 0);
            Thread.sleep(700);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(SOURCES[i], loadSource());
            assertEquals("fast", ServerConfigManager.getInstance().getSsMethod());
            assertEquals(config("fast"), SPUtils.getInstance().getString("pref_encode_server_response_key"));
        }
    }

    @Test
    public void firstAnswerThatDoesNotParseLeavesTheNextSourceToApply() throws Exception {
        // A stored response is seeded to show it is not what gets applied. The first host answers
        // HTML that does not parse, the fourth answers 404, and the two API hosts answer 300 ms
        // late, so one of their answers must win.
        SPUtils.getInstance().put("pref_encode_server_response_key", config("stored"));
        server = startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getHeader("Host").equals(HOSTS[0])) {
                    return new MockResponse().setBody("<html>busy</html>");
                }
                if (request.getHeader("Host").equals(HOSTS[3])) {
                    return new MockResponse().setResponseCode(404);
                }
                return answer(request, config("later")).setBodyDelay(300, TimeUnit.MILLISECONDS);
            }
        });
        start(false);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "later".equals(ServerConfigManager.getInstance().getSsMethod());
            }
        }, 0);
        assertEquals(config("later"), SPUtils.getInstance().getString("pref_encode_server_response_key"));
    }

    @Test
    public void nothingAnsweringWithin10sAppliesTheStoredResponse() throws Exception {
        // A cache time of 1 makes the stored response as old as it can be, and the final assertion
        // checks that applying it leaves that time unchanged.
        SPUtils.getInstance().put("pref_encode_server_response_key", config("stored"));
        SPUtils.getInstance().put("pref_encode_response_cache_time_key", 1L);
        server = startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // NO_RESPONSE holds every connection open without answering, so only the service's
                // own timeout can end the load.
                return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
            }
        });
        long started = System.currentTimeMillis();
        start(false);
        // Each pass moves the looper clock 500 ms so delayed main-looper tasks can run, while the
        // next line still requires 10 s of real time between start and load.
        await(LOADED, 500);
        assertTrue(System.currentTimeMillis() - started >= 10000);
        assertEquals("data_load_from_local", loadSource());
        assertEquals("stored", ServerConfigManager.getInstance().getSsMethod());
        // Only three callbacks are heard: the round that started on the stored servers has not
        // reported pingEnd by the time the source is set.
        assertEquals(Arrays.asList("loadStart", "configApplied", "pingStart"), heard);
        // applied, not cached anew
        assertEquals(1L, SPUtils.getInstance().getLong("pref_encode_response_cache_time_key"));
    }

    @Test
    public void cacheIsUsedFor59MinutesAndRefreshedAfter61() throws Exception {
        server = startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        SPUtils.getInstance().put("pref_encode_server_response_key", config("cached"));
        // A cache 59 minutes old is used as is, so start(true) notifies no listener. At 61 minutes
        // the same call begins a load, and loadStart is the only callback heard by the time
        // startCommand returns.
        SPUtils.getInstance().put("pref_encode_response_cache_time_key", System.currentTimeMillis() - 59 * 60000L);
        start(true);
        assertTrue(heard.isEmpty());

        SPUtils.getInstance().put("pref_encode_response_cache_time_key", System.currentTimeMillis() - 61 * 60000L);
        start(true);
        assertEquals(Arrays.asList("loadStart"), heard);
    }

    @Test
    public void pingRoundPicksTheFastestOrKeepsTheCountryDefaultFrom1000ms() throws Exception {
        // Binding port 0 and closing the socket again yields a local port that nothing listens on,
        // so connections to it are refused.
        ServerSocket closed = new ServerSocket(0);
        int closedPort = closed.getLocalPort();
        closed.close();
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        // A one-element array lets the dispatcher read whichever config the loop puts in between
        // rounds.
        final String[] configs = new String[1];
        server = startProxy(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getHeader("Host").equals(HOSTS[0])) {
                    return new MockResponse().setBody(configs[0]);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // There are two servers: loopback at the closed port, and localhost at a port chosen per
        // round. defaultServers maps country "A" to one host. The %s/%d slots are the first
        // country, the second port, the second country and the default host.
        String servers = "{'servers':[{'host':'" + loopback + "','port':" + closedPort + ",'countryName':'%s'},"
                + "{'host':'localhost','port':%d,'countryName':'%s'}],'defaultServers':{'A':['%s']}}";
        // a reachable server wins over the country default, which does not answer
        configs[0] = encode(String.format(servers, "Dead", server.getPort(), "Fast", loopback));
        // nobody answers, so the fastest is >= 1000 ms and the default for "A" is chosen
        String allDead = encode(String.format(servers, "Other", closedPort, "Default", "localhost"));

        // Round one expects "Fast". Round two follows reset and the switch to allDead and expects
        // "Default".
        for (String expected : new String[]{"Fast", "Default"}) {
            // The count is captured before start, so the wait ends only on a ping round finished
            // after this start.
            final int finishedBefore = pingsFinished;
            heard.clear();
            start(false);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return pingsFinished > finishedBefore;
                }
            }, 0);
            assertEquals(expected, ServerConfigManager.getInstance().getCurrentServer().getCountryName());
            // A full round reports all four callbacks in this order.
            assertEquals(Arrays.asList("loadStart", "configApplied", "pingStart", "pingEnd"), heard);
            // The reset clears preferences and the singleton, so the next round loads and pings
            // from scratch.
            reset();
            configs[0] = allDead;
        }
    }
}
