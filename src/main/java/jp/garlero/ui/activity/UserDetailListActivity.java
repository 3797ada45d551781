package jp.garlero.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import app.adapter.UserDetailPagerAdapter;
import app.base.BaseActivity;
import app.board.UserDetailFragment;
import app.database.MessageRepository;
import app.model3.CallPhoneType;
import app.model2.UserProfile;

import jp.garlero.R;

import screen.ScreenType;

/**
 * Profiles of a list of users (search results, call-ready users) as pages swiped sideways,
 * opened at the tapped user. The page in view is the host's user: only its page loads its board
 * history and leaves a footprint, and UserActivity's footer (mail, calls) and menu act on it.
 */
public class UserDetailListActivity extends BaseActivity implements UserDetailFragment.UserProvider {

    private ArrayList<UserProfile> users;
    private UserProfile user;
    private ViewPager2 viewPager;
    private UserDetailPagerAdapter pagerAdapter;
    private UserActivity.Footer footer;

    /** Null when the tapped user is not in the list. */
    public static Intent createIntent(Context context, List<? extends UserProfile> users, UserProfile user) {
        // indexOf uses equals, so the tapped user must compare equal to its entry in the list.
        int position = users.indexOf(user);
        if (position < 0) {
            return null;
        }
        Intent intent = new Intent(context, UserDetailListActivity.class);
        // Copied into an ArrayList so the extra is Serializable whatever list type was passed.
        intent.putExtra("users", new ArrayList<UserProfile>(users));
        intent.putExtra("position", position);
        return intent;
    }

    @Override
    protected int getTargetType() {
        return ScreenType.USER.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports redirected, setup stops here, so footer and pager are never
        // created.
        if (redirected) return;

        setContentView(R.layout.activity_user_detail_list);

        users = (ArrayList<UserProfile>) getIntent().getSerializableExtra("users");
        int position = getIntent().getIntExtra("position", 0);
        // position comes from createIntent, so it lies within the list. A missing extra gives the
        // first user.
        user = users.get(position);
        footer = new UserActivity.Footer(this, new MessageRepository(this));
        footer.setUser(user);

        viewPager = findViewById(R.id.userDetailPager);
        pagerAdapter = new UserDetailPagerAdapter(this, users);
        viewPager.setAdapter(pagerAdapter);
        // false jumps straight to the tapped page without animating through the others.
        viewPager.setCurrentItem(position, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // user changes before the footer, so getShownUser and the footer agree on the new
                // page.
                user = users.get(position);
                footer.setUser(user);
                footer.refresh();
                // The page now in view starts the loads it skipped while it was not the host's user.
                UserDetailFragment fragment = pagerAdapter.getFragment(position);
                if (fragment != null) {
                    fragment.refreshContent();
                }
            }
        });
    }

    /** The user of the page in view. */
    @Override
    public UserProfile getShownUser() {
        return user;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (redirected) return;
        // The footer is refreshed on every return to this screen, not only when the page changes.
        footer.refresh();
    }

    public void onClickBackBtn(View view) {
        finish();
    }

    public void onClickMenuBtn(View view) {
        footer.showMenu();
    }

    public void onClickMailBtn(View view) {
        footer.openMailDetail();
    }

    public void onClickCallPhoneBtn(View view) {
        footer.onCallButtonClicked(CallPhoneType.CALL_PHONE_TYPE_VOICE);
    }

    public void onClickVideoCallBtn(View view) {
        footer.onCallButtonClicked(CallPhoneType.CALL_PHONE_TYPE_VIDEO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is forwarded to the footer's permission helper as well as the base class.
        footer.permissionHelper.onPermissionsResult(requestCode, permissions, grantResults);
    }
}
