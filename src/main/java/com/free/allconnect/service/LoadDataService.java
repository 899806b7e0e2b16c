/*
 * Fetches an encoded server configuration from up to three HTTP URLs and a Firebase Realtime
 * Database node at once, applies whichever response arrives and decodes first, then pings every
 * listed server to pick the fastest. A handler drives two 10-second watchdogs: one falls back to
 * the locally cached response if no source has applied, the other ends pinging with whatever times
 * were measured. Decoded settings, server lists and chosen servers go to ServerConfigManager and
 * AdManager. Progress reaches registered LoadListeners as load start, config applied, ping start
 * and ping end. Callers start a round with startRefresh or startUsingCache and may bind to reach
 * the instance.
 */
package com.free.allconnect.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.logging.util.Logger;
import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.free.ads.AdManager;
import com.free.allconnect.ServerConfigManager;
import com.free.allconnect.bean.InitResponse;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.utils.ServerUtils;
import com.free.base.FirebaseStatistic;
import com.free.base.utils.ResponseCodec;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @description: 更新配置信息Service
 */
public class LoadDataService extends Service {

    /**
     * Returned to every binding client; LocalBinder hands back this instance so a client in the
     * same process can add listeners or trigger server selection.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Called in insertion order by the notify methods; a listener added twice is called twice.
     */
    private List<LoadListener> listeners = new ArrayList<>();

    /**
     * 加载状态回调
     */
    public interface LoadListener {
        /**
         * Fired by loadFromNetwork before any request is sent, so it precedes every other callback
         * of a round.
         */
        public void notifyLoadStart();

        /**
         * Fired only after a response decoded and parsed fully, including a successful local
         * fallback.
         */
        public void notifyConfigApplied();

        public void notifyPingStart();

        public void notifyPingEnd();
    }

    /**
     * Runs on the looper of the thread that created the service and handles three codes: 0 is a
     * finished ping task, 1 polls the config load watchdog, 2 polls the ping watchdog. Codes 1 and
     * 2 re-post themselves every 500 ms, so each deadline fires between 10 and 10.5 seconds after
     * its start time; a load started at t is checked near t+0.5 s, t+1 s and so on, and falls back
     * at the first check past t+10 s.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Only a task of the current round's pool counts.
                    if (msg.obj == pingExecutor) {
                        onPingCompleted();
                    }
                    break;
                case 1: {
                    long diff = System.currentTimeMillis() - loadStartTime;
                    // Once any source has applied, this watchdog stops re-posting and simply ends.
                    if (!loadDone) {
                        if (diff > 10 * 1000) {
                            loadFromLocal();
                        } else {
                            handler.sendEmptyMessageDelayed(1, 500);
                        }
                    }
                    break;
                }
                case 2: {
                    long diff = System.currentTimeMillis() - pingStartTime;
                    // When pinging has already ended through the completion counter, the ping
                    // watchdog stops here instead of calling finishPing.
                    if (ServerConfigManager.getInstance().isPinging()) {
                        if (diff > 10 * 1000) {
                            Logger.log("ping超时，从当前已ping服务器列表选择最快服务器...");
                            finishPing();
                        } else {
                            handler.sendEmptyMessageDelayed(2, 500);
                        }
                    }
                    break;
                }
            }
        }

    };

    /**
     * These list objects live as long as the service; parseServers clears and refills them in
     * place each round, and the ping tasks and finishPing read them.
     */
    private List<ServerBean> servers;
    private List<ServerBean> vipServers;

    /**
     * loadStartTime measures both the 10-second load timeout and each URL's reported load time.
     */
    private long loadStartTime;
    /**
     * First-wins latch: set by applyConfig and checked by every response callback and by the load
     * watchdog.
     */
    private boolean loadDone;

    /**
     * Pool of the current ping round; PingTask copies this reference at construction so its
     * completion message can be matched against it.
     */
    private ExecutorService pingExecutor;
    private long pingStartTime;
    /**
     * totalPingCount counts the tasks submitted this round and completedPingCount the matching
     * completion messages; startPing resets both and onPingCompleted compares them.
     */
    private int totalPingCount;
    private int completedPingCount;
    /**
     * Kept in a field so the anonymous listener can remove itself from the same reference once it
     * has fired.
     */
    private DatabaseReference firebaseRef;
    private long firebaseStartTime;

    public LoadDataService() {
        servers = new ArrayList<>();
        vipServers = new ArrayList<>();
    }

    /**
     * Requests a load that goes to the network only when isCacheValid fails; the intent reaches
     * handleIntent through onStartCommand.
     */
    public static void startUsingCache(Context context) {
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction("com.bornehltd.fastvpn.action.refresh_data_use_cache");
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void onPingCompleted() {
        // Reaching the total ends pinging without waiting for the watchdog. With no servers at
        // all, no task runs, so the total of 0 is never compared here and only the 10-second
        // watchdog ends that round.
        completedPingCount++;
        if (completedPingCount == totalPingCount) {
            finishPing();
        }
    }

    private void finishPing() {
        // Both the counter and the watchdog can call this; the isPinging guard makes the later
        // caller return, so publishing, selection and notifications happen once per round.
        if (!ServerConfigManager.getInstance().isPinging()) {
            return;
        }
        long diff = System.currentTimeMillis() - pingStartTime;
        double second = diff / 1000.0;
        // The cost is stored as seconds with a suffix, for example 2350 ms gives "2.35s".
        String time = second + "s";
        Logger.log("耗时 = " + time + "  pingCount = " + totalPingCount);
        SPUtils.getInstance().put("ping_cost_time", time);

        if (pingExecutor != null) {
            // The pool is shut down but running pings are not interrupted. Their late messages
            // carry this pool, so they are not counted toward a later round.
            pingExecutor.shutdown();
        }
        // Each step has its own try, so a failure in publishing or in one selection still lets the
        // other steps run and the pinging flag be cleared.
        try {
            ServerConfigManager.getInstance().setServers(servers);
            ServerConfigManager.getInstance().setVipServers(vipServers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selectBestServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            selectBestVipServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerConfigManager.getInstance().setPinging(false);
        notifyPingEnd();
        EventBus.getDefault().post(new PingFinishedEvent());
    }

    private void handleIntent(Intent intent) {
        // Only the two refresh actions do anything; any other action, or a null intent from a
        // restarted service, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.bornehltd.fastvpn.action.refresh_data_use_cache".equals(action)) {
                refreshIfCacheStale();
            } else if ("com.bornehltd.fastvpn.action.refresh_data".equals(action)) {
                forceRefresh();
            }
        }
    }

    /**
     * 缓存无效时才从网络刷新
     */
    private void refreshIfCacheStale() {
        if (!isCacheValid()) {
            forceRefresh();
        }
    }

    /**
     * 更新服务器配置信息
     */
    private void forceRefresh() {
        loadFromNetwork();
    }

    private void loadFromNetwork() {
        // 开始加载配置
        notifyLoadStart();
        // The previous round's load and ping statistics are removed first, so readers see only
        // values written by this round.
        SPUtils.getInstance().remove("load_source");
        SPUtils.getInstance().remove("load_time");
        SPUtils.getInstance().remove("load_cost_time");
        SPUtils.getInstance().remove("ping_cost_time");

        // 网络重新加载配置信息
        ServerConfigManager.getInstance().setLoadingConfig(true);
        Logger.log("缓存超时，从网络加载配置信息");
        FirebaseStatistic.logEvent("data_load_start");
        // The latch is cleared and the clock reset before any request goes out, because every
        // response compares against both.
        loadDone = false;
        loadStartTime = System.currentTimeMillis();

        // Each non-empty URL is requested without waiting for the others; both API URLs pass
        // through ServerUtils.buildApiUrl first, and an empty URL skips that source.
        String url = ServerConfigManager.getInstance().getGithubInitUrl();
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }

        url = ServerConfigManager.getInstance().getApiInitUrl();
        if (!TextUtils.isEmpty(url)) {
            url = ServerUtils.buildApiUrl(url);
            loadUrl(url);
        }

        url = ServerConfigManager.getInstance().getApi2InitUrl();
        if (!TextUtils.isEmpty(url)) {
            url = ServerUtils.buildApiUrl(url);
            loadUrl(url);
        }

        loadFromFirebase();

        // Starts the load watchdog handled by code 1.
        handler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * 读取Firebase数据库中的配置信息
     */
    private void loadFromFirebase() {
        // Reads the "init" node once; its string value goes to applyConfig like an HTTP body, so
        // it must decode with ResponseCodec.
        firebaseStartTime = System.currentTimeMillis();
        Logger.log("从firebase实时数据库加载...");
        firebaseRef = FirebaseDatabase.getInstance().getReference("init");
        firebaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                long diff = System.currentTimeMillis() - firebaseStartTime;
                double second = diff / 1000d;
                String time = second + "s";
                Logger.info("firebase 加载配置耗时 = " + time);

                // A snapshot arriving after another source has applied is dropped. Here the load
                // statistics are written after applyConfig, whereas the HTTP path writes them
                // before.
                if (!loadDone) {
                    String encodeResult = snapshot.getValue(String.class);
                    String debugResult = ResponseCodec.decode(encodeResult);
                    Logger.log("firebase result = " + debugResult);
                    applyConfig(encodeResult, true, "data_load_from_firebase");
                    try {
                        SPUtils.getInstance().put("load_source", "data_load_from_firebase");
                        SPUtils.getInstance().put("load_time", System.currentTimeMillis());
                        SPUtils.getInstance().put("load_cost_time", time);
                        FirebaseStatistic.logEvent("data_load_from_firebase");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    firebaseRef.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                firebaseRef.removeEventListener(this);
            }
        });
    }

    /**
     * 超时了就用本地缓存加载
     */
    private void loadFromLocal() {
        // Reached only from the load watchdog after 10 seconds without an applied source. The
        // cached string comes from an earlier applyConfig with caching on; passing false keeps the
        // cache and its timestamp from being rewritten, so a fallback never makes the cache look
        // fresh. The cost "-1" marks that no network timing exists.
        Logger.log("处理服务器数据加载超时...从本地加载");

        String encode = SPUtils.getInstance().getString("pref_encode_server_response_key");
        try {
            SPUtils.getInstance().put("load_source", "data_load_from_local");
            SPUtils.getInstance().put("load_time", System.currentTimeMillis());
            SPUtils.getInstance().put("load_cost_time", "-1");
            FirebaseStatistic.logEvent("data_load_from_local");
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyConfig(encode, false, "data_load_from_local");
    }

    private void loadUrl(final String url) {
        // Every request carries this service as its tag, so onSuccess can cancel all remaining
        // ones with a single cancelTag call.
        Logger.log("url = " + url);
        OkGo.<String>get(url).tag(this).execute(new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                long diff = System.currentTimeMillis() - loadStartTime;
                double second = diff / 1000d;
                String time = second + "s";
                Logger.info(url + " 加载配置耗时 = " + time);

                try {
                    if (!loadDone) {
                        String source;
                        // 只有github来源会记录为当前配置来源
                        String configSource = null;
                        // The source is chosen by URL: an exact match with the GitHub URL, else a
                        // built URL containing the raw API URL counts as API, and anything else as
                        // API2.
                        if (TextUtils.equals(ServerConfigManager.getInstance().getGithubInitUrl(), url)) {
                            configSource = "data_load_from_github";
                            SPUtils.getInstance().put("load_source", "data_load_from_github");
                            source = "data_load_from_github";
                        } else if (url.contains(ServerConfigManager.getInstance().getApiInitUrl())) {
                            SPUtils.getInstance().put("load_source", "data_load_from_api");
                            source = "data_load_from_api";
                        } else {
                            SPUtils.getInstance().put("load_source", "data_load_from_api2");
                            source = "data_load_from_api2";
                        }
                        FirebaseStatistic.logEvent(source);
                        SPUtils.getInstance().put("load_time", System.currentTimeMillis());
                        SPUtils.getInstance().put("load_cost_time", time);
                        applyConfig(response.body(), true, configSource);
                        // After the first response that applies, the other in-flight requests
                        // tagged with this service are cancelled.
                        if (loadDone) {
                            OkGo.getInstance().cancelTag(LoadDataService.this);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Decodes with ResponseCodec, parses the JSON into InitResponse and pushes ports, tester IPs,
     * method, proxy settings, default servers and ad configs to their managers. cacheResult
     * decides whether the raw encoded string, its timestamp and source are stored for isCacheValid
     * and loadFromLocal. parseServers then reads the same string to refill the server lists and
     * start a ping round.
     */
    private void applyConfig(String encodeResult, boolean cacheResult, String source) {
        if (loadDone) {
            return;
        }
        // The flag is set before decoding, so the first source to arrive wins. Any later GitHub,
        // API, API2 or Firebase response is ignored, unless this one does not decode or parse:
        // then the flag is cleared again, nothing is cached and the load watchdog keeps running.
        loadDone = true;
        try {
            String result = ResponseCodec.decode(encodeResult);
            Logger.log("result = " + result);
            InitResponse response = JSON.parseObject(result, InitResponse.class);
            ServerConfigManager.getInstance().saveTcpPorts(response.getTcpPorts());
            ServerConfigManager.getInstance().saveUdpPorts(response.getUdpPorts());
            ServerConfigManager.getInstance().saveTesterIps(response.getTester());
            ServerConfigManager.getInstance().saveSsMethod(response.getMethod());
            ServerConfigManager.getInstance().saveProxyPorts(response.getProxyPort());
            ServerConfigManager.getInstance().setDefaultServers(response.getDefaultServers());
            ServerConfigManager.getInstance().saveProxyAllowCountries(response.getProxyAllow());
            // Cleared only after every save above succeeded; a parse failure leaves the loading
            // flag set.
            ServerConfigManager.getInstance().setLoadingConfig(false);

            AdManager.getInstance().setContentAdsConfig(response.getContentAdsConfig());
            AdManager.getInstance().setFamilyAdsConfig(response.getFamilyAdsConfig());
            if (cacheResult) {
                // The encoded form is cached rather than the decoded one, so the local fallback
                // goes through the same decode path.
                SPUtils.getInstance().put("pref_encode_server_response_key", encodeResult);
                SPUtils.getInstance().put("pref_encode_response_cache_time_key", System.currentTimeMillis());
                SPUtils.getInstance().put("pref_current_config_load_source_key", source);
            }

            notifyConfigApplied();
        } catch (Exception e) {
            e.printStackTrace();
            loadDone = false;
        }
        // Runs after the try whether or not the settings applied; parseServers decodes again and
        // swallows its own errors.
        parseServers(encodeResult);
    }

    private boolean isCacheValid() {
        // Valid only with a non-empty cached string and an absolute age under one hour: a response
        // saved 30 minutes ago gives 1,800,000 ms, below TimeConstants.HOUR's 3,600,000, so no
        // network load happens. Math.abs also counts a timestamp less than an hour ahead of the
        // clock as valid.
        long cacheTime = SPUtils.getInstance().getLong("pref_encode_response_cache_time_key");
        String cachedData = SPUtils.getInstance().getString("pref_encode_server_response_key");
        long cachedTime = Math.abs(TimeUtils.getTimeSpanByNow(cacheTime, TimeConstants.MSEC));
        Logger.log("cacheTime = " + TimeUtils.millis2Date(cacheTime) + " cachedTime = " + cachedTime);
        if (!TextUtils.isEmpty(cachedData) && cachedTime < TimeConstants.HOUR) {
            Logger.log("服务器数据缓存有效");
            return true;
        }
        Logger.log("服务器数据缓存无效");
        return false;
    }

    private void parseServers(String encodeResult) {
        // A null parse result leaves both lists untouched. servers is cleared before addAll, so a
        // null server list throws after clearing and no ping round starts; a missing or empty VIP
        // list only leaves vipServers empty.
        try {
            String serverData = ResponseCodec.decode(encodeResult);
            InitResponse response = JSON.parseObject(serverData, InitResponse.class);
            if (response != null) {
                servers.clear();
                servers.addAll(response.getServers());

                vipServers.clear();
                if (response.getVipServerList() != null && !response.getVipServerList().isEmpty()) {
                    vipServers.addAll(response.getVipServerList());
                }
                startPing();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPing() {
        // Each call starts a new round with a fresh pool and zeroed counters; tasks of an earlier
        // round still running report with their old pool and the handler ignores them. The total
        // is servers plus VIP servers, e.g. 12 and 3 give 15.
        Logger.log("startPing...");
        ServerConfigManager.getInstance().setPinging(true);
        notifyPingStart();

        pingExecutor = Executors.newCachedThreadPool();
        pingStartTime = System.currentTimeMillis();
        totalPingCount = 0;
        completedPingCount = 0;
        synchronized (LoadDataService.class) {
            for (ServerBean server : servers) {
                totalPingCount += 1;
                PingTask pingTask = new PingTask(server);
                pingExecutor.execute(pingTask);
            }
            for (ServerBean server : vipServers) {
                totalPingCount += 1;
                PingTask pingTask = new PingTask(server);
                pingExecutor.execute(pingTask);
            }
        }
        // Starts the ping watchdog handled by code 2.
        handler.sendEmptyMessageDelayed(2, 500);
        Logger.log("所有任务已加入线程池... isPinging = " + ServerConfigManager.getInstance().isPinging());
    }

    /**
     * Pings one server and records the result on its bean. Message 0 is posted even when the ping
     * throws, so every submitted task counts toward the total.
     */
    private class PingTask implements Runnable {
        private ServerBean server;
        /**
         * Field initializers run in the constructor, so this captures the pool startPing has just
         * created for the round.
         */
        private final ExecutorService round = pingExecutor;

        public PingTask(ServerBean server) {
            this.server = server;
        }

        @Override
        public void run() {
            try {
                long pingTime = ServerUtils.ping(server);
                // Written under the lock that the best-server sort holds, so no value changes
                // while a sort reads it.
                synchronized (LoadDataService.this) {
                    server.setPingTime(pingTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.obtainMessage(0, round).sendToTarget();
        }
    }

    /**
     * 按ping时间选择最快的服务器
     */
    public synchronized void selectBestServer() {
        // Sorts a copy so the shared list keeps its order; the comparator orders by ascending
        // pingTime, e.g. 80 before 120 because 80 − 120 is negative. If the fastest time is 1000
        // or more, the country default rule is tried first and the best server is saved only when
        // that rule returns false; a fastest time of 950 saves it directly. An empty list returns
        // before the strategy is set.
        if (servers == null) {
            return;
        }
        if (servers.isEmpty()) {
            return;
        }
        List<ServerBean> comparedServers = new ArrayList<>();
        comparedServers.addAll(servers);
        Collections.sort(comparedServers, new Comparator<ServerBean>() {
            @Override
            public int compare(ServerBean a, ServerBean b) {
                return (int) (a.getPingTime() - b.getPingTime());
            }
        });

        if (comparedServers.size() > 0) {
            ServerBean best = comparedServers.get(0);
            Logger.info("best server pingTime = " + best.getPingTime());
            if (best.getPingTime() >= 1000 && ServerConfigManager.getInstance().selectDefaultServer()) {
                Logger.log("根据国家默认服务器规则选择默认服务器和备用默认服务器");
            } else {
                ServerConfigManager.getInstance().saveCurrentServer(best);
            }
        }
        ServerConfigManager.getInstance().setSelectStrategy("auto_select_server");
    }

    public synchronized void selectBestVipServer() {
        // Same selection as selectBestServer applied to vipServers, using the VIP default rule and
        // saveCurrentVipServer; it shares the instance lock with the ping tasks.
        if (vipServers == null) {
            return;
        }

        if (vipServers.isEmpty()) {
            return;
        }
        List<ServerBean> comparedServers = new ArrayList<>();
        comparedServers.addAll(vipServers);
        Collections.sort(comparedServers, new Comparator<ServerBean>() {
            @Override
            public int compare(ServerBean a, ServerBean b) {
                return (int) (a.getPingTime() - b.getPingTime());
            }
        });

        if (comparedServers.size() > 0) {
            ServerBean best = comparedServers.get(0);
            if (best.getPingTime() >= 1000 && ServerConfigManager.getInstance().selectDefaultVipServer()) {
                Logger.log("根据国家默认服务器规则选择默认VIP服务器");
            } else {
                ServerConfigManager.getInstance().saveCurrentVipServer(best);
            }
        }
        ServerConfigManager.getInstance().setSelectStrategy("auto_select_server");
    }

    public void addListener(LoadListener listener) {
        // Null listeners are dropped, so the notify loops need no null check.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void notifyLoadStart() {
        // Each notify method calls every listener on the caller's own thread, with no switch to
        // another thread.
        for (LoadListener listener : listeners) {
            listener.notifyLoadStart();
        }
    }

    private void notifyConfigApplied() {
        for (LoadListener listener : listeners) {
            listener.notifyConfigApplied();
        }
    }

    private void notifyPingStart() {
        for (LoadListener listener : listeners) {
            listener.notifyPingStart();
        }
    }

    private void notifyPingEnd() {
        for (LoadListener listener : listeners) {
            listener.notifyPingEnd();
        }
    }

    /**
     * 启动服务器列表刷新命令
     *
     * @param context
     */
    public static void startRefresh(Context context) {
        // Forces a network load regardless of cache age through the refresh_data action that
        // handleIntent handles.
        Intent intent = new Intent(context, LoadDataService.class);
        intent.setAction("com.bornehltd.fastvpn.action.refresh_data");
        context.startService(intent);
    }

    /**
     * Returned from onBind so a client in the same process can get the running instance.
     */
    public class LocalBinder extends Binder {
        public LoadDataService getService() {
            return LoadDataService.this;
        }
    }
}
