// Stand-in for the Firebase Realtime Database reference (com.google.firebase.database.DatabaseReference):
// a single-value read is a GET of <database address>/<path>.json; the answer reaches the listener
// on the main looper unless it was removed first.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String url;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<ValueEventListener> listeners = Collections.synchronizedSet(new HashSet<ValueEventListener>());

    DatabaseReference(FirebaseDatabase database, String url) {
        this.database = database;
        this.url = url;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        listeners.add(listener);
        Request request;
        try {
            request = new Request.Builder().url(url + ".json").build();
        } catch (IllegalArgumentException e) {
            cancel(listener, "bad database address: " + url);
            return;
        }
        // Unlike the Firebase SDK, which keeps waiting while offline or serves cached data, here a
        // network failure, a non-2xx answer or an unreadable body cancels the listener with a
        // DatabaseError.
        database.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cancel(listener, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        cancel(listener, "HTTP " + response.code());
                        return;
                    }
                    final DataSnapshot snapshot = new DataSnapshot(response.body().string());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listeners.remove(listener)) {
                                listener.onDataChange(snapshot);
                            }
                        }
                    });
                } catch (IOException e) {
                    cancel(listener, e.toString());
                } finally {
                    response.close();
                }
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    private void cancel(final ValueEventListener listener, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.remove(listener)) {
                    listener.onCancelled(new DatabaseError(message));
                }
            }
        });
    }
}
