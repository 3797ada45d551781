/*
 * Shows the signed-in user's profile icon, an optional point count and an overlay image in a
 * header, all filled from the cached user session. The constructor reads one styled boolean that
 * decides whether the point block is shown, inflates the layout, keeps the three views that later
 * updates touch, and ends with refreshData. refreshData runs again each time the view becomes
 * visible, so the header picks up changes to the cached user. setForeIv, setImageView and
 * setPointNum can also be called directly with a profile or a number.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.model.UserSession;

import app.model2.UserProfile;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.util.ProfileImageLoader;

import resources.RowViewStyleable;

public class HeaderOwnInfo extends LinearLayout
{
    private TextView    pointText;
    private ImageView   profileImage;
    private ImageView   foreImage;

    public HeaderOwnInfo(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public HeaderOwnInfo(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // Index 0 is the first attribute of the HEADER_OWN_INFO array and decides whether points
        // are shown; it defaults to false.
        final TypedArray a = context.obtainStyledAttributes(attrs, RowViewStyleable.HEADER_OWN_INFO, 0, 0);
        boolean showPoint = false;
        if (a != null)
        {
            try
            {
                showPoint = a.getBoolean(0, false);
            }
            finally
            {
                // Recycled in finally so the TypedArray goes back to the pool even if reading
                // throws.
                a.recycle();
            }
        }

        // xmlをinflate
        final View v = inflate(context, R.layout.view_header_own_info, this);

        // 各種ビュー取得
        pointText = (TextView)  v.findViewById(R.id.view_header_own_info_point);
        profileImage = (ImageView)  v.findViewById(R.id.view_header_own_info_image);
        foreImage = (ImageView)  v.findViewById(R.id.view_header_own_info_fore);

        final ProgressBar pointProgress = (ProgressBar) v.findViewById(R.id.view_header_own_info_point_progress);

        // ポイント用ビューを表示するか
        v.findViewById(R.id.view_header_own_info_point_container).setVisibility(showPoint ? VISIBLE : GONE);

        // ポイントを表示する場合は画像部に枠なしの選択背景を設定
        if (showPoint)
        {
            final TypedValue outValue = new TypedValue();
            // Resolves the theme's borderless ripple, so the image area gets touch feedback only
            // when the point block is shown.
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
            v.findViewById(R.id.view_header_own_info_image_container).setBackgroundResource(outValue.resourceId);
        }

        refreshData();
    }

    public void refreshData()
    {
        final UserProfile login = UserSession.getCachedUser();
        // With no cached user, the views keep whatever they showed before; nothing is cleared.
        if (login == null)
        {
            return;
        }

        // ポイント
        setPointNum(login.pointNum);

        // アイコン
        setImageView(login);
        setForeIv(login);
    }

    @Override
    protected void onVisibilityChanged(@NonNull final View changedView, final int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // Only a change to VISIBLE reloads; hiding the view leaves its contents alone.
        if (visibility == View.VISIBLE)
        {
            refreshData();
        }
    }

    public void setForeIv(UserProfile login){
        final SharedPreferences capital = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        // The overlay shows only when the user has a positive image id and the stored flag is
        // false. A missing flag counts as true, which keeps the overlay hidden. imageId is
        // null-checked first so the comparison never unboxes null. Example: imageId 12 with the
        // flag false shows it; imageId 0 hides it.
        if(login.imageId != null && login.imageId>0 && !capital.getBoolean("PREFERENCES_KEY_PROFILE_IS_APPROVAL", true)){
            foreImage.setVisibility(View.VISIBLE);
        }else{
            foreImage.setVisibility(View.GONE);
        }
    }


    public void setImageView(UserProfile login)
    {
        // 画像をセット（左上）
        if (!login.hasImage120Url())
        {
            profileImage.setImageResource(R.drawable.default_profile_icon);
        }
        else
        {
            new ProfileImageLoader(profileImage, login).load();
        }
    }

    public void setPointNum(int num)
    {
        pointText.setText(getContext().getString(R.string.common_star_num, num));
    }

}
