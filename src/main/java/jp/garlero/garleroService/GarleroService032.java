package jp.garlero.garleroService;

import android.content.Context;
import android.view.View;

/** The view RainAnimation animates (hosted by GarleroService036). */
public class GarleroService032 extends View {
    /**
     * There is only a context constructor and no attribute one, so this view is created in code,
     * not inflated from XML.
     */
    public GarleroService032(Context context) {
        super(context);
    }
}
