/*
 * Shows a counter's consumed total in a text view and wires two buttons to that counter. The first
 * button calls startRefilling and the second calls startBoost. The counter is built together with
 * the view, and the label is rewritten only when the fragment resumes. When the fragment is
 * destroyed, the final total is written to the verbose log.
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

public class DualButtonCounterFragment extends DebugFragment {
    private SlowDrainTimer counter;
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

        View frame = layoutInflater.inflate(R.layout.aaa_garlero_service_018, container, false);
        sumText = frame.findViewById(R.id.aaa_garlero_service_018_2);
        firstButton = frame.findViewById(R.id.aaa_garlero_service_018_3);
        secondButton = frame.findViewById(R.id.aaa_garlero_service_018_4);

        // A new counter is created on every onCreateView, so a rebuilt view starts from a fresh
        // total instead of the previous one.
        counter = new SlowDrainTimer();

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

        // The label is set only here. Clicks change the counter, but the text stays stale until
        // the next resume. An empty counter shows "empty!" in opaque red; otherwise the total
        // appears in opaque black.
        sumText.setText(empty ? "empty!" : String.valueOf(counter.getConsumed()));
        sumText.setTextColor(empty ? 0xffff0000 : 0xff000000);
    }
}
