/*
 * Shows a news item as a full-screen dialog with its title, a WebView loading news.url, and action
 * buttons built from news.buttons. The WebViewClient intercepts links: custom-scheme links open an
 * external viewer, the user screen or the store, http and https load in place, and other schemes
 * go to other apps. A main-frame load error sets hasError, and onPageFinished then shows either
 * the retry button or the action buttons, both hidden until then. On dismissal, the "don't show
 * again" checkbox is saved to SharedPreferences under a key derived from news.id.
 */
package app.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model.NewsService;
import app.model2.Menu;

import jp.garlero.R;
import jp.garlero.ui.activity.StoreActivity;
import jp.garlero.ui.activity.UserActivity;
import jp.garlero.util.app.CommandRouter;
import jp.garlero.util.app.CustomApplication;

public class NewsDialog extends Dialog {
    private Activity activity;
    private TextView titleView;
    private ProgressBar progressBar;
    private WebView webView;
    private LinearLayout buttonContainer;
    private ImageButton closeButton;
    private CheckBox noDisplayCheckBox;
    private Button retryButton;
    /**
     * Set by the onReceivedError overloads, read by onPageFinished, and cleared only by
     * onRetryClicked. An error therefore keeps retry showing on later pages until the user
     * retries.
     */
    private boolean hasError = false;

    private WebViewClient webClient = new WebViewClient() {
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads delegate to handleUrl, so old and new WebView callbacks treat URLs
            // alike. A null result falls back to the base class, which lets the WebView load the
            // page itself.
            Boolean overrideUrlLoading = handleUrl(view, request.getUrl().toString());
            if (overrideUrlLoading != null) {
                return overrideUrlLoading;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Boolean overrideUrlLoading = handleUrl(view, url);
            if (overrideUrlLoading != null) {
                return overrideUrlLoading;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Returns null when the WebView should load the URL itself
        private Boolean handleUrl(WebView view, String url) {
            if (url.startsWith("starbee-http")) {
                url = url.replace("starbee-http", "http");
                webView.stopLoading();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(i);
                return true;
            } else if (url.startsWith("starbee-app://user-detail")) {
                Uri uri = Uri.parse(url);
                String id = uri.getQueryParameter("id");
                // With no id, the user screen opens without an "id" extra. Otherwise the id is
                // parsed to a Long, so "?id=42" puts 42L under "id".
                if (TextUtils.isEmpty(id)) {
                    Intent i = new Intent(view.getContext(), UserActivity.class);
                    view.getContext().startActivity(i);
                } else {
                    Intent i = new Intent(view.getContext(), UserActivity.class);
                    i.putExtra("id", Long.valueOf(id));
                    view.getContext().startActivity(i);
                }
                return true;
            } else if (url.startsWith("starbee-app://store")) {
                Uri uri = Uri.parse(url);
                String id = uri.getQueryParameter("id");
                StoreActivity.openStore(view.getContext());
                // Returning true keeps the WebView from trying to load the custom-scheme URL
                // itself.
                return true;
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // null rather than false, so the caller defers to the base class for web links.
                return null;
            } else {
                // Any other scheme, such as mailto or tel, is handed to whichever app claims it
                // and is never loaded in the WebView.
                webView.stopLoading();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link; stay on the page.
                }
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // The chrome client's onProgressChanged fills the bar during loading; it is hidden
            // once a load ends.
            progressBar.setVisibility(View.GONE);
            if (hasError) {
                buttonContainer.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            } else {
                buttonContainer.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The legacy overload sets hasError for any error, with no main-frame check.
            hasError = true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures count, so a broken image or script inside the page does not
            // bring up retry.
            if (request.isForMainFrame()) {
                hasError = true;
            }
        }
    };

    public NewsDialog(Activity parent, Menu news, boolean dismissParent) {
        super(parent);
        setup(parent, news, dismissParent, false);
    }

    public NewsDialog(Activity parent, Menu news, boolean dismissParent, boolean isPush) {
        super(parent);
        setup(parent, news, dismissParent, isPush);
    }

    private void setup(Activity parent, Menu news, boolean dismissParent, boolean isPush) {
        activity = parent;
        // Must precede setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_news_with_url);
        Window window = getWindow(); //取得Dialog對象
        if (window != null) {
            window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); //設定 dialog的大小
        }

        titleView = findViewById(R.id.titleTv);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        buttonContainer = findViewById(R.id.newsBtnContainer);
        closeButton = findViewById(R.id.closeBtn);
        noDisplayCheckBox = findViewById(R.id.newsNoDisplayCheckBox);
        retryButton = findViewById(R.id.newsBtnRetry);

        titleView.setText(news.title);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                progressBar.setProgress(i);
            }
        });
        webView.loadUrl(news.url);
        webView.getSettings().setJavaScriptEnabled(true);

        closeButton.setOnClickListener(this::onCloseClicked);
        retryButton.setOnClickListener(this::onRetryClicked);
        // Both stay hidden until onPageFinished picks one, so neither actions nor retry appear
        // while the first page loads.
        buttonContainer.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        noDisplayCheckBox.setChecked(false);

        // The checkbox is hidden for pushes and for news without an id. It stays unchecked, so a
        // push that has an id still writes false on dismissal.
        if (isPush || news.id == null) {
            noDisplayCheckBox.setVisibility(View.GONE);
        } else {
            noDisplayCheckBox.setVisibility(View.VISIBLE);
        }

        // Every dismissal runs savePreference, whether it comes from the close button, the back
        // key or an action button.
        setOnDismissListener(dialogInterface -> {
            onDismissed(news, dialogInterface);
        });
        addButtons(news, dismissParent);
        setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            return this.onKey(dialogInterface, keyCode, keyEvent);
        });
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onRetryClicked(View view) {
        // Cleared before reload so that onPageFinished reflects only the new attempt.
        hasError = false;
        webView.reload();
    }

    private void onDismissed(Menu news, DialogInterface dialogInterface) {
        savePreference(news);
    }


    private boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Acts only on key release; the press returns false. Back with history steps back and
        // consumes the event; with no history it dismisses and still returns false.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                } else {
                    dismiss();
                }
            }
        }
        return false;
    }

    private void onButtonClicked(Menu news, boolean dismissParent, View view) {
        // The dialog closes only when CommandRouter returns true; otherwise it stays open.
        if (CommandRouter.handleCommand(news.buttons.get(0).command, activity, dismissParent)) {
            dismiss();
        }
    }

    private void onItemButtonClicked(Menu news, int position, boolean dismissParent, View view) {
        if (CommandRouter.handleCommand(news.buttons.get(position).command, activity, dismissParent)) {
            dismiss();
        }
    }

    private void savePreference(Menu news) {
        // Skipped for news without an id, since the key derives from it. apply writes
        // asynchronously.
        if (news.id != null && noDisplayCheckBox != null) {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(NewsService.getNoDisplayKey(news.id), noDisplayCheckBox.isChecked());
            editor.apply();
        }
    }

    private void addButtons(Menu news, boolean dismissParent) {
        // density converts dp to pixels, and 0 is replaced by 1 so sizes fall back to raw pixels.
        // At density 2, the single button gets 54×18 px padding and a 20 px top margin.
        float density = getContext().getResources().getDisplayMetrics().density;
        if (density == 0) {
            density = 1;
        }
        // Exactly one button is drawn alone, right-aligned, with wider horizontal padding. Any
        // other count goes to the grid below, which adds nothing when the list is empty.
        if (news.buttons.size() == 1) {
            Button button = new Button(activity);
            button.setText(news.buttons.get(0).title);
            button.setOnClickListener(view -> onButtonClicked(news, dismissParent, view));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT;
            button.setLayoutParams(params);
            int h = (int) (27f * density);
            int v = (int) (9f * density);
            button.setPadding(h, v, h, v);
            button.setMinimumWidth(0);
            button.setMinWidth(0);
            button.setMinimumHeight(0);
            button.setMinHeight(0);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            p.setMargins(0, (int) (10f * density), 0, 0);
            button.setLayoutParams(p);
            button.setBackground(activity.getDrawable(R.drawable.button_default_reverse_primary));
            button.setTextColor(ContextCompat.getColor(activity, R.color.app_primary_color));
            buttonContainer.addView(button);
        } else {
            // i advances inside the inner loop, one step per cell, so each row takes three
            // indices. With four buttons, row one holds 0 to 2, and row two holds 3 plus invisible
            // cells at 4 and 5.
            for (int i = 0; i < news.buttons.size(); ) {
                LinearLayout row = new LinearLayout(activity);
                row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int j = 0; j < 3; j++, i++){
                    Button button = new Button(activity);
                    if (i < news.buttons.size()) {
                        button.setText(news.buttons.get(i).title);
                        final int ix = i;
                        button.setOnClickListener(view -> onItemButtonClicked(news, ix, dismissParent, view));
                    } else if (i == 2) {
                        break;
                    } else {
                        // Invisible rather than gone, so the placeholder keeps its weight and real
                        // buttons stay a third of the row wide.
                        button.setVisibility(View.INVISIBLE);
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    // Zero width with weight 1 splits the row evenly among its cells.
                    params.weight = 1;
                    button.setLayoutParams(params);
                    int padding = (int) (9f * density);
                    button.setPadding(padding, padding, padding, padding);
                    button.setMinimumWidth(0);
                    button.setMinWidth(0);
                    button.setMinimumHeight(0);
                    button.setMinHeight(0);
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                    // Cells are separated by 5dp gaps. The first column has no left margin, and
                    // the last column (j 2, or j 1 when there are two buttons) has no right
                    // margin.
                    p.setMargins((int) ((j == 0 ? 0 : 5) * density), (int) (10f * density), (int) ((news.buttons.size() == 2 && j == 1 ? 0 : j == 2 ? 0 : 5) * density), 0);
                    button.setLayoutParams(p);
                    button.setBackground(activity.getDrawable(R.drawable.button_default_reverse_primary));
                    button.setTextColor(ContextCompat.getColor(activity, R.color.app_primary_color));
                    row.addView(button);
                }
                buttonContainer.addView(row);
            }
        }
    }
}
