/*
 * Shows a fixed layout describing the age-verification steps; it is opened from
 * AgeVerificationActivity, and its back button only finishes it.
 */
package jp.garlero.ui.activity;

import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;

import jp.garlero.R;

import screen.ScreenType;

public class AgeVerificationItemActivity extends BaseActivity {

    @Override
    protected int getTargetType() {
        return ScreenType.AGE_VERIFICATION_ITEM.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class has set redirected, the layout is not inflated.
        if (redirected) {
            return;
        }

        setContentView(R.layout.activity_age_verification_item);
    }

    //----------------------------------------------------------------------------------------------
    // UIイベント
    //----------------------------------------------------------------------------------------------

    public void onClickBackBtn(View v) {
        finish();
    }


}
