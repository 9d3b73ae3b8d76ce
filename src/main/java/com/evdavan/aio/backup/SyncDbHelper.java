/*
 * A single process-wide SQLiteOpenHelper over "sync.db" that looks up one section's pushed and
 * deleted flags by its end id. getInstance creates the helper lazily and then always hands back
 * the same object. querySectionPushed holds a static lock while it opens a readable database,
 * queries tb_sync, copies the flag values into a ContentValues and closes both cursor and
 * database. Any failure is printed and yields whatever was collected, usually an empty
 * ContentValues.
 */
package com.evdavan.aio.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavan.aio.bean.Digest;

import util.IoUtils;
import util.analytics.FirebaseEventUtil;

public class SyncDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "tb_sync";

    public static final String COLUMN_SECTION_END_ID = "_section_end_id";
    public static final String COLUMN_SECTION_START_DATE = "_section_start_date";
    public static final String COLUMN_SECTION_END_DATE = "_section_end_date";
    public static final String COLUMN_PUSHED = "pushed";
    public static final String COLUMN_DELETED = "deleted";

    private static final String TAG = "SyncDbHelper";

    private static SyncDbHelper instance;

    public static final String DB_NAME = "sync.db";
    public static final int DB_VERSION = 3;
    private static boolean loggedInit;

    /**
     * Expands to "DROP TABLE IF EXISTS tb_sync".
     */
    public static final String SQL_DROP_TABLE = String.format("DROP TABLE IF EXISTS %1$s", TABLE_NAME);
    /**
     * Empty array used only as a monitor: querySectionPushed synchronizes on it, so its queries
     * run one at a time within the process.
     */
    private static final byte[] LOCK = new byte[]{};

    /**
     * The application context is kept instead of the caller's, so the singleton does not hold on
     * to an Activity.
     */
    private SyncDbHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public static SyncDbHelper getInstance(Context context) {
        // Set on the first call, so the "get" event is normally logged once per process.
        if (!loggedInit) {
            loggedInit = true;
            FirebaseEventUtil.logMessage(TAG, "get");
        }
        // The outer check skips locking once the helper exists; the inner check stops a second
        // helper being built when two threads pass the outer check together.
        if (instance == null) {
            synchronized (SyncDbHelper.class) {
                if (instance == null) {
                    instance = new SyncDbHelper(context);
                }
            }
        }
        return instance;
    }

    @SuppressLint("Range")
    public ContentValues querySectionPushed(long sectionEndId) {
        ContentValues resCv = new ContentValues();
        synchronized (LOCK) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                String[] projection = new String[]{
                        COLUMN_SECTION_END_ID,
                        COLUMN_SECTION_START_DATE,
                        COLUMN_SECTION_END_DATE,
                        COLUMN_PUSHED,
                        COLUMN_DELETED,
                };
                String selection = COLUMN_SECTION_END_ID + " = ?";
                String[] selectionArgs = {String.valueOf(sectionEndId)};
                db = getReadableDatabase();
                cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);

                // Every matching row overwrites the same two keys, so the last row wins; with no
                // match the result stays empty.
                while (cursor.moveToNext()) {
                    Digest item = new Digest();
                    item.section_id = cursor.getLong(cursor.getColumnIndex(COLUMN_SECTION_END_ID));
                    item.section_start_date = cursor.getLong(cursor.getColumnIndex(COLUMN_SECTION_START_DATE));
                    item.section_end_date = cursor.getLong(cursor.getColumnIndex(COLUMN_SECTION_END_DATE));

                    resCv.put(COLUMN_PUSHED, cursor.getLong(cursor.getColumnIndex(COLUMN_PUSHED)));
                    resCv.put(COLUMN_DELETED, cursor.getLong(cursor.getColumnIndex(COLUMN_DELETED)));
                }

            } catch (Throwable e) {
                // A failure, such as a missing table, is printed and not rethrown; the caller gets
                // the values put before the error.
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                // The database is closed after each query, so the next getReadableDatabase call
                // opens it again.
                IoUtils.closeQuietly(db);
            }
        }

        String resultMessage = "querySectionPushed, res = " + resCv;

        return resCv;

    }

    /**
     * No schema is created here, so tb_sync must already exist for the query to find rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Moving to DB_VERSION 3 leaves the schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
