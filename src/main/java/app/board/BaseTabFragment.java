package app.board;

/** Base of the pages of the search tab (TopFragment's pager). */
public class BaseTabFragment extends BaseFragment {

    /** The pager moved to the page at this position. */
    public void onPageChanged(int position) {
    }

    /** The remaining greeting-mail count may have changed. */
    public void updateRemainingCount() {
    }

    /** The space covered at the bottom of the page changed by this offset. */
    public void onBottomOffsetChanged(int offset) {
    }
}
