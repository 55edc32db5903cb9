package com.lorrabex.scan.mvp.ui.activity;

import android.app.Activity;

/** Another screen of the app, outside this part of it; the settings page opens it. */
public class SceneCorrelationActivity extends Activity {
}
