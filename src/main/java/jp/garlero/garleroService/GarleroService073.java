/*
 * Fills the two containers of its layout with a Service066Fragment and a ColorSquaresFragment in
 * one transaction, and logs from onDestroy when checkAlive() holds.
 */
package jp.garlero.garleroService;

import android.os.Bundle;

import androidx.annotation.Nullable;

import jp.garlero.R;

import app.pager.ColorSquaresFragment;
import app.pager.LoggingActivity;
import app.pager.Service066Fragment;

public class GarleroService073 extends LoggingActivity {
    private void setupFragments() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.aaa_garlero_service_073_1, new Service066Fragment())
                .replace(R.id.aaa_garlero_service_073_2, new ColorSquaresFragment())
                .commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaa_garlero_service_073);
        setupFragments();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (checkAlive()) logVerbose("onDestroy() is called.");
    }
}
