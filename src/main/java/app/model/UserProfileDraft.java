/*
 * Holds the editable values of a new profile form: nickname, gender, birthday and area. Static
 * initialisation reads the nickname hint and a random nickname array from application resources,
 * so CustomApplication.appContext must be set before the class is first used. Each new instance
 * draws a random nickname and starts the birthday at the date from DateUtils.getCutoffCalendar. It
 * also picks a default prefecture from the session's prefecture list.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.content.Context;

import app.model.gender.Gender;
import app.model2.Country;
import app.util.PrefectureFinder;
import app.util.SessionStore;
import app.util2.DateUtils;

import kotlin.random.Random;
import kotlin.random.RandomKt;

import java.util.Calendar;
import java.util.Date;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import kotlin.collections.ArraysKt;

public final class UserProfileDraft {
    private static final String defaultNickname;
    private static final String[] RANDOM_NAME_LIST;
    private final String nickname;
    /**
     * An empty string means the user has typed nothing yet, and getNicknameOrDefault treats it
     * that way.
     */
    private String nicknameInput = "";
    private Gender gender = Gender.MALE;
    private Date birthday;
    private Country area;

    public final Date getBirthday() {
        return this.birthday;
    }

    public final String getBirthdayText() {
        String text = DateUtils.formatTokyo(this.birthday, "yyyy年 M月");
        return text;
    }

    public final Gender getGender() {
        return this.gender;
    }

    public final String getNickname() {
        return this.nickname;
    }

    /**
     * An empty input returns the nickname drawn at construction: input "" gives that nickname,
     * while input "Aki" gives "Aki". A null input would throw here, because length() is called on
     * it.
     */
    public final String getNicknameOrDefault() {
        String input = this.nicknameInput;
        return input.length() == 0 ? this.nickname : this.nicknameInput;
    }

    public final Country getArea() {
        return this.area;
    }

    /**
     * getIndices gives 0 to length-1 and nextInt picks within it inclusively, so with three names
     * the index is 0, 1 or 2. An empty array returns the hint text instead, because nextInt on an
     * empty range throws.
     */
    public final String pickRandomNickname() {
        String fallback = defaultNickname;
        if (RANDOM_NAME_LIST.length == 0) {
            return fallback;
        } else {
            String picked = RANDOM_NAME_LIST[RandomKt.nextInt(Random.Default, ArraysKt.getIndices(RANDOM_NAME_LIST))];
            return picked;
        }
    }

    public final void setArea(Country value) {
        this.area = value;
    }

    public final void setBirthday(Date value) {
        this.birthday = value;
    }

    public final void setGender(Gender value) {
        this.gender = value;
    }

    public final void setNicknameInput(String value) {
        this.nicknameInput = value;
    }

    static {
        new Companion(null);
        String hint = CustomApplication.appContext.getString(R.string.register_top_nickname_hint);
        defaultNickname = hint;
        Context context = CustomApplication.appContext;
        String[] names = context.getResources().getStringArray(R.array.random_nickname_list);
        RANDOM_NAME_LIST = names;
    }

    public UserProfileDraft() {
        String randomNickname = this.pickRandomNickname();
        this.nickname = randomNickname;
        Calendar cal = Calendar.getInstance();
        // clear() empties every field, so only the cutoff's YEAR (1), MONTH (2) and DAY_OF_MONTH
        // (5) are set. The birthday falls at midnight of that day, with no time of day left over.
        cal.clear();
        Calendar cutoffCal = DateUtils.getCutoffCalendar();
        cal.set(1, cutoffCal.get(1));
        cal.set(2, cutoffCal.get(2));
        cal.set(5, cutoffCal.get(5));
        Date time = cal.getTime();
        this.birthday = time;
        // The area starts at the default prefecture found in the stored prefecture list.
        Country defaultArea = PrefectureFinder.findDefaultPrefecture(SessionStore.getPrefectures());
        this.area = defaultArea;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
