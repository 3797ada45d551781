/*
 * Full-screen new-version prompt. Back sends the whole task to the background instead of
 * finishing, so the user cannot go back past this screen. The optional message extra replaces the
 * text, Inquiry sends a mail through InquiryMailer, and Update opens the url extra with
 * ACTION_VIEW.
 */
package jp.garlero.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;
import app.util2.InquiryMailer;

import jp.garlero.R;

import screen.ScreenType;

public class NewVersionActivity extends BaseActivity {
    @Override
    protected int getTargetType() {
        return ScreenType.NEW_VERSION.getValue();
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack(true) hides the task without destroying this activity, so this screen is
        // still showing when the app returns.
        super.moveTaskToBack(true);
    }

    // /////////////////////////////////
    // Lifecycles
    // /////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirected)
            return;

        setContentView(R.layout.activity_new_version);

        getWindow().setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);

        // 渡されたメッセージがあれば表示する。
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            TextView newVersionView = (TextView)findViewById(R.id.activity_new_version_text);
            newVersionView.setText(message);
        }
    }

    /**
     * 問い合わせボタンが押された場合の処理。
     */
    public void onClickInquiry(View view) {
        InquiryMailer.sendInquiry(this);
    }

    /**
     * 更新ボタンが押された場合に、インテントで渡されたURLを開く。
     */
    public void onClickUpdate(View view) {
        // The url extra is parsed as given and passed to whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url")));
        startActivity(intent);
    }
}
