/*
 * Ties a ResetCounter to one button and a text view: the button calls startRefilling. The text and
 * its colour are refreshed only in onResume, so a press doesn't change what is shown until the
 * fragment resumes again. onDestroy logs the consumed total at verbose level through
 * LoggingFragment2.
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

public class SingleButtonFragment extends LoggingFragment2 {


    private ResetCounter timer;
    private TextView resultText;
    private Button button;


    private void onButtonClick(View v) {
        timer.startRefilling();
    }
    private void bindClickListener() {
        button.setOnClickListener(v -> onButtonClick(v));
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.aaa_garlero_service_050, container, false);

        resultText = v.findViewById(R.id.aaa_garlero_service_050_2);
        button = v.findViewById(R.id.aaa_garlero_service_050_3);
        // A new counter is built on each onCreateView, so a recreated view starts with a fresh
        // counter.
        timer = new ResetCounter();
        bindClickListener();
        return v;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tag is the runtime class name, here SingleButtonFragment.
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
