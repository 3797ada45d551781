/*
 * Result callback that discards every ActivityResult, for launchers whose result needs no
 * handling.
 */
package jp.garlero.service;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

final class NoOpResultCallback<O> implements ActivityResultCallback<ActivityResult> {
    public static final NoOpResultCallback INSTANCE = new NoOpResultCallback();

    @Override
    public final void onActivityResult(ActivityResult result) {
    }
}
