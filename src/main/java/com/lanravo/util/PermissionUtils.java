/*
 * Follows the resumed activity through application lifecycle callbacks and uses it to ask for one
 * permission per request. requestPermission stores the observer under a new request code and calls
 * Activity.requestPermissions. The host activity must pass its onRequestPermissionsResult here,
 * where the code is looked up, removed and answered with a combined result. hasPermission checks
 * against the application context and needs no activity.
 */
package com.lanravo.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

/**
 * Checks runtime permissions and asks the user for them through the foreground activity. The
 * host's activity forwards its onRequestPermissionsResult here.
 */
public class PermissionUtils implements Application.ActivityLifecycleCallbacks {

    public interface PermissionObserver {
        void onPermissionResult(String permission, boolean granted);
    }

    private final Context mContext;
    /**
     * Observers waiting for an answer, keyed by request code; each entry stays until its result
     * arrives.
     */
    private final SparseArray<PermissionObserver> mObservers = new SparseArray<>();
    private Activity mForegroundActivity;
    /**
     * Starts at 1 and grows by one per request, so two requests in flight never share a code: the
     * first uses 1, the next 2.
     */
    private int mNextRequestCode = 1;

    public PermissionUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean hasPermission(String permission) {
        return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, PermissionObserver observer) {
        // With no resumed activity there is nothing to show the dialog, so the observer hears a
        // refusal at once.
        if (mForegroundActivity == null) {
            observer.onPermissionResult(permission, false);
            return;
        }
        int requestCode = mNextRequestCode++;
        mObservers.put(requestCode, observer);
        mForegroundActivity.requestPermissions(new String[] {permission}, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionObserver observer = mObservers.get(requestCode);
        // A code not issued here belongs to another caller and is ignored.
        if (observer == null) {
            return;
        }
        // Removed before the observer runs, so a repeated result for the same code finds nothing
        // and is ignored.
        mObservers.remove(requestCode);
        // Granted only when there is at least one result and every result is granted. An empty
        // array, as from a cancelled request, counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        observer.onPermissionResult(permissions.length > 0 ? permissions[0] : null, granted);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mForegroundActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the pausing activity is the one held, so a pause that arrives after
        // another activity resumed does not drop the new one.
        if (mForegroundActivity == activity) {
            mForegroundActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
