/*
 * Plays one rock-paper-scissors round for each ServiceListAdapter callback: the Gesture passed in
 * meets a random Gesture, the result is logged at verbose, error or warn level, and the pair goes
 * to PairRegistry. onCreate binds recyclerView before setupRecyclerView uses it.
 */
package jp.garlero.garleroService;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Random;

import jp.garlero.R;

import app.pager.LoggingActivity;
import app.pager.PairRegistry;
import app.pager.ServiceListAdapter;

public class GarleroService085 extends LoggingActivity {
    RecyclerView recyclerView;
    ServiceListAdapter adapter;

    private void playRound(Gesture player) {
        // The random index, 0 to 2, maps by ordinal onto ROCK, PAPER or SCISSORS.
        Gesture enemy = Gesture.valueOf(new Random().nextInt(Gesture.values().length));
        if (player.isWin(enemy)) {
            logVerbose("Win!");
        } else if (player.isDefeat(enemy)) {
            logError("Defeated...");
        } else {
            logWarn("Draw.");
        }
        // Added for every outcome, including draws.
        PairRegistry.addPair(player, enemy);
    }

    private void setupRecyclerView() {
        adapter = new ServiceListAdapter(e -> playRound(e));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaa_garlero_service_085);
        recyclerView = findViewById(R.id.aaa_garlero_service_085_1);
        setupRecyclerView();
    }
}
