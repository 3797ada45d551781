/*
 * Forwards a push-notification tap to the right screen and finishes straight away, with a progress
 * view shown while it works. If the application's isReviewing() flag is set, it may open the
 * target screen directly: mail detail for MAIL_DETAIL, or the voice or video call screen for
 * CALL_RECEIVE. Otherwise it restarts the task at WelcomeActivity and copies the lead type and its
 * payload into that intent. The payload comes from the extras "notificationLeadType", "mailUserId"
 * and "callerInfo". A CALL_RECEIVE lead cancels the call push on both paths.
 */
package jp.garlero.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.model.CallPermitManager;

import app.base.BaseActivity;

import app.model2.Chat;

import java.io.Serializable;

import jp.garlero.R;
import jp.garlero.ui.activity.mail.MailDetailActivity;
import jp.garlero.util.app.CustomApplication;

import app.util.PushNotifier;

import screen.ScreenType;

/**
 * プッシュ通知を受け取った際のリダイレクターActivity
 */
public final class NotificationLeadActivity extends BaseActivity {

    /**
     * 遷移先を識別するtype
     */
    public enum NotificationLeadType {
        /**
         * MAIL_DETAIL is only acted on when "mailUserId" is above zero, and CALL_RECEIVE only when
         * "callerInfo" holds a Chat.
         */
        MAIL_DETAIL,
        CALL_RECEIVE
    }

    /**
     * Reports no defined screen type, because this activity only relays and never stays on screen.
     */
    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    /**
     * バックキーは無効にする
     */
    @Override
    public void onBackPressed() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class flagged a redirect, the layout is never set and no routing happens.
        if(redirected) return;

        setContentView(R.layout.activity_notification_lead);
        View progress = findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        routeNotification();
        // Finishing right after routing keeps this relay out of the back stack; the back key is
        // disabled for the short time it is visible.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When redirected, setContentView was never called, so the progress view lookup would
        // return null.
        if(redirected) return;
        View progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
    }

    /**
     * プッシュ通知から遷移先を振り分ける
     */
    private void routeNotification(){
        // The direct-launch branch is taken only when the isReviewing() flag is set; every other
        // case goes through WelcomeActivity.
        if(CustomApplication.isReviewing()) {
            if (CustomApplication.isStarUpdateEnabled()) {
                // While star update is enabled, nothing is launched and the activity just
                // finishes.
                return;
            }

            //着信中も通知を抜ける
            if (CallPermitManager.getInstance().hasCallId()
                    || isLaunchedFromHistory()) return;
            // A call already in progress, or a relaunch from recents, leaves without launching
            // anything.
            launchLeadTarget();
        }else{
            launchWelcomeWithLead();
        }

    }

    private void launchLeadTarget(){
        Intent activityIntent = null;
        // A missing extra, or one of another type, gives a null lead type, so no intent is built
        // and the method returns.
        final Serializable leadTypeExtra = getIntent().getSerializableExtra("notificationLeadType");
        final NotificationLeadType leadType =
                leadTypeExtra instanceof NotificationLeadType ? (NotificationLeadType) leadTypeExtra : null;

        if(leadType != null) {
            switch (leadType) {
                case MAIL_DETAIL:
                    // The default of 0 makes a missing id fail the check below.
                    final long mailUserId = getIntent().getLongExtra("mailUserId", 0);
                    if(mailUserId > 0) {
                        activityIntent = MailDetailActivity.createIntentByUserId(this, mailUserId, false);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    break;
                case CALL_RECEIVE:
                    //着信通知はキャンセル処理を入れる
                    PushNotifier.cancelCallPush(this);

                    final Serializable callerInfoExtra = getIntent().getSerializableExtra("callerInfo");
                    Chat callerInfo = callerInfoExtra instanceof Chat ? (Chat) callerInfoExtra : null;
                    if(callerInfo != null) {
                        // Recording the call id here makes hasCallId() true, so a later
                        // notification tap during this call is ignored by routeNotification.
                        CallPermitManager.getInstance().setCallId(callerInfo.id);
                        // The Chat type decides between the voice and video call screens.
                        if(callerInfo.type.isVoiceCall()){
                            activityIntent = new Intent(getApplicationContext(), CallPhoneActivity.class);
                        }else{
                            activityIntent = new Intent(getApplicationContext(), VideoCallActivity.class);
                        }
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // These extras tell the call screen that it was opened from a received
                        // VoIP push.
                        activityIntent.putExtra("is_received", true);
                        activityIntent.putExtra("caller_info", callerInfo);
                        activityIntent.putExtra("start_voip_push", true);
                    }
                    break;
            }
        }

        // The intent is null for an unknown lead type, a non-positive mail id or a missing caller.
        if(activityIntent == null) return;
        startActivity(activityIntent);
    }

    private void launchWelcomeWithLead(){
        final Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        // Clearing the task makes WelcomeActivity the new root, so screens left over from before
        // the tap are dropped.
        welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // A relaunch from recents would replay stale extras, so WelcomeActivity then opens with no
        // lead.
        if (!isLaunchedFromHistory()) {
            final Serializable leadTypeExtra = getIntent().getSerializableExtra("notificationLeadType");
            final NotificationLeadType leadType =
                    leadTypeExtra instanceof NotificationLeadType ? (NotificationLeadType) leadTypeExtra : null;

            if(leadType != null){
                switch (leadType) {
                    case MAIL_DETAIL:
                        final long mailUserId = getIntent().getLongExtra("mailUserId", 0);
                        // An invalid mail id still starts WelcomeActivity, just without a lead.
                        if (mailUserId > 0) {
                            welcomeIntent.putExtra("notificationLeadType", NotificationLeadType.MAIL_DETAIL);
                            welcomeIntent.putExtra("mailUserId", mailUserId);
                        }
                        break;
                    case CALL_RECEIVE:
                        //着信通知はキャンセル処理を入れる
                        PushNotifier.cancelCallPush(this);
                        final Serializable callerInfoExtra = getIntent().getSerializableExtra("callerInfo");
                        final Chat callerInfo = callerInfoExtra instanceof Chat ? (Chat) callerInfoExtra : null;
                        if (callerInfo != null) {
                            welcomeIntent.putExtra("notificationLeadType", NotificationLeadType.CALL_RECEIVE);
                            welcomeIntent.putExtra("callerInfo", callerInfo);
                        }
                        break;
                }
            }
        }

        // WelcomeActivity is started even when no lead was attached.
        startActivity(welcomeIntent);
    }

}
