/*
 * Inflates a layout of four tiles, finds each tile view, and gives the two upper tiles white
 * circle backgrounds and the two lower tiles black ones. All of this happens inside onCreateView,
 * before the view is returned.
 */
package app.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.garlero.R;

public class ColorTileFragment extends LoggingFragment2 {
    View topLeftTile;
    View topRightTile;
    View bottomLeftTile;
    View bottomRightTile;

    private void applyTileColors() {
        // When checkReady reports false, the method returns early and the tiles keep whatever
        // background the layout gave them.
        if (!checkReady()) return;

        // The colors are ARGB ints with full alpha: 0xffffffff is opaque white and 0xff000000 is
        // opaque black.
        topLeftTile.setBackground(CircleDrawableFactory.createCircle(0xffffffff));
        topRightTile.setBackground(CircleDrawableFactory.createCircle(0xffffffff));
        bottomLeftTile.setBackground(CircleDrawableFactory.createCircle(0xff000000));
        bottomRightTile.setBackground(CircleDrawableFactory.createCircle(0xff000000));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        View frame = layoutInflater.inflate(R.layout.aaa_garlero_service_041, container, false);

        // The id suffixes do not follow screen order: top-left is the layout's _2 view and
        // top-right is its _1 view.
        topLeftTile = frame.findViewById(R.id.aaa_garlero_service_041_2);
        topRightTile = frame.findViewById(R.id.aaa_garlero_service_041_1);
        bottomLeftTile = frame.findViewById(R.id.aaa_garlero_service_041_3);
        bottomRightTile = frame.findViewById(R.id.aaa_garlero_service_041_4);

        applyTileColors();
        return frame;
    }
}
