/*
 * Wraps a BannerView and decides when it is shown. The constructor hides the view, sets its top
 * margin and routes banner taps to the in-app web view or a system VIEW intent. showBanners sizes
 * the pager from the screen width and aspect ratio, replaces the items and shows the banner only
 * when its conditions hold. Every visibility change reloads the view, invalidates an enclosing
 * list and notifies the listener. attachScrollListener coordinates touch handling between a
 * hosting list and the banner pager.
 */
package app.model;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.adapter.BannerPagerAdapter;
import app.model2.Banner;
import app.util2.ViewUtil;

import java.util.ArrayList;
import java.util.Objects;

import jp.garlero.R;
import jp.garlero.ui.activity.WebViewActivity;
import jp.garlero.ui.customview.BannerView;
import jp.garlero.util.app.CustomApplication;

/**
 * バナーの表示/非表示を制御するクラス
 */
public final class BannerViewController {

    private final BannerView banner;
    /**
     * Optional; when null, the visibility callback is skipped.
     */
    private final BannerVisibilityListener listener;

    public BannerViewController(@NonNull AppCompatActivity activity, BannerVisibilityListener listener) {
        this.listener = listener;
        // Created here and kept for the controller's life; getView always hands out this same
        // instance.
        this.banner = new BannerView(activity);
        // The banner starts hidden and stays hidden until showBanners decides it has content.
        updateBannerVisibility(false);

        // The top margin is read from resources once, at construction.
        banner.setRootViewTopMargin(CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.banner_root_top_margin_in_store));
        banner.setBannerListener(new BannerPagerAdapter.BannerClickListener() {
            @Override
            public void onBannerClick(Banner clickedBanner) {
                // http and https links open in the in-app web view. A "starbee-http..." link has
                // its prefix stripped and is sent to the system VIEW intent. Any other URL is
                // ignored.
                String tempUrl = clickedBanner.url;
                // The prefix checks are case-sensitive, so a URL starting with "HTTP:" falls
                // through to the else branch and is ignored.
                if ((tempUrl != null && tempUrl.startsWith("http:"))
                        || (tempUrl != null && tempUrl.startsWith("https:"))) {
                    Intent webViewIntent = new Intent(banner.getContext(), WebViewActivity.class);
                    // The banner's own url and title are passed; a null webTitle goes into the
                    // intent as null.
                    webViewIntent.putExtra("EXTRA_URL", clickedBanner.url);
                    webViewIntent.putExtra("EXTRA_TITLE", clickedBanner.webTitle);
                    banner.getContext().startActivity(webViewIntent);
                } else {
                    if(tempUrl != null && tempUrl.startsWith("starbee-" + "http")){
                        tempUrl = (tempUrl.replace("starbee-" + "http", "http"));
                        banner.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(tempUrl)));
                    }
                }
            }
        });
    }

    private void updateBannerVisibility(boolean isVisible) {

        // Visibility goes to the BannerView's own setter, not to the outer setVisibility that
        // BannerController uses.
        banner.setBannerVisibility(isVisible ? View.VISIBLE : View.GONE);
        // Reload and parent list invalidation follow every visibility change, so a list hosting
        // the banner remeasures its row.
        banner.reload();

        ViewUtil.invalidateParentListView(banner);

        if (listener != null) {
            // Called on every update, including the first hide in the constructor, so the listener
            // may hear false before any banners have loaded.
            listener.onVisibilityChanged(isVisible);
        }
    }

    public View getView() {
        return banner;
    }

    public void showBanners(@NonNull AppCompatActivity activity,
                            int aspectRatioVertical,
                            int aspectRatioHorizontal,
                            ArrayList<Banner> banners)
    {

        Point windowSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(windowSize);
        // Padding is applied on both sides, so the pager width is screen width minus twice the
        // padding. For example, 1080 - 2*16 = 1048 px before applying the aspect ratio.
        int xBannerPadding = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.banner_horizontal_padding) * 2;
        // The two ratio values are passed unchanged; BannerView derives the pager height from them
        // and this width.
        banner.updatePagerHeight(windowSize.x - xBannerPadding, aspectRatioVertical, aspectRatioHorizontal);

        // Old items are always cleared, so a null or empty list leaves the pager with no items.
        banner.clearItems();

        // Null for a null list, false for an empty one, so Objects.equals(..., true) treats both
        // as no banners.
        final Boolean isValidBanners = banners!= null? banners.isEmpty() != true : null;
        if (Objects.equals(isValidBanners, true)) {
            banner.addItems(banners);
        }

        // Banners are shown only in Japan, outside review mode, and with a non-empty list;
        // otherwise the items are added but stay hidden.
        final boolean show = CustomApplication.isInJapan()
                && !CustomApplication.isInReview()
                && Objects.equals(isValidBanners, true);

        updateBannerVisibility(show);

    }

    public void attachScrollListener(@Nullable ListView listView) {
        if (listView == null) {
            return;
        }
        // Disables banner touch interception while a finger is down on the list. Returning false
        // keeps normal list scrolling.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    banner.setInterceptDisabled(true);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    banner.setInterceptDisabled(false);
                }
                return false;
            }
        });
    }

    /**
     * Receives every visibility change, including repeats of the same value.
     */
    public interface BannerVisibilityListener {
        void onVisibilityChanged(boolean isVisible);
    }

}
