/*
 * Runs the user's own profile page: it shows the profile photo, the profile rows and a grid of
 * extra images and movies, and lets the user edit, upload and replace each of them. onCreate binds
 * views, sizes the photo area, builds the sub-content grid, draws the cached user at once and then
 * starts a server fetch that refreshes the cache and the photo. Each edit goes through a
 * ProfileDialogs dialog, then an EditProfileLoader on loader id 14, and then redraws the rows from
 * UserSession's cached user. Images come from the camera or gallery, get cropped to a square and
 * scaled, then either upload as the profile photo or go to the sub-content grid, depending on
 * uploadMode. Movies go to VideoTrimmerActivity before reaching the grid, and the fields
 * uploadMode, subContentId and subMovieId carry the target from the tap that starts a pick to the
 * later onActivityResult.
 */
package jp.garlero.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.BaseActivity;
import app.loader.EditProfileLoader;
import app.loader.UploadImageLoader;
import app.loader.UserProfileLoader;
import app.model.CallPermitManager;
import app.model.ProfileCompletionChecker;
import app.model.SubContentGrid;
import app.model.UserSession;
import app.model.gender.LabeledOption;
import app.model.gender.ProfileItem;
import app.model2.Country;
import app.model2.SubContent;
import app.model2.UserProfile;
import app.model2.ProfileDetails;
import app.model3.ImageSize;
import app.dialog.AlertDialogFactory;
import app.dialog.ConfirmDialog;
import app.dialog.ErrorDialogBuilder;
import app.util.ProfileImageLoader;
import app.util.ProgressDialogs;
import app.util.MediaChooser;
import app.util.MediaIntentProvider;
import app.util2.DateUtils;
import jp.garlero.util.app.ProfileDialogs;
import jp.garlero.util.common.BitmapUtil;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.service.CameraPermissionHelper;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.customview.CheckableLinearLayout;
import jp.garlero.ui.customview.MyPageProfileView;
import screen.ScreenType;

public class MyPageActivity extends BaseActivity {

    // 各プロフィールViewの値をセットする
    class ProfileViewHolder {

        //名前
        MyPageProfileView nameView;
        //キー
        MyPageProfileView keyView;
        //地域
        MyPageProfileView areaView;
        //生年月日
        MyPageProfileView birthdayView;
        //性別
        MyPageProfileView genderView;
        //PR
        MyPageProfileView prView;
        //利用時間帯
        MyPageProfileView useTimeView;
        //性格タイプ
        MyPageProfileView personalityView;
        //職種
        MyPageProfileView jobView;
        //アピールポイント
        MyPageProfileView userAttributeView;
        //好みのタイプ
        MyPageProfileView styleView;
        //チャームポイント
        MyPageProfileView charmPointView;

        /**
         * Looks up every row under the given root, which onCreate passes as the activity's content
         * view, so all row ids must be in the layout set by setContentView.
         */
        public ProfileViewHolder(View parentView) {
            nameView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_name);
            keyView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_key);
            areaView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_area);
            birthdayView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_birthday);
            genderView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_gender);
            prView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_pr);
            useTimeView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_use_time);
            personalityView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_personality);
            jobView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_job);
            userAttributeView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_user_attribute);
            styleView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_style);
            charmPointView = (MyPageProfileView) parentView.findViewById(R.id.profile_view_charm_point);
        }

        /**
         * The name, key, area, birthday, gender and PR rows are always set. The six detail rows
         * are only set when user.profile is non-null; otherwise they keep whatever they showed
         * before. The key row shows the session's user token rather than a field of the user
         * object.
         */
        public void bindProfile(UserProfile user) {

            nameView.setStringValue(user.username);
            keyView.setStringValue(session.getUserToken());
            areaView.setValue(user.prefectureId);
            // The birthday is formatted by DateUtils.formatTokyo with a year-and-month pattern, so
            // the day is never shown.
            birthdayView.setStringValue(DateUtils.formatTokyo(user.birthday, "yyyy\u5e74 M\u6708"));
            genderView.setValue(user.getGender());
            prView.setPrData(user.pr);

            ProfileDetails userProfile = user.profile;
            if (userProfile != null) {
                personalityView.setValue(userProfile.getPersonalities());
                jobView.setValue(userProfile.getJob());
                useTimeView.setValue(userProfile.getUseTime());
                userAttributeView.setValue(userProfile.getAppealPoints());
                styleView.setValue(userProfile.getStyle());
                charmPointView.setValue(userProfile.getCharmPoints());
            }
        }
    }


    /**
     * Fragments hosted here can implement this to take part in back handling; onBackPressed asks
     * each one in turn, and returning true from handleBackPressed consumes the back press.
     */
    public interface BackHandler {
        void onContentChanged();
        boolean handleBackPressed();
    }

    private UserSession session;
    private ProfileCompletionChecker restrictionChecker;
    private CameraPermissionHelper imagePicker;
    private MediaIntentProvider photoIntentHelper;
    private MediaChooser movieIntentHelper;
    /**
     * Selects where a cropped image goes: 1 means the profile photo, 2 means a sub-content image,
     * and any other value sends it to the profile upload path, but the header is updated after
     * upload only when the value is 1.
     */
    private int uploadMode = 0;
    /**
     * Id of the sub-content being replaced; 0 marks a new item. It is passed on to the grid's
     * image and movie previews.
     */
    private long subContentId = 0;
    /**
     * Id of the sub movie being replaced, or 0 for a new movie; it is set before the movie source
     * chooser opens and read after trimming finishes.
     */
    private long subMovieId = 0;
    private SubContentGrid subContentManager;

    private View profileImageArea;
    private CheckableLinearLayout editIcon;
    private ImageView profileImage;
    private View emptyView;
    private TextView hintText;
    private ViewGroup subImageContainer;
    private ViewGroup subMovieContainer;
    private AlertDialog progressDialog;
    private ProfileViewHolder profileViews;
    private TextView subMovieTitle;

    private void bindViews() {
        // The sub-image and sub-movie areas share the same inner container id, so each lookup is
        // scoped to its own parent area to get the right container.
        subImageContainer = (ViewGroup) findViewById(R.id.sub_image_area).findViewById(R.id.view_sub_content_area_container);
        TextView subImageTitle = (TextView) findViewById(R.id.view_sub_image_title);
        subMovieContainer = (ViewGroup) findViewById(R.id.sub_movie_area).findViewById(R.id.view_sub_content_area_container);
        subMovieTitle = (TextView) findViewById(R.id.view_sub_movie_title);
        profileImageArea = findViewById(R.id.profileImageView);
        emptyView = profileImageArea.findViewById(R.id.emptyView);
        profileImage = (ImageView) profileImageArea.findViewById(R.id.imageView);
        hintText = (TextView) profileImageArea.findViewById(R.id.hintText);
        editIcon = (CheckableLinearLayout) profileImageArea.findViewById(R.id.editIcon);
        profileViews = new ProfileViewHolder(findViewById(android.R.id.content));
    }

    /**
     * Fetches the latest profile on loader id 18, saves it to the session cache and redraws the
     * photo only when the small image URL changed. The rows are not redrawn here.
     */
    private void loadProfileInfo() {

        // The cached URL is read before the fetch starts so it can be compared with the server's
        // value when the load finishes.
        final String prevImageUrl = UserSession.getCachedUser().image120Url;
        LoaderManager.getInstance(this).restartLoader(18, null, new LoaderManager.LoaderCallbacks<UserProfileLoader.UserProfileResult>() {

            @Override
            public Loader<UserProfileLoader.UserProfileResult> onCreateLoader(int id, Bundle args) {
                return new UserProfileLoader(MyPageActivity.this, null);
            }

            @Override
            public void onLoadFinished(
                    Loader<UserProfileLoader.UserProfileResult> loader, UserProfileLoader.UserProfileResult data) {
                // Destroying the loader once its result arrives keeps the LoaderManager from
                // delivering the same result again, for example after a configuration change.
                LoaderManager.getInstance(MyPageActivity.this).destroyLoader(loader.getId());
                if (!data.success) {
                    return;
                }

                //プロフィールを保存
                UserSession.saveUser(data.user);

                // Changed means the URL went from null to a value, or from a value to a different
                // value or null. For example, prev "a" and new "a" gives false, prev null and new
                // "b" gives true, and both null gives false.
                boolean updated = prevImageUrl == null && data.user.image120Url != null
                        || prevImageUrl != null && !prevImageUrl.equals(data.user.image120Url);
                if (updated) {
                    SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
                    // The review hint shows only when the user has a positive image id and the
                    // approval flag is stored as false; a missing flag reads as true, which hides
                    // the hint.
                    if (data.user.imageId != null && data.user.imageId > 0 && !sharedPreferences.getBoolean("PREFERENCES_KEY_PROFILE_IS_APPROVAL", true)) {
                        hintText.setVisibility(View.VISIBLE);
                    } else {
                        hintText.setVisibility(View.GONE);
                    }

                    if (!data.user.hasImage120Url()) {

                        profileImage.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        editIcon.setChecked(true);

                    } else {
                        profileImage.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        editIcon.setChecked(false);
                    }

                    // The image load runs in both branches, so a cleared URL also goes through
                    // ProfileImageLoader.
                    ProfileImageLoader imageLoader = new ProfileImageLoader(profileImage, data.user);
                    imageLoader.setImageSize(ImageSize.LARGE);
                    imageLoader.load();
                }
            }

            @Override
            public void onLoaderReset(Loader<UserProfileLoader.UserProfileResult> loader) {

            }
        });
    }

    /**
     * Draws the page from the cached user without touching the network; onCreate calls it before
     * loadProfileInfo, so the page has content while the fetch runs.
     */
    private void showProfile() {

        UserProfile user = UserSession.getCachedUser();
        SharedPreferences sharedPreferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
        if (user.imageId != null && user.imageId > 0 && !sharedPreferences.getBoolean("PREFERENCES_KEY_PROFILE_IS_APPROVAL", true)) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        // With no small image URL, the empty placeholder replaces the photo and the edit icon is
        // checked; the image loader only runs when there is a URL.
        if (!user.hasImage120Url()) {

            profileImage.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            editIcon.setChecked(true);

        } else {
            profileImage.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            editIcon.setChecked(false);

            ProfileImageLoader loader = new ProfileImageLoader(profileImage, user);
            loader.setImageSize(ImageSize.LARGE);
            loader.load();
        }

        refreshProfileViews();
    }

    /**
     * Clicks on a profile row are passed on with the row view itself, not the clicked view, so
     * onClickProfile checks the row's enabled state and looks up its field.
     */
    private void handleProfileClick(View origin, View v) {
        onClickProfile(origin);
    }

    /**
     * Each start*Update method builds an EditProfileLoader for one field and value type and runs
     * it on loader id 14. restartLoader on a shared id replaces any edit still pending with the
     * new one.
     */
    private void startMultiTypeUpdate(final ProfileItem item, ProfileItem item1, List list) {
        EditProfileLoader loader = new EditProfileLoader(getApplicationContext(), item, list);
        ProfileSaveCallback callback = new ProfileSaveCallback(loader);
        LoaderManager.getInstance(this).restartLoader(14, null, callback);
    }

    private void startBirthdayUpdate(final ProfileItem item, ProfileItem item1, Date value) {
        EditProfileLoader loader = new EditProfileLoader(getApplicationContext(), item, value);
        ProfileSaveCallback callback = new ProfileSaveCallback(loader);
        LoaderManager.getInstance(this).restartLoader(14, null, callback);
    }

    private void startAreaUpdate(final ProfileItem item, ProfileItem item1, Country country) {
        EditProfileLoader loader = new EditProfileLoader(getApplicationContext(), item, country);
        ProfileSaveCallback callback = new ProfileSaveCallback(loader);
        LoaderManager.getInstance(this).restartLoader(14, null, callback);
    }

    private void startFreeFormatUpdate(final ProfileItem item, ProfileItem item1, String value) {
        EditProfileLoader loader = new EditProfileLoader(getApplicationContext(), item, value);
        ProfileSaveCallback callback = new ProfileSaveCallback(loader);
        LoaderManager.getInstance(this).restartLoader(14, null, callback);
    }

    private void startTypeUpdate(final ProfileItem item, ProfileItem item1, LabeledOption value) {
        EditProfileLoader loader = new EditProfileLoader(getApplicationContext(), item, value);
        ProfileSaveCallback callback = new ProfileSaveCallback(loader);
        LoaderManager.getInstance(this).restartLoader(14, null, callback);
    }

    /**
     * Shows a progress dialog when the loader is created, hides it on finish, then either shows an
     * error or redraws the rows from the cache. For a field in the BASE category it also opens the
     * editor for the next missing item, so repeated saves can step through the unfilled fields.
     */
    private class ProfileSaveCallback implements LoaderManager.LoaderCallbacks<EditProfileLoader.EditResult> {

        private EditProfileLoader updater;
        public ProfileSaveCallback(EditProfileLoader updater) {
            this.updater = updater;
        }

        @Override
        public Loader<EditProfileLoader.EditResult> onCreateLoader(int id, Bundle args) {
            // The progress dialog is opened in onCreateLoader, so it appears only when the
            // LoaderManager actually creates the loader; onLoadFinished dismisses it.
            ProgressDialogs.showLoadingDialog(MyPageActivity.this, getString(R.string.my_page_progress_message), false);
            return updater;
        }

        @Override
        public void onLoadFinished(Loader<EditProfileLoader.EditResult> loader, EditProfileLoader.EditResult data) {
            LoaderManager.getInstance(MyPageActivity.this).destroyLoader(loader.getId());
            ProgressDialogs.dismissLoadingDialog();

            if (!data.success) {
                AlertDialog.Builder builder;
                // Error code 41011 gets the edit-restricted message; every other failure,
                // including network errors, gets the generic network dialog. Both paths return
                // before the rows are redrawn.
                if (data.errorCode == 41011) {
                    builder = ErrorDialogBuilder.createErrorDialog(MyPageActivity.this, null,
                            getString(R.string.my_page_edit_restricted_message), null);
                } else {
                    builder = ErrorDialogBuilder.createNetworkErrorDialog(MyPageActivity.this, null);
                }
                builder.show();
                return;
            }
            // The rows are redrawn from UserSession's cached user, so the update loader must have
            // written the new value into that cache for the change to show.
            refreshProfileViews();

            switch (ProfileDialogs.getFieldCategory(updater.getField())) {
                case BASE:
                    openNextMissingItem();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<EditProfileLoader.EditResult> loader) {
        }
    }

    /**
     * Targets the profile photo: the sub-content id is cleared and mode 1 makes a successful
     * upload update the header image.
     */
    private void prepareImageChange() {
        subContentId = 0;
        uploadMode = 1;
    }

    private void prepareNewImage() {
        setSubContentTarget(0);
    }

    /**
     * Mode 2 sends the next cropped image to the sub-content grid with this id; 0 means a new item
     * rather than a replacement.
     */
    private void setSubContentTarget(long contentId) {
        subContentId = contentId;
        uploadMode = 2;
    }

    private void resetSubMovieId() {
        setSubMovieId(0);
    }

    private void setSubMovieId(long movieId) {
        subMovieId = movieId;
    }

    private void bindProfileClicks() {
        View.OnClickListener clickListener;
        // Null entries in the id list are skipped, and each row gets a listener that holds its own
        // row view.
        for (Integer viewId : ProfileDialogs.getProfileViewIds()) {
            if (viewId == null) {
                continue;
            }
            final View originView = findViewById(viewId);
            clickListener = (view) -> handleProfileClick(originView, view);
            originView.setOnClickListener(clickListener);
        }
    }

    /**
     * Picks the dialog type for the field from ProfileDialogs and starts the matching update when
     * the user submits. The PR dialog also receives restrictionChecker and starts its loader
     * inline; cancelling it does nothing. Input types not listed here open nothing.
     */
    private void openProfileEditor(ProfileItem item) {
        UserProfile user = UserSession.getCachedUser();
        ProfileDialogs.ProfileInputType profileInputType = ProfileDialogs.getInputType(item);
        switch (profileInputType) {
            case FREE_FORMAT:
                ProfileDialogs.showFreeTextDialog(this, item, user,
                        (field, value) -> {
                    startFreeFormatUpdate(item, field, value);
                });
                break;
            case PR:
                ProfileDialogs.showTextDialog(this, item, user, restrictionChecker, new ProfileDialogs.TextCallback() {
                    @Override
                    public void onTextSubmitted(ProfileItem field, String value) {
                        EditProfileLoader loader = new EditProfileLoader(getApplicationContext(), item, value);
                        ProfileSaveCallback callback = new ProfileSaveCallback(loader);
                        LoaderManager.getInstance(MyPageActivity.this)
                                .restartLoader(14, null, callback);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case TYPE:
                ProfileDialogs.showSingleChoiceDialog(this, item,
                        (field, value) -> {
                    startTypeUpdate(item, field, value);
                });
                break;
            case TYPE_MULTI:
                ProfileDialogs.showMultiChoiceDialog(this, item, user,
                        (field, value) -> {
                    startMultiTypeUpdate(item, field, value);
                });
                break;
            case AREA:
                ProfileDialogs.showAreaDialog(this, item, user,
                        (field, value) -> {
                    startAreaUpdate(item, field, value);
                });
                break;
            case BIRTH:
                ProfileDialogs.showBirthdayDialog(this, item, user,
                        (field, value) -> {
                    startBirthdayUpdate(item, field, value);
                });
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the user has to choose retry
     * or cancel; only retry runs the listener.
     */
    private void showUpdateFailure(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new ConfirmDialog(this,
                getString(R.string.my_page_update_failure),
                getString(R.string.dialog_common_message_network_err),
                getString(R.string.button_common_retry),
                getString(R.string.button_common_cancel),
                listener, null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Opens the editor for the first missing field in this order: job, style, use time, appeal
     * points, charm points, personalities and then PR. A field counts only if its row is shown,
     * and list fields count as missing when null or empty. Nothing opens when profile details are
     * absent, the checker reports the profile complete, or no shown field is missing.
     */
    private void openNextMissingItem() {
        UserProfile user = UserSession.getCachedUser();
        if (user.profile == null) {
            return;
        }
        if (restrictionChecker.isProfileComplete()) {
            return;
        }
        ProfileItem missing = null;
        if (ProfileItem.JOB.isShowRow(true, null) && user.profile.job == null) {
            missing = ProfileItem.JOB;
        } else if (ProfileItem.STYLE.isShowRow(true, null) && user.profile.style == null) {
            missing = ProfileItem.STYLE;
        } else if (ProfileItem.USE_TIME.isShowRow(true, null) && user.profile.useTime == null) {
            missing = ProfileItem.USE_TIME;
        } else if (ProfileItem.USER_ATTRIBUTE.isShowRow(true, null)
                && (user.profile.appealPoints == null || user.profile.appealPoints.size() == 0)) {
            missing = ProfileItem.USER_ATTRIBUTE;
        } else if (ProfileItem.CHARM_POINT.isShowRow(true, null)
                && (user.profile.charmPoints == null || user.profile.charmPoints.size() == 0)) {
            missing = ProfileItem.CHARM_POINT;
        } else if (ProfileItem.PERSONALITY.isShowRow(true, null)
                && (user.profile.personalities == null || user.profile.personalities.size() == 0)) {
            missing = ProfileItem.PERSONALITY;
        } else if (ProfileItem.PR.isShowRow(true, null) && user.pr == null) {
            missing = ProfileItem.PR;
        }
        if (missing == null) {
            return;
        }
        openProfileEditor(missing);
    }

    /**
     * Redraws every row from the cache and then reapplies the birthday lock, because binding alone
     * does not change the birthday row's enabled state.
     */
    private void refreshProfileViews() {
        UserProfile user = UserSession.getCachedUser();
        profileViews.bindProfile(user);
        refreshBirthdayLock();
    }

    /**
     * Each instance owns one upload loader built from the bitmap, and keeps the bitmap so a retry
     * can upload it again and a success can show it without reloading.
     */
    private class ImageUploadCallback implements LoaderManager.LoaderCallbacks<UploadImageLoader.UploadImageResult> {

        private UploadImageLoader uploader;
        private Bitmap bitmap;
        public ImageUploadCallback(Bitmap bitmap) {
            uploader = new UploadImageLoader(MyPageActivity.this, bitmap, 1, null);
            this.bitmap = bitmap;
        }

        @Override
        public Loader<UploadImageLoader.UploadImageResult> onCreateLoader(int id, Bundle args) {
            return uploader;
        }

        /**
         * A retry goes through uploadProfileImage, which shows a new progress dialog and restarts
         * loader id 8 with a new callback for the same bitmap.
         */
        private void retryUpload(DialogInterface dialog, int which) {
            uploadProfileImage(bitmap);
        }

        @Override
        public void onLoadFinished(Loader<UploadImageLoader.UploadImageResult> loader, UploadImageLoader.UploadImageResult data) {
            LoaderManager.getInstance(MyPageActivity.this).destroyLoader(loader.getId());
            ProgressDialogs.dismissLoadingDialog();
            if (!data.success) {
                // Error code 41011 shows the upload-restricted message with no retry; any other
                // failure offers a retry through showUpdateFailure.
                if (data.errorCode == 41011) {
                    ErrorDialogBuilder.createErrorDialog(MyPageActivity.this, null,
                            getString(R.string.my_page_upload_image_restricted_message), null).show();
                    return;
                }
                showUpdateFailure((dialog, which) -> retryUpload(dialog, which));
            } else {
                // Only mode 1 updates the header and the cached user; in any other mode a
                // successful upload changes nothing on screen.
                if (uploadMode == 1) {
                    profileImage.setVisibility(View.VISIBLE);
                    profileImage.setImageBitmap(bitmap);
                    hintText.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    editIcon.setChecked(false);

                    // The new image id and the three URLs from the upload result are written into
                    // the cached user so later redraws and comparisons in loadProfileInfo use
                    // them.
                    UserProfile user = UserSession.getCachedUser();
                    user.imageId = data.imageId;
                    user.image400Url = data.url400;
                    user.image120Url = data.url120;
                    user.image60Url = data.url60;

                    //未承認として保存し、審査中のヒント表示に使う
                    SharedPreferences sp = CustomApplication.appContext.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // The hint logic in showProfile and loadProfileInfo reads this flag, so
                    // storing false keeps the review hint visible on later redraws until the flag
                    // is stored as true.
                    editor.putBoolean("PREFERENCES_KEY_PROFILE_IS_APPROVAL", false);
                    editor.apply();

                    //プロフィール画像を変更した場合、保存データを更新
                    UserSession.saveUser(user);
                    openNextMissingItem();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<UploadImageLoader.UploadImageResult> loader) {

        }
    }

    /**
     * The progress dialog is shown here, before the loader starts, and the upload callback
     * dismisses it when the upload finishes.
     */
    private void uploadProfileImage(Bitmap bitmap) {
        ProgressDialogs.showLoadingDialog(this, getString(R.string.my_page_progress_message), false);
        ImageUploadCallback callback = new ImageUploadCallback(bitmap);
        LoaderManager.getInstance(this).restartLoader(8, null, callback);
    }

    public SubContentGrid getSubContentManager() {
        return subContentManager;
    }

    /**
     * A stored changed_birthday value of true disables the birthday row, and onClickProfile
     * ignores disabled rows, so the birthday editor no longer opens. A missing value leaves the
     * row editable.
     */
    public void refreshBirthdayLock() {
        SharedPreferences pref = getSharedPreferences("postme_pref", MODE_PRIVATE);
        boolean canEdit = !pref.getBoolean("changed_birthday", false);
        profileViews.birthdayView.setEnabled(canEdit);
    }

    private final SubContentGrid.SubContentListener subContentListener = new SubContentGrid.SubContentListener() {

        // Option 0 replaces the item: an image opens the photo source dialog with the image id as
        // target, and a movie opens the grid's source chooser. Option 1 opens a preview. Any other
        // index, such as cancel, does nothing, and a null id makes the replace option do nothing.
        private void handleOption(SubContent content, DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    switch (content.getType()) {
                        case IMAGE:
                            if (content.getImageId() != null) {
                                setSubContentTarget(content.getImageId());
                                showImageSourceDialog();
                            }
                            break;
                        case MOVIE:
                            if (content.getMovieId() != null) {
                                // Replacing a movie needs trimming support; without it a toast
                                // explains and no chooser opens.
                                if (!CustomApplication.isMovieTrimmingAvailable()) {
                                    Toast.makeText(MyPageActivity.this, R.string.sub_content_add_btn_error, Toast.LENGTH_LONG).show();
                                    break;
                                }
                                // The movie id is kept for the change; a null id skips the change
                                // entirely.
                                setSubMovieId(content.getMovieId());
                                subContentManager.showSourceChooser(MyPageActivity.this, movieIntentHelper, imagePicker);
                            }
                            break;
                    }
                    break;
                case 1:
                    getSubContentManager().showContentPreview(MyPageActivity.this, content);
                    break;
            }
        }


        @Override
        public void onContentSelected(SubContent content) {
            Boolean isApproval = content.getIsApproval();
            // Items that are not approved, including those with a null approval value, ignore
            // taps, so only approved content offers these options.
            if (isApproval == null || !isApproval) {
                return;
            }

            String[] contentOptions = {getString(R.string.sub_content_my_page_change), getString(R.string.sub_content_my_page_edit), getString(R.string.button_common_cancel)};
            DialogInterface.OnClickListener listener = (DialogInterface dialog, int which) -> handleOption(content, dialog, which);
            AlertDialogFactory.createItemsAlert(MyPageActivity.this,
                    contentOptions, listener)
                    .show();
        }

        @Override
        public void onContentAdd(SubContent.ContentType contentType) {
            switch (contentType) {
                case IMAGE:
                    // A new image uses mode 2 with id 0, so the cropped result goes to the grid as
                    // a new item.
                    prepareNewImage();
                    showImageSourceDialog();
                    break;
                case MOVIE:
                    if (!CustomApplication.isMovieTrimmingAvailable()) {
                        Toast.makeText(MyPageActivity.this, R.string.sub_content_add_btn_error, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // For a new movie the movie id is reset to 0; subContentId keeps whatever
                    // value it last had.
                    resetSubMovieId();
                    subContentManager.showMovieChangeAlert(MyPageActivity.this, movieIntentHelper, imagePicker);
                    break;
            }
        }
    };


    /**
     * Both choices lead back to onActivityResult with request code 1: the gallery directly, and
     * the camera after permission is granted for mode 1001. The camera is refused with a toast
     * while CallPermitManager holds a call id, and the gallery choice is refused when no activity
     * can handle the pick intent.
     */
    public void showImageSourceDialog() {
        AlertDialogFactory.createItemsAlert(this,
            Arrays.asList(
                getString(R.string.dialog_select_photo_from_camera),
                getString(R.string.dialog_select_photo_from_library)).toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if (CallPermitManager.getInstance().hasCallId()) {
                                    Toast.makeText(MyPageActivity.this, R.string.activity_call_phone_now_calling_error, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                imagePicker.requestPermission(MyPageActivity.this, 1001);
                                break;
                            case 1:
                                Intent galleryIntent = photoIntentHelper.createPickImageIntent();
                                if (galleryIntent == null || galleryIntent.resolveActivity(getPackageManager()) == null) {
                                    Toast.makeText(MyPageActivity.this, R.string.common_not_found_gallery_intent, Toast.LENGTH_LONG).show();
                                    break;
                                }
                                startActivityForResult(galleryIntent, 1);
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    protected int getTargetType() {
        return ScreenType.MY_PAGE.getValue();
    }

    /**
     * Request codes are checked one after another rather than as exclusive branches. 1 is a picked
     * or captured image that goes to cropping, Crop.REQUEST_CROP is the crop result, 2 and 4 are
     * picked or captured movies that go to trimming, and 10101 is the trimmer's result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled result for any request code ends here, so none of the handlers below need to
        // check for cancellation.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // 1: カメラ・ギャラリーで選択した画像
        if (requestCode == 1) {
            Uri imageUri = photoIntentHelper.handleResult(this, requestCode, resultCode, intent);
            // The crop output is always the same cache file, so each crop overwrites the previous
            // one.
            Uri croppedFile = Uri.fromFile(new File(getCacheDir(), "cropped"));
            // A null bitmap, for example from an unreadable URI, shows a dialog that cannot be
            // closed by an outside touch and stops before cropping.
            Bitmap resizedBitmap = BitmapUtil.loadScaledBitmap(this, imageUri);
            if (resizedBitmap == null) {
                AlertDialog dialog = new ErrorDialogBuilder(this,
                        getString(R.string.dialog_select_photo_error_title),
                        getString(R.string.dialog_select_photo_error_body), null)
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
            }
            // The scaled bitmap is written to a temporary JPEG that becomes the crop source, and
            // the crop is forced to a square.
            File tmpF = BitmapUtil.saveTempJpeg(this, resizedBitmap);
            Uri sorceF = Uri.fromFile(tmpF);
            Crop.of(sorceF, croppedFile).asSquare().start(this);
        }
        if (requestCode == Crop.REQUEST_CROP) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(intent));
                // The crop is scaled to 400 by 400 pixels; since the crop is square, this does not
                // distort it.
                bitmap = Bitmap.createScaledBitmap(bitmap, Integer.parseInt("400"), Integer.parseInt("400"), true);
                // Mode 2 hands the bitmap to the grid with the stored ids; any other mode uploads
                // it as the profile photo.
                if (uploadMode == 2) {
                    subContentManager.showImagePreview(this, bitmap, subContentId, subMovieId);
                } else {
                    AlertDialog dialog = this.progressDialog;
                    uploadProfileImage(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorDialogBuilder.createNetworkErrorDialog(this, null).show();
            }
        }
        // 2, 4: 選択・撮影した動画をトリミング画面へ渡す
        if (requestCode == 2 || requestCode == 4) {
            Intent videoIntent = new Intent(this, VideoTrimmerActivity.class);
            // If the result carries no data URI, the trimmer starts without a video extra.
            if (intent != null && intent.getData() != null) {
                videoIntent.putExtra("INTENT_PARAM_VIDEO_URI", intent.getData().toString());
            }
            startActivityForResult(videoIntent, 10101);
        }
        if (requestCode == 10101 && intent != null) {
            // Missing start or end extras default to 0, and the values are passed to the grid
            // together with the ids stored when the pick began.
            int startMillis = intent.getIntExtra("INTENT_PARAM_START_SECONDS", 0);
            int endMillis = intent.getIntExtra("INTENT_PARAM_END_SECONDS", 0);
            String videoPath = intent.getStringExtra("INTENT_PARAM_VIDEO_URI");
            subContentManager.showMoviePreview(this, videoPath, startMillis, endMillis, subContentId, subMovieId);
        }
    }


    @Override
    public void onBackPressed() {

        // Fragments are asked in list order, and the first BackHandler that returns true stops the
        // search so the activity does not finish.
        List<Fragment> fragments =  getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof MyPageActivity.BackHandler && ((MyPageActivity.BackHandler)fragment).handleBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    public void onClickBackBtn(View v) {
        finish();
    }

    public void onClickChangeImageBtn(View v) {
        prepareImageChange();
        showImageSourceDialog();
    }


    public void onClickCheckProfileBtn(View v) {
        //プロフィール確認（ユーザ詳細へ遷移）
        startActivity(UserActivity.createIntent(this, UserSession.getCachedUser()));
    }

    public void onClickHeaderProfileBtn(View v) {
        //ストア画面へ遷移
        StoreActivity.openStore(this);
    }

    /**
     * Disabled rows, such as the birthday row after a change, ignore clicks, and views that map to
     * no profile field open nothing.
     */
    public void onClickProfile(View profile) {
        if (!profile.isEnabled()) {
            return;
        }
        ProfileItem item = ProfileDialogs.getProfileFieldByView(profile);
        if (item != null) {
            openProfileEditor(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has already redirected elsewhere, setup is skipped and the layout is
        // never set.
        if (redirected) {
            return;
        }
        setContentView(R.layout.activity_my_page_main);

        session = new UserSession();
        restrictionChecker = new ProfileCompletionChecker(this);
        photoIntentHelper = new MediaIntentProvider(this);
        movieIntentHelper = new MediaChooser(this);
        // Permission results reach this listener through onRequestPermissionsResult. Mode 1001
        // opens the photo camera and returns with request code 1, and mode 1007 opens the movie
        // camera and returns with request code 4; a denial does nothing.
        imagePicker = new CameraPermissionHelper(new CameraPermissionHelper.CameraPermissionListener() {
            @Override
            public void onDenied(int requestCode, int resultCode) {
            }

            @Override
            public void onGranted(int pickMode) {
                switch (pickMode) {
                    case 1001: {
                        Intent cameraIntent = photoIntentHelper.createCaptureIntent();
                        // Without a camera intent, or with no activity able to handle it, a toast
                        // is shown and nothing starts.
                        if (cameraIntent == null || cameraIntent.resolveActivity(getPackageManager()) == null) {
                            Toast.makeText(MyPageActivity.this, R.string.common_not_found_camera_intent, Toast.LENGTH_LONG).show();
                            break;
                        }
                        startActivityForResult(cameraIntent, 1);
                        break;
                    }
                    case 1007: {
                        Intent cameraIntent = movieIntentHelper.getCaptureIntent();
                        if (cameraIntent != null) {
                            startActivityForResult(cameraIntent, 4);
                        } else {
                            Toast.makeText(MyPageActivity.this, R.string.sub_movie_dialog_select_from_camera_error, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
            }
        });
        // 表示するViewを検索して変数に代入
        bindViews();
        profileImageArea.setOnClickListener(this::onClickChangeImageBtn);
        bindProfileClicks();

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        float screenDensity = getResources().getDisplayMetrics().density;

        // Spacing in pixels scales with density: at 2.0, the margin is 16, the side padding is 10
        // and the horizontal margin is 26.
        int margin = (int) (8.0F * screenDensity);
        // The sub-image cell size and the profile photo size both come from the same dimension
        // resource.
        int subImageSize = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.my_page_user_image_size);
        int profileImageSize = CustomApplication.appContext.getResources().getDimensionPixelSize(R.dimen.my_page_user_image_size);
        int sidePadding = (int) (screenDensity * 5.0F);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(profileImageSize, profileImageSize);
        int horizontalMargin = margin + sidePadding;
        layoutParams.setMargins(horizontalMargin, margin, horizontalMargin, margin);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        profileImageArea.setLayoutParams(layoutParams);

        subImageContainer.setPadding(sidePadding, 0, sidePadding, 0);
        subMovieContainer.setPadding(sidePadding, 0, sidePadding, 0);

        if (!CustomApplication.isSubMovieAvailable()) {
            subMovieTitle.setVisibility(View.GONE);
            subMovieContainer.setVisibility(View.GONE);
        }

        //サブ画像・動画の表示領域を生成
        ViewGroup contentArea = CustomApplication.isSubMovieAvailable() ? subMovieContainer : null;
        subContentManager = new SubContentGrid(this, subImageSize, margin, subImageContainer, contentArea, subContentListener);
        showProfile();

        // サブ動画アップロードから起動された場合は動画の追加を開始
        boolean isFromSubMovieCommand = getIntent().getBooleanExtra("INTENT_KEY_IS_FROM_UPLOAD_SUB_MOVIE_COMMAND", false);
        if (isFromSubMovieCommand) {
            UserProfile user = UserSession.getCachedUser();
            final SubContent.ContentType contentType = SubContent.ContentType.MOVIE;
            int contentCount = user.countContentsOfType(contentType);
            // Adding a movie starts automatically only when the cached user has fewer than 10
            // movies; at 10 or more the page just opens.
            if (contentCount < 10) {
                subContentListener.onContentAdd(contentType);
            }
        }
        //最新のプロフィールを取得
        loadProfileInfo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets the helper call onGranted or onDenied for the mode that asked
        // for permission.
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
