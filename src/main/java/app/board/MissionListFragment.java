/*
 * Lists the missions passed in the fragment arguments and lets the user claim rewards for achieved
 * ones. onActivityCreated reads the type, start date and mission list once; taps go through
 * onMissionClicked to claimMission, which runs a ReceiveRewardLoader under loader id 75 behind a
 * progress dialog. On success it marks the mission received, inserts any next mission below it,
 * saves and broadcasts the new point count, and asks a hosting MissionActivity to refresh its
 * badge.
 */
package app.board;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.adapter.MissionListAdapter;
import app.dialog.ErrorDialogBuilder;
import app.model.UserSession;
import app.model2.UserProfile;
import app.util.ProgressDialogs;

import app.mission.ReceiveRewardLoader;

import jp.garlero.R;
import jp.garlero.ui.activity.MissionActivity;

import mission.Mission;

import java.util.ArrayList;

public class MissionListFragment extends Fragment {
    private ViewGroup rootView;
    private int missionType = 0;
    private boolean inflated = false;
    private boolean initialized = false;
    private MissionListAdapter missionAdapter;
    private View emptyView;
    /**
     * Starts as an empty list; if reading the argument throws, the catch below leaves this empty
     * list in place.
     */
    private ArrayList<Mission> missions = new ArrayList<>();
    /**
     * Passed to the reward loader only when missionType is 2.
     */
    private String startDate;
    private MissionListAdapter.MissionClickListener itemClickListener;
    /**
     * Created on first use and dropped on dismiss, so each claim reuses or rebuilds a single
     * dialog.
     */
    private ProgressDialog progressDialog;

    public MissionListFragment() {
        itemClickListener = mission -> onMissionClicked(mission);
    }

    /**
     * Received missions ignore taps, achieved ones are claimed, and the rest show the mission's
     * message, but only when it is non-empty.
     */
    private void onMissionClicked(Mission mission) {
        if (mission.received) {
            return;
        }
        if (mission.achieved) {
            claimMission(mission);
        } else {
            if (mission.message != null && !mission.message.isEmpty()) {
                new ErrorDialogBuilder(getActivity(),
                        null,
                        mission.message,
                        null).show();
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createDialog(getActivity(), null, false);
        }

        progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (!inflated || rootView == null) {
            inflated = true;
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_mission_list, container, false);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs the setup only once, so reattaching does not reread the arguments or add the
        // missions to the adapter a second time.
        if (!initialized) {
            initialized = true;

            ListView listView = (ListView)getView().findViewById(R.id.listView);

            emptyView = getView().findViewById(R.id.emptyView);

            missionType = getArguments().getInt("MissionType", 0);
            startDate = getArguments().getString("StartDate");

            try {
                missions = (ArrayList<Mission>) getArguments().getSerializable("MissionList");
            } catch (Exception ignore) {
            }

            missionAdapter = new MissionListAdapter(getContext(), 0, itemClickListener);
            missionAdapter.addAll(missions);
            listView.setAdapter(missionAdapter);

            // The empty view is only ever shown here, never hidden again, since missions are not
            // reloaded.
            if (missions.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public int getMissionTypeCode() {
        return missionType;
    }

    public void claimMission(Mission mission) {
        // A detached fragment has no activity to host the loader or the dialog, so it does
        // nothing.
        if (getActivity() == null) {
            return;
        }

        // request to claim
        showProgressDialog();

        // restartLoader replaces any loader already under id 75, so a new claim discards the
        // previous request's loader.
        LoaderManager.getInstance(getActivity()).restartLoader(
                75,
                null,
                new LoaderManager.LoaderCallbacks<ReceiveRewardLoader.RewardResult>() {
                    @Override
                    public Loader<ReceiveRewardLoader.RewardResult> onCreateLoader(int id, Bundle args) {
                        return missionType == 2
                                ? new ReceiveRewardLoader(getActivity(), mission.id, missionType, startDate)
                                : new ReceiveRewardLoader(getActivity(), mission.id, missionType);
                    }

                    @Override
                    public void onLoadFinished(Loader<ReceiveRewardLoader.RewardResult> loader, ReceiveRewardLoader.RewardResult result) {
                        // The loader is destroyed as soon as it delivers, so the same result is
                        // not handed to this callback again.
                        LoaderManager.getInstance(getActivity()).destroyLoader(loader.getId());
                        
                        dismissProgressDialog();
                        
                        // A result of false with code 409 still counts as success. For example,
                        // success true, result false, code 409 shows the reward dialog and marks
                        // the mission received, while code 500 shows the network error.
                        if (!result.success || (!result.result && result.resultCode != 409)) {
                            // show error dialog
                            ErrorDialogBuilder.createNetworkErrorDialog(getActivity(), null).show();
                            return;
                        }

                        new ErrorDialogBuilder(getActivity(),
                                getString(R.string.mission_achieve_dialog_title),
                                getString(R.string.mission_achieve_dialog_body, mission.point),
                                null).show();
                        
                        mission.received = true;
                        if (result.nextMission != null) {
                            // The next mission goes directly below the claimed one; if the adapter
                            // no longer holds the mission, getPosition gives -1 and the insert
                            // lands at index 0.
                            final int index = missionAdapter.getPosition(mission) + 1;
                            missionAdapter.insert(result.nextMission, index);
                        }

                        // broadcast the new star count
                        Context context = getContext();
                        // The point count is saved and broadcast only while the fragment still has
                        // a context.
                        if (context != null) {
                            UserProfile profile = UserSession.getCurrentUser();
                            profile.pointNum = result.pointNum;
                            UserSession.saveCurrentUser(profile);
                            Intent intent = new Intent("star_update");
                            intent.putExtra("star_num", result.pointNum);
                            context.sendBroadcast(intent);
                        }

                        // notify update data
                        missionAdapter.notifyDataSetChanged();

                        FragmentActivity activity = getActivity();
                        // Only a hosting MissionActivity gets the badge refresh, receiving the
                        // type and this fragment's missions list.
                        if (activity instanceof MissionActivity) {
                            ((MissionActivity)activity).setBadgeVisibility(missionType, missions);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<ReceiveRewardLoader.RewardResult> loader) {
                    }
                });
    }
}
