/*
 * Starts the express editor for a result and passes the project's current WorkExpressBean as the
 * parcelable extra named workExpress. The outcome comes back through the caller's onActivityResult
 * under requestCode.
 */
package com.lorrabex.scan.mvp2.ui.activity;

import android.app.Activity;
import android.content.Intent;

import com.lorrabex.scan.retrofit.response.WorkExpressBean;

/** Another screen of the app, outside this part of it: edits the project's city express. */
public class ProjectEditExpressActivity extends Activity {
    public static void startForResult(Activity activity, WorkExpressBean bean, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ProjectEditExpressActivity.class)
                .putExtra("workExpress", bean), requestCode);
    }
}
