package app.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.NewsDialog;
import app.model.NewsService;
import app.model2.Menu;
import jp.garlero.ui.activity.WelcomeActivity;
import jp.garlero.util.app.CustomApplication;
import screen.ScreenType;

/**
 * Base of the app's screens.
 * <p>
 * restoring: the screen is re-created from a saved state. redirected: it was re-created in a new
 * process (the app was killed in the background, so WelcomeActivity has not initialized it); the
 * screen has finished itself and sent the user back through WelcomeActivity, so subclasses skip
 * their own setup and teardown when it is set.
 * <p>
 * Each screen names its ScreenType value in getTargetType; on resume the news for that screen
 * are shown, unless isTargetDefined is false (NOT_DEFINED, or screens that call
 * showPendingDialogs themselves when their own dialogs allow).
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected boolean redirected = false;
    protected boolean restoring = false;

    protected abstract int getTargetType();

    protected boolean isTargetDefined() {
        return getTargetType() != ScreenType.NOT_DEFINED.getValue();
    }

    /** True when the screen was opened again from the recent-apps list. */
    protected boolean isLaunchedFromHistory() {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoring = savedInstanceState != null;
        // WelcomeActivity is excluded because it is the screen that initializes the app; without
        // this check it would redirect to itself.
        if (restoring && !CustomApplication.isInitialized() && !(this instanceof WelcomeActivity)) {
            redirected = true;
            Intent intent = new Intent(this, WelcomeActivity.class);
            // CLEAR_TASK drops the restored back stack, so back cannot return to screens that were
            // never initialized.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Subclasses' onCreate still runs after super, so they must check redirected before
            // their own setup.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A redirected screen is finishing, so no news is fetched for it.
        if (!redirected && isTargetDefined()) {
            showPendingDialogs();
        }
    }

    /** Shows the news for this screen's target type, once per app run. */
    protected void showPendingDialogs() {
        final int screenId = getTargetType();
        if (NewsService.shouldShowNews(screenId)) {
            // Each news item gets its own dialog, and all of them are shown at once on this
            // activity.
            NewsService.fetchNews(this, screenId, news -> {
                for (Menu menu : news) {
                    new NewsDialog(this, menu, false).show();
                }
            });
        }
    }
}
