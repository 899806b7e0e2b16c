// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
// fetch() asks the address in the string resource firebase_remote_config_url over HTTP for a JSON
// object of parameter -> string value and answers on the main looper; it fails when the address is
// empty, does not answer or gives no such object. activateFetched() makes the fetched values the
// ones getString() reads.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // The settings are kept but never read, so developer mode has no effect here, unlike the
        // SDK, where it loosens fetch throttling.
        this.settings = settings;
    }

    /**
     * Every call goes to the network here; the SDK serves values cached for up to 12 hours by
     * default.
     */
    public Task<Void> fetch() {
        final Task<Void> task = new Task<>();
        Application app = Utils.getApp();
        int id = app.getResources().getIdentifier("firebase_remote_config_url", "string", app.getPackageName());
        String url = id == 0 ? "" : app.getString(id);
        if (TextUtils.isEmpty(url)) {
            fail(task, new IllegalStateException("no Remote Config address"));
            return task;
        }
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            fail(task, e);
            return task;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(task, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    JSONObject json = new JSONObject(response.body().string());
                    final Map<String, String> values = new HashMap<>();
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        values.put(key, json.getString(key));
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            fetched = values;
                            task.setResult(null);
                        }
                    });
                } catch (Exception e) {
                    fail(task, e);
                } finally {
                    response.close();
                }
            }
        });
        return task;
    }

    /** Makes the last fetched values active; false when nothing new was fetched. */
    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** The active value of a parameter, or "" when it has none. */
    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    private void fail(final Task<Void> task, final Exception e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                task.setException(e);
            }
        });
    }
}
