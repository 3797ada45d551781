/*
 * Builds a no-title, full-width dialog showing a title, a top image, a scrollable body and one
 * positive button. The constructor fills each view it finds and wires the button to call
 * ConfirmListener.onPositiveClick and then dismiss. It finally resets the scroll view to its top.
 * The listener is optional; title, body and button text must be non-null or the Kotlin null checks
 * throw.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import jp.garlero.R;

public final class SingleButtonDialog extends Dialog {
    public final ConfirmListener getListener() {
        return this.listener;
    }

    private final ConfirmListener listener;
    private TextView titleView;
    private ImageView topImageView;
    private TextView bodyView;
    private Button positiveButton;

    public SingleButtonDialog(Context context, String title, Drawable topImage, String body,
                              String positiveBtnText, final ConfirmListener listener) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(positiveBtnText, "positiveBtnText");
        this.listener = listener;
        // 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView adds
        // content.
        this.requestWindowFeature(1);
        this.setContentView(R.layout.dialog_single_btn_with_top_image);
        Window window = this.getWindow();
        if (window != null) {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            window.setLayout(-1, -2);
        }

        this.findViewById(R.id.rootView);
        this.titleView = (TextView) this.findViewById(R.id.titleTv);
        this.topImageView = (ImageView) this.findViewById(R.id.topIv);
        this.bodyView = (TextView) this.findViewById(R.id.bodyTv);
        this.positiveButton = (Button) this.findViewById(R.id.positiveButton);
        // Each view is null-checked, so a layout lacking one of these ids just leaves that part
        // unset instead of failing; a null topImage shows no image.
        TextView titleView = this.titleView;
        if (titleView != null) {
            titleView.setText(title);
        }
        ImageView topImageView = this.topImageView;
        if (topImageView != null) {
            topImageView.setImageDrawable(topImage);
        }
        TextView bodyView = this.bodyView;
        if (bodyView != null) {
            bodyView.setText(body);
        }
        Button positiveButton = this.positiveButton;
        if (positiveButton != null) {
            positiveButton.setText(positiveBtnText);
        }
        Button clickableButton = this.positiveButton;
        if (clickableButton != null) {
            clickableButton.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // The listener is read through the getter at click time and may be null; the
                    // dialog dismisses either way, after the callback.
                    ConfirmListener confirmListener = SingleButtonDialog.this.getListener();
                    if (confirmListener != null) {
                        confirmListener.onPositiveClick();
                    }

                    SingleButtonDialog.this.dismiss();
                }
            }));
        }
        View rawScrollView = this.findViewById(R.id.scrollView);
        Intrinsics.checkNotNullExpressionValue(rawScrollView, "findViewById(R.id.scrollView)");
        ScrollView scrollView = (ScrollView) rawScrollView;
        // Smooth scrolling is turned off so fullScroll jumps to the top at once instead of
        // animating, then turned back on for the user's own scrolling.
        scrollView.setSmoothScrollingEnabled(false);
        scrollView.fullScroll(View.FOCUS_UP);
        scrollView.setSmoothScrollingEnabled(true);
    }

    public interface ConfirmListener {
        public void onPositiveClick();
    }
}
