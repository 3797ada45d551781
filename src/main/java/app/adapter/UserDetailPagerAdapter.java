package app.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.board.UserDetailChildFragment;
import app.model2.UserData;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One child fragment per user page; each created fragment is weakly cached by position so
 * getFragment can reach a live page.
 */
public final class UserDetailPagerAdapter extends FragmentStateAdapter {
    @NonNull
    private final Map<Integer, WeakReference<UserDetailChildFragment>> fragments;
    @NonNull
    private final List<UserData> users;

    public UserDetailPagerAdapter(@NonNull final FragmentActivity activity, @NonNull final List<? extends UserData> users) {
        super(activity);
        // Unchecked cast: the adapter only reads from the list, so treating it as List<UserData>
        // is sound while no elements are added.
        this.users = (List<UserData>) users;
        this.fragments = new LinkedHashMap<>();
    }

    @Nullable
    public UserDetailChildFragment getFragment(final int position) {
        WeakReference<UserDetailChildFragment> ref = fragments.get(position);
        return ref == null ? null : ref.get();
    }

    @Override
    public @NonNull
    Fragment createFragment(final int position) {
        WeakReference<UserDetailChildFragment> ref = fragments.get(position);
        UserDetailChildFragment fragment;
        // Hands back a cached fragment if it is still reachable; if it has been collected, a new
        // one is created.
        if (ref != null && (fragment = ref.get()) != null) {
            return fragment;
        }
        // An out-of-range position yields a fragment for null data and is not cached.
        if (users.size() <= position || position < 0) {
            return UserDetailChildFragment.newInstance(null);
        }
        fragment = UserDetailChildFragment.newInstance(users.get(position));
        fragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
