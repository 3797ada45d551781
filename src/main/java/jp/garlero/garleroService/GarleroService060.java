/*
 * Shows rock-paper-scissors pairs from PairHistory as text rows and fetches more each time
 * playButton is pressed. The results list is the adapter's backing list, so addResults only
 * appends to it and notifies. setupAdapter creates the adapter before the first addResults,
 * because that call reads adapter.getCount().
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

import app.pager.LoggingActivity3;
import app.pager.PairHistory;

public class GarleroService060 extends LoggingActivity3 {
    /**
     * Second argument to getPairRange on every fetch; being static, it is shared by every
     * instance.
     */
    private static int pairCount = 10;

    ListView listView;
    ResultAdapter adapter;

    Button playButton;

    ArrayList<Pair<Hand, Hand>> results = new ArrayList<>();

    /**
     * Passes the number of rows already shown, 0 on the first call, along with pairCount to
     * getPairRange, and appends whatever comes back.
     */
    private void addResults() {
        // The adapter wraps the results list itself; the ListView is told of the new rows.
        results.addAll(PairHistory.getPairRange(adapter.getCount(), pairCount));
        adapter.notifyDataSetChanged();
    }

    private void onPlayClick(View v) {
        addResults();
    }

    private void setupAdapter() {
        // Resource 0 is never inflated, since getView builds every row itself.
        adapter = new ResultAdapter(this, 0, results);
        listView.setAdapter(adapter);
        addResults();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaa_garlero_service_060);
        listView = findViewById(R.id.aaa_garlero_service_060_1);
        playButton = findViewById(R.id.aaa_garlero_service_060_2);
        playButton.setOnClickListener(v -> onPlayClick(v));
        setupAdapter();
    }

    static class ResultAdapter extends ArrayAdapter<Pair<Hand, Hand>> {
        public ResultAdapter(@NonNull Context context, int resource, @NonNull List<Pair<Hand, Hand>> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is offered; a reused row just gets
                // new text.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null);
            }
            Pair<Hand, Hand> data = getItem(position);
            final TextView textView = convertView.findViewById(android.R.id.text1);
            String result = "DRAW";
            // The outcome is from the first Hand's side: ROCK against SCISSORS reads "WIN", ROCK
            // against PAPER reads "DEFEATED", and equal hands keep "DRAW".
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
