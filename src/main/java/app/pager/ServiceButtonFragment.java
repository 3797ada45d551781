/*
 * Shows a GarleroService036 view and a button. Pressing the button starts the view's animation,
 * then disables the button and changes its label. Both binding the listener and handling a click
 * are gated on checkReady.
 */
package app.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.garlero.R;
import jp.garlero.garleroService.GarleroService036;

public class ServiceButtonFragment extends LoggingFragment2 {

    private GarleroService036 service;
    private Button button;
    private void onButtonClick(View v) {
        if (!checkReady()) {
            return;
        }
        service.startAnimation();
        // Disabling the button stops further clicks, so this button starts the animation at most
        // once.
        button.setEnabled(false);
        button.setText("the animation has started");
    }
    private void bindClickListener() {
        if (!checkReady()) {
            return;
        }
        // The listener is bound only if checkReady passes at this moment; otherwise the button
        // never gets one.
        button.setOnClickListener(v -> onButtonClick(v));
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.aaa_garlero_service_038, container, false);
        service = v.findViewById(R.id.aaa_garlero_service_038_1);
        button = v.findViewById(R.id.aaa_garlero_service_038_2);
        bindClickListener();
        return v;
    }
}
