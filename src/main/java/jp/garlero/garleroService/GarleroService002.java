package jp.garlero.garleroService;

import android.content.Context;
import android.view.View;

/** The view BubbleRainAnimation animates (hosted by GarleroService006). */
public class GarleroService002 extends View {
    /**
     * There is only a context constructor and no attribute one, so this view is created in code,
     * not inflated from XML.
     */
    public GarleroService002(Context context) {
        super(context);
    }
}
