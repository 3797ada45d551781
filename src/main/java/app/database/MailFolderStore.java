/*
 * Reads and clears mail folders through a writable database taken from the shared
 * AppDatabaseHelper at construction. getFolders builds a query and hands the cursor to
 * readFolders, which turns rows into MailFolder objects and closes the cursor. clear removes
 * folders and folder-user links together in one transaction.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.util2.Logger;
import folder.MailFolder;
import helper.AppDatabaseHelper;
import java.util.ArrayList;

public class MailFolderStore {
    private static AppDatabaseHelper helper;
    private SQLiteDatabase database;

    public MailFolderStore(Context context) {
        helper = AppDatabaseHelper.getInstance(context);
        this.database = helper.getWritableDatabase();
    }

    /**
     * Consumes and closes the cursor. If a row fails to read, the error is logged and the folders
     * read before it are returned.
     */
    private ArrayList<MailFolder> readFolders(Cursor cursor) {
        int id;
        String name;
        int sortNum;
        ArrayList<MailFolder> folders = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("id"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                sortNum = cursor.getInt(cursor.getColumnIndex("sort_num"));
                folders.add(new MailFolder(id, name, sortNum));
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            cursor.close();
        }
        return folders;
    }

    /**
     * A negative folderId returns every folder; otherwise it returns only the one with that id,
     * bound as a string argument. For example, 3 gives "WHERE id = ?" with {"3"}. Both forms are
     * sorted by sort_num.
     */
    public ArrayList<MailFolder> getFolders(int folderId) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT * FROM mail_folders");
        if (folderId >= 0) {
            sql.append(" WHERE id = ? ");
        }
        sql.append(" ORDER BY sort_num ASC; ");
        return readFolders(this.database.rawQuery(sql.toString(), folderId < 0 ? null : new String[]{"" + folderId}));
    }

    public void clear() {
        try {
            this.database.beginTransaction();
            // The folder with id 0 is kept; all others are deleted.
            this.database.execSQL("DELETE FROM mail_folders WHERE id != 0;");
            this.database.execSQL("DELETE FROM mail_folder_users;");
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            // Runs even after an error. Without setTransactionSuccessful, both deletes roll back
            // together.
            this.database.endTransaction();
        }
    }
}
