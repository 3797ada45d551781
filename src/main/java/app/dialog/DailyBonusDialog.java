/*
 * Shows a login-bonus calendar of up to five day cells from a LoginBonusController, plus one
 * action button. The constructor wires the close and action buttons and then calls bindDays, which
 * fills the cells, title, body, notice and button label from the controller's state. The reward
 * state also decides whether the close button can be seen. Pressing the action button always calls
 * refreshLoginBonus, passing whether a reward can be received or was already granted, and
 * dismisses the dialog only in those two cases.
 */
package app.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.LoginBonusController;
import app.model.UserSession;
import app.model.gender.Gender;
import app.model2.UserProfile;

import jp.garlero.R;
import jp.garlero.ui.activity.TopTabActivity;
import jp.garlero.ui.customview.LoginBonusPointValueView;

public class DailyBonusDialog extends Dialog {

    private TopTabActivity activity;
    private LoginBonusController bonusData;
    private ImageButton closeButton;
    private Button watchVideoButton;
    private TextView precautionaryText;

    public DailyBonusDialog(TopTabActivity activity, LoginBonusController bonusData) {
        super(activity);
        this.activity = activity;
        this.bonusData = bonusData;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_daily_bonus);
        closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyBonusDialog.this.dismiss();
            }
        });
        watchVideoButton = findViewById(R.id.watchVideoBtn);
        precautionaryText = findViewById(R.id.precautionaryStatementTv);
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before refreshLoginBonus runs, so both the dismiss choice and the flag
                // passed below reflect the state the dialog was showing.
                boolean canReceiveReward = DailyBonusDialog.this.bonusData.canReceiveReward();
                if(DailyBonusDialog.this.bonusData.isRewardGranted() || canReceiveReward) {
                    DailyBonusDialog.this.dismiss();
                }
                // Runs even when the dialog stays open; in that case the controller gets false,
                // which is the state where the button is labelled as the watch action.
                DailyBonusDialog.this.bonusData.refreshLoginBonus(DailyBonusDialog.this.bonusData.isRewardGranted() || canReceiveReward);
            }
        });
        bindDays();
    }

    public void bindDays() {
        // There are only five day views, so bonusAmounts must hold at most five entries or the
        // loop below indexes past the day array.
        int maxDays = bonusData.bonusAmounts.length;
        boolean canReceiveReward;
        LoginBonusPointValueView day[] = new LoginBonusPointValueView[5];
        canReceiveReward = bonusData.canReceiveReward();

        // 上段の行の各日付のビュー
        day[0] = (LoginBonusPointValueView) findViewById(R.id.day1Layout);
        day[1] = (LoginBonusPointValueView) findViewById(R.id.day2Layout);
        day[2] = (LoginBonusPointValueView) findViewById(R.id.day3Layout);

        // 下段の行の各日付のビュー
        day[3] = (LoginBonusPointValueView) findViewById(R.id.day4Layout);
        day[4] = (LoginBonusPointValueView) findViewById(R.id.day5Layout);

        // ３日間の場合は下段の行を非表示
        if (maxDays == 3) {
            LinearLayout lowerRowLoginBonusNumLayout = findViewById(R.id.lower_row_login_bonus_num_layout);
            lowerRowLoginBonusNumLayout.setVisibility(View.GONE);
        }

        // i is the 1-based day number, matching getBonusIndex. For example, with bonus index 3,
        // days 1 and 2 show a grey check, day 3 is highlighted and days 4 and 5 show their amounts
        // in grey.
        for (int i = 1; i <= maxDays; i++) {
            day[i - 1].dayText.setText(this.activity.getString(R.string.top_dialog_login_bonus_date, i));

            // Days before the current bonus index are finished: the amount is hidden and a grey
            // check icon replaces it.
            if (i < bonusData.getBonusIndex()) {
                day[i - 1].dayText.setTextColor(this.activity.getResources().getColor(R.color.text_color_deep_gray));
                day[i - 1].numText.setVisibility(View.GONE);
                day[i - 1].bonusIcon.setVisibility(View.VISIBLE); // チェックアイコン表示
                day[i - 1].bonusIcon.setImageDrawable(this.activity.getDrawable(R.drawable.ic_check_circle)); // アイコンのリソース設定
                day[i - 1].bonusIcon.setColorFilter(this.activity.getResources().getColor(R.color.text_color_deep_gray)); // アイコンの色設定
            } else {
                day[i - 1].bonusIcon.setVisibility(View.GONE);

                day[i - 1].numText.setText(
                        this.activity.getString(R.string.top_dialog_login_bonus_date_value, bonusData.bonusAmounts[i - 1])
                );
                if (bonusData.getBonusIndex() == i) { // 当日のボーナスの場合
                    day[i - 1].dayText.setTextColor(this.activity.getResources().getColor(R.color.app_primary_color));
                    day[i - 1].numText.setTextColor(this.activity.getResources().getColor(R.color.app_primary_color));
                    day[i - 1].bonusIcon.setColorFilter(this.activity.getResources().getColor(R.color.app_primary_color)); // アイコンの色設定
                    day[i - 1].layout.setBackground(
                            this.activity.getResources().getDrawable(R.drawable.shape_rounded_corners_white_corner_primary_color)
                    );
                    // A current day with no amount shows a check icon in the highlight colour
                    // instead of a number.
                    if (bonusData.bonusAmounts[i - 1] <= 0) {
                        day[i - 1].numText.setVisibility(View.GONE);
                        day[i - 1].bonusIcon.setVisibility(View.VISIBLE); // チェックアイコン表示
                        day[i - 1].bonusIcon.setImageDrawable(this.activity.getDrawable(R.drawable.ic_check_circle)); // アイコンのリソース設定
                    }

                } else {
                    day[i - 1].dayText.setTextColor(this.activity.getResources().getColor(R.color.text_color_deep_gray));
                    day[i - 1].numText.setTextColor(this.activity.getResources().getColor(R.color.text_color_deep_gray));
                    day[i - 1].bonusIcon.setColorFilter(this.activity.getResources().getColor(R.color.text_color_deep_gray)); // アイコンの色設定
                    day[i - 1].layout.setBackground(this.activity.getResources().getDrawable(R.drawable.shape_rounded_corners_gray));
                    // A future day with no amount shows neither number nor icon, leaving only the
                    // day label.
                    if (bonusData.bonusAmounts[i - 1] <= 0) {
                        day[i - 1].numText.setVisibility(View.GONE);
                        day[i - 1].bonusIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
        TextView bodyText = findViewById(R.id.bodyText);
        TextView title = findViewById(R.id.title);

        boolean isAchievementLastDay;
        // True when today's bonus is the final day of the series, e.g. index 5 of 5 days.
        if (this.bonusData.getBonusIndex() == maxDays) {
            isAchievementLastDay = true;
        } else {
            isAchievementLastDay = false;
        }

        // The notice text is set only when a cached user exists; otherwise it keeps whatever the
        // layout holds.
        UserProfile loggedInUser = UserSession.cachedUser();
        if (loggedInUser != null) {
            if (loggedInUser.genderType.intValue() == Gender.FEMALE.getValue()) {
                precautionaryText.setText(this.activity.getString(R.string.top_dialog_login_bonus_precautionary_statement_female));
            } else {
                precautionaryText.setText(this.activity.getString(R.string.top_dialog_login_bonus_precautionary_statement_male));
            }
        }

        // Three states decide the texts. If a reward can be received, or was already granted, the
        // close button is hidden and the button says receive. In the granted case the body says
        // clear or next. Otherwise the close button is shown and the button says watch.
        if (canReceiveReward) {
            closeButton.setVisibility(View.INVISIBLE);
            // 最終日の達成時か否かで文言の出し分け
            if (isAchievementLastDay) {
                title.setText(activity.getString(R.string.top_dialog_login_bonus_achieve_continuous_login_title, maxDays));
                bodyText.setText(R.string.top_dialog_login_bonus_achieve_continuous_login_body);
            } else {
                title.setText(this.activity.getString(R.string.top_dialog_login_bonus_consecutive_days_login_challenge, maxDays));
                bodyText.setText(this.activity.getString(R.string.top_dialog_login_bonus_body_no_ad, maxDays));
            }
            this.watchVideoButton.setText(this.activity.getString(R.string.top_dialog_login_bonus_receive));

        } else {
            if (bonusData.isRewardGranted()) {
                closeButton.setVisibility(View.INVISIBLE);

                if (isAchievementLastDay) {
                    title.setText(this.activity.getString(R.string.top_dialog_login_bonus_consecutive_days_login_clear, maxDays));
                    bodyText.setText(this.activity.getString(R.string.top_dialog_login_bonus_last));
                } else {
                    title.setText(this.activity.getString(R.string.top_dialog_login_bonus_consecutive_days_login_challenge, maxDays));
                    bodyText.setText(this.activity.getString(R.string.top_dialog_login_bonus_next));
                }
                this.watchVideoButton.setText(this.activity.getString(R.string.top_dialog_login_bonus_receive));

            } else {
                closeButton.setVisibility(View.VISIBLE);
                // 最終日の達成時か否かで文言の出し分け
                if (isAchievementLastDay) {
                    title.setText(this.activity.getString(R.string.top_dialog_login_bonus_achieve_continuous_login_title, maxDays));
                    bodyText.setText(this.activity.getString(R.string.top_dialog_login_bonus_achieve_continuous_login_body));
                } else {
                    title.setText(this.activity.getString(R.string.top_dialog_login_bonus_consecutive_days_login_challenge, maxDays));
                    bodyText.setText(this.activity.getString(R.string.top_dialog_login_bonus_body, maxDays));
                }
                this.watchVideoButton.setText(this.activity.getString(R.string.top_dialog_login_bonus_watch));

            }
        }
    }
}
