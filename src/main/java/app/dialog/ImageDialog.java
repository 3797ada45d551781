/*
 * Builds a dialog with no title bar from a custom layout: a title, a top image, a scrollable body
 * and up to two buttons, spanning the window width over a transparent background. Each button
 * calls the matching Callback method when a listener exists and then dismisses the dialog. A
 * second constructor takes styled body text: it runs the first one with an empty body and then
 * replaces the body view's text.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * Custom dialog with icon or image, for 2 choice(Positive/Negative)
 */
public final class ImageDialog extends Dialog {

    private final Callback listener;
    private Button negativeButton;
    private TextView titleView;
    private ImageView iconView;
    private Button positiveButton;
    private TextView bodyView;

    public ImageDialog(final Context context,
                       final String title,
                       final Drawable titleDrawable,
                       final String body,
                       final String buttonPositiveText,
                       final String buttonNegativeText,
                       final Callback listener) {
        super(context);

        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_double_btn_image);

        // Applied after setContentView so the dialog fills the screen width and grows only as tall
        // as its content.
        final Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        final Window window2 = getWindow();
        if (window2 != null) {
            // A transparent window background leaves only the layout's own drawing visible.
            window2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        final View rootView = findViewById(R.id.rootView);
        titleView = (TextView) findViewById(R.id.titleTv);
        iconView = (ImageView) findViewById(R.id.topIv);
        bodyView = (TextView) findViewById(R.id.bodyTv);
        final View btnContainer = findViewById(R.id.btnContainer);
        positiveButton = (Button) findViewById(R.id.positiveButton);
        negativeButton = (Button) findViewById(R.id.negativeButton);
        // Each view is null-checked, so a layout without one of them still builds; the scroll view
        // further down is not checked and must exist.
        if (titleView != null) {
            titleView.setText(title);
        }

        if (iconView != null) {
            // A null drawable falls back to a default icon loaded through the application context.
            final Drawable drawable = titleDrawable == null ? ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.common_default_icon) : titleDrawable;
            iconView.setImageDrawable(drawable);
        }

        if (bodyView != null) {
            bodyView.setText(body);
        }

        if (positiveButton != null) {
            positiveButton.setText(buttonPositiveText);
        }

        if (negativeButton != null) {
            negativeButton.setText(buttonNegativeText);
        }

        final boolean shouldHideNegativeButton;
        // A null or empty negative label hides the negative button, giving a one-button dialog;
        // the positive button is never hidden here.
        if (buttonNegativeText != null && buttonNegativeText.length() != 0) {
            shouldHideNegativeButton = false;
        } else {
            shouldHideNegativeButton = true;
        }

        if (shouldHideNegativeButton && negativeButton != null) {
            negativeButton.setVisibility(android.view.View.GONE);
        }

        if (positiveButton != null) {
            positiveButton.setOnClickListener(
                    new android.view.View.OnClickListener() {
                        @Override
                        public final void onClick(android.view.View view) {
                            final Callback listener = ImageDialog.this.getListener();
                            if (listener != null) {
                                listener.onPositive();
                            }

                            // Dismisses after the callback, including when no listener was given.
                            ImageDialog.this.dismiss();
                        }
                    }
            );
        }

        if (negativeButton != null) {
            negativeButton.setOnClickListener(
                    new android.view.View.OnClickListener() {
                        @Override
                        public final void onClick(android.view.View view) {
                            final Callback listener = ImageDialog.this.getListener();
                            if (listener != null) {
                                listener.onNegative();
                            }

                            ImageDialog.this.dismiss();
                        }
                    }
            );
        }

        final View tempView = findViewById(R.id.scrollView);
        final ScrollView scrollView = (ScrollView) tempView;
        // Turning smooth scrolling off makes the jump to the top immediate, so the body opens at
        // its start; it is turned back on afterwards for user scrolling.
        scrollView.setSmoothScrollingEnabled(false);
        scrollView.fullScroll(View.FOCUS_UP);
        scrollView.setSmoothScrollingEnabled(true);
    }

    public ImageDialog(
            final Context context,
            final String title,
            final Drawable titleDrawable,
            final Spanned body,
            final String buttonPositiveText,
            final String buttonNegativeText,
            final Callback listener) {
        // The empty string is only a placeholder; the Spanned body set just below keeps its
        // styling.
        this(context, title, titleDrawable, "", buttonPositiveText, buttonNegativeText, listener);
        TextView tv = getBodyView();
        if (tv != null) {
            tv.setText(body);
        }
    }

    public final TextView getBodyView() {
        return bodyView;
    }

    public final Callback getListener() {
        return listener;
    }

    public interface Callback {

        void onPositive();

        void onNegative();
    }
}
