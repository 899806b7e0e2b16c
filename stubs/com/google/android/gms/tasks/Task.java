// Stand-in for Google Tasks' Task (com.google.android.gms.tasks.Task): the result of an
// asynchronous call. Whoever runs the work completes it once (setResult / setException) on the main
// looper; listeners hear the outcome then, or at once when added after it.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    public void setResult(TResult result) {
        // A second completion is ignored here; the SDK's TaskCompletionSource.setResult throws an
        // IllegalStateException instead.
        if (complete) {
            return;
        }
        complete = true;
        this.result = result;
        for (OnSuccessListener<? super TResult> listener : successListeners) {
            listener.onSuccess(result);
        }
    }

    public void setException(Exception exception) {
        if (complete) {
            return;
        }
        complete = true;
        this.exception = exception;
        for (OnFailureListener listener : failureListeners) {
            listener.onFailure(exception);
        }
    }
}
