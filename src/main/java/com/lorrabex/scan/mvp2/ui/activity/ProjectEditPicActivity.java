/*
 * Opens the image editor for a result, with the mode, the current image url and an optional cover
 * size as extras.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.app.Activity;
import android.content.Intent;

/** Another screen of the app, outside this part of it: picks the cover (mode 0), plan (1), logo (2) or QR image (3). */
public class ProjectEditPicActivity extends Activity {
    /**
     * width and height are boxed Integers, so putExtra stores them as Serializable extras and
     * accepts null when no size is known.
     */
    public static void startForResult(Activity activity, int mode, String url, Integer width, Integer height, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ProjectEditPicActivity.class)
                .putExtra("mode", mode)
                .putExtra("url", url)
                .putExtra("width", width)
                .putExtra("height", height), requestCode);
    }
}
