// Stand-in for com.google.android.gms.tasks.Tasks of Google Play services (play-services-tasks):
// makes the finished Task that the location stand-in returns.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result);
    }

    /** A task that finished with a result; each listener added is posted to the main looper. */
    private static final class CompletedTask<TResult> extends Task<TResult> {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final TResult result;

        CompletedTask(TResult result) {
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public TResult getResult() {
            return result;
        }

        @Override
        public Task<TResult> addOnSuccessListener(final Activity activity,
                final OnSuccessListener<? super TResult> listener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The real listener is removed at the activity's onStop; this one is only
                    // skipped once the activity is destroyed, so it can still run while the
                    // activity is stopped.
                    if (!activity.isDestroyed()) {
                        listener.onSuccess(result);
                    }
                }
            });
            return this;
        }

        @Override
        public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }
    }
}
