/*
 * Runs a single video call screen, either for an outgoing call (partner from the "user_info"
 * extra) or an incoming one (caller from "caller_info", flagged by "is_received"). onCreate takes
 * audio focus and sets the audio mode. The outgoing side then loads call details through a loader;
 * the incoming side takes them from the request once camera permission is held. Both paths end in
 * startPeerConnection, which opens a Peer and captures the local stream. The outgoing side rings
 * and answers the partner's CALL event, while the incoming side dials the partner from
 * onClickReceiveCallButton once the partner's peer id shows up in the peer list. After the STREAM
 * event, a one-second timer counts the call, reports the time to the server and ends the call on
 * low stars or an absent partner; endCall, endCallFlow and finishCall share the teardown,
 * coordinated by flags such as ended, connecting and endRequested.
 */
package jp.garlero.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PresentListAdapter;

import app.base.BaseActivity;

import app.database.MessageRepository;

import app.dialog.BugReportDialogBuilder;
import app.dialog.ImageDialog;
import dialog.LoadingDialog;

import app.model2.Chat;
import app.model2.UserProfile;

import app.fragment.PresentCategoryPageFragment;
import app.fragment.PresentCategoryFragment;
import app.fragment.PresentContentFragment;

import app.model.gender.Gender;

import app.util2.Logger;
import app.util2.UrlUtil;

import io.zenlevik.Peer.Browser.Canvas;
import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.Navigator;
import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.OnCallback;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.TimerTask;

import jp.garlero.R;
import jp.garlero.service.CameraPermissionHelper;
import jp.garlero.service.FirstPurchaseRecommendService;
import jp.garlero.ui.customview.CheckableLinearLayout;
import jp.garlero.ui.customview.VideoCallCoverView;
import jp.garlero.util.app.CustomApplication;

import kotlin.Unit;

import app.loader.CallPhoneReportLoader;
import app.loader.CallPhoneLoader;
import app.loader.HangUpLoader;

import mail.MailMessage;

import app.model.CallPermitManager;
import app.model.EventTracker;
import app.model.PeriodicRefresher;
import app.model.PresentSender;
import app.model.UserSession;

import org.json.JSONArray;

import app.present2.PresentData;

import screen.ScreenType;

import app.api.MarkPushReadTask;
import app.api.SendCallLogTask;

import text.StringUtils;

import app.model3.CallPhoneType;
import app.model3.CallPhoneWaitStatus;
import app.model3.ImageSize;

import app.util.PipCallSettings;
import app.util.ProfileImageLoader;
import app.util.PushNotifier;

public class VideoCallActivity extends BaseActivity implements PresentCategoryPageFragment.PresentActionListener, PresentContentFragment.LoadingListener {
    /**
     * Static, so it is shared by every instance of this activity. It is written by
     * onPictureInPictureModeChanged and onClickPicturePicture, and read by the present overlay's
     * lock state, the canvas layout and moveToFrontIfNeeded.
     */
    public static boolean inPictureInPicture = false;
    /**
     * Static flag: true from onCreate and onResume, false from onPause. moveToFrontIfNeeded reads
     * it a second after picture-in-picture ends to see whether the activity came back to the
     * foreground.
     */
    public static boolean resumed = false;
    /**
     * Static locks, so they are shared by all instances. connectionLock guards releaseCall,
     * ringLock the ring player, dialogLock the loading dialog, clickLock the button handlers,
     * audioLock the audio routing and soundLock the hang-up sound pool.
     */
    private static final java.lang.Object connectionLock = new java.lang.Object();
    private static final java.lang.Object ringLock = new java.lang.Object();
    private static final java.lang.Object dialogLock = new java.lang.Object();
    private static final java.lang.Object clickLock = new java.lang.Object();
    private static final java.lang.Object audioLock = new java.lang.Object();
    private static final java.lang.Object soundLock = new java.lang.Object();
    private android.widget.TextView speakerButtonText;
    private android.view.View switchCameraButton;
    private android.widget.TextView switchCameraButtonText;
    private android.view.View cameraOffButton;
    /**
     * Created by loadHangUpSound, first on the ringing stream and again on the voice-call stream
     * once media flows. It is null when loading threw or after releaseSoundPool, and then
     * playHangUpSound does nothing.
     */
    private android.media.SoundPool hangUpSoundPool;
    private android.widget.TextView cameraOffButtonText;
    private android.view.View receiveCallButtonArea;
    /**
     * Sample id returned by SoundPool.load for the hang-up sound; only meaningful for the pool
     * currently held in hangUpSoundPool.
     */
    private int hangUpSoundId;
    private android.view.View micButtonArea;
    private android.view.View speakerButtonArea;
    private android.view.View switchCameraButtonArea;
    private CameraPermissionHelper permissionHelper;
    private android.view.View cameraOffButtonArea;
    private io.zenlevik.Peer.Browser.Canvas remoteCanvas;
    private io.zenlevik.Peer.Browser.Canvas localCanvas;
    private androidx.constraintlayout.widget.ConstraintLayout videoArea;
    private android.view.View canvasFadeOutCover;
    private android.view.View receiveArea;
    private android.view.View sendPresentButtonArea;
    private jp.garlero.ui.customview.CheckableLinearLayout sendPresentButton;
    private androidx.recyclerview.widget.RecyclerView presentListView;
    private PresentListAdapter presentController;
    private android.view.View bottomContainer;
    /**
     * Created in startPeerConnection and nulled by releaseCall. Peer-list callbacks check it for
     * null so that results arriving after teardown are dropped.
     */
    private io.zenlevik.Peer.Peer peer;
    private android.view.View changeCanvasButton;
    private io.zenlevik.Peer.Browser.MediaStream remoteStream;
    private jp.garlero.ui.customview.VideoCallCoverView coverView;
    private io.zenlevik.Peer.Browser.MediaStream localStream;
    private io.zenlevik.Peer.MediaConnection mediaConnection;
    private android.view.ViewGroup rootView;
    private android.view.View starNumContainer;
    private android.widget.TextView starNumText;
    private android.widget.ImageView starNumAddIcon;
    private android.widget.TextView elapsedTimeText;
    private android.view.View callInfoArea;
    private android.view.View micButton;
    /**
     * Looping ringback player created by prepareRingtone. It is null before preparation, after a
     * failed preparation and after stopRingtone.
     */
    private android.media.MediaPlayer ringPlayer;
    private android.widget.TextView micButtonText;
    private LoadingDialog loadingDialog;
    private android.view.View hangUpButtonArea;
    private android.view.View footerArea;
    private android.view.View pipButton;
    private android.view.View speakerButton;

    /**
     * Set when picture-in-picture ends and cleared by onResume after it has shrunk the shown
     * dialogs on the affected Android versions.
     */
    public boolean needsDialogRestore = false;

    /**
     * True from the STREAM event until closeMediaConnection or a new startPeerConnection. It
     * decides whether hang-up asks for confirmation, whether picture-in-picture is allowed and
     * whether a permit failure still ends the call.
     */
    private boolean connected = false;
    /**
     * Set by endCall and never cleared. It makes endCallFlow run once, stops the timer on its next
     * tick and keeps the hang-up sound from playing twice.
     */
    private boolean ended = false;
    /**
     * Set by endCallAt so that a periodic report which finishes after the call ended does not
     * start a second final report.
     */
    private boolean finalReportStarted = false;
    /**
     * Written by the peer-list callback inside the timer tick; true once a listing no longer
     * contains the partner's peer id. A later tick reads it to end the call.
     */
    private boolean partnerAbsent = false;
    /**
     * True from startPeerConnection until the peer's OPEN or ERROR event. A permit failure
     * arriving in that window is deferred through endRequested.
     */
    private boolean connecting = false;
    /**
     * Records a ring-off or timeout that arrived while the peer was still opening; the OPEN
     * handler then calls handleCallFailure instead of ringing.
     */
    private boolean endRequested = false;
    /**
     * Set when the user tries to close while a coin payment is still pending; the next
     * onLoadingChanged then finishes the call.
     */
    private boolean returnFromPurchase = false;
    private boolean incomingCall = false;
    /**
     * Zero until the server or the incoming request supplies it. reportCallEnd does nothing while
     * it is not positive, and it prefixes both sides' peer ids.
     */
    private long callId = 0L;
    private long partnerId = 0L;
    private java.lang.Integer partnerType = null;
    private android.graphics.Bitmap partnerBitmap = null;
    private java.lang.String partnerIconUrl = null;
    private java.lang.String partnerName = null;
    /**
     * Peer API key, converted from the server value by UrlUtil.convert before startPeerConnection
     * uses it.
     */
    private java.lang.String peerKey = "";
    /**
     * Seconds since media started flowing; incremented only by the timer's runnable on the UI
     * thread.
     */
    private int elapsedSeconds = 0;
    /**
     * Running sum of changePointNum from successful time reports. showCallResult receives it as
     * the deducted amount for the result dialog.
     */
    private int pointsEarned = 0;
    /**
     * Holds the timeoutSeconds value from the server or the incoming request. The bug report
     * loader receives it multiplied by 1000.
     */
    private int starAmount = 0;
    /**
     * Retry bound from the server, used both for time-report retries and for peer-list polling on
     * the incoming side.
     */
    private int retryLimit = 0;
    /**
     * Voice-call volume captured in onCreate. onDestroy restores it, and applyAudioRoute falls
     * back to it when no earpiece volume was saved.
     */
    private int originalVolume = 0;
    /**
     * Voice-call volume in use just before the speaker was last switched on; it is restored when
     * the speaker goes off again.
     */
    private int speakerOffVolume = 0;
    /**
     * A single Timer for this activity. cancelTimer cancels it for good, and a cancelled
     * java.util.Timer accepts no further tasks.
     */
    private java.util.Timer tickTimer = new java.util.Timer();
    /**
     * Non-null once startTimer has scheduled it, which keeps repeated STREAM events from
     * scheduling a second ticking task.
     */
    private java.util.TimerTask tickTask = null;
    /**
     * Cached result of the last isBluetoothScoAvailable call. BluetoothReceiver reads it to skip
     * connect or disconnect handling that would change nothing.
     */
    private boolean bluetoothScoOn = false;
    private android.content.IntentFilter bluetoothFilter = null;
    private BluetoothReceiver bluetoothReceiver = null;
    /**
     * Voice-call volume in use while the speaker was on, saved when the speaker goes off and
     * restored when it comes back on.
     */
    private int savedVolume = 0;
    private android.media.AudioManager audioManager = null;
    /**
     * -1 while the hang-up sound is loading, then the SoundPool load status, where 0 means
     * success. endCall plays the sound only when it is 0.
     */
    private int loadStatus = -1;
    /**
     * Alert dialogs shown by this screen; entries are added but never removed.
     * onClickPicturePicture refuses picture-in-picture while any of them is showing, and onResume
     * may shrink them.
     */
    private java.util.ArrayList<android.app.Dialog> shownDialogs = new java.util.ArrayList<>();
    /**
     * Set by finishCall. onDestroy uses it to avoid a second finishCall, and
     * onFirstPurchaseAccepted uses it to skip closing twice.
     */
    private boolean finishing = false;

    /**
     * Receives wait statuses from CallPermitManager after loadPartnerInfo or startCallWithInfo
     * registers it. Only ring-off and timeout act, and only before media connects: an opening peer
     * defers the failure, otherwise the call fails at once.
     */
    private CallPermitManager.PermitCallback callStatusListener = new CallPermitManager.PermitCallback() {
        @Override
        public void onPermitResult(int status) {
            switch (CallPhoneWaitStatus.getStatusFromInt(status)) {
                case CALL_PHONE_WAIT_FAILED_RING_OFF:
                case CALL_PHONE_WAIT_FAILED_TIME_OUT:
                    if (!connected) {
                        // The peer is still opening; handle the failure once it has opened.
                        if (connecting) {
                            endRequested = true;
                            break;
                        }
                        // An incoming call just closes the screen; an outgoing one is torn down,
                        // reported to the server and answered with the timeout dialog.
                        handleCallFailure();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * AudioManager uses -1 for AUDIOFOCUS_LOSS and -2 for AUDIOFOCUS_LOSS_TRANSIENT. Either loss
     * ends the call, while a duck-only loss leaves it running.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == -2 || focusChange == -1) {
                endCallFlow();
            }
        }
    };

    /**
     * Final time report. Setting finalReportStarted first blocks sendTimeWithRetry from starting
     * another final report. StatusCallback shows the result dialog on success and a retry dialog
     * on failure.
     */
    private void endCallAt(int time) {
        finalReportStarted = true;
        sendCallHistory(time, true, new StatusCallback(time));
    }

    /**
     * Periodic time report. On failure it retries while retry <= retryLimit: with retryLimit 2,
     * attempts run with retry 0, 1, 2 and 3, and the fourth failure ends the call and sends the
     * final report for the same second.
     */
    private void sendTimeWithRetry(int time, int retry) {
        this.sendCallHistory(time, false, new SendCallLogTask.Callback() {
            @Override
            public void onResult(SendCallLogTask.Result r) {
                if (!r.success) {
                    if (retry <= retryLimit) {
                        VideoCallActivity.this.sendTimeWithRetry(time, retry + 1);
                        return;
                    } else {
                        endCall();
                        endCallAt(time);
                        return;
                    }
                }
                // If the call ended while this report was in flight, no later second was counted
                // and no final report was started, this report is also the last one, so the final
                // report (with the result dialog) is sent now.
                if (ended && time == elapsedSeconds && !finalReportStarted) {
                    endCallAt(time);
                }
            }
        });
    }

    /**
     * Does nothing until both the call id and the cover view exist; it is called again whenever
     * callId is set.
     */
    private void updateCallPhoneIdText() {
        long j = this.callId;
        if (j > 0) {
            jp.garlero.ui.customview.VideoCallCoverView videoCallCoverView = this.coverView;
            if (videoCallCoverView != null) {
                videoCallCoverView.setCallPhoneIdText(j);
            }
        }
    }

    /**
     * ConstraintSet sides are 1 left, 2 right, 3 top and 4 bottom. The remote canvas is stretched
     * to the bottom of the video area, and the local canvas becomes a small box anchored
     * bottom-right, with dimension margins in normal mode and none plus the smaller size in
     * picture-in-picture.
     */
    private void applyLocalLayout(androidx.constraintlayout.widget.ConstraintSet cs, boolean pip) {
        cs.clear(remoteCanvas.getId(), 4);
        cs.connect(remoteCanvas.getId(), 4, videoArea.getId(), 4);
        cs.clear(localCanvas.getId());
        cs.connect(localCanvas.getId(), 2, videoArea.getId(), 2, pip ? 0 : jp.garlero.util.app.CustomApplication.appContext.getResources().getDimensionPixelSize(jp.garlero.R.dimen.video_call_local_margin_right));
        cs.connect(localCanvas.getId(), 4, videoArea.getId(), 4, pip ? 0 : jp.garlero.util.app.CustomApplication.appContext.getResources().getDimensionPixelSize(jp.garlero.R.dimen.video_call_local_margin_bottom));
        cs.constrainWidth(localCanvas.getId(), jp.garlero.util.app.CustomApplication.appContext.getResources().getDimensionPixelSize(pip ? jp.garlero.R.dimen.video_call_local_pip_width : jp.garlero.R.dimen.video_call_local_width));
        cs.constrainHeight(localCanvas.getId(), jp.garlero.util.app.CustomApplication.appContext.getResources().getDimensionPixelSize(pip ? jp.garlero.R.dimen.video_call_local_pip_height : jp.garlero.R.dimen.video_call_local_height));
    }

    /**
     * Split layout: the remote canvas's bottom is tied to the local canvas's top and the local
     * canvas fills the space below with a size of 0 (match constraints). The two canvases then
     * share the height in a vertical chain.
     */
    private void applyRemoteFullLayout(androidx.constraintlayout.widget.ConstraintSet cs) {
        cs.clear(remoteCanvas.getId(), 4);
        cs.connect(remoteCanvas.getId(), 4, localCanvas.getId(), 3);
        cs.clear(localCanvas.getId());
        cs.connect(localCanvas.getId(), 2, videoArea.getId(), 2);
        cs.connect(localCanvas.getId(), 4, videoArea.getId(), 4);
        cs.connect(localCanvas.getId(), 3, remoteCanvas.getId(), 4);
        cs.connect(localCanvas.getId(), 1, videoArea.getId(), 1);
        cs.constrainWidth(localCanvas.getId(), 0);
        cs.constrainHeight(localCanvas.getId(), 0);
    }

    /**
     * Stream 0 is the voice-call stream. Speaker on to off saves the current volume to savedVolume
     * and then sets speakerOffVolume, else originalVolume, else half the maximum. With a maximum
     * of 10 and both volumes 0, that gives 5. It then routes to Bluetooth SCO when available. Off
     * to on restores savedVolume (or the maximum) and drops SCO, and off to off only re-checks
     * Bluetooth.
     */
    private void applyAudioRoute(boolean speakerOn) {
        synchronized (audioLock) {
            try {
                int currentVolume = getAudioManager().getStreamVolume(0);
                if (getAudioManager().isSpeakerphoneOn() && !speakerOn) {
                    Logger.logWarning("set audio from ON to OFF.");
                    savedVolume = currentVolume;
                    int targetVolume = this.speakerOffVolume;
                    if (targetVolume <= 0 && (targetVolume = this.originalVolume) <= 0) {
                        targetVolume = getAudioManager().getStreamMaxVolume(0) / 2;
                    }
                    getAudioManager().setStreamVolume(0, targetVolume, 0);
                    getAudioManager().setSpeakerphoneOn(false);
                    if (!isBluetoothScoAvailable()) {
                        getAudioManager().setBluetoothScoOn(false);
                        getAudioManager().stopBluetoothSco();
                    } else {
                        Logger.logWarning("bluetoothSco is ON.");
                        getAudioManager().startBluetoothSco();
                        getAudioManager().setBluetoothScoOn(true);
                    }
                } else if (!getAudioManager().isSpeakerphoneOn() && speakerOn) {
                    Logger.logWarning("set audio from OFF to ON.");
                    int unmuteVolume = savedVolume;
                    if (unmuteVolume <= 0) {
                        unmuteVolume = getAudioManager().getStreamMaxVolume(0);
                    }
                    getAudioManager().setStreamVolume(0, unmuteVolume, 0);
                    speakerOffVolume = currentVolume;
                    getAudioManager().setBluetoothScoOn(false);
                    getAudioManager().stopBluetoothSco();
                    getAudioManager().setSpeakerphoneOn(true);
                } else if (!speakerOn) {
                    Logger.logWarning("set audio from OFF to OFF.");
                    if (!isBluetoothScoAvailable()) {
                        getAudioManager().setBluetoothScoOn(false);
                        getAudioManager().stopBluetoothSco();
                    } else {
                        Logger.logWarning("bluetoothSco is ON.");
                        getAudioManager().startBluetoothSco();
                        getAudioManager().setBluetoothScoOn(true);
                    }
                }
            } catch (Exception e) {
                // Any AudioManager failure is logged and swallowed, so a route change can be left
                // half applied.
                Logger.logException(e);
            }
        }
    }

    /**
     * The STREAM event's callback hands UI work to the main thread. From there it renders both
     * streams, ends the ringing and starts the call timer. CLOSE tears the call down, and ERROR
     * takes no action.
     */
    private void listenConnectionEvents(io.zenlevik.Peer.MediaConnection connection) {
        connection.on(io.zenlevik.Peer.MediaConnection.MediaEventEnum.STREAM, new io.zenlevik.Peer.OnCallback() {
            @Override
            public void onCallback(final java.lang.Object object) {
                remoteStream = (io.zenlevik.Peer.Browser.MediaStream) object;
                runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        remoteStream.addVideoRenderer(remoteCanvas, 0);
                        localStream.addVideoRenderer(localCanvas, 0);
                        // Puts the local preview's surface above the remote one so the small
                        // picture is not hidden under the full-size video.
                        localCanvas.setZOrderMediaOverlay(true);
                        dismissLoadingDialog();
                        connected = true;
                        pauseRingtone();
                        // The ringing-stream sound pool is swapped for one on the voice-call
                        // stream. loadStatus goes back to -1 until loading finishes, so a hang-up
                        // before then is silent.
                        releaseSoundPool();
                        loadHangUpSound(android.media.AudioManager.STREAM_VOICE_CALL);
                        // Only the first call schedules the timer, because startTimer keeps its
                        // task once created.
                        startTimer();
                        updateViewsForCall();
                        if (presentController != null) {
                            // The present list is attached to periodic refreshes only after
                            // connecting; endCall removes the same listener.
                            PeriodicRefresher.INSTANCE.addListener(presentController.getMessageListener());
                        }
                    }
                });
            }
        });
        connection.on(io.zenlevik.Peer.MediaConnection.MediaEventEnum.CLOSE, new io.zenlevik.Peer.OnCallback() {
            @Override
            public void onCallback(java.lang.Object obj) {
                pauseRingtone();
                closeMediaConnection();
                endCallFlow();
            }
        });
        connection.on(io.zenlevik.Peer.MediaConnection.MediaEventEnum.ERROR, new io.zenlevik.Peer.OnCallback() {
            @Override
            public void onCallback(java.lang.Object obj) {
                final io.zenlevik.Peer.PeerError error = (io.zenlevik.Peer.PeerError) obj;
            }
        });
    }

    /**
     * The OPEN event starts the ringtone unless a permit failure was deferred while connecting.
     * CALL delivers the partner's media connection, which is answered with the local stream. CLOSE
     * and DISCONNECTED are ignored, and ERROR tears the call down.
     */
    private void listenPeerEvents(io.zenlevik.Peer.Peer peer) {
        peer.on(io.zenlevik.Peer.Peer.PeerEventEnum.OPEN, new io.zenlevik.Peer.OnCallback() {
            @Override
            public void onCallback(java.lang.Object object) {
                connecting = false;
                dismissLoadingDialog();
                if (endRequested) {
                    handleCallFailure();
                    return;
                }
                playRingtone();
            }
        });
        peer.on(io.zenlevik.Peer.Peer.PeerEventEnum.CALL, new io.zenlevik.Peer.OnCallback() {
            @Override
            public void onCallback(java.lang.Object object) {
                if (!(object instanceof io.zenlevik.Peer.MediaConnection)) {
                    // A CALL payload that is not a media connection cannot be answered, so the
                    // call ends.
                    endCallFlow();
                    return;
                }
                mediaConnection = (io.zenlevik.Peer.MediaConnection) object;
                mediaConnection.answer(localStream);
                listenConnectionEvents(mediaConnection);
            }
        });
        peer.on(io.zenlevik.Peer.Peer.PeerEventEnum.CLOSE, new io.zenlevik.Peer.OnCallback() {
            @Override
            public void onCallback(java.lang.Object object) {
            }
        });
        peer.on(io.zenlevik.Peer.Peer.PeerEventEnum.DISCONNECTED, new io.zenlevik.Peer.OnCallback() {
            @Override
            public void onCallback(java.lang.Object object) {
            }
        });
        peer.on(io.zenlevik.Peer.Peer.PeerEventEnum.ERROR, new io.zenlevik.Peer.OnCallback() {
            @Override
            public void onCallback(java.lang.Object object) {
                connecting = false;
                final io.zenlevik.Peer.PeerError error = (io.zenlevik.Peer.PeerError) object;
                dismissLoadingDialog();
                pauseRingtone();
                closeMediaConnection();
                endCallFlow();
            }
        });
    }

    /**
     * Text dialog for a bug report, opened from the result dialog's negative button. Submit sends
     * the text; Cancel closes the screen unless a coin payment is pending.
     */
    private void showInputDialog() {
        if (isDestroyed()) {
            return;
        }
        final BugReportDialogBuilder builder = new BugReportDialogBuilder(this, new BugReportDialogBuilder.BugReportListener() {
            @Override
            public void onSubmit(String title) {
                sendBugReport(title);
            }

            @Override
            public void onCancel() {
                // Finishing is held back while a coin payment is incomplete. returnFromPurchase
                // makes onLoadingChanged finish the call later.
                if (PresentContentFragment.Companion.isPresenterDone(VideoCallActivity.this)) {
                    android.widget.Toast.makeText(VideoCallActivity.this, jp.garlero.R.string.coin_payment_not_complete, android.widget.Toast.LENGTH_LONG).show();
                    returnFromPurchase = true;
                } else {
                    finishCall();
                }
            }
        });

        final android.widget.EditText editText = builder.getEditText();
        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        shownDialogs.add(dialog);
        // -1 is DialogInterface.BUTTON_POSITIVE. The button exists only after show(), so this must
        // follow it, and it starts disabled until some text is typed.
        dialog.getButton(-1).setEnabled(false);
        editText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void afterTextChanged(android.text.Editable s) {
                (android.text.TextUtils.isEmpty(s) ? dialog.getButton(-1) : dialog.getButton(-1)).setEnabled(android.text.TextUtils.isEmpty(s) ? false : true);
            }

            @Override
            public void beforeTextChanged(java.lang.CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(java.lang.CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Shown when an outgoing call times out or is rung off. It is not cancelable and its OK closes
     * the screen.
     */
    private void showCallTimeout() {
        if (isDestroyed()) {
            return;
        }
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setTitle(jp.garlero.R.string.dialog_call_phone_timeout_title).setMessage(jp.garlero.R.string.dialog_call_phone_timeout_message).setPositiveButton(jp.garlero.R.string.button_common_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                finishCall();
            }
        }).setCancelable(false).create();
        dialog.show();
        shownDialogs.add(dialog);
    }

    /**
     * Generic error dialog used by endCallFlow when the call ends before its first second and by
     * showCodedError. OK closes the screen.
     */
    private void showVideoCallError() {
        if (isDestroyed()) {
            return;
        }
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setTitle(jp.garlero.R.string.dialog_video_call_error_title).setMessage(jp.garlero.R.string.dialog_call_phone_error_message).setPositiveButton(jp.garlero.R.string.button_common_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                finishCall();
            }
        }).setCancelable(false).create();
        dialog.show();
        shownDialogs.add(dialog);
    }

    /**
     * Shown when hanging up a connected call. OK runs endCallFlow and Cancel leaves the call
     * running.
     */
    private void showEndCallConfirm() {
        if (isDestroyed()) {
            return;
        }
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setTitle(jp.garlero.R.string.dialog_video_call_end_confirm_title).setPositiveButton(jp.garlero.R.string.button_common_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                endCallFlow();
            }
        }).setNegativeButton(jp.garlero.R.string.button_common_cancel, null).setCancelable(false).create();
        dialog.show();
        shownDialogs.add(dialog);
    }

    /**
     * Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, so the volume keys go back to
     * their default stream.
     */
    private void releaseAudioFocus() {
        getAudioManager().abandonAudioFocus(audioFocusListener);
        setVolumeControlStream(Integer.MIN_VALUE);
    }

    /**
     * Server error code 50000 gets its own message resource; any other code falls back to
     * showVideoCallError. Both dialogs close the screen on OK.
     */
    private void showCodedError(int errorCode) {
        if (isDestroyed()) {
            return;
        }
        if (errorCode != 50000) {
            showVideoCallError();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setPositiveButton(jp.garlero.R.string.button_common_ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    finishCall();
                }
            }).setCancelable(false);
            android.app.AlertDialog.Builder title = errorCode != 50000 ? builder.setTitle(jp.garlero.R.string.dialog_video_call_error_title).setMessage(jp.garlero.R.string.dialog_call_phone_error_message) : builder.setTitle(jp.garlero.R.string.dialog_video_call_error_title).setMessage(jp.garlero.R.string.dialog_video_call_error_message_with_internal);
            android.app.AlertDialog dialog = title.create();
            dialog.show();
            shownDialogs.add(dialog);
        }
    }

    /**
     * Outgoing path. restartLoader with id 36 always starts a fresh CallPhoneLoader, and
     * destroying it on completion keeps the result from being delivered again.
     */
    private void loadPartnerInfo() {
        androidx.loader.app.LoaderManager.getInstance(this).restartLoader(36, null,
                new androidx.loader.app.LoaderManager.LoaderCallbacks<CallPhoneLoader.CallPhoneResult>() {
                    @Override
                    public void onLoadFinished(androidx.loader.content.Loader<CallPhoneLoader.CallPhoneResult> loader, CallPhoneLoader.CallPhoneResult result) {
                        androidx.loader.app.LoaderManager.getInstance(VideoCallActivity.this).destroyLoader(loader.getId());
                        // On failure the spinner and ringtone are stopped, the hang-up is reported
                        // (a no-op while callId is still 0) and the error code is shown.
                        if (!result.success) {
                            dismissLoadingDialog();
                            stopRingtone();
                            reportCallEnd(true);
                            showCodedError(result.errorCode);
                            return;
                        }
                        peerKey = UrlUtil.convert(result.zenlevikApiKey, UrlUtil.KEY);
                        callId = result.callPhoneId;
                        // The server's timeout seconds are stored in starAmount, and retryLimit
                        // feeds both report retries and peer polling.
                        starAmount = result.timeoutSeconds;
                        retryLimit = result.retryLimit;
                        updateCallPhoneIdText();
                        CallPermitManager manager = CallPermitManager.getInstance();
                        if (manager != null) {
                            manager.setCallId(result.callPhoneId);
                            manager.setPermitCallback(callStatusListener);
                        }
                        // Runs only after the key and call id are stored, since both go into the
                        // Peer options and the peer id.
                        startPeerConnection();
                    }

                    @Override
                    public androidx.loader.content.Loader<CallPhoneLoader.CallPhoneResult> onCreateLoader(int id, android.os.Bundle args) {
                        return new CallPhoneLoader(VideoCallActivity.this, partnerId, CallPhoneType.CALL_PHONE_TYPE_VIDEO);
                    }

                    @Override
                    public void onLoaderReset(androidx.loader.content.Loader<CallPhoneLoader.CallPhoneResult> loader) {
                    }
                });
    }

    /**
     * Shown when camera permission is refused. It is not cancelable and its OK closes the screen.
     */
    private void showPermissionDenied() {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(jp.garlero.R.string.dialog_permission_denied_title)
                .setMessage(jp.garlero.R.string.dialog_permission_denied_message)
                .setPositiveButton(jp.garlero.R.string.button_common_ok,
                        (dialogInterface, i) -> onPermissionDialogOk(dialogInterface, i))
                .setCancelable(false)
                .create();
        dialog.show();
        shownDialogs.add(dialog);
    }

    /**
     * Stops all future ticks for good. A RuntimeException is caught and printed so teardown
     * continues.
     */
    private void cancelTimer() {
        try {
            tickTimer.cancel();
        } catch (java.lang.RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * One shared LoadingDialog, created lazily under dialogLock on the UI thread and not
     * cancelable. Passing true resets it before showing; a destroyed activity shows nothing.
     */
    private void showLoadingDialog(final boolean isCancel) {
        if (isDestroyed()) {
            return;
        }
        runOnUiThread(new java.lang.Runnable() {
            @Override
            public void run() {
                synchronized (dialogLock) {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(VideoCallActivity.this);
                        loadingDialog.setCancelable(false);
                    }

                    if (isCancel) {
                        loadingDialog.reset();
                    }

                    loadingDialog.show();
                }
            }
        });
    }

    /**
     * Switches from the ringing layout to the call layout and enables the camera and speaker
     * buttons, which bindViews disabled. It also builds the present list, whose overlay reports
     * itself locked while in picture-in-picture.
     */
    private void updateViewsForCall() {
        if (callInfoArea != null) {
            callInfoArea.setVisibility(View.INVISIBLE);
        }
        if (micButtonArea != null) {
            micButtonArea.setVisibility(View.VISIBLE);
        }
        if (receiveCallButtonArea != null) {
            receiveCallButtonArea.setVisibility(View.GONE);
        }
        if (videoArea != null) {
            videoArea.setVisibility(View.VISIBLE);
        }
        if (speakerButtonArea != null) {
            speakerButtonArea.setVisibility(View.VISIBLE);
        }
        if (switchCameraButtonArea != null) {
            switchCameraButtonArea.setVisibility(View.VISIBLE);
        }
        if (cameraOffButtonArea != null) {
            cameraOffButtonArea.setVisibility(View.VISIBLE);
        }
        if (receiveArea != null) {
            receiveArea.setVisibility(View.GONE);
        }
        if (elapsedTimeText != null) {
            elapsedTimeText.setVisibility(View.VISIBLE);
        }
        if (pipButton != null && PipCallSettings.isPipAvailable()) {
            pipButton.setVisibility(View.VISIBLE);
        }
        if (starNumAddIcon != null && PipCallSettings.isPipAvailable()) {
            starNumAddIcon.setVisibility(View.VISIBLE);
        }
        // The present area is visible only when PresentSender.isSendRestricted returns true;
        // otherwise it is invisible but still takes space.
        if (sendPresentButtonArea != null) {
            sendPresentButtonArea.setVisibility(
                    PresentSender.INSTANCE.isSendRestricted(partnerId, partnerType) ? View.VISIBLE : View.INVISIBLE);
        }
        if (sendPresentButton != null) {
            sendPresentButton.setChecked(!PresentSender.INSTANCE.isSendRestrictedBy(partnerId, partnerType));
        }
        presentController = PresentListAdapter.FACTORY.create(this, presentListView,
                partnerId, partnerType, partnerBitmap, partnerIconUrl, partnerName, new PresentListAdapter.OverlayState() {
                    @Override
                    public boolean isPinned() {
                        return false;
                    }

                    @Override
                    public boolean isLocked() {
                        return inPictureInPicture;
                    }
                });
        if (changeCanvasButton != null) {
            changeCanvasButton.setVisibility(View.VISIBLE);
        }
        cameraOffButton.setEnabled(true);
        switchCameraButton.setEnabled(true);
        speakerButton.setEnabled(true);
        showElapsedTime(elapsedSeconds);
        // Only male users see the star balance.
        if (UserSession.getUser().genderType == Gender.MALE.getValue()) {
            showStarCount(UserSession.getUser().pointNum);
        }
        // Initial audio route: a Bluetooth device keeps its route, and a wired headset gets the
        // speaker-off path. Otherwise the speaker button is toggled, which routes audio by its new
        // selection.
        if (isBluetoothScoAvailable()) {
            Logger.logWarning("bluetooth headset is connected.");
        } else if (this.isWiredHeadsetConnected()) {
            Logger.logWarning("wired headset is connected.");
            this.applyAudioRoute(false);
        } else {
            this.onClickSpeakerButton(this.speakerButton);
        }
    }

    /**
     * Confirms that a bug report was sent. OK closes the screen unless a coin payment is still
     * pending.
     */
    private void showBugReportDialog() {
        if (isDestroyed()) {
            return;
        }
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setTitle(jp.garlero.R.string.dialog_call_phone_result_bug_report_title).setMessage(jp.garlero.R.string.dialog_call_phone_result_bug_report_message).setPositiveButton(jp.garlero.R.string.button_common_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (PresentContentFragment.Companion.isPresenterDone(VideoCallActivity.this)) {
                    android.widget.Toast.makeText(VideoCallActivity.this, jp.garlero.R.string.coin_payment_not_complete, android.widget.Toast.LENGTH_LONG).show();
                    returnFromPurchase = true;
                } else {
                    finishCall();
                }
            }
        }).setCancelable(false).create();
        dialog.show();
        shownDialogs.add(dialog);
    }

    /**
     * Entering picture-in-picture hides every control; leaving it shows them again, with the
     * present area back to its restricted-based visibility. The star text switches size and
     * padding, and the present overlay is hidden and reset either way.
     */
    private void setCallUiMinimized(boolean minimized) {
        int visibility = minimized ? android.view.View.GONE : android.view.View.VISIBLE;
        if (micButtonArea != null) {
            micButtonArea.setVisibility(visibility);
        }
        if (speakerButtonArea != null) {
            speakerButtonArea.setVisibility(visibility);
        }
        if (switchCameraButtonArea != null) {
            switchCameraButtonArea.setVisibility(visibility);
        }
        if (cameraOffButtonArea != null) {
            cameraOffButtonArea.setVisibility(visibility);
        }
        if (elapsedTimeText != null) {
            elapsedTimeText.setVisibility(visibility);
        }
        if (hangUpButtonArea != null) {
            hangUpButtonArea.setVisibility(visibility);
        }
        if (footerArea != null) {
            footerArea.setVisibility(visibility);
        }
        if (pipButton != null) {
            pipButton.setVisibility(visibility);
        }
        if (starNumAddIcon != null) {
            starNumAddIcon.setVisibility(visibility);
        }
        if (bottomContainer != null) {
            bottomContainer.setVisibility(visibility);
        }
        if (sendPresentButtonArea != null) {
            sendPresentButtonArea.setVisibility(!minimized
                    ? (PresentSender.INSTANCE.isSendRestricted(partnerId, partnerType) ? android.view.View.VISIBLE : android.view.View.INVISIBLE)
                    : android.view.View.GONE);
        }
        if (presentController != null) {
            presentController.hideAndReset();
        }
        if (starNumText != null) {
            starNumText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    jp.garlero.util.app.CustomApplication.appContext.getResources()
                            .getDimension(minimized
                                    ? jp.garlero.R.dimen.video_call_star_num_text_size_in_pip
                                    : jp.garlero.R.dimen.video_call_star_num_text_size));
            int padding = jp.garlero.util.app.CustomApplication.appContext.getResources()
                    .getDimensionPixelSize(minimized
                            ? jp.garlero.R.dimen.video_call_star_num_text_vertical_padding_in_pip
                            : jp.garlero.R.dimen.video_call_star_num_text_vertical_padding);
            starNumContainer.setPadding(starNumContainer.getPaddingLeft(), padding,
                    starNumContainer.getPaddingRight(), padding);
        }
        if (changeCanvasButton != null) {
            changeCanvasButton.setVisibility(visibility);
        }
        // Only the overlay layout (change-canvas button unselected) has a picture-in-picture
        // variant; the split layout stays as it is.
        if (videoArea != null && remoteCanvas != null && localCanvas != null
                && changeCanvasButton != null && !changeCanvasButton.isSelected()) {
            androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
            constraintSet.clone(videoArea);
            applyLocalLayout(constraintSet, minimized);
            constraintSet.applyTo(videoArea);
        }
        if (coverView != null) {
            android.view.ViewGroup.MarginLayoutParams coverParams =
                    (android.view.ViewGroup.MarginLayoutParams) coverView.getLayoutParams();
            // The cover's bottom margin follows the local canvas margin in normal mode and is 0 in
            // picture-in-picture.
            coverParams.bottomMargin = !minimized ? jp.garlero.util.app.CustomApplication.appContext.getResources()
                    .getDimensionPixelSize(jp.garlero.R.dimen.video_call_local_margin_bottom) : 0;
        }
    }

    /**
     * The message states the formatted call time. A nonzero amount is appended negated, so
     * pointsEarned of -560 appears as 560. OK closes the screen unless a payment is pending, and
     * the negative button opens the bug report input.
     */
    private void showCallResult(int starDeducted) {
        if (isDestroyed()) {
            return;
        }
        String message = getString(jp.garlero.R.string.dialog_call_phone_result_message, formatElapsedTime(elapsedSeconds));
        if (starDeducted != 0) {
            message = message + getString(jp.garlero.R.string.dialog_call_phone_result_message_append_men, -starDeducted);
        }
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                .setTitle(jp.garlero.R.string.dialog_video_call_result_title)
                .setMessage(message)
                .setPositiveButton(jp.garlero.R.string.button_common_ok,
                        (dialogInterface, i) -> onPurchaseDialogOk(dialogInterface, i))
                .setNegativeButton(jp.garlero.R.string.dialog_call_phone_result_negative_button,
                        (dialogInterface, i) -> onResultNegative(dialogInterface, i))
                .setCancelable(false)
                .create();
        dialog.show();
        shownDialogs.add(dialog);
    }

    /**
     * Clears connected and the handlers before closing. The reference is then dropped, so later
     * cleanup finds no connection.
     */
    private void closeMediaConnection() {
        this.connected = false;
        if (this.mediaConnection != null) {
            this.unlistenConnection(this.mediaConnection);
            if (this.mediaConnection.isOpen()) {
                this.mediaConnection.close();
            }

            this.mediaConnection = null;
        }
    }

    /**
     * The caller supplies the retry action; the dialog is not cancelable, so retry is the only way
     * out.
     */
    private void showNetworkError(android.content.DialogInterface.OnClickListener listener) {
        if (this.isDestroyed()) {
            return;
        }

        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).setMessage(jp.garlero.R.string.dialog_common_message_network_err).setPositiveButton(jp.garlero.R.string.button_common_retry, listener).setCancelable(false).create();
        dialog.show();
        this.shownDialogs.add(dialog);
    }

    /**
     * Builds a one-stream pool on the given legacy stream type. loadStatus stays -1 until the
     * completion listener stores the real status; if loading throws, the pool is dropped and no
     * hang-up sound plays.
     */
    private void loadHangUpSound(int type) {
        synchronized (soundLock) {
            loadStatus = -1;
            AudioAttributes attributes = new AudioAttributes.Builder().setLegacyStreamType(type).build();
            hangUpSoundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(1).build();
            try {
                hangUpSoundId = hangUpSoundPool.load(this, jp.garlero.R.raw.hang_up_phone, 1);
                hangUpSoundPool.setOnLoadCompleteListener((pool, sampleId, status) -> onHangUpSoundLoaded(pool, sampleId, status));
            } catch (Exception e) {
                hangUpSoundPool = null;
            }
        }
    }

    /**
     * Image dialog for a male user with too few stars to answer. The positive button opens the
     * store first; both buttons close the screen. It is not added to shownDialogs.
     */
    private void showStarShortageDialog() {
        if (isDestroyed()) {
            return;
        }
        Dialog dialog = new ImageDialog(this, jp.garlero.util.app.CustomApplication.appContext.getString(jp.garlero.R.string.dialog_video_call_shortage_star_title), ContextCompat.getDrawable(jp.garlero.util.app.CustomApplication.appContext, jp.garlero.R.drawable.advitise_call_for_no_purchase_image), jp.garlero.util.app.CustomApplication.appContext.getString(jp.garlero.R.string.dialog_video_call_shortage_star_message, Integer.valueOf(280)), jp.garlero.util.app.CustomApplication.appContext.getString(jp.garlero.R.string.dialog_call_phone_star_purchase_positive_button), jp.garlero.util.app.CustomApplication.appContext.getString(jp.garlero.R.string.dialog_call_phone_star_purchase_negative_button), new ImageDialog.Callback() {
            @Override
            public void onNegative() {
                finishCall();
            }

            @Override
            public void onPositive() {
                StoreActivity.openStore(VideoCallActivity.this);
                finishCall();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Ringback tone from a raw resource, looped and prepared synchronously. It is built only when
     * no player exists; if preparation throws, the player stays null and play and pause do
     * nothing.
     */
    private void prepareRingtone(int type) {
        synchronized (ringLock) {
            if (ringPlayer == null) {
                AssetFileDescriptor filePointer = this.getResources().openRawResourceFd(jp.garlero.R.raw.call_phone_ring_out);
                ringPlayer = new MediaPlayer();
                ringPlayer.setAudioStreamType(type);
                try {
                    ringPlayer.setDataSource(filePointer.getFileDescriptor(), filePointer.getStartOffset(), filePointer.getLength());
                    ringPlayer.setLooping(true);
                    ringPlayer.prepare();
                } catch (Exception e) {
                    ringPlayer = null;
                }
            }
        }
    }

    /**
     * The first-purchase recommendation is tried first. Only when it is not shown (it returns
     * false) does the plain purchase dialog appear, and both of its buttons close the screen.
     */
    private void showStarPurchaseDialog() {
        if (this.isDestroyed()) {
            return;
        }
        if (!(new FirstPurchaseRecommendService(this)).showRecommendDialog(FirstPurchaseRecommendService.RecommendType.CALL, () -> onFirstPurchaseAccepted())) {
            android.app.AlertDialog dialog = (new android.app.AlertDialog.Builder(this)).setTitle(jp.garlero.R.string.dialog_video_call_star_purchase_title).setMessage(jp.garlero.R.string.dialog_video_call_star_purchase_message).setPositiveButton(jp.garlero.R.string.dialog_call_phone_star_purchase_positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StoreActivity.openStore(VideoCallActivity.this);
                    VideoCallActivity.this.finishCall();
                }
            }).setNegativeButton(jp.garlero.R.string.dialog_call_phone_star_purchase_negative_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VideoCallActivity.this.finishCall();
                }
            }).setCancelable(false).create();
            dialog.show();
        }
    }

    /**
     * Starts or resumes the prepared player; pauseRingtone keeps the player, so ringing can resume
     * later.
     */
    private void playRingtone() {
        synchronized (ringLock) {
            if (ringPlayer != null) {
                ringPlayer.start();
            }
        }
    }

    /**
     * Frees the pool and nulls it so playHangUpSound becomes a no-op until loadHangUpSound runs
     * again.
     */
    private void releaseSoundPool() {
        synchronized (soundLock) {
            if (hangUpSoundPool != null) {
                hangUpSoundPool.release();
                hangUpSoundPool = null;
            }
        }
    }

    /**
     * Plays the sample once at full volume (loop 0, rate 1.0, priority 0).
     */
    private void playHangUpSound() {
        synchronized (soundLock) {
            if (hangUpSoundPool != null) {
                hangUpSoundPool.play(hangUpSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
            }
        }
    }

    /**
     * Unlike pauseRingtone, this releases the player, so it cannot ring again unless
     * prepareRingtone runs first.
     */
    private void stopRingtone() {
        synchronized (ringLock) {
            if (ringPlayer != null) {
                ringPlayer.pause();
                ringPlayer.stop();
                ringPlayer.release();
                ringPlayer = null;
            }
        }
    }

    /**
     * Ticks every 1000 ms after a 1000 ms delay. Each tick is posted to the UI thread, so
     * elapsedSeconds changes only there. A tick after ended cancels the timer instead of counting
     * on.
     */
    private void startTimer() {
        if (this.tickTask == null) {
            this.tickTask = new TimerTask() {
                @Override
                public void run() {
                    VideoCallActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int previousSeconds = elapsedSeconds;
                            elapsedSeconds = previousSeconds + 1;
                            if (ended) {
                                cancelTimer();
                            } else {
                                showElapsedTime(elapsedSeconds);
                                // Male users without enough stars are cut off just before the next minute is reported.
                                boolean sendRequest = UserSession.getUser().getGender() == Gender.MALE && UserSession.getUser().pointNum < 280 && elapsedSeconds % 60 == 59;
                                // Checks whether the partner still holds a peer id in the peer
                                // listing; a JSON parse error on one entry skips only that entry.
                                peer.listAllPeers(new OnCallback() {
                                    @Override
                                    public void onCallback(Object peers) {
                                        if (peer == null) {
                                            return;
                                        }

                                        if (peers instanceof JSONArray) {
                                            JSONArray array = (JSONArray) peers;

                                            for (int i = 0; array.length() > i; ++i) {
                                                try {
                                                    String peerId = array.getString(i);
                                                    if (peerId.equals(buildPeerId(partnerId))) {
                                                        partnerAbsent = false;
                                                        return;
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // No entry matched the partner's id. A payload that is
                                            // not a JSONArray leaves the flag as it was.
                                            partnerAbsent = true;
                                        }
                                    }
                                });

                                // partnerAbsent holds whatever listing result has already arrived;
                                // if the listing answers later, this tick acts on an earlier
                                // tick's result.
                                boolean shouldEnd = sendRequest || partnerAbsent;
                                if (shouldEnd) {
                                    endCall();
                                }

                                // Reports go out at second 1 and at every full minute, for example
                                // 60 and 120, with retries. An ending tick sends the final report
                                // for its own second instead.
                                if (elapsedSeconds == 1 || elapsedSeconds % 60 == 0 || shouldEnd) {
                                    if (shouldEnd) {
                                        endCallAt(elapsedSeconds);
                                    } else {
                                        sendTimeWithRetry(elapsedSeconds, 0);
                                    }
                                }
                            }
                        }
                    });
                }
            };
            this.tickTimer.schedule(this.tickTask, 1000L, 1000L);
        }

    }

    /**
     * Under connectionLock, closes the connection, both streams, the Navigator and finally the
     * peer. Its handlers are removed before disconnect and destroy, so teardown does not call back
     * into the activity. The peer is nulled so late callbacks stop.
     */
    private void releaseCall() {
        synchronized (connectionLock) {
            this.closeMediaConnection();
            if (this.localStream != null) {
                this.localStream.close();
                this.localStream = null;
            }

            if (this.remoteStream != null) {
                this.remoteStream.close();
                this.remoteStream = null;
            }

            if (this.mediaConnection != null) {
                if (this.mediaConnection.isOpen()) {
                    this.mediaConnection.close();
                }

                this.unlistenConnection(this.mediaConnection);
                this.mediaConnection = null;
            }

            Navigator.terminate();
            if (this.peer != null) {
                this.unlistenPeer(this.peer);
                if (!this.peer.isDisconnected()) {
                    this.peer.disconnect();
                }

                if (!this.peer.isDestroyed()) {
                    this.peer.destroy();
                }

                this.peer = null;
            }
        }
    }

    /**
     * Passing null for each event replaces the activity's STREAM, CLOSE and ERROR handlers on this
     * connection.
     */
    private void unlistenConnection(MediaConnection connection) {
        if (connection != null) {
            connection.on(MediaConnection.MediaEventEnum.STREAM, null);
            connection.on(MediaConnection.MediaEventEnum.CLOSE, null);
            connection.on(MediaConnection.MediaEventEnum.ERROR, null);
        }
    }

    /**
     * Removes all six peer handlers, including CONNECTION, which this activity never sets.
     */
    private void unlistenPeer(Peer peer) {
        peer.on(Peer.PeerEventEnum.OPEN, null);
        peer.on(Peer.PeerEventEnum.CONNECTION, null);
        peer.on(Peer.PeerEventEnum.CALL, null);
        peer.on(Peer.PeerEventEnum.CLOSE, null);
        peer.on(Peer.PeerEventEnum.DISCONNECTED, null);
        peer.on(Peer.PeerEventEnum.ERROR, null);
    }

    /**
     * Posted to the UI thread under dialogLock. Nulling the field makes the next showLoadingDialog
     * build a new dialog, and repeated calls do nothing once it is null.
     */
    private void dismissLoadingDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (dialogLock) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * May be called from any thread; the text change is posted to the UI thread and skipped before
     * the view is bound.
     */
    private void showElapsedTime(final int timeSpan) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (elapsedTimeText != null) {
                    elapsedTimeText.setText(formatElapsedTime(timeSpan));
                }

            }
        });
    }

    /**
     * Incoming path, after camera permission is held. A call opened from a push is marked read
     * using the callId set in onCreate. Ring and hang-up sounds use the music stream here, not the
     * voice-call stream used for outgoing calls.
     */
    private void startCallWithInfo(Chat requestChat) {
        if (getIntent().getBooleanExtra("start_voip_push", false)) {
            (new MarkPushReadTask((result) -> {
                ignoreResult(result);
            }, this.callId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]);
        }

        this.partnerId = requestChat.fromId;
        this.partnerType = requestChat.genderType;
        this.prepareRingtone(AudioManager.STREAM_MUSIC);
        this.loadHangUpSound(AudioManager.STREAM_MUSIC);
        this.peerKey = UrlUtil.convert(requestChat.zenlevikApiKey, UrlUtil.KEY);
        // As in loadPartnerInfo, the request's timeout seconds go into starAmount and its retry
        // limit into retryLimit.
        this.starAmount = requestChat.timeoutSeconds;
        this.retryLimit = requestChat.retryLimitNum;
        CallPermitManager callPermitManager = CallPermitManager.getInstance();
        if (callPermitManager != null) {
            callPermitManager.setCallId(this.callId);
            callPermitManager.setPermitCallback(this.callStatusListener);
        }

        this.startPeerConnection();
    }

    /**
     * Needs both views bound and a male user; otherwise the balance stays hidden.
     */
    private void showStarCount(int starCount) {
        if (this.starNumContainer != null && this.starNumText != null && UserSession.getUser().getGender() == Gender.MALE) {
            this.starNumContainer.setVisibility(View.VISIBLE);
            this.starNumText.setText(this.getString(jp.garlero.R.string.activity_video_call_star_num, new Object[]{starCount}));
        }

    }

    /**
     * Fetched once and reused for every audio call in this activity.
     */
    private AudioManager getAudioManager() {
        if (this.audioManager == null) {
            this.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        }

        return this.audioManager;
    }

    /**
     * Below API 24 it reports no Bluetooth. Otherwise it scans the output devices for Bluetooth
     * SCO or A2DP, and each path stores its answer in bluetoothScoOn.
     */
    private boolean isBluetoothScoAvailable() {
        if (android.os.Build.VERSION.SDK_INT < 24) {
            this.bluetoothScoOn = false;
            return false;
        } else if (android.os.Build.VERSION.SDK_INT < 23) {
            Logger.logWarning("isBluetoothScoOn : ${am?.isBluetoothScoOn == true} in the device before SDK 23.");
            Logger.logWarning("isBluetoothA2dpOn : ${am?.isBluetoothA2dpOn == true} in the device before SDK 23.");
            boolean result = this.getAudioManager().isBluetoothScoOn() || this.getAudioManager().isBluetoothA2dpOn();
            this.bluetoothScoOn = result;
            return result;
        } else {
            for (AudioDeviceInfo info : this.getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    Logger.logWarning("isBluetoothScoOn : true & type is ${it.type} in the device.");
                    this.bluetoothScoOn = true;
                    return true;
                }
            }

            Logger.logWarning("isBluetoothScoOn : false in the device.");
            this.bluetoothScoOn = false;
            return false;
        }
    }

    /**
     * Before API 23 it asks AudioManager directly; from 23 it scans the output devices for wired
     * headphones or a wired headset.
     */
    private boolean isWiredHeadsetConnected() {
        if (android.os.Build.VERSION.SDK_INT < 23) {
            Logger.logWarning("isBluetoothScoOn" + this.getAudioManager().isWiredHeadsetOn() + "in the device before SDK 23.");
            return this.getAudioManager().isWiredHeadsetOn();
        } else {
            for (AudioDeviceInfo info : this.getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Logger.logWarning("isBluetoothScoOn" + info.getType() + "in the device.");
                    return true;
                }
            }

            Logger.logWarning("isWiredHeadsetOn : false in the device.");
            return false;
        }
    }

    /**
     * Example: 3725 s gives seconds 5, minutes (3720 / 60) % 60 = 2 and hours 1, so the hour
     * format is used. 125 s gives 2 minutes and 5 seconds in the short format.
     */
    private String formatElapsedTime(int rawSeconds) {
        int seconds = rawSeconds % 60;
        int minutes = (rawSeconds - seconds) / 60 % 60;
        int hours = rawSeconds / 3600;
        return hours > 0 ? this.getString(jp.garlero.R.string.activity_call_phone_elapsed_time_plus_hour, new Object[]{hours, minutes, seconds}) : this.getString(jp.garlero.R.string.activity_call_phone_elapsed_time, new Object[]{minutes, seconds});
    }

    /**
     * Hang-up report through loader 38, skipped while no call id is known. A failure retries once
     * with retryOnFailure false, so at most two requests are made.
     */
    private void reportCallEnd(final boolean retryOnFailure) {
        if (this.callId <= 0L) {
            return;
        }

        LoaderManager.getInstance(this).restartLoader(38, null, new LoaderManager.LoaderCallbacks<HangUpLoader.HangUpResult>() {
            @Override
            public void onLoadFinished(Loader<HangUpLoader.HangUpResult> loader, HangUpLoader.HangUpResult result) {
                LoaderManager.getInstance(VideoCallActivity.this).destroyLoader(loader.getId());
                if (!result.success && retryOnFailure) {
                    reportCallEnd(false);
                }

            }

            @Override
            public Loader<HangUpLoader.HangUpResult> onCreateLoader(int id, Bundle args) {
                return new HangUpLoader(VideoCallActivity.this, VideoCallActivity.this.callId);
            }

            @Override
            public void onLoaderReset(Loader<HangUpLoader.HangUpResult> loader) {
            }
        });
    }

    /**
     * Binds views, disables the camera and speaker buttons until media connects, and fills the
     * status and detail texts by direction. Incoming calls hide the in-call controls and outgoing
     * calls hide the answer button. It ends by loading the partner icon and recording
     * partnerIconUrl.
     */
    private void bindViews() {
        this.rootView = (ViewGroup) this.findViewById(R.id.activity_call_phone_root_view);
        this.starNumContainer = this.findViewById(R.id.activity_call_phone_star_num_container);
        this.starNumText = (TextView) this.findViewById(R.id.activity_call_phone_star_num);
        this.starNumAddIcon = (ImageView) this.findViewById(R.id.activity_call_phone_star_num_add_icon);
        this.elapsedTimeText = (TextView) this.findViewById(R.id.activity_call_phone_elapsed_time);
        TextView statusText = (TextView) this.findViewById(R.id.activity_call_phone_status_text);
        this.callInfoArea = this.findViewById(R.id.activity_call_phone_call_info_area);
        this.hangUpButtonArea = this.findViewById(R.id.activity_call_phone_hang_up_button_area);
        this.footerArea = this.findViewById(R.id.activity_call_phone_footer_area);
        this.pipButton = this.findViewById(R.id.activity_video_call_pip_button);
        this.micButton = this.findViewById(R.id.activity_call_phone_mic_button);
        this.micButtonText = (TextView) this.findViewById(R.id.activity_call_phone_mic_button_text);
        this.micButtonArea = this.findViewById(R.id.activity_call_phone_mic_button_area);
        this.cameraOffButton = this.findViewById(R.id.activity_call_phone_camera_off_button);
        this.cameraOffButtonText = (TextView) this.findViewById(R.id.activity_call_phone_camera_off_button_text);
        this.cameraOffButtonArea = this.findViewById(R.id.activity_call_phone_camera_off_button_area);
        this.switchCameraButton = this.findViewById(R.id.activity_call_phone_switch_camera_button);
        this.switchCameraButtonText = (TextView) this.findViewById(R.id.activity_call_phone_switch_camera_button_text);
        this.switchCameraButtonArea = this.findViewById(R.id.activity_call_phone_switch_camera_button_area);
        this.speakerButton = this.findViewById(R.id.activity_call_phone_speaker_button);
        this.speakerButtonText = (TextView) this.findViewById(R.id.activity_call_phone_speaker_button_text);
        this.speakerButtonArea = this.findViewById(R.id.activity_call_phone_speaker_button_area);
        this.receiveCallButtonArea = this.findViewById(R.id.activity_call_phone_receive_call_button_area);
        this.receiveArea = this.findViewById(R.id.activity_video_call_receive_area);
        this.videoArea = (ConstraintLayout) this.findViewById(R.id.activity_video_call_video_area);
        this.canvasFadeOutCover = this.findViewById(R.id.activity_video_call_canvas_fade_out_cover_view);
        this.remoteCanvas = (Canvas) this.findViewById(R.id.remoteVideoView);
        this.localCanvas = (Canvas) this.findViewById(R.id.localVideoView);
        this.sendPresentButtonArea = this.findViewById(R.id.activity_call_phone_send_present_button_area);
        this.sendPresentButton = (CheckableLinearLayout) this.findViewById(R.id.activity_call_phone_send_present_button);
        this.presentListView = (RecyclerView) this.findViewById(R.id.activity_call_phone_present_list_recycler_view);
        this.bottomContainer = this.findViewById(R.id.bottomFragmentContainer);
        this.changeCanvasButton = this.findViewById(R.id.activity_video_call_change_canvas_layout_button);
        this.coverView = (VideoCallCoverView) this.findViewById(R.id.activity_video_call_cover_view);
        this.updateCallPhoneIdText();
        ImageView imageView = (ImageView) this.findViewById(R.id.activity_call_phone_user_icon);
        TextView callInfoText = (TextView) this.findViewById(R.id.activity_call_phone_call_info);
        this.speakerButton.setEnabled(false);
        this.cameraOffButton.setEnabled(false);
        this.switchCameraButton.setEnabled(false);
        UserProfile partner;
        String url;
        if (this.incomingCall) {
            Chat caller = (Chat) this.getIntent().getSerializableExtra("caller_info");
            this.partnerName = caller.userName;
            statusText.setText(jp.garlero.util.app.CustomApplication.appContext.getString(jp.garlero.R.string.activity_call_phone_status_send_video_call, new Object[]{this.partnerName}));
            callInfoText.setText(UserSession.getUser().getGender() == Gender.MALE ? this.getString(jp.garlero.R.string.activity_video_call_receive_detail_text_for_men, new Object[]{280, 560}) : this.getString(jp.garlero.R.string.activity_video_call_receive_detail_text_for_female, new Object[]{280}));
            this.micButtonArea.setVisibility(View.GONE);
            this.speakerButtonArea.setVisibility(View.GONE);
            this.cameraOffButtonArea.setVisibility(View.GONE);
            this.sendPresentButtonArea.setVisibility(View.GONE);
            partner = null;
        } else {
            partner = (UserProfile) this.getIntent().getSerializableExtra("user_info");
            this.partnerName = partner.username;
            statusText.setText(jp.garlero.util.app.CustomApplication.appContext.getString(jp.garlero.R.string.activity_call_phone_status_receive_video_call, new Object[]{this.partnerName}));
            callInfoText.setText(UserSession.getUser().getGender() == Gender.MALE ? this.getString(jp.garlero.R.string.activity_video_call_call_detail_text_for_men, new Object[]{280, 560}) : this.getString(jp.garlero.R.string.activity_video_call_call_detail_text_for_female, new Object[]{280}));
            this.receiveCallButtonArea.setVisibility(View.GONE);
        }

        // Outgoing: the profile's image120 is shown and recorded. A missing image or missing
        // caller data returns early, leaving partnerIconUrl null.
        if (partner != null && partner.hasImage120Url()) {
            ProfileImageLoader loader = new ProfileImageLoader(imageView, partner);
            loader.setImageSize(ImageSize.LARGE);
            loader.load();
            url = partner.image120Url;
        } else {
            if (!this.incomingCall) {
                return;
            }

            Chat caller = (Chat) this.getIntent().getSerializableExtra("caller_info");
            if (caller == null) {
                return;
            }

            url = caller.imageUrl120;
            if (url == null) {
                return;
            }

            // Example: with imageUrl120 "a" and imageUrl400 "b", the icon loads "b" but
            // partnerIconUrl is set back to "a".
            String highResUrl = caller.imageUrl400;
            if (highResUrl != null) {
                url = highResUrl;
            }

            new ProfileImageLoader(imageView, url).load();
            url = caller.imageUrl120;
        }

        this.partnerIconUrl = url;
    }

    /**
     * Peer id is callId + "_" + own user id, for example "42_7". The other side builds the same
     * string from partnerId, so ids match only when both use the same callId. Capture is capped at
     * 720 wide and 960 high, and a selected mic button starts muted.
     */
    private void startPeerConnection() {
        this.connected = false;
        this.connecting = true;
        PeerOption options = new PeerOption();
        options.key = this.peerKey;
        options.domain = "video-call.example";
        new UserSession();
        String peerId = this.buildPeerId(UserSession.getUser().id);
        this.peer = new Peer(this, peerId, options);
        this.listenPeerEvents(this.peer);
        // The Navigator is bound to the new peer before getUserMedia captures the local stream.
        Navigator.initialize(this.peer);
        MediaConstraints constraints = new MediaConstraints();
        constraints.maxHeight = 960;
        constraints.maxWidth = 720;
        this.localStream = Navigator.getUserMedia(constraints);
        if (this.micButton.isSelected()) {
            this.setMicEnabled(false);
        } else {
            this.setMicEnabled(true);
        }

    }

    /**
     * Stores SoundPool's completion status for endCall; 0 means the sample loaded.
     */
    private void onHangUpSoundLoaded(SoundPool pool, int sampleId, int status) {
        this.loadStatus = status;
    }

    /**
     * Result sink for MarkPushReadTask; the outcome is not used.
     */
    private static void ignoreResult(MarkPushReadTask.PushReadCallback result) {
    }

    /**
     * Re-enables a button after the delay set in onClickChangeCanvasLayout.
     */
    private static void enableView(View view) {
        view.setEnabled(true);
    }

    /**
     * Runs one second after picture-in-picture ends. If the activity is by then neither in
     * picture-in-picture nor resumed and not finishing, the call ends and the task is moved to the
     * front (flag 1 is MOVE_TASK_WITH_HOME). A busy presenter skips both steps.
     */
    private void moveToFrontIfNeeded() {
        if (!inPictureInPicture && !resumed && !this.isFinishing()) {
            if (PresentContentFragment.Companion.isPresenterBusy(this)) {
                return;
            }

            endCallFlow();
            ((android.app.ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(this.getTaskId(), 1);
            return;
        }

    }

    /**
     * OK on the permission-denied dialog closes the screen.
     */
    private void onPermissionDialogOk(DialogInterface dialog, int which) {
        this.finishCall();
    }

    /**
     * OK on the result dialog closes the screen, unless a coin payment is still pending; then a
     * toast appears and onLoadingChanged finishes later.
     */
    private void onPurchaseDialogOk(DialogInterface dialog, int which) {
        if (PresentContentFragment.Companion.isPresenterDone(this)) {
            Toast.makeText(this, R.string.coin_payment_not_complete, Toast.LENGTH_LONG).show();
            this.returnFromPurchase = true;
        } else {
            this.finishCall();
        }

    }

    /**
     * The result dialog's negative button opens the bug report input.
     */
    private void onResultNegative(DialogInterface dialog, int which) {
        this.showInputDialog();
    }

    /**
     * Kotlin callback for an accepted first-purchase recommendation; it closes the screen only if
     * finishCall has not already run.
     */
    private Unit onFirstPurchaseAccepted() {
        if (!this.finishing) {
            this.finishCall();
        }

        return Unit.INSTANCE;
    }

    /**
     * Stops the sound but keeps the prepared player, so playRingtone can resume it.
     */
    private void pauseRingtone() {
        synchronized (ringLock) {
            if (ringPlayer != null) {
                ringPlayer.pause();
            }
        }
    }

    /**
     * Requests full focus on the voice-call stream; only AUDIOFOCUS_REQUEST_GRANTED counts as
     * success.
     */
    private boolean requestAudioFocus() {
        return this.getAudioManager().requestAudioFocus(this.audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Incoming-side polling for the partner's peer id. With no peer, the call ends instead of
     * polling.
     */
    private void requestPeerList(int retryCount) {
        if (this.peer == null) {
            endCallFlow();
            return;
        }
        this.peer.listAllPeers(new PeerListCallback(retryCount));
    }

    /**
     * Loader 37 is restarted on each submit or retry, so every attempt builds a new loader with
     * the current message.
     */
    private void sendBugReport(String message) {
        showLoadingDialog(false);
        LoaderManager.getInstance(this)
                .restartLoader(37, null, new BugReportCallback(message));
    }

    /**
     * Before sending, full-minute reports are saved to preferences. On success the entry is
     * removed only if it still holds the same seconds and call id: 120 with call 42 is cleared by
     * its own success but not by another report's. Reports at second 1 or at an ending second are
     * never saved.
     */
    private void sendCallHistory(int seconds, boolean silent, final SendCallLogTask.Callback callback) {
        // Remember the reported minute until the server confirms it.
        if (seconds % 60 == 0) {
            SharedPreferences sp = getSharedPreferences("postme_pref", android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("temp_call_phone_history_seconds", seconds);
            editor.putLong("temp_call_phone_history_id", this.callId);
            editor.apply();
        }
        // Periodic reports (silent false) reset the spinner before showing it; the final report
        // shows it without a reset.
        showLoadingDialog(!silent);
        (new SendCallLogTask(this, callId, seconds, silent, new SendCallLogTask.Callback() {
            @Override
            public void onResult(SendCallLogTask.Result result) {
                dismissLoadingDialog();
                if (result.success) {
                    SharedPreferences sp = getSharedPreferences("postme_pref", android.content.Context.MODE_PRIVATE);
                    if (seconds % 60 == 0
                            && sp.getInt("temp_call_phone_history_seconds", -1) == seconds
                            && sp.getLong("temp_call_phone_history_id", -1L) == callId) {
                        SharedPreferences.Editor e = sp.edit();
                        e.remove("temp_call_phone_history_seconds");
                        e.remove("temp_call_phone_history_id");
                        e.apply();
                    }
                    // The server's change is added to pointsEarned, and its new balance updates
                    // the label and the saved session user.
                    pointsEarned += result.changePointNum;
                    showStarCount(result.pointNum);
                    UserProfile user = UserSession.getUser();
                    user.pointNum = result.pointNum;
                    UserSession.saveUser(user);
                }
                // The caller's callback runs on failure too, so retry and error handling stay with
                // the caller.
                if (callback != null) callback.onResult(result);
            }
        })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[0]);
    }

    /**
     * Only the first audio track is switched, and nothing happens before the local stream exists.
     */
    public void setMicEnabled(boolean enabled) {
        if (this.localStream != null && this.localStream.getAudioTracks() > 0) {
            this.localStream.setEnableAudioTrack(0, enabled);
        }

    }

    /**
     * Runs once because ended is set by endCall. A call that lasted at least one second gets a
     * final report with the result dialog; otherwise the hang-up is reported and the error dialog
     * shown.
     */
    public void endCallFlow() {
        if (!this.ended) {
            this.endCall();
            if (this.elapsedSeconds > 0) {
                this.endCallAt(this.elapsedSeconds);
            } else {
                this.reportCallEnd(true);
                this.showVideoCallError();
            }

        }
    }

    /**
     * finishing is set first so onDestroy skips a second finishCall. endCall runs even if the call
     * already ended, and messages with the partner are marked read before the activity finishes.
     */
    public void finishCall() {
        this.finishing = true;
        this.endCall();
        (new MessageRepository(this)).markReadWithPartner(this.partnerId);
        this.finish();
        PipCallSettings.bringAppTaskToFront(this);
    }

    /**
     * Called by the present content fragment. After a close was deferred for a pending payment,
     * any change finishes the call, whatever closed is.
     */
    @Override
    public void onLoadingChanged(boolean closed) {
        if (this.returnFromPurchase) {
            this.finishCall();
        }

    }

    /**
     * Shared teardown that may run more than once. The sound plays only on the first run with a
     * loaded sample, then the refresher listener, spinner, ringtone, timer, connection and permit
     * callback are released.
     */
    public void endCall() {
        if (!this.ended && this.loadStatus == 0) {
            this.playHangUpSound();
        }

        PresentListAdapter overlayController = this.presentController;
        if (overlayController != null) {
            PeriodicRefresher.INSTANCE.removeListener(overlayController.getMessageListener());
        }

        this.dismissLoadingDialog();
        this.ended = true;
        this.stopRingtone();
        this.cancelTimer();
        this.releaseCall();
        this.clearPermitCallback();
    }

    /**
     * Root view handed to the present fragments as their container.
     */
    @Override
    public ViewGroup getContainer() {
        return this.rootView;
    }

    /**
     * Sends the chosen present to the partner. Success adds the sent message to the present list.
     * On error, the first attached PresentCategoryFragment shows the dialog and its retry selects
     * the same present again; true means handled, false means no such fragment was found.
     */
    @Override
    public void onPresentSelected(PresentData item, View view) {
        PresentSender.INSTANCE.sendPresentRequest(this, view, this.partnerId, this.partnerType, item, true, new PresentSender.SendCallback() {
            private void resend(PresentData present, View target, View clicked) {
                onPresentSelected(present, target);
            }

            @Override
            public void onSent(MailMessage msg) {
                if (VideoCallActivity.this.presentController != null) {
                    VideoCallActivity.this.presentController.addMessages(new ArrayList<>(Collections.singletonList(msg)));
                }

            }

            @Override
            public boolean onSendError(String title, String message, boolean retryable) {
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof PresentCategoryFragment) {
                        ((PresentCategoryFragment) fragment).showErrorDialog(title, message, retryable, clicked -> resend(item, view, clicked), null);
                        return true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Incoming calls just close. Outgoing calls are torn down, reported and told of the timeout,
     * whose OK closes the screen.
     */
    public void handleCallFailure() {
        if (this.incomingCall) {
            this.finishCall();
        } else {
            this.endCall();
            this.reportCallEnd(true);
            this.showCallTimeout();
        }

    }

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    /**
     * Example: callId 42 and userId 7 give "42_7"; startPeerConnection and the peer-list checks
     * rely on this format.
     */
    public String buildPeerId(Long userId) {
        return this.callId + "_" + userId;
    }

    /**
     * Request code 1003 is the camera permission flow. After returning, the permission is checked
     * again: held starts the incoming call, refused reports the hang-up and shows the denied
     * dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1003) {
            Intent intent = this.getIntent();
            if (CameraPermissionHelper.hasPermissions(this, 1003)) {
                this.startCallWithInfo((Chat) intent.getSerializableExtra("caller_info"));
            } else {
                this.reportCallEnd(true);
                this.showPermissionDenied();
            }
        }

    }

    /**
     * Back first closes an open present category or pops the present content. Otherwise it acts as
     * the hang-up button, but only while that button is enabled.
     */
    @Override
    public void onBackPressed() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PresentCategoryFragment && ((PresentCategoryFragment) fragment).closeWithGroup(this.rootView)) {
                return;
            }
            if (fragment instanceof PresentContentFragment) {
                getSupportFragmentManager().popBackStack();
                return;
            }
        }
        View hangUpButton = findViewById(R.id.activity_call_phone_hang_up_button);
        if (!hangUpButton.isEnabled()) {
            return;
        }
        onClickHangUpButton(hangUpButton);
    }

    /**
     * Redirected instances do nothing, and restored ones finish at once. Otherwise the original
     * voice-call volume is saved and communication mode set. Refused audio focus ends the call
     * immediately; granted focus sets the Bluetooth route and starts the incoming or outgoing
     * path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
        if (this.redirected) {
            return;
        } else if (this.restoring) {
            this.finish();
        } else {
            this.setContentView(jp.garlero.R.layout.activity_video_call);
            Window window = this.getWindow();
            if (window != null) {
                // Keep the call out of screenshots and the recent-apps preview.
                window.setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }

            this.incomingCall = this.getIntent().getBooleanExtra("is_received", false);
            this.originalVolume = this.getAudioManager().getStreamVolume(0);
            this.getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
            this.bindViews();
            this.showLoadingDialog(false);
            Chat requestChat = (Chat) this.getIntent().getSerializableExtra("caller_info");
            // With focus refused, elapsedSeconds is 0, so endCallFlow reports the hang-up when the
            // request gave a call id and then shows the error dialog.
            if (!this.requestAudioFocus()) {
                if (requestChat != null) {
                    this.callId = requestChat.id;
                    this.updateCallPhoneIdText();
                }

                this.endCallFlow();
            } else {
                this.bluetoothFilter = new IntentFilter();
                this.bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                this.bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                this.bluetoothReceiver = new BluetoothReceiver();
                if (this.isBluetoothScoAvailable()) {
                    this.getAudioManager().startBluetoothSco();
                    this.getAudioManager().setBluetoothScoOn(true);
                } else {
                    this.getAudioManager().stopBluetoothSco();
                    this.getAudioManager().setBluetoothScoOn(false);
                }

                if (this.incomingCall) {
                    this.callId = requestChat.id;
                    this.updateCallPhoneIdText();
                    if (CameraPermissionHelper.hasPermissions(this, 1003)) {
                        this.startCallWithInfo(requestChat);
                    } else {
                        this.permissionHelper = new CameraPermissionHelper(new CameraPermissionHelper.CameraPermissionListener() {
                            @Override
                            public void onGranted(int requestCode) {
                                startCallWithInfo(requestChat);
                            }

                            @Override
                            public void onDenied(int requestCode, int result) {
                                // A denial result of 2 leaves the screen as it is; any other value
                                // reports the hang-up and shows the denied dialog.
                                if (result != 2) {
                                    reportCallEnd(true);
                                    showPermissionDenied();
                                }
                            }
                        });
                        this.permissionHelper.requestPermission(this, 1003);
                    }
                } else {
                    UserProfile partner = (UserProfile) this.getIntent().getSerializableExtra("user_info");
                    this.partnerId = partner.id;
                    this.partnerType = partner.getGender().getValue();
                    this.prepareRingtone(AudioManager.STREAM_VOICE_CALL);
                    this.loadHangUpSound(AudioManager.STREAM_VOICE_CALL);
                    this.loadPartnerInfo();
                }

            }
        }
    }

    /**
     * Stops the permit manager and finishes the call if that has not happened. It then restores
     * the saved voice-call volume, normal mode, speaker and Bluetooth state, and abandons audio
     * focus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.redirected) {
            return;
        } else {
            CallPermitManager callPermitManager = CallPermitManager.getInstance();
            if (callPermitManager != null) {
                callPermitManager.stop();
            }

            if (!this.finishing) {
                this.finishCall();
            }

            this.releaseSoundPool();
            this.dismissLoadingDialog();
            this.getAudioManager().setStreamVolume(0, this.originalVolume, 0);
            this.getAudioManager().setMode(AudioManager.MODE_NORMAL);
            this.getAudioManager().setSpeakerphoneOn(false);
            this.getAudioManager().setBluetoothScoOn(false);
            this.getAudioManager().stopBluetoothSco();
            this.releaseAudioFocus();
        }
    }

    /**
     * Clears resumed before any early return so moveToFrontIfNeeded sees the pause; volume keys go
     * back to their default stream.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if (this.redirected) {
            super.onPause();
        } else {
            this.setVolumeControlStream(Integer.MIN_VALUE);
            super.onPause();
        }
    }

    /**
     * Entering or leaving picture-in-picture reshapes the layout. On leaving, dialogs are flagged
     * for shrinking in onResume and moveToFrontIfNeeded runs a second later.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        inPictureInPicture = isInPictureInPictureMode;
        this.needsDialogRestore = !isInPictureInPictureMode;
        this.setCallUiMinimized(isInPictureInPictureMode);
        if (!isInPictureInPictureMode) {
            Handler handler = new Handler();
            handler.postDelayed(() -> moveToFrontIfNeeded(), 1000L);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.permissionHelper != null) {
            this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Clears the call's push notification and binds volume keys to the voice-call stream. It
     * refreshes the star balance and, after picture-in-picture on Android 8 and 8.1, shrinks the
     * shown dialogs once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (this.redirected) {
            return;
        }

        PushNotifier.cancelCallPushById(this, this.callId);
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        if (UserSession.getUser() != null) {
            this.showStarCount(UserSession.getUser().pointNum);
        }

        if (this.needsDialogRestore) {
            if (PipCallSettings.isOreoOrOreoMr1()) {
                PipCallSettings.shrinkDialogs(this.shownDialogs);
            }

            this.needsDialogRestore = false;
        }

    }

    /**
     * The Bluetooth receiver is registered from API 24 only, matching the unregister condition in
     * onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.redirected) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= 24 && this.bluetoothReceiver != null) {
            this.registerReceiver(this.bluetoothReceiver, this.bluetoothFilter);
        }

        // Keep the screen on and wake it for the call.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Unregisters with the same API check as onStart and drops the screen-on flags when the
     * activity leaves view.
     */
    @Override
    protected void onStop() {
        if (this.redirected) {
            super.onStop();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= 24 && this.bluetoothReceiver != null) {
                this.unregisterReceiver(this.bluetoothReceiver);
            }

            this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            super.onStop();
        }
    }

    /**
     * From API 26, leaving the app (for example with Home) tries to put the connected call into
     * picture-in-picture.
     */
    @Override
    public void onUserLeaveHint() {
        if (android.os.Build.VERSION.SDK_INT < 26) {
            return;
        }

        this.onClickPicturePicture(null);
    }

    /**
     * Stops CallPermitManager from calling back into this activity after the call has ended.
     */
    public void clearPermitCallback() {
        CallPermitManager callPermitManager = CallPermitManager.getInstance();
        if (callPermitManager != null) {
            callPermitManager.setPermitCallback(null);
        }

    }

    /**
     * First tries to enter picture-in-picture and continues only if that worked. It then opens the
     * purchase web view, or the store as a fallback, unless a web view URL is configured or the
     * store is already open.
     */
    public void onClickAddPointButton(View view) {
        this.onClickPicturePicture(null);
        if (inPictureInPicture) {
            Intent intent = WebViewActivity.createPurchaseIntent(this, true);
            if (intent == null) {
                if (!StringUtils.isEmpty(CustomApplication.serverSettings.webViewUrl) || StoreActivity.isOpened()) {
                    return;
                }

                intent = new Intent(this, StoreActivity.class);
            }

            PipCallSettings.startActivityInAppTask(this, intent);
            EventTracker.trackEvent("p9ngbh");
        }

    }

    /**
     * Selected means camera off: the first video track is disabled while selected.
     */
    public void onClickCameraOffButton(View view) {
        synchronized (clickLock) {
            view.setSelected(!view.isSelected());
            if (this.cameraOffButtonText != null) {
                this.cameraOffButtonText.setText(view.isSelected() ? jp.garlero.R.string.activity_call_icon_camera_selected : jp.garlero.R.string.activity_call_icon_camera_unselected);
            }

            this.localStream.setEnableVideoTrack(0, !view.isSelected());
        }
    }

    /**
     * The button is disabled for 600 ms, which covers the animation: a 200 ms fade-in, the layout
     * swap, then a 100 ms delay and a 200 ms fade-out, 500 ms in all. Selected means the split
     * layout, unselected the small overlay.
     */
    public void onClickChangeCanvasLayout(View view) {
        synchronized (clickLock) {
            view.setEnabled(false);
            Handler handler = new Handler();
            handler.postDelayed(() -> enableView(view), 600L);

            if (this.videoArea != null && this.remoteCanvas != null && this.localCanvas != null && this.canvasFadeOutCover != null) {
                view.setSelected(!view.isSelected());
                this.canvasFadeOutCover.animate().setDuration(200L).alpha(1.0F).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(videoArea);
                        if (view.isSelected()) {
                            applyRemoteFullLayout(constraintSet);
                        } else {
                            applyLocalLayout(constraintSet, inPictureInPicture);
                        }

                        constraintSet.applyTo(videoArea);
                        canvasFadeOutCover.animate().setStartDelay(100L).setDuration(200L).setListener(null).alpha(0.0F).start();
                    }
                }).start();
            }

        }
    }

    /**
     * A connected call asks for confirmation; otherwise the hang-up is reported when a call id
     * exists and the screen closes. The button comes back after 200 ms.
     */
    public void onClickHangUpButton(View view) {
        synchronized (clickLock) {
            view.setEnabled(false);
            if (this.connected) {
                this.showEndCallConfirm();
            } else {
                if (this.callId > 0L) {
                    this.reportCallEnd(true);
                }

                this.finishCall();
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }

    /**
     * Selected means muted: the first audio track is disabled while selected.
     */
    public void onClickMicButton(View view) {
        synchronized (clickLock) {
            view.setSelected(!view.isSelected());
            if (this.micButtonText != null) {
                this.micButtonText.setText(view.isSelected() ? jp.garlero.R.string.activity_call_icon_mic_selected : jp.garlero.R.string.activity_call_icon_mic_unselected);
            }

            this.setMicEnabled(!view.isSelected());
        }
    }

    /**
     * Only for a connected call with picture-in-picture available and no tracked dialog showing.
     * The window uses a 3:4 aspect ratio, and the flag stores whether the switch succeeded.
     */
    public void onClickPicturePicture(View view) {
        if (!PipCallSettings.isPipAvailable()) {
            return;
        }
        if (!this.connected) {
            return;
        }
        // Stay in full screen while any dialog is showing.
        for (Dialog dialog : this.shownDialogs) {
            if (dialog != null && dialog.isShowing()) {
                return;
            }
        }
        android.app.PictureInPictureParams.Builder builder = new android.app.PictureInPictureParams.Builder();
        builder.setAspectRatio(new Rational(3, 4));
        inPictureInPicture = this.enterPictureInPictureMode(builder.build());
    }

    /**
     * Male users must have bought before and hold at least 280 stars. For example, a buyer with
     * 279 gets the shortage dialog and the call is ended and reported. Otherwise the spinner shows
     * and the peer list is polled for the caller's id.
     */
    public void onClickReceiveCallButton(View view) {
        synchronized (clickLock) {
            view.setEnabled(false);
            if (UserSession.getUser().getGender() == Gender.MALE) {
                boolean cannotReceive;
                if (!this.getSharedPreferences("postme_pref", 0).getBoolean("is_purchased", false)) {
                    this.showStarPurchaseDialog();
                    cannotReceive = true;
                } else if (UserSession.getUser().pointNum >= 280) {
                    cannotReceive = false;
                } else {
                    this.showStarShortageDialog();
                    cannotReceive = true;
                }

                // This return skips the delayed re-enable, so the answer button stays disabled
                // while the dialog that closes the screen is shown.
                if (cannotReceive) {
                    this.endCall();
                    this.reportCallEnd(true);
                    return;
                }
            }

            this.showLoadingDialog(false);
            this.requestPeerList(0);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 200L);
        }
    }

    /**
     * When PresentSender.isSendRestricted is false the present area is hidden; when it is true the
     * present fragment is placed in the bottom container.
     */
    public void onClickSendPresentButton(View it) {
        PresentSender sender = PresentSender.INSTANCE;
        if (!sender.isSendRestricted(this.partnerId, this.partnerType)) {
            if (this.sendPresentButtonArea != null) {
                this.sendPresentButtonArea.setVisibility(View.INVISIBLE);
            }
        } else {
            sender.replacePresentFragment(this, R.id.bottomFragmentContainer, this.partnerId, this.partnerType, true, this.rootView);
        }

    }

    /**
     * Selected means speaker on: the audio route is switched to match the new selection.
     */
    public void onClickSpeakerButton(View view) {
        synchronized (clickLock) {
            view.setSelected(!view.isSelected());
            if (this.speakerButtonText != null) {
                this.speakerButtonText.setText(view.isSelected() ? jp.garlero.R.string.activity_call_icon_speaker_selected : jp.garlero.R.string.activity_call_icon_speaker_unselected);
            }

            this.applyAudioRoute(view.isSelected());
            MediaPlayer mp = new MediaPlayer();
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();
                mp.setAudioAttributes(audioAttributes);
            } else {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * The switch button is locked for 700 ms so repeated taps cannot overlap camera switches.
     */
    public void onClickSwitchCameraButton(View view) {
        synchronized (clickLock) {
            view.setEnabled(false);
            view.setSelected(!view.isSelected());
            if (this.switchCameraButtonText != null) {
                this.switchCameraButtonText.setText(view.isSelected() ? jp.garlero.R.string.activity_call_icon_camera_switch_selected : jp.garlero.R.string.activity_call_icon_camera_switch_unselected);
            }

            this.localStream.switchCamera();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(true);
                }
            }, 700L);
        }
    }

    /**
     * Follows Bluetooth ACL connect and disconnect broadcasts while registered between onStart and
     * onStop. Each handler re-checks the output devices every 500 ms, up to 7 retries.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        private int maxRetries = 7;

        /**
         * Skipped when Bluetooth was already seen. When a device is found, a selected speaker is
         * toggled off, which routes to SCO; otherwise the route is applied directly. Missing
         * devices are re-checked: times 0 to 7 give at most eight checks over about 3.5 s.
         */
        private void connectBluetooth(int times) {
            if (bluetoothScoOn) {
                Logger.logWarning("bluetooth has already connected.");
                return;
            }
            Logger.logWarning("connectBluetooth() is retried $retryCount times.");
            if (isBluetoothScoAvailable()) {
                if (speakerButton.isSelected()) {
                    onClickSpeakerButton(speakerButton);
                } else {
                    applyAudioRoute(false);
                }
            } else if (times < maxRetries) {
                new Handler().postDelayed(() -> retryConnect(times), 500);
            }
        }

        /**
         * Only refreshes bluetoothScoOn through isBluetoothScoAvailable while the device is still
         * listed; it does not change the audio route itself.
         */
        private void disconnectBluetooth(int times) {
            if (!bluetoothScoOn) {
                Logger.logWarning("bluetooth has already disconnected.");
                return;
            }
            Logger.logWarning("disconnectBluetooth() is retried $retryCount times.");
            if (isBluetoothScoAvailable() && times < maxRetries) {
                new Handler().postDelayed(() -> retryDisconnect(times), 500);
            }
        }

        private void retryConnect(int times) {
            connectBluetooth(times + 1);
        }

        private void retryDisconnect(int times) {
            disconnectBluetooth(times + 1);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), BluetoothDevice.ACTION_ACL_CONNECTED)) {
                connectBluetooth(0);
            } else if (Objects.equals(intent.getAction(), BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                disconnectBluetooth(0);
            }
        }
    }

    /**
     * Callback for the final time report. Success shows the result with pointsEarned; failure
     * shows a network error whose retry resends the final report for the same second.
     */
    private class StatusCallback implements SendCallLogTask.Callback {
        private final int seconds;

        StatusCallback(int seconds) {
            this.seconds = seconds;
        }

        @Override
        public void onResult(SendCallLogTask.Result result) {
            if (result.success) {
                VideoCallActivity.this.showCallResult(pointsEarned);
                return;
            }
            VideoCallActivity.this.showNetworkError((dialog, which) -> endCallAt(this.seconds));
        }
    }

    /**
     * Incoming-side polling. When the partner's id is listed, the partner is called with the local
     * stream and the connection's events are handled. Otherwise the list is requested again at
     * once: with retryLimit 3 there are four queries, then the call ends.
     */
    private class PeerListCallback implements OnCallback {
        private final int retryCount;

        PeerListCallback(int retryCount) {
            this.retryCount = retryCount;
        }

        @Override
        public void onCallback(Object peers) {
            if (VideoCallActivity.this.peer == null) {
                return;
            }
            if (peers instanceof JSONArray) {
                JSONArray peerList = (JSONArray) peers;
                String partnerPeerId = VideoCallActivity.this.buildPeerId(VideoCallActivity.this.partnerId);
                for (int i = 0; i < peerList.length(); i++) {
                    if (partnerPeerId.equals(peerList.optString(i))) {
                        VideoCallActivity.this.mediaConnection = VideoCallActivity.this.peer.call(partnerPeerId, VideoCallActivity.this.localStream);
                        VideoCallActivity.this.listenConnectionEvents(VideoCallActivity.this.mediaConnection);
                        return;
                    }
                }
            }
            if (this.retryCount < VideoCallActivity.this.retryLimit) {
                VideoCallActivity.this.requestPeerList(this.retryCount + 1);
                return;
            }
            VideoCallActivity.this.dismissLoadingDialog();
            VideoCallActivity.this.endCallFlow();
        }
    }

    /**
     * Sends the bug report text with the call id. Success shows the confirmation dialog, and
     * failure offers a retry with the same message.
     */
    private class BugReportCallback implements LoaderManager.LoaderCallbacks<CallPhoneReportLoader.ReportResult> {
        private final String message;

        BugReportCallback(String message) {
            this.message = message;
        }

        @Override
        public void onLoadFinished(Loader<CallPhoneReportLoader.ReportResult> loader, CallPhoneReportLoader.ReportResult result) {
            LoaderManager.getInstance(VideoCallActivity.this).destroyLoader(loader.getId());
            VideoCallActivity.this.dismissLoadingDialog();
            if (result.success) {
                VideoCallActivity.this.showBugReportDialog();
            } else {
                VideoCallActivity.this.showNetworkError((dialog, which) -> sendBugReport(this.message));
            }
        }

        @Override
        public Loader<CallPhoneReportLoader.ReportResult> onCreateLoader(int id, Bundle args) {
            // The stored timeout seconds are multiplied by 1000, for example 30 becomes 30000.
            return new CallPhoneReportLoader(VideoCallActivity.this, VideoCallActivity.this.callId, this.message, VideoCallActivity.this.starAmount * 1000);
        }

        @Override
        public void onLoaderReset(Loader<CallPhoneReportLoader.ReportResult> loader) {
        }
    }

    // Accessors for the callback classes of the same package.

    static void endCallAtOf(VideoCallActivity activity, int seconds) {
        // Lets the same-package callbacks start the final report for the given second.
        activity.endCallAt(seconds);
    }

    static int getPointsEarned(VideoCallActivity activity) {
        return activity.pointsEarned;
    }

    static void showCallResultOf(VideoCallActivity activity, int starDeducted) {
        activity.showCallResult(starDeducted);
    }

    static void showNetworkErrorOf(VideoCallActivity activity, android.content.DialogInterface.OnClickListener listener) {
        activity.showNetworkError(listener);
    }

    static long getCallId(VideoCallActivity activity) {
        return activity.callId;
    }

    /**
     * Returns the server's timeout seconds, which the activity keeps in starAmount.
     */
    static int getCallTimeoutSeconds(VideoCallActivity activity) {
        return activity.starAmount;
    }

    static void dismissLoadingDialogOf(VideoCallActivity activity) {
        activity.dismissLoadingDialog();
    }

    static void showBugReportOf(VideoCallActivity activity) {
        activity.showBugReportDialog();
    }

    /**
     * Passes roomId to sendBugReport as the report message, which starts a fresh report request.
     */
    static void loadPartnerRoomOf(VideoCallActivity activity, String roomId) {
        activity.sendBugReport(roomId);
    }
}
