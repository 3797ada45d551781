/*
 * Full-screen maintenance notice with a single button that closes it. createIntent builds the
 * launch intent. An optional INTENT_KEY_BUTTON_NAME extra replaces the button label, and a
 * redirected start skips all setup.
 */
package jp.garlero.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.base.BaseActivity;

import jp.garlero.R;

import screen.ScreenType;

public class MaintenanceActivity extends BaseActivity {
    private Button reloadButton;


    @Override
    protected int getTargetType() {
        return ScreenType.MAINTENANCE.getValue();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MaintenanceActivity.class);
    }

    // /////////////////////////////////
    // Lifecycles
    // /////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirected) {
            return;
        }

        setContentView(R.layout.activity_maintenance);

        // Stretches the window to match its parent in both directions.
        getWindow().setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);

        reloadButton = (Button) findViewById(R.id.reloadBtn);
        // Turning off all-caps keeps the label, including a custom one from the extra, in its
        // given case.
        reloadButton.setAllCaps(false);

        String buttonName = getIntent().getStringExtra("INTENT_KEY_BUTTON_NAME");
        if (buttonName != null) {
            reloadButton.setText(buttonName);
        }

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only finishes this activity.
                finish();
            }
        });
    }
}
