/*
 * Holds one row's views: the root, plus an icon and a title looked up once at construction, so
 * binding only pushes an image, text and a text colour through the setters.
 */
package app.pager;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.garlero.R;

public class ColorViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private ImageView iconView;
    private TextView titleView;
    /**
     * Both lookups expect the row layout to contain these ids; if one is missing its field stays
     * null and its setter throws a NullPointerException.
     */
    public ColorViewHolder(@NonNull View itemView) {
        super(itemView);
        this.rootView = itemView;
        iconView = itemView.findViewById(R.id.aaa_garlero_service_057_1);
        titleView = itemView.findViewById(R.id.aaa_garlero_service_057_2);
    }
    /**
     * Returns itemView itself; the adapter puts the click listener on it so that the whole row is
     * tappable.
     */
    public View getRootView() {
        return this.rootView;
    }

    public void setIcon(Drawable icon) {
        this.iconView.setImageDrawable(icon);
    }
    public void setTitleColor(@ColorInt int color) {
        this.titleView.setTextColor(color);
    }
    public void setTitle(String title) {
        this.titleView.setText(title);
    }

}
