/*
 * A Runnable that scrolls its RecyclerView to adapter position 0 when run; PresentListAdapter
 * posts it after new messages.
 */
package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

final class ScrollToTopTask implements Runnable
{
    final RecyclerView recyclerView;

    ScrollToTopTask(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
    }

    @Override
    public final void run()
    {
        recyclerView.scrollToPosition(0);
    }
}
