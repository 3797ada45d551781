/*
 * Screen for editing the user's greeting-mail text, plus a shared factory for the dialogs that
 * lead into it. onCreate loads the current GreetingMailStatus from
 * GreetingMailStatus.GreetingFactory into the EditText and records it as originalText, and a
 * TextWatcher keeps currentText and a remaining-character counter in step with typing. Back asks
 * for confirmation only when currentText differs from originalText. Save sends changed, non-empty
 * text through SetTemplateGreetingLoader, stores the result as the new current status and closes
 * after a result dialog. The factory's dialogs use BeforeOpenDialogListener and
 * InReviewErrorDialogListener, and each of those listeners starts this activity from one of its
 * buttons.
 */
package jp.garlero.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.BaseActivity;
import app.dialog.ErrorDialogBuilder;
import app.dialog.ImageDialog;
import app.dialog.OkCancelDialogBuilder;
import app.model.gender.Gender;
import app.model2.GreetingMailStatus;
import app.model2.UserProfile;
import app.loader.SetTemplateGreetingLoader;
import screen.ScreenType;
import app.model.UserSession;
import app.util.AppConfig;
import app.util.ProgressDialogs;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import java.util.HashMap;

/**
 * 挨拶メールの定型文を編集・保存する画面。
 */
public final class GreetingMailActivity extends BaseActivity {

    /**
     * Raw map from view id to the view found for it. It is created lazily on the first
     * findCachedView call.
     */
    private HashMap viewCache;

    /**
     * Looks each id up with findViewById once and returns the stored view afterwards. A lookup
     * that returns null is stored as null too, so the next call for that id misses the cache and
     * searches again.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View resultView = (View) viewCache.get(Integer.valueOf(id));
        if (resultView == null) {
            resultView = this.findViewById(id);
            viewCache.put(id, resultView);
        }
        return resultView;
    }

    /**
     * Single dialog factory used by other screens. Its constructor is private, so only this class
     * can create one.
     */
    public static final GreetingMailDialogFactory FACTORY = new GreetingMailDialogFactory();

    /**
     * Text the screen opened with, or empty when there was no saved mail. Both back and save
     * compare edits against it.
     */
    private String originalText = "";

    /**
     * Latest editor contents, kept up to date by the TextWatcher and never null.
     */
    private String currentText = "";

    /**
     * Greeting status loaded in onCreate and replaced after a successful save.
     */
    private GreetingMailStatus mail;

    @Override
    protected int getTargetType() {
        return ScreenType.GREETING_MAIL.getValue();
    }

    @Override
    public void onBackPressed() {
        // Unchanged text closes at once. For example, opening with "Hi" and then typing and
        // deleting back to "Hi" also counts as unchanged, because only string equality is checked.
        if (currentText.equals(originalText)) {
            super.onBackPressed();
        } else {
            DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(@androidx.annotation.Nullable DialogInterface dialog, int which) {
                    GreetingMailActivity.this.finish();
                }
            };
            String message = getString(R.string.greeting_mail_activity_confirm_before_close);
            // Cancel has no listener, so it only dismisses the dialog and the screen stays open.
            new OkCancelDialogBuilder(this, null, message, onPositiveListener, null).show();
        }
    }

    /**
     * The header back button goes through the same unsaved-changes check as the system back key.
     */
    public final void onClickBackBtn(View view) {
        onBackPressed();
    }

    public final void onClickSaveBtn(View view) {
        // Save reads the text straight from the EditText rather than from currentText.
        EditText greetingEv = (EditText) findCachedView(R.id.greetingEditId);
        String settingText = greetingEv.getText().toString();
        // Empty text and text identical to originalText are rejected with an error dialog before
        // any request is made. Only other text reaches the loader.
        if (settingText.length() == 0) {
            (new ErrorDialogBuilder(this, this.getString(R.string.greeting_mail_error_empty_title), this.getString(R.string.greeting_mail_error_empty_body), null)).show();
        } else if (settingText.equals(originalText)) {
            (new ErrorDialogBuilder(this, this.getString(R.string.greeting_mail_error_same_title), this.getString(R.string.greeting_mail_error_same_body), null)).show();
        } else {
            // The loading dialog opened here is dismissed in onLoadFinished on every outcome.
            ProgressDialogs.showLoadingDialog(this, this.getString(R.string.my_page_progress_message), false);
            // restartLoader discards any earlier loader with this id, so each tap sends the
            // settingText captured for that tap to onCreateLoader.
            LoaderManager.getInstance(this).restartLoader(124, null, new LoaderManager.LoaderCallbacks<SetTemplateGreetingLoader.SetTemplateResult>() {
                @Override
                public void onLoadFinished(Loader<SetTemplateGreetingLoader.SetTemplateResult> loader, SetTemplateGreetingLoader.SetTemplateResult result) {
                    // Destroying the loader right away keeps LoaderManager from delivering this
                    // same result again later, for example after the activity is recreated.
                    LoaderManager.getInstance(GreetingMailActivity.this).destroyLoader(loader.getId());
                    ProgressDialogs.dismissLoadingDialog();
                    // A null result and a result without success both fall through to the network
                    // error dialog below.
                    if (result != null && result.getSuccess()) {
                        UserProfile currentUser = UserSession.getCurrentUser();
                        // A male user's saved text is approved at once, while every other gender
                        // is marked as in review. The dialog title and body below follow the same
                        // split.
                        boolean isCurrentUserMale = currentUser.getGender() == Gender.MALE;
                        GreetingMailStatus.ReviewState reviewState = isCurrentUserMale
                                ? GreetingMailStatus.ReviewState.APPROVAL
                                : GreetingMailStatus.ReviewState.IN_REVIEW;
                        GreetingMailStatus savedMail = new GreetingMailStatus(result.getTemplateMessageId(), settingText, reviewState);
                        GreetingMailActivity.this.mail = savedMail;
                        // Publishing the new status through GreetingFactory lets the next onCreate
                        // of this screen start from the saved text.
                        GreetingMailStatus.GreetingFactory.setCurrent(savedMail);
                        String dialogTitle = GreetingMailActivity.this.getString(isCurrentUserMale
                                ? R.string.greeting_mail_complete_dialog_title
                                : R.string.greeting_mail_in_review_dialog_title);
                        String dialogBody = GreetingMailActivity.this.getString(isCurrentUserMale
                                ? R.string.greeting_mail_complete_dialog_body
                                : R.string.greeting_mail_in_review_dialog_body);
                        // The screen closes when this dialog is dismissed, so the unsaved-changes
                        // check in onBackPressed does not run after a successful save.
                        new ErrorDialogBuilder(GreetingMailActivity.this, dialogTitle, dialogBody, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public final void onDismiss(DialogInterface dialog) {
                                        GreetingMailActivity.this.finish();
                                    }
                                }).show();
                        return;
                    }
                    // The error dialog is shown only while the activity has not been destroyed.
                    if (!GreetingMailActivity.this.isDestroyed()) {
                        ErrorDialogBuilder.createNetworkErrorDialog(GreetingMailActivity.this, null).show();
                    }
                }

                @Override
                public Loader<SetTemplateGreetingLoader.SetTemplateResult> onCreateLoader(int id, Bundle args) {
                    return new SetTemplateGreetingLoader(GreetingMailActivity.this, settingText);
                }

                @Override
                public void onLoaderReset(Loader<SetTemplateGreetingLoader.SetTemplateResult> loader) {
                }
            });
        }
    }

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // redirected comes from BaseActivity. When it is true, no layout, text or listeners are
        // set up.
        if (!this.redirected) {
            this.setContentView(R.layout.activity_greeting_mail);
            GreetingMailStatus current = GreetingMailStatus.GreetingFactory.getCurrent();
            String text = "";
            this.mail = current;
            String savedText = current != null ? current.getText() : null;
            this.originalText = savedText != null ? savedText : "";
            GreetingMailStatus status = this.mail;
            if (status != null) {
                String statusText = status.getText();
                if (statusText != null) {
                    text = statusText;
                }
            }

            // originalText and currentText start out equal, both holding the saved text or an
            // empty string, so back closes without asking until the user edits. The watcher is
            // added only after setText, so the initial text does not trigger it, which is why
            // currentText and the counter are set by hand here.
            this.currentText = text;
            ((EditText)findCachedView(R.id.greetingEditId)).setText((CharSequence)(this.mail != null ? this.mail.getText() : null));
            ((EditText)findCachedView(R.id.greetingEditId)).addTextChangedListener((TextWatcher)(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Runs after each edit. It stores the new text, with a null Editable stored as
                // empty so that the equals call in onBackPressed always has a string, and then
                // redraws the remaining count.
                @Override
                public void afterTextChanged(Editable s) {
                    GreetingMailActivity.this.currentText = s != null ? s.toString() : null;
                    if (GreetingMailActivity.this.currentText == null) {
                        GreetingMailActivity.this.currentText = "";
                    }

                    TextView remainingCountTv = (TextView)GreetingMailActivity.this.findCachedView(R.id.remainingCountId);
                    remainingCountTv.setText((CharSequence)GreetingMailActivity.this.formatRemainingCount(s != null ? s.toString() : null));
                }
            }));
            // The soft-input mode is applied only when the activity has a window.
            Window window = this.getWindow();
            if (window != null) {
                window.setSoftInputMode(20);
            }

            ((EditText)findCachedView(R.id.greetingEditId)).requestFocus();
            // Sets the initial counter for the loaded text, because the watcher has not run yet.
            TextView remainingCountTv = (TextView)findCachedView(R.id.remainingCountId);
            EditText greetingEv = (EditText)findCachedView(R.id.greetingEditId);
            Editable greetingText = greetingEv.getText();
            remainingCountTv.setText((CharSequence)this.formatRemainingCount(greetingText != null ? greetingText.toString() : null));
        }
    }

    /**
     * Fills the resource string with 200 minus the text length. For example, 150 characters give
     * 50, null or empty text gives 200, and 230 characters give -30.
     */
    private final String formatRemainingCount(String greetingText) {
        return CustomApplication.appContext.getString(R.string.greeting_mail_activity_remaining_count, new Object[]{200 - (greetingText != null ? greetingText.length() : 0)});
    }

    /**
     * Builds the two ImageDialogs that lead into the editor. Both use the greeting_description
     * image.
     */
    public static final class GreetingMailDialogFactory {
        /**
         * Builds the explanation shown before opening the editor. Female users get a body that
         * depends on whether footprints are visible. Anyone else, including a missing user or
         * gender, gets the male body, formatted with the deep-gray text color as a hex string.
         */
        public final ImageDialog createSimpleDialog(Context context) {
            UserProfile currentUser = UserSession.getCurrentUser();
            Gender gender = currentUser != null ? currentUser.getGender() : null;
            String dialogBody;
            if (gender == Gender.FEMALE) {
                dialogBody = context.getString(AppConfig.genderVisibility.isFootPrintVisible() ? R.string.greeting_mail_female_before_open_dialog_body : R.string.greeting_mail_female_before_open_dialog_body_without_foot_print);
            } else {
                dialogBody = context.getString(R.string.greeting_mail_male_before_open_dialog_body, new Object[]{Integer.toHexString(ContextCompat.getColor(context, R.color.text_color_deep_gray) & 16777215)});
            }

            String title = context.getString(R.string.greeting_mail_before_open_dialog_title);
            Drawable drawable = ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.greeting_description);
            String positiveText = context.getString(R.string.greeting_mail_before_open_dialog_positive_btn);
            String negativeText = context.getString(R.string.greeting_mail_before_open_dialog_negative_btn);
            ImageDialog dialog = new ImageDialog(context, title, drawable, dialogBody, positiveText, negativeText, new BeforeOpenDialogListener(context));
            // Repeats the non-female test so that the male body is shown through
            // HtmlCompat.fromHtml instead of as the plain text given to the constructor. This
            // happens only when the dialog returns a body view.
            if ((currentUser != null ? currentUser.getGender() : null) != Gender.FEMALE) {
                TextView bodyView = dialog.getBodyView();
                if (bodyView != null) {
                    bodyView.setText((CharSequence)HtmlCompat.fromHtml(dialogBody, 0));
                }
            }

            return dialog;
        }

        /**
         * Builds the dialog shown while the greeting is still under review. The strings are passed
         * negative first, the reverse of the order in createSimpleDialog, and
         * InReviewErrorDialogListener opens the editor from onNegative.
         */
        public final Dialog createInReviewDialog(Context context) {
            String dialogTitle = context.getString(R.string.greeting_mail_dialog_in_review_error_title);
            Drawable titleDrawable = ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.greeting_description);
            String dialogBody = context.getString(R.string.greeting_mail_dialog_in_review_error_body);
            String negativeText = context.getString(R.string.greeting_mail_dialog_in_review_error_negative);
            String positiveText = context.getString(R.string.greeting_mail_dialog_in_review_error_positive);
            ImageDialog dialog = new ImageDialog(context, dialogTitle, titleDrawable, dialogBody, negativeText, positiveText, new InReviewErrorDialogListener(context));
            return (Dialog)dialog;
        }

        private GreetingMailDialogFactory() {
        }
    }

}
