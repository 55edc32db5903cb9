/*
 * Static helpers for network state, tap debouncing and one app-wide loading dialog. The last two
 * keep their state in static fields shared by every caller.
 */
package com.lorrabex.scan.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

public class ToolUtils {
    /** Taps closer together than this count as one. */
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long sLastClickTime;
    private static ProgressDialog sLoadingDialog;

    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True for a tap that comes within MIN_CLICK_INTERVAL of the last accepted one. */
    public static boolean isInvalidClick() {
        long now = SystemClock.uptimeMillis();
        // Taps at 1000 ms and 1300 ms: the second is rejected. A tap at 1600 ms is accepted
        // because it is compared with 1000 ms, the last accepted tap, not with the rejected one.
        if (now - sLastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /** Shows a loading dialog that the user cannot cancel; cancelLoadingNotAuto closes it. */
    public static void showLoadingNotAutoCancel(Activity activity) {
        // Any dialog that is still open is dismissed first, so only one dialog is ever held at a
        // time.
        cancelLoadingNotAuto();
        sLoadingDialog = new ProgressDialog(activity);
        sLoadingDialog.setMessage("保存中…");
        sLoadingDialog.setCancelable(false);
        sLoadingDialog.show();
    }

    public static void cancelLoadingNotAuto() {
        if (sLoadingDialog != null) {
            sLoadingDialog.dismiss();
            sLoadingDialog = null;
        }
    }
}
