// Stand-in for Google Play services (stubs/): makes done tasks and waits for a task's result.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result);
    }

    /**
     * The stand-in's tasks are done when made, so this returns at once.
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        // There is no main-thread check here, while the real await throws IllegalStateException
        // when called on the main thread.
        return task.result;
    }
}
