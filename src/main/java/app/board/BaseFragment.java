package app.board;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.model.UserSession;
import jp.garlero.ui.activity.TopTabActivity;
import jp.garlero.ui.customview.TopHeaderView;

/**
 * Base of the main screen's tab fragments. TopTabActivity drives them through these hooks; each
 * does nothing unless a tab overrides it. sessionCallback, when a tab sets it, receives the
 * profile-load events of the main screen.
 */
public class BaseFragment extends Fragment {
    /**
     * Stays null unless a tab sets it.
     */
    public UserSession.UserSessionCallback sessionCallback;
    /** The inflated layout, kept across view re-creation once rootInflated is set. */
    protected ViewGroup rootView;
    /**
     * Once set, onCreateView returns the kept rootView instead of inflating again.
     */
    protected boolean rootInflated = false;
    /** Set once the one-time setup in onActivityCreated has run. */
    protected boolean initialized = false;
    protected TopHeaderView topHeaderView;

    /** The main screen this tab belongs to. */
    protected TopTabActivity getMainActivity() {
        // Null while the fragment is detached.
        return (TopTabActivity) getActivity();
    }

    /** The server settings changed (test mode); reload what depends on them. */
    public void reloadData() {
    }

    /** The profile was reloaded; refresh what shows it. */
    public void refreshData() {
    }

    /** The screen resumed or the greeting mail changed. */
    public void refresh() {
    }

    /** The footprint count changed. */
    public void updateBadge() {
    }

    /** The tab was tapped again while shown. */
    public void scrollToTop() {
    }

    /** Another tab was chosen while this one was shown. */
    public void onTabLeave() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onRelease() {
    }

    /** Returns true when the fragment handled the back key. */
    public boolean onBackPressed() {
        // False leaves the back key to the activity.
        return false;
    }
}
