/*
 * One shared instance keeps at most one pending listener. smartRequestPermissions answers at once
 * when fine location is already held. Otherwise it stores the listener and asks, and
 * BaseActivity's permission callback later brings the outcome here.
 */
package com.lorrabex.scan.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/** Asks for fine location where it is not granted yet and tells the listener how that ended. */
public class LocationHelperV2 {
    /**
     * Request code that marks this helper's request; results with any other code are passed over.
     */
    private static final int REQUEST_LOCATION = 0x4c6f;
    private static final LocationHelperV2 INSTANCE = new LocationHelperV2();
    /**
     * A second request made before the first is answered replaces this listener, so only the
     * latest one hears the result.
     */
    private SmartRequestPermissionsListener mPendingListener;

    public interface SmartRequestPermissionsListener {
        /** isFirstEnter is true when the user granted the permission just now. */
        void onGranted(boolean isFirstEnter);

        void onRefused();
    }

    public static LocationHelperV2 getInstance() {
        return INSTANCE;
    }

    public void smartRequestPermissions(Activity activity, SmartRequestPermissionsListener listener) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            listener.onGranted(false);
            return;
        }
        mPendingListener = listener;
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    /** The activity hands on its permission results here. */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION || mPendingListener == null) return;
        SmartRequestPermissionsListener listener = mPendingListener;
        // The field is cleared before the listener is called, so a listener that asks again sets a
        // fresh pending listener.
        mPendingListener = null;
        // An empty grantResults, which Android delivers when the request is interrupted, counts as
        // refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listener.onGranted(true);
        } else {
            listener.onRefused();
        }
    }
}
