/*
 * Stores chat messages in SQLite and answers the app's mailbox queries. Each row in messages
 * carries a partner_id, the side of the conversation that is not the cached user, and
 * latest_messages keeps one row per partner with that partner's newest message and an unread flag.
 * Inserts run in a transaction that also writes attachment rows, call history, per-partner counts
 * and the sent-message and sent-wink user markers through companion helpers; if a batch fails, the
 * messages are inserted again one at a time. Readers turn cursors into MailMessage lists or
 * LatestMessage lists and maps, and the mailbox list SQL is built as text whose joins and WHERE
 * clauses depend on filter type, folder, order and AppConfig's canViewAllMail. Every method uses
 * the one writable database that the constructor opens.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.AppConfig;
import messaging.MessageType;
import helper.AppDatabaseHelper;
import message.LatestMessage;
import mail.MailMessage;
import app.model.message.MediaMessage;
import app.present2.MessageContent;
import app.model.UserSession;
import stamp.StampMessage;
import text.StringUtils;
import kotlin.Pair;
import app.util2.DateUtils;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jp.garlero.ui.customview.MailListFilterView;

public class MessageRepository {

    /**
     * Static, so all instances share it; each new instance overwrites it with whatever
     * AppDatabaseHelper.getInstance returns for its context.
     */
    private static AppDatabaseHelper dbHelper = null;
    /**
     * Writable handle used by every query and update here. searchMessages,
     * searchPartnerCountsByKeyword and getLatestMessagesByPartners return empty results when it is
     * null; the other methods use it without checking.
     */
    private SQLiteDatabase database = null;

    public MessageRepository(Context context) {
        // The database is opened once per repository, so the constructor must finish before any
        // other method is called.
        dbHelper = AppDatabaseHelper.getInstance(context);
        this.database = dbHelper.getWritableDatabase();
    }

    /**
     * Sorts newest first by the pair's first value, the highest matching message id for a partner.
     * For latest ids 10 and 7 it returns -(10 - 7) = -3, so the entry with 10 is placed first.
     */
    private static int compareByLatestIdDesc(Map.Entry<Long, Pair<Long, Integer>> entry,
                                             Map.Entry<Long, Pair<Long, Integer>> entry2) {
        return (int) -(entry.getValue().getFirst() - entry2.getValue().getFirst());
    }

    private ContentValues toMessageValues(MailMessage message) {
        // The partner is whichever end of the message is not the cached user. With a cached user
        // id of 5, a message 5→9 and a message 9→5 both get partner 9. The ids are compared with
        // equals, so they are objects and not primitives.
        long partnerId = UserSession.getCachedUser().id.equals(message.fromId)
                ? message.toId
                : message.fromId;
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("partner_id", partnerId);
        values.put("from_id", message.fromId);
        values.put("to_id", message.toId);
        values.put("type", message.type);
        values.put("message", message.getText());
        // The booleans are stored as-is. readMessages later treats only a column value of 1 as
        // true for un_read and is_deleted.
        values.put("un_read", message.isUnread);
        values.put("is_deleted", message.isDeleted);
        values.put("created", message.getCreatedAt());
        return values;
    }

    /**
     * Builds the latest_messages row for the message's partner. It has no id column: the message
     * id goes in message_id, the creation time goes in modified, and un_read is the hasUnread
     * value passed in. Both callers pass getMaxUnreadFlag for the partner and write the row with
     * replace.
     */
    private ContentValues toLatestMessageValues(MailMessage message, int hasUnread) {
        long partnerId = UserSession.getCachedUser().id.equals(message.fromId)
                ? message.toId
                : message.fromId;
        ContentValues values = new ContentValues();
        values.put("partner_id", partnerId);
        values.put("message_id", message.id);
        values.put("from_id", message.fromId);
        values.put("to_id", message.toId);
        values.put("type", message.type);
        values.put("message", message.getText());
        values.put("un_read", hasUnread);
        values.put("modified", message.getCreatedAt());
        return values;
    }

    /**
     * Collects one LatestMessage per partner_id. If several rows share a partner, the last one
     * read overwrites the earlier ones. A failure while reading stops the loop but keeps the
     * entries already read, and the cursor is always closed.
     */
    private Map<Long, LatestMessage> readLatestMessages(Cursor cursor) {
        Map<Long, LatestMessage> messageMap = new HashMap<>();
        try {
            while (cursor.moveToNext()) {
                Long pId = cursor.getLong(cursor.getColumnIndex("partner_id"));
                Long mId = cursor.getLong(cursor.getColumnIndex("message_id"));
                String message = cursor.getString(cursor.getColumnIndex("message"));
                cursor.getInt(cursor.getColumnIndex("un_read"));
                Long fromId = cursor.getLong(cursor.getColumnIndex("from_id"));
                Integer type = cursor.getInt(cursor.getColumnIndex("type"));
                // A modified value that cannot be parsed is replaced by the current time, so map
                // entries never carry a null date. readLatestMessageList has no such fallback.
                Date modified = DateUtils.parseTokyoDateTime(cursor.getString(cursor.getColumnIndex("modified")));
                if (modified == null) {
                    modified = new Date();
                }
                messageMap.put(pId, new LatestMessage(pId, mId, message, modified, fromId, type));
            }
        } catch (Exception e) {
            // keep the entries read so far
        } finally {
            cursor.close();
        }
        return messageMap;
    }

    /**
     * Consumes a partner_id / un_read_count grouping and copies each count onto the map entry with
     * that partner. Rows for partners that are not in the map are skipped. It changes the map's
     * objects in place and returns the same map.
     */
    private Map<Long, LatestMessage> applyUnreadCounts(Cursor cursor,
                                                       Map<Long, LatestMessage> messageMap) {
        try {
            while (cursor.moveToNext()) {
                Long pId = cursor.getLong(cursor.getColumnIndex("partner_id"));
                Integer totalReceiveCount = cursor.getInt(cursor.getColumnIndex("total_receive_count"));
                Integer unReadCount = cursor.getInt(cursor.getColumnIndex("un_read_count"));
                LatestMessage latestMessage = messageMap.get(pId);
                if (latestMessage == null) {
                    continue;
                }
                totalReceiveCount.intValue();
                // un_read_count is a SUM over the partner's received rows, so for example three
                // unread messages from partner 9 give unreadCount 3 and not just a flag.
                latestMessage.unreadCount = unReadCount;
            }
        } catch (Exception e) {
            // keep the counts applied so far
        } finally {
            cursor.close();
        }
        return messageMap;
    }

    /**
     * Groups the cursor's rows by messages_partner_id. For each partner it keeps the highest
     * message id and the number of rows seen. Every row counts, whatever its read state. It
     * returns partnerId → count pairs ordered by that highest id, descending.
     */
    private List<Pair<Long, Integer>> readUnreadPartnerCounts(Cursor cursor) {
        List<Pair<Long, Integer>> items = null;
        try {
            Map<Long, Pair<Long, Integer>> partnerMap = new HashMap<>();

            while (cursor.moveToNext()) {
                Long messageId = cursor.getLong(cursor.getColumnIndex("id"));
                Long partnerId = cursor.getLong(cursor.getColumnIndex("messages_partner_id"));
                Pair<Long, Integer> existing = partnerMap.get(partnerId);
                // Running maximum. Rows (id 4, partner 9), (id 12, partner 9), (id 7, partner 3)
                // leave partner 9 at (12, 2) and partner 3 at (7, 1). The output is then [(9, 2),
                // (3, 1)].
                Long latestId = Math.max(existing != null ? existing.getFirst() : messageId, messageId);
                int unreadCount = existing != null ? existing.getSecond() : 0;
                partnerMap.put(partnerId, new Pair<>(latestId, unreadCount + 1));
            }

            // partners with the newest matching message come first
            final Comparator<Map.Entry<Long, Pair<Long, Integer>>> comparator =
                    (MessageRepository::compareByLatestIdDesc);

            // The TreeSet does the ordering. Its iteration order is the comparator's order, which
            // is what the loop below copies into the list.
            TreeSet<Map.Entry<Long, Pair<Long, Integer>>> sortedEntries =
                    new TreeSet<>(comparator);
            sortedEntries.addAll(partnerMap.entrySet());

            items = new ArrayList<>();
            for (Map.Entry<Long, Pair<Long, Integer>> entry : sortedEntries) {
                Long partnerId = entry.getKey();
                Pair<Long, Integer> pair = entry.getValue();
                Integer unreadCount = pair.getSecond();
                items.add(new Pair<>(partnerId, unreadCount));
            }

        } catch (Exception e) {
            // Any failure during reading or sorting gives an empty list rather than a partial one,
            // and the cursor is still closed in finally.
            items = new ArrayList<>();
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Turns each joined row into a MailMessage. The media, present and stamp readers pull their
     * own columns from the same cursor row, so the query must supply those joined columns. With
     * reverseOrder false, the list is reversed after reading. A query that was sorted by id DESC
     * therefore comes back oldest first.
     */
    private ArrayList<MailMessage> readMessages(Cursor cursor, boolean reverseOrder) {
        ArrayList<MailMessage> messageList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Long messageId = cursor.getLong(cursor.getColumnIndex("id"));
            Long fromId = cursor.getLong(cursor.getColumnIndex("from_id"));
            Long toId = cursor.getLong(cursor.getColumnIndex("to_id"));
            Integer messageType = cursor.getInt(cursor.getColumnIndex("type"));
            String message = cursor.getString(cursor.getColumnIndex("message"));
            Integer unRead = cursor.getInt(cursor.getColumnIndex("un_read"));
            boolean isUnread = unRead == 1;
            Integer isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted"));
            boolean isDel = isDeleted == 1;

            // There is no fallback here, so a created value that cannot be parsed leaves createdAt
            // as whatever parseTokyoDateTime returns.
            Date createdAt = DateUtils.parseTokyoDateTime(
                    cursor.getString(cursor.getColumnIndex("created")));

            MediaMessage mediaData = MediaMessageStore.companion.readMediaMessage(cursor);
            MessageContent presentMsg = PresentMessageDataTable.companion.readPresentMessageData(cursor);
            StampMessage stampData = StampMessageDataTable.companion.readStampMessageData(cursor);

            MailMessage mailMessage = new MailMessage(
                    messageId, fromId, toId, messageType, message,
                    isUnread, isDel, createdAt,
                    mediaData, presentMsg, stampData
            );

            messageList.add(mailMessage);
        }

        cursor.close();
        // getMessageHistory passes false with a DESC query and true with an ASC query, so both of
        // its cases return ascending ids. searchMessages passes true and keeps its DESC order,
        // newest first.
        if (!reverseOrder) {
            Collections.reverse(messageList);
        }
        return messageList;
    }

    /**
     * Selects latest_messages rows, optionally limited to the given partners. The ids are joined
     * straight into the SQL text rather than bound, and an empty list leaves out the WHERE clause,
     * which selects every partner.
     */
    private String buildLatestMessagesQuery(List<Long> partnerIds) {
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ");
        sql.append("latest_messages.partner_id, ");
        sql.append("message_id, ");
        sql.append("message, ");
        sql.append("un_read, ");
        sql.append("modified, ");
        sql.append("from_id, ");
        sql.append("type ");
        sql.append("FROM ");
        sql.append("latest_messages ");

        if (!partnerIds.isEmpty()) {
            sql.append("WHERE ");
            sql.append("latest_messages.partner_id IN (");
            sql.append(StringUtils.join(partnerIds, ", "));
            sql.append(") ");
        }

        // In SQLite the comparison evaluates to 1 or 0, so sorting it DESC puts partner id 1 ahead
        // of all others. The remaining partners follow by newest message_id.
        sql.append("ORDER BY latest_messages.partner_id = 1 DESC, ");
        sql.append("message_id DESC;");

        return sql.toString();
    }

    /**
     * Empties messages, latest_messages and the three attachment tables in one transaction, so the
     * message tables and the attachment tables are cleared together.
     */
    public void deleteAllMessages() {
        database.beginTransaction();
        database.execSQL("DELETE FROM messages;");
        database.execSQL("DELETE FROM latest_messages;");
        MediaMessageStore.companion.clear(database);
        PresentMessageDataTable.companion.clearPresentMessageData(database);
        StampMessageDataTable.companion.clearStampMessageData(database);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void deleteOfficialLatest() {
        // Only the latest_messages row for partner id 1 is removed. That partner's rows in
        // messages are left in place.
        Object[] whereArgs = {1L};
        database.execSQL("DELETE FROM latest_messages WHERE partner_id = ?;", whereArgs);
    }

    public void markAllAsRead() {
        database.beginTransaction();
        // Messages with partner id 1 keep their unread state, but the next statement clears
        // un_read on every latest_messages row, including partner 1's.
        database.execSQL("UPDATE messages SET un_read = 0 WHERE partner_id != 1;");
        database.execSQL("UPDATE latest_messages SET un_read = 0;");
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Inserts a batch in one transaction, together with each message's attachments, call history,
     * count and sent-user markers, and returns how many message rows were inserted. If any helper
     * reports a negative result or anything throws, nothing is committed and every message is
     * inserted again through insertMessage, each in its own transaction. Example: three messages
     * where the second one's stamp save fails. The whole batch rolls back; if the second fails
     * again on its own, the result is 2.
     */
    public long insertMessages(ArrayList<MailMessage> messages) {
        try {
            database.beginTransaction();
            int insertedCount = 0;
            boolean success = true;

            for (MailMessage message : messages) {
                ContentValues messageValues = toMessageValues(message);
                long rowId = database.insert("messages", null, messageValues);
                // SQLiteDatabase.insert returns -1 when a row cannot be inserted, for example on a
                // key conflict. Such a message is not counted, but the loop goes on and its
                // related writes still run.
                if (rowId > 0) {
                    insertedCount++;
                }

                // Deleted messages and messages with partner 1 never create or replace a
                // latest_messages row.
                if (!message.isDeleted && message.getPartnerId() != 1L) {
                    // This runs after the insert inside the same transaction, so the MAX(un_read)
                    // it reads already includes the message that was just inserted.
                    int hasUnread = getMaxUnreadFlag(message.getPartnerId());
                    ContentValues latestValues = toLatestMessageValues(message, hasUnread);
                    database.replace("latest_messages", null, latestValues);
                }

                MediaMessage mediaData = message.media;
                if (mediaData != null) {
                    long result = MediaMessageStore.companion.insert(
                            database, mediaData, message.getPartnerId());
                    if (result < 0) {
                        success = false;
                        break;
                    }
                }

                MessageContent presentMsg = message.presentData;
                if (presentMsg != null) {
                    long result = PresentMessageDataTable.companion.savePresentMessageData(
                            database, presentMsg);
                    if (result < 0) {
                        success = false;
                        break;
                    }
                }

                StampMessage stampData = message.stampData;
                if (stampData != null) {
                    long result = StampMessageDataTable.companion.saveStampMessageData(
                            database, stampData);
                    if (result < 0) {
                        success = false;
                        break;
                    }
                }

                if (message.type.intValue() == MessageType.CALL_START.getValue()) {
                    long result = CallHistoryStore.companion.insert(database, message.getPartnerId());
                    if (result < 0) {
                        success = false;
                        break;
                    }
                }

                long summaryResult = MessageCountDao.companion.incrementCount(database, message.getPartnerId());
                if (summaryResult < 0) {
                    success = false;
                    break;
                }

                long indexResult = SentMessageUserDao.companion.saveMessageUser(database, message);
                if (indexResult < 0) {
                    success = false;
                    break;
                }

                long extraResult = SentWinkUserDao.companion.saveWinkUser(database, message);
                if (extraResult < 0) {
                    success = false;
                    break;
                }
            }

            // Committing and returning from inside try still runs finally, and endTransaction then
            // commits because the transaction was marked successful.
            if (success) {
                database.setTransactionSuccessful();
                return insertedCount;
            }
        } catch (Exception e) {
            // fall through to the one-by-one insert below
        } finally {
            // When success is false or an exception was caught, the transaction was never marked
            // successful, so this rolls back every row the loop wrote before the retry below
            // starts.
            database.endTransaction();
        }

        // the batch was rolled back, so each message gets its own transaction
        int insertedCount = 0;
        // insertMessage returns 0 on failure and otherwise the inserted row id, so only positive
        // results are counted.
        for (MailMessage message : messages) {
            long messageId = insertMessage(message);
            if (messageId > 0) {
                insertedCount++;
            }
        }
        return insertedCount;
    }

    /**
     * Writes the media row alone, outside any transaction. The helper's return value is ignored,
     * so a failure goes unnoticed by the caller.
     */
    public void updateMediaAttachment(MailMessage message) {
        MediaMessageStore.companion.insert(
                database, message.media, message.getPartnerId());
    }

    /**
     * Returns a page of one partner's non-deleted messages whose text contains the keyword. Image,
     * sound, movie and stamp types are excluded. Newest messages come first.
     */
    public List<MailMessage> searchMessages(long partnerId, String keyword, int limit, int offset) {
        if (database == null) {
            return new ArrayList<>();
        }
        StringBuilder sql = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        sql.append("SELECT * FROM messages");
        sql.append(" LEFT JOIN present_message_data ON messages.id = present_message_data.message_id");
        sql.append(" LEFT JOIN stamp_message_data ON messages.id = stamp_message_data.message_id");
        sql.append(" WHERE is_deleted = 0 ");
        sql.append(" AND partner_id = ?");
        args.add(String.valueOf(partnerId));

        Object[] mediaTypesArray = new Object[]{
                MessageType.MEDIA_IMAGE,
                MessageType.MEDIA_SOUND,
                MessageType.MEDIA_MOVIE
        };
        // Each media type adds its own "type != ?" with the enum's numeric getValue bound as text,
        // so the number of placeholders grows with this list.
        List<Object> mediaTypes = new ArrayList<>(Arrays.asList(mediaTypesArray));
        for (Object type : mediaTypes) {
            sql.append(" AND type != ?");
            int messageType = ((MessageType) type).getValue();
            args.add(String.valueOf(messageType));
        }

        sql.append(" AND type != ?");
        args.add(String.valueOf(MessageType.STAMP.getValue()));
        sql.append(" AND message LIKE ?");
        // The "$" is doubled first so that the escapes added for "%" and "_" are not escaped a
        // second time. For example "50%_off" becomes "50$%$_off", and the pattern "%50$%$_off%"
        // matches those characters literally. The ESCAPE ? below binds "$" as the escape
        // character.
        String escapedKeyword = keyword.replace("$", "$$").replace("%", "$%").replace("_", "$_");
        String likePattern = "%" + escapedKeyword + "%";
        args.add(likePattern);
        sql.append(" ESCAPE ? ");
        args.add("$");
        sql.append(" ORDER BY id DESC ");

        // A negative limit or offset leaves out that clause.
        if (limit >= 0) {
            sql.append(" LIMIT ? ");
            args.add(String.valueOf(limit));
        }
        if (offset >= 0) {
            sql.append(" OFFSET ? ");
            args.add(String.valueOf(offset));
        }

        Cursor cursor = database.rawQuery(sql.toString(),
                args.toArray(new String[0]));
        // true keeps the id DESC order of the query instead of reversing it.
        return readMessages(cursor, true);
    }

    /**
     * Marks the partner's messages as deleted, so they stay in the table with is_deleted = 1, and
     * removes the partner's latest_messages row entirely. Both changes are made in one
     * transaction.
     */
    public void deleteMessagesWithPartner(Long partnerId) {
        database.beginTransaction();
        Object[] args = {partnerId};
        database.execSQL("UPDATE messages SET is_deleted = 1 WHERE partner_id = ?;", args);
        database.execSQL("DELETE FROM latest_messages WHERE partner_id = ?;", args);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Clears the unread flag on all of the partner's messages and on its latest_messages row in
     * one transaction.
     */
    public void markReadWithPartner(Long partnerId) {
        database.beginTransaction();
        Object[] args = {partnerId};
        database.execSQL("UPDATE messages SET un_read = 0 WHERE partner_id = ?;", args);
        database.execSQL("UPDATE latest_messages SET un_read = 0 WHERE partner_id = ?;", args);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Flags as unread only the partner's messages that the cached user did not send. The
     * latest_messages row is flagged only when at least one message row changed, so a conversation
     * made only of the user's own messages leaves it untouched.
     */
    public void markPartnerMessagesUnread(Long partnerId) {
        database.beginTransaction();

        ContentValues messageUpdate = new ContentValues();
        messageUpdate.put("un_read", true);
        String messageWhere = "partner_id = ? AND from_id != ?";
        String[] whereArgs = {
                partnerId.toString(),
                UserSession.getCachedUser().id.toString()
        };

        int updatedRows = database.update("messages", messageUpdate, messageWhere, whereArgs);
        if (updatedRows > 0) {
            ContentValues latestUpdate = new ContentValues();
            latestUpdate.put("un_read", true);
            String latestWhere = "partner_id = ?";
            String[] latestArgs = {partnerId.toString()};
            database.update("latest_messages", latestUpdate, latestWhere, latestArgs);
        }

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Counts messages whose to_id is the given id and whose type equals the toString() form of
     * CALL_REQUEST.
     */
    public boolean hasCallRequest(Long partnerId) {
        boolean exists = false;
        String[] args = {partnerId.toString(), MessageType.CALL_REQUEST.toString()};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS count FROM messages WHERE to_id = ? AND type = ?;", args);
        int count = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        if (count > 0) {
            exists = true;
        }
        return exists;
    }

    /**
     * Finds non-deleted, non-media, non-stamp messages containing the keyword and returns each
     * partner with its number of matching messages, ordered by the partner's newest match. When
     * canViewAllMail is false, only partner 1 and partners found in sent_message_users or
     * sent_wink_users are kept.
     */
    public List<Pair<Long, Integer>> searchPartnerCountsByKeyword(String keyword) {
        if (database == null) {
            return new ArrayList<>();
        }
        StringBuilder sql = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        sql.append("SELECT ");
        sql.append(" id, ");
        sql.append(" messages.partner_id AS messages_partner_id ");
        sql.append("FROM ");
        sql.append(" messages ");
        // These LEFT JOINs keep every message row and add NULL columns when the partner has no
        // entry. The IS NOT NULL test appended below turns them into existence checks.
        if (!AppConfig.Companion.canViewAllMail()) {
            sql.append("LEFT JOIN sent_message_users");
            sql.append(" ON messages.partner_id = sent_message_users.partner_id ");
            sql.append("LEFT JOIN sent_wink_users");
            sql.append(" ON messages.partner_id = sent_wink_users.partner_id ");
        }
        // WHERE has to come after all the joins. The visibility condition is added with AND only
        // after the LIKE and ESCAPE parts.
        sql.append("WHERE is_deleted = 0 ");

        Object[] mediaTypes = new Object[]{
                MessageType.MEDIA_IMAGE,
                MessageType.MEDIA_SOUND,
                MessageType.MEDIA_MOVIE
        };
        for (Object type : new ArrayList<>(Arrays.asList(mediaTypes))) {
            sql.append(" AND type != ? ");
            args.add(String.valueOf(((MessageType) type).getValue()));
        }

        sql.append(" AND type != ? ");
        args.add(String.valueOf(MessageType.STAMP.getValue()));
        sql.append(" AND message LIKE ? ");
        // Same escaping as searchMessages: "$" is doubled first, then "%" and "_" are prefixed
        // with "$".
        String escapedKeyword = keyword.replace("$", "$$").replace("%", "$%").replace("_", "$_");
        String likePattern = "%" + escapedKeyword + "%";
        args.add(likePattern);
        sql.append(" ESCAPE ? ");
        args.add("$");

        // Reads canViewAllMail a second time. The condition refers to the joined tables, so it
        // relies on the same setting having added the joins above.
        if (!AppConfig.Companion.canViewAllMail()) {
            sql.append(" AND ");
            sql.append("(");
            sql.append("messages.partner_id = 1");
            sql.append(" OR ");
            sql.append("sent_message_users.partner_id IS NOT NULL");
            sql.append(" OR ");
            sql.append("sent_wink_users.partner_id IS NOT NULL");
            sql.append(")");
        }

        Cursor cursor = database.rawQuery(sql.toString(),
                args.toArray(new String[0]));
        return readUnreadPartnerCounts(cursor);
    }

    /**
     * True when at least one message has to_id equal to the given id and a type equal to the
     * toString() form of GREETING_MAIL.
     */
    public boolean hasGreetingMail(Long partnerId) {
        String[] args = {partnerId.toString(), MessageType.GREETING_MAIL.toString()};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS greeting_mail_count FROM messages WHERE to_id = ? AND type = ?;", args);
        int count = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("greeting_mail_count"));
        }
        cursor.close();
        return count > 0;
    }

    /**
     * Same count pattern as hasCallRequest, applied to the toString() form of VIDEO_CALL_REQUEST.
     */
    public boolean hasVideoCallRequest(Long partnerId) {
        String[] whereArgs = {partnerId.toString(), MessageType.VIDEO_CALL_REQUEST.toString()};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS count FROM messages WHERE to_id = ? AND type = ?;", whereArgs);
        int result = 0;
        while (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return result > 0;
    }

    /**
     * MAX over un_read gives 1 when any non-deleted message of the partner is unread and 0 when
     * none is. Both insert paths use this value as the unread flag of latest_messages.
     */
    public int getMaxUnreadFlag(Long partnerId) {
        int maxUnread = 0;
        String[] args = {partnerId.toString()};
        Cursor cursor = database.rawQuery("SELECT MAX(un_read) AS exist_un_read FROM messages WHERE is_deleted = 0 AND partner_id = ?", args);
        while (cursor.moveToNext()) {
            maxUnread = cursor.getInt(cursor.getColumnIndex("exist_un_read"));
        }
        cursor.close();
        return maxUnread;
    }

    /**
     * Matches on to_id, so it counts WINK messages addressed to the given id.
     */
    public boolean hasReceivedWink(Long partnerId) {
        String[] args = {partnerId.toString(), MessageType.WINK.toString()};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS wink_count FROM messages WHERE to_id = ? AND type = ?;", args);
        int count = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("wink_count"));
        }
        cursor.close();
        return count > 0;
    }

    /**
     * Matches on from_id, so it counts WINK messages sent by the given id. It mirrors
     * hasReceivedWink.
     */
    public boolean hasSentWink(long partnerId) {
        String[] args = {String.valueOf(partnerId), MessageType.WINK.toString()};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS wink_count FROM messages WHERE from_id = ? AND type = ?;", args);
        int count = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("wink_count"));
        }
        cursor.close();
        return count > 0;
    }

    /**
     * Returns true when no MESSAGE or STAMP row has to_id equal to the given id. The count is
     * compared with <= 0, so a count of zero gives true.
     */
    public boolean hasNoMessages(Long partnerId) {
        String[] args = {partnerId.toString(), MessageType.MESSAGE.toString(), MessageType.STAMP.toString()};
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS message_count FROM messages WHERE to_id = ? AND (type = ? OR type = ?);", args);
        int count = 0;
        while (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("message_count"));
        }
        cursor.close();
        return count <= 0;
    }

    /**
     * For each partner_id / un_read_count row, finds the first list item with an equal partnerId
     * and sets its unreadCount. The search is linear, so its cost grows with rows × items. Items
     * with no matching row keep their previous count. The cursor is closed once all rows are read.
     */
    public ArrayList<LatestMessage> applyReceiveCounts(
            Cursor cursor, ArrayList<LatestMessage> messages) {
        Logger.init();
        while (cursor.moveToNext()) {
            Long pId = cursor.getLong(cursor.getColumnIndex("partner_id"));
            Integer totalCount = cursor.getInt(cursor.getColumnIndex("total_receive_count"));
            Integer unreadCount = cursor.getInt(cursor.getColumnIndex("un_read_count"));

            for (LatestMessage item : messages) {
                if (pId.equals(item.partnerId)) {
                    totalCount.intValue();
                    item.unreadCount = unreadCount;
                    break;
                }
            }
        }

        cursor.close();
        Logger.init();
        return messages;
    }

    /**
     * Keeps the cursor's row order, unlike readLatestMessages, which builds a map. A modified
     * value that cannot be parsed is passed through unchanged rather than replaced by the current
     * time.
     */
    public ArrayList<LatestMessage> readLatestMessageList(Cursor cursor) {
        ArrayList<LatestMessage> items = new ArrayList<>();
        Logger.init();
        while (cursor.moveToNext()) {
            Logger.init();
            Long pId = cursor.getLong(cursor.getColumnIndex("partner_id"));
            Long mId = cursor.getLong(cursor.getColumnIndex("message_id"));
            String msg = cursor.getString(cursor.getColumnIndex("message"));
            cursor.getInt(cursor.getColumnIndex("un_read"));
            long fromId = cursor.getLong(cursor.getColumnIndex("from_id"));
            int msgType = cursor.getInt(cursor.getColumnIndex("type"));
            Date modifiedDate = DateUtils.parseTokyoDateTime(
                    cursor.getString(cursor.getColumnIndex("modified")));

            LatestMessage entity = new LatestMessage(
                    pId, mId, msg, modifiedDate, fromId, msgType);
            items.add(entity);
        }
        cursor.close();
        Logger.init();
        return items;
    }

    /**
     * Loads one page of the mailbox list and then fills in unread counts for the partners on that
     * page. The partnerId argument is bound both to the NO_REPLIED "from_id != ?" condition and to
     * the count query's "to_id = ?".
     */
    public ArrayList<LatestMessage> listFilteredLatestMessages(
            Long partnerId, int limit, int offset,
            ArrayList<Long> partnerIds,
            MailListFilterView.FilterType filterType,
            MailListFilterView.OrderType orderType,
            Integer folderId) {
        ArrayList<String> args = new ArrayList<>();
        String query = buildLatestMessagesFilterQuery(partnerIds, filterType, orderType, folderId);

        // Arguments are added in the order the builder emits placeholders: folder id, then the
        // NO_REPLIED id, then LIMIT and OFFSET. For folder 3, NO_REPLIED, limit 20 and offset 40
        // the list is ["3", partnerId, "20", "40"].
        if (folderId.intValue() >= 0) {
            args.add(folderId.toString());
        }
        if (filterType == MailListFilterView.FilterType.NO_REPLIED) {
            args.add(partnerId.toString());
        }

        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));

        Cursor cursor = database.rawQuery(query,
                args.toArray(new String[args.size()]));
        ArrayList<LatestMessage> messageList = readLatestMessageList(cursor);

        // === Application of receive count ===
        ArrayList<String> partnerIdList = new ArrayList<>();
        for (LatestMessage msg : messageList) {
            partnerIdList.add(msg.partnerId.toString());
        }

        // Only partners on the current page are counted. Their ids are joined into the IN list as
        // literal text.
        String partnerIdsStr = StringUtils.join(partnerIdList, ",");

        // Groups the messages addressed to partnerId by partner. sum(un_read) gives the unread
        // count that applyReceiveCounts copies onto each list item.
        String countQuery = " SELECT       partner_id,       COUNT(id) as total_receive_count,      sum(un_read) as un_read_count FROM messages  WHERE partner_id IN ( "
                + partnerIdsStr + " ) and to_id = ? group by partner_id; ";

        ArrayList<String> countArgs = new ArrayList<>();
        countArgs.add(partnerId.toString());

        Cursor countCursor = database.rawQuery(countQuery,
                countArgs.toArray(new String[countArgs.size()]));
        return applyReceiveCounts(countCursor, messageList);
    }

    /**
     * Returns partnerId → LatestMessage for the requested partners, or for all partners when the
     * list is empty. Each entry gets the number of unread messages addressed to userId.
     */
    public Map<Long, LatestMessage> getLatestMessagesByPartners(
            long userId, List<Long> partnerIds) {
        if (database == null) {
            return new HashMap<>();
        }
        String query = buildLatestMessagesQuery(partnerIds);
        Cursor cursor = database.rawQuery(query, null);
        Map<Long, LatestMessage> messageMap = readLatestMessages(cursor);

        // Uses the partners actually found in latest_messages, not the requested list, so unread
        // counts are only looked up for entries that exist in the map.
        String partnerIdsStr = StringUtils.join(new ArrayList<>(messageMap.keySet()), ", ");
        String unreadQuery = "SELECT partner_id, COUNT(id) as total_receive_count, SUM(un_read) as un_read_count " +
                "FROM messages WHERE partner_id IN ("
                + partnerIdsStr + ") AND to_id = ? GROUP BY partner_id;";
        String[] unreadArgs = {String.valueOf(userId)};

        Cursor unreadCursor = database.rawQuery(unreadQuery, unreadArgs);
        return applyUnreadCounts(unreadCursor, messageMap);
    }

    /**
     * Pages through one partner's non-deleted messages together with their joined media, present
     * and stamp columns. A negative maxId, sinceId or limit leaves out that condition. Example:
     * maxId 100, sinceId -1, limit 20 gives the 20 ids just below 100, read in DESC order and
     * returned in ascending order. sinceId 50 instead gives the 20 lowest ids above 50.
     */
    public ArrayList<MailMessage> getMessageHistory(
            Long partnerId, long maxId, long sinceId, int limit) {
        StringBuilder sql = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();

        sql.append("SELECT * FROM messages");
        sql.append(" LEFT JOIN media_messages ON messages.id = media_messages.message_id");
        sql.append(" LEFT JOIN present_message_data ON messages.id = present_message_data.message_id");
        sql.append(" LEFT JOIN stamp_message_data ON messages.id = stamp_message_data.message_id");
        sql.append(" WHERE messages.partner_id = ? ");
        args.add(String.valueOf(partnerId));
        sql.append(" AND is_deleted = 0 ");

        if (maxId >= 0L) {
            sql.append(" AND id < ?");
            args.add(String.valueOf(maxId));
        }

        if (sinceId >= 0L) {
            sql.append(" AND id > ?");
            args.add(String.valueOf(sinceId));
        }

        // With sinceId set, the query reads upward from sinceId in ASC order, and readMessages is
        // told to keep that order. Otherwise the DESC rows are reversed. In both cases the caller
        // receives the oldest message first.
        boolean reverseOrder = sinceId >= 0L;
        String orderDirection = reverseOrder ? "ASC" : "DESC";
        sql.append(" ORDER BY id " + orderDirection + " ");

        if (limit >= 0) {
            sql.append(" LIMIT ? ");
            args.add(String.valueOf(limit));
        }

        Cursor cursor = database.rawQuery(sql.toString(),
                args.toArray(new String[0]));
        return readMessages(cursor, reverseOrder);
    }

    /**
     * Lists the distinct partners that have non-deleted messages of the given types. The types are
     * joined into the SQL through their string form and the user id is inlined.
     */
    public ArrayList<Long> getPartnerIdsByType(
            List<MessageType> messageTypes, boolean filterByToId, boolean filterByFromId) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT DISTINCT partner_id");
        sql.append(" FROM messages");
        sql.append(" WHERE type IN (" + StringUtils.join(messageTypes, ", ") + ")");

        long userId = UserSession.getCachedUser().id;
        // The direction filter applies only when exactly one flag is set. With both or neither
        // set, messages in either direction count.
        if (filterByToId && !filterByFromId) {
            sql.append(" AND to_id = " + userId);
        }
        if (!filterByToId && filterByFromId) {
            sql.append(" AND from_id = " + userId);
        }

        sql.append(" AND is_deleted = 0;");
        Cursor cursor = database.rawQuery(sql.toString(), null);

        ArrayList<Long> partnerIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            long partnerId = cursor.getLong(cursor.getColumnIndex("partner_id"));
            partnerIds.add(partnerId);
        }
        cursor.close();

        return partnerIds;
    }

    /**
     * Builds the mailbox list query. The filter type chooses the joins, a folder id of 0 or more
     * adds a folder join, and the order type chooses the sort. The result always ends in LIMIT ?
     * OFFSET ?. Placeholders appear in this order: folder id, NO_REPLIED from_id, limit, offset.
     * listFilteredLatestMessages binds its arguments in that order.
     */
    public String buildLatestMessagesFilterQuery(ArrayList<Long> partnerIds,
                                                 MailListFilterView.FilterType filterType,
                                                 MailListFilterView.OrderType orderType,
                                                 int folderId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT  ");
        sql.append("    latest_messages.partner_id , ");
        sql.append("    message_id , ");
        sql.append("    message , ");
        sql.append("    un_read , ");
        sql.append("    modified  ");
        sql.append("    modified, ");
        sql.append("    from_id , ");
        sql.append("    type      ");
        sql.append("FROM ");
        sql.append("    latest_messages ");

        // The INNER JOINs keep only partners that have rows in the joined table or tables. The OR
        // filter uses LEFT JOINs and removes partners with no entry in any of the three tables
        // further down. Filter types not listed here add no join.
        switch (filterType) {
            case ALREADY_WINKED:
                sql.append("INNER JOIN sent_wink_users");
                sql.append(" ON latest_messages.partner_id = sent_wink_users.partner_id ");
                break;
            case ALREADY_MAILED:
                sql.append("INNER JOIN sent_message_users");
                sql.append(" ON latest_messages.partner_id = sent_message_users.partner_id ");
                break;
            case ALREADY_CALLED:
                sql.append("INNER JOIN call_histories");
                sql.append(" ON latest_messages.partner_id = call_histories.partner_id ");
                break;
            case ALREADY_MAILED_AND_CALLED:
                sql.append("INNER JOIN call_histories");
                sql.append(" ON latest_messages.partner_id = call_histories.partner_id ");
                sql.append("INNER JOIN sent_message_users");
                sql.append(" ON latest_messages.partner_id = sent_message_users.partner_id ");
                break;
            case ALREADY_WINKED_OR_MAILED_OR_CALLED:
                sql.append("LEFT JOIN call_histories");
                sql.append(" ON latest_messages.partner_id = call_histories.partner_id ");
                sql.append("LEFT JOIN sent_message_users");
                sql.append(" ON latest_messages.partner_id = sent_message_users.partner_id ");
                sql.append("LEFT JOIN sent_wink_users");
                sql.append(" ON latest_messages.partner_id = sent_wink_users.partner_id ");
                break;
        }

        Object[] excludeJoinFilters = new Object[]{
                MailListFilterView.FilterType.ALREADY_MAILED_AND_CALLED,
                MailListFilterView.FilterType.ALREADY_MAILED,
                MailListFilterView.FilterType.ALREADY_WINKED,
                MailListFilterView.FilterType.ALREADY_WINKED_OR_MAILED_OR_CALLED
        };

        List<Object> filterList = Arrays.asList(excludeJoinFilters);
        List<Object> mutableFilters = new ArrayList<>(filterList);
        // Each excluded filter already joins sent_message_users or sent_wink_users. Appending the
        // default joins would name the same table a second time. For the other filters the
        // visibility joins are added only when canViewAllMail is false.
        boolean addDefaultJoin = !AppConfig.Companion.canViewAllMail() && !mutableFilters.contains(filterType);

        if (addDefaultJoin) {
            sql.append("LEFT JOIN sent_message_users");
            sql.append(" ON latest_messages.partner_id = sent_message_users.partner_id ");
            sql.append("LEFT JOIN sent_wink_users");
            sql.append(" ON latest_messages.partner_id = sent_wink_users.partner_id ");
        }

        boolean hasWhereClause = false;
        // The folder join is the first to write WHERE. hasWhereClause then makes every later
        // condition start with AND instead.
        if (folderId >= 0) {
            sql.append("LEFT JOIN mail_folder_users");
            sql.append(" ON latest_messages.partner_id = mail_folder_users.partner_id");
            sql.append(" WHERE mail_folder_id = ?");
            hasWhereClause = true;
        }

        switch (filterType) {
            case ALREADY_WINKED_OR_MAILED_OR_CALLED:
                sql.append((hasWhereClause ? " AND " : "WHERE "));
                // NOT(all three NULL) keeps a partner that has at least one call, sent message or
                // sent wink.
                sql.append("NOT (");
                sql.append("call_histories.partner_id IS NULL ");
                sql.append(" AND ");
                sql.append("sent_message_users.partner_id IS NULL ");
                sql.append(" AND ");
                sql.append("sent_wink_users.partner_id IS NULL ");
                sql.append(") ");
                hasWhereClause = true;
                break;
            case NO_REPLIED:
                sql.append((hasWhereClause ? " AND " : "WHERE "));
                // Keeps rows whose latest message was not sent by the id bound here.
                sql.append("    from_id != ? ");
                hasWhereClause = true;
                break;
        }

        if (partnerIds != null && !partnerIds.isEmpty()) {
            sql.append((hasWhereClause ? " AND " : "WHERE "));
            sql.append("latest_messages.partner_id IN (");
            sql.append(StringUtils.join(partnerIds, ", "));
            sql.append(") ");
            hasWhereClause = true;
        }

        // Visibility rule: partner 1 is always listed, and other partners only when they have an
        // entry in sent_message_users or sent_wink_users.
        if (addDefaultJoin) {
            sql.append((hasWhereClause ? " AND " : "WHERE "));
            sql.append("(");
            sql.append("latest_messages.partner_id = 1");
            sql.append(" OR ");
            sql.append("sent_message_users.partner_id IS NOT NULL");
            sql.append(" OR ");
            sql.append("sent_wink_users.partner_id IS NOT NULL");
            sql.append(")");
        }

        // In both orders partner 1 comes first. UNREAD then puts rows with un_read set ahead of
        // read rows. An order type not listed here adds no ORDER BY.
        switch (orderType) {
            case UNREAD:
                sql.append(" ORDER BY latest_messages.partner_id = 1 DESC ");
                sql.append(",un_read DESC, message_id DESC ");
                break;
            case NEW:
                sql.append(" ORDER BY latest_messages.partner_id = 1 DESC ");
                sql.append(",message_id DESC ");
                break;
        }

        // LIMIT and OFFSET are always placeholders, so the caller must always bind both values,
        // even when it wants no limit.
        sql.append(" LIMIT ? OFFSET ?  ;");
        return sql.toString();
    }

    /**
     * The aggregate returns a single row holding the highest id in messages, deleted rows
     * included.
     */
    public long getMaxMessageId() {
        long maxId = 0L;
        Cursor cursor = database.rawQuery("SELECT MAX(id) as max_id FROM messages;", null);
        while (cursor.moveToNext()) {
            maxId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("max_id"))).longValue();
        }
        cursor.close();
        return maxId;
    }

    /**
     * Counts the rows the list query would return, without ordering or paging. The join and WHERE
     * logic repeats buildLatestMessagesFilterQuery, so both must change together or the total will
     * not match the pages.
     */
    public int countLatestMessages(Long partnerId,
                                   ArrayList<Long> partnerIds,
                                   MailListFilterView.FilterType filterType,
                                   Integer folderId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT  ");
        sql.append("    COUNT(latest_messages.partner_id) AS count ");
        sql.append("FROM ");
        sql.append("    latest_messages ");

        switch (filterType) {
            case ALREADY_WINKED:
                sql.append("INNER JOIN sent_wink_users");
                sql.append(" ON latest_messages.partner_id = sent_wink_users.partner_id ");
                break;
            case ALREADY_MAILED:
                sql.append("INNER JOIN sent_message_users");
                sql.append(" ON latest_messages.partner_id = sent_message_users.partner_id ");
                break;
            case ALREADY_CALLED:
                sql.append("INNER JOIN call_histories");
                sql.append(" ON latest_messages.partner_id = call_histories.partner_id ");
                break;
            case ALREADY_MAILED_AND_CALLED:
                sql.append("INNER JOIN call_histories");
                sql.append(" ON latest_messages.partner_id = call_histories.partner_id ");
                sql.append("INNER JOIN sent_message_users");
                sql.append(" ON latest_messages.partner_id = sent_message_users.partner_id ");
                break;
            case ALREADY_WINKED_OR_MAILED_OR_CALLED:
                sql.append("LEFT JOIN call_histories");
                sql.append(" ON latest_messages.partner_id = call_histories.partner_id ");
                sql.append("LEFT JOIN sent_message_users");
                sql.append(" ON latest_messages.partner_id = sent_message_users.partner_id ");
                sql.append("LEFT JOIN sent_wink_users");
                sql.append(" ON latest_messages.partner_id = sent_wink_users.partner_id ");
                break;
        }

        Object[] excludeFilters = new Object[]{
                MailListFilterView.FilterType.ALREADY_MAILED_AND_CALLED,
                MailListFilterView.FilterType.ALREADY_MAILED,
                MailListFilterView.FilterType.ALREADY_WINKED,
                MailListFilterView.FilterType.ALREADY_WINKED_OR_MAILED_OR_CALLED
        };

        List<Object> excludeList = Arrays.asList(excludeFilters);
        List<Object> mutableList = new ArrayList<>(excludeList);
        // Same rule as in the list builder: the visibility joins are added only when
        // canViewAllMail is false and the filter does not already join those tables.
        boolean shouldAddSentJoin = !AppConfig.Companion.canViewAllMail() &&
                !mutableList.contains(filterType);

        if (shouldAddSentJoin) {
            sql.append("LEFT JOIN sent_message_users");
            sql.append(" ON latest_messages.partner_id = sent_message_users.partner_id ");
            sql.append("LEFT JOIN sent_wink_users");
            sql.append(" ON latest_messages.partner_id = sent_wink_users.partner_id ");
        }

        boolean hasWhereCondition = false;
        if (folderId.intValue() >= 0) {
            sql.append("LEFT JOIN mail_folder_users");
            sql.append(" ON latest_messages.partner_id = mail_folder_users.partner_id");
            sql.append(" WHERE mail_folder_id = ?");
            hasWhereCondition = true;
        }

        switch (filterType) {
            case ALREADY_WINKED_OR_MAILED_OR_CALLED:
                sql.append((hasWhereCondition ? " AND " : "WHERE "));
                sql.append("NOT (");
                sql.append("call_histories.partner_id IS NULL ");
                sql.append(" AND ");
                sql.append("sent_message_users.partner_id IS NULL ");
                sql.append(" AND ");
                sql.append("sent_wink_users.partner_id IS NULL ");
                sql.append(") ");
                hasWhereCondition = true;
                break;
            case NO_REPLIED:
                sql.append((hasWhereCondition ? " AND " : "WHERE "));
                sql.append("    from_id != ? ");
                hasWhereCondition = true;
                break;
        }

        if (partnerIds != null && !partnerIds.isEmpty()) {
            sql.append((hasWhereCondition ? " AND " : "WHERE "));
            sql.append("latest_messages.partner_id IN (");
            sql.append(StringUtils.join(partnerIds, ", "));
            sql.append(") ");
            hasWhereCondition = true;
        }

        if (shouldAddSentJoin) {
            sql.append((hasWhereCondition ? " AND " : "WHERE "));
            sql.append("(");
            sql.append("latest_messages.partner_id = 1");
            sql.append(" OR ");
            sql.append("sent_message_users.partner_id IS NOT NULL");
            sql.append(" OR ");
            sql.append("sent_wink_users.partner_id IS NOT NULL");
            sql.append(")");
        }

        ArrayList<String> queryArgs = new ArrayList<>();
        String queryString = sql.toString();

        // Only the folder id and the NO_REPLIED id are bound here, because this query has no LIMIT
        // or OFFSET placeholders.
        if (folderId.intValue() >= 0) {
            queryArgs.add(folderId.toString());
        }
        if (filterType == MailListFilterView.FilterType.NO_REPLIED) {
            queryArgs.add(partnerId.toString());
        }

        Cursor cursor = database.rawQuery(queryString,
                queryArgs.toArray(new String[queryArgs.size()]));
        int totalCount = 0;
        while (cursor.moveToNext()) {
            totalCount = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return totalCount;
    }

    /**
     * Counts MESSAGE, GREETING_MAIL and STAMP rows between this partner and userId that were
     * addressed to userId. The type values come from the enums' string form and are inlined into
     * the SQL. Passing partnerId 1 always gives 0 because of the NOT partner_id = 1 clause.
     */
    public int countReceivedMessages(long userId, long partnerId) {
        String messageType = String.valueOf(MessageType.MESSAGE);
        String greetingType = String.valueOf(MessageType.GREETING_MAIL);
        String stampType = String.valueOf(MessageType.STAMP);
        String sql = "SELECT COUNT(id) AS received_count FROM messages " +
                "WHERE partner_id = " + partnerId +
                " AND to_id = " + userId +
                " AND NOT partner_id = 1 " +
                "AND (type = " + messageType +
                " OR type = " + greetingType +
                " OR type = " + stampType + ")";
        Cursor cursor = database.rawQuery(sql, null);
        int receivedCount = 0;
        while (cursor.moveToNext()) {
            receivedCount = cursor.getInt(cursor.getColumnIndex("received_count"));
        }
        cursor.close();
        return receivedCount;
    }

    public int countReceivedOfTypes(long userId, long partnerId, List<MessageType> messageTypes) {
        // Returning early avoids building an empty "type IN ()" clause.
        if (messageTypes.isEmpty()) {
            return 0;
        }

        List<String> typeValues = new ArrayList<>();
        for (MessageType msgType : messageTypes) {
            // Unlike countReceivedMessages, this uses the enums' numeric getValue.
            typeValues.add(String.valueOf(msgType.getValue()));
        }
        String typesString = StringUtils.join(typeValues, ", ");

        String sql = "SELECT COUNT(id) AS received_count FROM messages " +
                "WHERE partner_id = " + partnerId +
                " AND to_id = " + userId +
                " AND NOT partner_id = 1 " +
                "AND type IN (" + typesString + ");";
        Cursor cursor = database.rawQuery(sql, null);
        int receivedCount = 0;
        try {
            while (cursor.moveToNext()) {
                receivedCount = cursor.getInt(cursor.getColumnIndex("received_count"));
            }
        } catch (Exception e) {
            // A failure while reading is logged and reported as 0. The cursor is still closed in
            // finally.
            Logger.logException(e);
            return 0;
        } finally {
            cursor.close();
        }
        return receivedCount;
    }

    /**
     * Counts every message from the partner addressed to userId, with no type or is_deleted
     * filter, so deleted messages are counted too.
     */
    public int countReceivedFrom(Long userId, Long partnerId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT  ");
        sql.append("     COUNT(id) as total_receive_count ");
        sql.append(" FROM messages");
        sql.append(" WHERE partner_id = ? ");
        sql.append(" AND to_id = ? ");
        ArrayList<String> queryArgs = new ArrayList<>();
        queryArgs.add(partnerId.toString());
        queryArgs.add(userId.toString());
        Cursor cursor = database.rawQuery(sql.toString(),
                queryArgs.toArray(new String[0]));
        int totalCount = 0;
        while (cursor.moveToNext()) {
            totalCount = cursor.getInt(cursor.getColumnIndex("total_receive_count"));
        }
        cursor.close();
        return totalCount;
    }

    public int countUnreadPartners(Long userId) {
        // -1 tells the caller the count is not computed when canViewAllMail is false. It is not a
        // real count.
        if (!AppConfig.Companion.canViewAllMail()) {
            return -1;
        }
        int totalCount = 0;
        int officialCount = 0;
        String[] args = new String[]{String.valueOf(1L),
                userId.toString(), userId.toString()};
        // The first half of the UNION takes the partners of unread messages the user sent, the
        // second half the senders of unread messages the user received. UNION removes duplicates,
        // so each partner counts once. Example: unread mail from 9 and 1 plus an unread message to
        // 4 gives {9, 1, 4}: count 3, count_official_user 1.
        Cursor cursor = database.rawQuery("SELECT COUNT(mix_id) AS count, SUM(CASE WHEN mix_id = ? THEN 1 ELSE 0 END) AS count_official_user FROM (SELECT DISTINCT to_id AS mix_id FROM messages WHERE is_deleted = 0 AND un_read = 1 AND from_id = ? UNION SELECT DISTINCT from_id AS mix_id  FROM messages WHERE is_deleted = 0 AND un_read = 1 AND to_id = ?  );", args);
        while (cursor.moveToNext()) {
            totalCount = cursor.getInt(cursor.getColumnIndex("count"));
            officialCount = cursor.getInt(cursor.getColumnIndex("count_official_user"));
        }
        cursor.close();
        // The row with mix_id 1 is subtracted, so the example above returns 2.
        return totalCount - officialCount;
    }

    /**
     * Inserts one message and all of its related rows in one transaction and returns the value
     * insert gave for the message row. If any helper returns a negative result or anything throws,
     * it returns 0. Returning from inside try skips setTransactionSuccessful, so endTransaction in
     * finally rolls back everything this call wrote. The fallback path of insertMessages relies on
     * that.
     */
    public long insertMessage(MailMessage mailMessage) {
        long result = 0L;
        try {
            database.beginTransaction();
            ContentValues values = toMessageValues(mailMessage);
            result = database.insert("messages", null, values);

            if (!mailMessage.isDeleted && mailMessage.getPartnerId() != 1L) {
                // This runs after the insert inside the open transaction, so the new message's
                // unread flag is already part of the MAX.
                int maxUnread = getMaxUnreadFlag(mailMessage.getPartnerId());
                ContentValues latestValues = toLatestMessageValues(mailMessage, maxUnread);
                database.replace("latest_messages", null, latestValues);
            }

            MediaMessage mediaData = mailMessage.media;
            if (mediaData != null) {
                long mediaResult = MediaMessageStore.companion.insert(
                        database, mediaData, mailMessage.getPartnerId());
                if (mediaResult < 0) {
                    return 0L;
                }
            }

            MessageContent presentMsg = mailMessage.presentData;
            if (presentMsg != null) {
                long presentResult = PresentMessageDataTable.companion.savePresentMessageData(
                        database, presentMsg);
                if (presentResult < 0) {
                    return 0L;
                }
            }

            StampMessage stampData = mailMessage.stampData;
            if (stampData != null) {
                long stampResult = StampMessageDataTable.companion.saveStampMessageData(
                        database, stampData);
                if (stampResult < 0) {
                    return 0L;
                }
            }

            if (mailMessage.type.intValue() == MessageType.CALL_START.getValue()) {
                long activityResult = CallHistoryStore.companion.insert(database, mailMessage.getPartnerId());
                if (activityResult < 0) {
                    return 0L;
                }
            }

            long summaryResult = MessageCountDao.companion.incrementCount(database, mailMessage.getPartnerId());
            if (summaryResult < 0) {
                return 0L;
            }

            long indexResult = SentMessageUserDao.companion.saveMessageUser(database, mailMessage);
            if (indexResult < 0) {
                return 0L;
            }

            long extraResult = SentWinkUserDao.companion.saveWinkUser(database, mailMessage);
            if (extraResult < 0) {
                return 0L;
            }

            // This is reached only after every helper succeeded. It lets finally commit the
            // message together with all of its related rows.
            database.setTransactionSuccessful();

        } catch (Exception e) {
            return 0L;
        } finally {
            database.endTransaction();
        }
        return result;
    }
}
