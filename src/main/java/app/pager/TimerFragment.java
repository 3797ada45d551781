/*
 * Ties a SlowRefillTimer to two buttons and a text view: the first button switches the timer to
 * refilling, and the second starts a boost that skips drains until it clears 10 milliseconds
 * later. The text refreshes only in onResume, showing red "empty!" when the value is 0 and
 * otherwise the consumed total. onDestroy logs that total at verbose level.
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

public class TimerFragment extends LoggingFragment {


    private SlowRefillTimer timer;
    private TextView resultText;
    private Button firstButton;
    private Button secondButton;


    private void onFirstButtonClick(View v) {
        // startRefilling is protected in RefillTimer, and this call compiles because the class
        // shares its package; SlowRefillTimer doesn't override it, so the call only sets the
        // refilling flag.
        timer.startRefilling();
    }
    private void onSecondButtonClick(View v) {
        // While the flag is set, SlowRefillTimer's drain skips the subtraction and only schedules
        // the next tick.
        timer.startBoost();
    }
    private void bindClickListeners() {
        firstButton.setOnClickListener(v -> onFirstButtonClick(v));
        secondButton.setOnClickListener(v -> onSecondButtonClick(v));

    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.aaa_garlero_service_078, container, false);

        resultText = v.findViewById(R.id.aaa_garlero_service_078_2);
        firstButton = v.findViewById(R.id.aaa_garlero_service_078_3);
        secondButton = v.findViewById(R.id.aaa_garlero_service_078_4);
        // SlowRefillTimer fixes max 1000, drain 10 and refill 8 per tick, and a new one is built
        // on each onCreateView.
        timer = new SlowRefillTimer();

        bindClickListeners();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logVerbose("sum is " + timer.getConsumed());
    }


    @Override
    public void onResume() {
        super.onResume();
        boolean checkResultEmpty = timer.isEmpty();
        // When empty the text reads "empty!" in opaque red; otherwise it shows the consumed total
        // in opaque black.
        resultText.setText(checkResultEmpty ? "empty!" : String.valueOf(timer.getConsumed()));
        resultText.setTextColor(checkResultEmpty ? 0xFFFF0000 : 0xFF000000);
    }

}
