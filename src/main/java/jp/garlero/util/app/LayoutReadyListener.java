/*
 * Waits once for the view tree to finish a layout pass, then shows the given VoIP push popup
 * through PopupManager.PopupHelper using the stored context, view, owner and callback.
 */
package jp.garlero.util.app;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.lifecycle.LifecycleOwner;

public final class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
   final Context context;
   final PopupManager.PopupCallback callback;
   final PopupManager.VoipPushPopup popup;
   final View view;
   final LifecycleOwner owner;

   LayoutReadyListener(View view, Context context, PopupManager.VoipPushPopup popup, LifecycleOwner owner, PopupManager.PopupCallback callback) {
      this.view = view;
      this.context = context;
      this.popup = popup;
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public void onGlobalLayout() {
      // Global layout fires on every layout pass. Removing the listener first keeps the popup from
      // being shown again on later passes.
      this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      PopupManager.PopupHelper.show(this.context, this.view, this.popup, this.owner, this.callback);
   }
}
