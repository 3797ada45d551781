/*
 * Runs a one-to-one chat screen in which the local MessageRepository is the only source of the
 * rows shown. Every path that adds a message stores it there first: a sent text, a stamp, a
 * present, a media message, or a poll notice. appendNewMessages() then reads every stored message
 * newer than the last row shown, adds them and marks them read. onCreate must run before the other
 * methods, because it reads the partner id and the optional search hit from the Intent, loads the
 * first page, and then binds the partner or loads it. Picking media runs as a chain of request
 * codes: a permission request (1001, 1007, 1006), then a camera or gallery result (1, 2, 4), then
 * the trimmer result (10101), and ends in MediaMessageController.
 */
package jp.garlero.ui.activity.mail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.List;

import app.api.ChatMessagesTask;
import app.base.BaseActivity;
import app.database.LatestSentStampStore;
import app.database.MessageRepository;
import app.dialog.AlertDialogFactory;
import app.dialog.ErrorDialogBuilder;
import app.dialog.MessageCategoryDialog;
import app.dialog.MessageDialog;
import app.loader.SendMessageLoader;
import app.loader.TemplateMessageLoader;
import app.loader.UserProfileLoader;
import app.fragment.PresentCategoryPageFragment;
import app.fragment.StampCategoryPageFragment;
import app.fragment.PresentCategoryFragment;
import app.model.MediaMessageController;
import app.model.PeriodicRefresher;
import app.model.PresentSender;
import app.model.StampListCache;
import app.model.UserSession;
import app.model2.MessageTemplate;
import app.model2.Sentence;
import app.model2.UserProfile;
import app.model.message.MediaItem;
import app.model.message.MediaThumbnail;
import app.present2.PresentData;
import app.util.MediaChooser;
import app.util.MediaIntentProvider;
import app.util.ProgressDialogs;
import app.util.ReviewPrompt;
import app.util2.DateUtils;

import jp.garlero.R;
import jp.garlero.service.CameraPermissionHelper;
import jp.garlero.ui.activity.CreateTemplateMessageActivity;
import jp.garlero.ui.activity.UserActivity;
import jp.garlero.ui.activity.VideoTrimmerActivity;
import jp.garlero.util.app.CustomApplication;
import jp.garlero.ui.customview.mediamessage.MediaMessageControllerView;
import jp.garlero.ui.customview.mediamessage.MediaRecordView;
import jp.garlero.util.common.BitmapUtil;
import jp.garlero.util.common.GlideUtil;

import mail.MailMessage;
import media.CallSource;
import media.MediaType;
import messaging.MessageType;
import screen.ScreenType;

/**
 * The conversation with one user: the messages kept in the local message store, newest at the
 * bottom, older ones loaded when scrolled to the top; a text typed in is sent through
 * chat/send_message/, then the new messages are fetched (chat/all_messages), stored and shown.
 * Messages that the poller brings in while the screen is open are added as they arrive. The
 * stamp and present lists open over the bottom of the screen; a sent stamp is fetched and shown the
 * same way as a sent text. The attach bar sends a photo (picked or taken), a trimmed movie or a
 * recorded sound, and shows the media kept in its three slots; a saved or served template sentence
 * can be put in the text field.
 */
public class MailDetailActivity extends BaseActivity implements PeriodicRefresher.PollListener,
        StampCategoryPageFragment.StampHost, StampListCache.SendResultListener, MediaMessageController.Listener,
        MediaMessageControllerView.Listener, PresentCategoryPageFragment.PresentActionListener,
        CameraPermissionHelper.CameraPermissionListener, MediaRecordView.RecordListener {

    /**
     * Rows per history read. A read that returns fewer than this many shows that no older messages
     * remain.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Each loader has its own id so that the partner, send and template loads never replace one
     * another.
     */
    private static final int LOADER_ID_PARTNER = 1;
    private static final int LOADER_ID_SEND_MESSAGE = 2;
    private static final int LOADER_ID_TEMPLATES = 3;

    /**
     * Read from the Intent; 0 when no id was passed.
     */
    private long partnerId;
    private UserProfile partner;
    private boolean fromUserDetail;
    /**
     * Null unless the screen was opened from a search hit; highlight() then returns the text
     * unchanged.
     */
    private String highlightWord;

    private MessageRepository repository;
    private MailMessageAdapter adapter;
    private ListView listView;
    private EditText inputEditText;
    private View sendButton;
    private TextView partnerNameView;
    private ViewGroup bottomContainer;
    private LatestSentStampStore latestSentStampStore;
    /**
     * Starts true so the first scroll to the top may try a read. It turns false once a read comes
     * back short, which stops the repeated reads from onScroll.
     */
    private boolean hasOlderMessages = true;
    private final MediaMessageController mediaController = new MediaMessageController();
    private MediaIntentProvider photoIntentHelper;
    private MediaChooser movieChooser;
    private CameraPermissionHelper permissionHelper;
    private MediaMessageControllerView controllerView;
    private MediaRecordView recordView;

    /**
     * @param fromUserDetail true when opened from the partner's profile: the partner's icon then
     *                       goes back to it instead of opening a new one.
     */
    public static Intent createIntent(Context context, UserProfile user, boolean fromUserDetail) {
        Intent intent = new Intent(context, MailDetailActivity.class);
        intent.putExtra("user", user);
        // user.id must not be null, because it is unboxed here.
        intent.putExtra("id", user.id.longValue());
        intent.putExtra("caller_user_detail", fromUserDetail);
        return intent;
    }

    /** The partner's profile is loaded by the screen. */
    public static Intent createIntentByUserId(Context context, long userId, boolean fromUserDetail) {
        // Without the "user" extra, onCreate finds no partner and fetches the profile with
        // UserProfileLoader.
        Intent intent = new Intent(context, MailDetailActivity.class);
        intent.putExtra("id", userId);
        intent.putExtra("caller_user_detail", fromUserDetail);
        return intent;
    }

    /**
     * Opens the conversation at a search hit: the messages after sinceMessageId are shown, with
     * the search word marked.
     */
    public static Intent createIntentWithHighlight(Context context, Long userId, boolean fromUserDetail,
                                                   long sinceMessageId, String word) {
        Intent intent = createIntentByUserId(context, userId, fromUserDetail);
        intent.putExtra("since_message_id", sinceMessageId);
        intent.putExtra("highlight_word", word);
        return intent;
    }

    public long getPartnerId() {
        return partnerId;
    }

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (redirected) return;

        setContentView(R.layout.activity_mail_detail);

        Intent intent = getIntent();
        // Null when the screen was opened by id only.
        partner = (UserProfile) intent.getSerializableExtra("user");
        partnerId = intent.getLongExtra("id", 0L);
        fromUserDetail = intent.getBooleanExtra("caller_user_detail", false);
        highlightWord = intent.getStringExtra("highlight_word");
        // -1 means no search hit, so the latest page is shown.
        long sinceMessageId = intent.getLongExtra("since_message_id", -1L);

        repository = new MessageRepository(this);
        latestSentStampStore = new LatestSentStampStore(this);

        partnerNameView = findViewById(R.id.mailDetailPartnerNameTv);
        inputEditText = findViewById(R.id.mailDetailInputEt);
        sendButton = findViewById(R.id.mailDetailSendBtn);
        listView = findViewById(R.id.mailDetailListView);
        bottomContainer = findViewById(R.id.mailDetailBottomContainer);

        adapter = new MailMessageAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires on every scroll frame. After older rows are inserted,
                // setSelection moves the first visible row away from 0, so the read does not
                // repeat until the user scrolls up again.
                if (firstVisibleItem == 0 && totalItemCount > 0 && hasOlderMessages) {
                    loadOlderMessages();
                }
            }
        });
        sendButton.setOnClickListener(this::onClickSendBtn);
        // Media messages: the preview and slots under the list, and a tapped media row opens its viewer.
        mediaController.initialize(findViewById(android.R.id.content));
        mediaController.setListener(this);
        photoIntentHelper = new MediaIntentProvider(this);
        movieChooser = new MediaChooser(this);
        permissionHelper = new CameraPermissionHelper(this);
        recordView = findViewById(R.id.view_media_record);
        recordView.setRecordListener(this);
        controllerView = findViewById(R.id.view_media_controller);
        controllerView.setListener(this);
        // The kept media: the slots show progress until media/get_remain_media_list answers (onRefresh).
        controllerView.setPermanentMedia(false, false, null, null, null);
        mediaController.loadPermanentData(this);
        listView.setOnItemClickListener((parent, row, position, id) -> {
            // Only rows that carry media respond to a tap; text and stamp rows do nothing.
            if (adapter.getItem(position).media != null) {
                mediaController.onMediaMessageClick(this, adapter.getItem(position), row);
            }
        });

        // With the partner in the Intent the name shows at once; otherwise the profile is loaded
        // and the rows rebind when it arrives.
        if (partner != null) {
            bindPartner();
        } else {
            loadPartner();
        }

        // A search hit opens the messages from the hit on; otherwise the latest page.
        List<MailMessage> messages = sinceMessageId >= 0L
                ? repository.getMessageHistory(partnerId, -1L, sinceMessageId, PAGE_SIZE)
                : repository.getMessageHistory(partnerId, -1L, -1L, PAGE_SIZE);
        // A search hit opens partway through the history, so older rows are assumed to exist.
        // Otherwise a full page hints at more: a first read of 30 keeps paging on, while a read of
        // 12 stops it.
        hasOlderMessages = sinceMessageId >= 0L || messages.size() >= PAGE_SIZE;
        adapter.addAll(messages);
        // Only the latest page jumps to the bottom; a search hit stays at the top so that the hit
        // is in view.
        if (sinceMessageId < 0L) {
            listView.setSelection(adapter.getCount() - 1);
        }
        // Opening the conversation marks everything stored for this partner as read.
        repository.markReadWithPartner(partnerId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (redirected) return;
        // Poll notices are taken only while the screen is in the foreground, and anything stored
        // while it was paused is appended here.
        PeriodicRefresher.addListener(this);
        appendNewMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PeriodicRefresher.removeListener(this);
    }

    @Override
    public void onItemsReceived(ArrayList<MailMessage> items) {
        // Only notices for this partner count. A single append is enough, because it reads every
        // stored message newer than the last row, however many arrived.
        for (MailMessage item : items) {
            if (item.getPartnerId() == partnerId) {
                appendNewMessages();
                return;
            }
        }
    }

    private void bindPartner() {
        partnerNameView.setText(partner.username);
        // The rows are redrawn because partner rows show the partner's name and icon.
        adapter.notifyDataSetChanged();
    }

    private void loadPartner() {
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_PARTNER, null,
                new LoaderManager.LoaderCallbacks<UserProfileLoader.UserProfileResult>() {
                    @NonNull
                    @Override
                    public Loader<UserProfileLoader.UserProfileResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new UserProfileLoader(MailDetailActivity.this, partnerId, true);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<UserProfileLoader.UserProfileResult> loader, UserProfileLoader.UserProfileResult result) {
                        LoaderManager.getInstance(MailDetailActivity.this).destroyLoader(loader.getId());
                        if (isDestroyed()) {
                            return;
                        }
                        if (result != null && result.success && result.user != null) {
                            partner = result.user;
                            bindPartner();
                        } else {
                            ErrorDialogBuilder.createNetworkErrorDialog(MailDetailActivity.this, null).show();
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<UserProfileLoader.UserProfileResult> loader) {
                    }
                });
    }

    /** Adds the stored messages newer than the last one shown, and marks them read. */
    private void appendNewMessages() {
        // The last row is taken as the newest. With no rows, lastId is -1 and every stored message
        // for the partner is read; the limit of -1 leaves the read uncapped.
        long lastId = adapter.getCount() > 0 ? adapter.getItem(adapter.getCount() - 1).id : -1L;
        List<MailMessage> newer = repository.getMessageHistory(partnerId, -1L, lastId, -1);
        if (newer.isEmpty()) {
            return;
        }
        adapter.addAll(newer);
        listView.setSelection(adapter.getCount() - 1);
        repository.markReadWithPartner(partnerId);
        // The newest appended message is recorded under the partner's id in
        // MailListFragment.pendingUpdates.
        app.board.MailListFragment.pendingUpdates.put(partnerId, newer.get(newer.size() - 1));
    }

    /** Puts the page of stored messages before the first one shown at the top. */
    private void loadOlderMessages() {
        // With no rows there is no id to page back from.
        if (adapter.getCount() == 0) {
            return;
        }
        long firstId = adapter.getItem(0).id;
        List<MailMessage> older = repository.getMessageHistory(partnerId, firstId, -1L, PAGE_SIZE);
        // Example: asking for 30 and getting 30 keeps paging on, while getting 8 shows those and
        // stops further reads.
        hasOlderMessages = older.size() >= PAGE_SIZE;
        if (older.isEmpty()) {
            return;
        }
        // Inserting at 0 from the last item to the first keeps the read order. For older [a,b,c],
        // c goes in first, then b, then a, which leaves a,b,c at the top.
        for (int i = older.size() - 1; i >= 0; i--) {
            adapter.insert(older.get(i), 0);
        }
        // The row that was first before the insert is now at index older.size(), so selecting it
        // keeps the view where the user was instead of jumping to the top.
        listView.setSelection(older.size());
    }

    public void onClickSendBtn(View view) {
        final String text = inputEditText.getText().toString();
        // Text that is empty or only whitespace is not sent; any other text is sent as typed,
        // spaces included.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        // The button stays disabled until the result arrives, so a second tap cannot send the text
        // twice.
        sendButton.setEnabled(false);
        ProgressDialogs.showLoading(this, getString(R.string.mail_detail_send_progress));
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_SEND_MESSAGE, null,
                new LoaderManager.LoaderCallbacks<SendMessageLoader.SendMessageResult>() {
                    @NonNull
                    @Override
                    public Loader<SendMessageLoader.SendMessageResult> onCreateLoader(int id, @Nullable Bundle args) {
                        // The text was captured when the button was tapped; edits made while
                        // sending are not part of the request.
                        return new SendMessageLoader(MailDetailActivity.this, partnerId, text, false, false, false);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<SendMessageLoader.SendMessageResult> loader, SendMessageLoader.SendMessageResult result) {
                        LoaderManager.getInstance(MailDetailActivity.this).destroyLoader(loader.getId());
                        ProgressDialogs.dismissLoadingDialog();
                        if (isDestroyed()) {
                            return;
                        }
                        // The button is re-enabled only when the screen still exists.
                        sendButton.setEnabled(true);
                        if (result == null || !result.success) {
                            ErrorDialogBuilder.createNetworkErrorDialog(MailDetailActivity.this, null).show();
                            return;
                        }
                        // The field is cleared only after a successful send, so the text survives
                        // a failure and can be sent again.
                        inputEditText.setText(null);
                        onPointNumChanged(result.pointNum);
                        // The sent message is not added locally; it appears only after the new
                        // messages are fetched, stored and read back.
                        fetchNewMessages();
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<SendMessageLoader.SendMessageResult> loader) {
                    }
                });
    }

    /** The new balance is saved to the session and broadcast as "star_update". */
    private void onPointNumChanged(Integer pointNum) {
        // A result without a balance leaves the session and listeners untouched.
        if (pointNum == null) {
            return;
        }
        UserProfile user = UserSession.getLoginUser();
        if (user != null) {
            user.pointNum = pointNum;
            UserSession.saveUser(user);
        }
        Intent intent = new Intent("star_update");
        intent.putExtra("star_num", pointNum);
        // The broadcast goes out through the application context, so it still reaches receivers
        // when this screen is finishing.
        CustomApplication.appContext.sendBroadcast(intent);
    }

    /** Fetches the messages newer than the stored ones (the sent one among them) and shows them. */
    private void fetchNewMessages() {
        new ChatMessagesTask(this, result -> {
            if (isDestroyed()) {
                return;
            }
            // Fetched messages are stored first. appendNewMessages runs even on a failed or empty
            // fetch and shows whatever the store already holds.
            if (result != null && result.success && result.messages != null && !result.messages.isEmpty()) {
                repository.insertMessages(result.messages);
            }
            appendNewMessages();
        }).execute();
    }

    public void onClickStampBtn(View view) {
        StampListCache.INSTANCE.showStampListFragment(this, R.id.mailDetailBottomContainer, partnerId, bottomContainer);
    }

    public void onClickPresentBtn(View view) {
        // A present needs the partner's profile; a tap made before loadPartner finishes does
        // nothing.
        if (partner != null) {
            PresentSender.INSTANCE.showPresentFragmentFor(this, R.id.mailDetailBottomContainer, partner, false, bottomContainer);
        }
    }

    /** A present tapped in the sheet is sent; a refusal (coins short, ...) shows in the sheet. */
    @Override
    public void onPresentSelected(PresentData presentData, View view) {
        // The gender is passed as null when the partner or the gender is unknown.
        Integer gender = partner != null && partner.getGender() != null ? partner.getGender().getValue() : null;
        PresentSender.INSTANCE.sendPresentRequest(this, view, partnerId, gender, presentData, false, new PresentSender.SendCallback() {
            @Override
            public void onSent(MailMessage message) {
                fetchNewMessages();
            }

            @Override
            public boolean onSendError(String title, String message, boolean requireTopUp) {
                // The error is shown inside the sheet only while the present list is the fragment
                // in the bottom container; otherwise false is returned.
                Fragment sheet = getSupportFragmentManager().findFragmentById(R.id.mailDetailBottomContainer);
                if (!(sheet instanceof PresentCategoryFragment)) {
                    return false;
                }
                ((PresentCategoryFragment) sheet).showErrorDialog(title, message, requireTopUp, retry -> onPresentSelected(presentData, view), null);
                return true;
            }
        });
    }

    @Override
    public ViewGroup getContainer() {
        return bottomContainer;
    }

    /**
     * The template sentences: the saved ones (or the entry to create them) and the served
     * categories (data/template_messages); the chosen sentence is put in the text field.
     */
    public void onClickTemplateBtn(View view) {
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_TEMPLATES, null,
                new LoaderManager.LoaderCallbacks<TemplateMessageLoader.TemplateMessageResult>() {
                    @NonNull
                    @Override
                    public Loader<TemplateMessageLoader.TemplateMessageResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new TemplateMessageLoader(MailDetailActivity.this);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<TemplateMessageLoader.TemplateMessageResult> loader, TemplateMessageLoader.TemplateMessageResult result) {
                        LoaderManager.getInstance(MailDetailActivity.this).destroyLoader(loader.getId());
                        if (isDestroyed()) {
                            return;
                        }
                        // The first category is always the saved template, or the default entry
                        // that leads to creating one. Served categories are added only on success,
                        // so a failed fetch still opens the dialog.
                        List<MessageTemplate> categories = new ArrayList<>();
                        MessageTemplate saved = MessageTemplate.createFromPreferences(getResources());
                        categories.add(saved != null ? saved : MessageTemplate.createDefault(getResources()));
                        if (result != null && result.success) {
                            categories.addAll(result.templates);
                        }
                        showTemplateCategories(categories);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<TemplateMessageLoader.TemplateMessageResult> loader) {
                    }
                });
    }

    private void showTemplateCategories(List<MessageTemplate> categories) {
        new MessageCategoryDialog(this, categories, new MessageCategoryDialog.CategoryListener() {
            @Override
            public void onSentenceClicked(MessageTemplate category) {
                new MessageDialog(MailDetailActivity.this, category, new MessageDialog.MessageListener() {
                    @Override
                    public void onSentenceClicked(Sentence sentence) {
                        // The chosen sentence replaces the whole text field and is not sent until
                        // the send button is tapped.
                        inputEditText.setText(sentence.sentence);
                    }

                    @Override
                    public void onBackClicked() {
                        // Going back reopens the category dialog with the same list, without
                        // loading it again.
                        showTemplateCategories(categories);
                    }

                    @Override
                    public void onSpecialClicked() {
                        startActivity(new Intent(MailDetailActivity.this, CreateTemplateMessageActivity.class));
                    }
                }).show();
            }

            @Override
            public void onSpecialClicked() {
                startActivity(new Intent(MailDetailActivity.this, CreateTemplateMessageActivity.class));
            }

            @Override
            public void onHeaderClicked() {
            }
        }).show();
    }

    @Override
    public LatestSentStampStore getLoadCategoriesParam() {
        return latestSentStampStore;
    }

    @Override
    public ViewGroup getStampContainer() {
        return bottomContainer;
    }

    /** A stamp was sent: it is fetched with the other new messages. */
    @Override
    public void onSent(@Nullable MailMessage message) {
        fetchNewMessages();
    }

    @Override
    public void onFinished(boolean starShortage) {
    }

    /** A media message was sent (or the slots changed): the kept media and the new messages are shown. */
    @Override
    public void onRefresh() {
        MediaItem[] kept = mediaController.getMediaSlots();
        // The controller's first three slots fill the kept-media view. The second flag is true
        // once the master data has been loaded.
        controllerView.setPermanentMedia(true, mediaController.getPermanentMaster() != null, kept[0], kept[1], kept[2]);
        fetchNewMessages();
    }

    /** A media message's URL or view right was updated. */
    @Override
    public void onMediaSelected(@Nullable MailMessage message) {
        adapter.notifyDataSetChanged();
    }

    /** The media message just sent. */
    @Override
    public void onMessageClick(@Nullable MailMessage message) {
        fetchNewMessages();
    }

    /**
     * The attach bar: a photo picked from the gallery or taken with the camera is sent as an image
     * message; a movie picked or recorded is trimmed, then shown in the preview, whose send button
     * sends it; the sound button opens the record panel (a recording held long enough is sent).
     */
    @Override
    public void onSourceSelected(CallSource source) {
        // Routing by source: the camera asks for permission 1001, the video choice asks for 1007
        // (camera) or opens the library as request 2, and the microphone toggles the record panel
        // behind permission 1006. Any other source opens the photo gallery as request 1.
        if (source == CallSource.FROM_CAMERA) {
            permissionHelper.requestPermission(this, 1001);
            return;
        }
        if (source == CallSource.FROM_VIDEO) {
            AlertDialogFactory.createItemsAlert(this, new String[]{getString(R.string.sub_movie_dialog_select_from_camera),
                    getString(R.string.sub_movie_dialog_select_from_library)}, (dialog, which) -> {
                if (which == 0) {
                    permissionHelper.requestPermission(this, 1007);
                } else {
                    startActivityForResult(movieChooser.getPickIntent(), 2);
                }
            }).show();
            return;
        }
        if (source == CallSource.FROM_MICROPHONE) {
            // A second tap on the sound button hides an open record panel without asking for
            // permission again.
            if (recordView.getVisibility() == View.VISIBLE) {
                recordView.setVisibility(View.GONE);
            } else {
                permissionHelper.requestPermission(this, 1006);
            }
            return;
        }
        Intent galleryIntent = photoIntentHelper.createPickImageIntent();
        // resolveActivity returns null when no installed app can handle the pick, so a message is
        // shown instead of starting nothing.
        if (galleryIntent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.common_not_found_gallery_intent, Toast.LENGTH_LONG).show();
            return;
        }
        startActivityForResult(galleryIntent, 1);
    }

    /** 1001 the camera (its photo comes back as request 1), 1007 the movie camera (request 4), 1006 the microphone. */
    @Override
    public void onGranted(int requestCode) {
        if (requestCode == 1006) {
            recordView.setVisibility(View.VISIBLE);
            return;
        }
        // Every code other than 1001 and 1006 falls through to the movie camera here.
        Intent cameraIntent = requestCode == 1001 ? photoIntentHelper.createCaptureIntent() : movieChooser.getCaptureIntent();
        if (cameraIntent == null || cameraIntent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, requestCode == 1001 ? R.string.common_not_found_camera_intent
                    : R.string.sub_movie_dialog_select_from_camera_error, Toast.LENGTH_LONG).show();
            return;
        }
        // A taken photo comes back as request 1, the same as a gallery pick, so onActivityResult
        // handles both the same way.
        startActivityForResult(cameraIntent, requestCode == 1001 ? 1 : 4);
    }

    @Override
    public void onDenied(int requestCode, int errorCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled camera, gallery or trimmer step ends the chain without any message.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // 2, 4: the picked or recorded movie goes to the trimmer; 10101: its range is shown as a draft
        if (requestCode == 2 || requestCode == 4) {
            Intent trimmer = new Intent(this, VideoTrimmerActivity.class);
            // Without a data uri the trimmer is started with no video extra.
            if (intent != null && intent.getData() != null) {
                trimmer.putExtra("INTENT_PARAM_VIDEO_URI", intent.getData().toString());
            }
            startActivityForResult(trimmer, 10101);
            return;
        }
        // After the draft is shown, the request code is not 1, so the check below returns.
        if (requestCode == 10101 && intent != null) {
            showMovieDraft(intent.getStringExtra("INTENT_PARAM_VIDEO_URI"),
                    intent.getIntExtra("INTENT_PARAM_START_SECONDS", 0), intent.getIntExtra("INTENT_PARAM_END_SECONDS", 0));
        }
        if (requestCode != 1) {
            return;
        }
        // The photo is read back from the result and scaled; a null bitmap means that the pick or
        // capture could not be read.
        Bitmap bitmap = BitmapUtil.loadScaledBitmap(this, photoIntentHelper.handleResult(this, requestCode, resultCode, intent));
        if (bitmap == null) {
            new ErrorDialogBuilder(this, getString(R.string.dialog_select_photo_error_title),
                    getString(R.string.dialog_select_photo_error_body), null).create().show();
            return;
        }
        // The bitmap is written to a temporary JPEG and its path is handed over for sending as an
        // image message to this partner.
        mediaController.loadMediaFile(this, BitmapUtil.saveTempJpeg(this, bitmap).getPath(), MediaType.IMAGE_MESSAGE, null, partnerId);
    }

    /**
     * The trimmed movie (its uri and range in ms) as a draft in the preview; the preview's send
     * button composes the range and sends it (MediaMessageController's onSend).
     */
    private void showMovieDraft(String uri, int start, int end) {
        // The range arrives in milliseconds and the duration is whole seconds, truncated. For
        // example, start 2000 and end 15500 give 13500 / 1000 = 13.
        MediaThumbnail draft = new MediaThumbnail(MediaType.MOVIE_MESSAGE, movieChooser.extractFrame(this, uri, start), (end - start) / 1000, uri);
        mediaController.getMediaPreviewView().removePreview();
        mediaController.setCompact(false);
        // The draft preview is half as tall as the message list.
        mediaController.getMediaPreviewView().showDraft(this, partnerId, draft, listView.getHeight() / 2, start, end,
                mediaController.getMediaPreviewView().getListener());
    }

    /** A recording held long enough: sent as a sound message. */
    @Override
    public void onRecordSaved(String savePath, int elapsedSeconds) {
        // The panel closes before sending, so another recording needs a new tap on the sound
        // button.
        recordView.setVisibility(View.GONE);
        mediaController.loadMediaFile(this, savePath, MediaType.SOUND_MESSAGE, null, partnerId);
    }

    @Override
    public void onRecordStart() {
    }

    @Override
    public void onRecordEnter() {
    }

    @Override
    public void onRecordCancel() {
    }

    @Override
    public void onRecordLeave() {
    }

    @Override
    public void onRetry() {
        // After a failed load of the kept media, the media data is requested again.
        mediaController.loadPermanentData(this);
    }

    @Override
    public void onHelpClick() {
    }

    @Override
    public void onMediaItemClick(MediaItem item) {
        mediaController.playOrDownloadSound(this, item, true);
    }

    public void onClickBackBtn(View view) {
        leaveChat();
    }

    @Override
    public void onBackPressed() {
        leaveChat();
    }

    /**
     * Leaving the chat asks for a review of the app (ReviewPrompt, armed at registration: once the
     * partner wrote or was winked at). Its dialog shows over the chat, which stays until the next back.
     */
    private void leaveChat() {
        // The flag is read before requestReview and again after it. If it was set and the call
        // cleared it, a review dialog is taken to be showing and the chat stays open. In every
        // other case the chat finishes at once.
        SharedPreferences prefs = getSharedPreferences("postme_pref", MODE_PRIVATE);
        boolean armed = prefs.getBoolean("IS_SHOW_APP_DETAIL_DIALOG_BEFORE_REVIEW", false);
        ReviewPrompt.instance.requestReview(this, partner);
        if (!armed || prefs.getBoolean("IS_SHOW_APP_DETAIL_DIALOG_BEFORE_REVIEW", false)) {
            finish();
        }
    }

    public void onClickPartnerIcon(View view) {
        // Opened from the profile, going back returns to that profile instead of stacking a new
        // one.
        if (fromUserDetail) {
            finish();
            return;
        }
        if (partner != null) {
            startActivity(UserActivity.createIntent(this, partner, true));
        }
    }

    /**
     * Rows of the conversation: own messages on one side, the partner's (with the partner's icon)
     * on the other. A like from the partner plays the heart once the icon is loaded.
     */
    public class MailMessageAdapter extends ArrayAdapter<MailMessage> {

        private static final int VIEW_TYPE_MINE = 0;
        private static final int VIEW_TYPE_PARTNER = 1;

        MailMessageAdapter(Context context) {
            super(context, 0, new ArrayList<MailMessage>());
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            MailMessage message = getItem(position);
            // A message counts as the partner's only when fromId equals partnerId; a null fromId
            // is shown as one's own.
            return message.fromId != null && message.fromId == partnerId ? VIEW_TYPE_PARTNER : VIEW_TYPE_MINE;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            int viewType = getItemViewType(position);
            View view = convertView;
            // ListView recycles views per view type, so a recycled view always has the layout that
            // matches this row.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(viewType == VIEW_TYPE_PARTNER
                        ? R.layout.activity_mail_detail_row_partner
                        : R.layout.activity_mail_detail_row_mine, parent, false);
            }
            MailMessage message = getItem(position);

            TextView messageView = view.findViewById(R.id.messageTv);
            TextView dateView = view.findViewById(R.id.dateTv);
            // The partner's name is passed only for partner rows, and only once the profile is
            // known.
            String text = message.getText(viewType == VIEW_TYPE_PARTNER && partner != null ? partner.username : null);
            messageView.setText(highlight(text));
            dateView.setText(message.getSentDate() != null ? DateUtils.formatTime(message.getSentDate()) : null);

            // A stamp message shows the stamp's image instead of text.
            ImageView stampView = view.findViewById(R.id.stampIv);
            if (message.stampData != null) {
                messageView.setVisibility(View.GONE);
                stampView.setVisibility(View.VISIBLE);
                // Stamp rows hide the text and load the stamp's image by its id.
                StampListCache.INSTANCE.loadStampImage(stampView, null, null, message.stampData.getStampId(), null);
            } else {
                messageView.setVisibility(View.VISIBLE);
                stampView.setVisibility(View.GONE);
            }

            if (viewType == VIEW_TYPE_PARTNER) {
                ImageView iconView = view.findViewById(R.id.profileImageIv);
                LottieAnimationView heartView = view.findViewById(R.id.heartAnimationView);
                // The heart is hidden on every bind because a recycled row may still show it from
                // an earlier message.
                heartView.setVisibility(View.GONE);
                if (partner != null && partner.image60Url != null) {
                    // The heart callback is attached only for wink messages, so it plays once the
                    // icon has loaded.
                    boolean isWink = message.type != null && message.type == MessageType.WINK.getValue();
                    GlideUtil.loadImage(getContext(), partner.image60Url, null, iconView, null, null, null,
                            isWink ? new HeartAnimationCallback(this, heartView) : null);
                }
            }
            return view;
        }

        /** Marks every occurrence of the search word in the text. */
        private CharSequence highlight(String text) {
            // Without text or a search word there is nothing to mark, and the plain text is
            // returned.
            if (text == null || TextUtils.isEmpty(highlightWord)) {
                return text;
            }
            SpannableString spannable = new SpannableString(text);
            int color = ContextCompat.getColor(getContext(), R.color.text_link_color);
            int start = text.indexOf(highlightWord);
            while (start >= 0) {
                spannable.setSpan(new BackgroundColorSpan(color), start, start + highlightWord.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of each match, so overlapping matches are not
                // marked: in "aaa", the word "aa" is marked only at 0–2.
                start = text.indexOf(highlightWord, start + highlightWord.length());
            }
            return spannable;
        }
    }
}
