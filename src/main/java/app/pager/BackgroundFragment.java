/*
 * Inflates a layout with four views and gives two of them white and two of them black backgrounds
 * from OvalDrawablesAlt.createCircleDrawable. The painting is gated by checkReady from
 * DebugFragment, so without a live activity, or when the fragment isn't added, the views keep the
 * backgrounds from the layout.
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

public class BackgroundFragment extends DebugFragment {
    View whiteTileOne;
    View whiteTileTwo;
    View blackTileOne;
    View blackTileTwo;

    /**
     * Must run only after all four fields are assigned, since it dereferences each one.
     */
    private void applyBackgrounds() {
        //if false, all operations are discarded.
        if (!checkReady()) {
            return;
        }
        whiteTileOne.setBackground(OvalDrawablesAlt.createCircleDrawable(Color.WHITE));
        whiteTileTwo.setBackground(OvalDrawablesAlt.createCircleDrawable(Color.WHITE));
        blackTileOne.setBackground(OvalDrawablesAlt.createCircleDrawable(Color.BLACK));
        blackTileTwo.setBackground(OvalDrawablesAlt.createCircleDrawable(Color.BLACK));
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.aaa_garlero_service_011, container, false);

        whiteTileOne = v.findViewById(R.id.aaa_garlero_service_011_2);
        whiteTileTwo = v.findViewById(R.id.aaa_garlero_service_011_1);
        blackTileOne = v.findViewById(R.id.aaa_garlero_service_011_3);
        blackTileTwo = v.findViewById(R.id.aaa_garlero_service_011_4);
        // Called before the view is returned, so the backgrounds are already set when the view is
        // attached.
        applyBackgrounds();
        return v;
    }
}
