// Stand-in for com.google.android.gms.tasks.Task of Google Play services (play-services-tasks): the result of an
// asynchronous call; listeners run on the main thread, as the real ones added without an executor.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    /** As the real one, the listener is not called once the activity is destroyed. */
    public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
