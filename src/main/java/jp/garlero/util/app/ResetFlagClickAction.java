/*
 * A one-argument function object that takes a View, such as a clicked view, and clears the popup's
 * show flag. It returns Unit as the Kotlin function contract requires.
 */
package jp.garlero.util.app;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ResetFlagClickAction extends Lambda implements Function1 {
   final LifecycleOwner owner;
   final PopupManager.VoipPushPopup popup;

   ResetFlagClickAction(LifecycleOwner owner, PopupManager.VoipPushPopup popup) {
      // 1 is this function's arity, matching the single View argument.
      super(1);
      this.owner = owner;
      this.popup = popup;
   }

   public final void resetShowFlag(View it) {
      this.popup.setShowFlagFalse();
   }

   @Override
   public Object invoke(Object view) {
      this.resetShowFlag((View)view);
      return Unit.INSTANCE;
   }
}
