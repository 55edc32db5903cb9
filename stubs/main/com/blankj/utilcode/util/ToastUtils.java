// Stand-in for the ToastUtils of the utilcode library (whose served build needs androidx.core,
// which no registry here serves): just the member this project calls, showing an Android Toast.
package com.blankj.utilcode.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {
    public static void showShort(CharSequence text) {
        try {
            // The running application, as the library finds it when nobody initialised it.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            // Shows the toast on the caller's thread; the library posts toasts to the main thread.
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
