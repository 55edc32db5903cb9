/*
 * Base screen that sets itself up in a fixed order: it inflates the layout, binds the views,
 * creates the presenter and then calls initFragment.
 */
package com.lorrabex.scan.mvp2.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.lorrabex.scan.utils.LocationHelperV2;

/** Inflates the screen's layout, binds its views, creates its presenter, then lets it fill itself. */
public abstract class BaseActivity<P> extends Activity {
    protected P presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(gerResId());
        // Binding must come after setContentView, because the views exist only once the layout is
        // inflated.
        ButterKnife.bind(this);
        presenter = setPresenter();
        // initFragment runs last, so a subclass can use both its bound views and the presenter
        // there.
        initFragment();
    }

    public abstract void initFragment();

    public abstract P setPresenter();

    public abstract int gerResId();

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go on to LocationHelperV2, which acts only on its own request code.
        LocationHelperV2.getInstance().onRequestPermissionsResult(requestCode, grantResults);
    }
}
