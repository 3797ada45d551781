package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging. A drag starts from a row (setFromPosition,
 * setSortable(true), startDrag()); each move over another row asks the listener to move the item,
 * and the position it returns is the source of the next step. Lifting the finger ends the drag.
 */
public class SortableListView extends ListView {

    public interface DragListener {
        /** Called when a drag starts; returns the position being dragged. */
        int onStartDrag(int position);

        /** Called when the drag ends. */
        boolean onStopDrag(int fromPosition, int toPosition);

        /** Called while dragging over another row; returns the new position of the item. */
        int onDuringDrag(int fromPosition, int toPosition);
    }

    private DragListener dragListener;
    /**
     * Set back to false when a drag ends, so each drag has to be enabled again.
     */
    private boolean sortable = false;
    private boolean dragging = false;
    /**
     * -1 means no row; startDrag does nothing until a row position is set.
     */
    private int fromPosition = -1;

    public SortableListView(Context context) {
        super(context);
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public void setFromPosition(int position) {
        this.fromPosition = position;
    }

    public void startDrag() {
        if (!sortable || fromPosition < 0) {
            return;
        }
        dragging = true;
        if (dragListener != null) {
            // The listener may return a different position, which becomes the drag's source.
            fromPosition = dragListener.onStartDrag(fromPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a drag the list scrolls and clicks as usual.
        if (!sortable || !dragging) {
            return super.onTouchEvent(event);
        }
        // pointToPosition gives INVALID_POSITION (-1) when the point is over no row, and that
        // value is passed on as is.
        int toPosition = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (toPosition != fromPosition && dragListener != null) {
                    // The returned position is the source of the next move, so the item follows
                    // the finger row by row.
                    fromPosition = dragListener.onDuringDrag(fromPosition, toPosition);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragListener != null) {
                    // Its boolean result is not used.
                    dragListener.onStopDrag(fromPosition, toPosition);
                }
                dragging = false;
                sortable = false;
                fromPosition = -1;
                return true;
            default:
                // Every event during a drag is consumed, so the list does not scroll under the
                // finger.
                return true;
        }
    }
}
