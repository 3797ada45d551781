/*
 * Drives one voice call screen for both sides of a call, from setup through connection, charging
 * and closing. The calling side gets its call id and peer key from a loader and the receiving side
 * gets them from the caller_info extra. Both sides then open a peer and ring. The receiving side,
 * once its receive button checks pass, looks up the partner's peer id and places the media call,
 * which the calling side answers in its CALL handler. The STREAM event starts a one-second timer
 * that counts seconds, checks that the partner stays listed, and sends call logs that update the
 * star count. Ending paths release audio, sensor, timer and peer resources through terminateCall;
 * onCallEnded then sends a final charge with a result dialog when seconds were counted, or runs
 * the hang-up loader and shows the error dialog when none were, and flags such as isCallEnded and
 * isCallFinished keep these paths from running twice.
 */
package jp.garlero.ui.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Rational;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PresentListAdapter;

import app.api.MarkPushReadTask;
import app.api.SendCallLogTask;

import app.base.BaseActivity;

import app.util2.Logger;
import app.util2.UrlUtil;

import app.model3.CallPhoneType;
import app.model3.CallPhoneWaitStatus;
import app.model3.ImageSize;

import app.database.MessageRepository;

import app.dialog.BugReportDialogBuilder;
import app.dialog.ImageDialog;
import dialog.LoadingDialog;

import app.model2.Chat;
import app.model2.UserProfile;

import app.fragment.PresentCategoryPageFragment;
import app.fragment.PresentCategoryFragment;
import app.fragment.PresentContentFragment;

import kotlin.Unit;

import app.model.gender.Gender;

import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;
import io.zenlevik.Peer.Browser.Navigator;
import io.zenlevik.Peer.MediaConnection;
import io.zenlevik.Peer.OnCallback;
import io.zenlevik.Peer.Peer;
import io.zenlevik.Peer.PeerError;
import io.zenlevik.Peer.PeerOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import jp.garlero.R;
import jp.garlero.service.CameraPermissionHelper;
import jp.garlero.service.FirstPurchaseRecommendService;
import jp.garlero.ui.customview.CheckableLinearLayout;
import jp.garlero.util.app.CustomApplication;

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

import text.StringUtils;

import app.util.PipCallSettings;
import app.util.ProfileImageLoader;
import app.util.PushNotifier;

public class CallPhoneActivity extends BaseActivity implements PresentCategoryPageFragment.PresentActionListener, PresentContentFragment.LoadingListener {
    /**
     * Static, so the value is shared with any other instance and can be read without one. It is
     * set from the PiP mode callback and from the result of enterPictureInPictureMode, and read by
     * the proximity listener, checkReturnFromPip and the present list overlay state.
     */
    public static boolean isInPipMode;
    /**
     * Also static; it is true from onCreate and onResume until onPause. checkReturnFromPip relies
     * on it to tell a restored full screen from a closed PiP window, and the proximity listener
     * ignores readings while it is false.
     */
    public static boolean isForeground;
    /**
     * Set when PiP is left and cleared by the next onResume, so the Oreo dialog shrinking runs
     * once per return from PiP.
     */
    public boolean wasInPip = false;

    /**
     * These locks are static and so are shared by every instance. resourceLock serialises
     * releaseCallResources, ringLock guards the ring player and dialogLock guards the loading
     * dialog.
     */
    private static final Object resourceLock = new Object();
    private static final Object ringLock = new Object();
    private static final Object dialogLock = new Object();
    private ViewGroup rootView;
    private ImageView userIcon;
    private ImageView userIconInPip;
    private View starNumContainer;
    private TextView starNumText;
    private ImageView starNumAddIcon;
    private TextView elapsedTimeText;
    private TextView statusText;
    private View statusContainer;
    private View callInfoArea;
    private View hangUpButtonArea;
    private View pipButton;
    private View pipCallImage;
    private View micButtonArea;
    private TextView micButtonText;
    private View micButton;
    private View receiveCallButtonArea;
    private View speakerButtonArea;
    private TextView speakerButtonText;
    private View speakerButton;
    private View buttonContainer;
    private RecyclerView presentListRecyclerView;
    private PresentListAdapter presentController;
    private View sendPresentButtonArea;
    private CheckableLinearLayout sendPresentButton;
    private View bottomFragmentContainer;
    private Peer peer;
    private MediaStream localStream;
    private MediaConnection mediaConnection;
    private LoadingDialog loadingDialog;
    private MediaPlayer ringPlayer;
    /**
     * True only from the STREAM event until closeMediaConnection. It gates entering PiP, chooses
     * between the end confirmation and an immediate close in onClickHangUpButton, and makes permit
     * ring-off or timeout results be ignored.
     */
    private boolean isConnected = false;
    /**
     * Set by terminateCall. After that onCallEnded returns at once, the timer cancels itself on
     * its next tick, and the hang-up sound no longer plays.
     */
    private boolean isCallEnded = false;
    /**
     * Written by the timer's asynchronous peer list callback, so a partner found missing during
     * one tick ends the call at a later tick.
     */
    private boolean isPeerMissing = false;
    /**
     * True from initPeer until the peer's OPEN or ERROR event. A ring-off or timeout arriving in
     * that window is only recorded in isRingTimedOut, and the OPEN handler acts on it.
     */
    private boolean isConnecting = false;
    private boolean isRingTimedOut = false;
    /**
     * Set when the result dialog's OK, the report dialog's cancel or the report-complete OK is
     * pressed while the present fragment reports isPresenterDone. onLoadingChanged then finishes
     * the screen on the next loading change.
     */
    private boolean isPaymentPending = false;
    /**
     * Set by chargeAndRetry, so a periodic charge that completes after the call ended does not
     * start a second final charge.
     */
    private boolean isFinalChargeStarted = false;
    private boolean isReceiver = false;
    /**
     * Stays 0 until the loader or the caller_info extra supplies the id. endCallWithLoader does
     * nothing while it is 0 or below, and it forms the first half of every peer id.
     */
    private long callId = 0;
    private long userId = 0;
    private Integer subjectType = null;
    private Bitmap avatarBitmap = null;
    private String partnerIconUrl = null;
    private String partnerName = null;
    private String peerKey = "";
    /**
     * Seconds counted by the timer thread since the stream arrived, and the amount sent in the
     * final charge. A value of 0 at onCallEnded means no second was counted, so the error dialog
     * appears instead of a charge.
     */
    private int elapsedSeconds = 0;
    /**
     * Sum of changePointNum from every successful call-log send during this call; the final result
     * dialog receives it as the consumed amount.
     */
    private int accumulatedStars = 0;
    private int timeoutSeconds = 0;
    /**
     * chargeWithRetry resends while its retry count is at most this value. With 2, counts 0, 1, 2
     * and 3 are tried, four sends in all, before the call is ended and charged finally.
     */
    private int maxRetryCount = 0;
    /**
     * Voice-call volume read in onCreate before the mode change. onDestroy restores it, and
     * setAudioRoute falls back on it.
     */
    private int originalVolume = 0;
    /**
     * savedSpeakerVolume holds the voice-call volume read when the speaker was switched on and is
     * restored when it is switched off. savedVolumeLevel holds the volume read when the speaker
     * was switched off and is restored when it is switched on again.
     */
    private int savedSpeakerVolume = 0;
    private int savedVolumeLevel = 0;
    /**
     * A single Timer runs the call clock and cancelTimer cancels it. A cancelled java.util.Timer
     * accepts no further tasks, so the clock starts once per instance.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask = null;
    /**
     * Cache written by every isBluetoothScoConnected call. The Bluetooth receiver reads it to skip
     * a connect when already connected and a disconnect when already disconnected.
     */
    private boolean isBluetoothScoOn = false;
    private IntentFilter bluetoothIntentFilter = null;
    private BluetoothConnectionReceiver bluetoothReceiver = null;

    private AudioManager audioManager = null;
    /**
     * Fetches the AudioManager on first use and reuses it afterwards, so onCreate and onDestroy
     * work on the same instance.
     */
    private AudioManager audioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        return audioManager;
    }

    /**
     * While any dialog added here is showing, PiP cannot be entered. On Oreo these dialogs are
     * also handed to PipCallSettings.shrinkDialogs after returning from PiP. The star shortage and
     * purchase dialogs are not added.
     */
    private ArrayList<Dialog> dialogs = new ArrayList<>();

    /**
     * Set at the start of finishCallActivity, so onDestroy and getPurchaseResult do not run it a
     * second time.
     */
    private boolean isCallFinished = false;
    private PowerManager powerManager;
    private PowerManager.WakeLock screenWakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;

    private CameraPermissionHelper permissionHelper;

    private static final Object clickLock = new Object();
    private static final Object audioLock = new Object();
    private static final Object soundLock = new Object();
    private SoundPool soundPool;
    private int hangUpSoundId;
    /**
     * Holds -1 until the hang-up sample finishes loading; onSoundLoaded then stores the SoundPool
     * load status. terminateCall plays the sound only when this is 0, which SoundPool reports for
     * a successful load.
     */
    private int soundLoadStatus = -1;

    /**
     * Acquires the proximity screen-off wake lock from proximity readings, but only during a
     * connected earpiece call in the foreground; the guard returns early for every other state
     * listed in its comment.
     */
    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            // 着信待ち・バックグラウンド・スピーカー使用中・PIP中・Bluetooth使用中・終話後は処理しない
            if ((isReceiver && !isConnected) || !isForeground || speakerButton.isSelected() || isInPipMode || isBluetoothScoConnected() || isCallEnded) return;
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Any reading above 0 acquires the lock. acquireWakeLock creates a lock only when
                // none is held, so repeated readings keep a single lock.
                if (event.values[0] > 0) {
                    acquireWakeLock(); //画面をスリープさせる WakeLock制御メソッドを呼ぶ
                }
            }
        }
    };

    /**
     * Registered with CallPermitManager in loadCallInfo and startCall and removed by
     * clearPipCallback. It reacts only to the ring-off and timeout results.
     */
    private CallPermitManager.PermitCallback peerCallbackListener = new CallPermitManager.PermitCallback() {
        // 通話待ち状態の変化を受け取るコールバック
        @Override
        public void onPermitResult(int result) {
            CallPhoneWaitStatus status = CallPhoneWaitStatus.getStatusFromInt(result);
            switch (status) {
                // コール受信が取り消されたかタイムアウトした場合
                case CALL_PHONE_WAIT_FAILED_RING_OFF:
                case CALL_PHONE_WAIT_FAILED_TIME_OUT:
                    // Once the stream has arrived these results are ignored. While the peer is
                    // still opening, the timeout is only recorded; the OPEN handler then calls
                    // onCallTimedOut instead of starting the ring.
                    if (!isConnected) { // 未接続の場合
                        if (isConnecting) {
                            isRingTimedOut = true;
                        } else {
                            onCallTimedOut();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Both a permanent and a transient loss end the call through onCallEnded, so counted
            // seconds are still charged. Other focus changes, gains included, are ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    // 別のアプリに取られて、しばらく再取得できない場合
                    onCallEnded();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // 別のアプリに一時的に取られた場合（着信など）
                    onCallEnded();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Follows Bluetooth ACL connects and disconnects while the screen is started. On API 24 and
     * above, onStart registers it and onStop unregisters it.
     */
    private class BluetoothConnectionReceiver extends BroadcastReceiver {

        /**
         * With the 500 ms delay used below, a connect or disconnect is rechecked at most 7 more
         * times, about 3.5 seconds after the broadcast.
         */
        private int retryLimit = 7;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), (BluetoothDevice.ACTION_ACL_CONNECTED))) {
                connectBluetooth(0);
            } else if (Objects.equals(intent.getAction(), (BluetoothDevice.ACTION_ACL_DISCONNECTED))) {
                disconnectBluetooth(0);
            }
        }

        /**
         * When no Bluetooth output is listed yet, the check is repeated every 500 ms up to
         * retryLimit times. Once one is listed, audio is moved off the speaker and the proximity
         * wake lock is released.
         */
        private void connectBluetooth(int retryCount) {
            if (isBluetoothScoOn) {
                Logger.logWarning("bluetooth has already connected.");
                return;
            }
            Logger.logWarning("connectBluetooth() is retried $retryCount times.");
            if (isBluetoothScoConnected()) {
                // Going through onClickSpeakerButton also deselects the button and resets its
                // label. Like the other branch, it ends in setAudioRoute(false).
                if (speakerButton.isSelected()) {
                    onClickSpeakerButton(speakerButton);
                } else {
                    setAudioRoute(false);
                }
                releaseWakeLock();
            } else {
                // Retry counts 0 to 6 schedule another check; the call made with 7 stops without
                // further action.
                if (retryCount < retryLimit) {
                    // The handler uses the current thread's looper. onReceive of a receiver
                    // registered without a handler runs on the main thread, so the retry runs
                    // there too.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        retryConnect(retryCount);
                    }, 500);
                }
            }
        }

        /**
         * Rechecks every 500 ms while a Bluetooth output is still listed. Each
         * isBluetoothScoConnected call refreshes isBluetoothScoOn, so once the output is gone the
         * cache reads false and later events return at the top.
         */
        private void disconnectBluetooth(int retryCount) {
            if (!isBluetoothScoOn) {
                Logger.logWarning("bluetooth has already disconnected.");
                return;
            }
            Logger.logWarning("disconnectBluetooth() is retried $retryCount times.");
            if (isBluetoothScoConnected()) {
                if (retryCount < retryLimit) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        retryDisconnect(retryCount);
                    }, 500);
                }
            }
        }

        private void retryConnect(int retryCount) {
            connectBluetooth(retryCount + 1);
        }

        private void retryDisconnect(int retryCount) {
            disconnectBluetooth(retryCount + 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the redirect checks, so the flag is up even when the rest of setup is
        // skipped.
        isForeground = true;

        // For a redirected launch no call setup runs, and the other lifecycle methods check the
        // same flag. A restored instance is closed instead of rebuilding the call.
        if (redirected) return;
        if (restoring) {
            finish();
            return;
        }

        setContentView(R.layout.activity_call_phone);

        // Chooses between the receiving path (caller_info extra, permission check, startCall) and
        // the calling path (user_info extra, call loader).
        isReceiver = getIntent().getBooleanExtra("is_received", false);

        // オーディオマネージャーの設定
        originalVolume = audioManager().getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        // Communication mode stays set for the whole screen. onDestroy puts the mode back to
        // normal and restores the volume read just before this line.
        audioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);

        // bindViews branches on isReceiver and reads the intent extras, so it must run after
        // isReceiver is set and before anything touches the views.
        bindViews();
        // The loading dialog stays until the peer opens, a peer error occurs or the call loader
        // fails.
        showLoading();

        final Chat chat = (Chat) getIntent().getSerializableExtra("caller_info");

        // オーディオフォーカスの取得
        if (!requestAudioFocus()) {
            // Without audio focus the call ends before any peer is created. The receiver's callId
            // is filled in first so endCallWithLoader has an id to send; a caller still has 0, and
            // the loader is skipped.
            if (chat != null) callId = chat.id;
            onCallEnded();
            return;
        }

        // bluetooth変更時のレシーバー
        bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The receiver is created here but registered only in onStart. When onCreate returns early
        // on failed focus it stays null, and onStart and onStop skip it.
        bluetoothReceiver = new BluetoothConnectionReceiver();

        // 現在BLUETOOTHが使われているかどうか調べる
        if (isBluetoothScoConnected()) {
            // Routes audio to Bluetooth SCO when a Bluetooth output is already listed at start;
            // otherwise SCO is switched off.
            audioManager().startBluetoothSco();
            audioManager().setBluetoothScoOn(true);
        } else {
            audioManager().setBluetoothScoOn(false);
            audioManager().stopBluetoothSco();
        }

        if (isReceiver) { // 受信者の場合
            // The receiving side always needs the caller_info extra. The id is set before the
            // permission check so that a denial can still close the call.
            callId = chat.id;
            // Request code 1002 is used here, in the helper request and in onActivityResult, and
            // all of them recheck the same permission set.
            if (CameraPermissionHelper.hasPermissions(this, 1002) == false) {
                permissionHelper = new CameraPermissionHelper(new CameraPermissionHelper.CameraPermissionListener() {
                    @Override
                    public void onGranted(int requestCode) {
                        startCall(chat);
                    }

                    @Override
                    public void onDenied(int requestCode, int result) {
                        // A denial with result 2 returns without ending the call or showing
                        // anything, and the screen stays waiting.
                        if (result == 2) {
                            return;
                        }

                        // Closes the call through the hang-up loader first, then shows a dialog
                        // whose OK button finishes the screen.
                        endCallWithLoader(true);
                        showPermissionDeniedDialog();
                    }
                });
                permissionHelper.requestPermission(this, 1002);
            } else {
                startCall(chat);
            }
        } else { // 送信者の場合
            // The calling side requires the user_info extra. Its gender value becomes subjectType
            // for the present features.
            final UserProfile user = (UserProfile) getIntent().getSerializableExtra("user_info");
            userId = user.id;
            subjectType = user.getGender().getValue();
            // The caller's ring and hang-up sound use the voice-call stream, while the receiver
            // prepares them on the music stream in startCall.
            prepareRingtone(AudioManager.STREAM_VOICE_CALL);
            loadSoundPool(AudioManager.STREAM_VOICE_CALL);
            // The rest of the caller's setup continues in the loader callback once the result is
            // delivered.
            loadCallInfo();
        }

        // 近接センサーを取得する
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The sensor is registered for both sides. proximityListener itself ignores readings in
        // the states it filters out.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // センサーを登録する
        if (proximitySensor != null) {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Only acquireWakeLock needs the power manager, and it runs from sensor events that are
        // delivered on the main looper after onCreate returns.
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isForeground = true;

        if (redirected) return;

        // Removes any pending call notification for this call. For a caller whose loader has not
        // finished, callId is still 0.
        PushNotifier.cancelCallPushById(this, callId);

        // While the screen is resumed, the volume keys adjust the voice-call stream; onPause sets
        // the stream back.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Refreshes the star count from the cached user on each resume; showStarCountText shows it
        // only for male users.
        if (UserSession.getCurrentUser() != null) {
            final UserProfile user = UserSession.getCurrentUser();
            showStarCountText(user.pointNum);
        }

        // On the first resume after PiP, Oreo devices get their registered dialogs shrunk by
        // PipCallSettings, and then the flag is cleared.
        if (wasInPip) {
            if (PipCallSettings.isOreoOrOreoMr1()) {
                PipCallSettings.shrinkDialogs(dialogs);
            }
            wasInPip = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (redirected) return;

        // bluetooth変更時のレシーバー設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && bluetoothReceiver != null) {
            // Registration uses the same API 24 condition as unregistration in onStop, so each
            // register has a matching unregister.
            registerReceiver(bluetoothReceiver, bluetoothIntentFilter);
        }

        // Keeps the screen on, and turns it on, while the activity is started; onStop clears both
        // flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        isForeground = false;

        // Released on every pause, before the redirect check, so no screen-off lock outlives the
        // visible screen.
        releaseWakeLock();

        if (redirected) {
            super.onPause();
            return;
        }

        // Integer.MIN_VALUE is the value of AudioManager.USE_DEFAULT_STREAM_TYPE, so the volume
        // keys go back to their default stream.
        setVolumeControlStream(Integer.MIN_VALUE);

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (redirected) {
            super.onStop();
            return;
        }

        // bluetooth変更時のレシーバー解除
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onStop();
    }

    /**
     * 画面破棄時に呼ばれる
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (redirected) return;

        // The shared CallPermitManager is stopped on every destroy that set up a call, whether or
        // not finishCallActivity ran.
        CallPermitManager permit = CallPermitManager.getInstance();
        if (permit != null) {
            permit.stop();
        }

        // 終話処理が済んでいなければ終了処理を行う
        if (!isCallFinished) {
            // A screen destroyed without passing through finishCallActivity still gets
            // terminateCall here, and its messages with the partner are still marked read.
            finishCallActivity();
        }

        // WAKELOCKの解除
        releaseWakeLock();

        // サウンドプールの解放
        releaseSoundPool();

        // ローディングの解除
        dismissLoading();

        // ボリュームの再設定など
        audioManager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume, 0);
        // These run on every destroy after setup, even when terminateCall already ran. They undo
        // the communication mode, speakerphone and SCO state set during the call.
        audioManager().setMode(AudioManager.MODE_NORMAL);
        audioManager().setSpeakerphoneOn(false);
        audioManager().setBluetoothScoOn(false);
        audioManager().stopBluetoothSco();

        // オーディオフォーカスの解放
        releaseAudioFocus();
    }

    @Override
    public void onUserLeaveHint() {
        //ホームボタンやタスク一覧のボタンを押した時点でPIP状態になる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The view argument is unused, so null is passed. onClickPicturePicture still refuses
            // when PiP is unavailable, the call is not connected or a registered dialog is
            // showing.
            onClickPicturePicture(null);
        }
        else return;
    }

    // ピクチャーインピクチャーモードの状態が変化した通知
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        isInPipMode = isInPictureInPictureMode;
        // True only when PiP is being left; onResume consumes it.
        wasInPip = !isInPictureInPictureMode;

        applyPipLayout(isInPipMode);

        if (!isInPipMode) {
            // If the activity has not returned to the foreground one second after PiP ends,
            // checkReturnFromPip treats it as the PiP window being closed and ends the call.
            Handler handler = new Handler();
            handler.postDelayed(() -> checkReturnFromPip(), 1000);
        }
    }

    private void checkReturnFromPip() {
        // Does nothing if PiP was entered again, the screen came back to the foreground, or the
        // activity is finishing.
        if (isInPipMode || isForeground || isFinishing()) return;
        // The call is also left running while the present fragment reports busy.
        if (PresentContentFragment.Companion.isPresenterBusy(CallPhoneActivity.this)) return;
        // The call is ended first. Then this task is moved to the front with the home screen
        // behind it, so the dialogs from onCallEnded appear on screen.
        onCallEnded();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
    }

    // PIP時のレイアウトを制御する
    private void applyPipLayout(boolean inPip) {
        // Views shown in the normal layout and views shown only in PiP get opposite visibilities.
        // Each view is null-checked before use.
        final int normalVisibility = inPip ? View.GONE : View.VISIBLE;
        final int pipVisibility = inPip ? View.VISIBLE : View.GONE;

        //-----------------------------------
        // 通常時に必要なもの
        //-----------------------------------

        if (micButtonArea != null) {
            micButtonArea.setVisibility(normalVisibility);
        }
        if (speakerButtonArea != null) {
            speakerButtonArea.setVisibility(normalVisibility);
        }
        if (elapsedTimeText != null) {
            elapsedTimeText.setVisibility(normalVisibility);
        }
        if (statusContainer != null) {
            statusContainer.setVisibility(normalVisibility);
        }
        if (userIcon != null) {
            userIcon.setVisibility(normalVisibility);
        }

        //-----------------------------------
        // アイコンとボタン
        //-----------------------------------

        if (userIconInPip != null) {
            userIconInPip.setVisibility(pipVisibility);
        }
        if (hangUpButtonArea != null) {
            hangUpButtonArea.setVisibility(normalVisibility);
        }
        if (pipButton != null) {
            pipButton.setVisibility(normalVisibility);
        }
        if (starNumAddIcon != null) {
            starNumAddIcon.setVisibility(normalVisibility);
        }
        if (pipCallImage != null) {
            pipCallImage.setVisibility(pipVisibility);
        }

        //-----------------------------------
        // ギフトストッカー及びボタン
        //-----------------------------------

        if (bottomFragmentContainer != null) {
            bottomFragmentContainer.setVisibility(normalVisibility);
        }
        if (sendPresentButtonArea != null) {
            // The present button area shows only outside PiP, and only when
            // PresentSender.isSendRestricted returns true for this partner.
            sendPresentButtonArea.setVisibility(
                    inPip ? View.GONE : PresentSender.INSTANCE.isSendRestricted(userId, subjectType) ? View.VISIBLE : View.GONE
            );
        }

        // ギフトストッカー非表示
        if (presentController != null) {
            // Any open present list is hidden and reset on every mode change.
            presentController.hideAndReset();
        }

        //-----------------------------------
        // スターアイコン の調整
        //-----------------------------------

        if (starNumText != null) {
            // Text size and the container's top and bottom padding switch between the normal and
            // PiP dimensions; left and right padding are kept.
            starNumText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    CustomApplication.appContext
                            .getResources()
                            .getDimension(inPip ? R.dimen.voice_call_star_num_text_size_in_pip : R.dimen.voice_call_star_num_text_size)
            );
            final int padding = CustomApplication.appContext
                    .getResources()
                    .getDimensionPixelSize(
                            inPip ? R.dimen.voice_call_star_num_text_vertical_padding_in_pip : R.dimen.voice_call_star_num_text_vertical_padding);
            starNumContainer.setPadding(starNumContainer.getPaddingLeft(), padding, starNumContainer.getPaddingRight(), padding);
        }
    }

    //
    // 制御系のメソッド
    //

    private void loadCallInfo() {
        // Uses loader id 36. restartLoader replaces any earlier load with the same id, so only the
        // latest request delivers a result.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.restartLoader(36, null, new LoaderManager.LoaderCallbacks<CallPhoneLoader.CallPhoneResult>() {
            @NonNull
            @Override
            public Loader<CallPhoneLoader.CallPhoneResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new CallPhoneLoader(CallPhoneActivity.this, userId, CallPhoneType.CALL_PHONE_TYPE_VOICE);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<CallPhoneLoader.CallPhoneResult> loader, CallPhoneLoader.CallPhoneResult result) {
                // The loader is destroyed as soon as its result arrives, so the same result is not
                // delivered again.
                LoaderManager.getInstance(CallPhoneActivity.this).destroyLoader(loader.getId());
                if (result.success) {
                    // The key arrives URL-encoded and is decoded before initPeer uses it as the
                    // peer key.
                    peerKey = UrlUtil.decode(result.zenlevikApiKey, UrlUtil.ENCODING);
                    callId = result.callPhoneId;
                    timeoutSeconds = result.timeoutSeconds;
                    maxRetryCount = result.retryLimit;

                    // From here on, ring-off and timeout results for this call id reach
                    // peerCallbackListener.
                    CallPermitManager permit = CallPermitManager.getInstance();
                    if (permit != null) {
                        permit.setCallId(result.callPhoneId);
                        permit.setPermitCallback(peerCallbackListener);
                    }

                    initPeer();
                } else {
                    // On failure the loading dialog and ring are stopped and the hang-up loader is
                    // started; it is skipped while callId is still 0. The error dialog then offers
                    // only a button that finishes the screen.
                    dismissLoading();
                    stopRingTone();
                    endCallWithLoader(true);
                    showErrorDialog();
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<CallPhoneLoader.CallPhoneResult> loader) {
            }
        });
    }

    /**
     * Shared by both sides: opens the peer, requests an audio-only local stream and applies the
     * current mute state. The OPEN event later dismisses the loading dialog and starts the ring.
     */
    private void initPeer() {
        isConnected = false;
        isConnecting = true;
        String key = peerKey;
        PeerOption peerOption = new PeerOption();
        peerOption.key = key;
        peerOption.domain = "voice-call.example";
        new UserSession();
        final UserProfile user = UserSession.getCurrentUser();
        // Each side registers under callId plus its own user id, so call 123 and user 45 give
        // "123_45". The partner's id is built the same way from userId.
        String peerId = getPeerId(user.id);
        peer = new Peer(this, peerId, peerOption);
        attachPeerListeners(peer);
        Navigator.initialize(peer);
        // The constraints ask for audio and no video.
        MediaConstraints cons = new MediaConstraints();
        cons.audioFlag = true;
        cons.videoFlag = false;

        localStream = Navigator.getUserMedia(cons);

        // マイクボタンの状態を反映する
        if (micButton.isSelected()) {
            setMicEnabled(false);
        } else {
            setMicEnabled(true);
        }
    }

    /**
     * Both sides must build peer ids in this format; otherwise the lookups in PeerListCallback and
     * in the timer never find the partner.
     */
    public String getPeerId(Long uid) {
        return callId + "_" + uid;
    }

    /**
     * The OPEN, CALL and ERROR events drive the call. CLOSE and DISCONNECTED get empty handlers; a
     * finished call is noticed through the media connection's CLOSE event or the timer's peer list
     * check.
     */
    private void attachPeerListeners(Peer p) {
        p.on(Peer.PeerEventEnum.OPEN, new OnCallback() {
            @Override
            public void onCallback(Object arg0) {
                isConnecting = false;
                dismissLoading();
                // A ring-off or timeout that arrived while connecting is handled now instead of
                // ringing.
                if (isRingTimedOut) {
                    onCallTimedOut();
                } else {
                    playRingTone();
                }
            }
        });

        p.on(Peer.PeerEventEnum.CALL, new OnCallback() {
            @Override
            public void onCallback(Object arg0) {
                // Any argument other than a MediaConnection ends the call.
                if (!(arg0 instanceof MediaConnection)) {
                    onCallEnded();
                    return;
                }

                mediaConnection = (MediaConnection) arg0;
                // The calling side accepts the receiver's media call here with its own local
                // stream. The call counts as connected only when the STREAM event follows.
                mediaConnection.answer(localStream);
                listenMediaConnection(mediaConnection);
            }
        });

        p.on(Peer.PeerEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object arg0) {}
        });

        p.on(Peer.PeerEventEnum.DISCONNECTED, new OnCallback() {
            @Override
            public void onCallback(Object arg0) {

            }
        });

        p.on(Peer.PeerEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object arg0) {
                // Any peer error ends the call. The ring is paused, the media connection closed,
                // and onCallEnded chooses between a final charge and the error dialog.
                isConnecting = false;
                PeerError error = (PeerError) arg0;
                dismissLoading();
                pauseRingTone();
                closeMediaConnection();
                onCallEnded();
            }
        });
    }

    /**
     * Wires a media connection on either side. The receiver's comes from PeerListCallback and the
     * caller's from the CALL handler.
     */
    private void listenMediaConnection(MediaConnection mPeerCall) {
        mPeerCall.on(MediaConnection.MediaEventEnum.STREAM, new OnCallback() {
            @Override
            public void onCallback(Object arg0) {
                // The work is posted to the UI thread because it changes views and dialogs.
                CallPhoneActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        isConnected = true;

                        pauseRingTone();
                        // The hang-up sound is reloaded on the voice-call stream, replacing the
                        // receiver's music-stream pool from startCall.
                        releaseSoundPool();
                        loadSoundPool(AudioManager.STREAM_VOICE_CALL);

                        // The timer starts before updateUi, and updateUi creates
                        // presentController, which the listener registration below needs.
                        startCallTimer();

                        updateUi();

                        if (CallPhoneActivity.this.presentController != null) {
                            PeriodicRefresher.INSTANCE.addListener(CallPhoneActivity.this.presentController.getMessageListener());
                        }
                    }
                });
            }
        });

        // A closed connection ends the call. The remaining release and the charging follow through
        // onCallEnded.
        mPeerCall.on(MediaConnection.MediaEventEnum.CLOSE, new OnCallback() {
            @Override
            public void onCallback(Object arg0) {
                pauseRingTone();
                closeMediaConnection();
                onCallEnded();
            }
        });

        mPeerCall.on(MediaConnection.MediaEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object arg0) {
                PeerError error = (PeerError) arg0;
            }
        });
    }

    // ピアやコールなどの関連リソースを解放する
    private void releaseCallResources() {
        // closeMediaConnection runs first; then the local stream, the Navigator and finally the
        // peer are released.
        synchronized (resourceLock) {
            closeMediaConnection();

            if (localStream != null) {
                localStream.close();
                localStream = null;
            }

            if (mediaConnection != null) {
                if (mediaConnection.isOpen()) {
                    mediaConnection.close();
                }
                detachConnectionListeners(mediaConnection);
                mediaConnection = null;
            }

            Navigator.terminate();

            if (peer != null) {
                // Peer listeners are removed before disconnect and destroy, so any event those
                // calls raise reaches no handler here.
                detachPeerListeners(peer);
                if (!peer.isDisconnected()) {
                    peer.disconnect();
                }
                if (!peer.isDestroyed()) {
                    peer.destroy();
                }
                peer = null;
            }
        }
    }

    /**
     * Stops everything local to the call without touching the server or showing dialogs. It can
     * run several times, for example from the timer and then from finishCallActivity.
     */
    public void terminateCall() {
        // The hang-up sound plays only on the first run, because isCallEnded is set below, and
        // only when the sample loaded.
        if (!isCallEnded && soundLoadStatus == 0) {
            playHangUpSound();
        }

        // メッセージ受信リスナーの解除
        if (presentController != null) {
            // Stops message updates for the present list.
            PeriodicRefresher.INSTANCE.removeListener(presentController.getMessageListener());
        }

        // Unregistered here, so no wake lock is acquired after the end.
        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
        }

        releaseWakeLock();
        dismissLoading();

        // Set before the ring, timer and peer are released. The timer task checks it and cancels
        // itself.
        isCallEnded = true;

        stopRingTone();
        cancelTimer();

        releaseCallResources();
        // Also removes peerCallbackListener, so no permit result arrives after this.
        clearPipCallback();
    }

    private void closeMediaConnection() {
        // isConnected drops first. Listeners are removed before the close, so closing does not run
        // the CLOSE handler and re-enter onCallEnded.
        isConnected = false;
        if (mediaConnection != null) {
            detachConnectionListeners(mediaConnection);
            if (mediaConnection.isOpen()) mediaConnection.close();
            mediaConnection = null;
        }
    }

    private void detachPeerListeners(Peer p) {
        p.on(Peer.PeerEventEnum.OPEN, null);
        p.on(Peer.PeerEventEnum.CONNECTION, null);
        p.on(Peer.PeerEventEnum.CALL, null);
        p.on(Peer.PeerEventEnum.CLOSE, null);
        p.on(Peer.PeerEventEnum.DISCONNECTED, null);
        p.on(Peer.PeerEventEnum.ERROR, null);
    }

    private void detachConnectionListeners(MediaConnection m) {
        if (m == null) return;
        m.on(MediaConnection.MediaEventEnum.STREAM, null);
        m.on(MediaConnection.MediaEventEnum.CLOSE, null);
        m.on(MediaConnection.MediaEventEnum.ERROR, null);
    }

    /**
     * Common entry point for ending the call, whether the user, the audio focus listener or a peer
     * event triggers it.
     */
    public void onCallEnded() {
        // Only the first call does anything, because terminateCall sets isCallEnded.
        if (isCallEnded) return;

        terminateCall();

        // A call ended at 75 seconds sends a final 75-second charge and shows the result. A call
        // ended before the first tick (0) is closed through the loader and shows the error dialog.
        if (elapsedSeconds > 0) {
            chargeAndRetry(elapsedSeconds);
        } else {
            endCallWithLoader(true);
            showErrorDialog();
        }
    }

    private void chargeAndRetry(final int seconds) {
        // The flag is set before the send, so a periodic charge that completes later does not
        // start another final one. ChargeCallback shows the result dialog, or a network error
        // whose retry calls this again with the same seconds.
        isFinalChargeStarted = true;
        saveCallHistory(seconds, true, new ChargeCallback(this, seconds));
    }

    public void onCallTimedOut() {
        // The receiving side closes at once without a dialog. The calling side also closes the
        // call through the hang-up loader and shows the timeout dialog, whose OK finishes the
        // screen.
        if (isReceiver) {
            // 受信者の場合、即座に終了
            finishCallActivity();
        } else {
            // 発信者の場合、タイムアウトダイアログを表示
            terminateCall();
            endCallWithLoader(true);
            showTimeoutDialog();
        }
    }

    /**
     * Skipped once the activity is destroyed. The dialog cannot be cancelled, so OK is the only
     * way out and it finishes the screen; registering it in dialogs blocks PiP while it shows.
     */
    private void showTimeoutDialog() {
        if (isDestroyed()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_timeout_title)
                .setMessage(R.string.dialog_call_phone_timeout_message)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishCallActivity();
                    }
                }).setCancelable(false).create();
        dialog.show();

        dialogs.add(dialog);
    }

    /**
     * Same shape as the timeout dialog: OK is the only way out and it finishes the screen.
     */
    private void showErrorDialog() {
        if (isDestroyed()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_error_title)
                .setMessage(R.string.dialog_call_phone_error_message)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishCallActivity();
                    }
                }).setCancelable(false).create();
        dialog.show();

        dialogs.add(dialog);
    }

    /**
     * Can be called from any thread: the dismiss is posted to the UI thread under dialogLock,
     * shared with showLoading. Clearing the field makes the next showLoading create a new dialog.
     */
    private void dismissLoading() {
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

    // 終話時に呼ばれるメソッド
    public void finishCallActivity() {
        // The flag is set first, so onDestroy does not repeat this. terminateCall releases call
        // resources, messages with the partner are marked read, and then the activity finishes.
        isCallFinished = true;

        // 全てのリソースの終了
        terminateCall();
        MessageRepository repository = new MessageRepository(this);
        repository.markReadWithPartner(userId);

        finish();

        // Runs after finish(), so the app task is brought to the front while the activity is already
        // finishing.
        PipCallSettings.bringAppTaskToFront(this);
    }

    /**
     * Periodic charge sent by the timer with canRetry false. A failure is resent at once with the
     * retry count raised by one until it passes maxRetryCount; then the call is ended and a final
     * charge for the same seconds is sent.
     */
    private void chargeWithRetry(final int seconds, final int retryCount) {
        saveCallHistory(seconds, false, new SendCallLogTask.Callback() {
            @Override
            public void onResult(SendCallLogTask.Result result) {
                if (!result.success) {
                    // With maxRetryCount 1, counts 0 and 1 fail and are resent, and when count 2
                    // fails too the call is ended.
                    if (retryCount <= maxRetryCount) {
                        chargeWithRetry(seconds, retryCount + 1);
                    } else {
                        // terminateCall runs first so the timer stops before the final charge is
                        // sent.
                        terminateCall();
                        chargeAndRetry(seconds);
                    }
                    return;
                }

                // If the call ended while this charge was in flight, no later second was counted
                // and no final charge was started, it is started here so the result dialog still
                // appears.
                if (isCallEnded && seconds == elapsedSeconds && !isFinalChargeStarted) {
                    chargeAndRetry(seconds);
                }
            }
        });
    }

    /**
     * Receiving side setup after permissions are confirmed, reading everything from the
     * caller_info chat.
     */
    private void startCall(final Chat callerInfo) {
        // When the screen was opened from a VoIP push, that push is marked read. The result goes
        // to ignoreVoipPush, which drops it.
        if (getIntent().getBooleanExtra("start_voip_push", false)) {
            new MarkPushReadTask(CallPhoneActivity::ignoreVoipPush, callId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The partner is the chat's sender, and its gender type becomes subjectType.
        userId = callerInfo.fromId;
        subjectType = callerInfo.genderType;

        // Before connection the receiver's ring and hang-up sound play on the music stream. The
        // STREAM event reloads the sound pool on the voice-call stream.
        prepareRingtone(AudioManager.STREAM_MUSIC);
        loadSoundPool(AudioManager.STREAM_MUSIC);
        peerKey = UrlUtil.decode(callerInfo.zenlevikApiKey, UrlUtil.ENCODING);
        timeoutSeconds = callerInfo.timeoutSeconds;
        maxRetryCount = callerInfo.retryLimitNum;

        // Same registration as the caller's loader path, using the id taken from the chat.
        CallPermitManager permit = CallPermitManager.getInstance();
        if (permit != null) {
            permit.setCallId(callId);
            permit.setPermitCallback(peerCallbackListener);
        }

        initPeer();
    }

    private static void ignoreVoipPush(MarkPushReadTask.PushReadCallback resp) {}

    // ローディングを表示する
    private void showLoading() {
        if (isDestroyed()) return;
        // Posted to the UI thread under dialogLock. An existing dialog is reused and shown again,
        // so repeated calls do not stack dialogs.
        CallPhoneActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (dialogLock) {
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(CallPhoneActivity.this);
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.show();
                }
            }
        });
    }

    // 相手のピアに対して電話をかける
    private void callPeer(int count) {
        // Without a peer there is nothing to call, so the call is ended.
        if (peer == null) {
            onCallEnded();
            return;
        }

        // The partner is called only once its peer id appears in the peer list. PeerListCallback
        // retries the lookup with count + 1.
        peer.listAllPeers(new PeerListCallback(this, count));
    }

    // 報告を送信して、完了ダイアログを表示する
    private void loadPeerInfo(String peerId) {
        showLoading();
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Loader id 37 sends the given peerId value with the call id. PeerInfoLoaderCallbacks
        // shows the report-complete dialog, or a network error whose retry calls this again.
        loaderManager.restartLoader(37, null, new PeerInfoLoaderCallbacks(this, peerId));
    }

    // ネットワークエラーのダイアログ表示
    private void showNetworkErrorDialog(DialogInterface.OnClickListener listener) {
        // The only button is retry and the dialog cannot be cancelled, so the listener passed in
        // decides what happens next.
        if (isDestroyed()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_common_message_network_err)
                .setPositiveButton(R.string.button_common_retry, listener)
                .setCancelable(false).create();
        dialog.show();

        dialogs.add(dialog);
    }

    // 星カウント付きの結果ダイアログを表示
    private void showCallResultDialog(final int consumed) {
        if (isDestroyed()) return;

        // The elapsed time comes from elapsedSeconds, not from consumed. When consumed is non-zero
        // its negation is appended, so a total of -320 is shown as 320.
        String message = getString(R.string.dialog_call_phone_result_message, formatElapsed(elapsedSeconds));
        if (consumed != 0) {
            message += getString(R.string.dialog_call_phone_result_message_append_men, -consumed);
        }
        // OK leads to onPaymentDialogPositive; the negative button opens the report input dialog
        // through onResultNegative.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_result_title)
                .setMessage(message)
                .setPositiveButton(R.string.button_common_ok, (d, w) -> onPaymentDialogPositive(d, w))
                .setNegativeButton(R.string.dialog_call_phone_result_negative_button, (d, w) -> onResultNegative(d, w))
                .setCancelable(false).create();
        dialog.show();

        dialogs.add(dialog);
    }

    // 星不足ダイアログ表示
    private void showStarShortageDialog() {
        if (isDestroyed()) return;
        // Unlike most dialogs here, this one is not added to dialogs. Both buttons end in
        // finishCallActivity, the positive one after opening the store, and 160 is passed only as
        // a message format argument.
        Dialog dialog = new ImageDialog(CallPhoneActivity.this,
                CustomApplication.appContext.getString(R.string.dialog_call_phone_shortage_star_title),
                ContextCompat.getDrawable(CustomApplication.appContext, R.drawable.advitise_call_for_no_purchase_image),
                CustomApplication.appContext.getString(R.string.dialog_call_phone_shortage_star_message, 160),
                CustomApplication.appContext.getString(R.string.dialog_call_phone_star_purchase_positive_button),
                CustomApplication.appContext.getString(R.string.dialog_call_phone_star_purchase_negative_button),
                new ImageDialog.Callback() {
                    @Override
                    public void onPositive() {
                        // ストアに飛ぶ
                        StoreActivity.openStore(CallPhoneActivity.this);
                        finishCallActivity();
                    }

                    @Override
                    public void onNegative() {
                        finishCallActivity();
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    // 未購入時の星購入ダイアログ表示
    private void showPurchaseDialog() {
        if (isDestroyed()) return;
        // おすすめパックのダイアログを表示した場合はここで終了
        FirstPurchaseRecommendService service = new FirstPurchaseRecommendService(this);
        // When the recommend service shows its own dialog, this one is skipped, and the service
        // receives getPurchaseResult as its callback.
        boolean shown = service.showRecommendDialog(FirstPurchaseRecommendService.RecommendType.CALL, () -> this.getPurchaseResult());
        if (shown) return;

        AlertDialog dialog = new AlertDialog.Builder(CallPhoneActivity.this)
                .setTitle(R.string.dialog_call_phone_star_purchase_title)
                .setMessage(R.string.dialog_call_phone_star_purchase_message)
                .setPositiveButton(R.string.dialog_call_phone_star_purchase_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ストアに飛ぶ
                        StoreActivity.openStore(CallPhoneActivity.this);
                        finishCallActivity();
                    }
                })
                .setNegativeButton(R.string.dialog_call_phone_star_purchase_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishCallActivity();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    // パーミッション拒否時ダイアログ表示
    private void showPermissionDeniedDialog() {
        // OK finishes the screen through onPermissionDenied. Each caller of this method has
        // already started the hang-up loader.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_permission_denied_title)
                .setMessage(R.string.dialog_permission_denied_message)
                .setPositiveButton(R.string.button_common_ok, (d, w) -> onPermissionDenied(d, w))
                .setCancelable(false)
                .create();
        dialog.show();

        dialogs.add(dialog);
    }

    private void onPermissionDenied(DialogInterface d, int w) {
        finishCallActivity();
    }

    private void onPaymentDialogPositive(DialogInterface d, int w) {
        // While a payment is incomplete the screen stays open. isPaymentPending makes
        // onLoadingChanged finish it later.
        if (PresentContentFragment.Companion.isPresenterDone(this)) {
            Toast.makeText(this, R.string.coin_payment_not_complete, Toast.LENGTH_LONG).show();
            isPaymentPending = true;
            return;
        }
        finishCallActivity();
    }

    private void onResultNegative(DialogInterface d, int w) {
        showAddStarDialog();
    }

    /**
     * Returns Unit because the recommend service takes a callback with a Unit result. The
     * isCallFinished check keeps it from finishing twice.
     */
    private Unit getPurchaseResult() {
        if (!isCallFinished) {
            finishCallActivity();
        }
        return Unit.INSTANCE;
    }

    /**
     * 不具合報告の入力ダイアログ
     */
    private void showAddStarDialog() {
        if (isDestroyed()) return;
        // onSubmit passes the given value to loadPeerInfo. onCancel uses the same payment check as
        // the result dialog's OK button.
        final BugReportDialogBuilder builder = new BugReportDialogBuilder(this, new BugReportDialogBuilder.BugReportListener() {

            // 送信ボタンをクリックしたときの処理
            @Override
            public void onSubmit(String sessionId) {
                loadPeerInfo(sessionId);
            }

            @Override
            public void onCancel() {
                if (PresentContentFragment.Companion.isPresenterDone(CallPhoneActivity.this)) {
                    Toast.makeText(CallPhoneActivity.this, R.string.coin_payment_not_complete, Toast.LENGTH_LONG).show();
                    isPaymentPending = true;
                    return;
                }
                finishCallActivity();
            }
        });
        final EditText editTextBugTitle = builder.getEditText();
        final AlertDialog dialog = builder.create();

        dialog.show();
        dialogs.add(dialog);

        // getButton returns a button only after show(), so the submit button is disabled here; the
        // watcher then enables it whenever the field is non-empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        editTextBugTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(!TextUtils.isEmpty(s));
            }
        });
    }

    // 不具合報告の完了ダイアログ
    private void showBugReportCompleteDialog() {
        if (isDestroyed()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_result_bug_report_title)
                .setMessage(R.string.dialog_call_phone_result_bug_report_message)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same check as onPaymentDialogPositive.
                        if (PresentContentFragment.Companion.isPresenterDone(CallPhoneActivity.this)) {
                            Toast.makeText(CallPhoneActivity.this, R.string.coin_payment_not_complete, Toast.LENGTH_LONG).show();
                            isPaymentPending = true;
                            return;
                        }
                        finishCallActivity();
                    }
                }).setCancelable(false).create();
        dialog.show();

        dialogs.add(dialog);
    }

    private void releaseSoundPool() {
        synchronized (soundLock) {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        }
    }

    private void playHangUpSound() {
        synchronized (soundLock) {
            if (soundPool != null) {
                // Plays at full left and right volume with priority 0, no loop and normal rate;
                // soundLock keeps it from racing with release and load.
                soundPool.play(hangUpSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
    }

    /**
     * Splits seconds into hours, minutes within the hour and seconds. For 3725: ss is 5, (3725 -
     * 5) / 60 is 62 and 62 % 60 gives ii 2, hh is 1, and the hour format is used. For 125: ii is
     * 2, ss is 5, and the short format is used.
     */
    private String formatElapsed(int seconds) {
        int ss = seconds % 60;
        int max = 60;
        int ii = (seconds - ss)/max%max;
        int hh = seconds/3600;

        if (hh > 0) {
            return getString(R.string.activity_call_phone_elapsed_time_plus_hour, hh, ii, ss);
        } else {
            return getString(R.string.activity_call_phone_elapsed_time, ii, ss);
        }
    }

    // 終話処理のローダーを実行する。失敗時は retry が true なら一度だけやり直す
    private void endCallWithLoader(boolean retry) {
        // Without an id there is nothing to close. Loader id 38 is used, and restartLoader
        // replaces a hang-up still running. A failed first attempt starts one more with retry
        // false, so each call of this method sends at most two requests.
        if (callId <= 0) return;
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.restartLoader(38, null, new LoaderManager.LoaderCallbacks<HangUpLoader.HangUpResult>() {
            @NonNull
            @Override
            public Loader<HangUpLoader.HangUpResult> onCreateLoader(int id, @Nullable Bundle args) {
                return new HangUpLoader(CallPhoneActivity.this, callId);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<HangUpLoader.HangUpResult> loader, HangUpLoader.HangUpResult result) {
                LoaderManager.getInstance(CallPhoneActivity.this).destroyLoader(loader.getId());
                if (!result.success && retry) {
                    endCallWithLoader(false);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<HangUpLoader.HangUpResult> loader) {
            }
        });
    }

    // 通話履歴を送信し、成功時は星の数を更新する
    private void saveCallHistory(int seconds, boolean canRetry, final SendCallLogTask.Callback callback) {
        // At whole minutes, such as 60 or 120, the seconds and call id are written to preferences
        // before sending. The success branch removes them only if they still match, so an older
        // result does not clear a later minute's record, and a failed send leaves them stored.
        if (seconds % 60 == 0) {
            SharedPreferences preferences = getSharedPreferences("postme_pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("temp_call_phone_history_seconds", seconds);
            editor.putLong("temp_call_phone_history_id", callId);
            editor.apply();
        }

        // Shown for every send, periodic ones included, and dismissed when the result arrives.
        showLoading();

        SendCallLogTask helper = new SendCallLogTask(this, callId, seconds, canRetry, new SendCallLogTask.Callback() {
            @Override
            public void onResult(SendCallLogTask.Result result) {
                dismissLoading();
                if (result.success) {
                    SharedPreferences preferences = getSharedPreferences("postme_pref", MODE_PRIVATE);
                    if (seconds % 60 == 0) {
                        if (preferences.getInt("temp_call_phone_history_seconds", -1) == seconds && preferences.getLong("temp_call_phone_history_id", -1) == callId) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("temp_call_phone_history_seconds");
                            editor.remove("temp_call_phone_history_id");
                            editor.apply();
                        }
                    }

                    // changePointNum is summed for the result dialog. pointNum replaces both the
                    // shown count and the cached user's count, which the timer compares with 160.
                    accumulatedStars += result.changePointNum;

                    showStarCountText(result.pointNum);

                    final UserProfile user = UserSession.getCurrentUser();
                    user.pointNum = result.pointNum;
                    UserSession.saveUser(user);
                }

                // The callback passed in runs after this bookkeeping, on failure as well.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        // Runs on the shared thread pool instead of the default serial executor, so sends do not
        // wait behind other AsyncTasks.
        helper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Switches from the waiting layout to the in-call layout once the stream arrives, and creates
     * presentController for the partner.
     */
    private void updateUi() {
        if (callInfoArea != null) {
            callInfoArea.setVisibility(View.GONE);
        }
        if (buttonContainer != null) {
            buttonContainer.setVisibility(View.VISIBLE);
        }
        if (micButtonArea != null) {
            micButtonArea.setVisibility(View.VISIBLE);
        }
        if (speakerButtonArea != null) {
            speakerButtonArea.setVisibility(View.VISIBLE);
        }
        if (receiveCallButtonArea != null) {
            receiveCallButtonArea.setVisibility(View.GONE);
        }
        if (elapsedTimeText != null) {
            elapsedTimeText.setVisibility(View.VISIBLE);
        }
        if (statusText != null) {
            statusText.setText(CustomApplication.appContext.getString(R.string.activity_call_phone_status_in_voice_call, partnerName));
        }
        // The PiP button and the add-star icon appear only where PipCallSettings reports PiP as
        // available.
        if (pipButton != null && PipCallSettings.isPipAvailable()) {
            pipButton.setVisibility(View.VISIBLE);
        }
        if (starNumAddIcon != null && PipCallSettings.isPipAvailable()) {
            starNumAddIcon.setVisibility(View.VISIBLE);
        }
        // Same visibility rule as in applyPipLayout outside PiP.
        if (sendPresentButtonArea != null) {
            sendPresentButtonArea.setVisibility(
                    PresentSender.INSTANCE.isSendRestricted(userId, subjectType) ? View.VISIBLE : View.GONE
            );
        }
        if (sendPresentButton != null) {
            // The button is checked when isSendRestrictedBy returns false.
            sendPresentButton.setChecked(!PresentSender.INSTANCE.isSendRestrictedBy(userId, subjectType));
        }

        presentController = PresentListAdapter.FACTORY.create(
                this,
                presentListRecyclerView,
                userId,
                subjectType,
                avatarBitmap,
                partnerIconUrl,
                partnerName,
                new PresentListAdapter.OverlayState() {
                    @Override
                    public boolean isLocked() {
                        // The present list is locked while in PiP and is never pinned.
                        return isInPipMode;
                    }
                    @Override
                    public boolean isPinned() {
                        return false;
                    }
                }
        );

        // The speaker button, disabled in bindViews, becomes usable only now.
        speakerButton.setEnabled(true);
        updateElapsedText(elapsedSeconds);

        // For male users the star count is refreshed from the cached user.
        if (UserSession.getCurrentUser().genderType.intValue() == Gender.MALE.getValue()) {
            showStarCountText(UserSession.getCurrentUser().pointNum);
        }
    }

    /**
     * Caches every view and fills the waiting layout from the intent extras, depending on
     * isReceiver.
     */
    private void bindViews() {
        rootView = (ViewGroup) findViewById(R.id.activity_call_phone_root_view);
        userIcon = (ImageView) findViewById(R.id.activity_call_phone_user_icon);
        userIconInPip = (ImageView) findViewById(R.id.activity_call_phone_user_icon_for_in_pip);
        starNumContainer = findViewById(R.id.activity_call_phone_star_num_container);
        starNumText = (TextView) findViewById(R.id.activity_call_phone_star_num);
        starNumAddIcon = (ImageView) findViewById(R.id.activity_call_phone_star_num_add_icon);
        elapsedTimeText = (TextView) findViewById(R.id.activity_call_phone_elapsed_time);
        statusText = (TextView) findViewById(R.id.activity_call_phone_status_text);
        statusContainer = findViewById(R.id.activity_call_phone_status_container);
        callInfoArea = findViewById(R.id.activity_call_phone_call_info_area);
        hangUpButtonArea = findViewById(R.id.activity_call_phone_hang_up_button_area);
        pipButton = findViewById(R.id.activity_call_phone_pip_button);
        pipCallImage = findViewById(R.id.activity_call_phone_pip_call_image);
        micButton = findViewById(R.id.activity_call_phone_mic_button);
        micButtonText = (TextView) findViewById(R.id.activity_call_phone_mic_button_text);
        micButtonArea = findViewById(R.id.activity_call_phone_mic_button_area);
        receiveCallButtonArea = findViewById(R.id.activity_call_phone_receive_call_button_area);
        speakerButtonArea = findViewById(R.id.activity_call_phone_speaker_button_area);
        speakerButton = findViewById(R.id.activity_call_phone_speaker_button);
        speakerButtonText = (TextView) findViewById(R.id.activity_call_phone_speaker_button_text);
        buttonContainer = findViewById(R.id.activity_call_phone_button_container);
        sendPresentButtonArea = findViewById(R.id.activity_call_phone_send_present_button_area);
        sendPresentButton = (CheckableLinearLayout) findViewById(R.id.activity_call_phone_send_present_button);
        presentListRecyclerView = (RecyclerView) findViewById(R.id.activity_call_phone_present_list_recycler_view);
        bottomFragmentContainer = findViewById(R.id.bottomFragmentContainer);

        TextView callInfo = (TextView) findViewById(R.id.activity_call_phone_call_info);

        speakerButton.setEnabled(false);

        UserProfile user = null;
        // On the receiving side the texts come from caller_info, and the mic and speaker areas
        // stay hidden until updateUi. The calling side hides the receive button instead.
        if (isReceiver) {
            Chat chat = (Chat)getIntent().getSerializableExtra("caller_info");
            partnerName = chat.userName;
            statusText.setText(CustomApplication.appContext.getString(R.string.activity_call_phone_status_send_voice_call, chat.userName));

            // The detail text depends on the current user's gender; 160 and 320 are passed only as
            // format arguments.
            callInfo.setText(
                    UserSession.getCurrentUser().getGender() == Gender.MALE
                            ? getString(R.string.activity_call_phone_receive_detail_text_for_men, 160, 320)
                            : getString(R.string.activity_call_phone_receive_detail_text_for_female, 160)
            );

            micButtonArea.setVisibility(View.GONE);
            speakerButtonArea.setVisibility(View.GONE);
        } else {
            user = (UserProfile) getIntent().getSerializableExtra("user_info");
            partnerName = user.username;
            statusText.setText(CustomApplication.appContext.getString(R.string.activity_call_phone_status_receive_voice_call, user.username));

            callInfo.setText(
                    UserSession.getCurrentUser().getGender() == Gender.MALE
                            ? getString(R.string.activity_call_phone_call_detail_text_for_men, 160, 320)
                            : getString(R.string.activity_call_phone_call_detail_text_for_female, 160)
            );

            receiveCallButtonArea.setVisibility(View.GONE);
        }

        // The caller loads the partner image from user_info. The receiver prefers imageUrl400 for
        // the large icon, uses imageUrl120 in PiP, and shows no image when imageUrl120 is null.
        if (user != null && user.hasImage120Url()) {
            ProfileImageLoader loader = new ProfileImageLoader(userIcon, user);
            loader.setImageSize(ImageSize.LARGE);
            loader.load();

            final ProfileImageLoader loaderInPip = new ProfileImageLoader(userIconInPip, user);
            loaderInPip.load();

            partnerIconUrl = user.image120Url;
        } else if (isReceiver) {
            final Chat caller = (Chat)getIntent().getSerializableExtra("caller_info");
            // These early returns only skip the image loading, which is the last step of
            // bindViews.
            if (caller == null) return;
            if (caller.imageUrl120 == null) return;

            final ProfileImageLoader loader = new ProfileImageLoader(userIcon, caller.imageUrl400 != null ? caller.imageUrl400 : caller.imageUrl120);
            loader.load();

            final ProfileImageLoader loaderInPip = new ProfileImageLoader(userIconInPip, caller.imageUrl120);
            loaderInPip.load();

            partnerIconUrl = caller.imageUrl120;
        }
    }

    public void setMicEnabled(boolean enabled) {
        // マイクのオンオフ
        if (localStream != null && localStream.getAudioTracks() > 0) {
            // Only the first audio track is switched. Before the stream exists this does nothing,
            // and initPeer applies the button state once the stream does exist.
            localStream.setEnableAudioTrack(0, enabled);
        }
    }

    private void prepareRingtone(int streamType) {
        // The player is created once, so a later call with another stream type keeps the first
        // player. The tone loops until paused or stopped, and a failed setup leaves ringPlayer
        // null, in which case play, pause and stop do nothing.
        synchronized (ringLock) {
            if (ringPlayer == null){
                AssetFileDescriptor r = getResources().openRawResourceFd(R.raw.call_phone_ring_out);
                ringPlayer = new MediaPlayer();
                ringPlayer.setAudioStreamType(streamType);
                try {
                    ringPlayer.setDataSource(r.getFileDescriptor(),r.getStartOffset(),r.getLength());
                    ringPlayer.setLooping(true);
                    ringPlayer.prepare();
                } catch (Exception e) {
                    ringPlayer = null;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Back first closes an open present category group, then pops a present content fragment.
        // Only when neither is open does it act like the hang-up button, and not while that button
        // is disabled.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof PresentCategoryFragment) {
                PresentCategoryFragment presentCategoryFragment = (PresentCategoryFragment)fragment;
                if (presentCategoryFragment.closeWithGroup(rootView)) {
                    return;
                }
            }
            if (fragment instanceof PresentContentFragment) {
                getSupportFragmentManager().popBackStack();
                return;
            }
        }

        View button = findViewById(R.id.activity_call_phone_hang_up_button);
        if (!button.isEnabled()) return;
        onClickHangUpButton(button);
    }

    public void onClickMicButton(View view) {
        synchronized (clickLock) {
            // Selected means muted: the audio track is enabled with the opposite of the selection,
            // and the label follows it.
            view.setSelected(!view.isSelected());
            if (micButtonText != null) {
                micButtonText.setText(view.isSelected() ? R.string.activity_call_icon_mic_selected : R.string.activity_call_icon_mic_unselected);
            }
            setMicEnabled(!view.isSelected());
        }
    }

    // PIPボタン押下時の処理
    public void onClickPicturePicture(View view) {
        // Refused when PiP is unavailable, the call is not connected, or any registered dialog is
        // showing.
        if (!PipCallSettings.isPipAvailable()) return;
        // 未接続の場合PIPしない
        if (!isConnected) return;
        for (Dialog dialog : dialogs) {
            if (dialog != null && dialog.isShowing()) {
                return;
            }
        }
        // The proximity lock is released before entering PiP.
        releaseWakeLock();
        final PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        builder.setAspectRatio(new Rational(1, 1));
        // isInPipMode takes the result at once, before onPictureInPictureModeChanged arrives.
        isInPipMode = enterPictureInPictureMode(builder.build());
    }

    public void onClickSpeakerButton(View button) {
        synchronized (clickLock) {
            // When switching to the speaker the proximity lock is released, since the proximity
            // listener ignores readings while the button is selected.
            if (!button.isSelected()) {
                releaseWakeLock(); //画面スリープ用のWakeLockを解除する
            }
            button.setSelected(!button.isSelected());
            if (speakerButtonText != null) {
                speakerButtonText.setText(button.isSelected() ? R.string.activity_call_icon_speaker_selected : R.string.activity_call_icon_speaker_unselected);
            }
            // setAudioRoute receives the new selection, true meaning speaker.
            setAudioRoute(button.isSelected());
            MediaPlayer t = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                t.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
            } else {
                t.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
    }

    public void onClickReceiveCallButton(View button) {
        synchronized (clickLock) {
            // The button is disabled to stop repeated taps and enabled again 200 ms after the
            // partner lookup starts. On the ending paths it stays disabled.
            button.setEnabled(false);

            // Only male users are checked. Without the is_purchased preference the purchase dialog
            // is shown; with pointNum of 160 or more the call goes on; otherwise the shortage
            // dialog is shown.
            if (UserSession.getCurrentUser().getGender() == Gender.MALE) {
                // 購入経験と星の残数の確認
                final SharedPreferences preferences = getSharedPreferences("postme_pref", MODE_PRIVATE);
                boolean shouldEnd;
                if (!preferences.getBoolean("is_purchased", false)) {
                    showPurchaseDialog();
                    shouldEnd = true;
                } else if (UserSession.getCurrentUser().pointNum >= 160) {
                    shouldEnd = false;
                } else {
                    showStarShortageDialog();
                    shouldEnd = true;
                }

                // On refusal the call is torn down and closed through the hang-up loader; the
                // dialog buttons then finish the screen.
                if (shouldEnd) {
                    // 通話を終了する
                    terminateCall();

                    endCallWithLoader(true);

                    return;
                }
            }

            showLoading();
            // Starts the partner lookup with retry count 0.
            callPeer(0);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(true);
                }
            }, 200);
        }
    }

    public void onClickSendPresentButton(View view) {
        PresentSender sender = PresentSender.INSTANCE;
        // When isSendRestricted is false, the button area is hidden and nothing opens. Otherwise
        // the present fragment is placed in the bottom container.
        if (!sender.isSendRestricted(userId, subjectType)) {
            if (sendPresentButtonArea != null) {
                sendPresentButtonArea.setVisibility(View.GONE);
            }
            return;
        }
        sender.replacePresentFragment(this, R.id.bottomFragmentContainer, userId, subjectType, true, rootView);
    }

    @Override
    public void onPresentSelected(PresentData presentData, View view) {
        // onSent adds the sent message to the present list. onSendError shows the error on the
        // first PresentCategoryFragment found and returns false when there is none.
        PresentSender.INSTANCE.sendPresentRequest(
                this,
                view,
                userId,
                subjectType,
                presentData,
                true,
                new PresentSender.SendCallback() {

                    @Override
                    public void onSent(MailMessage mailMessage) {
                        if (presentController != null) {
                            ArrayList<MailMessage> messages = new ArrayList<>(
                                    Collections.singletonList(mailMessage)
                            );
                            presentController.addMessages(messages);
                        }
                    }

                    @Override
                    public boolean onSendError(String peerId, String s, boolean z) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        List<Fragment> fragments = fragmentManager.getFragments();
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof PresentCategoryFragment) {
                                PresentCategoryFragment fragment2 = (PresentCategoryFragment) fragment;
                                fragment2.showErrorDialog(
                                        peerId,
                                        s,
                                        z,
                                        clickedView -> retrySendPresent(presentData, view, clickedView),
                                        null
                                );
                                return true;
                            }
                        }
                        return false;
                    }

                    // A retry sends the same present again through onPresentSelected, which may go
                    // through this error path again.
                    private void retrySendPresent(PresentData data, View anchor, View clickedView) {
                        CallPhoneActivity.this.onPresentSelected(data, anchor);
                    }
                });
    }

    @Override
    public void onLoadingChanged(boolean z) {
        // Any loading change after isPaymentPending was set finishes the screen, whatever the
        // value of z.
        if (CallPhoneActivity.this.isPaymentPending) {
            finishCallActivity();
        }
    }

    @Override
    public ViewGroup getContainer() {
        return this.rootView;
    }

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    private void acquireWakeLock() {
        // Only one lock exists at a time. It is held without a timeout until releaseWakeLock,
        // which runs on pause, speaker on, Bluetooth connect, entering PiP and call end.
        if (screenWakeLock == null) {
            screenWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "App::ScreenOffWakeLockTag"); //画面をスリープさせる WakeLockの設定
            screenWakeLock.acquire(); //画面スリープ WakeLockを有効化
        }
    }

    private void releaseWakeLock() {
        // With no lock held, calling release on null throws and the catch swallows it, so callers
        // need no null check.
        try {
            screenWakeLock.release(); //画面スリープ解除 WakeLockを解除
            screenWakeLock = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearPipCallback() {
        CallPermitManager permit = CallPermitManager.getInstance();
        if (permit != null) {
            permit.setPermitCallback(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1002:
                // On return with request 1002 the permissions are checked again. If granted, the
                // receiving call starts; otherwise the call is closed through the hang-up loader
                // and the denial dialog is shown.
                if (CameraPermissionHelper.hasPermissions(this, 1002)) {
                    final Chat caller = (Chat)getIntent().getSerializableExtra("caller_info");
                    startCall(caller);
                } else {
                    endCallWithLoader(true);
                    showPermissionDeniedDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the helper, which calls onGranted or onDenied.
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void setAudioRoute(boolean on) {
        // Volumes move only when the speaker state actually changes. Example with a maximum of 7:
        // from earpiece at 5, speaker on finds no saved level, so it sets 7 and saves 5; speaker
        // off at 6 saves 6 and restores 5; speaker on again restores 6.
        synchronized (audioLock) {
            try {
                // スピーカーをオンにする場合と、スピーカーをオフにする場合で処理を分ける
                int currentVolume = audioManager().getStreamVolume(AudioManager.STREAM_VOICE_CALL);

                if (audioManager().isSpeakerphoneOn() && !on) {
                    // スピーカーがオンの状態から、スピーカーをオフにした場合の処理
                    Logger.logWarning("set audio from ON to OFF.");

                    savedVolumeLevel = currentVolume;

                    // Falls back on originalVolume and then on half the maximum, rounded down, so
                    // a maximum of 7 gives 3.
                    int volume = (savedSpeakerVolume > 0)
                            ? savedSpeakerVolume
                            : (originalVolume > 0) ? originalVolume : (audioManager().getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)/2);

                    audioManager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
                    audioManager().setSpeakerphoneOn(false);

                    // BLUETOOTHの設定
                    if (!isBluetoothScoConnected()) {
                        audioManager().setBluetoothScoOn(false);
                        audioManager().stopBluetoothSco();
                    } else {
                        Logger.logWarning("bluetoothSco is ON.");
                        audioManager().startBluetoothSco();
                        audioManager().setBluetoothScoOn(true);
                    }
                } else if (!audioManager().isSpeakerphoneOn() && on) {
                    // スピーカーがオフの状態から、スピーカーをオンにした場合の処理
                    Logger.logWarning("set audio from OFF to ON.");

                    int volume = (savedVolumeLevel > 0) ? savedVolumeLevel : audioManager().getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    audioManager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);

                    savedSpeakerVolume = currentVolume;

                    // BLUETOOTHの設定
                    audioManager().setBluetoothScoOn(false);
                    audioManager().stopBluetoothSco();

                    audioManager().setSpeakerphoneOn(true);
                } else {
                    // Off to off only refreshes the Bluetooth SCO routing; on to on changes
                    // nothing.
                    if (!on) {
                        // スピーカーがオフの状態から、スピーカーをオフにした場合の処理
                        Logger.logWarning("set audio from OFF to OFF.");
                        if (!isBluetoothScoConnected()) {
                            audioManager().setBluetoothScoOn(false);
                            audioManager().stopBluetoothSco();
                        } else {
                            Logger.logWarning("bluetoothSco is ON.");
                            audioManager().startBluetoothSco();
                            audioManager().setBluetoothScoOn(true);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are logged and not rethrown, so callers never see an exception from
                // here.
                Logger.logException(e);
            }
        }
    }

    private void loadSoundPool(int streamType) {
        synchronized (soundLock) {
            // The status is reset first, so the new sample is not played before its load
            // completes.
            soundLoadStatus = -1;
            AudioAttributes.Builder builder = new AudioAttributes.Builder().setLegacyStreamType(streamType);
            AudioAttributes attributes = builder.build();
            // Plays one stream at a time on the given legacy stream type.
            soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(1).build();
            try {
                hangUpSoundId = soundPool.load(this, R.raw.hang_up_phone, 1);
                soundPool.setOnLoadCompleteListener((p, s, c) -> onSoundLoaded(p, s, c));
            }
            catch (Exception e) {
                // On failure soundPool is null, and playHangUpSound does nothing.
                soundPool = null;
            }
        }
    }

    private void onSoundLoaded(SoundPool soundPool, int sampleId, int status) {
        soundLoadStatus = status;
    }

    /**
     * Releases the player, so the ring cannot start again afterwards; pauseRingTone instead keeps
     * the player for playRingTone.
     */
    private void stopRingTone() {
        synchronized (ringLock) {
            if (ringPlayer != null) {
                ringPlayer.pause();
                ringPlayer.stop();
                ringPlayer.release();
                ringPlayer = null;
            }
        }
    }

    private void pauseRingTone() {
        synchronized (ringLock) {
            if (ringPlayer != null) {
                ringPlayer.pause();
            }
        }
    }

    /**
     * Starts or resumes the looping ring. It does nothing when preparation failed or the player
     * was released.
     */
    private void playRingTone() {
        synchronized (ringLock) {
            if (ringPlayer != null) {
                ringPlayer.start();
            }
        }
    }

    private void startCallTimer() {
        // Scheduled only once per instance: the first run comes after 1 s and then one every
        // second, on the Timer's own thread. UI updates are posted with runOnUiThread.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    int advance = 1;
                    int interval = 60;
                    elapsedSeconds++;

                    if (isCallEnded) {
                        cancelTimer();
                        return;
                    }

                    updateElapsedText(elapsedSeconds);

                    boolean shouldLogout = false;
                    // A male user with fewer than 160 points is cut off at 59, 119, 179 seconds
                    // and so on, one second before each full minute, since elapsedSeconds % 60
                    // must equal 60 - 1.
                    if (UserSession.getCurrentUser().getGender() == Gender.MALE
                            && UserSession.getCurrentUser().pointNum < 160
                            && elapsedSeconds%60 == interval - advance
                    ) {
                        shouldLogout = true;
                    }

                    // The lookup answers asynchronously. Its result lands in isPeerMissing, which
                    // a later tick reads, not the check below.
                    peer.listAllPeers(new OnCallback() {
                        @Override
                        public void onCallback(Object arg0) {
                            // Ignored once the peer has been released.
                            if (peer == null) return;
                            if (arg0 instanceof JSONArray) {
                                JSONArray arg = (JSONArray) arg0;
                                for (int i = 0; arg.length() > i; i++) {
                                    try {
                                        String engagedPeerId = arg.getString(i);
                                        if (engagedPeerId.equals(getPeerId(userId))) {
                                            isPeerMissing = false;
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Missing is set only when a JSONArray was delivered and it did
                                // not contain the partner's id.
                                isPeerMissing = true;
                            }
                        }
                    });

                    boolean terminated = false;
                    if (shouldLogout || isPeerMissing) {
                        terminateCall();
                        terminated = true;
                    }

                    // Second 1 and seconds 60, 120 and so on send periodic charges through
                    // chargeWithRetry. A tick that terminated the call, for example at 59, sends a
                    // final charge through chargeAndRetry instead.
                    if (elapsedSeconds == 1 || elapsedSeconds%interval == 0 || terminated) {

                        final int finalElapsed = elapsedSeconds;
                        if (terminated) {
                            chargeAndRetry(finalElapsed);
                        } else {
                            chargeWithRetry(finalElapsed, 0);
                        }
                    }
                }
            };
            timer.schedule(timerTask, 1000, 1000);
        }
    }

    private void updateElapsedText(int elapsed) {
        // Called from the timer thread, so the text change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (elapsedTimeText != null) {
                    elapsedTimeText.setText(formatElapsed(elapsed));
                }
            }
        });
    }

    private void showStarCountText(int count) {
        // Only male users see the star count, and the container becomes visible when it is first
        // filled.
        if (starNumContainer != null && starNumText != null && UserSession.getCurrentUser().getGender() == Gender.MALE) {
            starNumContainer.setVisibility(View.VISIBLE);
            starNumText.setText(getString(R.string.activity_call_phone_star_num, count));
        }
    }

    private boolean isBluetoothScoConnected() {
        // Below API 24 Bluetooth is never reported, and the cache is cleared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            isBluetoothScoOn = false;
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.logWarning("isBluetoothScoOn" + audioManager().isBluetoothScoOn() + "in the device before SDK 23.");
            Logger.logWarning("isBluetoothA2dpOn" + audioManager().isBluetoothA2dpOn() + "in the device before SDK 23.");
            isBluetoothScoOn = (audioManager().isBluetoothScoOn() || audioManager().isBluetoothA2dpOn());
            return isBluetoothScoOn;
        }

        // 全ての接続デバイスを取得し、その中にbluetoothが存在するかどうか
        for (AudioDeviceInfo info : audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // From API 24 on, an A2DP or SCO output in the device list counts as connected. Each
            // result is also stored in isBluetoothScoOn.
            if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                isBluetoothScoOn = true;
                return isBluetoothScoOn;
            }
            if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                isBluetoothScoOn = true;
                return isBluetoothScoOn;
            }
        }

        Logger.logWarning("isBluetoothScoOn : false in the device.");
        isBluetoothScoOn = false;
        return isBluetoothScoOn;
    }

    public void onClickAddPointButton(View view) {
        // Tries to enter PiP first; the purchase screen opens only when PiP was actually entered.
        onClickPicturePicture(null);

        if (isInPipMode) {
            Intent intent = WebViewActivity.createPurchaseIntent(this, true);
            if (intent == null) {
                // With no purchase intent, the store opens only when no purchase url is set and
                // the store is not already open.
                if (!StringUtils.isEmpty(CustomApplication.serverSettings.webViewUrl) || StoreActivity.isOpened()) {
                    return;
                }
                intent = new Intent(this, StoreActivity.class);
            }
            // The purchase screen is started in the app task through PipCallSettings.
            PipCallSettings.startActivityInAppTask(this, intent);
            EventTracker.trackEvent("p9ngbh");
        }
    }

    public void onClickHangUpButton(View button) {
        synchronized (clickLock) {
            // Disabled for 200 ms against double taps.
            button.setEnabled(false);
            // A connected call asks for confirmation. A call not yet connected is closed through
            // the hang-up loader when it has an id, then finished without a dialog.
            if (isConnected) {
                showEndConfirmDialog();
            } else {
                if (callId > 0) { // 終了
                    endCallWithLoader(true);
                }

                finishCallActivity();
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(true);
                }
            }, 200);
        }
    }

    private void showEndConfirmDialog() {
        if (isDestroyed()) return;
        // OK ends the call through onCallEnded, with charging; cancel only closes the dialog and
        // the call continues.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_phone_end_confirm_title)
                .setPositiveButton(R.string.button_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCallEnded();
                    }
                })
                .setNegativeButton(R.string.button_common_cancel, null)
                .setCancelable(false).create();
        dialog.show();

        dialogs.add(dialog);
    }

    private void cancelTimer() {
        try {
            // Cancels the whole Timer, not only the task, so startCallTimer cannot schedule again
            // on this instance. Errors from cancel are printed and ignored.
            timer.cancel();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private boolean requestAudioFocus() {
        // Asks for permanent focus on the voice-call stream. Only AUDIOFOCUS_REQUEST_GRANTED
        // counts as success, and otherwise onCreate ends the call.
        return audioManager().requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN
        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void releaseAudioFocus() {
        // Gives the focus back and returns the volume keys to the default stream.
        audioManager().abandonAudioFocus(audioFocusListener);
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    // 同じパッケージのコールバッククラスから使うアクセサ

    static Peer getPeer(CallPhoneActivity activity) {
        return activity.peer;
    }

    static long getUserId(CallPhoneActivity activity) {
        return activity.userId;
    }

    static long getCallId(CallPhoneActivity activity) {
        return activity.callId;
    }

    static int getTimeoutSeconds(CallPhoneActivity activity) {
        return activity.timeoutSeconds;
    }

    static int getAccumulatedStars(CallPhoneActivity activity) {
        return activity.accumulatedStars;
    }

    static MediaStream getLocalStream(CallPhoneActivity activity) {
        return activity.localStream;
    }

    static MediaConnection getMediaConnection(CallPhoneActivity activity) {
        return activity.mediaConnection;
    }

    static void setMediaConnection(CallPhoneActivity activity, MediaConnection connection) {
        activity.mediaConnection = connection;
    }

    static void listenMediaConnection(CallPhoneActivity activity, MediaConnection connection) {
        activity.listenMediaConnection(connection);
    }

    static void retryCallPeer(CallPhoneActivity activity, int count) {
        // Called by RetryCallRunnable with the next retry count.
        activity.callPeer(count);
    }

    static void showCallResult(CallPhoneActivity activity, int consumed) {
        activity.showCallResultDialog(consumed);
    }

    static void showNetworkErrorDialogStatic(CallPhoneActivity activity, DialogInterface.OnClickListener listener) {
        activity.showNetworkErrorDialog(listener);
    }

    static void chargeStar(CallPhoneActivity activity, int seconds) {
        // Used by ChargeRetryListener: a retry starts a full final charge again with the same
        // seconds.
        activity.chargeAndRetry(seconds);
    }

    static void cancelLoading(CallPhoneActivity activity) {
        activity.dismissLoading();
    }

    static void showReportDialogStatic(CallPhoneActivity activity) {
        activity.showBugReportCompleteDialog();
    }

    static void loadPeerInfoStatic(CallPhoneActivity activity, String peerId) {
        activity.loadPeerInfo(peerId);
    }
}
