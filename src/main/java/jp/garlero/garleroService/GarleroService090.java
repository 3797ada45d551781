/*
 * Lists Gesture pairs from PairRegistry as one text row each, and pulls more pairs whenever
 * playButton is clicked. The results list backs the adapter directly, so addResults only appends
 * and then notifies. setupAdapter sets the adapter first, because its first addResults call reads
 * adapter.getCount().
 */
package jp.garlero.garleroService;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;

import app.pager.LoggingActivity;
import app.pager.PairRegistry;

public class GarleroService090 extends LoggingActivity {
    /**
     * Passed as the second argument to PairRegistry.subList on every fetch; it is static, so all
     * instances share it.
     */
    private static int pairCount = 10;

    ListView listView;
    ResultAdapter adapter;

    Button playButton;

    ArrayList<Pair<Gesture, Gesture>> results = new ArrayList<>();

    /**
     * The current row count, 0 on the first call, goes to subList together with pairCount, and the
     * returned pairs are appended after the existing rows.
     */
    private void addResults() {
        // The adapter is backed by this same results list; the ListView is told of the new rows.
        results.addAll(PairRegistry.subList(adapter.getCount(), pairCount));
        adapter.notifyDataSetChanged();
    }

    private void onPlayClick(View v) {
        addResults();
    }

    private void setupAdapter() {
        // Resource 0 is not used for inflation, because getView creates each row itself.
        adapter = new ResultAdapter(this, 0, results);
        listView.setAdapter(adapter);
        addResults();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaa_garlero_service_090);
        listView = findViewById(R.id.aaa_garlero_service_090_1);
        playButton = findViewById(R.id.aaa_garlero_service_090_2);
        playButton.setOnClickListener(v -> onPlayClick(v));
        setupAdapter();
    }

    static class ResultAdapter extends ArrayAdapter<Pair<Gesture, Gesture>> {
        public ResultAdapter(@NonNull Context context, int resource, @NonNull List<Pair<Gesture, Gesture>> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                // A new row is inflated only when no recycled view is given; a recycled row only
                // has its text replaced.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
            }
            Pair<Gesture, Gesture> data = getItem(position);
            final TextView textView = convertView.findViewById(android.R.id.text1);
            String result = "DRAW";
            // The result is read from the first Gesture's side: PAPER against ROCK shows "WIN",
            // PAPER against SCISSORS shows "DEFEATED", and two equal gestures stay "DRAW".
            if (data.first.isWin(data.second)) {
                result = "WIN";
            } else if (data.first.isDefeat(data.second)) {
                result = "DEFEATED";
            }
            textView.setText(data.first.getTitle() + " V.S. " + data.second.getTitle() + " : " + result);
            return convertView;
        }
    }
}
