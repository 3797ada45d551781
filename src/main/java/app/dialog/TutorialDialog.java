/*
 * A titled dialog with an optional top image, an optional subtitle, body text and up to two
 * buttons, plus a progress bar and a checkbox that start hidden. Both constructors fill the views
 * from their arguments. Each button first calls the DialogListener, if there is one, and then
 * dismisses. The nested Factory, reached through the Companion instance, builds a dialog the same
 * way and then shows and fills the progress area. SpannableString bodies are applied after the
 * plain-text setup and replace the empty body that setup sets.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.garlero.R;

public final class TutorialDialog extends Dialog {

    /**
     * The constructor hides the progress views, and only Factory makes them visible.
     */
    private View progressContainer;
    private ProgressBar progressBar;
    private TextView progressText;
    private CheckBox checkBox;
    private TextView titleText;
    private ImageView topImage;
    private TextView subTitleText;
    private TextView bodyText;
    private Button positiveButton, negativeButton;

    /**
     * May be null; both button handlers check it before calling it.
     */
    private final DialogListener listener;

    public interface DialogListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    /** Help-dialog events: the "do not show again" box was checked, the dialog was closed. */
    public interface Listener {
        void onNoDisplayChecked();

        void onClosed();
    }

    public TutorialDialog(
            Context context,
            String title,
            Drawable topImageDrawable,
            String subTitle,
            SpannableString body,
            String positiveBtn,
            String negativeBtn,
            DialogListener listener
    ) {
        // Delegates with an empty body and then sets the spannable one, so its spans survive
        // instead of being lost through the String parameter.
        this(context, title, topImageDrawable, subTitle, "", positiveBtn, negativeBtn, listener);
        if (bodyText != null) bodyText.setText(body);
    }

    public TutorialDialog(
            Context context,
            String title,
            Drawable topImageDrawable,
            String subTitle,
            String body,
            String positiveBtn,
            String negativeBtn,
            DialogListener listener
    ) {
        super(context);
        this.listener = listener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_double_btn_with_top_image);

        Window window = getWindow();
        // The dialog spans the full width and only its height follows the content.
        if (window != null) window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.rootView);

        titleText = findViewById(R.id.titleTv);
        topImage = findViewById(R.id.topIv);
        subTitleText = findViewById(R.id.subTitleTv);
        bodyText = findViewById(R.id.bodyTv);

        findViewById(R.id.btnContainer);
        positiveButton = findViewById(R.id.positiveButton);
        negativeButton = findViewById(R.id.negativeButton);

        progressContainer = findViewById(R.id.progressContainer);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        if (progressContainer != null) progressContainer.setVisibility(View.GONE);
        checkBox = findViewById(R.id.checkBox);
        // The checkbox is hidden here, and nothing in this class shows it again.
        if (checkBox != null) checkBox.setVisibility(View.GONE);

        if (titleText != null) titleText.setText(title);
        if (topImage != null) topImage.setImageDrawable(topImageDrawable);
        if (subTitleText != null) subTitleText.setText(subTitle);
        if (bodyText != null) bodyText.setText(body);
        if (positiveButton != null) positiveButton.setText(positiveBtn);
        if (negativeButton != null) negativeButton.setText(negativeBtn);

        // TextUtils.isEmpty treats null and "" alike, so passing either one hides the negative
        // button and leaves only the positive button.
        if (TextUtils.isEmpty(negativeBtn)) {
            if (negativeButton != null) negativeButton.setVisibility(View.GONE);
        }

        // Only a null subtitle hides the subtitle view; an empty string leaves it visible with no
        // text.
        if (subTitleText != null) subTitleText.setVisibility(subTitle == null ? View.GONE : View.VISIBLE);

        // The listener is notified before dismiss, and the dialog closes after either button
        // whatever the listener does.
        if (positiveButton != null) positiveButton.setOnClickListener(view -> {
            if (this.listener != null) this.listener.onPositiveClick();
            dismiss();
        });
        if (negativeButton != null) negativeButton.setOnClickListener(view -> {
            if (this.listener != null) this.listener.onNegativeClick();
            dismiss();
        });

        View scrollContainer = findViewById(R.id.scrollView);
        ScrollView scrollView = (ScrollView) scrollContainer;
        // Turning smooth scrolling off for the jump makes fullScroll go straight to the top
        // without animation; it is turned back on for the user's own scrolling.
        scrollView.setSmoothScrollingEnabled(false);
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        scrollView.setSmoothScrollingEnabled(true);
    }

    /**
     * Factory uses this getter to replace the body after the dialog is built.
     */
    public TextView getBodyText() {
        return bodyText;
    }

    public DialogListener getListener() {
        return listener;
    }

    public Button getNegativeButton() {
        return negativeButton;
    }

    /**
     * Builds TutorialDialogs with the progress area shown, reading the dialog's private progress
     * views directly, which a nested class may do.
     */
    public static final class Factory {
        /**
         * Works like createWithProgress but takes a spannable body, which is applied after
         * creation in place of the empty string passed on.
         */
        public TutorialDialog createWithBody(
                Context context,
                String title,
                Drawable topImageDrawable,
                String subTitle,
                SpannableString body,
                String positiveBtnText,
                String negativeBtnText,
                DialogListener dialogListener,
                int progressMax,
                int progressVal
        ) {
            TutorialDialog dialog = createWithProgress(
                    context,
                    title,
                    topImageDrawable,
                    subTitle,
                    "",
                    positiveBtnText,
                    negativeBtnText,
                    dialogListener,
                    progressMax,
                    progressVal
            );

            TextView bodyText = dialog.getBodyText();
            if (bodyText != null) bodyText.setText(body);

            return dialog;
        }

        public TutorialDialog createWithProgress(
                Context context,
                String title,
                Drawable topImageDrawable,
                String subTitle,
                String body,
                String positiveBtnText,
                String negativeBtnText,
                DialogListener dialogListener,
                int progressMax,
                int progressVal
        ) {
            TutorialDialog dialog = new TutorialDialog(
                    context,
                    title,
                    topImageDrawable,
                    subTitle,
                    body,
                    positiveBtnText,
                    negativeBtnText,
                    dialogListener
            );

            View progressContainer = dialog.progressContainer;
            if (progressContainer != null) progressContainer.setVisibility(View.VISIBLE);
            ProgressBar progressBar = dialog.progressBar;
            // Max is set before progress because ProgressBar clamps progress to the current max.
            // For example, max 5 and value 3 give a bar at three fifths and a label built from 3
            // and 5.
            if (progressBar != null) progressBar.setMax(progressMax);
            if (progressBar != null) progressBar.setProgress(progressVal);
            TextView progressText = dialog.progressText;
            if (progressText != null)
                progressText.setText(context.getString(R.string.my_page_change_progress, progressVal, progressMax));

            if (TextUtils.isEmpty(negativeBtnText)) {
                Button negativeButton = dialog.getNegativeButton();
                if (negativeButton != null) negativeButton.setVisibility(View.GONE);
            }

            return dialog;
        }

        private Factory() {
        }
    }

    /**
     * Shared Factory instance; the private constructor makes it the only one.
     */
    public static final Factory Companion = new Factory();
}
