/*
 * Shows a web page with a title and a progress bar, routing custom-scheme links to native screens
 * or external apps instead of loading them. In purchase mode, set by the
 * EXTRA_IS_PURCHASE_WEB_VIEW extra, calls are disabled through CallPermitManager during onCreate,
 * the static active flag is set on each resume, and finish re-enables calls and clears the flag;
 * the purchase header is shown only when a cached user exists, otherwise an error dialog closes
 * the screen.
 */
package jp.garlero.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.base.BaseActivity;

import app.dialog.ConfirmDialogBuilder;

import app.model.CallPermitManager;
import app.model.UserSession;

import screen.ScreenType;

import text.StringUtils;

import app.util2.Logger;

import java.net.URISyntaxException;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public class WebViewActivity extends BaseActivity {
  /**
   * Shared across instances: true from a purchase instance's onResume until its finish, and read
   * by createPurchaseIntent so it can refuse a second purchase page.
   */
  private static boolean purchaseWebViewActive = false;
  
  private WebView webView;
  
  private ProgressBar progressBar;
  
  private boolean isPurchaseWebView;

  /**
   * Static accessors used by the anonymous WebView clients below to reach this instance's views.
   */
  static ProgressBar getProgressBar(WebViewActivity activity) {
    return activity.progressBar;
  }

  static WebView getWebView(WebViewActivity activity) {
    return activity.webView;
  }

  @Override
  protected int getTargetType() {
    return ScreenType.NOT_DEFINED.getValue();
  }

  @Override
  public void finish() {
    // Calls are re-enabled for every instance, not only purchase pages, undoing the disable in
    // showPurchaseHeader.
    CallPermitManager.getInstance().setEnabled(true);
    super.finish();
    if (this.isPurchaseWebView) {
      purchaseWebViewActive = false;
      CustomApplication.isDebugMode = true;
    } 
  }

  
  /**
   * Returns null when no store URL is configured, or when checkActive is set and a purchase page
   * is already active, so callers must handle null.
   */
  public static Intent createPurchaseIntent(Context context, boolean checkActive) {
    if (StringUtils.isEmpty(CustomApplication.serverSettings.webViewUrl))
      return null; 
    if (checkActive && isPurchaseWebViewActive())
      return null; 
    Intent intent = new Intent(context, WebViewActivity.class);
    intent.putExtra("EXTRA_TITLE", context.getResources().getString(R.string.store_title));
    intent.putExtra("EXTRA_URL", CustomApplication.serverSettings.webViewUrl);
    intent.putExtra("EXTRA_IS_PURCHASE_WEB_VIEW", true);
    return intent;
  }

  
  public static boolean isPurchaseWebViewActive() {
    return purchaseWebViewActive;
  }

  
  private void showPurchaseHeader() {
    // Calls stay disabled until finish; with no cached user the store cannot be shown, and the
    // error dialog closes the screen on OK or cancel.
    CallPermitManager.getInstance().setEnabled(false);
    if (UserSession.getCachedUser() == null) {
      showErrorDialog();
    } else {
      findViewById(R.id.commonHeader).setVisibility(View.GONE);
      findViewById(R.id.purchaseWebViewHeader).setVisibility(View.VISIBLE);
    } 
  }

  
  public void onClickBackBtn(View view) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (this.redirected) {
      return;
    }
    setContentView(R.layout.activity_web_view);
    this.webView = (WebView)findViewById(R.id.webView);
    this.progressBar = (ProgressBar)findViewById(R.id.progressBar);
    String url = getIntent().getStringExtra("EXTRA_URL");
    String title = getIntent().getStringExtra("EXTRA_TITLE");
    // Missing extras give a null URL and title and a non-purchase page.
    this.isPurchaseWebView = getIntent().getBooleanExtra("EXTRA_IS_PURCHASE_WEB_VIEW", false);
    ((TextView)findViewById(R.id.nameTv)).setText(title);
    this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
              super.onPageFinished(view, pageUrl);
              WebViewActivity.getProgressBar(WebViewActivity.this).setVisibility(View.GONE);
            }
            
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
              super.onPageStarted(view, pageUrl, favicon);
              WebViewActivity.getProgressBar(WebViewActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
              // A link with this prefix is rewritten to plain http and opened outside the WebView;
              // since only the prefix is replaced, a prefix-https link becomes https.
              if (requestUrl.startsWith("starbee-http")) {
                String httpUrl = requestUrl.replaceFirst("starbee-http", "http");
                WebViewActivity.getWebView(WebViewActivity.this).stopLoading();
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(httpUrl));
                view.getContext().startActivity(intent);
                return true;
              } 
              // Opens the user screen; without an id it opens with no id extra, otherwise the id
              // must parse as a decimal long or Long.valueOf throws.
              if (requestUrl.startsWith("starbee-app://user-detail")) {
                String id = Uri.parse(requestUrl).getQueryParameter("id");
                if (TextUtils.isEmpty(id)) {
                  Intent intent = new Intent(WebViewActivity.this, UserActivity.class);
                  WebViewActivity.this.startActivity(intent);
                  return true;
                } 
                Intent intent1 = new Intent(WebViewActivity.this, UserActivity.class);
                intent1.putExtra("id", Long.valueOf(id));
                WebViewActivity.this.startActivity(intent1);
                return true;
              } 
              if (requestUrl.startsWith("starbee-app://store")) {
                Uri.parse(requestUrl).getQueryParameter("id");
                StoreActivity.openStore(WebViewActivity.this);
                return true;
              } 
              if (!requestUrl.startsWith("intent://") && !requestUrl.startsWith("android-app://")) {
                if (!requestUrl.startsWith("http:") && !requestUrl.startsWith("https:")) {
                  WebViewActivity.getWebView(WebViewActivity.this).stopLoading();
                  Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(requestUrl));
                  try {
                    view.getContext().startActivity(intent);
                  } catch (ActivityNotFoundException e) {
                    Logger.logException(e);
                  }
                  return true;
                }
                return super.shouldOverrideUrlLoading(view, requestUrl);
              }
              try {
                Intent.parseUri(requestUrl, 1);
                throw new URISyntaxException("", "");
              } catch (URISyntaxException e) {
                Logger.logException(e);
                return true;
              }
            }
          });
    this.webView.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress runs from 0 to 100 and fills the bar; onPageFinished hides it.
            WebViewActivity.getProgressBar(WebViewActivity.this).setProgress(newProgress);
          }
        });
    this.webView.loadUrl(url);
    this.webView.getSettings().setJavaScriptEnabled(true);
    if (this.isPurchaseWebView) {
      showPurchaseHeader();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Action 0 is ACTION_DOWN and key 4 is KEYCODE_BACK: back walks the page history first and
    // closes the screen only when there is nothing to go back to.
    if (event.getAction() == 0 && keyCode == 4) {
      if (this.webView.canGoBack()) {
        this.webView.goBack();
      } else {
        finish();
      } 
      return true;
    } 
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (this.redirected) {
      return;
    }
    if (this.isPurchaseWebView) {
      // Set on every resume, not only creation, so returning to the purchase page marks it active
      // again.
      purchaseWebViewActive = true;
    }
  }

  
  public void showErrorDialog() {
    // Both OK and cancel finish the activity, so dismissing the error either way closes the
    // screen.
    AlertDialog alertDialog = (new ConfirmDialogBuilder(this, getString(R.string.dialog_common_title_err), getString(R.string.dialog_store_user_info_not_found_message), getString(R.string.button_common_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            WebViewActivity.this.finish();
          }
        })).create();
    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            WebViewActivity.this.finish();
          }
        });
    alertDialog.show();
  }
}
