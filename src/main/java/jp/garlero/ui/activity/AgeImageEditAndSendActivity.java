/*
 * Runs the second half of age verification: it shows a picture the previous screen has already
 * prepared, lets the user adjust it, and uploads it. The picture arrives through the static
 * sourceBitmap, which must be set before this activity starts. onCreate and onResume close the
 * screen when the picture is absent or recycled. The edit view is built later, once the window has
 * focus. Sending goes through a confirmation dialog, then a loader that uploads a 500 by 500 copy.
 * On success the status is stored as pending, RESULT_OK is set, and finish recycles and clears the
 * shared bitmap.
 */
package jp.garlero.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.BaseActivity;
import app.dialog.ErrorDialogBuilder;
import app.dialog.OkCancelDialogBuilder;
import app.loader.AgeVerificationLoader;
import app.model3.ApprovalStatus;
import app.util.ProgressDialogs;

import jp.garlero.R;
import jp.garlero.ui.customview.AgeImageEditView;
import jp.garlero.util.app.CustomApplication;

import screen.ScreenType;

/**
 * 年齢確認編集＆送信画面
 */
public class AgeImageEditAndSendActivity extends BaseActivity {

    /**
     * Hand-off slot shared with the screen that starts this one. It is read in onCreate, onResume
     * and onWindowFocusChanged, and it is recycled and set to null in finish, so each launch needs
     * a freshly assigned bitmap.
     */
    public static Bitmap sourceBitmap;

    /**
     * Stays null until the first onWindowFocusChanged call, so onClickSend checks it before doing
     * anything.
     */
    private AgeImageEditView editView;


    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    public void finish() {
        super.finish();
        // Recycling happens here, after super.finish. This also covers the early finish calls in
        // onCreate and onResume, where the null-or-recycled check stops a second recycle.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

    public void submitImage() {

        // 画像をサーバーに送ったあとの処理
        final LoaderManager man = LoaderManager.getInstance(this);
        // restartLoader with id 68 discards any earlier loader under that id, so every confirmed
        // send starts a new upload rather than reusing an old result.
        man.restartLoader(68, null,
                new LoaderManager.LoaderCallbacks<AgeVerificationLoader.AgeVerificationResult>() {

                    @Override
                    public Loader<AgeVerificationLoader.AgeVerificationResult> onCreateLoader(int id, Bundle args) {
                        // The loading dialog shown here is dismissed in onLoadFinished, whether
                        // the upload succeeded or failed.
                        ProgressDialogs.showLoading(AgeImageEditAndSendActivity.this, null);

                        int targetWidth = Integer.parseInt("500");
                        int targetHeight = Integer.parseInt("500");
                        // The edited bitmap is scaled to exactly 500 by 500 pixels, stretching it
                        // if its sides differ, and only this copy goes to AgeVerificationLoader.
                        Bitmap bitmap = Bitmap.createScaledBitmap(editView.getBitmap(), targetWidth, targetHeight, true);

                        return new AgeVerificationLoader(AgeImageEditAndSendActivity.this, bitmap);
                    }

                    @Override
                    public void onLoaderReset(Loader<AgeVerificationLoader.AgeVerificationResult> loader) {
                        // nothing to do
                    }

                    @Override
                    public void onLoadFinished(Loader<AgeVerificationLoader.AgeVerificationResult> loader, AgeVerificationLoader.AgeVerificationResult data) {
                        // Destroying the loader before handling the result keeps the loader
                        // manager from delivering this same result again later.
                        man.destroyLoader(loader.getId());
                        ProgressDialogs.dismissLoadingDialog();
                        // On failure only a network error dialog is shown, and the screen stays
                        // open so the user can press send again.
                        if (!data.success) {
                            AlertDialog.Builder errorBuilder = ErrorDialogBuilder.createNetworkErrorDialog(AgeImageEditAndSendActivity.this, null);
                            errorBuilder.show();
                        } else {
                            // 成功モーダルを出す
                            String title = getString(R.string.dialog_age_verification_complete_title);
                            String body = getString(R.string.dialog_age_verification_complete_body);
                            // ErrorDialogBuilder is used here to show the success message, with a
                            // dismiss listener that completes the flow.
                            final ErrorDialogBuilder builder = new ErrorDialogBuilder(AgeImageEditAndSendActivity.this, title, body, null);
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // データを保存
                                    SharedPreferences ps = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = ps.edit();
                                    // AgeVerificationActivity reads this same preference key in
                                    // its onCreate and shows its under-review dialog when the
                                    // value is PENDING.
                                    editor.putInt("age_verification_status", ApprovalStatus.PENDING.getValue());
                                    editor.apply();
                                    // 成功したことを入れる
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            final AlertDialog dialog = builder.show();
                            // Taps outside the dialog do not close it, so the user has to dismiss
                            // it deliberately before the status is saved and the screen closes.
                            dialog.setCanceledOnTouchOutside(false);
                        }
                    }
                });
    }


    //----------------------------------------------------------------------------------------------
    // UIイベント
    //----------------------------------------------------------------------------------------------

    public void onClickBackBtn(View v) {
        finish();
    }


    public void onClickReset(View v) {
        editView.refresh();
    }

    public void onClickSend(View v) {
        // Without the edit view there is no edited bitmap to send, so the press is ignored.
        if (editView == null) {
            return;
        }

        // 確認ダイアログを出す
        new OkCancelDialogBuilder(this, getString(R.string.dialog_age_verification_send_title),
                getString(R.string.dialog_age_verification_send_body),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button uploads; the cancel listener is null, so
                        // cancelling just closes the dialog.
                        submitImage();
                    }
                }, null)
                .show();
    }

    //----------------------------------------------------------------------------------------------
    // ライフサイクル
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class has set redirected, layout and bitmap checks are skipped.
        if (redirected) {
            return;
        }

        setContentView(R.layout.activity_age_image_edit_and_send);

        // Closing here, before any view reads sourceBitmap, keeps the edit view from being built
        // on a missing or recycled bitmap.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (redirected) {
            return;
        }

        // If onCreate already called finish, this stops finish from running a second time.
        if (isFinishing()) {
            return;
        }

        // Checked again on resume, in case the bitmap handed to this screen was recycled or lost.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            finish();
            return;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes can happen many times, but the null check means the edit view is built
        // only once. By this point the container has been laid out, so its size is known.
        if (editView == null) {

            LinearLayout imageContainer = findViewById(R.id.image_container);

            int containerWidth = imageContainer.getWidth();
            int containerHeight = imageContainer.getHeight();
            // The side of the square is the smaller of the two container sides; for example, a
            // 1080 by 900 container gives a 900 by 900 edit view.
            int length = containerWidth > containerHeight ? containerHeight : containerWidth;

            editView = new AgeImageEditView(this, null);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(length, length);
            editView.setLayoutParams(param);
            editView.setImage(sourceBitmap);
            imageContainer.addView(editView);
        }
    }
}
