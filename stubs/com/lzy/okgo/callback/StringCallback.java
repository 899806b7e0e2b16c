// Stand-in for OkGo's string callback (com.lzy.okgo.callback.StringCallback): receives a request's
// body as text on the main looper.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    public abstract void onSuccess(Response<String> response);

    /** A failed request or a non-2xx answer. */
    public void onError(Response<String> response) {
    }

    /** Called last, after onSuccess or onError. */
    public void onFinish() {
    }
}
