/*
 * Shows a maintenance notice that the user cannot back out of, built from title, message, image
 * and store URL extras, and opens the store URL when the image is tapped. Companion.createIntent
 * reads those fields from the emergency_maintenance_data object of a JSON response. It returns
 * null when that object or a non-empty store URL is missing. Finishing the activity turns off the
 * application-wide call flag.
 */
package jp.garlero.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.base.BaseActivity;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.util.common.GlideUtil;

import org.json.JSONException;
import org.json.JSONObject;

import screen.ScreenType;

public final class EmergencyMaintenanceActivity extends BaseActivity {
    public static final Companion Companion = new Companion();

    @Override
    public void finish() {
        super.finish();

        // The flag is cleared after the superclass finish, on every path that finishes this
        // screen.
        CustomApplication.setCallEnabled(false);
    }

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so the notice stays on top
        // of its task.
        this.moveTaskToBack(true); // 戻るボタンでは戻れなくする
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inherited redirect flag: when it is set, none of this screen is built.
        if(this.redirected) {
            return;
        }

        this.setContentView(R.layout.activity_emergency_maintenance);

        String s = null;
        final String title = this.getIntent().hasExtra("title")
                ? this.getIntent().getStringExtra("title")
                : null;
        final String messageStr = this.getIntent().hasExtra("message")
                ? this.getIntent().getStringExtra("message")
                : null;
        final String imageUrl = this.getIntent().hasExtra("image_url")
                ? this.getIntent().getStringExtra("image_url")
                : null;
        if(this.getIntent().hasExtra("store_url")) {
            s = this.getIntent().getStringExtra("store_url");
        }
        final String url = s;

        // Without a store URL the layout stays as inflated: no texts, image or tap handler are
        // set.
        if(url == null || url.length() == 0) {
            return;
        }

        // タイトルテキスト
        boolean empty = title == null || title.length() == 0;

        // An empty title keeps whatever text the layout defines.
        if(!empty) {
            ((TextView)this.findViewById(R.id.titleTv)).setText(title);
        }

        // メッセージテキスト
        TextView messageTextView = (TextView) this.findViewById(R.id.messageTv);
        empty = messageStr == null || messageStr.length() == 0;

        if(!empty) {
            // The message may contain HTML markup, rendered in legacy mode; an empty message
            // removes its view from the layout.
            messageTextView.setText(HtmlCompat.fromHtml(messageStr, HtmlCompat.FROM_HTML_MODE_LEGACY));
        } else {
            messageTextView.setVisibility(View.GONE);
        }

        // 画像
        empty = imageUrl == null || imageUrl.length() == 0;

        if(!empty) {
            // Loads the image through GlideUtil, passing the progress bar, the error view and a
            // light gray color from resources.
            GlideUtil.loadImage(this, imageUrl, null, (ImageView) this.findViewById(R.id.iconIv), (ProgressBar) this
                        .findViewById(R.id.progressBar), this.findViewById(R.id.errorView), ContextCompat
                            .getColor(CustomApplication.appContext, R.color.super_light_gray), null);
        } else {
            // With no image URL the error view takes the picture's place and the spinner is
            // hidden.
            this.findViewById(R.id.progressBar).setVisibility(View.GONE);
            this.findViewById(R.id.errorView).setVisibility(View.VISIBLE);
            this.findViewById(R.id.iconIv).setVisibility(View.GONE);
        }

        // 画像タップ時の挙動
        this.findViewById(R.id.iconClickableView).setOnClickListener((View v) -> this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url))));
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * isNull is true both for a missing key and for a JSON null, so absent fields become null
         * extras; getJSONObject throws JSONException when the data value is not an object.
         */
        public final Intent createIntent(Context context, JSONObject jsonObj) throws JSONException {
            Intent intent = null;
            JSONObject data = !jsonObj.isNull("emergency_maintenance_data")
                    ? jsonObj.getJSONObject("emergency_maintenance_data")
                    : null;

            if(data != null) {
                String title = !data.isNull("title") ? data.getString("title") : null;
                String message = !data.isNull("message") ? data.getString("message") : null;
                String imageUrl = !data.isNull("image_url") ? data.getString("image_url") : null;
                String storeUrl = !data.isNull("store_url") ? data.getString("store_url") : null;

                // A store URL is required, matching onCreate, which builds nothing without one.
                if(storeUrl == null || storeUrl.length() == 0) {
                    return null;
                }

                intent = new Intent(context, EmergencyMaintenanceActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("message", message);
                intent.putExtra("image_url", imageUrl);
                intent.putExtra("store_url", storeUrl);
            }
            // Also null when the response has no maintenance data.
            return intent;
        }
    }
}
