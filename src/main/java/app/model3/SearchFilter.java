/*
 * Models the filters of a user search screen. Each concrete filter holds one setting, shows it to
 * the list adapter in the shape its FilterType needs (a single-choice list, a range slider or a
 * switch), and can render a summary text. The base class returns null or does nothing for every
 * shape accessor, so each subclass overrides only the ones that fit it, and callers should choose
 * accessors by getType. Filters travel between screens as Intent extras: writeToIntent stores a
 * value under a per-filter key, and the factory's fromIntent reads all three keys back into a
 * fixed list of gender, age and new-user filters, using defaults for absent keys. Titles and value
 * texts come from CustomApplication.appContext, which must be set before any filter is built or
 * rendered.
 */
package app.model3;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;

import app.model.gender.Gender;
import app.model2.UserProfile;
import app.model.UserSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.activity.SearchFilterActivity;
import jp.garlero.ui.adapter.SearchDetailFilterListAdapter;
import jp.garlero.util.app.CustomApplication;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

public abstract class SearchFilter {

  /**
   * Shared factory instance. Its constructor is private, so this is the only one.
   */
  public static final SearchFilterFactory Companion = new SearchFilterFactory();

  /**
   * Summary text for the filter row. It is null here; the gender and age filters override it, and
   * the switch filter keeps null.
   */
  public String getValueText() {
    return null;
  }

  public Float getStep() {
    return null;
  }

  public Boolean getToggleValue() {
    return null;
  }

  public List<SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice> getChoices() { return null; }

  public void setChoices(List<SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice> choiceList) { }

  public Pair<Float, Float> getRangeLimits() { return null; }

  public Pair<Float, Float> getRangeValues() { return null; }

  public void setRangeValues(Pair<Float, Float> values) { }

  /**
   * True when the filter narrows the search rather than sitting at its no-limit state.
   */
  public abstract boolean hasSelection();

  private final SearchFilterActivity.FilterType type;

  public final SearchFilterActivity.FilterType getType() {
    return this.type;
  }

  private final String title;

  public final String getTitle() {
    return this.title;
  }

  /**
   * Private, so only classes nested in this one can extend it. Type and title are fixed for the
   * filter's life, while the chosen value stays mutable in the subclasses.
   */
  private SearchFilter(SearchFilterActivity.FilterType filterType, String title) {
    this.type = filterType;
    this.title = title;
  }

  /**
   * Each subclass writes only its own key, so fromIntent can tell a missing filter, which gets a
   * default, from one that was saved as null.
   */
  public abstract void writeToIntent(Intent intent);

  /**
   * Single-choice filter over the Gender enum. A null genderTypeId means no gender is chosen.
   */
  public static final class GenderFilter extends SearchFilter {
    private Integer genderTypeId;
    public static final GenderFilterKeys keys = new GenderFilterKeys();
    
    private static String intentKey;

    public static final class GenderFilterKeys {
      private GenderFilterKeys() {
      }

      public final Integer getDefaultGenderId() {
        return GenderFilter.getDefaultGenderId();
      }

      public final String getIntentKey() {
        return GenderFilter.getIntentKey();
      }
    }

    @Override
    public String getValueText() {
      Context context = CustomApplication.appContext;
      Integer id = genderTypeId;
      int textRes;
      // Compares the raw id with each enum value. Any other id, including null, shows the
      // not-selected text.
      if (id != null && id == Gender.MALE.getValue()) {
        textRes = R.string.common_gender_male;
      } else if (id != null && id == Gender.FEMALE.getValue()) {
        textRes = R.string.common_gender_female;
      } else {
        textRes = R.string.search_detail_filter_dialog_detail_text_non_selected;
      }
      return context.getString(textRes);
    }

    public static final Integer getDefaultGenderId() {
      // The gender opposite to the current user's, worked out on every call, so a later login
      // changes it. Every gender other than MALE, including a null one, gets MALE.
      UserProfile user = UserSession.getCurrentUser();
      if (user == null) {
        return null;
      }
      return user.getGender() == Gender.MALE ? Gender.FEMALE.getValue() : Gender.MALE.getValue();
    }

    public static final String getIntentKey() {
      return GenderFilter.intentKey;
    }

    public final Integer getGenderTypeId() {
      return this.genderTypeId;
    }

    @Override
    public List<SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice> getChoices() {
      // Rebuilds the choice list from the enum on every call and marks the entry whose value
      // equals genderTypeId. With a null id, no entry is selected.
      Gender[] genders = Gender.values();
      int len = genders.length;
      ArrayList<SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice> list = new ArrayList<>(len);

      for (Gender element : genders) {
        int id = element.getValue();
        String title = element.getLabel();
        Intrinsics.checkNotNullExpressionValue(title, "it.label");
        int value = element.getValue();
        Integer selectedId = this.genderTypeId;
        boolean isSelected = selectedId != null && value == selectedId;
        list.add(new SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice(id, title, isSelected));
      }

      return list;
    }

    @Override
    public void setChoices(List<SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice> choiceList) {
      super.setChoices(choiceList);
      SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice selected = null;
      Iterator<SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice> iterator = choiceList.iterator();

      // Takes only the first selected choice, so later marked entries are ignored. If none is
      // marked, the filter goes back to no selection.
      while (iterator.hasNext()) {
        SearchDetailFilterListAdapter.SingleChoiceViewHolder.Items.Choice choice = iterator.next();
        if (choice.isSelected()) {
          selected = choice;
          break;
        }
      }

      this.genderTypeId = selected != null ? selected.getValue() : null;
    }

    @Override
    public boolean hasSelection() {
      return this.genderTypeId != null;
    }

    @Override
    public void writeToIntent(Intent intent) {
      Intrinsics.checkNotNullParameter(intent, "intent");
      // A null id is still written, so the extra exists and fromIntent reads it as null rather
      // than falling back to the default gender.
      intent.putExtra(getIntentKey(), (Serializable)this.genderTypeId);
    }

    public GenderFilter(Integer genderTypeId) {
      super(SearchFilterActivity.FilterType.SINGLE_CHOICE, CustomApplication.appContext.getString(R.string.common_gender));
      this.genderTypeId = genderTypeId;
    }

    public String toString() {
      return "GenderFilter(genderTypeId=" + this.genderTypeId + ")";
    }

    /**
     * Hash and equality depend only on genderTypeId, so two gender filters with the same id are
     * interchangeable.
     */
    public int hashCode() {
      Integer id = this.genderTypeId;
      return id != null ? id.hashCode() : 0;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof GenderFilter) {
          GenderFilter otherFilter = (GenderFilter)other;
          if (Intrinsics.areEqual(this.genderTypeId, otherFilter.genderTypeId)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    static {
      intentKey = "INTENT_KEY_GENDER";
    }
  }

  /**
   * Range-slider filter where a null minAge or maxAge means no bound on that side. The slider runs
   * from 15 to 80, while stored ages use 18 as the lowest shown age, so getRangeValues and
   * setRangeValues translate between the two scales.
   */
  public static final class AgeFilter extends SearchFilter {

    private Integer minAge;

    public final Integer getMinAge() {
      return this.minAge;
    }

    private Integer maxAge;

    public final Integer getMaxAge() {
      return this.maxAge;
    }

    private static final Integer defaultMinAge;

    private static final Integer defaultMaxAge;

    private static String intentKey = "INTENT_KEY_AGE";

    @Override
    public String getValueText() {
      // An unset lower bound is shown as 18.
      String minAgeText = CustomApplication.appContext.getString(R.string.age_format, minAge != null ? minAge : 18);
      String maxAgeText = null;
      if (maxAge != null) {
        Number maxAgeNumber = maxAge;
        maxAgeNumber.intValue();
        maxAgeText = CustomApplication.appContext.getString(R.string.age_format, maxAge);
        if (maxAgeText == null) {
          maxAgeText = CustomApplication.appContext.getString(R.string.age_format_with_over, 80);
        }
      } else {
        // No upper bound is shown as the and-over form of 80.
        maxAgeText = CustomApplication.appContext.getString(R.string.age_format_with_over, 80);
      }

      Intrinsics.checkNotNullExpressionValue(maxAgeText, "maxAge?.let {\n          …X_VALUE\n                )");
      // Both null gives the not-selected text. Min null with max 18, or min equal to max, keeps
      // the single-age text of min (18 in the first case). Max null gives the and-over form of
      // min, so min 25 gives 25-and-over. Anything else gives a range, so min null and max 30
      // gives 18 to 30.
      if (minAge == null && maxAge == null) {
        minAgeText = CustomApplication.appContext.getString(R.string.search_detail_filter_dialog_detail_text_non_selected);
      } else {
        if (minAge != null || maxAge == null || maxAge != 18) {
          if (!Intrinsics.areEqual(minAge, maxAge)) {
            if (maxAge == null) {
              Context context = CustomApplication.appContext;
              int formatRes = R.string.age_format_with_over;
              Integer shownMinAge = minAge;
              if (shownMinAge == null) {
                shownMinAge = 18;
              }

              minAgeText = context.getString(formatRes, shownMinAge);
            } else {
              minAgeText = CustomApplication.appContext.getString(R.string.age_select_range, minAgeText, maxAgeText);
            }

            Intrinsics.checkNotNullExpressionValue(minAgeText, "if (maxAge == null)\n    …AgeText\n                )");
          }
        }
      }

      return minAgeText;
    }

    @Override
    public Pair<Float, Float> getRangeLimits() {
      // Slider bounds, fixed regardless of the stored values.
      return TuplesKt.to((float) 15, (float) 80);
    }

    @Override
    public Pair<Float, Float> getRangeValues() {
      int minValue;
      // A stored 18 and an unset bound both sit at the slider's low end. For example, (null, 18)
      // maps to (15, 15) and (25, null) maps to (25, 80).
      if (minAge != null && minAge == 18) {
        minValue = 15;
      } else if (minAge != null && minAge == 80) {
        minValue = 80;
      } else if (minAge != null) {
        minValue = minAge;
      } else {
        minValue = 15;
      }

      int maxValue;
      if (maxAge != null && maxAge == 18) {
        maxValue = 15;
      } else if (maxAge != null && maxAge == 80) {
        maxValue = 80;
      } else if (maxAge != null) {
        maxValue = maxAge;
      } else {
        maxValue = 80;
      }

      return TuplesKt.to((float) minValue, (float) maxValue);
    }

    @Override
    public Float getStep() {
      // The slider moves in steps of 5 years.
      return 5.0f;
    }

    @Override
    public boolean hasSelection() {
      // Setting either bound counts as a selection.
      return this.minAge != null || this.maxAge != null;
    }

    @Override
    public void writeToIntent(Intent intent) {
      Intrinsics.checkNotNullParameter(intent, "intent");
      // Both bounds go into one kotlin Pair, which is Serializable, and null bounds stay null
      // inside it.
      intent.putExtra(getIntentKey(), (Serializable)TuplesKt.to(this.minAge, this.maxAge));
    }

    public static final Integer getDefaultMinAgeValue() {
      return defaultMinAge;
    }

    public static final Integer getDefaultMaxAgeValue() {
      return defaultMaxAge;
    }

    public static final String getIntentKey() {
      return AgeFilter.intentKey;
    }

    @Override
    public void setRangeValues(Pair<Float, Float> values) {
      super.setRangeValues(values);
      // Slider ends map to "no limit": 15 at the low end clears the minimum, 80 at the high end clears the maximum.
      int first = (int)((Number)values.getFirst()).floatValue();
      Integer newMinAge;
      // Floats are truncated to int, so 32.7 becomes 32. A minimum dragged to 80 stays 80.
      if (first != 15) {
        if (first != 80) {
          newMinAge = (int)((Number)values.getFirst()).floatValue();
        } else {
          newMinAge = 80;
        }
      } else {
        newMinAge = null;
      }

      int second = (int)((Number)values.getSecond()).floatValue();
      Integer newMaxAge = null;
      // A maximum at 15 becomes 18 rather than null, so both thumbs at 15 give (null, 18), which
      // getRangeValues maps back to (15, 15). A maximum at 80 leaves newMaxAge null.
      if (second != 15) {
        if (second != 80) {
          newMaxAge = (int)((Number)values.getSecond()).floatValue();
        }
      } else {
        newMaxAge = 18;
      }

      // Both bounds are assigned only after both are computed, so a full slider (15, 80) clears
      // the filter and hasSelection turns false.
      this.minAge = newMinAge;
      this.maxAge = newMaxAge;
    }

    public AgeFilter(Integer minAge, Integer maxAge) {
      // The title fills the placeholder string with the localized word for age.
      super(SearchFilterActivity.FilterType.RANGE_SLIDER, CustomApplication.appContext.getString(R.string.search_detail_filter_dialog_detail_title_placeholder, CustomApplication.appContext.getString(R.string.age)));
      this.minAge = minAge;
      this.maxAge = maxAge;
    }

    public String toString() {
      return "AgeFilter(minAge=" + this.minAge + ", maxAge=" + this.maxAge + ")";
    }

    /**
     * Combines both bounds, counting null as 0, in the usual multiply-by-31 form, which matches
     * equals.
     */
    public int hashCode() {
      Integer age = this.minAge;
      int result = (age != null ? age.hashCode() : 0) * 31;
      age = this.maxAge;
      return result + (age != null ? age.hashCode() : 0);
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof AgeFilter) {
          AgeFilter otherFilter = (AgeFilter)other;
          if (Intrinsics.areEqual(this.minAge, otherFilter.minAge) && Intrinsics.areEqual(this.maxAge, otherFilter.maxAge)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    public static final AgeFilterKeys keys;
    public static final class AgeFilterKeys {
      private AgeFilterKeys() {
      }

      public final Integer getDefaultMinAge() {
        return defaultMinAge;
      }

      public final Integer getDefaultMaxAge() {
        return defaultMaxAge;
      }

      public final String getIntentKey() {
        return AgeFilter.intentKey;
      }
    }

    static {
      // There are no default bounds, so a fresh or missing age extra means no limit on either
      // side.
      defaultMinAge = null;
      defaultMaxAge = null;
      keys = new AgeFilterKeys();
      
      intentKey = "INTENT_KEY_AGE";
    }
  }

  /**
   * Switch filter: on restricts the search to new users, and off means no restriction, so
   * hasSelection simply mirrors the switch.
   */
  public static final class NewUserOnlyFilter extends SearchFilter {
    private boolean newUserOnly;
    public static final NewUserOnlyFilterKeys keys = new NewUserOnlyFilterKeys();

    private static String intentKey = "INTENT_KEY_IS_NEW_USER_ONLY";

    public static final String getIntentKey() {
      return NewUserOnlyFilter.intentKey;
    }

    @Override
    public Boolean getToggleValue() {
      return newUserOnly;
    }

    @Override
    public boolean hasSelection() {
      return newUserOnly;
    }

    public final boolean isNewUserOnly() { return newUserOnly; }

    public final void setNewUserOnly(boolean value) {
      newUserOnly = value;
    }

    @Override
    public void writeToIntent(Intent intent) {
      Intrinsics.checkNotNullParameter(intent, "intent");
      // The boolean is boxed, so once written the extra is always present and non-null.
      intent.putExtra(getIntentKey(), (Serializable)newUserOnly);
    }

    public NewUserOnlyFilter(boolean newUserOnly) {
      super(SearchFilterActivity.FilterType.SWITCH, CustomApplication.appContext.getString(R.string.search_detail_filter_dialog_is_new_user_only));
      this.newUserOnly = newUserOnly;
    }

    public String toString() {
      return "IsNewUserOnlyFilter(isNewUserOnly=" + this.newUserOnly + ")";
    }

    /**
     * The hash is 1 for on and 0 for off, consistent with equals.
     */
    public int hashCode() {
      boolean isNewUserOnly = newUserOnly;
      byte one = 1;
      int result = isNewUserOnly ? 1 : 0;
      if (result != 0) {
        result = one;
      }

      return result;
    }

    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof NewUserOnlyFilter) {
          NewUserOnlyFilter otherFilter = (NewUserOnlyFilter)other;
          if (newUserOnly == otherFilter.newUserOnly) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    public static final class NewUserOnlyFilterKeys {
      private NewUserOnlyFilterKeys() {
      }

      public final String getIntentKey() {
        return NewUserOnlyFilter.getIntentKey();
      }
    }

    static {
      intentKey = "INTENT_KEY_IS_NEW_USER_ONLY";
    }

  }

  public static final class SearchFilterFactory {
    /**
     * Rebuilds all three filters from extras written by writeToIntent. Extras that are present but
     * of the wrong type become null, or false for the switch; absent keys take defaults.
     */
    public final List<SearchFilter> fromIntent(Intent intent) {
      Intrinsics.checkNotNullParameter(intent, "intent");
      SearchFilter.GenderFilter.GenderFilterKeys genderKeys = SearchFilter.GenderFilter.keys;
      Integer gender;
      // hasExtra separates an absent key, which gets the gender opposite to the current user's,
      // from a stored null, which stays null.
      if (intent.hasExtra(genderKeys.getIntentKey())) {
        Serializable extra = intent.getSerializableExtra(genderKeys.getIntentKey());
        gender = (Integer)(extra instanceof Integer ? extra : null);
      } else {
        gender = genderKeys.getDefaultGenderId();
      }

      SearchFilter.AgeFilter.AgeFilterKeys ageKeys = SearchFilter.AgeFilter.keys;
      Pair<Integer, Integer> ageRange;
      if (intent.hasExtra(ageKeys.getIntentKey())) {
        Serializable extra = intent.getSerializableExtra(ageKeys.getIntentKey());
        // An extra that is not a Pair falls back to (null, null). Inside a Pair, any half that is
        // not an Integer becomes null.
        Pair storedRange = (Pair)(extra instanceof Pair ? extra : null);
        if (storedRange != null) {
          Object first = storedRange.getFirst();
          Object second = storedRange.getSecond();
          ageRange = new Pair<>((Integer)(first instanceof Integer ? first : null), (Integer)(second instanceof Integer ? second : null));
        } else {
          ageRange = TuplesKt.to(ageKeys.getDefaultMinAge(), ageKeys.getDefaultMaxAge());
        }
      } else {
        ageRange = TuplesKt.to(ageKeys.getDefaultMinAge(), ageKeys.getDefaultMaxAge());
      }

      Integer minAge = ageRange.getFirst();
      Integer maxAge = ageRange.getSecond();
      SearchFilter.NewUserOnlyFilter.NewUserOnlyFilterKeys newUserKeys = SearchFilter.NewUserOnlyFilter.keys;
      boolean newUserOnly;
      if (intent.hasExtra(newUserKeys.getIntentKey())) {
        Serializable extra = intent.getSerializableExtra(newUserKeys.getIntentKey());
        Boolean storedValue = (Boolean)(extra instanceof Boolean ? extra : null);
        // A null or non-Boolean value reads as off.
        newUserOnly = storedValue != null ? storedValue : false;
      } else {
        newUserOnly = false;
      }

      // The order is always gender, age, then new-user.
      return CollectionsKt.listOf(new SearchFilter[]{new SearchFilter.GenderFilter(
        gender
      ), new SearchFilter.AgeFilter(minAge, maxAge), new SearchFilter.NewUserOnlyFilter(
        newUserOnly
      )});
    }

    /**
     * Builds the same three filters from explicit values, with no defaults applied.
     */
    public final List<SearchFilter> create(Integer gender, Integer minAge, Integer maxAge, boolean newUserOnly) {
      return CollectionsKt.listOf(new SearchFilter[]{new SearchFilter.GenderFilter(gender), new SearchFilter.AgeFilter(minAge, maxAge), new SearchFilter.NewUserOnlyFilter(newUserOnly)});
    }

    // Each set bit in the mask replaces the matching argument with its default.
    public static List createDefault$default(SearchFilterFactory factory, Integer gender, Integer minAge, Integer maxAge, boolean newUserOnly, int mask, Object marker) {
      // For example, mask 5 (bits 1 and 4) resets gender to the opposite of the logged-in user's
      // and maxAge to null, keeping the passed minAge and newUserOnly.
      if ((mask & 1) != 0) {
        gender = SearchFilter.GenderFilter.keys.getDefaultGenderId();
      }

      if ((mask & 2) != 0) {
        minAge = SearchFilter.AgeFilter.keys.getDefaultMinAge();
      }

      if ((mask & 4) != 0) {
        maxAge = SearchFilter.AgeFilter.keys.getDefaultMaxAge();
      }

      if ((mask & 8) != 0) {
        newUserOnly = false;
      }

      return factory.create(gender, minAge, maxAge, newUserOnly);
    }

    private SearchFilterFactory() {
    }
  }
}
