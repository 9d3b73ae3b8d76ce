/*
 * Keeps sleep-recording data in one SQLite database: raw sound samples in sample_table, one row
 * per recording in tb_section, and monthly summaries in tb_section_all. Section readers mostly
 * select rows with mark -1. They either parse the cached volume_json, or, when it is empty, load
 * samples with the loader chosen by app_vcode, build bars and write the JSON back. Every query and
 * write method outside onCreate and onUpgrade wraps its work in openDatabase and closeDatabase,
 * which share a count so nested calls reuse one connection. The calendar field is a shared cutoff,
 * moved by querySections, for deleting raw samples of older sections.
 */
package app.audio.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.core.math.MathUtils;

import app.logging.core.Log2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.bean.Digest;
import com.evdavan.aio.bean.HistoryDigest;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.SleepVolume;
import com.evdavan.aio.bean.UserFeedbackEntity;
import com.evdavan.aio.bean.YearData;
import com.evdavan.aio.record.VipResultActivity;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import util.AudioLogger;
import util.IoUtils;
import util.JsonUtil;
import util.LogUtil;
import util.SleepRecordUtils;
import util.TaskRunner;
import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

/**
 * The class-level Range suppression covers every cursor.getX(cursor.getColumnIndex(name)) call in
 * this class. getColumnIndex returns -1 for a column that is not in the result, so each such call
 * depends on the named column being in that query's projection or select list. The class is a
 * process-wide singleton reached through getInstance, because the constructor is private.
 */
@SuppressLint("Range")
public class SampleDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "SampleDbHelper";
    public static final String DATABASE_NAME = "sample.db";

    public static final String SAMPLE_TABLE = "sample_table";
    public static final String MIN_COLUMN = "min";
    public static final String MAX_COLUMN = "max";
    public static final String AVG_COLUMN = "avg";
    public static final String COUNT_COLUMN = "count";
    public static final String DATE_COLUMN = "date";
    public static final String CHANNEL_COLUMN = "channel";
    public static final String BASE_DB_COLUMN = "base_db";
    /**
     * _section_id links a sample row to the tb_section row with the same section_id.
     * loadSamplesV1, loadSamplesV49, querySamplesAverageBaseDb, querySampleJson and the delete
     * methods filter on it. loadSamplesV37 and loadSamplesV47 select samples by an _id range
     * instead.
     */
    public static final String SAMPLE_SECTION_ID_COLUMN = "_section_id";

    /**
     * _sample_id and _sample_end_id on tb_section hold the first and last sample _id of a
     * recording. The V37 and V47 loaders use them as an inclusive id range, and querySectionsCount
     * compares them.
     */
    public static final String SAMPLE_ID_COLUMN = "_sample_id";
    public static final String SAMPLE_END_ID_COLUMN = "_sample_end_id";

    public static final String SECTION_RATINGS_COLUMN = "section_ratings";
    public static final String SECTION_SCORE_COLUMN = "section_score";
    public static final String NEW_SCORE_COLUMN = "new_score";
    public static final String APP_VCODE_COLUMN = "app_vcode";
    public static final String TEXT_NOTE_COLUMN = "text_note";
    public static final String DUR_GOAL_COLUMN = "dur_goal";
    public static final String DUR_FALL_SLEEP_COLUMN = "dur_fall_sleep";
    /**
     * pushed is read as 0 by queryPushDigests, compared with 2 by isSectionPushed, and excluded
     * when it equals 2 by querySectionsNotFullyPushed. resetPushed sets it to 0 on every row.
     */
    public static final String PUSHED_COLUMN = "pushed";
    /**
     * deleted is tested with isNull in the raw-SQL section lists. queryDeletedDigests instead
     * requires deleted = 0 together with mark -4, and queryPushDigests checks it in Java after the
     * query.
     */
    public static final String DELETED_COLUMN = "deleted";
    public static final String KEY_DURATION_COLUMN = "key_duration";
    /**
     * Holds the millisecond value parsed from the year-month text in section_date.
     * querySectionAllDigest orders months by this number, newest first.
     */
    public static final String KEY_DATETIMESTAMP_COLUMN = "key_datetimestamp";

    public static final String DURATION_COLUMN = "duration";

    public static final String FACTOR_PROPORTION_COLUMN = "factor_proportion";
    public static final String FEEDBACK_COLUMN = "feedback";
    public static final String VOLUME_JSON_COLUMN = "volume_json";
    public static final String PERCENT_COLUMN = "percent";
    public static final String ACC_MAX_DX_COLUMN = "acc_max_dx";
    public static final String SERVICE_TIME_COLUMN = "service_time";
    public static final String ACC_MAX_DY_COLUMN = "acc_max_dy";
    public static final String SERVICE_END_TIME_COLUMN = "service_end_time";
    public static final String KEY_ACTION_BATH_COLUMN = "key_action_bath";
    public static final String ACC_MAX_DZ_COLUMN = "acc_max_dz";
    public static final String SECTION_ID_COLUMN = "section_id";
    public static final String KEY_ACTION_WATER_COLUMN = "key_action_water";
    public static final String SECTION_TABLE = "tb_section";
    public static final String KEY_ACTION_LOVE_COLUMN = "key_action_love";
    public static final String SECTION_ALL_TABLE = "tb_section_all";
    public static final String KEY_ACTION_DREAM_COLUMN = "key_action_dream";
    /**
     * Name of the table dropped by DROP_SECTION_TABLE_SQL during an upgrade from version 8 or
     * lower. Current section rows live in tb_section.
     */
    public static final String LEGACY_SECTION_TABLE = "section_table";
    public static final String KEY_ACTION_BABY_COLUMN = "key_action_baby";
    public static final String SECTION_DATE_COLUMN = "section_date";
    /**
     * Preference key that onUpgrade sets to true when the stored database version is between 9 and
     * 16.
     */
    public static final String UPDATE_FLAG_KEY = "update";
    public static final String SECTION_START_DATE_COLUMN = "section_start_date";
    public static final String SECTION_END_DATE_COLUMN = "section_end_date";
    public static final String SECTION_MARK_COLUMN = "section_mark";
    public static final String FACTORS_COLUMN = "section_factors";
    public static final String CUSTOM_FACTORS_COLUMN = "section_custom_factors";


    /**
     * Values stored in section_mark. Readers in this class select finished sections with
     * SECTION_MARK_MINUS_ONE, and queryDeletedDigests uses the literal -4.
     */
    public static final int SECTION_MARK_ZERO = 0;
    public static final int SECTION_MARK_ONE = 1;
    public static final int SECTION_MARK_MINUS_ONE = -1;
    public static final int SECTION_MARK_MINUS_TWO = -2;
    public static final int SECTION_MARK_MINUS_THREE = -3;
    public static final int SECTION_MARK_MINUS_FOUR = -4;
    public static final int SECTION_MARK_MINUS_FIVE = -5;
    public static final int SECTION_MARK_MINUS_SIX = -6;

    /**
     * Milliseconds that one unit of a sample's count stands for. loadSamplesV47 multiplies count
     * by it, so a count of 150 means 60,000 ms, and a missing span no longer than one unit (400
     * ms) produces no gap row.
     */
    public static final int SAMPLE_UNIT_MS = 400;
    /**
     * Sentinel -1. insertSectionFull leaves the end date and end sample id columns NULL when given
     * it. loadSamplesV47 writes it as max on the gap rows it adds.
     */
    public static final int NO_VALUE = -1;
    /**
     * Each loader assigns this base level before reading. It stays on the section when the sample
     * query returns no rows or throws before the last row is read.
     */
    public static final int DEFAULT_BASE_DB = 25;

    /**
     * Positional %n$s specifiers place each name by its number. _id is AUTOINCREMENT, so SQLite
     * records the highest id ever issued in sqlite_sequence, which queryLastSampleIdFromSequence
     * reads. _section_id and the three acc_max columns have no NOT NULL, matching the columns
     * onUpgrade adds to older tables.
     */
    private static final String CREATE_SAMPLE_TABLE_SQL = String.format(
            "CREATE TABLE IF NOT EXISTS %1$s " +
                    "(%2$s INTEGER PRIMARY KEY AUTOINCREMENT , " +
                    "%3$s REAL NOT NULL, " +
                    "%4$s REAL NOT NULL, " +
                    "%5$s REAL NOT NULL, " +
                    "%6$s INTEGER NOT NULL, " +
                    "%7$s INTEGER NOT NULL, " +
                    "%8$s INTEGER NOT NULL, " +
                    "%9$s INTEGER NOT NULL, " +
                    "%10$s REAL NOT NULL, " +
                    "%11$s INTEGER, " +
                    "%12$s REAL, " +
                    "%13$s REAL, " +
                    "%14$s REAL);",
            "sample_table",
            "_id",
            "min",
            "max",
            "avg",
            "count",
            "date",
            "duration",
            "channel",
            "base_db",
            "_section_id",
            "acc_max_dx",
            "acc_max_dy",
            "acc_max_dz"
    );

    /**
     * onUpgrade runs this only when coming from version 8 or lower, and it discards every stored
     * sample before the table is recreated.
     */
    private static final String DROP_SAMPLE_TABLE_SQL = String.format(
            "DROP TABLE IF EXISTS %1$s",
            "sample_table"
    );

    /**
     * section_id is INTEGER PRIMARY KEY, so it is the table's rowid and its value comes from the
     * caller through insertSectionFull. Inserting an id that already exists makes
     * SQLiteDatabase.insert return -1. Only section_date and section_mark are NOT NULL; every
     * other column may be NULL until an update fills it.
     */
    private static final String CREATE_SECTION_TABLE_SQL = String.format(
            "CREATE TABLE IF NOT EXISTS %1$s " +
                    "(%2$s INTEGER PRIMARY KEY, " +
                    "%3$s INTEGER NOT NULL, " +
                    "%4$s INTEGER NOT NULL, " +
                    "%5$s INTEGER, " +
                    "%6$s TEXT, " +
                    "%7$s INTEGER, " +
                    "%8$s INTEGER, " +
                    "%9$s INTEGER, " +
                    "%10$s INTEGER, " +
                    "%11$s REAL, " +
                    "%12$s INTEGER, " +
                    "%13$s TEXT, " +
                    "%14$s INTEGER, " +
                    "%15$s INTEGER, " +
                    "%16$s INTEGER, " +
                    "%17$s INTEGER, " +
                    "%18$s TEXT, " +
                    "%19$s TEXT, " +
                    "%20$s INTEGER, " +
                    "%21$s TEXT, " +
                    "%22$s REAL, " +
                    "%23$s REAL, " +
                    "%24$s REAL, " +
                    "%25$s REAL);",
            "tb_section",
            "section_id",
            "section_date",
            "section_mark",
            "_sample_id",
            "section_factors",
            "section_ratings",
            "_sample_end_id",
            "section_end_date",
            "section_score",
            "new_score",
            "app_vcode",
            "text_note",
            "dur_goal",
            "dur_fall_sleep",
            "pushed",
            "deleted",
            "section_custom_factors",
            "factor_proportion",
            "feedback",
            "volume_json",
            "percent",
            "base_db",
            "service_time",
            "service_end_time"
    );

    /**
     * Drops the legacy section_table, not tb_section. onUpgrade runs it only for versions 8 or
     * lower, and then recreates tb_section with IF NOT EXISTS, so an existing tb_section is kept.
     */
    public static final String DROP_SECTION_TABLE_SQL = String.format(
            "DROP TABLE IF EXISTS %1$s",
            "section_table"
    );

    /**
     * Stores one row per month, keyed by the section_date text. A second plain insert for the same
     * month is rejected by the primary key. updateSectionAllTrend passes that same key as its
     * filter to DbUtils.insertOrUpdate.
     */
    private static final String CREATE_SECTION_ALL_TABLE_SQL = String.format(
            "CREATE TABLE IF NOT EXISTS %1$s " +
                    "(%2$s TEXT PRIMARY KEY, " +
                    "%3$s INTEGER, " +
                    "%4$s INTEGER, " +
                    "%5$s INTEGER, " +
                    "%6$s INTEGER, " +
                    "%7$s INTEGER, " +
                    "%8$s INTEGER, " +
                    "%9$s INTEGER, " +
                    "%10$s INTEGER, " +
                    "%11$s INTEGER, " +
                    "%12$s INTEGER, " +
                    "%13$s INTEGER, " +
                    "%14$s INTEGER);",
            "tb_section_all",
            "section_date",
            "section_start_date",
            "section_end_date",
            "section_score",
            "dur_goal",
            "dur_fall_sleep",
            "key_duration",
            "key_action_bath",
            "key_action_baby",
            "key_action_dream",
            "key_action_love",
            "key_action_water",
            "key_datetimestamp"
    );

    /**
     * Zero-length arrays serve only as monitors. SAMPLE_LOCK is public and guards most writes in
     * this class plus queryEarliestSectionDate. Java monitors are reentrant, so a thread holding
     * it may call another method that takes it.
     */
    public static final byte[] SAMPLE_LOCK = new byte[0];

    /**
     * Several reads take this monitor, among them queryPushDigests, querySectionMark and the
     * last-sample-id queries. It does not exclude writers that hold SAMPLE_LOCK, so such a read
     * can run between the steps of a write.
     */
    private static final byte[] SECTION_LOCK = new byte[0];

    /**
     * Makes getInstance log its event only on the first call in the process.
     */
    private static boolean initialized;

    /**
     * Counts openDatabase calls not yet matched by closeDatabase. The connection is fetched when
     * the count goes from 0 to 1 and closed when it returns to 0.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    /**
     * Application context rather than the caller's context. It is passed to
     * SleepRecordUtils.buildSectionBars and NoteDbHelper.getInstance, so the singleton holds no
     * reference to an activity.
     */
    private final Context appContext;

    /**
     * Connection shared by every method. openDatabase sets it on the first open; closeDatabase
     * closes it on the last close but leaves the field pointing at the closed object.
     */
    private SQLiteDatabase database;
    private static SampleDbHelper instance;

    /**
     * Cutoff against which section end dates are compared before raw samples are deleted. It holds
     * construction time until querySections replaces it with now minus 31 days. Methods that
     * declare their own local calendar do not change it.
     */
    Calendar calendar;

    /**
     * Private, so only getInstance creates the helper. Schema version 25 is passed to
     * SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when the stored version
     * is lower.
     */
    private SampleDbHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, 25);
        calendar = Calendar.getInstance();
        appContext = context.getApplicationContext();
    }

    /**
     * Writes dur_goal for one section under SAMPLE_LOCK. It runs only through
     * updateSectionDurGoalAsync. Failures are printed and dropped, and an id with no row is not
     * reported.
     */
    private void updateSectionDurGoal(long sectionStartId, long durGoal) {
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                String[] whereArgs = {"" + sectionStartId};
                ContentValues values = new ContentValues();
                values.put(DUR_GOAL_COLUMN, durGoal);
                database.update(SECTION_TABLE, values, SECTION_ID_COLUMN + "=?", whereArgs);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                // The null check pairs with openDatabase. If getWritableDatabase failed on the
                // first open, openDatabase has already undone its count and set database to null,
                // so skipping closeDatabase keeps openCount balanced. Every method in this class
                // repeats this guard.
                if (database != null) {
                    closeDatabase();
                }
            }
        }
    }

    /**
     * 查询版本号37的报告数据
     */
    private SectionModel loadSamplesV37(SectionModel section) {
        // Loads the samples between the section's start and end sample ids in blocks of five
        // consecutive ids, one ContentValues per block. It adds them to section.samples and
        // returns the same section object. It opens the database but takes no lock.
        final String methodName = "querySamplesV37, ";

        Cursor cursor = null;
        try {
            String sql = buildSampleGroupSql(section.startSampleId, section.endSampleId);
            openDatabase();
            cursor = database.rawQuery(sql, null);
            // totalCount is the number of groups, not of raw rows. Twenty-three consecutive ids
            // starting at startSampleId form five groups (offsets 0–4, 5–9, …, 20–22).
            section.totalCount = cursor.getCount();
            String message = methodName + "totalCount = " + section.totalCount;
            StringBuilder builder = new StringBuilder();

            // The default is set first, so an empty result, or an exception before the last row is
            // read, leaves baseDb at 25.
            section.baseDb = DEFAULT_BASE_DB;
            if (cursor.getCount() > 0) {
                // baseDb comes from the last row the cursor returns. The grouped query has no
                // ORDER BY, so this is the group SQLite emits last.
                if (cursor.moveToPosition(cursor.getCount() - 1)) {
                    section.baseDb = cursor.getFloat(cursor.getColumnIndex(BASE_DB_COLUMN));
                }
                message = methodName + "baseDb = " + section.baseDb;

                // moveToPosition fails only outside 0..count-1, so the break is just a guard. Each
                // row gets a new ContentValues that carries the section's newScore and appVcode
                // next to the sample fields, so later bar building can read them per sample.
                for (int index = 0; index < cursor.getCount(); index++) {
                    if (!cursor.moveToPosition(index)) {
                        break;
                    }
                    float min = cursor.getFloat(cursor.getColumnIndex(MIN_COLUMN));
                    float max = cursor.getFloat(cursor.getColumnIndex(MAX_COLUMN));
                    float avg = cursor.getFloat(cursor.getColumnIndex(AVG_COLUMN));
                    long count = cursor.getLong(cursor.getColumnIndex(COUNT_COLUMN));
                    long date = cursor.getLong(cursor.getColumnIndex(DATE_COLUMN));
                    // In this grouped query, duration is the sum of the durations in the five-id
                    // block, and date is the earliest date in it.
                    long duration = cursor.getLong(cursor.getColumnIndex(DURATION_COLUMN));

                    ContentValues values = new ContentValues();
                    // _id here is the largest id in the block, not the id of any single stored row
                    // the other fields came from.
                    values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
                    values.put(MIN_COLUMN, min);
                    values.put(MAX_COLUMN, max);
                    values.put(AVG_COLUMN, avg);
                    values.put(COUNT_COLUMN, count);
                    values.put(DATE_COLUMN, date);
                    values.put(DURATION_COLUMN, duration);
                    values.put(CHANNEL_COLUMN, cursor.getLong(cursor.getColumnIndex(CHANNEL_COLUMN)));
                    values.put(BASE_DB_COLUMN, cursor.getFloat(cursor.getColumnIndex(BASE_DB_COLUMN)));
                    values.put(NEW_SCORE_COLUMN, section.newScore);
                    values.put(APP_VCODE_COLUMN, section.appVcode);
                    section.samples.add(values);
                }
            }

            message = methodName + "maxStrings " + builder;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        String message = methodName + "section = " + section;
        return section;
    }

    /**
     * 查询版本号47的报告数据
     */
    private void loadSamplesV47(SectionModel section) {
        // Loads the samples between the start and end ids in five-minute buckets measured from
        // sectionStartDate. Before any bucket whose time is not covered by its samples, it adds a
        // gap row.
        Cursor cursor = null;
        try {
            // The first query only counts the raw rows in the id range for totalCount. Its cursor
            // is closed before the grouped query reuses the variable, so only one cursor is open
            // at a time.
            String sql = String.format(" select * from %s ", SAMPLE_TABLE);
            sql += String.format(" where %s >= %s and %s <= %s ",
                    "_id",
                    section.startSampleId,
                    "_id",
                    section.endSampleId);
            openDatabase();
            cursor = database.rawQuery(sql, null);
            section.totalCount = cursor.getCount();
            IoUtils.closeQuietly(cursor);

            // See buildSectionSampleSql: each resulting row is one five-minute bucket whose date
            // is the bucket's end time.
            sql = buildSectionSampleSql(section.startSampleId, section.endSampleId, section.sectionStartDate);

            cursor = database.rawQuery(sql, null);

            section.baseDb = DEFAULT_BASE_DB;
            if (cursor.getCount() > 0) {
                if (cursor.moveToPosition(cursor.getCount() - 1)) {
                    section.baseDb = cursor.getFloat(cursor.getColumnIndex(BASE_DB_COLUMN));
                }

                for (int index = 0; index < cursor.getCount(); index++) {
                    if (!cursor.moveToPosition(index)) {
                        break;
                    }
                    float min = cursor.getFloat(cursor.getColumnIndex(MIN_COLUMN));
                    float max = cursor.getFloat(cursor.getColumnIndex(MAX_COLUMN));
                    float avg = cursor.getFloat(cursor.getColumnIndex(AVG_COLUMN));
                    long date = cursor.getLong(cursor.getColumnIndex(DATE_COLUMN));
                    long duration;
                    // The first bucket gets a fixed 60,000 ms in place of its SQL duration. Later
                    // buckets use the SQL value clamped to at least 0, so a negative date
                    // difference counts as no time.
                    if (index == 0) {
                        duration = 60 * 1000;
                    } else {
                        duration = cursor.getLong(cursor.getColumnIndex(DURATION_COLUMN));
                        duration = MathUtils.clamp(duration, 0, Long.MAX_VALUE);
                    }
                    long count = cursor.getLong(cursor.getColumnIndex(COUNT_COLUMN));
                    // Worked example: a duration of 300,000 and a count of 500 give actualDurtaion
                    // 200,000 and a gap of 100,000 ms. A count of 800 would make the difference
                    // negative, which the clamp turns into 0. The upper bound of the clamp keeps
                    // the gap within int range.
                    long actualDurtaion = count * SAMPLE_UNIT_MS;
                    //计算中断时长
                    long intDur = MathUtils.clamp(duration - actualDurtaion, 0, Integer.MAX_VALUE);

                    ContentValues values = new ContentValues();
                    values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
                    values.put(MIN_COLUMN, min);
                    values.put(MAX_COLUMN, max);
                    values.put(AVG_COLUMN, avg);
                    values.put(COUNT_COLUMN, count);
                    values.put(DATE_COLUMN, date);
                    // The stored duration is the measured time, not the SQL duration. When there
                    // is a gap, the bucket row and its gap row add back up to the SQL duration:
                    // 200,000 plus 100,000 gives 300,000.
                    values.put(DURATION_COLUMN, actualDurtaion);
                    values.put(CHANNEL_COLUMN, cursor.getLong(cursor.getColumnIndex(CHANNEL_COLUMN)));
                    values.put(BASE_DB_COLUMN, cursor.getFloat(cursor.getColumnIndex(BASE_DB_COLUMN)));
                    values.put(NEW_SCORE_COLUMN, section.newScore);
                    values.put(APP_VCODE_COLUMN, section.appVcode);

                    //计入打点中断数据
                    if (intDur > SAMPLE_UNIT_MS) {
                        // The gap row copies the bucket's values, sets max to NO_VALUE and carries
                        // the gap as its duration. It is added before the bucket row, so it comes
                        // first in section.samples. Gaps of 400 ms or less produce no row.
                        ContentValues intVs = new ContentValues(values);
                        intVs.put(MAX_COLUMN, NO_VALUE);
                        intVs.put(DURATION_COLUMN, intDur);
                        section.samples.add(intVs);
                    }
                    section.samples.add(values);
                }
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
    }

    private void addColumn(SQLiteDatabase db, String table, String name, String type) {

        // Each ALTER runs in its own try, so a column that already exists, which SQLite rejects as
        // a duplicate, does not stop the rest. onUpgrade calls this for its full column list on
        // every version above 8.
        try {
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s", table, name, type);
            db.execSQL(sql);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 构建获取打点数据的查询语句
     */
    private String buildSampleGroupSql(long startSampleId, long endSampleId) {
        // Groups rows in the inclusive _id range into blocks of five consecutive ids, using
        // integer division of the id offset. With startSampleId 100, ids 100 to 104 form group 0
        // and 105 to 109 form group 1. Each group yields its largest _id, the average of max, the
        // earliest date, the largest base_db and the summed duration. min, avg, count and channel
        // are bare columns whose values SQLite takes from one row of the group.
        int groupCount = 5;
        String sql = String.format("select %s, %s, %s, %s, %s, %s, %s, %s, %s",
                String.format("max(%s) as %s", "_id", "_id"),
                String.format("avg(%s) as %s", MAX_COLUMN, MAX_COLUMN),
                String.format("min(%s) as %s", DATE_COLUMN, DATE_COLUMN),
                String.format("max(%s) as %s", BASE_DB_COLUMN, BASE_DB_COLUMN),
                String.format("(sum(%s)) as %s", DURATION_COLUMN, DURATION_COLUMN),
                MIN_COLUMN,
                AVG_COLUMN,
                COUNT_COLUMN,
                CHANNEL_COLUMN
        );
        sql += String.format(" from %s", SAMPLE_TABLE);
        sql += String.format(" where %s >= %s and %s <= %s",
                "_id", startSampleId,
                "_id", endSampleId);

        sql += String.format(" group by cast(( " +
                "(%s - %s) / %s)" +
                " as int)", "_id", startSampleId, groupCount);
        return sql;
    }

    /**
     * 构建获取打点数据的查询语句
     */
    private String buildSectionSampleSql(long startSampleId, long endSampleId, long startDate) {
        // Buckets rows into five-minute windows measured from startDate. Both timestamps are first
        // cut to whole minutes by integer division, and the minute difference is then divided by
        // 5. A sample 7 minutes after startDate gets index 7 / 5 = 1, and one 4 minutes after gets
        // 0.
        int groupCount = 5;
        // The select list uses this index to date each bucket at its end, startDate + (index + 1)
        // × 5 minutes. The bucket with index 1 is therefore dated startDate + 600,000 ms.
        String groupIndex = String.format(" (                cast(" +
                "  ( ((ST1.date/1000)/60) - ((%s/1000)/60) ) / " +
                "5 as int)         ) ", startDate);
        // duration is the earliest date in the bucket minus the earliest date among the rows whose
        // _id is one lower. Those rows come from the self-join, and for a row with no predecessor
        // the join gives NULL. count is summed over the bucket, while min, avg and channel are
        // bare columns from one of its rows.
        String sql = String.format("select %s, %s, %s, %s, %s, %s, ST1.%s, ST1.%s, ST1.%s, ST1.%s, %s",
                String.format("max(ST1.%s) as %s", "_id", "_id"),
                String.format("avg(ST1.%s) as %s", MAX_COLUMN, MAX_COLUMN),
                String.format("min(%s + (%s + 1) * (%s * 60 * 1000) ) as %s",
                        startDate,
                        groupIndex,
                        groupCount,
                        DATE_COLUMN),
                String.format("max(ST1.%s) as %s", BASE_DB_COLUMN, BASE_DB_COLUMN),
                String.format("(min(ST1.%s) - min(ST2.%s)) as %s", DATE_COLUMN, DATE_COLUMN, DURATION_COLUMN),
                String.format("(sum(ST1.%s)) as %s", COUNT_COLUMN, COUNT_COLUMN),
                MIN_COLUMN,
                AVG_COLUMN,
                COUNT_COLUMN,
                CHANNEL_COLUMN,
                " GROUP_CONCAT(datetime(ST1.date/1000, 'unixepoch', 'localtime')) as concat_dates "
        );
        // ST2 is the same table joined on the _id one below ST1's, which supplies the date of each
        // row's predecessor. LEFT JOIN keeps rows that have no predecessor.
        sql += String.format(" from %s ST1 left join %s ST2 on ST2._id = ST1._id - 1 ", SAMPLE_TABLE, SAMPLE_TABLE);
        sql += String.format(" where ST1.%s >= %s and ST1.%s <= %s ",
                "_id", startSampleId,
                "_id", endSampleId);

        // The grouping key repeats the groupIndex arithmetic, so each group matches the end-time
        // label the select list computes for it.
        sql += String.format(" group by cast( ( ( " +
                        "(ST1.%s/1000)/60 - " +
                        "(%s/1000)/60 ) / %s)" +
                        " as int) ",
                DATE_COLUMN,
                startDate,
                groupCount);

        return sql;
    }


    /**
     * Lazy singleton. The first call logs an event once and creates the helper from the
     * application context. Later calls return the same object and ignore the context they are
     * given.
     */
    public static SampleDbHelper getInstance(Context context) {
        if (!initialized) {
            initialized = true;
            FirebaseEventUtil.logMessage(TAG,
                    "get");
        }
        if (instance == null) {
            instance = new SampleDbHelper(context);
        }

        return instance;
    }

    /**
     * Picks the loader by the version code stored with the section: 49 and above uses V49, 47–48
     * uses V47, 37–46 uses V37, and anything lower uses V1, including 0 from a NULL column. For
     * example, appVcode 48 goes to loadSamplesV47. Every loader fills section.samples, totalCount
     * and baseDb in place.
     */
    private void loadSamplesByVersion(SectionModel section) {
        long appVcode = section.appVcode;
        if (appVcode >= 49) {
            loadSamplesV49(section);
        } else if (appVcode >= 47) {
            loadSamplesV47(section);
        } else if (appVcode >= 37) {
            loadSamplesV37(section);
        } else {
            loadSamplesV1(section);
        }
    }

    /**
     * 插入按月汇总的报告数据
     */
    public void insertSectionAll(List<YearData> yearDataList) {
        // Inserts one tb_section_all row per month in a single open, under SAMPLE_LOCK. For a
        // month already present, SQLiteDatabase.insert returns -1 instead of throwing, so that
        // month keeps its old values. No transaction wraps the loop, so rows inserted before an
        // exception stay written.
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                for (YearData yearData : yearDataList) {
                    ContentValues values = new ContentValues();
                    values.put(SECTION_DATE_COLUMN, yearData.getDate());
                    values.put(SECTION_START_DATE_COLUMN, yearData.getSectionStart());
                    values.put(SECTION_END_DATE_COLUMN, yearData.getSectionEnd());

                    values.put(SECTION_SCORE_COLUMN, yearData.getSectionScore());
                    values.put(DUR_GOAL_COLUMN, yearData.getDurGoal());
                    values.put(KEY_DURATION_COLUMN, yearData.getDuration());

                    values.put(KEY_ACTION_BABY_COLUMN, yearData.getBabyCare());
                    values.put(KEY_ACTION_BATH_COLUMN, yearData.getUseBathroom());
                    values.put(KEY_ACTION_DREAM_COLUMN, yearData.getDream());
                    values.put(KEY_ACTION_LOVE_COLUMN, yearData.getLove());
                    values.put(KEY_ACTION_WATER_COLUMN, yearData.getDrinkWater());
                    // querySectionAllDigest orders months by this parsed number rather than by the
                    // section_date text.
                    values.put(KEY_DATETIMESTAMP_COLUMN, TimeFormatter.parseDateToMillis(yearData.getDate(),TimeFormatter.yearMonthPattern));
                    database.insert(SECTION_ALL_TABLE, null, values);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }

    }


    /**
     * Writes factor_proportion for one section through DbUtils.insertOrUpdate, filtered on
     * section_id. Returns the helper's result, or -1 if anything throws.
     */
    public int updateSectionFactorProportion(long sectionStartId, String proportion) {
        synchronized (SAMPLE_LOCK) {
            int res = -1;
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(FACTOR_PROPORTION_COLUMN, proportion);
                res = DbUtils.insertOrUpdate(database, SECTION_TABLE, SECTION_ID_COLUMN
                        + "=?", new String[]{"" + sectionStartId}, values, null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }


    /**
     * Returns true only when the update changed at least one row. A missing section or a thrown
     * error gives false. Unlike the insertOrUpdate writers, this method never creates a row.
     */
    public boolean updateSectionMark(long sectionStartId, long sectionMark) {
        final String methodName = "db::updateSectionMark, ";
        String message = methodName + "sectionId / sectionMark = " + sectionStartId + "/ " + sectionMark;
        boolean result = false;
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                String[] whereArgs = {"" + sectionStartId};
                ContentValues values = new ContentValues();
                values.put(SECTION_MARK_COLUMN, sectionMark);
                int res = database.update(SECTION_TABLE, values, SECTION_ID_COLUMN
                        + "=?", whereArgs);
                result = res > 0;
            } catch (Throwable throwable) {
                message = methodName + "Throwable = " + throwable;
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return result;
        }
    }

    /*
     * 查询老的DB
     */
    public void loadSamplesV1(SectionModel section) {
        // Loads every sample whose _section_id equals the section id, with no id or date bounds
        // and no grouping, one ContentValues per stored row.
        final String methodName = "querySamplesV1, ";
        Cursor cursor = null;
        try {
            openDatabase();
            String selection = SAMPLE_SECTION_ID_COLUMN + " = ?";
            String[] whereArgs = {"" + section.section_id};
            String[] columns = {
                    "min",
                    "max",
                    "avg",
                    "count",
                    "date",
                    "duration",
                    "channel",
                    "_id",
                    "base_db"
            };
            cursor = database.query("sample_table", columns, selection, whereArgs, null, null, null);

            section.totalCount = cursor.getCount();

            String message = methodName + "section.totalCount = " + section.totalCount;
            section.baseDb = DEFAULT_BASE_DB;
            if (cursor.getCount() > 0) {
                if (cursor.moveToPosition(cursor.getCount() - 1)) {
                    section.baseDb = cursor.getFloat(cursor.getColumnIndex(BASE_DB_COLUMN));
                }
                message = methodName + "section.baseDb = " + section.baseDb;

                for (int index = 0; index < cursor.getCount(); index++) {
                    if (!cursor.moveToPosition(index)) {
                        break;
                    }
                    float min = cursor.getFloat(cursor.getColumnIndex("min"));
                    float max = cursor.getFloat(cursor.getColumnIndex("max"));
                    float avg = cursor.getFloat(cursor.getColumnIndex("avg"));
                    long count = cursor.getLong(cursor.getColumnIndex("count"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                    ContentValues values = new ContentValues();
                    values.put(MIN_COLUMN, min);
                    values.put(MAX_COLUMN, max);
                    values.put(AVG_COLUMN, avg);
                    values.put(COUNT_COLUMN, count);
                    values.put(DATE_COLUMN, date);
                    values.put(DURATION_COLUMN, duration);
                    values.put(CHANNEL_COLUMN, cursor.getLong(cursor.getColumnIndex(CHANNEL_COLUMN)));
                    values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
                    values.put(BASE_DB_COLUMN, cursor.getFloat(cursor.getColumnIndex(BASE_DB_COLUMN)));
                    values.put(NEW_SCORE_COLUMN, section.newScore);
                    values.put(APP_VCODE_COLUMN, section.appVcode);
                    section.samples.add(values);
                }
            }

            // Sections with version code 22 or below and no stored score get one computed from the
            // section after its samples are loaded. The result is kept only on the model; this
            // method does not write it to tb_section.
            if (section.newScore <= 0 && section.appVcode <= 22) {
                section.newScore = VipResultActivity.calculateScoreFromSection(section);
                LogUtil.log(TAG, "SCORE::" + methodName + "newScore = " + section.newScore);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
    }

    /**
     * 查询版本号49的报告数据
     */
    public void loadSamplesV49(SectionModel section) {
        // Loads a section's raw samples by _section_id, bounded inclusively by its start and end
        // dates, without grouping. It also copies the acc_max_dx, acc_max_dy and acc_max_dz
        // columns into each ContentValues.
        final String methodName = "querySamplesV49, ";
        Cursor cursor = null;
        try {
            openDatabase();
            String selection = SAMPLE_SECTION_ID_COLUMN + " = ? AND " + DATE_COLUMN + " >= ? AND " + DATE_COLUMN + " <= ?";
            String[] whereArgs = {"" + section.section_id, "" + section.sectionStartDate, "" + section.sectionEndDate};
            String[] columns = {
                    "min",
                    "max",
                    "avg",
                    "count",
                    "date",
                    "duration",
                    "channel",
                    "_id",
                    "base_db",
                    "acc_max_dx",
                    "acc_max_dy",
                    "acc_max_dz"
            };
            cursor = database.query(SAMPLE_TABLE, columns, selection, whereArgs, null, null, null);

            section.totalCount = cursor.getCount();

            String message = methodName + "section.totalCount = " + section.totalCount;
            section.baseDb = DEFAULT_BASE_DB;
            if (cursor.getCount() > 0) {
                if (cursor.moveToPosition(cursor.getCount() - 1)) {
                    section.baseDb = cursor.getFloat(cursor.getColumnIndex(BASE_DB_COLUMN));
                }
                message = methodName + "section.baseDb = " + section.baseDb;

                // Each positive avg is averaged with the running value, so later samples weigh
                // more. Starting from 0, avgs of 40 then 50 give 20, then 35. Rows with avg 0 or
                // below leave the value unchanged.
                float ambientNoise = 0;
                for (int index = 0; index < cursor.getCount(); index++) {
                    if (!cursor.moveToPosition(index)) {
                        break;
                    }
                    float min = cursor.getFloat(cursor.getColumnIndex(MIN_COLUMN));
                    float max = cursor.getFloat(cursor.getColumnIndex(MAX_COLUMN));
                    float avg = cursor.getFloat(cursor.getColumnIndex(AVG_COLUMN));
                    long count = cursor.getLong(cursor.getColumnIndex(COUNT_COLUMN));
                    long date = cursor.getLong(cursor.getColumnIndex(DATE_COLUMN));
                    long duration = cursor.getLong(cursor.getColumnIndex(DURATION_COLUMN));
                    //环境噪音取平均值的滚动均值
                    if (avg > 0) {
                        ambientNoise = (ambientNoise + avg) / 2;
                    }
                    ContentValues values = new ContentValues();
                    values.put(MIN_COLUMN, min);
                    values.put(MAX_COLUMN, max);
                    values.put(AVG_COLUMN, avg);
                    values.put(COUNT_COLUMN, count);
                    values.put(DATE_COLUMN, date);
                    values.put(DURATION_COLUMN, duration);
                    values.put(CHANNEL_COLUMN, cursor.getLong(cursor.getColumnIndex(CHANNEL_COLUMN)));
                    values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
                    values.put(BASE_DB_COLUMN, cursor.getFloat(cursor.getColumnIndex(BASE_DB_COLUMN)));
                    values.put(ACC_MAX_DX_COLUMN, cursor.getFloat(cursor.getColumnIndex(ACC_MAX_DX_COLUMN)));
                    values.put(ACC_MAX_DY_COLUMN, cursor.getFloat(cursor.getColumnIndex(ACC_MAX_DY_COLUMN)));
                    values.put(ACC_MAX_DZ_COLUMN, cursor.getFloat(cursor.getColumnIndex(ACC_MAX_DZ_COLUMN)));
                    values.put(NEW_SCORE_COLUMN, section.newScore);
                    values.put(APP_VCODE_COLUMN, section.appVcode);
                    section.samples.add(values);
                }
                // Set only when rows were found. With none, section.ambientNoise keeps its
                // previous value.
                section.ambientNoise = ambientNoise;
            }

            // Same rule as loadSamplesV1: only version codes of 22 or below with a score of 0 or
            // less get a score computed, and it stays on the model.
            if (section.newScore <= 0 && section.appVcode <= 22) {
                section.newScore = VipResultActivity.calculateScoreFromSection(section);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
    }

    /**
     * Writes section_ratings through DbUtils.insertOrUpdate and returns its result, or -1 if
     * anything throws.
     */
    public int updateSectionRatings(long sectionStartId, long rating) {
        synchronized (SAMPLE_LOCK) {
            int res = -1;
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SECTION_RATINGS_COLUMN, rating);
                res = DbUtils.insertOrUpdate(database, SECTION_TABLE, SECTION_ID_COLUMN
                        + "=?", new String[]{"" + sectionStartId}, values, null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }


    /**
     * Writes section_score, new_score and app_vcode together. A changed app_vcode changes which
     * loader loadSamplesByVersion picks the next time this section's samples are read.
     */
    public int updateSectionScore(long sectionStartId, long score, float newScore, long appVcode) {
        synchronized (SAMPLE_LOCK) {
            int res = -1;
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SECTION_SCORE_COLUMN, score);
                values.put(NEW_SCORE_COLUMN, newScore);
                values.put(APP_VCODE_COLUMN, appVcode);
                res = DbUtils.insertOrUpdate(database, SECTION_TABLE, SECTION_ID_COLUMN
                        + "=?", new String[]{"" + sectionStartId}, values, null);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }


    /**
     * Runs only for a new database file and creates all three tables. Every statement uses IF NOT
     * EXISTS, which lets onUpgrade reuse these strings on tables that may already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SAMPLE_TABLE_SQL);
        db.execSQL(CREATE_SECTION_TABLE_SQL);
        db.execSQL(CREATE_SECTION_ALL_TABLE_SQL);
    }

    /**
     * The two blocks are independent. A version from 9 to 16 first creates tb_section and sets the
     * update flag, then also goes through the else branch that adds columns. Version 8 or lower
     * drops the sample and legacy section tables and recreates everything. Every version above 8
     * runs the full addColumn list and relies on addColumn ignoring columns that already exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > 8 && oldVersion < 17) {
            db.execSQL(CREATE_SECTION_TABLE_SQL);
            PreferenceUtil.putBooleanPref(UPDATE_FLAG_KEY, true);
        }

        if (oldVersion <= 8) {
            db.execSQL(DROP_SAMPLE_TABLE_SQL);
            db.execSQL(CREATE_SAMPLE_TABLE_SQL);
            db.execSQL(DROP_SECTION_TABLE_SQL);
            db.execSQL(CREATE_SECTION_TABLE_SQL);
            db.execSQL(CREATE_SECTION_ALL_TABLE_SQL);
        } else {
            try {
                addColumn(db, SAMPLE_TABLE, "_section_id", "INTEGER");
                addColumn(db, SAMPLE_TABLE, "acc_max_dx", "REAL");
                addColumn(db, SAMPLE_TABLE, "acc_max_dy", "REAL");
                addColumn(db, SAMPLE_TABLE, "acc_max_dz", "REAL");

                addColumn(db, SECTION_TABLE, "section_custom_factors", "TEXT");
                addColumn(db, SECTION_TABLE, "factor_proportion", "TEXT");
                addColumn(db, SECTION_TABLE, "feedback", "INTEGER");
                addColumn(db, SECTION_TABLE, "volume_json", "TEXT");
                addColumn(db, SECTION_TABLE, "percent", "REAL");
                addColumn(db, SECTION_TABLE, "base_db", "REAL");
                addColumn(db, SECTION_TABLE, "service_time", "REAL");
                addColumn(db, SECTION_TABLE, "service_end_time", "REAL");

                // Creates tb_section_all for databases that do not have it yet; IF NOT EXISTS
                // makes this a no-op otherwise.
                db.execSQL(CREATE_SECTION_ALL_TABLE_SQL);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * 查询离现在最近6个月的最早的报告日期
     */
    public long queryEarliestSectionDate() {
        // Returns the section_date of the oldest mark -1 section that started within the last six
        // months, counted from now. Returns -1 when there is none or the query throws. LIMIT 0,1
        // skips no rows and takes one, so the while loop runs at most once.
        long res = -1;
        Cursor cursor = null;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -6);
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                cursor = database.rawQuery("SELECT " +
                        SECTION_DATE_COLUMN +
                        " FROM " +
                        SECTION_TABLE + " WHERE " +
                        SECTION_MARK_COLUMN +
                        " = -1 AND " +
                        SECTION_DATE_COLUMN + " >= " +
                        calendar.getTimeInMillis() +
                        " ORDER BY " + SECTION_DATE_COLUMN + " ASC" +
                        " LIMIT 0" + ",1", null);
                while (cursor.moveToNext()) {
                    res = cursor.getLong(0);
                }
            } catch (Throwable throwable) {
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }

    /**
     * Counts mark -1 sections whose end sample id is not below their start id. A NULL
     * _sample_end_id reads as 0, so an unfinished section with a positive start id is skipped.
     * Errors are swallowed, and the count reached so far is returned.
     */
    public int querySectionsCount() {
        Cursor cursor = null;
        int res = 0;
        try {
            openDatabase();
            String[] columns = {SECTION_ID_COLUMN, SAMPLE_ID_COLUMN, SAMPLE_END_ID_COLUMN};
            String selection = SECTION_MARK_COLUMN + " = ?";
            String[] whereArgs = {SECTION_MARK_MINUS_ONE + ""};
            cursor = database.query(SECTION_TABLE,
                    columns, selection, whereArgs, null, null, null);

            while (cursor.moveToNext()) {
                long start = cursor.getLong(cursor.getColumnIndex(SAMPLE_ID_COLUMN));
                long end = cursor.getLong(cursor.getColumnIndex(SAMPLE_END_ID_COLUMN));
                long duration = end - start;
                if (duration < 0) continue;
                res++;
            }

        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return res;

    }

    /**
     * Returns non-deleted mark -1 sections whose pushed is not 2, oldest first, with volume bars
     * filled. It may delete sections or samples while it reads.
     */
    public List<SectionModel> querySectionsNotFullyPushed() {
        List<SectionModel> sections = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDatabase();
            // %1s to %24s are minimum widths, not argument positions. The 24 arguments are
            // consumed in order, and short ones are padded with leading spaces, which SQL ignores.
            // pushed != 2 is not true for a NULL pushed, so rows whose pushed was never set are
            // left out too.
            String sql = String.format("select %1s,%2s,%3s,%4s,%5s,%6s," +
                            "%7s,%8s,%9s,%10s,%11s,%12s," +
                            "%13s,%14s,%15s,%16s,%17s,%18s" +
                            " FROM %19s" +
                            " WHERE %20s = %21s" +
                            " AND deleted isNull AND %22s != %23s" +
                            " ORDER BY %24s",
                    SAMPLE_ID_COLUMN, FACTORS_COLUMN, SECTION_ID_COLUMN, SECTION_DATE_COLUMN, SECTION_END_DATE_COLUMN, SAMPLE_END_ID_COLUMN,
                    SECTION_RATINGS_COLUMN, SECTION_SCORE_COLUMN, NEW_SCORE_COLUMN, APP_VCODE_COLUMN, DUR_GOAL_COLUMN, DUR_FALL_SLEEP_COLUMN,
                    CUSTOM_FACTORS_COLUMN, "volume_json", "percent", "base_db", "pushed", "deleted",
                    SECTION_TABLE,
                    SECTION_MARK_COLUMN, SECTION_MARK_MINUS_ONE,
                    "pushed", "2",
                    SECTION_DATE_COLUMN);
            cursor = database.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                SectionModel section = new SectionModel();
                // Values are read by their position in the select list above, so reordering its
                // arguments changes which field each index fills.
                section.startSampleId = cursor.getLong(0);
                section.factors = cursor.getString(1);
                section.section_id = cursor.getLong(2);
                section.sectionStartDate = cursor.getLong(3);
                section.sectionEndDate = cursor.getLong(4);
                section.endSampleId = cursor.getLong(5);
                section.sectionRatings = cursor.getLong(6);
                section.newScore = cursor.getFloat(8);
                section.appVcode = cursor.getLong(9);
                section.customFactors = cursor.getString(12);
                section.volumeJson = cursor.getString(13);
                section.percent = cursor.getFloat(14);
                section.baseDb = cursor.getFloat(15);
                section.pushed = cursor.getInt(16);
                section.deleted = cursor.getInt(17);
                // When there is no cached volume_json, samples are loaded. If none exist, the
                // section row and its samples are deleted and the section is left out of the
                // result. Otherwise, bars are built, serialized and written back with
                // updateSectionVolume, so later reads parse the JSON instead.
                if (TextUtils.isEmpty(section.volumeJson)) {
                    // This call and updateSectionVolume open the database inside this method's own
                    // open. openCount only moves between 1 and 2, so the connection behind the
                    // outer cursor stays open.
                    loadSamplesByVersion(section);
                    if (section.samples.isEmpty()) {
                        AudioLogger.logMessage(section.section_id + "查询列表发现报告无效删除");
                        deleteSection(section.section_id);
                        continue;
                    }
                    SleepRecordUtils.buildSectionBars(appContext, section);
                    section.volumeJson = JsonUtil.gson.toJson(section.volumeBars);
                    updateSectionVolume(section.section_id,
                            section.percent,
                            section.volumeJson,
                            section.baseDb,
                            section.fallAsleepDuration);
                } else {
                    section.volumeBars = JsonUtil.gson.fromJson(section.volumeJson, new TypeToken<List<SleepVolume>>() {
                    }.getType());
                    // With cached bars, raw samples are deleted when the section ended before the
                    // calendar field. Before querySections has run, that field holds construction
                    // time; afterward it holds now minus 31 days.
                    SleepRecordUtils.countStages(section);
                    //报告结束时间早于calendar时，删除已计算完成的打点数据
                    if (section.sectionEndDate < calendar.getTimeInMillis()) {
                        AudioLogger.logMessage(section.section_id + ">>>删除计算完成得打点数据");
                        deleteSamples(section.section_id);
                    }
                }
                sections.add(section);
            }

        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return sections;
    }

    /**
     * Writes deleted for one section through DbUtils.insertOrUpdate, with section_id in the values
     * as well as in the filter. Returns the helper's result, or -1 on error.
     */
    public int updateDeleted(long sectionStartId, long deleted) {
        int res = -1;
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SECTION_ID_COLUMN, sectionStartId);
                values.put(DELETED_COLUMN, deleted);
                String[] whereArgs = {"" + sectionStartId};
                res = DbUtils.insertOrUpdate(database, SECTION_TABLE, SECTION_ID_COLUMN + " =?", whereArgs, values, null);
            } catch (Throwable throwable) {
                String tag = SyncHelper.TAG;
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        String tag = SyncHelper.TAG;
        return res;
    }

    /**
     * Returns mark -1 sections whose section_date falls in [start, end), oldest first. It never
     * deletes empty sections or old samples. Goal and fall-asleep values are read by name with
     * defaults of 28,800,000 ms (8 hours) and -1.
     */
    public List<SectionModel> querySectionsInRange(long start, long end) {
        List<SectionModel> sections = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDatabase();
            // Positions matter here: index 16 repeats section_ratings and fills section.rating,
            // while dur_goal and dur_fall_sleep appear twice and are read by name.
            String[] columns = {"_sample_id",
                    "section_factors",
                    "section_id",
                    "section_date",
                    "section_end_date",

                    "_sample_end_id",
                    "section_ratings",
                    "section_score",
                    "new_score",
                    "app_vcode",

                    "dur_goal",
                    "dur_fall_sleep",
                    "section_custom_factors",
                    "volume_json",
                    "percent",
                    "base_db",
                    "section_ratings",

                    "dur_goal",
                    "dur_fall_sleep"
            };
            String selection = "section_mark = ? AND section_date >= ? AND section_date < ?";
            String orderBy = String.format("%s ASC", SECTION_DATE_COLUMN);
            String[] whereArgs = {SECTION_MARK_MINUS_ONE + "", start + "", end + ""};
            cursor = database.query(SECTION_TABLE,
                    columns, selection, whereArgs, null, null, orderBy);
            while (cursor.moveToNext()) {
                SectionModel section = new SectionModel();
                section.startSampleId = cursor.getLong(0);
                section.factors = cursor.getString(1);
                section.section_id = cursor.getLong(2);
                section.sectionStartDate = cursor.getLong(3);
                section.sectionEndDate = cursor.getLong(4);
                section.endSampleId = cursor.getLong(5);
                section.sectionRatings = cursor.getLong(6);
                section.newScore = cursor.getFloat(8);
                section.appVcode = cursor.getLong(9);
                section.customFactors = cursor.getString(12);
                section.volumeJson = cursor.getString(13);
                section.percent = cursor.getFloat(14);
                section.baseDb = cursor.getFloat(15);
                section.rating = cursor.getInt(16);
                // With no cached JSON, bars are rebuilt and stored. updateSectionVolume writes
                // dur_goal from the duration_goal preference, not from this section.
                if (TextUtils.isEmpty(section.volumeJson)) {
                    loadSamplesByVersion(section);
                    SleepRecordUtils.buildSectionBars(appContext, section);
                    section.volumeJson = JsonUtil.gson.toJson(section.volumeBars);
                    updateSectionVolume(section.section_id,
                            section.percent,
                            section.volumeJson,
                            section.baseDb,
                            section.fallAsleepDuration);
                } else {
                    section.volumeBars = JsonUtil.gson.fromJson(section.volumeJson, new TypeToken<List<SleepVolume>>() {
                    }.getType());
                    SleepRecordUtils.countStages(section);
                }
                section.durationGoal = SyncHelper.getLongSafely(cursor, DUR_GOAL_COLUMN, 28800000L);
                section.fallAsleepDuration = SyncHelper.getLongSafely(cursor, DUR_FALL_SLEEP_COLUMN, -1L);
                sections.add(section);

            }

        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return sections;
    }

    /**
     * Sets feedback to 1 for one section through DbUtils.insertOrUpdate, with section_id in the
     * values as well as the filter. Returns the helper's result, or -1 on error.
     */
    public int updateFeedback(long sectionStartId) {
        synchronized (SAMPLE_LOCK) {
            int res = -1;
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SECTION_ID_COLUMN, sectionStartId);
                values.put(FEEDBACK_COLUMN, 1);
                res = DbUtils.insertOrUpdate(database, SECTION_TABLE, SECTION_ID_COLUMN + "=?", new String[]{"" + sectionStartId}, values, null);
            } catch (Throwable throwable) {
                String tag = SyncHelper.TAG;
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }

    /**
     * Inserts one sample linked by _section_id and returns the new _id from SQLiteDatabase.insert,
     * or -1 if the insert fails or anything throws. With AUTOINCREMENT, ids rise in insertion
     * order, which is what the id-range loaders select on.
     */
    public long insertSample(long sectionId, float min, float max, float avg, long count, long date, long duration, int channel, float baseDb,
                             float dx, float dy, float dz) {
        synchronized (SAMPLE_LOCK) {
            long res = -1;
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SAMPLE_SECTION_ID_COLUMN, sectionId);
                values.put(MIN_COLUMN, min);
                values.put(MAX_COLUMN, max);
                values.put(AVG_COLUMN, avg);
                values.put(COUNT_COLUMN, count);
                values.put(DATE_COLUMN, date);
                values.put(DURATION_COLUMN, duration);
                values.put(CHANNEL_COLUMN, channel);
                values.put(BASE_DB_COLUMN, baseDb);
                values.put(ACC_MAX_DX_COLUMN, dx);
                values.put(ACC_MAX_DY_COLUMN, dy);
                values.put(ACC_MAX_DZ_COLUMN, dz);

                res = database.insert(SAMPLE_TABLE, null, values);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }

    /**
     * Collects the id and date span of sections with pushed 0 and deleted 0, under SECTION_LOCK.
     * The SQL filters only on pushed. The Java check then drops rows whose deleted is nonzero, and
     * a NULL deleted reads as 0 and is kept. Rows with a NULL pushed never match.
     */
    public ArrayList<Digest> queryPushDigests() {
        final String methodName = "queryPushes, ";
        String tag = SyncHelper.TAG;
        ArrayList<Digest> res = new ArrayList<>();
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {SECTION_ID_COLUMN, SECTION_DATE_COLUMN, SECTION_END_DATE_COLUMN, PUSHED_COLUMN, DELETED_COLUMN};
                String selection = PUSHED_COLUMN + " = ?";
                String[] selectionArgs = {"0"};
                cursor = database.query(SECTION_TABLE, columns, selection, selectionArgs, null, null, null);

                while (cursor.moveToNext()) {
                    Digest digest = new Digest();
                    digest.section_id = cursor.getLong(0);
                    digest.section_start_date = cursor.getLong(1);
                    digest.section_end_date = cursor.getLong(2);

                    long pushed = cursor.getLong(3);
                    long deleted = cursor.getLong(4);
                    String message = methodName + "sectionEndId / pushed / deleted = " + digest.section_id + " / " + pushed + " / " + deleted;
                    if (pushed == 0 && deleted == 0) {
                        res.add(digest);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        String message = methodName + "res = " + res;
        return res;
    }

    /**
     * Writes pushed for one section through DbUtils.insertOrUpdate, with section_id in the values
     * as well as the filter. Returns the helper's result, or -1 on error.
     */
    public int updatePushed(long sectionStartId, long pushed) {
        final String methodName = "updatePushed, ";
        String tag = SyncHelper.TAG;
        String message = methodName + "sectionEndId / pushed = " + sectionStartId + " / " + pushed;
        synchronized (SAMPLE_LOCK) {
            int res = -1;
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SECTION_ID_COLUMN, sectionStartId);
                values.put(PUSHED_COLUMN, pushed);
                res = DbUtils.insertOrUpdate(database, SECTION_TABLE, SECTION_ID_COLUMN + "=?", new String[]{"" + sectionStartId}, values, null);
            } catch (Throwable throwable) {
                message = methodName + "Throwable = " + throwable;
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }

    /**
     * Shorter form of insertSectionFull. Fall-asleep duration and score are -1, newScore is -1 so
     * new_score stays NULL, and pushed starts at 0, which lets queryPushDigests pick up the
     * section while deleted is NULL or 0.
     */
    public long insertSection(long sectionStartId,
                              long sectionStartDate,
                              long sectionEndDate,
                              long sectionMark,
                              long startSampleId,
                              long endSampleId,
                              String factors,
                              String customFactors,
                              long ratings,
                              long appVcode,
                              long durGoal,
                              long serviceTime) {
        return insertSectionFull(
                sectionStartId,
                sectionStartDate,
                sectionEndDate,
                sectionMark,
                startSampleId,
                endSampleId,
                factors,
                customFactors,
                ratings,
                appVcode,
                durGoal,
                -1,
                -1,
                -1,
                0,
                serviceTime);
    }

    /**
     * Sets pushed to 0 on every section row, with no WHERE clause. queryPushDigests then returns
     * all of them again, except rows with a nonzero deleted.
     */
    public void resetPushed() {
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                database.execSQL("update " + SECTION_TABLE + " set " + PUSHED_COLUMN + " = 0");
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
    }

    /**
     * Returns the mean max of the samples in the inclusive id range that also belong to sectionId,
     * clamped to 0..120. Negative maxes are skipped: 40, -1 and 50 give 90 / 2 = 45. With no
     * qualifying rows, or on error, the baseDb passed in is returned unchanged.
     */
    public float querySamplesAverageBaseDb(long sectionId, long startId, long endId, float baseDb) {
        final String methodName = "querySamplesAvg, ";
        String message = methodName + "startId/endId = " + startId + "/" + endId;

        Cursor cursor = null;
        try {
            String sql = String.format("SELECT * FROM %s WHERE %s >= %s AND %s <= %s AND %s = %s", SAMPLE_TABLE,
                    "_id", startId, "_id", endId, SAMPLE_SECTION_ID_COLUMN, sectionId);
            openDatabase();
            cursor = database.rawQuery(sql, null);
            // avg is a float, so fractions are kept in the sum and in avg / count. Maxes 40.7 and
            // 41.6 give a sum of 82.3, and 82.3 / 2 = 41.15.
            float avg = 0;
            long count = 0;
            while (cursor.moveToNext()) {
                float max = cursor.getFloat(cursor.getColumnIndex(MAX_COLUMN));
                if (max >= 0) {
                    avg += max;
                    count++;
                }
            }
            // count > 0 guards the division. The avg > 0 test also keeps the caller's value when
            // every qualifying max is 0.
            if (avg > 0 && count > 0) {
                baseDb = avg / count;
                // A mean above 120, such as 130, comes back as 120.
                baseDb = MathUtils.clamp(baseDb, 0.0F, 120.0F);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        message = methodName + "res = " + baseDb;
        return baseDb;
    }

    /**
     * Caches the computed percent, volume JSON, base level and fall-asleep duration for a section
     * through DbUtils.insertOrUpdate. dur_goal is stamped with the duration_goal preference at the
     * time of the call (default 28,800,000 ms), not with a value from the section. Errors are
     * printed and dropped.
     */
    public void updateSectionVolume(long sectionId,
                                    float percent,
                                    String volumeJson,
                                    float baseDb,
                                    long fallAsleepDuration) {
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SECTION_ID_COLUMN, sectionId);
                values.put(PERCENT_COLUMN, percent);
                values.put(VOLUME_JSON_COLUMN, volumeJson);
                values.put(BASE_DB_COLUMN, baseDb);
                long goal = PreferenceUtil.getLongPref("duration_goal", 28800000L);
                values.put(DUR_GOAL_COLUMN, goal);
                values.put(DUR_FALL_SLEEP_COLUMN, fallAsleepDuration);
                String[] whereArgs = {"" + sectionId};
                DbUtils.insertOrUpdate(database, SECTION_TABLE, SECTION_ID_COLUMN + " =?", whereArgs, values, null);
            } catch (Throwable throwable) {
                String tag = SyncHelper.TAG;
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
    }

    /**
     * Inserts a full tb_section row and returns its rowid. Because section_id is the INTEGER
     * PRIMARY KEY, that rowid equals sectionStartId; the result is -1 if the id already exists or
     * anything throws. NO_VALUE for the end date or end sample id leaves that column NULL until
     * updateSectionEnd writes it, and newScore -1 leaves new_score NULL.
     */
    public long insertSectionFull(long sectionStartId,
                                  long sectionStartDate,
                                  long sectionEndDate,
                                  long sectionMark,
                                  long startSampleId,
                                  long endSampleId,
                                  String factors,
                                  String customFactors,
                                  long ratings,
                                  long appVcode,
                                  long durGoal,
                                  long fallSleep,
                                  long score,
                                  float newScore,
                                  int pushed,
                                  long serviceTime) {
        synchronized (SAMPLE_LOCK) {
            long res = -1;
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SECTION_ID_COLUMN, sectionStartId);
                values.put(SECTION_DATE_COLUMN, sectionStartDate);
                if (sectionEndDate != NO_VALUE)
                    values.put(SECTION_END_DATE_COLUMN, sectionEndDate);
                values.put(SECTION_MARK_COLUMN, sectionMark);
                values.put(SAMPLE_ID_COLUMN, startSampleId);
                if (endSampleId != NO_VALUE)
                    values.put(SAMPLE_END_ID_COLUMN, endSampleId);
                values.put(FACTORS_COLUMN, factors);
                values.put(CUSTOM_FACTORS_COLUMN, customFactors);
                values.put(SECTION_RATINGS_COLUMN, ratings);
                values.put(APP_VCODE_COLUMN, appVcode);
                values.put(DUR_GOAL_COLUMN, durGoal);
                values.put(DUR_FALL_SLEEP_COLUMN, fallSleep);
                values.put(PUSHED_COLUMN, pushed);
                values.put(SECTION_SCORE_COLUMN, score);
                values.put(SERVICE_TIME_COLUMN, serviceTime);
                if (newScore != -1)
                    values.put(NEW_SCORE_COLUMN, newScore);
                res = database.insert(SECTION_TABLE, null, values);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }

    /**
     * Completes a section by writing mark, end date, end sample id and service end time in one
     * update. Returns the number of changed rows: 0 when sectionStartId has no row, -1 on error.
     * It never creates a row.
     */
    public int updateSectionEnd(long sectionStartId,
                                long sectionEndDate,
                                long sectionMark,
                                long endSampleId,
                                long serviceEndTime) {
        synchronized (SAMPLE_LOCK) {
            int res = -1;
            try {
                openDatabase();
                ContentValues values = new ContentValues();
                values.put(SECTION_MARK_COLUMN, sectionMark);
                values.put(SECTION_END_DATE_COLUMN, sectionEndDate);
                values.put(SAMPLE_END_ID_COLUMN, endSampleId);
                values.put(SERVICE_END_TIME_COLUMN, serviceEndTime);
                res = database.update(SECTION_TABLE, values, SECTION_ID_COLUMN + "=?", new String[]{"" + sectionStartId});
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }


    /**
     * Writes monthly rows through DbUtils.insertOrUpdate, filtered on each month's section_date
     * text, unlike the plain inserts in insertSectionAll. A null list returns before the database
     * is opened.
     */
    public void updateSectionAllTrend(List<YearData> yearDataList) {
        final String methodName = "updateSectionAllTrend, ";
        if (yearDataList == null) return;
        synchronized (SAMPLE_LOCK) {

            try {
                String message = methodName + "yearDataList = " + yearDataList.size();
                openDatabase();
                for (YearData yearData : yearDataList) {
                    ContentValues values = new ContentValues();
                    values.put(SECTION_DATE_COLUMN, yearData.getDate());
                    values.put(SECTION_START_DATE_COLUMN, yearData.getSectionStart());
                    values.put(SECTION_END_DATE_COLUMN, yearData.getSectionEnd());

                    values.put(SECTION_SCORE_COLUMN, yearData.getSectionScore());
                    values.put(DUR_GOAL_COLUMN, yearData.getDurGoal());
                    values.put(KEY_DURATION_COLUMN, yearData.getDuration());

                    values.put(KEY_ACTION_BABY_COLUMN, yearData.getBabyCare());
                    values.put(KEY_ACTION_BATH_COLUMN, yearData.getUseBathroom());
                    values.put(KEY_ACTION_DREAM_COLUMN, yearData.getDream());
                    values.put(KEY_ACTION_LOVE_COLUMN, yearData.getLove());
                    values.put(KEY_ACTION_WATER_COLUMN, yearData.getDrinkWater());
                    values.put(KEY_DATETIMESTAMP_COLUMN, TimeFormatter.parseDateToMillis(yearData.getDate(),TimeFormatter.yearMonthPattern));
                    DbUtils.insertOrUpdate(database, SECTION_ALL_TABLE, SECTION_DATE_COLUMN + "=?", new String[]{yearData.getDate()}, values, null);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }

    }

    /**
     * Deletes every monthly row without taking SAMPLE_LOCK, so it does not wait for
     * insertSectionAll or updateSectionAllTrend to finish.
     */
    public void clearSectionAll() {
        try {
            openDatabase();
            database.execSQL("delete from " + SECTION_ALL_TABLE);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            if (database != null) {
                closeDatabase();
            }
        }
    }

    /**
     * Returns up to 12 monthly rows, newest key_datetimestamp first, as YearData objects. Year and
     * month are parsed from the section_date text, and start and end hours and minutes are parsed
     * from the stored time text when an end time exists.
     */
    public List<YearData> querySectionAllDigest() {
        final String methodName = "querySectionAllDigest, ";
        List<YearData> yearDataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDatabase();
            String[] columns = {
                    SECTION_DATE_COLUMN, // 0
                    SECTION_START_DATE_COLUMN, // 1
                    SECTION_END_DATE_COLUMN, // 2
                    SECTION_SCORE_COLUMN, // 3
                    DUR_GOAL_COLUMN, // 4
                    DUR_FALL_SLEEP_COLUMN, // 5
                    KEY_DURATION_COLUMN, // 6
                    KEY_ACTION_BABY_COLUMN, // 7
                    KEY_ACTION_BATH_COLUMN, // 8
                    KEY_ACTION_DREAM_COLUMN, // 9
                    KEY_ACTION_LOVE_COLUMN, // 10
                    KEY_ACTION_WATER_COLUMN, // 11
                    KEY_DATETIMESTAMP_COLUMN, // 12
            };
            String orderBy = String.format("%s desc", KEY_DATETIMESTAMP_COLUMN);
            // The last argument is the LIMIT, so at most 12 months come back.
            cursor = database.query(SECTION_ALL_TABLE, columns, null, null, null, null, orderBy, "12");
            while (cursor.moveToNext()) {
                String date = cursor.getString(0);
                String sectionStart = cursor.getString(1);
                String sectionEnd = cursor.getString(2);
                float sectionScore = cursor.getFloat(3);
                long durGoal = cursor.getLong(4);
                long duration = cursor.getLong(6);
                int babyCare = cursor.getInt(7);
                int useBathroom = cursor.getInt(8);
                int dream = cursor.getInt(9);
                int love = cursor.getInt(10);
                int drinkWater = cursor.getInt(11);
                long datetimestamp = cursor.getLong(12);
                YearData yearData = new YearData();
                yearData.setDate(date);
                yearData.setSectionScore(sectionScore);
                yearData.setSectionStart(sectionStart);
                yearData.setSectionEnd(sectionEnd);
                yearData.setDurGoal(durGoal);
                yearData.setDuration(duration);
                yearData.setBabyCare(babyCare);
                yearData.setUseBathroom(useBathroom);
                yearData.setDream(dream);
                yearData.setLove(love);
                yearData.setDrinkWater(drinkWater);
                yearData.setDateTimeStamp(datetimestamp);
                //日期格式为 年-月
                String[] dateParts = date.split("-");
                // A section_date without a '-' or with non-numeric parts throws here. The catch
                // then ends the loop, and the months already read are returned.
                yearData.setYear(Integer.parseInt(dateParts[0]));
                yearData.setMonth(Integer.parseInt(dateParts[1]));
                // Times are parsed only when sectionEnd is non-empty. Both are split at ':' into
                // hour and minute, so 23:45 gives hour 23 and minute 45.
                if (!TextUtils.isEmpty(sectionEnd)) {
                    //时间格式为 时:分
                    String[] startParts = sectionStart.split(":");
                    yearData.setSectionStartHour(Integer.parseInt(startParts[0]));
                    yearData.setSectionStartMin(Integer.parseInt(startParts[1]));
                    String[] endParts = sectionEnd.split(":");
                    yearData.setSectionEndHour(Integer.parseInt(endParts[0]));
                    yearData.setSectionEndMin(Integer.parseInt(endParts[1]));
                }
                yearDataList.add(yearData);
            }
        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        String message = methodName + "res = " + yearDataList;
        return yearDataList;
    }

    /**
     * Runs the same 12-row query as querySectionAllDigest and returns its row count, so the result
     * is at most 12, or -1 if the query throws.
     */
    public int querySectionAllDigestCount() {
        Cursor cursor = null;
        int count;
        try {
            openDatabase();
            String[] columns = {
                    SECTION_DATE_COLUMN,
                    SECTION_START_DATE_COLUMN,
                    SECTION_END_DATE_COLUMN,
                    SECTION_SCORE_COLUMN,
                    DUR_GOAL_COLUMN,
                    DUR_FALL_SLEEP_COLUMN,
                    KEY_DURATION_COLUMN,
                    KEY_ACTION_BABY_COLUMN,
                    KEY_ACTION_BATH_COLUMN,
                    KEY_ACTION_DREAM_COLUMN,
                    KEY_ACTION_LOVE_COLUMN,
                    KEY_ACTION_WATER_COLUMN,
                    KEY_DATETIMESTAMP_COLUMN
            };
            String orderBy = String.format("%s desc", KEY_DATETIMESTAMP_COLUMN);
            cursor = database.query(SECTION_ALL_TABLE, columns, null, null, null, null, orderBy, "12");
            count = cursor.getCount();
        } catch (Throwable throwable) {
            count = -1;
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return count;
    }

    /**
     * Dumps every column of every sample in a section into a JSON object whose result array holds
     * one object per row. All values, numbers included, are taken with getString. A section with
     * no samples gives an empty array; any failure returns null.
     */
    public String querySampleJson(long sectionId) {
        String json = null;
        Cursor cursor = null;
        try {
            String sql = String.format("SELECT * FROM %s WHERE %s = %s", SAMPLE_TABLE, SAMPLE_SECTION_ID_COLUMN, sectionId);
            openDatabase();
            cursor = database.rawQuery(sql, null);

            JsonObject object = new JsonObject();
            JsonArray array = new JsonArray();
            object.add("result", array);
            while (cursor.moveToNext()) {
                int colCount = cursor.getColumnCount();
                JsonObject jsonObject = new JsonObject();
                for (int i = 0; i < colCount; i++) {
                    String colName = cursor.getColumnName(i);
                    String col = cursor.getString(i);
                    jsonObject.addProperty(colName, col);
                }
                array.add(jsonObject);
            }
            json = object.toString();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return json;
    }


    /**
     * Returns the last mark -1 section the cursor yields, with bars rebuilt or parsed. The query
     * has no ORDER BY. Returns null when there is no such section or anything throws. This reader
     * never deletes sections or samples.
     */
    public SectionModel queryLastSection() {
        SectionModel section = new SectionModel();
        Cursor cursor = null;
        try {
            openDatabase();
            String[] columns = {
                    SAMPLE_ID_COLUMN,
                    FACTORS_COLUMN,
                    SECTION_ID_COLUMN,
                    SECTION_DATE_COLUMN,
                    SECTION_END_DATE_COLUMN,

                    SAMPLE_END_ID_COLUMN,
                    SECTION_RATINGS_COLUMN,
                    SECTION_SCORE_COLUMN,
                    NEW_SCORE_COLUMN,
                    APP_VCODE_COLUMN,

                    DUR_GOAL_COLUMN,
                    DUR_FALL_SLEEP_COLUMN,
                    CUSTOM_FACTORS_COLUMN,
                    "volume_json",
                    "percent",
                    "base_db",
                    "pushed",
            };
            String selection = SECTION_MARK_COLUMN + " = ?";
            String[] whereArgs = {SECTION_MARK_MINUS_ONE + ""};
            cursor = database.query(SECTION_TABLE, columns, selection, whereArgs, null, null, null);
            if (cursor.moveToLast()) {
                section.startSampleId = cursor.getLong(0);
                section.factors = cursor.getString(1);
                section.section_id = cursor.getLong(2);
                section.sectionStartDate = cursor.getLong(3);
                section.sectionEndDate = cursor.getLong(4);

                section.endSampleId = cursor.getLong(5);
                section.sectionRatings = cursor.getLong(6);
                section.newScore = cursor.getFloat(8);
                section.appVcode = cursor.getLong(9);

                section.customFactors = cursor.getString(12);
                section.volumeJson = cursor.getString(13);
                section.percent = cursor.getFloat(14);
                section.baseDb = cursor.getFloat(15);
                section.pushed = cursor.getInt(16);

                if (TextUtils.isEmpty(section.volumeJson)) {
                    loadSamplesByVersion(section);
                    SleepRecordUtils.buildSectionBars(appContext, section);
                    section.volumeJson = JsonUtil.gson.toJson(section.volumeBars);
                    updateSectionVolume(section.section_id,
                            section.percent,
                            section.volumeJson,
                            section.baseDb,
                            section.fallAsleepDuration);
                } else {
                    section.volumeBars = JsonUtil.gson.fromJson(section.volumeJson, new TypeToken<List<SleepVolume>>() {
                    }.getType());
                    SleepRecordUtils.countStages(section);
                }
            } else {
                return null;
            }

        } catch (Throwable throwable) {
            return null;
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return section;
    }

    /**
     * Returns end date minus start date of the newest mark -1 section that started before
     * sectionStartDate. Returns 0 when none exists or on error. Ordering by section_date
     * descending makes the first row the newest.
     */
    public long queryLastSectionDuration(long sectionStartDate) {
        final String methodName = "GOAL::queryLastSectionDuration, ";
        String message = methodName + "sectionStartDate = " + sectionStartDate;
        long res = 0;
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        SECTION_ID_COLUMN,
                        SECTION_DATE_COLUMN,
                        SECTION_END_DATE_COLUMN,
                        SECTION_MARK_COLUMN
                };
                String selection = SECTION_DATE_COLUMN + " < ? AND " + SECTION_MARK_COLUMN + " = ?";
                String orderBy = String.format("%s DESC", SECTION_DATE_COLUMN);
                String[] whereArgs = {"" + sectionStartDate, SECTION_MARK_MINUS_ONE + ""};
                cursor = database.query(SECTION_TABLE,
                        columns, selection, whereArgs, null, null, orderBy);
                if (cursor.moveToNext()) {
                    long sectionId = cursor.getLong(cursor.getColumnIndex(SECTION_ID_COLUMN));
                    long sectionMark = cursor.getLong(cursor.getColumnIndex(SECTION_MARK_COLUMN));
                    long startDate = cursor.getLong(1);
                    long endDate = cursor.getLong(2);
                    long duration = endDate - startDate;
                    res = duration;
                    message = methodName + "sectionId, sectionMark, startDate, endDate = " +
                            sectionId + ", " + sectionMark + ", " + startDate + ", " + endDate;
                }
            } catch (Throwable throwable) {
                message = methodName + "Throwable = " + throwable;
                throwable.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                IoUtils.closeQuietly((Closeable) null);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        message = methodName + "res = " + res;
        return res;
    }

    /**
     * Hands the dur_goal write to TaskRunner, so this returns before the write runs and reports
     * neither success nor failure.
     */
    public void updateSectionDurGoalAsync(long sectionStartId,long durGoal){
        TaskRunner.execute("updateSectionDurGoal", () -> updateSectionDurGoal(sectionStartId, durGoal));
    }

    /**
     * Returns the mark of the section with this id. Returns 0 when there is no such row or on
     * error, and that default equals SECTION_MARK_ZERO.
     */
    public long querySectionMark(long sectionStartId) {
        long res = 0;
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        SECTION_ID_COLUMN,
                        SECTION_MARK_COLUMN
                };
                String selection = SECTION_ID_COLUMN + " = ?";
                String[] whereArgs = {"" + sectionStartId};
                cursor = database.query(SECTION_TABLE,
                        columns, selection, whereArgs, null, null, null);
                if (cursor.moveToNext()) {
                    long sectionMark = cursor.getLong(cursor.getColumnIndex(SECTION_MARK_COLUMN));
                    res = sectionMark;
                }
            } catch (Throwable throwable) {
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return res;
    }

    /**
     * Writes dur_fall_sleep and returns true only when at least one row changed; a missing section
     * or an error gives false.
     */
    public boolean updateSectionDurFallSleep(long sectionStartId, long fallSleepDuration) {
        final String methodName = "db::GOAL::updateSectionDurFallSleep, ";
        String message = methodName + "sectionStartId / durGoal = " + sectionStartId + " / " + fallSleepDuration;
        boolean result = false;
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                String[] whereArgs = {"" + sectionStartId};
                ContentValues values = new ContentValues();
                values.put(DUR_FALL_SLEEP_COLUMN, fallSleepDuration);
                int res = database.update(SECTION_TABLE, values, SECTION_ID_COLUMN
                        + "=?", whereArgs);
                result = res > 0;
            } catch (Throwable throwable) {
                message = "db::updateSectionDurFallSleep, Throwable = " + throwable;
                throwable.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return result;
        }
    }


    /**
     * Sample count per minute of the span, as a percentage. A span of 480 minutes with 240 samples
     * gives 50. Equal dates make the divisor 0, and float division then yields Infinity, or NaN
     * when sampleSize is also 0.
     */
    public float calculateSamplePercent(long startDate, long endDate, long sampleSize) {
        float sectionDuration = (endDate - startDate) / (60 * 1000f);
        float percent = sampleSize / sectionDuration * 100;
        return percent;
    }

    /**
     * Lists the id, start sample id and version code of every mark -1 section, oldest first, as
     * ContentValues. The start id is stored under the key sample_start_id, not under the
     * _sample_id column name.
     */
    public List<ContentValues> querySectionInfos() {
        List<ContentValues> sections = new ArrayList<>();
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        SECTION_ID_COLUMN,
                        SAMPLE_ID_COLUMN,
                        APP_VCODE_COLUMN
                };
                String selection = SECTION_MARK_COLUMN + " = ?";
                String orderBy = String.format("%s ASC", SECTION_DATE_COLUMN);
                String[] whereArgs = {SECTION_MARK_MINUS_ONE + ""};
                cursor = database.query(SECTION_TABLE,
                        columns, selection, whereArgs, null, null, orderBy);
                while (cursor.moveToNext()) {
                    long sectionId = cursor.getLong(0);
                    long samplesSartId = cursor.getLong(1);
                    long appVcode = cursor.getLong(2);
                    ContentValues section = new ContentValues();
                    section.put(SECTION_ID_COLUMN, sectionId);
                    section.put("sample_start_id", samplesSartId);
                    section.put(APP_VCODE_COLUMN, appVcode);
                    sections.add(section);
                }
            } catch (Throwable throwable) {
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
            return sections;
        }

    }

    /**
     * Deletes every sample of one section by _section_id and returns true unless the statement
     * throws. The id goes into the SQL as a number. The section list readers call this once a
     * section's bars are cached and it ended before the calendar cutoff.
     */
    public boolean deleteSamples(long sectionId) {
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                database.execSQL("delete from " + SAMPLE_TABLE + " where " + SAMPLE_SECTION_ID_COLUMN + "=" + sectionId);
                return true;
            } catch (Throwable throwable) {
                return false;
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
    }


    /**
     * Builds one entry per tb_section row of any mark, walking the cursor from last to first, so
     * the list is in reverse of SQLite's return order. Service times are set only when positive.
     * percent is read with getLong, so 45.7 becomes 45.
     */
    public List<UserFeedbackEntity> querySectionLogs() {
        final String methodName = "querySectionLogs, ";
        List<UserFeedbackEntity> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDatabase();
            String[] columns = {
                    SECTION_ID_COLUMN, // 0
                    SECTION_DATE_COLUMN, // 1
                    SECTION_MARK_COLUMN, // 2
                    SAMPLE_ID_COLUMN, // 3
                    SECTION_RATINGS_COLUMN, // 4
                    PERCENT_COLUMN, // 5
                    SECTION_END_DATE_COLUMN, // 6
                    SERVICE_TIME_COLUMN, // 7
                    SERVICE_END_TIME_COLUMN, // 8
                    APP_VCODE_COLUMN, // 9
            };
            cursor = database.query(SECTION_TABLE, columns, null, null, null, null, null);
            String message = methodName + "getCount = " + cursor.getCount();
            if (cursor.getCount() > 0) {
                if (cursor.moveToLast()) {
                    do {
                        UserFeedbackEntity log = new UserFeedbackEntity();
                        log.setSectionId(cursor.getLong(0));
                        log.setStartDate(cursor.getLong(1));
                        log.setMark(cursor.getLong(2));
                        log.setStartSampleId(cursor.getLong(3));
                        log.setRating(cursor.getLong(4));
                        log.setPercent(cursor.getLong(5));
                        log.setEndDate(cursor.getLong(6));
                        long startTime = cursor.getLong(7);
                        if (startTime > 0) {
                            log.setServiceStartTime(startTime);
                        }
                        long endTime = cursor.getLong(8);
                        if (endTime > 0) {
                            log.setServiceEndTime(endTime);
                        }
                        log.setAppCode((int) cursor.getLong(9));
                        result.add(log);
                    } while (cursor.moveToPrevious());
                }
            }
        } catch (Throwable throwable) {
        } finally {
            // The cursor is closed directly here; the null check covers a query that threw before
            // a cursor was returned.
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Runs the same delete as deleteSamples: all samples whose _section_id matches, returning
     * false only when the statement throws.
     */
    public boolean deleteSamplesBySection(long sectionId) {
        synchronized (SAMPLE_LOCK) {
            try {
                openDatabase();
                database.execSQL("delete from " + SAMPLE_TABLE + " where " + SAMPLE_SECTION_ID_COLUMN + "=" + sectionId);
                return true;
            } catch (Throwable throwable) {
                return false;
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
    }


    /**
     * Returns the _id of the last row an unordered sample query yields, or 0 when there are no
     * samples. Compare queryLastSampleIdFromSequence, which still reports the highest id after
     * rows are deleted.
     */
    public long queryLastSampleId() {
        synchronized (SECTION_LOCK) {
            long res = 0;
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        "_id"
                };
                cursor = database.query(SAMPLE_TABLE,
                        columns, null, null, null, null, null);
                if (cursor.moveToLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    res = id;
                }
            } catch (Throwable throwable) {
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }

    }

    /**
     * Reads the sample table's entry in sqlite_sequence, where SQLite keeps the largest
     * AUTOINCREMENT id ever issued. After ids 1 to 10 are inserted and all deleted, this returns
     * 10 while queryLastSampleId returns 0. Returns 0 when the table has no entry yet or on error.
     */
    public long queryLastSampleIdFromSequence() {
        final String methodName = "DB::queryLastSampleId, ";
        synchronized (SECTION_LOCK) {
            long res = 0;
            Cursor cursor = null;
            try {
                openDatabase();
                cursor = database.rawQuery("SELECT * FROM SQLITE_SEQUENCE",null);
                while (cursor.moveToNext()){
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String message = "UNF::" + methodName + "name = " + name;
                    if(SAMPLE_TABLE.equalsIgnoreCase(name)){
                        String seq = cursor.getString(cursor.getColumnIndex("seq"));
                        long id = Long.parseLong(seq);
                        message = "UNF::" + methodName + "seq = " + id;
                        res = id;
                        break;
                    }
                }
            } catch (Throwable throwable) {
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }
    }

    /**
     * Among mark -1 sections that start before 07:00 on the day after time, returns two start
     * dates: the newest section with percent at least 30, and the oldest section. Returns null
     * when there are fewer than three such sections, none reaches 30, or an error occurs.
     */
    public long[] queryQualifiedSectionRange(long time) {
        long[] res = null;
        Cursor cursor = null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, 7);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The hour is set before the day is added. A time at 23:00 and a time at 02:00 on the
            // same day both give a cutoff of 07:00 the next day.
            calendar.add(Calendar.DATE, 1);
            long timeTomorrow = calendar.getTimeInMillis();
            openDatabase();
            String[] columns = {
                    SECTION_DATE_COLUMN, // 0
                    PERCENT_COLUMN, // 1
            };
            String selection = SECTION_MARK_COLUMN + " = ? AND " + SECTION_DATE_COLUMN + " < ?";
            String orderBy = String.format("%s DESC", SECTION_DATE_COLUMN);
            String[] whereArgs = {SECTION_MARK_MINUS_ONE + "", timeTomorrow + ""};
            cursor = database.query(SECTION_TABLE,
                    columns, selection, whereArgs, null, null, orderBy);
            if (cursor.getCount() < 3) {
                return res;
            } else {
                while (cursor.moveToNext()) {
                    float percent = cursor.getFloat(cursor.getColumnIndex(PERCENT_COLUMN));
                    // The negated test also skips NaN percents, because any comparison with NaN is
                    // false.
                    if (!(percent >= 30)) continue;
                    res = new long[2];
                    res[0] = cursor.getLong(cursor.getColumnIndex(SECTION_DATE_COLUMN));
                    // Because of the DESC order, moveToLast lands on the oldest row. The loop then
                    // breaks, so only the first qualifying row is used.
                    if (cursor.moveToLast()) {
                        res[1] = cursor.getLong(cursor.getColumnIndex(SECTION_DATE_COLUMN));
                    }
                    break;
                }
            }
        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return res;
    }

    /**
     * Deletes the section row and then all its samples, as two statements under SAMPLE_LOCK with
     * no transaction around them. Returns false if either throws.
     */
    public boolean deleteSection(long sectionId) {
        final String methodName = "MP3::DB::deleteSection, ";
        String message = methodName + "sectionId = " + sectionId;
        synchronized (SAMPLE_LOCK) {
            boolean success = false;
            try {
                openDatabase();
                database.execSQL("delete from " + SECTION_TABLE + " where " + SECTION_ID_COLUMN + "=" + sectionId);
                database.execSQL("delete from " + SAMPLE_TABLE + " where " + SAMPLE_SECTION_ID_COLUMN + "=" + sectionId);
                success = true;
            } catch (Throwable throwable) {
                message = methodName + "Throwable=" + throwable;
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
            return success;
        }
    }

    /**
     * Returns the newest non-deleted mark -1 section with bars filled, or null when none exists or
     * on error. As in querySectionsNotFullyPushed, an empty section is deleted, and raw samples of
     * a cached section older than the calendar cutoff are removed.
     */
    public SectionModel queryLatestSection() {
        SectionModel section = null;
        // The widths are consumed in order, so the second %20s receives section_date for the ORDER
        // BY, not section_mark. LIMIT 0,1 returns at most one row.
        String sql = String.format("select %1s,%2s,%3s,%4s,%5s,%6s," +
                        "%7s,%8s,%9s,%10s,%11s,%12s," +
                        "%13s,%14s,%15s,%16s,%17s,%18s" +
                        " FROM %19s" +
                        " WHERE %20s = %21s" +
                        " AND deleted isNull" +
                        " ORDER BY %20s DESC" +
                        " LIMIT 0,1",
                SAMPLE_ID_COLUMN, FACTORS_COLUMN, SECTION_ID_COLUMN, SECTION_DATE_COLUMN, SECTION_END_DATE_COLUMN, SAMPLE_END_ID_COLUMN,
                SECTION_RATINGS_COLUMN, SECTION_SCORE_COLUMN, NEW_SCORE_COLUMN, APP_VCODE_COLUMN, DUR_GOAL_COLUMN, DUR_FALL_SLEEP_COLUMN,
                CUSTOM_FACTORS_COLUMN, "volume_json", "percent", "base_db", "pushed", "deleted",
                SECTION_TABLE,
                SECTION_MARK_COLUMN, SECTION_MARK_MINUS_ONE,
                SECTION_DATE_COLUMN);
        Cursor cursor = null;
        try {
            openDatabase();
            cursor = database.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                section = new SectionModel();
                section.startSampleId = cursor.getLong(0);
                section.factors = cursor.getString(1);
                section.section_id = cursor.getLong(2);
                section.sectionStartDate = cursor.getLong(3);
                section.sectionEndDate = cursor.getLong(4);
                section.endSampleId = cursor.getLong(5);
                section.sectionRatings = cursor.getLong(6);
                section.newScore = cursor.getFloat(8);
                section.appVcode = cursor.getLong(9);
                section.customFactors = cursor.getString(12);
                section.volumeJson = cursor.getString(13);
                section.percent = cursor.getFloat(14);
                section.baseDb = cursor.getFloat(15);
                section.pushed = cursor.getInt(16);
                section.deleted = cursor.getInt(17);
                if (TextUtils.isEmpty(section.volumeJson)) {
                    loadSamplesByVersion(section);
                    if (section.samples.isEmpty()) {
                        AudioLogger.logMessage(section.section_id + "查询列表发现报告无效删除");
                        deleteSection(section.section_id);
                        continue;
                    }
                    SleepRecordUtils.buildSectionBars(appContext, section);
                    section.volumeJson = JsonUtil.gson.toJson(section.volumeBars);
                    updateSectionVolume(section.section_id,
                            section.percent,
                            section.volumeJson,
                            section.baseDb,
                            section.fallAsleepDuration);
                } else {
                    section.volumeBars = JsonUtil.gson.fromJson(section.volumeJson, new TypeToken<List<SleepVolume>>() {
                    }.getType());
                    SleepRecordUtils.countStages(section);
                    //报告结束时间早于calendar时，删除已计算完成的打点数据
                    if (section.sectionEndDate < calendar.getTimeInMillis()) {
                        AudioLogger.logMessage(section.section_id + ">>>删除计算完成得打点数据");
                        deleteSamples(section.section_id);
                    }
                }
            }

        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return section;
    }

    /**
     * Returns mark -1 sections that started from time up to the same clock time on the next day,
     * newest first. dur_goal defaults to 8 hours through getLongSafely, while dur_fall_sleep is
     * read directly, so a NULL there becomes 0.
     */
    public List<SectionModel> querySectionsOfDay(long time) {
        List<SectionModel> sections = new ArrayList<>();
        Cursor cursor = null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.add(Calendar.DATE, 1);
            long timeTomorrow = calendar.getTimeInMillis();
            openDatabase();
            String[] columns = {
                    SAMPLE_ID_COLUMN, // 0
                    SECTION_ID_COLUMN, // 1
                    SECTION_DATE_COLUMN, // 2
                    SECTION_END_DATE_COLUMN, // 3
                    SAMPLE_END_ID_COLUMN, // 4
                    DUR_GOAL_COLUMN, // 5
                    DUR_FALL_SLEEP_COLUMN, // 6
                    VOLUME_JSON_COLUMN, // 7
                    PERCENT_COLUMN, // 8
                    BASE_DB_COLUMN, // 9
                    PUSHED_COLUMN, // 10
                    APP_VCODE_COLUMN, // 11
            };
            String selection = SECTION_MARK_COLUMN + " = ? AND " + SECTION_DATE_COLUMN + " >= ? AND " + SECTION_DATE_COLUMN + " < ?";
            String orderBy = String.format("%s DESC", SECTION_DATE_COLUMN);
            String[] whereArgs = {SECTION_MARK_MINUS_ONE + "", time + "", timeTomorrow + ""};
            cursor = database.query(SECTION_TABLE,
                    columns, selection, whereArgs, null, null, orderBy);
            while (cursor.moveToNext()) {
                SectionModel section = new SectionModel();
                section.startSampleId = cursor.getLong(0);
                section.section_id = cursor.getLong(1);
                section.sectionStartDate = cursor.getLong(2);
                section.sectionEndDate = cursor.getLong(3);
                section.endSampleId = cursor.getLong(4);
                section.durationGoal = SyncHelper.getLongSafely(cursor, DUR_GOAL_COLUMN, 28800000L);
                section.fallAsleepDuration = cursor.getLong(6);
                section.volumeJson = cursor.getString(7);
                section.percent = cursor.getFloat(8);
                section.baseDb = cursor.getFloat(9);
                section.pushed = cursor.getInt(10);
                section.appVcode = cursor.getLong(11);
                if (TextUtils.isEmpty(section.volumeJson)) {
                    loadSamplesByVersion(section);
                    SleepRecordUtils.buildSectionBars(appContext, section);
                    section.volumeJson = JsonUtil.gson.toJson(section.volumeBars);
                    updateSectionVolume(section.section_id,
                            section.percent,
                            section.volumeJson,
                            section.baseDb,
                            section.fallAsleepDuration);
                } else {
                    section.volumeBars = JsonUtil.gson.fromJson(section.volumeJson, new TypeToken<List<SleepVolume>>() {
                    }.getType());
                    SleepRecordUtils.countStages(section);
                }
                sections.add(section);
            }
        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return sections;
    }

    /**
     * Returns up to size non-deleted mark -1 sections, newest first. Before querying, it sets the
     * shared calendar cutoff to 31 days before now. This call and any later
     * querySectionsNotFullyPushed or queryLatestSection calls use that cutoff to delete samples of
     * older cached sections.
     */
    public List<SectionModel> querySections(int size) {
        List<SectionModel> sections = new ArrayList<>();
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DATE, -31);
        calendar = cutoff;
        Cursor cursor = null;
        try {
            openDatabase();
            // size is concatenated into LIMIT 0,size. A size of 0 returns nothing, and in SQLite a
            // negative limit means no limit.
            String sql = String.format("select %1s,%2s,%3s,%4s,%5s,%6s," +
                            "%7s,%8s,%9s,%10s,%11s,%12s," +
                            "%13s,%14s,%15s,%16s,%17s,%18s" +
                            " FROM %19s" +
                            " WHERE %20s = %21s" +
                            " AND deleted isNull" +
                            " ORDER BY %22s DESC" +
                            " LIMIT 0," + size,
                    SAMPLE_ID_COLUMN, FACTORS_COLUMN, SECTION_ID_COLUMN, SECTION_DATE_COLUMN, SECTION_END_DATE_COLUMN, SAMPLE_END_ID_COLUMN,
                    SECTION_RATINGS_COLUMN, SECTION_SCORE_COLUMN, NEW_SCORE_COLUMN, APP_VCODE_COLUMN, DUR_GOAL_COLUMN, DUR_FALL_SLEEP_COLUMN,
                    CUSTOM_FACTORS_COLUMN, "volume_json", "percent", "base_db", "pushed", "deleted",
                    SECTION_TABLE,
                    SECTION_MARK_COLUMN, SECTION_MARK_MINUS_ONE,
                    SECTION_DATE_COLUMN);
            cursor = database.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                SectionModel section = new SectionModel();
                section.startSampleId = cursor.getLong(0);
                section.factors = cursor.getString(1);
                section.section_id = cursor.getLong(2);
                section.sectionStartDate = cursor.getLong(3);
                section.sectionEndDate = cursor.getLong(4);
                section.endSampleId = cursor.getLong(5);
                section.sectionRatings = cursor.getLong(6);
                section.newScore = cursor.getFloat(8);
                section.appVcode = cursor.getLong(9);
                section.customFactors = cursor.getString(12);
                section.volumeJson = cursor.getString(13);
                section.percent = cursor.getFloat(14);
                section.baseDb = cursor.getFloat(15);
                section.pushed = cursor.getInt(16);
                section.deleted = cursor.getInt(17);
                if (TextUtils.isEmpty(section.volumeJson)) {
                    loadSamplesByVersion(section);
                    if (section.samples.isEmpty()){
                        AudioLogger.logMessage(section.section_id + "查询列表发现报告无效删除");
                        deleteSection(section.section_id);
                        continue;
                    }
                    SleepRecordUtils.buildSectionBars(appContext, section);
                    section.volumeJson = JsonUtil.gson.toJson(section.volumeBars);
                    updateSectionVolume(section.section_id,
                            section.percent,
                            section.volumeJson,
                            section.baseDb,
                            section.fallAsleepDuration);
                } else {
                    section.volumeBars = JsonUtil.gson.fromJson(section.volumeJson, new TypeToken<List<SleepVolume>>() {
                    }.getType());
                    SleepRecordUtils.countStages(section);
                    // The cutoff was just set, so raw samples are deleted for cached sections that
                    // ended more than 31 days ago.
                    if (section.sectionEndDate < calendar.getTimeInMillis()) {
                        AudioLogger.logMessage(section.section_id + ">>>删除计算完成得打点数据");
                        deleteSamples(section.section_id);
                    }
                }
                sections.add(section);
            }

        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return sections;
    }

    /**
     * Counts the stored samples of a section and divides by the minutes from its section_date to
     * endTime: 300 samples over 600 minutes give 50. Returns 0 when the section row is missing or
     * on error. An endTime equal to section_date divides by zero in float, giving Infinity or NaN.
     */
    public float querySectionSamplePercent(long sectionStartId, long endTime) {
        Cursor cursor = null;
        Cursor sampleCursor = null;
        float percent = 0;
        final String methodName = "SP::querySectionSamplePercent2, ";
        String message = methodName + "sectionStartId ============ " + sectionStartId;
        try {
            openDatabase();
            String[] columns = {
                    SECTION_ID_COLUMN, // 0
                    SAMPLE_ID_COLUMN, // 1
                    SAMPLE_END_ID_COLUMN, // 2
                    SECTION_DATE_COLUMN, // 3
            };
            String selection = SECTION_ID_COLUMN + " = ?";

            String[] whereArgs = {"" + sectionStartId};
            cursor = database.query(SECTION_TABLE, columns, selection, whereArgs, null, null, null);

            if (cursor.moveToFirst()) {
                long sectionDate = cursor.getLong(3);
                String sql = String.format("SELECT * FROM %s WHERE %s = %s", SAMPLE_TABLE, SAMPLE_SECTION_ID_COLUMN, sectionStartId);
                sampleCursor = database.rawQuery(sql, null);
                long samplesCount = sampleCursor.getCount();
                float sectionDuration = (endTime - sectionDate) / (60 * 1000f);
                message = methodName + "samplesCount / shouldCount = " + samplesCount + " / " + sectionDuration;
                percent = samplesCount / sectionDuration * 100;
            }
        } catch (Throwable throwable) {
            message = methodName + "Throwable = " + throwable;
        } finally {
            IoUtils.closeQuietly(cursor);
            IoUtils.closeQuietly(sampleCursor);
            if (database != null) {
                closeDatabase();
            }
        }
        message = methodName + "res = " + percent;
        return percent;
    }

    /**
     * Collects sections with mark -4 and deleted = 0 in SQL, under SECTION_LOCK. The SQL equality
     * excludes NULL deleted, unlike queryPushDigests, where a NULL reads as 0 and is kept.
     */
    public ArrayList<Digest> queryDeletedDigests() {
        final String methodName = "queryDeletes, ";
        String tag = SyncHelper.TAG;
        ArrayList<Digest> res = new ArrayList<>();
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        SECTION_ID_COLUMN,
                        SECTION_DATE_COLUMN,
                        SECTION_END_DATE_COLUMN, PUSHED_COLUMN,
                        DELETED_COLUMN,
                        SECTION_MARK_COLUMN};
                String selection = SECTION_MARK_COLUMN + " = ? AND " + "deleted = ?";
                String[] selectionArgs = {"-4", "0"};
                cursor = database.query(SECTION_TABLE, columns, selection, selectionArgs, null, null, null);

                while (cursor.moveToNext()) {
                    Digest digest = new Digest();
                    digest.section_id = cursor.getLong(0);
                    digest.section_start_date = cursor.getLong(1);
                    digest.section_end_date = cursor.getLong(2);

                    long pushed = cursor.getLong(3);
                    long deleted = cursor.getLong(4);
                    String message = methodName + "sectionEndId / pushed / deleted = " + digest.section_id + " / " + pushed + " / " + deleted;
                    if (deleted == 0) {
                        res.add(digest);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        String message = methodName + "res = " + res;
        return res;
    }

    /**
     * True when a row for the id has pushed equal to 2. A missing row, another value or an error
     * gives false.
     */
    public boolean isSectionPushed(long sectionStartId) {
        String tag = SyncHelper.TAG;
        boolean pushed = false;
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        SECTION_ID_COLUMN,
                        PUSHED_COLUMN
                };
                String selection = SECTION_ID_COLUMN + " = ?";
                String[] selectionArgs = {String.valueOf(sectionStartId)};
                cursor = database.query(SECTION_TABLE, columns, selection, selectionArgs, null, null, null);

                while (cursor.moveToNext()) {
                    if (cursor.getLong(1) == 2) {
                        pushed = true;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }

        return pushed;
    }

    /**
     * Returns the stored pushed value, or 0 when there is no row, the column is NULL, or an error
     * occurs.
     */
    public long querySectionPushed(long sectionStartId) {
        String tag = SyncHelper.TAG;
        long pushed = 0;
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        SECTION_ID_COLUMN,
                        PUSHED_COLUMN
                };
                String selection = SECTION_ID_COLUMN + " = ?";
                String[] selectionArgs = {String.valueOf(sectionStartId)};
                cursor = database.query(SECTION_TABLE, columns, selection, selectionArgs, null, null, null);

                while (cursor.moveToNext()) {
                    pushed = cursor.getLong(1);

                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }

        return pushed;
    }

    /**
     * Returns the id and date span of every mark -1 section, newest first, without taking a lock.
     */
    public List<Digest> querySectionDigests() {
        final String methodName = "querySectionDigests, ";
        List<Digest> digests = new ArrayList<>();
        Cursor cursor = null;
        try {
            openDatabase();
            String[] columns = {SECTION_ID_COLUMN, SECTION_DATE_COLUMN, SECTION_END_DATE_COLUMN};
            String selection = SECTION_MARK_COLUMN + " = ?";
            String[] whereArgs = {String.valueOf(SECTION_MARK_MINUS_ONE)};
            cursor = database.query(SECTION_TABLE, columns, selection, whereArgs, null, null, "section_date desc");
            while (cursor.moveToNext()) {
                long sectionId = cursor.getLong(0);
                long startDate = cursor.getLong(1);
                long endDate = cursor.getLong(2);
                Digest digest = new Digest();
                digest.section_id = sectionId;
                digest.section_start_date = startDate;
                digest.section_end_date = endDate;
                digests.add(digest);
            }
        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        String message = methodName + "res = " + digests;
        return digests;
    }

    /**
     * Returns the same fields for mark -1 sections starting between time and 07:00 on the next
     * day, in no set order. A time of 20:00 gives an 11-hour window, and a time of 00:00 gives 31
     * hours.
     */
    public List<Digest> querySectionDigests(long time) {
        final String methodName = "querySectionDigests, ";
        List<Digest> digests = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        long timeTomorrow = calendar.getTimeInMillis();
        Cursor cursor = null;
        try {
            openDatabase();
            String[] columns = {SECTION_ID_COLUMN, SECTION_DATE_COLUMN, SECTION_END_DATE_COLUMN};
            String selection = SECTION_MARK_COLUMN + " = ? AND " + SECTION_DATE_COLUMN + " >= ? AND " + SECTION_DATE_COLUMN + " < ?";
            String[] whereArgs = {String.valueOf(SECTION_MARK_MINUS_ONE), String.valueOf(time), String.valueOf(timeTomorrow)};
            cursor = database.query(SECTION_TABLE, columns, selection, whereArgs, null, null, null);
            while (cursor.moveToNext()) {
                long sectionId = cursor.getLong(0);
                long startDate = cursor.getLong(1);
                long endDate = cursor.getLong(2);
                Digest digest = new Digest();
                digest.section_id = sectionId;
                digest.section_start_date = startDate;
                digest.section_end_date = endDate;
                digests.add(digest);
            }
        } catch (Throwable throwable) {
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        String message = methodName + "res = " + digests;
        return digests;
    }

    /**
     * Reference-counted open, synchronized on the helper so the increment and the first open
     * happen together. Only the call that moves the count from 0 to 1 fetches the writable
     * database; nested calls, such as a loader run inside a section query, get the existing one.
     * If the fetch throws, the count is undone and database set to null before the exception is
     * rethrown.
     */
    public synchronized SQLiteDatabase openDatabase() {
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

    /**
     * Closes only when the last open is matched, so an inner close leaves the outer caller's
     * connection and cursors usable. Each open must be matched by exactly one close: an unmatched
     * close pushes the count below 0, after which no open takes it back to 1.
     */
    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Finds the newest mark -1 section that started before sectionStartDate, reloads it with
     * querySection and rebuilds its bars with the given context. Returns the sum of its deep,
     * light and rem counts times 60,000 ms, so counts of 300, 100 and 80 give 28,800,000. Returns
     * -1 when no earlier section exists or anything throws, including a null from querySection.
     */
    public long queryLastFallAsleepDuration(Context context, long sectionStartDate) {
        final String methodName = "GOAL::queryLastFallAsleepDuration, ";
        String message = methodName + "sectionStartDate = " + sectionStartDate;
        long res = -1;
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        SECTION_ID_COLUMN,
                        SECTION_DATE_COLUMN,
                        SECTION_MARK_COLUMN,
                        DUR_FALL_SLEEP_COLUMN
                };
                String selection = SECTION_DATE_COLUMN + " < ? AND " + SECTION_MARK_COLUMN + " = ?";
                String orderBy = String.format("%s DESC", SECTION_DATE_COLUMN);
                String[] whereArgs = {"" + sectionStartDate, SECTION_MARK_MINUS_ONE + ""};
                cursor = database.query(SECTION_TABLE,
                        columns, selection, whereArgs, null, null, orderBy);
                if (cursor.moveToNext()) {
                    long sectionId = cursor.getLong(0);

                    // querySection opens the database again inside this method's open, so
                    // openCount only rises to 2 and the outer cursor stays valid.
                    SectionModel section = querySection(sectionId);
                    SleepRecordUtils.buildSectionBars(context, section);
                    long duration = (section.deepCount + section.lightCount + section.remCount) * 60000L;
                    res = duration;
                }
            } catch (Throwable throwable) {
                message = methodName + "Throwable = " + throwable;
                throwable.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                IoUtils.closeQuietly((Closeable) null);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        message = methodName + "res = " + res;
        return res;
    }

    /**
     * Returns the mark of the last row of an unordered tb_section query, whatever its mark, or 0
     * when the table is empty or on error.
     */
    public long queryLastSectionMark() {
        final String methodName = "DB::queryLastSectionMark, ";
        synchronized (SECTION_LOCK) {
            long res = 0;
            Cursor cursor = null;
            try {
                openDatabase();
                String[] columns = {
                        SECTION_ID_COLUMN,
                        SECTION_MARK_COLUMN
                };
                cursor = database.query(SECTION_TABLE,
                        columns, null, null, null, null, null);
                if (cursor.moveToLast()) {
                    long mark = cursor.getLong(1);
                    res = mark;
                    String message = "UNF::" + methodName + "id = " + cursor.getLong(0);
                }
            } catch (Throwable throwable) {
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
            return res;
        }

    }

    /**
     * Loads one mark -1 section by id with all its stored fields and builds or parses its volume
     * bars. Returns null when the id has another mark, does not exist, or anything throws. It
     * never deletes data.
     */
    public SectionModel querySection(long sectionId) {
        final String methodName = "querySection, ";
        SectionModel section = new SectionModel();
        Cursor cursor = null;
        try {
            openDatabase();
            String[] columns = {
                    SAMPLE_ID_COLUMN, // 0
                    FACTORS_COLUMN, // 1
                    SECTION_ID_COLUMN, // 2
                    SECTION_DATE_COLUMN, // 3
                    SECTION_END_DATE_COLUMN, // 4
                    SAMPLE_END_ID_COLUMN, // 5
                    SECTION_RATINGS_COLUMN, // 6
                    SECTION_SCORE_COLUMN, // 7
                    NEW_SCORE_COLUMN, // 8
                    APP_VCODE_COLUMN, // 9
                    DUR_GOAL_COLUMN, // 10
                    DUR_FALL_SLEEP_COLUMN, //11
                    CUSTOM_FACTORS_COLUMN, // 12
                    FACTOR_PROPORTION_COLUMN, // 13
                    FEEDBACK_COLUMN, // 14
                    VOLUME_JSON_COLUMN, // 15
                    PERCENT_COLUMN, // 16
                    BASE_DB_COLUMN, // 17
                    PUSHED_COLUMN, //18
                    SERVICE_TIME_COLUMN, //19
                    SERVICE_END_TIME_COLUMN, //20
            };
            String selection = SECTION_MARK_COLUMN + " = ? and " + SECTION_ID_COLUMN + " = ?";
            String[] whereArgs = {SECTION_MARK_MINUS_ONE + "", sectionId + ""};
            cursor = database.query(SECTION_TABLE, columns, selection, whereArgs, null, null, null);
            String message = methodName + "count = " + cursor.getCount();
            if (cursor.moveToFirst()) {
                section.startSampleId = cursor.getLong(0);
                section.factors = cursor.getString(1);
                section.section_id = cursor.getLong(2);
                section.sectionStartDate = cursor.getLong(3);
                section.sectionEndDate = cursor.getLong(4);
                section.endSampleId = cursor.getLong(5);
                section.sectionRatings = cursor.getLong(6);
                section.newScore = cursor.getFloat(8);
                section.appVcode = cursor.getLong(9);
                section.customFactors = cursor.getString(12);
                section.factorProportion = cursor.getString(13);
                section.feedback = cursor.getInt(14);
                section.volumeJson = cursor.getString(15);
                section.percent = cursor.getFloat(16);
                section.baseDb = cursor.getFloat(17);
                section.pushed = cursor.getInt(18);
                //goal目标值
                section.durationGoal = SyncHelper.getLongSafely(cursor, DUR_GOAL_COLUMN, 28800000L);
                //入睡时长
                section.fallAsleepDuration = SyncHelper.getLongSafely(cursor, DUR_FALL_SLEEP_COLUMN, -1L);
                // Samples are loaded and the JSON written back only while volume_json is empty.
                // After the first load of a section, later calls parse the cached JSON instead of
                // reading samples.
                if (TextUtils.isEmpty(section.volumeJson)) {
                    loadSamplesByVersion(section);
                    SleepRecordUtils.buildSectionBars(appContext, section);
                    section.volumeJson = JsonUtil.gson.toJson(section.volumeBars);
                    updateSectionVolume(section.section_id,
                            section.percent,
                            section.volumeJson,
                            section.baseDb,
                            section.fallAsleepDuration);
                } else {
                    section.volumeBars = JsonUtil.gson.fromJson(section.volumeJson, new TypeToken<List<SleepVolume>>() {
                    }.getType());
                    SleepRecordUtils.countStages(section);
                }

                // Service times are set only when positive, so a NULL column, which reads as 0,
                // leaves the model's default in place.
                long serviceTime = cursor.getLong(19);
                if (serviceTime > 0) {
                    section.serviceStartTime = serviceTime;
                }

                long endServiceTime = cursor.getLong(20);
                if (endServiceTime > 0) {
                    section.serviceEndTime = endServiceTime;
                }
            } else {
                return null;
            }

        } catch (Throwable throwable) {
            return null;
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return section;
    }

    /**
     * Picks one section for the day of time. Candidates are mark -1 sections starting in [07:00
     * that day, 07:00 the next day) with percent at least 30. A section is in range when it starts
     * at or after 20:00 that day and ends by 10:00 the next day. The longest in-range section
     * wins; otherwise the longest of all candidates wins.
     */
    public HistoryDigest querySectionDigest(long time) {
        List<HistoryDigest> digests = new ArrayList<>();
        HistoryDigest res = null;
        Cursor cursor = null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startDateRange = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startDate = calendar.getTimeInMillis();

        // After the day is advanced, the calendar sits at 07:00 the next day. Setting the hour to
        // 0 keeps minutes and seconds at 0, which gives midnight, and setting it to 10 then gives
        // the end of the range.
        calendar.add(Calendar.DATE, 1);
        long endDate = calendar.getTimeInMillis();
        // 0点
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        long afterMidnight = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, 10);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long endDateRange = calendar.getTimeInMillis();

        try {
            openDatabase();
            String[] columns = {
                    SECTION_ID_COLUMN, // 0
                    SECTION_DATE_COLUMN, // 1
                    SECTION_END_DATE_COLUMN, // 2
                    DUR_GOAL_COLUMN, // 3
                    DUR_FALL_SLEEP_COLUMN, // 4
                    NEW_SCORE_COLUMN, // 5
                    PERCENT_COLUMN, // 6
            };

            String selection = SECTION_MARK_COLUMN + " = ? AND " + SECTION_DATE_COLUMN + " >= ? AND " + SECTION_DATE_COLUMN + " < ?";
            String[] whereArgs = {SECTION_MARK_MINUS_ONE + "", startDate + "", endDate + ""};

            cursor = database.query(SECTION_TABLE, columns, selection, whereArgs, null, null, null);

            while (cursor.moveToNext()) {
                long sectionId = cursor.getLong(0);
                long date = cursor.getLong(1);
                long endSectionDate = cursor.getLong(2);
                long durationGoal = cursor.getLong(3);
                long fallAsleepDuration = cursor.getLong(4);
                float score = cursor.getFloat(5);
                float percent = cursor.getFloat(6);
                // NaN percents are skipped too, and sections below 30 are never considered.
                if (!(percent >= 30)) continue;

                HistoryDigest digest = new HistoryDigest();
                digest.sectionId = sectionId;
                digest.score = score;
                digest.sectionStartDate = date;
                digest.sectionEndDate = endSectionDate;
                digest.duration = endSectionDate - date;
                // A stored goal of 0, including one read from a NULL column, becomes 8 hours
                // (28,800,000 ms).
                if (durationGoal == 0) {
                    durationGoal = 28800000L;
                }
                digest.goalDuration = durationGoal;
                digest.fallAsleepDuration = fallAsleepDuration;
                digest.isRange = date >= startDateRange && endSectionDate <= endDateRange;
                digest.isAfterMidnight = date >= afterMidnight;
                // Five NoteDbHelper lookups run per candidate, with action codes 1 to 5 filling
                // the bath, drink, sex, dream and baby counts in that order.
                digest.noteBathCount = NoteDbHelper.getInstance(appContext).queryActionCount(sectionId, 1);
                digest.noteDrinkCount = NoteDbHelper.getInstance(appContext).queryActionCount(sectionId, 2);
                digest.noteSexCount = NoteDbHelper.getInstance(appContext).queryActionCount(sectionId, 3);
                digest.noteDreamCount = NoteDbHelper.getInstance(appContext).queryActionCount(sectionId, 4);
                digest.noteBabyCount = NoteDbHelper.getInstance(appContext).queryActionCount(sectionId, 5);

                digests.add(digest);
            }

            // Example: a section from 22:00 to 06:00 (8 hours) is in range, while one from 08:00
            // to 18:00 the same day (10 hours) is not. The first wins even though the second is
            // longer.
            long longestDuration = 0;
            long longestDurationRange = 0;
            int tempIndex = -1;
            int tempIndexRange = -1;
            if (digests.size() > 0) {
                for (int index = 0; index < digests.size(); index++) {
                    HistoryDigest digest = digests.get(index);
                    // 昨晚的，优先选取
                    if (digest.isRange &&
                            longestDurationRange < digest.duration) {
                        longestDurationRange = digest.duration;
                        tempIndexRange = index;
                    }
                    // 次之选取最长睡眠
                    if (longestDuration < digest.duration) {
                        longestDuration = digest.duration;
                        tempIndex = index;
                    }
                }
                // If no candidate is in range and every duration is 0 or less, tempIndex stays -1
                // and get(-1) throws. The catch turns that into a null result.
                if (tempIndexRange != -1) {
                    res = digests.get(tempIndexRange);
                } else {
                    res = digests.get(tempIndex);
                }
            }
        } catch (Throwable throwable) {
            return null;
        } finally {
            IoUtils.closeQuietly(cursor);
            if (database != null) {
                closeDatabase();
            }
        }
        return res;
    }

    /**
     * Averages new_score over mark -1 sections that started strictly within the 7 days before
     * sectionStartDate and lasted more than 3 hours (10,800,000 ms), then multiplies by 10. Scores
     * of 7.5 and 8.5 average to 8, so the method returns 80.
     */
    public float queryRecentAverageScore(long sectionStartDate) {
        final String methodName = "GOAL::queryLastSectionDuration, ";
        String message = methodName + "sectionStartDate = " + sectionStartDate;
        float res = 0;
        synchronized (SECTION_LOCK) {
            Cursor cursor = null;

            try {
                openDatabase();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(sectionStartDate);
                calendar.add(Calendar.DATE, -7);
                long startTime = calendar.getTimeInMillis();

                String[] whereArgs = {
                        sectionStartDate + "",
                        startTime + "",
                };

                String sql = "select section_date,section_end_date,new_score from tb_section" +
                        " where section_mark = -1 and section_date < ? and section_date > ?";
                cursor = database.rawQuery(sql, whereArgs);
                float scoreSum = 0;
                int count = 0;
                while (cursor.moveToNext()) {
                    long start = cursor.getLong(0);
                    long end = cursor.getLong(1);
                    //只统计时长超过3小时的报告
                    if (Math.abs(end - start) > 3 * 60 * 60 * 1000L) {
                        // Math.abs means a section whose stored end precedes its start by more
                        // than 3 hours is counted as well.
                        scoreSum += cursor.getFloat(2);
                        count++;
                    }
                }
                // With no qualifying section, the result is 0 rather than a division by zero, so
                // the method returns 0.
                res = count == 0 ? 0 : scoreSum / count;
                Log2.log("factorProportion>>" + "count:" + count + " scoreSum:" + scoreSum + " res:" + res);
            } catch (Throwable throwable) {
                message = methodName + "Throwable = " + throwable;
                throwable.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        message = methodName + "res = " + res;
        return res * 10;
    }


}
