package migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.util2.Logger;
import helper.AppDatabaseHelper;

/**
 * One table-migration step run off the main thread: it rebuilds one derived table from the stored
 * messages and reports the outcome to its callback on the main thread.
 */
public abstract class AsyncStep extends AsyncTask<Void, Void, AsyncStep.Result> {

    /** Creates a step; the *Task constructors are used as factories. */
    public interface Factory {
        AsyncStep create(Context context, Callback callback);
    }

    public interface Callback {
        void onFinished(Result result);
    }

    public static class Result {
        private final boolean success;

        public Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    protected final Context context;
    private final Callback callback;

    protected AsyncStep(Context context, Callback callback) {
        // The application context keeps a finished or destroyed activity from being held by a
        // running task.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /** Rebuilds the table; an exception makes the step fail. */
    protected abstract void migrate(SQLiteDatabase database);

    @Override
    protected Result doInBackground(Void... params) {
        try {
            // The writable database is opened on the background thread, so any open or upgrade
            // work also happens off the main thread.
            migrate(AppDatabaseHelper.getInstance(context).getWritableDatabase());
            return new Result(true);
        } catch (Exception e) {
            Logger.logException(e);
            return new Result(false);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // The callback may be null. AsyncTask skips onPostExecute for a cancelled task, so it is
        // not called in that case.
        if (callback != null) {
            callback.onFinished(result);
        }
    }
}
