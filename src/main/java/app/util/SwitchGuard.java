/*
 * Offers one helper, reached through the static Companion instance, for updating a switch from
 * code.
 */
package app.util;

import android.widget.CompoundButton;

public final class SwitchGuard {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {

        /**
         * Sets the checked state of the button without notifying the listener.
         */
        public final void setCheckedSilently(CompoundButton $this, CompoundButton.OnCheckedChangeListener listener, boolean checked) {
            // The listener must be non-null, or this throws. A null button makes the whole call do
            // nothing.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");
            if ($this != null) {
                // Detaching first is what keeps setChecked from calling back. The given listener
                // then replaces whatever was set before.
                $this.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
            }
            if ($this != null) {
                $this.setChecked(checked);
            }
            if ($this != null) {
                $this.setOnCheckedChangeListener(listener);
            }
        }

        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
