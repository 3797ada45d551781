/*
 * Holds one service row's views: keeps the row view, looks up an icon ImageView and a label
 * TextView by id once in the constructor, and exposes setters for the icon drawable, label text
 * and colour.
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

public class ServiceViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shadows RecyclerView.ViewHolder's final itemView field; both point to the view given to the
     * constructor.
     */
    private View itemView;
    private ImageView icon;
    private TextView label;

    public ServiceViewHolder(@NonNull View itemView) {

        super(itemView);

        this.itemView = itemView;
        // Looked up once per holder, so binds write to cached views without searching again.
        this.icon = itemView.findViewById(R.id.aaa_garlero_service_087_1);
        this.label = itemView.findViewById(R.id.aaa_garlero_service_087_2);

    }

    public View getItemView() {

        return itemView;

    }

    public void setIcon(Drawable icon) {

        this.icon.setImageDrawable(icon);

    }

    public void setLabelColor(@ColorInt int color) {

        this.label.setTextColor(color);

    }

    public void setLabel(String label) {

        this.label.setText(label);

    }

}
