/*
 * Shows missions as rows with a point icon, title, star count, progress bar and a button whose
 * label and state follow the mission. Received rows are disabled, achieved rows blink and are
 * clickable, and the rest get a click handler only when they carry detail text. Clicks on rows
 * with a handler go to the MissionClickListener. Each bind sets every view property it uses, so
 * recycled rows carry no state from a previous mission.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.garlero.R;
import jp.garlero.ui.customview.CheckableLinearLayout;
import jp.garlero.util.app.CustomApplication;

import app.util.TransitionHelper;

import mission.Mission;

public class MissionListAdapter extends ArrayAdapter<Mission> {

    public interface MissionClickListener {
        void onMissionClicked(Mission mission);
    }

    /**
     * Built anew on every bind from the row's views; it is not stored as a tag.
     */
    private static class MissionViewHolder {
        View rowMain;
        ImageView iconImage;

        TextView itemNumText;
        TextView titleText;
        CheckableLinearLayout buttonLayout;

        TextView buttonText;
        View buttonIcon;

        ProgressBar progressBar;
        TextView progressText;

        View borderView;

        MissionViewHolder(View view) {
            rowMain = view.findViewById(R.id.mission_list_row_main);
            iconImage = view.findViewById(R.id.iconImage);

            itemNumText = view.findViewById(R.id.mission_item_num);
            titleText = view.findViewById(R.id.mission_title);
            buttonLayout = view.findViewById(R.id.mission_button);

            buttonText = view.findViewById(R.id.mission_button_text);
            buttonIcon = view.findViewById(R.id.mission_button_icon);

            progressBar = view.findViewById(R.id.mission_progress_bar);
            progressText = view.findViewById(R.id.mission_progress_text);

            borderView = view.findViewById(R.id.border);
        }
    }

    private LayoutInflater inflater;
    /**
     * May be null; both click handlers check it.
     */
    private MissionClickListener listener;

    public MissionListAdapter(Context context, int resource, final MissionClickListener listener) {
        super(context, resource);

        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Used for achieved rows, while onRowDetailClicked below serves unachieved rows; both pass the
     * mission to the same listener method.
     */
    private void onRowClicked(final Mission mission, View v) {
        if (this.listener != null)
            this.listener.onMissionClicked(mission);
    }

    private void onRowDetailClicked(final Mission mission, View v) {
        if (this.listener != null)
            this.listener.onMissionClicked(mission);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View mainView = convertView;

        if (mainView == null) {
            mainView = inflater.inflate(R.layout.view_mission_row, null);
        }
        MissionViewHolder missionViewHolder = new MissionViewHolder(mainView);
        final Mission mission = getItem(position);

        missionViewHolder.titleText.setText(mission.title);

        // Point tiers: up to 10 uses image1, 11 to 25 uses image2, and above 25 uses image3; for
        // example, 20 points picks image2.
        int icon = mission.point <= 10
                ? R.drawable.mission_point_image1
                : (mission.point <= 25
                    ? R.drawable.mission_point_image2
                    : R.drawable.mission_point_image3);
        missionViewHolder.iconImage.setImageDrawable(
                ContextCompat.getDrawable(CustomApplication.appContext, icon));

        // Made visible on every bind because the last branch hides it for missions without detail.
        missionViewHolder.buttonLayout.setVisibility(View.VISIBLE);
        // Label precedence is received, then achieved, then the detail label; the icon beside it
        // shows for received or achieved missions.
        missionViewHolder.buttonText.setText(
                mission.received ? R.string.mission_row_received_button
                        : (mission.achieved ? R.string.mission_row_achieved_button
                        : R.string.mission_row_detail_button
                )
        );
        missionViewHolder.buttonIcon.setVisibility(mission.received || mission.achieved ? View.VISIBLE : View.GONE);

        // Progress is clamped to the goal so the bar and text never pass the goal; progress 7 with
        // goal 5 shows 5 of 5.
        int progress = mission.progress > mission.goal ? mission.goal : mission.progress;
        missionViewHolder.progressText.setText(
                CustomApplication.appContext.getString(R.string.mission_row_progress, progress, mission.goal));
        missionViewHolder.progressBar.setMax(mission.goal);
        missionViewHolder.progressBar.setProgress(progress);

        missionViewHolder.itemNumText.setText(
                CustomApplication.appContext.getString(R.string.common_star_num, mission.point)
        );

        // The divider shows only when a next row exists and shares this row's received flag, so it
        // disappears on the last row and where received missions meet unreceived ones; the size
        // check runs first, so getItem(position + 1) is never read past the end.
        missionViewHolder.borderView.setVisibility(
                position < (getCount() - 1) && mission.received == getItem(position + 1).received
                    ? View.VISIBLE
                    : View.GONE);

        // Received missions are inert: the row and button are disabled, there is no click handler,
        // blinking is stopped and the button is unchecked.
        if (mission.received == true) {
            missionViewHolder.rowMain.setEnabled(false);
            missionViewHolder.buttonLayout.setEnabled(false);
            missionViewHolder.rowMain.setOnClickListener(null);

            missionViewHolder.buttonLayout.clearAnimation();
            missionViewHolder.buttonLayout.setChecked(false);

        } else if (mission.achieved == true) {
            // Achieved but unclaimed missions blink the button, mark it checked and open through
            // onRowClicked.
            TransitionHelper.effects.startBlinking(missionViewHolder.buttonLayout);

            missionViewHolder.rowMain.setEnabled(true);
            missionViewHolder.buttonLayout.setEnabled(true);
            missionViewHolder.rowMain.setOnClickListener(v -> onRowClicked(mission, v));

            missionViewHolder.buttonLayout.setChecked(true);

        } else {
            // Remaining missions stop any blinking left from a recycled row and open through
            // onRowDetailClicked.
            missionViewHolder.buttonLayout.clearAnimation();

            missionViewHolder.rowMain.setEnabled(true);
            missionViewHolder.buttonLayout.setEnabled(true);
            missionViewHolder.rowMain.setOnClickListener(v -> onRowDetailClicked(mission, v));
            missionViewHolder.buttonLayout.setChecked(false);

            // Without detail text the row loses its click handler and the button is hidden.
            if (mission.detail == null || mission.detail.isEmpty()) {
                missionViewHolder.rowMain.setOnClickListener(null);
                missionViewHolder.buttonLayout.setVisibility(View.GONE);
            }
        }

        return mainView;
    }
}
