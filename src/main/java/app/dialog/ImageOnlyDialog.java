/*
 * Shows one drawable in a dialog with no title and a transparent background, stretched to fill the
 * screen. A tap anywhere on the root view closes it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import jp.garlero.R;

public final class ImageOnlyDialog extends Dialog {

    public ImageOnlyDialog(Context context, Drawable drawable) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_only);

        Window window = getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window = getWindow();
        // -1 is MATCH_PARENT for both width and height, so the transparent window covers the whole
        // screen and taps outside the image still reach the root view.
        if (window != null) window.setLayout(-1, -1);

        ImageView imageView = findViewById(R.id.imageView);
        imageView.setImageDrawable(drawable);

        View rootView = findViewById(R.id.rootView);
        rootView.setOnClickListener(view -> dismiss());
    }
}
