/*
 * Inflates the rectangle ad layout into this LinearLayout. When CustomApplication.isSupported()
 * returns false, it shows the first of its ad views; otherwise every child keeps the visibility
 * set in the layout XML.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public class AdRectangleView extends LinearLayout {

    /**
     * This is the two-argument constructor used by XML inflation, and it forwards with a
     * defStyleAttr of 0.
     */
    public AdRectangleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdRectangleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Viewを取得
        View root = inflate(context, R.layout.view_ad_rectangle, this);
        // 広告の表示
        if (!CustomApplication.isSupported()) {
            final View nendAd = root.findViewById(R.id.ad_nend_rectangle);
            root.findViewById(R.id.ad_app_lovin_max_rectangle);
            nendAd.setVisibility(VISIBLE);
        }
    }

}
