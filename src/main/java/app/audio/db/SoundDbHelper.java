/*
 * Records playback totals per file and per day in one SQLite table and reads them back grouped by
 * day. updateEvent adds a length to one counter column of the row for a file and today's local
 * midnight, inserting that row when it is missing; querySoundEvents returns all rows ordered by
 * that timestamp, one SoundEventBean per distinct day; clear deletes every row. All three share
 * one SQLiteDatabase opened through acquire and closed through release, which count users so the
 * database closes only when the last one releases it. Writes wait on writeLock and reads on
 * readLock, so a read can run at the same time as a write.
 */
package app.audio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdavan.aio.bean.SoundEventBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import util.IoUtils;
import util.analytics.FirebaseEventUtil;

public class SoundDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "SoundDbHelper";

    public static final String DB_NAME = "sound.db";
    /**
     * onUpgrade creates the table only when the upgrade passes through version 4; other version
     * steps leave the schema unchanged.
     */
    public static final int DB_VERSION = 10;
    public static final String TABLE_NAME = "tb_event";

    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_FCFDOWN = "fcfdown";
    public static final String COLUMN_FCPS = "fcps";
    public static final String COLUMN_PCPLAY = "pcplay";
    public static final String COLUMN_PCDOWN = "pcdown";
    public static final String COLUMN_PT = "pt";
    public static final String COLUMN_FCP = "fcp";
    public static final String COLUMN_FCFPLAY = "fcfplay";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    /**
     * "_id" autoincrements, file_name is required, and the seven counters and timestamp default to
     * 0, so an insert naming only the file, timestamp and one counter leaves the other counters at
     * 0.
     */
    private static final String CREATE_SQL = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER PRIMARY KEY AUTOINCREMENT , %3$s TEXT NOT NULL, %4$s INTEGER DEFAULT 0, %5$s INTEGER DEFAULT 0, %6$s INTEGER DEFAULT 0, %7$s INTEGER DEFAULT 0, %8$s INTEGER DEFAULT 0, %9$s INTEGER DEFAULT 0, %10$s INTEGER DEFAULT 0, %11$s INTEGER DEFAULT 0);",
            TABLE_NAME, "_id",
            COLUMN_FILE_NAME,
            COLUMN_FCFDOWN, COLUMN_FCPS, COLUMN_PCPLAY, COLUMN_PCDOWN, COLUMN_PT, COLUMN_FCP, COLUMN_FCFPLAY,
            COLUMN_TIMESTAMP);

    private static SoundDbHelper INSTANCE;

    /**
     * Returns the one helper for the process, building it on first use with a double null check.
     */
    public static SoundDbHelper getInstance(Context context) {
        // Report the first access only once
        if (!loggedGet) {
            loggedGet = true;
            FirebaseEventUtil.logMessage("SoundDbHelper", "get");
        }
        if (INSTANCE == null) {
            synchronized (SoundDbHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SoundDbHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    private SoundDbHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Deletes every event row; errors are printed and not passed on.
     */
    public void clear() {
        synchronized (writeLock) {
            try {
                acquire();
                database.delete(TABLE_NAME, null, null);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // When the first open fails, acquire has already undone its increment and left
                // database null, so skipping release keeps openCount balanced.
                if (database != null) {
                    release();
                }
            }
        }
    }

    /**
     * Must follow a successful acquire. With two users, acquire takes the count to 1 and opens,
     * acquire takes it to 2 and reuses the database, release brings it to 1 and keeps it open, and
     * the last release brings it to 0 and closes it.
     */
    public synchronized void release() {
        if (openCount.decrementAndGet() == 0) {
            database.close();
        }
    }

    /**
     * Number of callers that have acquired the database and not yet released it.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    /**
     * Synchronized on the helper, as release is, so a check of the count and the open or close it
     * triggers cannot interleave with another caller's. If the open fails, the increment is undone
     * and the exception rethrown.
     */
    public synchronized SQLiteDatabase acquire() {
        if (openCount.incrementAndGet() == 1) {
            try {
                database = getWritableDatabase();
            } catch (RuntimeException e) {
                openCount.decrementAndGet();
                database = null;
                throw e;
            }
        }
        return database;
    }

    private static boolean loggedGet;

    private static final byte[] writeLock = new byte[0];
    private static final byte[] readLock = new byte[0];

    /**
     * Groups rows into one SoundEventBean per distinct timestamp, each holding its rows as
     * SoundEvents. Returns an empty list when the table is empty or any read fails.
     */
    public List<SoundEventBean> querySoundEvents() {
        List<SoundEventBean> events = new ArrayList<>();
        List<SoundEventBean.SoundEvent> list = new ArrayList<>();
        synchronized (readLock) {
            Cursor cursor = null;
            long timestamp_previous = 0;
            try {
                acquire();
                // Sorting by timestamp keeps the rows of one day together, which the grouping
                // below needs.
                String orderBy = String.format("%s ASC", COLUMN_TIMESTAMP);
                cursor = database.query(TABLE_NAME, null, null, null, null, null, orderBy);

                while (cursor.moveToNext()) {
                    SoundEventBean.SoundEvent event = new SoundEventBean.SoundEvent();
                    String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));
                    long fcfdown = cursor.getLong(cursor.getColumnIndex(COLUMN_FCFDOWN));
                    long fcps = cursor.getLong(cursor.getColumnIndex(COLUMN_FCPS));
                    long pcplay = cursor.getLong(cursor.getColumnIndex(COLUMN_PCPLAY));
                    long pcdown = cursor.getLong(cursor.getColumnIndex(COLUMN_PCDOWN));
                    long pt = cursor.getLong(cursor.getColumnIndex(COLUMN_PT));
                    long fcp = cursor.getLong(cursor.getColumnIndex(COLUMN_FCP));
                    long fcfplay = cursor.getLong(cursor.getColumnIndex(COLUMN_FCFPLAY));

                    event.setMusicId(fileName);
                    event.setFcfdown(fcfdown);
                    event.setFcps(fcps);
                    event.setPcdown(pcdown);
                    event.setPcplay(pcplay);
                    event.setPt(pt);
                    event.setFcp(fcp);
                    event.setFcfplay(fcfplay);

                    // Start a new group whenever the day changes
                    if (timestamp != timestamp_previous) {
                        SoundEventBean soundEventBean = new SoundEventBean();
                        list = new ArrayList<>();
                        soundEventBean.setData(list);
                        timestamp_previous = timestamp;
                        soundEventBean.setTimestamp(timestamp_previous);
                        events.add(soundEventBean);
                    }

                    // list always refers to the data list of the newest bean, so timestamps A, A,
                    // B give two beans holding two events and one event.
                    list.add(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure part way through returns an empty list rather than a partial one.
                events.clear();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    release();
                }
            }
        }
        return events;
    }

    /**
     * Adds audioLength to the column named by audioType in the row for fileName and today.
     * audioType is used as a column name, so it must be one of the counter columns; any other
     * value makes the statement fail, and the error is printed.
     */
    public void updateEvent(String audioType, long audioLength, String fileName) {
        synchronized (writeLock) {
            try {
                // Truncates the current time to local midnight: a call at 14:30 stores that day's
                // 00:00:00.000, so every call on one day hits the same row for a file.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                String sql = String.format("update %s set %s = %s + %s", TABLE_NAME, audioType, audioType, audioLength);
                String conformSql = String.format(" where %s = ? and %s = ?", COLUMN_FILE_NAME, COLUMN_TIMESTAMP);
                acquire();
                // Counts rows for this file and day to choose between an insert and an addition to
                // the existing row.
                if (DatabaseUtils.queryNumEntries(database, TABLE_NAME, COLUMN_FILE_NAME + " = ? and " + COLUMN_TIMESTAMP + " = ?", new String[]{fileName, String.valueOf(calendar.getTimeInMillis())}) == 0) {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_FILE_NAME, fileName);
                    values.put(COLUMN_TIMESTAMP, calendar.getTimeInMillis());
                    values.put(audioType, audioLength);
                    // A new row starts with this counter set to audioLength and the other counters
                    // at their default 0.
                    database.insert(TABLE_NAME, null, values);
                } else {
                    sql += conformSql;
                    // Adds to the stored total instead of overwriting it: 300 stored plus 120
                    // gives 420.
                    database.execSQL(sql, new Object[]{fileName, calendar.getTimeInMillis()});
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                if (database != null) {
                    release();
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int ver = oldVersion; ver < newVersion; ver++) {
            if (ver == 4) {
                createTable(db);
            }
        }
    }
}
