/*
 * Shows a counter's state and wires two buttons to it: reset calls startRefilling and pause calls
 * pauseTemporarily on a DelayedCounter made in onCreateView. The text is refreshed only in
 * onResume, showing "empty!" in red when the counter reports empty and otherwise getConsumed() in
 * black; onDestroy logs the final consumed value.
 */
package app.pager;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.garlero.R;

public class CounterFragment extends LoggingFragment2 {

    /**
     * Created in onCreateView; onResume and onDestroy read it, so they rely on onCreateView having
     * run first.
     */
    private DelayedCounter counter;
    private TextView sumView;
    private Button resetButton;
    private Button pauseButton;

    private void onResetClick(View view) {

        counter.startRefilling();

    }

    private void onPauseClick(View view) {

        counter.pauseTemporarily();

    }

    private void bindClicks() {

        // Click handlers change only the counter; the text does not update until the fragment
        // resumes again.
        resetButton.setOnClickListener(
                view -> this.onResetClick(view)
        );

        pauseButton.setOnClickListener(
                view -> this.onPauseClick(view)
        );

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View group = inflater.inflate(R.layout.aaa_garlero_service_048, container, false);

        sumView = group.findViewById(R.id.aaa_garlero_service_048_2);
        resetButton = group.findViewById(R.id.aaa_garlero_service_048_3);
        pauseButton = group.findViewById(R.id.aaa_garlero_service_048_4);

        // A fresh counter per view creation, so recreating the view starts the count over.
        counter = new DelayedCounter();

        bindClicks();

        return group;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        logVerbose("sum is " + counter.getConsumed());

    }

    @Override
    public void onResume() {

        super.onResume();

        // Read once so the text and its colour always agree.
        boolean empty = counter.isEmpty();

        sumView.setText(empty ? "empty!" : String.valueOf(counter.getConsumed()));
        sumView.setTextColor(empty ? Color.RED : Color.BLACK);

    }

}
