/*
 * Inflates a layout holding a GarleroService006 view and a button. Clicking calls
 * playLaunchAnimation, then disables the button and changes its text, so the animation is started
 * at most once per view. Both listener wiring and click handling return early when checkReady() is
 * false.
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
import jp.garlero.garleroService.GarleroService006;

public class Service006Fragment extends DebugFragment {

    private GarleroService006 service;
    private Button button;

    private void onButtonClick(View view) {

        if (!checkReady()) {
            return;
        }

        service.playLaunchAnimation();

        // Disabled after the call, so no later click can reach this handler while the view lives.
        button.setEnabled(false);
        button.setText("the animation has started");

    }

    private void bindButton() {

        if (!checkReady()) {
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

        View group = inflater.inflate(R.layout.aaa_garlero_service_008, container, false);

        // The result is assigned straight to a GarleroService006 field, so the view with this id
        // must be of that type.
        service = group.findViewById(R.id.aaa_garlero_service_008_1);
        button = group.findViewById(R.id.aaa_garlero_service_008_2);

        // Runs after both lookups; if checkReady() is false here the button never gets a listener.
        bindButton();

        return group;

    }

}
