/*
 * Inflates a layout holding four views and gives each a filled oval background: white for the two
 * top views, black for the two bottom ones. Colouring runs once from onCreateView and is skipped
 * when checkAttached() returns false.
 */
package app.pager;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.garlero.R;

public class ColorSquaresFragment extends LoggingFragment {

    /**
     * Set in onCreateView; the id suffixes do not follow field order, topLeft takes _2 and
     * topRight takes _1.
     */
    View topLeft;
    View topRight;
    View bottomLeft;
    View bottomRight;

    private void applyColors() {

        if (!checkAttached()) {
            return;
        }

        // Each view gets its own new drawable, so no background state is shared between them.
        topLeft.setBackground(OvalDrawables.createCircleDrawable(Color.WHITE));
        topRight.setBackground(OvalDrawables.createCircleDrawable(Color.WHITE));
        bottomLeft.setBackground(OvalDrawables.createCircleDrawable(Color.BLACK));
        bottomRight.setBackground(OvalDrawables.createCircleDrawable(Color.BLACK));

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View group = inflater.inflate(R.layout.aaa_garlero_service_071, container, false);

        topLeft = group.findViewById(R.id.aaa_garlero_service_071_2);
        topRight = group.findViewById(R.id.aaa_garlero_service_071_1);
        bottomLeft = group.findViewById(R.id.aaa_garlero_service_071_3);
        bottomRight = group.findViewById(R.id.aaa_garlero_service_071_4);

        // Must follow all four lookups, since applyColors dereferences every field.
        applyColors();

        return group;

    }

}
