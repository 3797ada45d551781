/*
 * Keeps the last delivered result so a restarted loader hands it back at once; a new load starts
 * only if none has been forced yet or the content has changed since.
 */
package app.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {
    private boolean forceLoaded;
    private D cachedResult;

    public BaseLoader(Context context) {
        super(context);
        forceLoaded = false;
    }

    @Override
    public void deliverResult(final D data) {
        this.cachedResult = data;
        super.deliverResult(data);
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        // Set once a load has been started, so a restart with nothing cached yet does not queue
        // another load unless the content has changed.
        forceLoaded = true;
    }

    @Override
    protected void onStartLoading() {
        D data = this.cachedResult;
        if (data != null) {
            deliverResult(data);
        } else if (!this.forceLoaded || takeContentChanged()) {
            forceLoad();
        }
    }
}
