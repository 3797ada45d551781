/*
 * Downloads chat messages newer than those already stored and, while parsing them, applies any
 * moderation notices they carry to locally cached state. The constructor fixes the lowest id to
 * request from the repository, doInBackground posts it and hands the body to parseMessages, and
 * onPostExecute gives the result to the listener on the UI thread. Parsing changes the cached user
 * through UserSession, the greeting-mail store and the postme_pref preferences as it goes. Those
 * writes persist even if a later message makes the whole call report failure.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import mail.MailMessage;

import app.database.MessageRepository;
import app.model.UserSession;
import app.model2.GreetingMailStatus;
import app.model2.SubContent;
import app.model2.UserProfile;
import app.model3.ApprovalStatus;
import app.network.ApiClient;

import jp.garlero.util.app.CustomApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import messaging.MessageType;

public class ChatMessagesTask extends AsyncTask<Long, Void, ChatMessagesTask.MessagesResult> {

    private Context context;
    /**
     * Smallest message id to request, one above the highest id already stored, so only unseen
     * messages come back.
     */
    private Long minimumMessageId;

    private MessagesListener listener;
    
    public ChatMessagesTask(Context context, MessagesListener listener) {
    	this.context = context;
        // The repository is read on the thread that constructs the task, not in the background. If
        // the highest stored id is 120, the request asks for ids from 121.
        final MessageRepository mRepos = new MessageRepository(context);
        minimumMessageId = mRepos.getMaxMessageId() + 1;
        this.listener = listener;
    }

    @Override
    protected MessagesResult doInBackground(Long... params) {
        try {
            final ArrayList<NameValuePair> bodys = new ArrayList<NameValuePair>();

            // Once the constructor returns this field is set, but the guard still turns a missing
            // value into an exception, which the catch below converts to a failed result instead
            // of posting without it.
            if (null != minimumMessageId) {
                bodys.add(new BasicNameValuePair("minimum_messageid", minimumMessageId.toString()));
            } else {
                throw new InvalidParameterException("minimumMessageid is null.");
            }

            final String responseStr = ApiClient.post("chat/all_messages", bodys, context);
            if (TextUtils.isEmpty(responseStr)) {
                return new MessagesResult(false, null);
            } else {
                return parseMessages(responseStr);
            }
        } catch (Exception ioe) {
            return new MessagesResult(false, null);
        }
    }
    
    @Override
    protected void onPostExecute(MessagesResult result) {
    	super.onPostExecute(result);
    	listener.onResult(result);
    }

    /** 受信データ JSONからのパース  */
    public MessagesResult parseMessages(final String rawJson) {
        try {
            final JSONObject jsonRoot = new JSONObject(rawJson);
            // optBoolean makes a missing or non-boolean result read as false, so such replies fail
            // without throwing.
            final boolean result = jsonRoot.optBoolean("result", false);

            if (!result) {
                return new MessagesResult(false, null);
            } else {
                // A true result with no messages array throws here, and the catch reports failure.
                final JSONArray jsonArray = jsonRoot.getJSONArray("messages");

                final ArrayList<MailMessage> mailMessages = new ArrayList<MailMessage>();
                // These two lists live outside the loop, so ids collected from earlier messages
                // stay in them for every later message in the same reply.
                ArrayList<Long> approval_images = new ArrayList<Long>();
                ArrayList<Long> unapproval_images = new ArrayList<Long>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries that fromJson returns as null are skipped and left out of the
                    // returned list.
                    final MailMessage mailMessage = MailMessage.fromJson(jsonArray.getJSONObject(i));
                    
                    if (mailMessage != null) {
                        if (mailMessage.type == MessageType.SUB_IMAGE_APPROVED.getValue()) {
                            approval_images.add(mailMessage.imageId);
                        } else if (mailMessage.type == MessageType.SUB_IMAGE_UNAPPROVED.getValue()) {
                            unapproval_images.add(mailMessage.imageId);
                        }
                        
                        // Movie and profile-image ids are reset for each message, unlike the image
                        // lists above, so they only reflect the current message's type.
                        Long approval_movie_id = null;
                        Long unapproval_movie_id = null;
                        if (mailMessage.type == MessageType.SUB_MOVIE_APPROVED.getValue()) {
                            approval_movie_id = mailMessage.movieId;
                        } else if (mailMessage.type == MessageType.SUB_MOVIE_UNAPPROVED.getValue()) {
                            unapproval_movie_id = mailMessage.movieId;
                        }
                        
                        Long approval_profile_image_id = null;
                        Long unapproval_profile_image_id = null;
                        if (mailMessage.type == MessageType.PROFILE_IMAGE_APPROVED.getValue()) {
                            approval_profile_image_id = mailMessage.imageId;
                        } else if (mailMessage.type == MessageType.PROFILE_IMAGE_UNAPPROVED.getValue()) {
                            unapproval_profile_image_id = mailMessage.imageId;
                        }
                        
                        // Because the image lists accumulate, once any image notice has been seen
                        // every later message runs both loops over all collected ids and saves the
                        // cached user again.
                        if ((!approval_images.isEmpty() || !unapproval_images.isEmpty()) && UserSession.getCachedUser() != null) {
                            UserProfile user = UserSession.getCachedUser();
                            
                            // Marks the first image sub-content with a matching image id as
                            // approved; ids with no match are ignored.
                            for (Long approve:approval_images) {
                                for (SubContent c:user.subContentList) {
                                    if (c.getType() == SubContent.ContentType.IMAGE && approve.equals(c.getImageId())) {
                                        c.setIsApproval(true);
                                        break;
                                    }
                                }
                            }
                            
                            for (Long unapprove:unapproval_images) {
                                // The loop is index-based so the match can be removed in place.
                                // The break right after removal keeps it from walking the shrunken
                                // list, and only the first match per id is removed.
                                for (int index = 0; index < user.subContentList.size(); index++) {
                                    SubContent c = user.subContentList.get(index);
                                    if (c.getType() == SubContent.ContentType.IMAGE && unapprove.equals(c.getImageId())) {
                                        user.subContentList.remove(index);
                                        break;
                                    }
                                }
                            }
                            
                            UserSession.saveUser(user);
                        }
                        
                        if (approval_movie_id != null || unapproval_movie_id != null) {
                            if (UserSession.getCachedUser() != null) {
                                UserProfile user = UserSession.getCachedUser();
                                
                                // Only the first movie entry with the matching id is marked
                                // approved or removed, the same as the image handling above.
                                if (approval_movie_id != null) {
                                    for (SubContent c : user.subContentList) {
                                        if (c.getType() == SubContent.ContentType.MOVIE && approval_movie_id.equals(c.getMovieId())) {
                                            c.setIsApproval(true);
                                            break;
                                        }
                                    }    
                                }
                                
                                if (unapproval_movie_id != null) {
                                    for (int index = 0; index < user.subContentList.size(); index++) {
                                        SubContent c = user.subContentList.get(index);
                                        if (c.getType() == SubContent.ContentType.MOVIE && unapproval_movie_id.equals(c.getMovieId())) {
                                            user.subContentList.remove(index);
                                            break;
                                        }
                                    }
                                }
                                
                                UserSession.saveUser(user);
                            }
                        }
                       
                        if ((approval_profile_image_id != null || unapproval_profile_image_id != null) && UserSession.getCachedUser() != null) {
	                        UserProfile user = UserSession.getCachedUser();
	                        SharedPreferences.Editor edit = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE).edit();
	                        
	                        // The flag starts false, so the preference is stored as false whenever
	                        // the notice does not name the user's current image. For example, an
	                        // approval for image 7 while imageId is 9 stores false.
	                        boolean is_profile_image_approval = false;
	                        if (approval_profile_image_id != null && approval_profile_image_id.equals(user.imageId)) {
	                            is_profile_image_approval = true;
	                        }
	                        // A rejection of the current image clears its id and every size URL
	                        // and saves the user, so the cached profile no longer refers to that
	                        // image.
	                        if (unapproval_profile_image_id != null && unapproval_profile_image_id.equals(user.imageId)) {
	                            is_profile_image_approval = false;
	                            user.imageId = null;
	                            user.image400Url = null;
	                            user.image120Url = null;
	                            user.image60Url = null;
	                            UserSession.saveUser(user);
	                        }
	                        // Written on every profile-image notice, approval or not, to the same
	                        // postme_pref file used for the age status.
	                        edit.putBoolean("PREFERENCES_KEY_PROFILE_IS_APPROVAL", is_profile_image_approval);
	                        edit.apply();
                        }
                        
                        // 挨拶メール
                        Long approval_greetingmail_id = null;
                        Long unapproval_greetingmail_id = null;
                        if (mailMessage.type == MessageType.GREETING_MAIL_IS_APPROVAL.getValue()) {
                        	approval_greetingmail_id = mailMessage.greetingMailId;
                        } else if (mailMessage.type == MessageType.GREETING_MAIL_IS_UNAPPROVAL.getValue()) {
                        	unapproval_greetingmail_id = mailMessage.greetingMailId;
                        }
                        // Called for every message; applyApproval returns at once when neither id
                        // is set.
                        applyApproval(approval_greetingmail_id, unapproval_greetingmail_id);
                       
                        // 年齢確認
                        if (mailMessage.type == MessageType.AGE_VERIFY_APPROVED.getValue()) {
                            saveAgeVerificationStatus(ApprovalStatus.APPROVED.getValue());
                        } else if (mailMessage.type == MessageType.AGE_VERIFY_UNAPPROVED.getValue()) {
                            saveAgeVerificationStatus(ApprovalStatus.UNAPPROVED.getValue());
                        }
                        
                        // Every non-null message is returned, including the notice types handled
                        // above.
                        mailMessages.add(mailMessage);
                    }
                }
                return new MessagesResult(true, mailMessages);
            }
        } catch (Exception e) {
            return new MessagesResult(false, null);
        }
    }
    
    /** 挨拶メール更新 */
    private void applyApproval(Long approval_id, Long unapproval_id) {
    	// Nothing is loaded or saved for messages that are not greeting-mail notices.
    	if (approval_id == null && unapproval_id == null) { return; }
    	
    	final GreetingMailStatus.GreetingMailStore sore = GreetingMailStatus.store;
    	final GreetingMailStatus status = sore.load();
    		
    	// A notice only changes the stored status when its id matches the stored greeting mail's
    	// id; a notice for another greeting mail is ignored.
    	if (approval_id != null && approval_id == status.getId()) {
    		status.setPermissionState(GreetingMailStatus.PermissionState.APPROVAL);
    		sore.save(status);
    	}
		
		
		// A rejection also resets the stored reason before saving.
		if (unapproval_id != null && unapproval_id == status.getId()) {
			status.setPermissionState(GreetingMailStatus.PermissionState.UNAPPROVAL);
			status.setReason("");
			sore.save(status);
		}
    }
    
    /** 年齢確認ステータス保存 */
    private void saveAgeVerificationStatus(int status) {
        // Writes through the application context to postme_pref under age_verification_status.
        // apply makes the value readable from these preferences at once and writes it to disk
        // later.
        Context context = CustomApplication.appContext;
        SharedPreferences pref = context.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("age_verification_status", status);
        edit.apply();
    }
    
    /**
     * messages is null whenever success is false.
     */
    public class MessagesResult {
        public MessagesResult(boolean success, ArrayList<MailMessage> messages) {
            this.success = success;
            this.messages = messages;
        }

        public boolean success;
        public ArrayList<MailMessage> messages;
    }

    public interface MessagesListener {
        /**
         * Called on the UI thread with every result, success or not.
         */
        void onResult(MessagesResult result);
    }
}
