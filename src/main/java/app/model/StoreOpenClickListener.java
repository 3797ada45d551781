/*
 * Handles the positive button of the star shortage dialog in StampListCache by opening the store
 * from the activity that showed the dialog.
 */
package app.model;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import jp.garlero.ui.activity.StoreActivity;

final class StoreOpenClickListener implements DialogInterface.OnClickListener {
  final FragmentActivity activity;

  StoreOpenClickListener(FragmentActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    StoreActivity.openStore(activity);
  }
}
