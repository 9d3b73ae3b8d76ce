/*
 * Stores note data for sections in two SQLite tables of one database: action counts keyed by
 * section and code, and one text per section. Callers use the single instance from getInstance,
 * whose public methods pass the helper itself to a nested table object that does the work. Each
 * table method takes the shared writeLock, gets the writable database, runs one statement or
 * query, and closes the cursor and database in finally. Failures are caught and turned into
 * default results (-1, 0, an empty map or ""), and the save methods drop those results.
 */
package app.audio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import util.IoUtils;
import util.LogUtil;
import util.analytics.FirebaseEventUtil;

public class NoteDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "NoteDbHelper";
    private static final String DB_NAME = "note.db";
    /**
     * Any change to this number makes onUpgrade drop and recreate both tables, so saved counts and
     * texts are lost.
     */
    private static final int DB_VERSION = 5;
    /**
     * Every read and write takes writeLock. Each call closes the helper's one shared SQLiteDatabase
     * when it is done, so a call on another thread must never overlap it: that close would shut
     * the database under the other call, whose read then gives "" (or 0) and whose save is lost.
     */
    private static final byte[] writeLock = new byte[0];
    /**
     * Neither table object holds state that its calls read; each method gets the helper as a
     * parameter and opens and closes the database itself.
     */
    private final NoteActionTable actions = new NoteActionTable();
    private final NoteTextTable texts = new NoteTextTable();

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static NoteDbHelper INSTANCE;
    private static boolean loggedGet;

    /**
     * Returns the one helper for the process, building it on first use.
     */
    public static NoteDbHelper getInstance(Context context) {
        // Report the first access only once
        if (!loggedGet) {
            loggedGet = true;
            FirebaseEventUtil.logMessage("NoteDbHelper", "get");
        }
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from building two helpers.
        if (INSTANCE == null) {
            synchronized (NoteDbHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NoteDbHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    private NoteDbHelper(Context context) {
        // The application context is used so that the static instance does not hold on to the
        // caller's context.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Returns the value stored under key, or 0 when the key is absent or mapped to null. With
     * {3=5}, key 3 gives 5 and key 4 gives 0. A null map makes containsKey throw, which is caught
     * and logged, so the result is also 0.
     */
    public static long valueOrZero(Map<Long, Long> map, long key) {
        long res = 0;
        try {
            if (map.containsKey(key)) {
                Long count = map.get(key);
                res = count == null ? 0 : count;
            }
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "readNoteActionCount, Throwable = " + throwable);
            throwable.printStackTrace();
        }
        return res;
    }

    /**
     * Sets the count to the given value rather than adding to it: saveAction(7, 2, 5) and then
     * saveAction(7, 2, 3) leave a count of 3.
     */
    public void saveAction(long sectionId, int code, int count) {
        actions.insertOrUpdate(this, sectionId, code, count);
    }

    /**
     * Replaces any earlier text for the section; one row per section is kept.
     */
    public void saveText(long sectionId, String text) {
        texts.insertOrUpdate(this, sectionId, text);
    }

    /**
     * Returns 0 when the section has no row for that code, or when the read fails.
     */
    public int queryActionCount(long sectionId, int code) {
        return actions.queryCount(this, sectionId, code);
    }

    /**
     * Maps each code saved for the section to its count; the map is empty when there are none. Use
     * valueOrZero to read it.
     */
    public Map<Long, Long> queryActionCounts(long sectionId) {
        return actions.queryCounts(this, sectionId);
    }

    /**
     * Returns "" when the section has no text or the read fails.
     */
    public String queryText(long sectionId) {
        return texts.query(this, sectionId);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(NoteActionTable.CREATE_SQL);
        db.execSQL(NoteTextTable.CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(NoteActionTable.DROP_SQL);
        db.execSQL(NoteActionTable.CREATE_SQL);
        db.execSQL(NoteTextTable.DROP_SQL);
        db.execSQL(NoteTextTable.CREATE_SQL);
    }

    /**
     * Moves all counts and the text of sectionOldId to sectionId. Each table is updated under its
     * own lock hold, so another call can run between the two updates.
     */
    public void moveSection(long sectionId, long sectionOldId) {
        actions.updateSectionId(this, sectionId, sectionOldId);
        texts.updateSectionId(this, sectionId, sectionOldId);
    }

    private static class NoteActionTable {
        private static final String TABLE_NAME = "tb_action";
        private static final String COLUMN_SECTION_ID = "_section_id";
        private static final String COLUMN_CODE = "code";
        private static final String COLUMN_COUNT = "count";
        /**
         * %2$s and %3$s are reused in PRIMARY KEY, so the section id and code together allow at
         * most one row per pair.
         */
        private static final String CREATE_SQL = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER NOT NULL, %3$s INTEGER NOT NULL, %4$s INTEGER NOT NULL, PRIMARY KEY(%2$s, %3$s));",
                TABLE_NAME, COLUMN_SECTION_ID, COLUMN_CODE, COLUMN_COUNT);
        private static final String DROP_SQL = String.format("DROP TABLE IF EXISTS %1$s", TABLE_NAME);

        /**
         * Returns 1 for an insert, 0 for an update and -1 when the insert fails or the database
         * cannot be opened.
         */
        public long insertOrUpdate(SQLiteOpenHelper helper, long sectionId, int code, int count) {
            long res = -1;
            synchronized (writeLock) {
                SQLiteDatabase database = null;
                try {
                    database = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SECTION_ID, sectionId);
                    values.put(COLUMN_CODE, code);
                    values.put(COLUMN_COUNT, count);
                    // The selection matches both key columns, so an update changes only the one
                    // row for this pair; with no excluded fields, all three columns are written.
                    res = DbUtils.insertOrUpdate(database, TABLE_NAME,
                            COLUMN_SECTION_ID + " = ? " + " AND " + COLUMN_CODE + " = ? ",
                            new String[]{String.valueOf(sectionId), String.valueOf(code)},
                            values, null);
                } catch (Throwable e) {
                    // -1 is returned on failure
                } finally {
                    IoUtils.closeQuietly(database);
                }
            }
            return res;
        }

        /**
         * Returns the stored count for the pair, or 0 when there is no row.
         */
        public int queryCount(SQLiteOpenHelper helper, long sectionId, int code) {
            int res = 0;
            synchronized (writeLock) {
                Cursor cursor = null;
                SQLiteDatabase database = null;
                try {
                    String[] columns = {COLUMN_SECTION_ID, COLUMN_CODE, COLUMN_COUNT};
                    String[] args = {String.valueOf(sectionId), String.valueOf(code)};
                    database = helper.getWritableDatabase();
                    cursor = database.query(
                            TABLE_NAME,
                            columns,
                            COLUMN_SECTION_ID + " = ?" + " AND " + COLUMN_CODE + " = ?",
                            args,
                            null, null, null);

                    // The primary key allows at most one row, so the loop runs at most once and
                    // res stays 0 when nothing matches.
                    while (cursor.moveToNext()) {
                        int ord = cursor.getColumnIndex(COLUMN_COUNT);
                        res = cursor.getInt(ord);
                    }
                } catch (Throwable e) {
                    // the count read so far is returned on failure
                } finally {
                    IoUtils.closeQuietly(cursor);
                    IoUtils.closeQuietly(database);
                }
            }
            return res;
        }

        /**
         * Reads every code row of the section into a map from code to count.
         */
        public Map<Long, Long> queryCounts(SQLiteOpenHelper helper, long sectionId) {
            Map<Long, Long> res = new HashMap<>();
            synchronized (writeLock) {
                Cursor cursor = null;
                SQLiteDatabase database = null;
                try {
                    String[] columns = {COLUMN_SECTION_ID, COLUMN_CODE, COLUMN_COUNT};
                    String[] args = {String.valueOf(sectionId)};
                    database = helper.getWritableDatabase();
                    cursor = database.query(
                            TABLE_NAME,
                            columns,
                            COLUMN_SECTION_ID + " = ?",
                            args,
                            null, null, null);

                    while (cursor.moveToNext()) {
                        int keyOrd = cursor.getColumnIndex(COLUMN_CODE);
                        int countOrd = cursor.getColumnIndex(COLUMN_COUNT);
                        // The int code is read back as a long, so code 2 becomes key 2L; lookups
                        // must use Long keys, as valueOrZero does.
                        long key = cursor.getLong(keyOrd);
                        long count = cursor.getLong(countOrd);
                        res.put(key, count);
                    }
                } catch (Throwable e) {
                    // the counts read so far are returned on failure
                } finally {
                    IoUtils.closeQuietly(cursor);
                    IoUtils.closeQuietly(database);
                }
            }
            return res;
        }

        /**
         * Rewrites the section id of every action row of sectionOldId. If sectionId already has a
         * row with one of the same codes, the update breaks the primary key and throws; the
         * exception is printed and the rows stay as they were.
         */
        public void updateSectionId(SQLiteOpenHelper helper, long sectionId, long sectionOldId) {
            synchronized (writeLock) {
                SQLiteDatabase database = null;
                try {
                    database = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SECTION_ID, sectionId);
                    database.update(TABLE_NAME, values, COLUMN_SECTION_ID + "=?", new String[]{sectionOldId + ""});
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(database);
                }
            }
        }
    }

    private static class NoteTextTable {
        public static final String TABLE_NAME = "tb_text";
        public static final String COLUMN_SECTION_ID = "_section_id";
        public static final String COLUMN_TEXT = "text";
        /**
         * An INTEGER PRIMARY KEY on the section id allows one text per section.
         */
        public static final String CREATE_SQL = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER PRIMARY KEY, %3$s TEXT);",
                TABLE_NAME, COLUMN_SECTION_ID, COLUMN_TEXT);
        public static final String DROP_SQL = String.format("DROP TABLE IF EXISTS %1$s", TABLE_NAME);
        private SQLiteDatabase database;

        /**
         * Returns 1 for an insert, 0 for an update and -1 on failure; DbUtils counts matching rows
         * first, so a second save for a section updates its row instead of inserting a duplicate
         * key.
         */
        public long insertOrUpdate(SQLiteOpenHelper helper, long sectionId, String text) {
            synchronized (writeLock) {
                long res = -1;
                SQLiteDatabase database = null;
                try {
                    database = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SECTION_ID, sectionId);
                    values.put(COLUMN_TEXT, text);
                    res = DbUtils.insertOrUpdate(database, TABLE_NAME,
                            COLUMN_SECTION_ID + " = ? ",
                            new String[]{String.valueOf(sectionId)},
                            values, null);
                } catch (Throwable e) {
                    // -1 is returned on failure
                } finally {
                    IoUtils.closeQuietly(database);
                }
                return res;
            }
        }

        /**
         * Returns "" when no row matches, but null when the row holds a null text, because
         * getString returns null for a null column.
         */
        public String query(SQLiteOpenHelper helper, long sectionId) {
            synchronized (writeLock) {
                String text = "";
                Cursor cursor = null;
                SQLiteDatabase database = null;
                try {
                    String[] columns = {COLUMN_SECTION_ID, COLUMN_TEXT};
                    String[] args = {String.valueOf(sectionId)};
                    database = helper.getWritableDatabase();
                    cursor = database.query(TABLE_NAME, columns,
                            COLUMN_SECTION_ID + " = ?",
                            args,
                            null, null, null);

                    while (cursor.moveToNext()) {
                        int ord = cursor.getColumnIndex(COLUMN_TEXT);
                        text = cursor.getString(ord);
                    }
                } catch (Throwable e) {
                    // the text read so far is returned on failure
                } finally {
                    IoUtils.closeQuietly(cursor);
                    IoUtils.closeQuietly(database);
                }
                return text;
            }
        }

        /**
         * Rewrites the section id of the text row of sectionOldId; if sectionId already has a
         * text, the primary key is broken, the exception is printed and nothing changes.
         */
        public void updateSectionId(SQLiteOpenHelper helper, long sectionId, long sectionOldId) {
            synchronized (writeLock) {
                SQLiteDatabase database = null;
                try {
                    database = helper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_SECTION_ID, sectionId);
                    database.update(TABLE_NAME, values, COLUMN_SECTION_ID + "=?", new String[]{sectionOldId + ""});
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(database);
                }
            }
        }
    }
}
