package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A bare spinner over the call screen while it waits (connecting, ending). reset puts it back to
 * its first state before it is shown again.
 */
public class LoadingDialog extends Dialog {

    private final ProgressBar progressBar;

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressBar = new ProgressBar(context);
        setContentView(progressBar);
        if (getWindow() != null) {
            // A transparent window background, so only the spinner shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        reset();
    }

    /**
     * Restores the settings a caller may change while the dialog is in use; the constructor calls
     * it too.
     */
    public void reset() {
        setCanceledOnTouchOutside(false);
        progressBar.setIndeterminate(true);
    }
}
