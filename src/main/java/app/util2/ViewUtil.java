/*
 * Walks up from a view to refresh the first enclosing list view.
 */
package app.util2;

import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;

public class ViewUtil {
    /**
     * 5階層までの親のリストビューを更新します
     * @param targetView　対象のビュー
     */
    public static void invalidateParentListView(View targetView) {
        try {
            ViewParent parent = targetView.getParent();
            // Checks at most five ancestors, starting with the direct parent, and stops at the
            // first AbsListView or at the top of the hierarchy.
            for (int i = 0; i < 5; i++) {
                if (parent == null) {
                    break;
                }
                if (parent instanceof AbsListView) {
                        ((AbsListView) parent).invalidateViews();
                        break;
                }
                parent = parent.getParent();
            }
        } catch (Exception e) {
            // Any exception, such as one from a null target view, ends the call silently.
            return;
        }
    }

}
