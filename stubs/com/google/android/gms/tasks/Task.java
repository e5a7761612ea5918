// Stand-in for Google Play services' Tasks API (play-services-tasks), as the fused location stand-in
// returns it: the Play services app is not on these machines, so every task here completes at once.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** A task that has already succeeded with its result. */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /** Calls the listener at once on the main thread (posted there when called from another thread). */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onSuccess(result);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }
}
