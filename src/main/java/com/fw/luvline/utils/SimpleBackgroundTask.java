/*
 * An AsyncTask that runs onRun on a background thread and passes the result to onSuccess on the UI
 * thread. The activity is held weakly, so the task does not keep it alive. The result is dropped
 * once the activity is gone or finishing. execute picks the parallel thread pool on Honeycomb and
 * later.
 */
package com.fw.luvline.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.ref.WeakReference;

abstract public class SimpleBackgroundTask<T> extends AsyncTask<Object, Void, T> {
    private WeakReference<Activity> weakActivity;

    public SimpleBackgroundTask(Activity activity) {
        weakActivity = new WeakReference<Activity>(activity);
    }

    @Override
    protected final T doInBackground(Object... params) {
        return onRun(params);
    }

    /**
     * False once the activity has been collected or is finishing; onPostExecute then discards the
     * result.
     */
    private boolean canContinue() {
        Activity activity = weakActivity.get();
        return activity != null && !activity.isFinishing();
    }

    public Activity getActivity() {
        return weakActivity.get();
    }

    /**
     * Runs on a background thread.
     */
    protected abstract T onRun(Object... params);

    /**
     * Runs on activity's UI thread, only if activity didn't finished, in meantime.
     */
    protected abstract void onSuccess(T result);

    @Override
    protected void onPostExecute(T result) {
        if (weakActivity != null && canContinue()) {
            onSuccess(result);
        }
    }

    /**
     * No arguments are passed, so onRun receives an empty array. From Honeycomb on,
     * THREAD_POOL_EXECUTOR lets tasks run side by side instead of on the serial default executor;
     * both branches return this task.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SimpleBackgroundTask execute() {
        // Support new API level
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return (SimpleBackgroundTask) super.execute();
        } else {
            executeOnExecutor(THREAD_POOL_EXECUTOR);
        }
        return this;
    }
}
