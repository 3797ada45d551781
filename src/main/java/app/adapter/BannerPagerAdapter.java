/*
 * Builds the pages of a ViewPager from a list of Banner objects. Each page is inflated and filled
 * with the banner's title, message, text color and a background taken from its bitmap, its image
 * URL or its color, and a tap on the page goes to an optional BannerClickListener. The page view
 * itself is the key object, which destroyItem and isViewFromObject both rely on. Because
 * getItemPosition returns POSITION_NONE, every notifyDataSetChanged (including the one in
 * setItemWidth) makes the pager drop and rebuild each live page.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import jp.garlero.R;

import app.model2.Banner;

public class BannerPagerAdapter extends PagerAdapter {

    /**
     * getCount and instantiateItem read this list directly, so changes made to it by the caller
     * need notifyDataSetChanged before the pager sees them.
     */
    private ArrayList<Banner> banners;
    private Context context;
    private BannerClickListener listener;
    /**
     * Applied as the width of each page's container view; -1 equals
     * ViewGroup.LayoutParams.MATCH_PARENT, so until setItemWidth is called that view fills its
     * parent.
     */
    private int itemWidth = -1;

    public BannerPagerAdapter(ArrayList<Banner> banners, Context context) {
        this.banners = banners;
        this.context = context;
    }

    public void setListener(BannerClickListener listener) {
        this.listener = listener;
    }

    public void setItemWidth(int width) {
        this.itemWidth = width;
        // Pages already on screen keep their old width unless rebuilt, and the POSITION_NONE
        // answer in getItemPosition is what makes this call rebuild them.
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view returned by instantiateItem, so removing it undoes the addView
        // made there.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every position is reported as changed, so a data change costs a full rebuild of all live
        // pages rather than a reuse of them.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Banner banner = banners.get(position);
        View view = View.inflate(context, R.layout.view_banner_content, null);
        // The listener field is read at tap time, so a listener set after pages exist still
        // receives taps; each page keeps its own banner.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBannerClick(banner);
                }
            }
        });

        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView subTitleText = (TextView) view.findViewById(R.id.sub_title_text);
        ImageView backgroundImage = (ImageView) view.findViewById(R.id.background_image);
        ImageView backgroundColor = (ImageView) view.findViewById(R.id.background_color);

        // A null title or message hides its TextView with GONE so the space collapses; an empty
        // string still leaves the view visible.
        if (banner.title != null) {
            titleText.setText(banner.title);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }

        if (banner.message != null) {
            subTitleText.setText(banner.message);
            subTitleText.setVisibility(View.VISIBLE);
        }else {
            subTitleText.setVisibility(View.GONE);
        }

        // Color.parseColor accepts forms such as "#FF0000" (both texts turn red) and throws
        // IllegalArgumentException for a string it cannot parse, which is not caught here.
        if (banner.textColor != null) {
            titleText.setTextColor(Color.parseColor(banner.textColor));
            subTitleText.setTextColor(Color.parseColor(banner.textColor));
        }

        // Background Color
        if (banner.image == null && banner.backgroundColor != null) {
            backgroundColor.setImageDrawable(new ColorDrawable(Color.parseColor(banner.backgroundColor)));
        }

        // Background Image
        if (banner.image != null) {
            backgroundImage.setImageBitmap(banner.image);
        }

        // A null or empty URL skips the load; otherwise Glide shows a gray placeholder and then
        // the loaded image in the same ImageView, replacing any bitmap set just above.
        if (banner.imageUrl != null && !banner.imageUrl.isEmpty()) {
            Glide.with(this.context)
                            .load(banner.imageUrl)
                            .placeholder(new ColorDrawable(ContextCompat.getColor(this.context, R.color.gray)))
                            .into(backgroundImage);
        }

        ViewGroup.LayoutParams params = view.findViewById(R.id.container).getLayoutParams();
        // If the container has no layout params, its width is left as inflated.
        if (params != null) {
            params.width = itemWidth;
        }

        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return (view == object);
    }

    public interface BannerClickListener {
        void onBannerClick(Banner banner);
    }
}
