// Stand-in for OkGo's GET request (com.lzy.okgo.request.GetRequest): sends the GET through OkHttp
// and hands the body to the callback on the main looper.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

public class GetRequest<T> {
    private final String url;
    private Object tag;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(url).tag(tag).build();
        } catch (IllegalArgumentException e) {
            // Unlike OkGo, whose error Response carries the exception, an error here passes only a
            // body, which is null for a bad URL or a network failure.
            deliver(main, callback, null, false);
            return;
        }
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, null, false);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                String body = null;
                boolean ok = response.isSuccessful();
                try {
                    body = response.body() != null ? response.body().string() : null;
                } catch (IOException e) {
                    ok = false;
                } finally {
                    response.close();
                }
                deliver(main, callback, body, ok);
            }
        });
    }

    private static void deliver(Handler main, final StringCallback callback, final String body,
                                final boolean ok) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Response<String> response = new Response<>(body);
                if (ok) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
                callback.onFinish();
            }
        });
    }
}
