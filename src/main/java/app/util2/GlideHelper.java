/*
 * Returns the process-wide Glide singleton, which Glide creates on first use.
 */
package app.util2;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Glide拡張のヘルパークラス
 */
public final class GlideHelper {

    @NonNull
    public static Glide getRequestManager(@NonNull Context context) {
        return Glide.get(context);
    }

}
