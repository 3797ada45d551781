/*
 * Page with one button and one label. Clicking the button calls startRefilling on the page's
 * counter. The counter is created when the view is inflated, the label shows its consumed total or
 * an empty warning each time the page resumes, and the total is logged at verbose level when the
 * page is destroyed.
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

public class SingleButtonCounterPage extends LoggingFragment {
    private AutoRefillTimer counter;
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

        View frame = layoutInflater.inflate(R.layout.aaa_garlero_service_080, container, false);
        sumText = frame.findViewById(R.id.aaa_garlero_service_080_2);
        button = frame.findViewById(R.id.aaa_garlero_service_080_3);

        // A fresh counter comes with each inflated view, so the consumed total restarts whenever
        // the view is rebuilt.
        counter = new AutoRefillTimer();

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

        // This is the only place the label changes, so it reflects the counter as of the last
        // resume. Empty gives red "empty!"; otherwise the consumed number appears in black.
        sumText.setText(empty ? "empty!" : String.valueOf(counter.getConsumed()));
        sumText.setTextColor(empty ? 0xffff0000 : 0xff000000);
    }
}
