/*
 * Shows a static price description screen whose rows are added in code by PriceDescriptionRowView,
 * with a back button that finishes it.
 */
package jp.garlero.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseActivity;

import jp.garlero.R;
import jp.garlero.ui.customview.PriceDescriptionRowView;

import screen.ScreenType;

public class PriceDescriptionActivity extends BaseActivity {

    @Override
    protected int getTargetType() {
        return ScreenType.PRICE_DESCRIPTION.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(redirected) return;

        setContentView(R.layout.activity_price_description);

        // The rows are added into the group container defined in the layout.
        PriceDescriptionRowView.Companion.addRows((ViewGroup)findViewById(R.id.point_description_row_group));

    }

    public void onClickBackBtn(View v) {
        finish();
    }
}
