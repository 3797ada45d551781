/*
 * Static license screen. After BaseActivity's onCreate, it shows activity_license unless the start
 * was redirected, and its back button just finishes the activity.
 */
package jp.garlero.ui.activity;

import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;

import jp.garlero.R;

import screen.ScreenType;

/**
 * ライセンス画面。
 */
public class LicenseActivity extends BaseActivity {
    @Override
    protected int getTargetType() {
        return ScreenType.LICENSE.getValue();
    }

    //================
    // Lifecycles.
    //================
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A redirected start leaves the layout unset.
        if (redirected) {
            return;
        }

        setContentView(R.layout.activity_license);
    }

    //================
    // UI Events.
    //================
    @SuppressWarnings("UnusedParameters")
    public void onClickBackBtn(final View view) {
        finish();
    }
}
