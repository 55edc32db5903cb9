package com.lorrabex.scan.mvp2.ui.activity;

import android.app.Activity;

/** Another screen of the app, outside this part of it; the settings page opens it. */
public class ProjectEditTagsActivity extends Activity {
}
