/*
 * Maps MediaMessage objects to and from rows of the media_messages table. createValues flattens a
 * message plus its partner id into column values, and insert writes them with replace.
 * readMediaMessage builds a message back from the cursor's current row. Every method takes its
 * database or cursor from the caller, so the store keeps no state of its own. Errors are logged
 * and turned into -1 or null instead of being thrown.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.model.message.MediaMessage;
import app.util2.DateUtils;
import app.util2.Logger;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.util.Date;
import media.MediaType;

public final class MediaMessageStore {
    public static final MediaMessageStoreCompanion companion = new MediaMessageStoreCompanion(null);

    public static final class MediaMessageStoreCompanion {
        private MediaMessageStoreCompanion() {
        }

        public MediaMessageStoreCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * has_view_right is stored as 1 or 0. The view-right expiration date is formatted with
         * formatTokyo as "yyyy-MM-dd HH:mm:ss", while view_expiration_date is stored as the
         * message's own text.
         */
        private final ContentValues createValues(MediaMessage messageData, long partnerId) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("message_id", messageData.getMessageId());
            contentValues.put("media_id", messageData.getMediaId());
            contentValues.put("partner_id", partnerId);
            contentValues.put("media_type", messageData.getMediaType().getValue());
            contentValues.put("seconds", messageData.getDuration());
            contentValues.put("width", messageData.getWidth());
            contentValues.put("height", messageData.getHeight());
            contentValues.put("url", messageData.getUrl());
            contentValues.put("thumb_url", messageData.getThumbUrl());
            contentValues.put("has_view_right", Integer.valueOf(messageData.getHasViewRight() ? 1 : 0));
            contentValues.put("view_right_expiration_date", DateUtils.formatTokyo(messageData.getViewRightExpirationDate(), "yyyy-MM-dd HH:mm:ss"));
            contentValues.put("view_expiration_date", messageData.getViewExpirationDateText());
            return contentValues;
        }

        /**
         * Reads only the cursor's current row and neither moves nor closes the cursor. Returns
         * null when id or media_id is zero or negative, or on any exception.
         */
        public final MediaMessage readMediaMessage(Cursor cursor) {
            Intrinsics.checkParameterIsNotNull(cursor, "cursor");
            Integer height = null;
            try {
                long messageId = cursor.getLong(cursor.getColumnIndex("id"));
                long mediaId = cursor.getLong(cursor.getColumnIndex("media_id"));
                int type = cursor.getInt(cursor.getColumnIndex("media_type"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
                int hasViewRight = cursor.getInt(cursor.getColumnIndex("has_view_right"));
                String viewRightExpirationDate = cursor.getString(cursor.getColumnIndex("view_right_expiration_date"));
                String viewExpirationDate = cursor.getString(cursor.getColumnIndex("view_expiration_date"));
                int seconds = cursor.getInt(cursor.getColumnIndex("seconds"));
                // width and height stay null for SQL NULL instead of becoming the 0 that getInt
                // would return.
                Integer width = !cursor.isNull(cursor.getColumnIndex("width")) ? Integer.valueOf(cursor.getInt(cursor.getColumnIndex("width"))) : null;
                if (!cursor.isNull(cursor.getColumnIndex("height"))) {
                    height = Integer.valueOf(cursor.getInt(cursor.getColumnIndex("height")));
                }
                // Checked only after every column has been read. A row with id 0, for example,
                // yields null instead of a message.
                if (messageId <= 0 || mediaId <= 0) {
                    return null;
                }
                MediaType mediaType = MediaType.Companion.fromValue(type);
                boolean viewRight = hasViewRight > 0;
                Date viewRightExpiration = DateUtils.parseTokyoDateTime(viewRightExpirationDate);
                // If parsing gives null, this check throws, and the catch below turns that into a
                // null return for the whole row.
                Intrinsics.checkExpressionValueIsNotNull(viewRightExpiration, "DateUtil.toDateFromApiDa\u2026RightExpirationDataValue)");
                // Unlike the view-right date above, a null here is passed on to MediaMessage
                // unchecked.
                Date viewExpiration = DateUtils.parseTokyoDateTime(viewExpirationDate);
                Integer secondsValue = Integer.valueOf(seconds);
                return new MediaMessage(messageId, mediaId, mediaType, url, thumbUrl, viewRight, viewRightExpiration, viewExpiration, secondsValue, width, height);
            } catch (Exception e) {
                Logger.logException(e);
                return null;
            }
        }

        /**
         * Deletes all media message rows outside any transaction; a null database does nothing.
         */
        public final void clear(SQLiteDatabase writableDatabase) {
            if (writableDatabase != null) {
                writableDatabase.execSQL("DELETE FROM media_messages;");
            }
        }

        /**
         * Returns the inserted or replaced row id. Returns -1 if the database is null, replace
         * fails, or building the values throws.
         */
        public final long insert(SQLiteDatabase writableDatabase, MediaMessage mediaMessageData, long partnerId) {
            long rowId = -1;
            Intrinsics.checkParameterIsNotNull(mediaMessageData, "mediaMessageData");
            try {
                ContentValues values = createValues(mediaMessageData, partnerId);
                if (writableDatabase != null) {
                    rowId = writableDatabase.replace("media_messages", null, values);
                }
            } catch (Exception e) {
                Logger.logException(e);
                rowId = -1;
            }
            return rowId;
        }
    }
}
