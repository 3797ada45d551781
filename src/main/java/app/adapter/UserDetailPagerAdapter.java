/*
 * Supplies one UserDetailFragment per user to a ViewPager2 and keeps weak references to created
 * fragments, keyed by position, so getFragment can reach a live page. createFragment reuses a
 * fragment still reachable at that position, otherwise builds one from the user there; positions
 * outside the list get a fragment built with null, which is not cached. The page count is the size
 * of the list passed in.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.board.UserDetailFragment;
import app.model2.UserProfile;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UserDetailPagerAdapter extends FragmentStateAdapter {
    /**
     * Weak values let fragments be collected once nothing else holds them; a cleared reference
     * reads the same as a missing entry.
     */
    @NonNull
    private final Map<Integer, WeakReference<UserDetailFragment>> fragments;
    @NonNull
    private final List<UserProfile> users;

    public UserDetailPagerAdapter(@NonNull final FragmentActivity activity, @NonNull final List<? extends UserProfile> users) {
        super(activity);
        // Unchecked cast: the adapter only reads from the list, so treating it as List<UserProfile>
        // is sound while no elements are added.
        this.users = (List<UserProfile>) users;
        this.fragments = new LinkedHashMap<>();
    }

    @Nullable
    public UserDetailFragment getFragment(final int position) {
        WeakReference<UserDetailFragment> ref = fragments.get(position);
        return ref == null ? null : ref.get();
    }

    @Override
    public @NonNull
    Fragment createFragment(final int position) {
        WeakReference<UserDetailFragment> ref = fragments.get(position);
        UserDetailFragment fragment;
        if (ref != null && (fragment = ref.get()) != null) {
            return fragment;
        }
        if (users.size() <= position || position < 0) {
            return UserDetailFragment.newInstance(null);
        }
        fragment = UserDetailFragment.newInstance(users.get(position));
        fragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
