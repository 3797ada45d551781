package jp.garlero.ui.customview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.util.UserData;

import jp.garlero.R;
import jp.garlero.ui.activity.MissionActivity;

/**
 * Header entry that opens the mission screen when tapped and shows an unread marker depending on
 * device support.
 */
public class HeaderMissionInfo extends LinearLayout
{
    private View unReadView;

    public HeaderMissionInfo(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        unReadView = inflate(context, R.layout.view_header_mission_info, this)
                .findViewById(R.id.unReadView);

        // Sets the marker once at construction; it is set again each time the view becomes
        // visible.
        refreshUnreadView();

        setOnClickListener(this::openMission);
    }

    private void openMission(View v) {
        Intent intent = new Intent(getContext(), MissionActivity.class);
        getContext().startActivity(intent);
    }

    public void refreshUnreadView()
    {
        // The marker follows UserData.shouldShowMissionScreen() alone, so it is shown or hidden
        // without any unread count.
        unReadView.setVisibility(UserData.shouldShowMissionScreen() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onVisibilityChanged(@NonNull final View changedView, final int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // Only a change to VISIBLE refreshes, so the marker is re-read when the header comes back
        // on screen.
        if (visibility == View.VISIBLE)
        {
            refreshUnreadView();
        }
    }
}
