/*
 * Panel with a single button that calls startRefilling on its counter, and a label that shows the
 * counter's state. The counter is created in onCreateView, and onResume and onDestroy depend on
 * that call having happened. onResume rewrites the label and onDestroy logs the consumed sum
 * verbosely.
 */
package app.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.garlero.R;

public class SingleButtonCounterPanel extends DebugFragment {
    private AutoDrainTimer counter;
    private TextView sumText;
    private Button button;

    private void onButtonClick(View v) {
        counter.startRefilling();
    }

    private void bindButtonListener() {
        button.setOnClickListener(this::onButtonClick);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        View frame = layoutInflater.inflate(R.layout.aaa_garlero_service_020, container, false);
        sumText = frame.findViewById(R.id.aaa_garlero_service_020_2);
        button = frame.findViewById(R.id.aaa_garlero_service_020_3);

        // The counter is replaced every time the view is inflated, so nothing carries over between
        // view instances.
        counter = new AutoDrainTimer();

        bindButtonListener();
        return frame;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logVerbose("sum is " + counter.getConsumed());
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean empty = counter.isEmpty();

        // The label is not refreshed after clicks, only here. When the counter is empty the label
        // shows "empty!" in 0xffff0000 red; otherwise it shows the consumed count in 0xff000000
        // black.
        sumText.setText(empty ? "empty!" : String.valueOf(counter.getConsumed()));
        sumText.setTextColor(empty ? 0xffff0000 : 0xff000000);
    }
}
