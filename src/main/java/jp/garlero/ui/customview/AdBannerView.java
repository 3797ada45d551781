/*
 * Inflates the banner ad layout into this LinearLayout. When CustomApplication.isSupported()
 * returns false, it makes the first of the layout's ad views visible; otherwise every child keeps
 * the visibility set in the layout.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public class AdBannerView extends LinearLayout {

    /**
     * This is the constructor used when the view is inflated from XML; it delegates with a
     * defStyleAttr of 0.
     */
    public AdBannerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdBannerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 広告のViewを取得
        View root = inflate(context, R.layout.view_ad_banner, this);
        // 広告の表示
        if (!CustomApplication.isSupported()) {
            final View nendAd = root.findViewById(R.id.ad_nend_banner);
            root.findViewById(R.id.ad_app_lovin_max_banner);
            nendAd.setVisibility(VISIBLE);
        }
    }

}
