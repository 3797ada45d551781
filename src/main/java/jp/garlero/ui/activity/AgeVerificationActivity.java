/*
 * Runs the first half of age verification. onCreate reads the stored status: approved closes the
 * screen with a toast, pending shows a dialog that can only end by closing the screen, and any
 * other value sets up the photo and permission helpers. The photo button offers camera or gallery,
 * and both return under request code 1. onActivityResult then chains the steps: decode and save a
 * temporary JPEG, crop it square, scale it to 500 by 500, place it in
 * AgeImageEditAndSendActivity.sourceBitmap, and open that screen under 10001. When that screen
 * reports success, this one finishes too.
 */
package jp.garlero.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import app.base.BaseActivity;
import app.dialog.AlertDialogFactory;
import app.dialog.ConfirmDialogBuilder;
import app.dialog.ErrorDialogBuilder;
import app.model.CallPermitManager;
import app.model3.ApprovalStatus;
import app.util.MediaIntentProvider;
import app.util.ProgressDialogs;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import jp.garlero.R;
import jp.garlero.service.CameraPermissionHelper;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.common.BitmapUtil;

import screen.ScreenType;

/**
 * 年齢確認画面
 */
public class AgeVerificationActivity extends BaseActivity {


    /**
     * This and permissionHelper are created in onCreate only when the status is neither approved
     * nor pending; on those two paths they stay null.
     */
    private MediaIntentProvider photoIntentHelper;
    private CameraPermissionHelper permissionHelper;
    /**
     * showProgress creates this dialog on first use and hideProgress clears it, so the next show
     * builds a new one.
     */
    private ProgressDialog progressDialog;


    //----------------------------------------------------------------------------------------------
    // その他
    //----------------------------------------------------------------------------------------------
    @Override
    protected int getTargetType() {
        return ScreenType.AGE_VERIFICATION.getValue();
    }


    //----------------------------------------------------------------------------------------------
    // 写真選択
    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every cancelled result stops here, including a cancel from the edit screen under 10001,
        // so this screen then stays open.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode){
            case 1 : // カメラかギャラリーから写真を取得したとき
                // Camera and gallery results share request code 1, so the helper resolves
                // whichever source produced the image into one Uri.
                Uri uri = photoIntentHelper.handleResult(this, requestCode, resultCode, data);
                // The crop output always goes to the same file name in the cache directory, so
                // each crop overwrites the previous one.
                Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
                Bitmap bitmap = BitmapUtil.loadScaledBitmap(this, uri);

                // A null result from loadScaledBitmap means the chosen image could not be decoded.
                // The user gets an error dialog that outside taps cannot close, and no crop
                // starts.
                if (bitmap == null) {
                    String title = getString(R.string.dialog_select_photo_error_title);
                    String body = getString(R.string.dialog_select_photo_error_body);
                    AlertDialog dialog = new ErrorDialogBuilder(this, title, body, null).create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    // The decoded bitmap is written to a temporary JPEG, and that file is the crop
                    // input; asSquare fixes the crop to a 1:1 ratio.
                    Uri tempFile = Uri.fromFile(BitmapUtil.saveTempJpeg(this, bitmap));
                    Crop.of(tempFile, destination).asSquare().start(this);
                }
                break;
            case Crop.REQUEST_CROP : // 写真を切り取ったとき
                // 選択状態の画像を遷移先の画面に渡す
                try {
                    Uri croppedImageUri = Crop.getOutput(data);
                    Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), croppedImageUri);
                    int targetWidth = Integer.parseInt("500");
                    int targetHeight = Integer.parseInt("500");
                    // The cropped image is scaled to exactly 500 by 500 pixels before the
                    // hand-off.
                    Bitmap bitmap2 = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
                    // The static field has to be assigned before the activity starts, because the
                    // edit screen checks it in onCreate and closes if it is null.
                    AgeImageEditAndSendActivity.sourceBitmap = bitmap2;

                    Intent createIntent = new Intent(getApplicationContext(), AgeImageEditAndSendActivity.class);
                    // Request code 10001 is matched by the case below.
                    startActivityForResult(createIntent, 10001);
                }catch (Exception e) {

                    e.printStackTrace();

                    AlertDialog.Builder builder = ErrorDialogBuilder.createNetworkErrorDialog(this, null);
                }
                break;
            case 10001 : // 編集完了後
                // The edit screen sets RESULT_OK only after a successful upload and the dismissal
                // of its success dialog.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    // ライフサイクル
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirected) {
            return;
        }

        setContentView(R.layout.activity_age_verification);
        // ステータスを取得する

        int status = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
                .getInt("age_verification_status", ApprovalStatus.UNAPPROVED.getValue());
        // When no status has been stored the default is UNAPPROVED, so a first visit falls through
        // to the photo flow.
        if (status == ApprovalStatus.APPROVED.getValue()) { // 承認済の場合
            Toast.makeText(this, R.string.activity_age_verification_already_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (status == ApprovalStatus.PENDING.getValue()) { // 審査中の場合
            ConfirmDialogBuilder dialogBuilder = new ConfirmDialogBuilder(this, null,
                    getString(R.string.activity_age_verification_now_check),
                    getString(R.string.dialog_common_ok), this::dismissAndFinish);
            // Because the dialog is not cancelable, its OK button, which calls dismissAndFinish,
            // is the only way out. The return below skips creating the helpers.
            dialogBuilder.setCancelable(false);
            dialogBuilder.create();
            dialogBuilder.show();
            return;
        }

        photoIntentHelper = new MediaIntentProvider(this);

        // 権限を取得
        permissionHelper = new CameraPermissionHelper(new CameraPermissionHelper.CameraPermissionListener() {
            @Override
            public void onGranted(int requestCode) {
                hideProgress();
                // Only request code 1001, the one the camera button passes to requestPermission,
                // leads to opening the capture intent.
                if (requestCode == 1001) {
                    Intent intent = photoIntentHelper.createCaptureIntent();
                    // A missing intent, or one that no installed app can handle, produces a toast
                    // instead of a crash from startActivityForResult.
                    if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 1);
                    } else {
                        Toast.makeText(AgeVerificationActivity.this, R.string.common_not_found_camera_intent, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onDenied(int requestCode, int result) {
                // On denial the progress dialog shown before the request is hidden, and nothing
                // else happens.
                hideProgress();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to the helper is what triggers onGranted or onDenied in the listener set up
        // in onCreate.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //----------------------------------------------------------------------------------------------
    // ユーティリティ
    //----------------------------------------------------------------------------------------------
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showProgress() {
        // The dialog is reused while it exists and created only when hideProgress has cleared it.
        if (progressDialog == null) {
            String message = null;
            progressDialog = ProgressDialogs.createDialog(this, message, false);
        }
        progressDialog.show();
    }

    //----------------------------------------------------------------------------------------------
    // UIイベント
    //----------------------------------------------------------------------------------------------

    /**
     * 戻るボタン押下
     */

    public void onClickBackBtn(View v) {
        finish();
    }

    /**
     * 年齢確認の流れ
     */
    public void onClickAgeVerificationItem(View v) {
        Intent intent = new Intent(this, AgeVerificationItemActivity.class);
        startActivity(intent);
    }

    /**
     * 画像選択ボタン押下
     */


    public void onClickSelectPhotoBtn(View v) {

        //3ボタンのダイアログ
        AlertDialogFactory.createThreeButtonAlert(AgeVerificationActivity.this
                , getString(R.string.dialog_age_verification_image_select_title)
                , getString(R.string.dialog_age_verification_image_select_body)
                , getString(R.string.dialog_age_verification_image_select_positive_button) //カメラ
                , getString(R.string.dialog_age_verification_image_select_negative_button) //ギャラリー
                , getString(R.string.dialog_age_verification_image_select_neutral_button)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //カメラを開く
                        if(CallPermitManager.getInstance().hasCallId() == true) {
                            Toast.makeText(AgeVerificationActivity.this, R.string.activity_call_phone_now_calling_error, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            // The progress dialog stays up until the permission listener calls
                            // hideProgress, on either grant or denial.
                            showProgress();
                            permissionHelper.requestPermission(AgeVerificationActivity.this, 1001);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                        //ギャラリーを開く
                        Intent intent = photoIntentHelper.createPickImageIntent();
                        if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
                            // The gallery uses the same request code 1 as the camera, so both
                            // paths go through the same decode-and-crop branch.
                            startActivityForResult(intent, 1);
                        } else {
                            Toast.makeText(AgeVerificationActivity.this, R.string.common_not_found_gallery_intent, Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    /**
     * Its parameters match DialogInterface.OnClickListener so it can be passed as a method
     * reference; it ignores both and closes the screen.
     */
    private void dismissAndFinish(DialogInterface dialog, int which) {
        finish();
    }
}
