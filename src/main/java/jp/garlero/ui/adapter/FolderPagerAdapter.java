/*
 * Backs the mail folder tabs with one page per MailFolder constant, the tab position being equal
 * to the constant's id. Each position maps to a folder id that serves as the page's item id, as
 * the cache key for MailListFragment instances and as the value given to each fragment; getItem
 * and instantiateItem both fill that cache. notifyDataSetChanged tells the listener afterwards,
 * and getItemPosition makes every page count as changed.
 */
package jp.garlero.ui.adapter;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.board.MailListFragment;

/**
 * メールフォルダのタブ用adapter
 */
public class FolderPagerAdapter extends FragmentPagerAdapter {
    /**
     * メールフォルダ
     */
    public enum MailFolder {
        /**
         * すべて
         */
        ALL(0, CustomApplication.appContext.getString(R.string.mail_folder_name_all), -100),

        /**
         * ウインク・メール・通話をしたことがあるユーザー
         */
        ALREADY_WINKED_OR_MAILED_CALLED(1, CustomApplication.appContext.getString(R.string.mail_folder_name_already_winked_or_mailed_or_called), -200),

        /**
         * お気に入り
         */
        FAVORITE(2, CustomApplication.appContext.getString(R.string.mail_folder_name_favorite), -300),
        ;

        /**
         * id is the tab position, title is the tab text, and folderId is the negative id handed to
         * fragments. Titles are read from string resources when the enum is first loaded, so
         * CustomApplication.appContext must already be set by then.
         */
        final int id;
        final String title;
        final int folderId;

        MailFolder(final int id, final String title, final int folderId) {
            this.id = id;
            this.title = title;
            this.folderId = folderId;
        }

        /**
         * Looks up a folder by its position id, with unknown ids giving ALL; this overloads the
         * name-based Enum.valueOf.
         */
        public static MailFolder valueOf(final int id) {
            for (MailFolder folder : values()) {
                if (folder.id == id) {
                    return folder;
                }
            }
            return ALL;
        }

        public int getFolderId() {
            return folderId;
        }
    }

    /**
     * MailListFragmentのキャッシュ
     */
    private HashMap<Integer, MailListFragment> mFragments = new HashMap<>();

    private OnDataChangedListener mOnDataChangedListener;


    public interface OnDataChangedListener {
        void onDataChanged();
    }


    public FolderPagerAdapter(FragmentManager fragmentManager, AppCompatActivity parent, OnDataChangedListener listener) {
        super(fragmentManager);

        mOnDataChangedListener = listener;
    }

    private void notifyListener() {
        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onDataChanged();
        }
    }

    /**
     * Keyed by folder id, not tab position, e.g. -300 for FAVORITE.
     */
    public MailListFragment getCachedFragment(int folderId) {
        return mFragments.get(folderId);
    }

    @Override
    public int getCount() {
        return MailFolder.values().length;
    }

    @Override
    public long getItemId(int position) {
        // Position 2 gives FAVORITE's -300; out-of-range positions give ALL's -100.
        int folderId = MailFolder.ALL.getFolderId();
        if (0 <= position && position < MailFolder.values().length) {
            folderId = MailFolder.valueOf(position).folderId;
        }

        return folderId;
    }

    @Override
    public Fragment getItem(int position) {

        int folderId = (int) getItemId(position);

        // A fragment is created and cached only on the first request for a folder; later calls
        // return the cached one.
        if (mFragments.get(folderId) == null) {
            // MailListFragmentのインスタンスを生成
            MailListFragment fragment = new MailListFragment();
            fragment.setFolderId(folderId);

            // MailListFragmentのインスタンスをキャッシュしておく
            mFragments.put(folderId, fragment);
        }

        return mFragments.get(folderId);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence ret = "";
        if (0 <= position && position < MailFolder.values().length) {
            // フォルダ名
            ret = MailFolder.valueOf(position).title;
        }

        return ret;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The base class may hand back a fragment the FragmentManager already holds instead of
        // calling getItem. If that fragment is not yet cached, it is given its folder id and
        // cached so getCachedFragment can find it.
        Object object = super.instantiateItem(container, position);
        if (object instanceof MailListFragment) {
            MailListFragment fragment = (MailListFragment) object;
            int folderId = (int) getItemId(position);

            if (!mFragments.containsKey(folderId)) {
                // キャッシュにない場合は、フォルダIDを設定してキャッシュしておく
                fragment.setFolderId(folderId);

                mFragments.put(folderId, fragment);
            }
        }

        return object;
    }

    /**
     * データ更新後、リスナーに通知する
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The listener is posted to a Handler on the current thread's looper, so it runs only
        // after the current call returns rather than inside it.
        new Handler().post(this::notifyListener);
    }

    /**
     * POSITION_NONE makes ViewPager treat every page as removed on notifyDataSetChanged and
     * instantiate it again.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // 常にfragmentを再生成する
        return POSITION_NONE;
    }
}
