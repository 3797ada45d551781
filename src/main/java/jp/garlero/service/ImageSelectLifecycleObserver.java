/*
 * Lets the user take or pick a photo, crops it to a square and passes a 400 by 400 bitmap to a
 * callback. The observer must be added to its owner's lifecycle: onCreate registers the
 * permission, camera, gallery and crop launchers with the registry under keys prefixed by the tag.
 * When camera permission is granted with code 1001, the camera launcher opens the capture intent.
 * Its result, like a gallery result, goes to imageResultCallback, which loads a scaled bitmap,
 * writes a temporary JPEG and launches the square crop. The crop callback decodes the output,
 * scales it and invokes onFinishListener.
 */
package jp.garlero.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.soundcloud.android.crop.Crop;

import app.dialog.ErrorDialogBuilder;
import app.util.MediaIntentProvider;
import app.util2.Logger;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.common.BitmapUtil;

import kotlin.Unit;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * 画像選択処理を担うLifeCycleObserver
 */
public final class ImageSelectLifecycleObserver implements DefaultLifecycleObserver {
    /**
     * Prefix for every registry key, which keeps keys distinct between observers that share a
     * registry.
     */
    private final String tag;
    private final FragmentActivity activity;
    /**
     * Called only after a successful crop, with the 400 by 400 bitmap; its Unit return value is
     * ignored.
     */
    private final Function1<Bitmap, Unit> onFinishListener;

    private final ActivityResultRegistry registry;
    private final MediaIntentProvider intentHelper;
    private final CameraPermissionHelper permissionHelper;

    /**
     * Null until onCreate registers it, so each launch is guarded.
     */
    private ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Set in onCreate and used by imageResultCallback to start the cropper.
     */
    private ActivityResultLauncher<Intent> cropLauncher;

    static {
        new Companion();
    }

    /**
     * Shared by the camera and gallery launchers; a cancelled or null result does nothing.
     */
    private final ActivityResultCallback<ActivityResult> imageResultCallback = new ActivityResultCallback<ActivityResult>() {
        /**
         * {@inheritDoc}
         */
        @Override
        public final void onActivityResult(ActivityResult result) {
            // Activityの破棄を確認
            if (activity.isDestroyed()) {
                return;
            }
            // 写真が選択済みならトリミング
            if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                // The helper turns the returned intent into the image URI to load.
                Uri outputUri = intentHelper.handleResult(activity, result.getResultCode(), result.getResultCode(), result.getData());
                // The crop output always goes to the same cache file, so each crop replaces the
                // previous one.
                Uri copyUri = Uri.fromFile(new File(CustomApplication.appContext.getCacheDir(), "cropped"));

                // If the image cannot be decoded, an error dialog is shown (outside taps do not
                // close it) and the flow stops before cropping.
                Bitmap imageBm = BitmapUtil.loadScaledBitmap(activity, outputUri);
                if (imageBm == null) {
                    if (!activity.isDestroyed()) {
                        final ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder(
                            activity,
                            CustomApplication.appContext.getString(R.string.dialog_select_photo_error_title),
                            CustomApplication.appContext.getString(R.string.dialog_select_photo_error_body),
                            null);
                        final AlertDialog errorDialog = errorDialogBuilder.create();
                        errorDialog.setCanceledOnTouchOutside(false);
                        errorDialog.show();
                    }
                    return;
                }
                // The scaled bitmap is saved as a temporary JPEG so the cropper reads a local
                // file; asSquare forces a 1:1 crop.
                File tempJpg = BitmapUtil.saveTempJpeg(activity, imageBm);
                Crop crop = Crop.of(Uri.fromFile(tempJpg), copyUri).asSquare();
                if (cropLauncher != null) {
                    cropLauncher.launch(crop.getIntent(activity));
                }
            }
        }
    };

    /**
     * コンストラクタ
     */
    public ImageSelectLifecycleObserver(
        FragmentActivity activity,
        ActivityResultRegistry registry,
        String tag,
        Function1<? super Bitmap, Unit> onFinishSelectImageListener
    ) {
        this.activity = activity;
        this.registry = registry;
        this.tag = tag;
        // Casting from Function1 of a supertype of Bitmap to Function1 of Bitmap is sound, since a
        // function that accepts the supertype also accepts a Bitmap.
        this.onFinishListener = (Function1<Bitmap, Unit>) onFinishSelectImageListener;

        intentHelper = new MediaIntentProvider(activity);
        permissionHelper = new CameraPermissionHelper(new CameraPermissionHelper.CameraPermissionListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onGranted(int requestCode) {
                // Only code 1001, the one registered in onCreate, opens the camera; other codes
                // are ignored.
                if (requestCode != 1001) {
                    return;
                }

                Intent cameraIntent = intentHelper.createCaptureIntent();
                // ActivityNotFoundExceptionの対策
                if (cameraIntent != null && cameraIntent.resolveActivity(CustomApplication.appContext.getPackageManager()) != null) {
                    // When no app can handle the capture intent, a toast is shown instead of
                    // launching.
                    if (cameraLauncher != null) {
                        cameraLauncher.launch(cameraIntent);
                    }
                } else {
                    if (!activity.isDestroyed()) {
                        Toast.makeText(activity, R.string.common_not_found_camera_intent, Toast.LENGTH_LONG).show();
                    }
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onDenied(int requestCode, int grantResult) {
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);

        // permission
        permissionHelper.registerPermissionLauncher(registry, 1001, tag + "ImageSelectLifecycleObserver_GetInitPermissions", owner);
        registry.register(
            tag + "ImageSelectLifecycleObserver_GetPermissionsAgain",
            owner,
            new ActivityResultContracts.StartActivityForResult(),
            NoOpResultCallback.INSTANCE);

        // 共通コールバック
        cameraLauncher = registry.register(
            tag + "ImageSelectLifecycleObserver_StartCameraForResult",
            owner,
            new ActivityResultContracts.StartActivityForResult(),
            imageResultCallback);
        // The gallery launcher shares imageResultCallback, so picked and captured photos go
        // through the same crop path.
        registry.register(
            tag + "ImageSelectLifecycleObserver_StartGalleryForResult",
            owner,
            new ActivityResultContracts.StartActivityForResult(),
            imageResultCallback);

        // 切り抜きコールバック
        cropLauncher = registry.register(
            tag + "ImageSelectLifecycleObserver_StartCropForResult",
            owner,
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void onActivityResult(ActivityResult result) {
                    // 写真が選択済み
                    if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                        // Any failure while reading or scaling the crop output is logged and shown
                        // as a network error dialog; onFinishListener is not called. The crop is
                        // square, so scaling to 400 by 400 does not distort it.
                        try {
                            // トリミング画像の取得
                            Bitmap imageBm = Bitmap.createScaledBitmap(
                                MediaStore.Images.Media.getBitmap(CustomApplication.appContext.getContentResolver(), Crop.getOutput(result.getData())),
                                400,
                                400,
                                true);

                            onFinishListener.invoke(imageBm);
                        } catch (Exception e) {
                            Logger.logException(e);
                            if (!activity.isDestroyed()) {
                                ErrorDialogBuilder.createNetworkErrorDialog(activity, null).show();
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * コンパニオンオブジェクト
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
