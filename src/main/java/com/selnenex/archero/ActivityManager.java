/*
 * Holds the current Activity in one lazily created, process-wide instance. The Activity is kept
 * only through a WeakReference, so this holder never keeps it alive.
 */
package com.selnenex.archero;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityManager {

    private static ActivityManager sInstance = null;
    private WeakReference<Activity> mCurrentActivityWeakRef;

    private ActivityManager() {
    }

    public static ActivityManager GetInstance() {
        if (sInstance == null) {
            sInstance = new ActivityManager();
        }
        return sInstance;
    }

    public Activity GetCurrentActivity() {
        Activity currentActivity = null;
        // Yields null when nothing was ever set or when the Activity set has been
        // garbage-collected.
        if (mCurrentActivityWeakRef != null && mCurrentActivityWeakRef.get() != null) {
            currentActivity = mCurrentActivityWeakRef.get();
        }
        return currentActivity;
    }

    public void SetCurrentActivity(Activity activity) {
        mCurrentActivityWeakRef = new WeakReference<Activity>(activity);
    }
}
