/*
 * Binds a counter to a page with one sum label and two buttons. The first button starts refilling
 * and the second calls startBoost. onCreateView builds the counter and hooks up the buttons,
 * onResume redraws the label from the counter's state, and onDestroy logs the consumed total at
 * verbose level.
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

public class DualButtonCounterPage extends LoggingFragment {
    private FastRefillTimer counter;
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

        View frame = layoutInflater.inflate(R.layout.aaa_garlero_service_079, container, false);
        sumText = frame.findViewById(R.id.aaa_garlero_service_079_2);
        firstButton = frame.findViewById(R.id.aaa_garlero_service_079_3);
        secondButton = frame.findViewById(R.id.aaa_garlero_service_079_4);

        // The counter lives only as long as this view. Each inflation replaces it, and any earlier
        // total is lost.
        counter = new FastRefillTimer();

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

        // The text is refreshed only on resume, not after each click. When the counter reports
        // empty, the label reads "empty!" in red (0xffff0000); otherwise it shows getConsumed in
        // black (0xff000000).
        sumText.setText(empty ? "empty!" : String.valueOf(counter.getConsumed()));
        sumText.setTextColor(empty ? 0xffff0000 : 0xff000000);
    }
}
