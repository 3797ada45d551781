/*
 * Builds the Android dialogs used to edit profile fields and turns their results into callback
 * calls. Each show method reads the current value from a UserProfile to preselect or prefill its
 * dialog. A private handler then reports a ProfileItem together with a value: a LabeledOption, a
 * list of them, a Country, a Date or a string. Choice dialogs rely on getLabels and toChoice
 * agreeing on numbering: single choice maps the tapped row straight to an option number, while
 * multi choice maps row i to number i+1. The static helpers map views to fields, fields to input
 * kinds and ids or options to display text.
 */
package jp.garlero.util.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import app.model.ProfileCompletionChecker;

import app.model.gender.BaseType;
import app.model.gender.CharmPointType;
import app.model.gender.EmptyChoice;
import app.model.gender.Gender;
import app.model.gender.JobType;
import app.model.gender.LabeledOption;
import app.model.gender.PersonalityType;
import app.model.gender.ProfileItem;
import app.model.gender.StyleType;
import app.model.gender.UseTimeType;
import app.model.gender.UserAttributeType;

import app.model2.Country;
import app.model2.UserProfile;

import app.dialog.ErrorDialogBuilder;
import app.dialog.InputDialogBuilder;
import app.dialog.InputTextDialog;
import app.dialog.OkCancelDialogBuilder;
import app.dialog.PrefectureAreaDialog;
import app.dialog.DatePickerHelper;

import app.util.PrefectureFinder;
import app.util.SessionStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.garlero.R;

import text.StringUtils;

/**
 * プロフィール編集に必要な各種ダイアログについてのクラス
 */
public class ProfileDialogs {

    /**
     * 文字入力ダイアログコールバック
     */
    public interface TextCallback {
        /**
         *
         * プロフィール項目と入力された文字
         * 入力時
         */
        void onTextSubmitted(ProfileItem field, String text);

        /**
         * キャンセル時
         */
        void onCancel();
    }

    /**
     * 文字入力ダイアログコールバック
     */
    public interface TextEntryCallback {
        /**
         *
         * プロフィール項目と入力された文字
         * 入力時
         */
        void onTextEntered(ProfileItem field, String text);
    }

    /**
     * 単一選択ダイアログコールバック
     */
    public interface SingleChoiceCallback {
        /**
         *
         * プロフィール項目と選択されたもの
         * 選択時
         */
        void onChoiceSelected(ProfileItem field, LabeledOption selection);
    }

    /**
     * 複数選択ダイアログコールバック
     */
    public interface MultiChoiceCallback {
        /**
         *
         * プロフィール項目と選択されたもの
         * 選択時
         */
        void onMultiChoiceSelected(ProfileItem field, List<LabeledOption> selections);
    }

    /**
     * 地域選択ダイアログコールバック
     */
    public interface AreaCallback {
        /**
         * 地域選択時
         */
        void onAreaSelected(ProfileItem field, Country selectedCountry);
    }

    /**
     * 日付選択ダイアログコールバック
     */
    public interface DateCallback {
        /**
         * 日付選択時
         */
        void onDateSelected(ProfileItem field, Date value);
    }

    /**
     * プロフィール入力タイプ
     */
    public enum ProfileInputType {
        /**
         * 自由
         */
        FREE_FORMAT,
        /**
         * 自己紹介
         */
        PR,
        /**
         * 生年月日
         */
        BIRTH,
        /**
         * 地域
         */
        AREA,
        /**
         * タイプ
         */
        TYPE,
        /**
         * 複数タイプ
         */
        TYPE_MULTI
    }

    //--------------------------------------------------------------------
    // プロフィール選択ダイアログ
    //--------------------------------------------------------------------
    /**
     * 単一選択
     */
    public static void showSingleChoiceDialog(
            Activity activity, final ProfileItem field, final SingleChoiceCallback cb) {
        // The tapped row index goes to toChoice unchanged. For USE_TIME, JOB and STYLE, getLabels
        // puts the empty label at row 0, so row 2 becomes that type's valueOf(2); a number for
        // which valueOf gives null comes back as EmptyChoice.EMPTY. The list has no buttons, so
        // dismissing it without a tap never calls the callback.
        new AlertDialog.Builder(activity)
                .setTitle(field.getLabel(true, null))
                .setItems(getLabels(field), (dlgif, which) ->
                        onSingleChoiceSelected(cb, field, dlgif, which))
                .create()
                .show();
    }
    /**
     * 地域選択
     */
    public static void showAreaDialog(
            Activity activity, final ProfileItem field, UserProfile profile, final AreaCallback cb) {
        // Only the AREA field opens a dialog; for any other field the call does nothing and the
        // callback is never reached.
        if (field == ProfileItem.AREA) {
            Country c = profile.prefecture;
            String ttl = activity.getString(R.string.dialog_pa_select_area);
            // The picker starts from the profile's current prefecture, and a confirmed choice is
            // forwarded as the Country the dialog returns.
            PrefectureAreaDialog dlg = new PrefectureAreaDialog(
                ttl, activity, false, c, new PrefectureAreaDialog.Callback() {

                @Override
                public void onSelected(Country selectedData) {
                    cb.onAreaSelected(field, selectedData);
                }

                // Cancelling leaves the profile untouched, and AreaCallback has no cancel method,
                // so nothing is reported.
                @Override
                public void onCancel() {
                    // nothing to do
                }

            });
            dlg.show();
        }
    }

    /**
     * 生年月日選択
     */
    public static void showBirthdayDialog(
            final Activity activity, final ProfileItem field, 
            UserProfile profile, final DateCallback cb) {
        // A confirmation dialog comes first; its listener opens the date picker seeded with
        // profile.birthday, whose result reaches the callback through onBirthdaySelected and
        // dispatchDate.
        new OkCancelDialogBuilder(activity, null, 
                activity.getString(R.string.my_page_change_birthday),
                (dlgif, which) -> onBirthdaySelected(
                        activity, profile, cb, field, dlgif, which),
                null).create().show();
    }
    /**
     * フリー入力
     */
    public static void showFreeTextDialog(
            final Activity activity, final ProfileItem field, 
            UserProfile profile, final TextEntryCallback cb) {
        // The input is prefilled with profile.username whatever field is passed, and
        // handleTextInput checks the entered text before the callback sees it.
        InputDialogBuilder.createInputDialog(
                activity,
                field.getLabel(true, null),
                profile.username,
                20,
                (String text) -> handleTextInput(activity, cb, field, text)
        ).show();
    }
    /**
     * 複数選択
     */
    public static void showMultiChoiceDialog(
            final Activity activity, final ProfileItem field, 
            UserProfile profile, final MultiChoiceCallback cb) {
        // Same as the cancelable variant with cancelable set to true.
        showCancelableMultiChoiceDialog(activity, field, profile, true, cb);
    }
    /**
     * Preselects the stored ids of PERSONALITY, USER_ATTRIBUTE or CHARM_POINT; any other field
     * opens with nothing checked. The callback fires only from the OK button, with options built
     * from the checked array as it is at that moment.
     */
    public static void showCancelableMultiChoiceDialog(
            final Activity activity, final ProfileItem field, 
            UserProfile profile, boolean cancelable, final MultiChoiceCallback cb) {
        List<Integer> ids = null;
        if (field == ProfileItem.PERSONALITY) {
            ids = profile.profile.personalities;
        } else if (field == ProfileItem.USER_ATTRIBUTE) {
            ids = profile.profile.appealPoints;
        } else if (field == ProfileItem.CHARM_POINT) {
            ids = profile.profile.charmPoints;
        }
        // A field without stored ids, or a null list, counts as no selection so the loop below can
        // run.
        if (ids == null) ids = new ArrayList<>();

        String[] labels = getLabels(field);
        if (labels == null) return;

        final boolean[] checked = new boolean[labels.length];
        // Stored ids are 1-based while the checked array is 0-based: with 5 labels, ids [1, 3, 7]
        // check rows 0 and 2, and 7 is skipped because it lies outside 1..5 and would overrun the
        // array.
        for (Integer id: ids) {
            if (id < 1 || id >= checked.length+1) { continue; }
            checked[id-1] = true;
        }

        // The same checked array seeds the initial ticks, is updated by setChoiceChecked on every
        // tap and is read by onMultiChoiceConfirmed on OK, so it holds the live selection.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(field.getLabel(true, null))
                .setMultiChoiceItems(getLabels(field), checked,
                  (DialogInterface dlgif, int which, boolean check) ->
                    setChoiceChecked(checked, dlgif, which, check))
                .setPositiveButton(activity.getString(R.string.common_ok),
                    (dlgif, which) -> onMultiChoiceConfirmed(checked, field, cb, dlgif, which))
                .create();
        // With cancelable false, back press and outside touch cannot close the dialog, which
        // leaves OK as the way out.
        dialog.setCancelable(cancelable);
        dialog.show();
    }
    
    //--------------------------------------------------------------------
    // 自己紹介ダイアログ
    //--------------------------------------------------------------------
    public static void showTextDialog(
            final Activity activity, final ProfileItem field,
            UserProfile profile, ProfileCompletionChecker listener, final TextCallback cb) {
        // Defaults: the dialog can be cancelled, empty text is rejected and no custom empty-error
        // message is given.
        showTextDialogWithOptions(
                activity, field, profile, listener, true, false, null, cb
        );
    }

    public static void showTextDialogWithOptions(
            final Activity activity, final ProfileItem field,
            UserProfile profile, ProfileCompletionChecker listener,
            boolean cancelable, boolean canEmpty,
            String emptyError, final TextCallback cb) {
        // The editor is prefilled with profile.pr regardless of field; emptyError and listener are
        // handed to InputTextDialog as they are.
        Dialog dialog = new InputTextDialog(
                activity, field.getLabel(true, null), profile.pr, emptyError, 1000, 30, listener,
                new InputTextDialog.InputTextListener() {
                    @Override
                    public void onConfirm(String comment) {
                        // TextUtils.isEmpty counts null and "" as empty but not whitespace, so a
                        // string of spaces passes here, unlike the blank check in handleTextInput.
                        // On rejection the alert is shown and the callback is skipped.
                        if (!canEmpty && TextUtils.isEmpty(comment)) {
                            showEmptyAlert(activity);
                            return;
                        }
                        cb.onTextSubmitted(field, comment);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel is reported to the caller here, unlike in the area dialog.
                        cb.onCancel();
                    }
                });

        dialog.setCancelable(cancelable);
        dialog.show();
    }
    //--------------------------------------------------------------------
    // Utilities
    //--------------------------------------------------------------------
    /**
     * プロフィール入力項目表示のIDまとめ
     */
    public static ArrayList<Integer> getProfileViewIds() {
        // A new list is built on each call, so callers may change it; it holds the twelve ids that
        // getProfileFieldByView recognises.
        ArrayList<Integer> ret = new ArrayList<>();
        ret.add(R.id.profile_view_name);
        ret.add(R.id.profile_view_key);
        ret.add(R.id.profile_view_area);
        ret.add(R.id.profile_view_birthday);
        ret.add(R.id.profile_view_gender);
        ret.add(R.id.profile_view_pr);
        ret.add(R.id.profile_view_use_time);
        ret.add(R.id.profile_view_personality);
        ret.add(R.id.profile_view_job);
        ret.add(R.id.profile_view_user_attribute);
        ret.add(R.id.profile_view_style);
        ret.add(R.id.profile_view_charm_point);
        return ret;
    }

    /**
     * ビューで選択されたプロフィール項目
     */
    public static ProfileItem getProfileFieldByView(View v) {
        // Each id from getProfileViewIds maps to one field; any other view id yields null, so
        // callers must check the result.
        switch (v.getId()) {
            case R.id.profile_view_name:
                return ProfileItem.NAME;
            case R.id.profile_view_key:
                return ProfileItem.KEY;
            case R.id.profile_view_area:
                return ProfileItem.AREA;
            case R.id.profile_view_pr:
                return ProfileItem.PR;
            case R.id.profile_view_birthday:
                return ProfileItem.BIRTHDAY;
            case R.id.profile_view_gender:
                return ProfileItem.GENDER;
            case R.id.profile_view_use_time:
                return ProfileItem.USE_TIME;
            case R.id.profile_view_job:
                return ProfileItem.JOB;
            case R.id.profile_view_style:
                return ProfileItem.STYLE;
            case R.id.profile_view_personality:
                return ProfileItem.PERSONALITY;
            case R.id.profile_view_user_attribute:
                return ProfileItem.USER_ATTRIBUTE;
            case R.id.profile_view_charm_point:
                return ProfileItem.CHARM_POINT;
        }
        return null;
    }

    /**
     * プロフィール項目のタイプ
     */
    public static BaseType getFieldCategory(ProfileItem field) {
        // Every listed field and the fallthrough both return BASE, so any non-null field gets
        // BASE; a null field throws NullPointerException at the switch.
        switch (field) {
            case NAME:
            case KEY:
            case BIRTHDAY:
            case PR:
            case GENDER:
            case USE_TIME:
            case JOB:
            case STYLE:
            case PERSONALITY:
            case USER_ATTRIBUTE:
            case CHARM_POINT:
            case AREA:
                return BaseType.BASE;
        }
        return BaseType.BASE;
    }

    public static String[] getLabels(ProfileItem field) {
        // The list starts with the empty label and is used only by the cases that break out below.
        List<String> resourceList = new ArrayList<>();
        String resources = EmptyChoice.EMPTY.getLabel();
        resourceList.add(resources);

        String[] ret = new String[0];

        // GENDER and the three multi-choice types return their labels as they are, with no empty
        // row. USE_TIME, JOB and STYLE break out and get the empty label prepended, so their row n
        // stands for option n. Any other field keeps the zero-length ret and ends up with just the
        // empty label.
        switch (field) {
            case GENDER:
                return Gender.getLabels();
            case USE_TIME:
                ret = UseTimeType.getLabels();
                break;
            case JOB:
                ret = JobType.getLabels();
                break;
            case STYLE:
                ret = StyleType.getLabels();
                break;
            case PERSONALITY:
                return PersonalityType.getLabels();
            case USER_ATTRIBUTE:
                return UserAttributeType.getLabels();
            case CHARM_POINT:
                return CharmPointType.getLabels();
        }
        resourceList.addAll(Arrays.asList(ret));
        // toArray(ret) allocates a new array whenever ret is too short, which is always the case
        // here because the list holds one more element; ret only sets the String[] type.
        return resourceList.toArray(ret);
    }

    /**
     * Picks which kind of dialog a field needs; fields not listed return null.
     */
    public static ProfileInputType getInputType(ProfileItem field) {
        switch (field) {
            case NAME:
            case KEY:
                return ProfileInputType.FREE_FORMAT;
            case BIRTHDAY:
                return ProfileInputType.BIRTH;
            case PR:
                return ProfileInputType.PR;
            case GENDER:
            case USE_TIME:
            case JOB:
            case STYLE:
                return ProfileInputType.TYPE;
            case PERSONALITY:
            case USER_ATTRIBUTE:
            case CHARM_POINT:
                return ProfileInputType.TYPE_MULTI;
            case AREA:
                return ProfileInputType.AREA;

        }
        return null;
    }

    /**
     * Converts an option number into the field's LabeledOption through that type's valueOf. Fields
     * without a choice type, and numbers for which valueOf gives null, return EmptyChoice.EMPTY
     * rather than null.
     */
    public static LabeledOption toChoice(ProfileItem field, int number) {
        LabeledOption ret = null;
        switch (field) {
            case GENDER:
                ret = Gender.valueOf(number);
                break;
            case USE_TIME:
                ret = UseTimeType.valueOf(number);
                break;
            case JOB:
                ret = JobType.valueOf(number);
                break;
            case STYLE:
                ret = StyleType.valueOf(number);
                break;
            case PERSONALITY:
                ret = PersonalityType.valueOf(number);
                break;
            case USER_ATTRIBUTE:
                ret = UserAttributeType.valueOf(number);
                break;
            case CHARM_POINT:
                ret = CharmPointType.valueOf(number);
                break;
        }
        return (ret == null) ? EmptyChoice.EMPTY : ret;
    }

    /**
     * Searches the prefecture list held by SessionStore; a null id, or an id with no match, gives
     * an empty string instead of null.
     */
    public static String getAreaNameById(Long id) {
        if (id == null) {
            return "";
        }
        final Country country = PrefectureFinder.findItemById(
                SessionStore.getPrefectures(), id);

        if (country == null) {
            return "";
        } else {
            return country.name;
        }
    }
    /**
     * Joins the options' labels with line breaks, so options labelled A and B give A and B on
     * separate lines. A null or empty list, or an element that is not a LabeledOption (the cast
     * throws), gives an empty string.
     */
    public static String joinLabels(List<?> options) {
        if (options != null && !options.isEmpty()) {
            String[] labels = new String[options.size()];
            try {
                for (int i = 0; i < options.size(); i++) {
                    labels[i] = ((LabeledOption)options.get(i)).getLabel();
                }
                return StringUtils.join(labels, "\n");
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    //--------------------------------------------------------------------
    // ダイアログのコールバック処理
    //--------------------------------------------------------------------
    private static void dispatchDate(DateCallback cb, ProfileItem field, Date date) {
        cb.onDateSelected(field, date);
    }
    
    /**
     * Runs from the confirmation dialog's listener; the dialog and which arguments are ignored,
     * and the picker opens at the stored birthday.
     */
    private static void onBirthdaySelected(
            Activity activity, UserProfile profile, DateCallback cb, ProfileItem field,
            DialogInterface dialog, int which) {
        DatePickerHelper.showDatePicker(activity, profile.birthday, date ->
                dispatchDate(cb, field, date));
    }
    
    private static void handleTextInput(
            Activity activity, TextEntryCallback cb, ProfileItem field, String text) {
        // Empty or blank text shows the error alert and skips the callback; anything else is
        // passed on unchanged, including leading or trailing spaces.
        if (text.isEmpty() || StringUtils.isBlank(text)) {
            showEmptyAlert(activity);
        } else {
            cb.onTextEntered(field, text);
        }
    }
    
    /**
     * Mirrors each tap into the shared checked array; which is the row index, and it lines up with
     * the array because both come from getLabels.
     */
    private static void setChoiceChecked(boolean[] checked, DialogInterface dl, int which, boolean it) {
        checked[which] = it;
    }
    
    /**
     * Row i stands for option number i+1, so checked [true, false, true] yields options 1 and 3 in
     * row order.
     */
    private static void onMultiChoiceConfirmed(
            boolean[] checked, ProfileItem field, MultiChoiceCallback cb, DialogInterface dlgif, int which) {
        List<LabeledOption> selection = new ArrayList<>();

        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                LabeledOption option = toChoice(field, (i+1));
                selection.add(option);
            }
        }
        // With no ticks the callback still gets a one-element list holding EmptyChoice.EMPTY, so
        // it never receives an empty list.
        if (selection.isEmpty()) {
            selection.add(EmptyChoice.EMPTY);
        }
        cb.onMultiChoiceSelected(field, selection);
    }
    
    /**
     * Single choice passes the row index unchanged; rows line up with option numbers as described
     * in showSingleChoiceDialog.
     */
    private static void onSingleChoiceSelected(
            SingleChoiceCallback cb, ProfileItem field, DialogInterface dlgif, int which) {
        cb.onChoiceSelected(field, toChoice(field, which));
    }
    
    /**
     * Called by handleTextInput and showTextDialogWithOptions to report rejected empty input.
     */
    public static void showEmptyAlert(Activity activity) {
        String title = activity.getString(R.string.register_takeover_account_alert_title_err);
        String message = activity.getString(R.string.dialog_common_empty);
        new ErrorDialogBuilder(activity, title, message, null).show();
    }
}
