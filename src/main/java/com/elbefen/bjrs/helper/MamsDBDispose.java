/*
 * Stores server messages per user in the local bjrsMsg table, keyed by UserHelper.userId.
 * createTable must run before any insert or update. insertNews adds a message only if that user
 * does not already have its newsid, and the updateIsRead methods mark all of the user's messages,
 * or one of them, as read. Raw queries and statements are serialized on a class-wide lock, while
 * insert and update calls go to the database directly.
 */
package com.elbefen.bjrs.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONObject;

public class MamsDBDispose {
    public static String dataLock = "MamsDBDispose";
    private SQLiteDatabase db = null;

    public MamsDBDispose(SQLiteDatabase db) {
        this.db = db;
    }

    public Cursor querySQL(String sql) {
        // The lock is MamsDBDispose.class, shared by every instance, not the dataLock string.
        synchronized (MamsDBDispose.class) {
            return db.rawQuery(sql, new String[]{});
        }
    }

    public void execSQL(String sql) {
        synchronized (MamsDBDispose.class) {
            db.execSQL(sql);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        synchronized (MamsDBDispose.class) {
            db.execSQL(sql, bindArgs);
        }
    }


    /**
     * Returns the new row id (db.insert gives -1 on failure), -2 if the message is already stored,
     * or -1 on an exception. optLong gives 0 when "id" is missing, so all such messages share
     * newsid 0 and only the first is kept.
     */
    public long insertNews(JSONObject data) {

        long newsid = 0;
        long result = 0;

        try {

            newsid = data.optLong("id");

            Cursor c = querySQL("select * from bjrsMsg where uid='" + UserHelper.userId
                    + "' and newsid=" + newsid);
            // The cursor is closed before the insert, so it is never left open.
            boolean exists = c.moveToFirst();
            c.close();
            if (!exists) {
                final ContentValues initialValues = new ContentValues();
                initialValues.put("uid", UserHelper.userId);
                initialValues.put("newsid", newsid);
                initialValues.put("content", data.toString());
                initialValues.put("type", "");
                // New messages always start unread (isread 0).
                initialValues.put("isread", 0);
                initialValues.put("other", "");
                result = db.insert("bjrsMsg", null,
                        initialValues);
            } else {
                result = -2;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
            Log.e("tag", "MCDBDispose insertMsgList exception e");
        }
        return result;
    }

    /**
     * Marks every row of the current user as read. Returns false when the user has no rows or the
     * update throws.
     */
    public boolean updateIsRead() {
        try {
            final ContentValues initialValues = new ContentValues();
            initialValues.put("isread", 1);
            long result = db.update("bjrsMsg", initialValues,
                    " uid=" + UserHelper.userId, null);
            if (result > 0)return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean updateIsRead(long msgid) {
        try {
            final ContentValues initialValues = new ContentValues();
            initialValues.put("isread", 1);
            long result = db.update("bjrsMsg", initialValues,
                    "newsid=" + msgid + " and uid='" + UserHelper.userId + "'", null);
            if (result > 0)return true;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    public void createTable() {
        synchronized (MamsDBDispose.class) {
            // The id column is a local autoincrement key, separate from the server's newsid.
            db.execSQL("CREATE TABLE IF NOT EXISTS bjrsMsg(uid varchar(32)," +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "newsid INTEGER," +
                    "content TEXT," +
                    "type INTEGER," +
                    "isread INTEGER," +
                    "other TEXT)");
        }

    }

}
