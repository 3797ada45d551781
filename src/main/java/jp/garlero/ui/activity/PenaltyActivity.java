/*
 * Shows a penalty notice whose body and postscript depend on the error id passed in the intent. It
 * also lets the user close the screen or send an inquiry, and it turns star update back off when
 * the screen is destroyed.
 */
package jp.garlero.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import text.StringUtils;

import app.util2.InquiryMailer;

import screen.ScreenType;

public class PenaltyActivity extends BaseActivity {

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(redirected) return;

        setContentView(R.layout.activity_penalty);
        // A missing extra gives 0, which falls to the default case: the layout's own body text
        // stays and the postscript is hidden.
        int errorId = getIntent().getIntExtra("INTENT_PARAM_ERROR_ID", 0);
        final String body;
        final String postScript;
        switch (errorId) {
            case 41001:
                body = getString(R.string.penalty_body_ban);
                postScript = getString(R.string.penalty_body_ban_postscript);
                break;
            case 41003:
                body = getString(R.string.penalty_body_under_eighteen);
                postScript = getString(R.string.penalty_body_under_eighteen_postscript);
                break;
            default:
                body = null;
                postScript = null;
                break;
        }

        // With a null body the TextView keeps whatever text the layout defines.
        if(StringUtils.hasText(body)){
            ((TextView)findViewById(R.id.penalty_body)).setText(body);
        }
        if(StringUtils.hasText(postScript)){
            ((TextView)findViewById(R.id.penalty_body_post_script)).setText(postScript);
        }else{
            // The postscript view is hidden rather than left empty when there is no postscript
            // text.
            findViewById(R.id.penalty_body_post_script).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A redirected instance never showed the penalty, so it leaves the flag untouched.
        if(redirected) return;

        //画面終了時にフラグを戻す
        CustomApplication.setStarUpdateEnabled(false);
    }

    public void onClickAppFinish(View v) {
        finish();
    }

    public void onClickInquiry(View v) {
        InquiryMailer.sendInquiry(this);
    }

}
