/*
 * Opens the user screen for the sender shown in a tapped row. It builds the intent with
 * UserActivity.createIntent and starts it from the adapter's context.
 */
package app.ui.messagesearch;

import android.content.Intent;
import android.view.View;

import app.model2.UserProfile;

import jp.garlero.ui.activity.UserActivity;

/**
 * メッセージ詳細のリストでユーザー画像をタップした場合のイベント
 */
final class OpenUserClickListener implements View.OnClickListener {
    final UserProfile user;
    final MessageSearchDetailAdapter adapter;

    OpenUserClickListener(final UserProfile user, final MessageSearchDetailAdapter adapter, final MessageSearchDetailAdapter.ViewHolder ignoredHolder) {
        this.user = user;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        // The context is taken from the adapter at tap time rather than stored in the listener.
        final Intent intent = UserActivity.createIntent(this.adapter.getContext(), this.user);
        this.adapter.getContext().startActivity(intent);
    }

}
