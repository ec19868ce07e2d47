// Stand-in for Google Play services (stubs/): a task of the phone's Play services, done with its result.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Concrete and always complete here, while the real Task is abstract and may still be pending or
 * may fail.
 */
public class Task<TResult> {
    final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    /**
     * The stand-in's tasks all succeed.
     */
    public boolean isSuccessful() {
        return true;
    }

    /**
     * The listener runs on the main thread, after the caller's current work, as Play services
     * calls it.
     */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
