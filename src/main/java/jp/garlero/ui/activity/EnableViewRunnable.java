/*
 * Runnable that sets the held view enabled again each time it runs.
 */
package jp.garlero.ui.activity;

import android.view.View;

final class EnableViewRunnable implements Runnable {
    final View view;

    EnableViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.setEnabled(true);
    }
}
