/*
 * Shows a popup of report and block actions about a user and a post, handing each choice to
 * UserActionDialogs.
 */
package app.model;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import app.model2.UserProfile;

import jp.garlero.R;

public class ReportMenu {

    /**
     * Items use ids 1 to 3, with order values equal to their ids. Item 2 is added only when the
     * session holds a user token, so without one the menu has two entries.
     */
    public static void showReportMenu(final AppCompatActivity activity,
                                      final View v,
                                      final UserProfile user,
                                      final long postId) {

        PopupMenu popup = new PopupMenu(activity, v);
        UserSession session = new UserSession();

        popup.getMenu().add(Menu.NONE, 1, 1, activity.getString(R.string.board_report_user));

        if (session.hasUserToken()) {
            popup.getMenu().add(Menu.NONE, 2, 2, activity.getString(R.string.board_report_user_block));
        }

        popup.getMenu().add(Menu.NONE, 3, 3, activity.getString(R.string.board_report_post));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Id 1 opens the report-with-block dialog for the user, 2 the block confirmation,
                // and 3 the post report for postId. True is returned for every item, so each click
                // is consumed.
                switch (menuItem.getItemId()) {
                    case 1:
                        UserActionDialogs.showReportWithBlockDialog(activity, user);

                        break;
                    case 2:

                        UserActionDialogs.showBlockConfirm(activity, user);

                        break;
                    case 3:
                        UserActionDialogs.showReportDialog(activity, postId);
                        break;

                    default:

                        break;
                }
                return true;
            }
        });
        popup.show();
    }
}
