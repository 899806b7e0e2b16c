package com.free.allconnect;

import android.os.Looper;

import com.blankj.utilcode.util.SPUtils;
import com.free.base.utils.ResponseCodec;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Server-config tests: a fresh ServerConfigManager, a local server reached through the proxy setting.
 */
public class ServerTestSupport {

    public static void reset() throws Exception {
        // Prefs are cleared first, so the next ServerConfigManager that gets built finds nothing
        // stored.
        SPUtils.getInstance().clear();
        newProcess();
    }

    /** Drops the ServerConfigManager singleton, as a new process would start without it. */
    public static void newProcess() throws Exception {
        // This goes by the private field's name; renaming "instance" makes this throw
        // NoSuchFieldException.
        Field instance = ServerConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static MockWebServer startProxy(Dispatcher dispatcher) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start();
        // HTTP clients that honour the JVM proxy properties send every host to this one server, so
        // dispatchers tell the sources apart by the Host header.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    public static void stopProxy(MockWebServer server) throws Exception {
        // Cleared so later tests don't route to a server that is gone; server is null when a test
        // never started one.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.shutdown();
        }
    }

    /** A JSON text written with ' for ", in the protocol's encoding. */
    public static String encode(String json) {
        // For example, {'a':1} becomes {"a":1}, so a value can't hold an apostrophe of its own.
        return ResponseCodec.encode(json.replace('\'', '"'));
    }

    /** Runs the main looper (and its clock by step ms) until done holds, for up to 15 s. */
    public static void await(Callable<Boolean> done, long stepMs) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            // The deadline is checked before each step; stepMs 0 only runs tasks already due, and
            // the sleep gives background threads time to answer.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(stepMs, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
