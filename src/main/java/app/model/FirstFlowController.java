/*
 * Decides once per install whether to show a first-run popup and shows it. The decision reads a
 * completion flag from the "postme_pref" preferences and the gender-visibility setting in
 * AppConfig. When the popup appears it cannot be cancelled, and tapping its positive button writes
 * the completion flag. The popupShown field blocks a second popup while one is open. The
 * constructor also builds an image-selection observer on the activity's result registry and
 * exposes it through getImageSelectObserver.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.activity.result.ActivityResultRegistry;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.dialog.EmptyDialogBuilder;
import app.dialog.ImageDialog;

import app.util.AppConfig;

import jp.garlero.service.ImageSelectLifecycleObserver;
import jp.garlero.util.app.CustomApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class FirstFlowController {

   private EmptyDialogBuilder pendingDialog;
   /**
    * Set when the popup is shown and cleared only in onPositive, so while the dialog is open
    * further calls to showFirstFlowPopup return false without reading preferences.
    */
   private boolean popupShown;
   @NotNull
   private final ImageSelectLifecycleObserver imageSelectObserver;

   static {
      new FirstFlowController.FirstFlowCompanion((DefaultConstructorMarker)null);
   }


   public FirstFlowController(@NotNull FragmentActivity activity, @NotNull ActivityResultRegistry registry) {
      Intrinsics.checkParameterIsNotNull(activity, "activity");
      Intrinsics.checkParameterIsNotNull(registry, "registry");
      // Wraps the typed Bitmap handler in Kotlin's generic Function1 so
      // ImageSelectLifecycleObserver can call it; the observer is registered under the fixed key
      // "FirstFlowService".
      this.imageSelectObserver = new ImageSelectLifecycleObserver(activity, registry, "FirstFlowService", (Function1)(new Function1() {
         // Bridge from the erased Function1 signature: it casts to Bitmap, delegates, and returns
         // Unit.INSTANCE as Kotlin lambdas are expected to.
         public Object invoke(Object value) {
            this.invoke((Bitmap) value);
            return Unit.INSTANCE;
         }

         public final void invoke(@NotNull Bitmap it) {
            Intrinsics.checkParameterIsNotNull(it, "it");
            EmptyDialogBuilder dialog = FirstFlowController.this.pendingDialog;
         }
      }));
      new ProfileCompletionChecker(CustomApplication.appContext);
   }

   /**
    * Returns true only when the completion flag is unset and gender visibility is on. If
    * visibility is off, the flag is written as finished, so every later call stops at the first
    * branch. Example: flag false and visibility hidden gives a write and false; the next call
    * returns false on reading the flag.
    */
   private final boolean shouldShowFirstFlow() {
      SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", 0);
      if(pref.getBoolean("IS_FINISHED_FIRST_FLOW", false)) {
         return false;
      } else if(!AppConfig.genderVisibility.isVisible()) {
         // apply() persists asynchronously, but the in-memory preferences update at once, so the
         // next getBoolean already sees true.
         pref.edit().putBoolean("IS_FINISHED_FIRST_FLOW", true).apply();
         return false;
      } else {
         return true;
      }
   }


   @NotNull
   public final ImageSelectLifecycleObserver getImageSelectObserver() {
      return this.imageSelectObserver;
   }

   /**
    * Returns true only when this call actually shows the dialog; it returns false if a popup is
    * already open or the flow is finished or skipped.
    */
   public final boolean showFirstFlowPopup(@NotNull FragmentActivity activity) {
      Intrinsics.checkParameterIsNotNull(activity, "activity");
      if(this.popupShown) {
         return false;
      } else {
         if(this.shouldShowFirstFlow()) {
            this.popupShown = true;
            String title = CustomApplication.appContext.getString(jp.garlero.R.string.first_flow_popup_title);
            Intrinsics.checkExpressionValueIsNotNull(title, "CustomApplication.sConte…popup_title\n            )");
            Drawable image = ContextCompat.getDrawable(CustomApplication.appContext, jp.garlero.R.drawable.first_flow_header_image);
            Context context = CustomApplication.appContext;
            // The message resource is formatted with the app name as its single argument.
            String message = context.getString(jp.garlero.R.string.first_flow_popup_message, new Object[]{CustomApplication.appContext.getString(jp.garlero.R.string.app_name)});
            Intrinsics.checkExpressionValueIsNotNull(message, "CustomApplication.sConte…          )\n            )");
            String positiveBtnTitle = CustomApplication.appContext.getString(jp.garlero.R.string.first_flow_popup_positive_btn_label);
            Intrinsics.checkExpressionValueIsNotNull(positiveBtnTitle, "CustomApplication.sConte…e_btn_label\n            )");
            Dialog dialog = (Dialog)(new ImageDialog(activity, title, image, message, positiveBtnTitle, (String)null, (ImageDialog.Callback)(new ImageDialog.Callback() {
               public void onPositive() {
                  SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("postme_pref", 0);
                  // Recording completion here makes shouldShowFirstFlow return false from now on,
                  // and clearing popupShown lets a later call re-check the preferences.
                  preferences.edit().putBoolean("IS_FINISHED_FIRST_FLOW", true).apply();
                  FirstFlowController.this.popupShown = false;
               }

               public void onNegative() {}
            })));
            // Back presses and outside touches won't dismiss the dialog, so the user has to use
            // its buttons; only the positive one records completion.
            dialog.setCancelable(false);
            dialog.show();
            return true;
         } else {
            return false;
         }
      }
   }

   public static final class FirstFlowCompanion {

      private FirstFlowCompanion() {}

      public FirstFlowCompanion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
