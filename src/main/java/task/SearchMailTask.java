package task;

import android.os.AsyncTask;

import java.util.List;

import app.database.MessageRepository;
import kotlin.Pair;

/**
 * Searches the stored mails for a word off the main thread: each match is a partner id with the
 * number of that partner's messages containing the word.
 */
public class SearchMailTask extends AsyncTask<Long, Void, SearchMailTask.Result> {

    public interface Listener {
        void onSearchFinished(Result result);
    }

    public static class Result {
        private final List<Pair<Long, Integer>> matches;

        public Result(List<Pair<Long, Integer>> matches) {
            this.matches = matches;
        }

        public List<Pair<Long, Integer>> getMatches() {
            return matches;
        }
    }

    private final MessageRepository repository;
    private final String word;
    private final Listener listener;

    public SearchMailTask(MessageRepository repository, String word, Listener listener) {
        this.repository = repository;
        this.word = word;
        this.listener = listener;
    }

    /**
     * The Long params are ignored. The search uses the word given to the constructor, and the
     * repository is queried off the main thread.
     */
    @Override
    protected Result doInBackground(Long... params) {
        return new Result(repository.searchPartnerCountsByKeyword(word));
    }

    @Override
    protected void onPostExecute(Result result) {
        // The listener may be null. A cancelled task never reaches this method.
        if (listener != null) {
            listener.onSearchFinished(result);
        }
    }
}
