/*
 * Panel that shows one counter's consumed amount and drives the counter from two buttons. One
 * button calls startRefilling and the other calls startBoost. The counter is created when the view
 * is inflated and read in two places: onResume, to update the label, and onDestroy, to log the
 * final sum.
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

public class DualButtonCounterPanel extends DebugFragment {
    private FastDrainTimer counter;
    private TextView sumText;
    private Button firstButton;
    private Button secondButton;

    private void onFirstButtonClick(View v) {
        counter.startRefilling();
    }

    private void onSecondButtonClick(View v) {
        counter.startBoost();
    }

    private void bindButtonListeners() {
        firstButton.setOnClickListener(this::onFirstButtonClick);
        secondButton.setOnClickListener(this::onSecondButtonClick);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        View frame = layoutInflater.inflate(R.layout.aaa_garlero_service_019, container, false);
        sumText = frame.findViewById(R.id.aaa_garlero_service_019_2);
        firstButton = frame.findViewById(R.id.aaa_garlero_service_019_3);
        secondButton = frame.findViewById(R.id.aaa_garlero_service_019_4);

        // Because the counter is created here, onResume and onDestroy depend on onCreateView
        // having run first.
        counter = new FastDrainTimer();

        bindButtonListeners();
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

        // The label updates only when the panel resumes. An empty counter gives red "empty!" text;
        // otherwise the consumed count appears in black.
        sumText.setText(empty ? "empty!" : String.valueOf(counter.getConsumed()));
        sumText.setTextColor(empty ? 0xffff0000 : 0xff000000);
    }
}
