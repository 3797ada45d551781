/*
 * Ties a LongCounter to two buttons and a text view: the first button calls startRefilling and the
 * second calls pauseTemporarily. The text and its colour are refreshed only in onResume, so button
 * presses don't change what is shown until the fragment resumes again. onDestroy logs the consumed
 * total at verbose level through LoggingFragment2.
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

public class CounterFragment2 extends LoggingFragment2 {


    private LongCounter timer;
    private TextView resultText;
    private Button firstButton;
    private Button secondButton;


    private void onFirstButtonClick(View v) {
        timer.startRefilling();
    }
    private void onSecondButtonClick(View v) {
        timer.pauseTemporarily();
    }
    private void bindClickListeners() {
        firstButton.setOnClickListener(v -> onFirstButtonClick(v));
        secondButton.setOnClickListener(v -> onSecondButtonClick(v));
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.aaa_garlero_service_049, container, false);

        resultText = v.findViewById(R.id.aaa_garlero_service_049_2);
        firstButton = v.findViewById(R.id.aaa_garlero_service_049_3);
        secondButton = v.findViewById(R.id.aaa_garlero_service_049_4);
        // A new counter is built on each onCreateView, so a recreated view starts with a fresh
        // counter.
        timer = new LongCounter();
        bindClickListeners();
        return v;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tag is the runtime class name, here CounterFragment2.
        logVerbose("sum is " + timer.getConsumed());
    }
    @Override
    public void onResume() {
        super.onResume();
        // When empty the text reads "empty!" in opaque red; otherwise it shows the consumed total
        // in opaque black.
        boolean checkResultEmpty = timer.isEmpty();
        resultText.setText(checkResultEmpty ? "empty!" : String.valueOf(timer.getConsumed()));
        resultText.setTextColor(checkResultEmpty ? 0xFFFF0000 : 0xFF000000);
    }
}
