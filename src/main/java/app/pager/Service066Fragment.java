/*
 * Inflates a layout holding a GarleroService066 view and a button. A click calls
 * playLaunchAnimation, then disables the button and changes its text, so the animation starts at
 * most once per view. Wiring and click handling both return early when checkAttached() is false.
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
import jp.garlero.garleroService.GarleroService066;

public class Service066Fragment extends LoggingFragment {

    private GarleroService066 service;
    private Button button;

    private void onButtonClick(View view) {

        if (!checkAttached()) {
            return;
        }

        service.playLaunchAnimation();

        // Disabled after the call, so later clicks cannot reach this handler while the view lives.
        button.setEnabled(false);
        button.setText("the animation has started");

    }

    private void bindButton() {

        if (!checkAttached()) {
            return;
        }

        button.setOnClickListener(
                view -> this.onButtonClick(view)
        );

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View group = inflater.inflate(R.layout.aaa_garlero_service_068, container, false);

        // Assigned straight to a GarleroService066 field, so the view with this id must be of that
        // type.
        service = group.findViewById(R.id.aaa_garlero_service_068_1);
        button = group.findViewById(R.id.aaa_garlero_service_068_2);

        // Runs after both lookups; when checkAttached() is false here the button gets no listener.
        bindButton();

        return group;

    }

}
