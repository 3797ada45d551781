/*
 * Describes the rows of a profile screen. Each constant has a numeric id, a label and an icon
 * resource, and two rows compute their label or visibility from genders at call time.
 * USER_ATTRIBUTE resolves its label through userAttributeLabel, and CHARM_POINT resolves its
 * visibility through isCharmPointShown; both read the signed-in user from UserSession's cache and,
 * when another profile is shown, that profile's gender. isShowRow applies AppConfig feature flags
 * before any per-row rule.
 */
package app.model.gender;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.model.UserSession;
import app.model2.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import app.util.AppConfig;

/** プロフィール項目 */
public enum ProfileItem {
    NAME(0, CustomApplication.appContext.getString(R.string.my_page_name), R.drawable.ic_profile_item_name),
    KEY(1, CustomApplication.appContext.getString(R.string.my_page_key), R.drawable.ic_profile_item_key),
    AREA(2, CustomApplication.appContext.getString(R.string.common_area), R.drawable.ic_profile_item_area),
    BIRTHDAY(3, CustomApplication.appContext.getString(R.string.my_page_birthday), R.drawable.ic_profile_item_birthday),
    GENDER(4, CustomApplication.appContext.getString(R.string.common_gender), R.drawable.ic_profile_item_gender),
    PR(5, CustomApplication.appContext.getString(R.string.common_pr), R.drawable.ic_profile_item_pr),
    USE_TIME(6, CustomApplication.appContext.getString(R.string.common_use_time), R.drawable.ic_profile_item_use_time),
    PERSONALITY(7, CustomApplication.appContext.getString(R.string.common_personality), R.drawable.ic_profile_item_personality),
    JOB(8, CustomApplication.appContext.getString(R.string.common_job), R.drawable.ic_profile_item_job),
    /**
     * getLabel never returns this cached text, because a LabelSource is set and always consulted;
     * the same string reappears as the no-user fallback in userAttributeLabel.
     */
    USER_ATTRIBUTE(9, CustomApplication.appContext.getString(R.string.common_user_attribute_for_female_partner),
            R.drawable.ic_profile_item_user_attribute, ProfileItem::userAttributeLabel, null),
    STYLE(10, CustomApplication.appContext.getString(R.string.common_style), R.drawable.ic_profile_item_style),
    CHARM_POINT(11, CustomApplication.appContext.getString(R.string.common_charm_point), R.drawable.ic_profile_item_charm_point,
            null, ProfileItem::isCharmPointShown);

    private int value;
    private final String label;
    private final int iconResId;
    private final LabelSource labelSource;
    private final VisibilityRule visibilityRule;

    /**
     * Rows built with this constructor have no LabelSource or VisibilityRule, so getLabel returns
     * the cached label and isShowRow depends only on feature flags.
     */
    ProfileItem(int val, String label, int iconId){
        this(val, label, iconId, null, null);
    }

    ProfileItem(int val, String label, int iconId, LabelSource labelSource, VisibilityRule visibilityRule){
        this.value = val;
        this.label = label;
        this.iconResId = iconId;
        this.labelSource = labelSource;
        this.visibilityRule = visibilityRule;
    }

    /** 動的項目のラベル解決 */
    protected interface LabelSource {
        String resolveLabel(boolean isOwnProfile, UserProfile presentProfile);
    }

    /** 動的項目の表示可否判定 */
    protected interface VisibilityRule {
        boolean isVisible(boolean isOwnProfile, UserProfile presentProfile);
    }

    /**
     * Without a cached signed-in user, the label falls back to the female-partner wording.
     */
    private static String userAttributeLabel(boolean isOwnProfile, UserProfile presentProfile) {
        UserProfile selfProfile = UserSession.getCachedUser();
        if (selfProfile == null) {
            return CustomApplication.appContext.getString(R.string.common_user_attribute_for_female_partner);
        }

        int labelResId;
        // On the viewer's own profile, or when no profile is passed, the viewer's own gender
        // decides; otherwise the viewed profile's gender decides. Any gender other than MALE,
        // including null, selects the female wording, so a MALE viewer on their own page gets the
        // male my-page string.
        if (isOwnProfile || presentProfile == null) {
            labelResId = selfProfile.getGender() == Gender.MALE
                    ? R.string.common_user_attribute_for_male_my_page
                    : R.string.common_user_attribute_for_female_my_page;
        } else {
            labelResId = presentProfile.getGender() == Gender.MALE
                    ? R.string.common_user_attribute_for_male_partner
                    : R.string.common_user_attribute_for_female_partner;
        }
        return CustomApplication.appContext.getString(labelResId);
    }

    private static boolean isCharmPointShown(boolean isOwnProfile, UserProfile presentProfile) {
        UserProfile selfProfile = UserSession.getCachedUser();
        if (selfProfile == null) {
            return false;
        }
        // Uses the same viewer-or-viewed choice as userAttributeLabel: the charm point row shows
        // unless that gender is MALE. A MALE viewer opening a FEMALE profile sees it, while on
        // their own page it is hidden.
        if (isOwnProfile || presentProfile == null) {
            return selfProfile.getGender() != Gender.MALE;
        }
        return presentProfile.getGender() != Gender.MALE;
    }

    /**
     * プロフィール項目をvalueから返す
     * @param value 対象値
     * @return ProfileItem
     */
    public static ProfileItem valueOf(int value) {
        // Ids run 0 to 11 in declaration order; an unknown id returns null.
        for (ProfileItem item : ProfileItem.values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }

    public Drawable getIconImage() {
        // Resolves the drawable from appContext on every call instead of caching it.
        return ContextCompat.getDrawable(CustomApplication.appContext, iconResId);
    }

    public String getLabel(boolean isOwnProfile, UserProfile presentProfile) {
        if (labelSource != null) {
            return labelSource.resolveLabel(isOwnProfile, presentProfile);
        }
        return label;
    }

    /**
     * セルの表示有無
     * @param isOwnProfile 自身のプロフィール画面か
     * @return boolean
     */
    public boolean isShowRow(boolean isOwnProfile, UserProfile presentProfile) {
        // These rows are hidden together when the extended-profile flag is off; the list is
        // rebuilt on each call.
        List<ProfileItem> availableItems = new ArrayList<>(Arrays.asList(
                ProfileItem.PR, ProfileItem.USER_ATTRIBUTE, ProfileItem.CHARM_POINT));
        if (!AppConfig.featureFlags.isExtendedProfileEnabled() && availableItems.contains(this)) {
            return false;
        }
        if (!AppConfig.featureFlags.isGenderVisible() && this == ProfileItem.GENDER) {
            return false;
        }
        // The flag checks run first, so a VisibilityRule is consulted only for rows that pass
        // them. With the extended flag off, CHARM_POINT stays hidden even for a non-male profile.
        if (visibilityRule != null) {
            return visibilityRule.isVisible(isOwnProfile, presentProfile);
        }
        return true;
    }
}
