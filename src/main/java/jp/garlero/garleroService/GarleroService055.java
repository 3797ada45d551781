/*
 * Plays one rock-paper-scissors round for each callback from ColorListAdapter: the Hand passed in
 * meets a random Hand, the outcome is logged, and the pair is stored in PairHistory. onCreate must
 * assign recyclerView before setupRecyclerView uses it.
 */
package jp.garlero.garleroService;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Random;

import jp.garlero.R;

import app.pager.ColorListAdapter;
import app.pager.LoggingActivity3;
import app.pager.PairHistory;

public class GarleroService055 extends LoggingActivity3 {
    RecyclerView recyclerView;
    ColorListAdapter adapter;

    private void playRound(Hand player) {
        // nextInt over values().length gives 0, 1 or 2, and valueOf maps these by ordinal to ROCK,
        // PAPER or SCISSORS.
        Hand enemy = Hand.valueOf(new Random().nextInt(Hand.values().length));
        if (player.isWin(enemy)) {
            logVerbose("Win!");
        } else if (player.isDefeat(enemy)) {
            logError("Defeated...");
        } else {
            logWarning("Draw.");
        }
        // Stored whatever the outcome, draws included.
        PairHistory.addPair(player, enemy);
    }

    private void setupRecyclerView() {
        adapter = new ColorListAdapter(e -> playRound(e));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaa_garlero_service_055);
        recyclerView = findViewById(R.id.aaa_garlero_service_055_1);
        setupRecyclerView();
    }
}
