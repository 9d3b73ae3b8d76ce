/*
 * Stores recorded MP3 metadata in a SQLite database with two tables: tb_mp3 holds one row per
 * recording, and tb_mp3_sec_map links recording ids to section ids. Callers get the one shared
 * helper from getInstance and then call its insert, query, update and delete methods. Each of
 * those methods takes the same static lock, opens the database through openDatabase and, in most
 * cases, closes it again in its finally block. A section for a recording can come from the
 * section_id column or from the map table, and the queries choose between these sources
 * differently. Failures are caught and printed, and the caller gets an empty list, false, or -1
 * instead of an exception.
 */
package app.audio.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.evdavan.aio.bean.ManageAudioEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import util.IoUtils;
import util.TimeFormatter;
import util.analytics.FirebaseEventUtil;

/**
 * Mp3 的数据库
 */
@SuppressLint("Range")
public class Mp3DbHelper extends SQLiteOpenHelper {

    /**
     * Used as the tag of the one analytics message that getInstance sends.
     */
    private static final String TAG = "Mp3DbHelper";

    // 标记是否已记录过首次获取
    private static boolean initialized = false;

    /**
     * The process-wide singleton, built lazily by getInstance.
     */
    private static Mp3DbHelper instance = null;

    /**
     * Double-checked creation under the class monitor, so only one helper is built. The first call
     * in a process also sends one analytics message, because the static initialized flag is set
     * before the message is logged.
     */
    public static Mp3DbHelper getInstance(Context context) {
        if (!initialized) {
            initialized = true;
            FirebaseEventUtil.logMessage(TAG, "get");
        }
        if (instance == null) {
            synchronized (Mp3DbHelper.class) {
                if (instance == null) {
                    instance = new Mp3DbHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    private Mp3DbHelper(Context context) {
        // Uses the application context, so the singleton never keeps a reference to the caller's
        // Activity or Service.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        // Kept as the application context for the same reason as the super call.
        this.context = context.getApplicationContext();
    }

    // 数据库名字
    public static final String DB_NAME = "mp3.db";

    // 数据库版本
    public static final int DB_VERSION = 11;

    //表名
    public static final String TABLE_NAME = "tb_mp3";

    // database 的表的 column
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_CREATE_DATE = "create_date";
    public static final String COLUMN_TOTAL_DUR = "total_dur";
    public static final String COLUMN_AVG_DB = "avg_db";
    public static final String COLUMN_FILE_SIZE = "file_size";
    public static final String COLUMN_FILE_URL = "file_url";
    public static final String COLUMN_HOUR_ZONE = "hour_zone";
    public static final String COLUMN_FAVORITE = "favorite";
    public static final String COLUMN_REAL_TIME_NOISE = "real_time_noise";
    public static final String COLUMN_CLICK_COUNT = "click_count";
    public static final String COLUMN_LABEL_INDEX = "label_index";
    public static final String COLUMN_DIFF = "diff";
    public static final String COLUMN_SECTION_ID = "section_id";

    //第一次创建数据库
    private static final String CREATE_TABLE_SQL = String.format("CREATE TABLE IF NOT EXISTS %1$s" +
                    " (%2$s INTEGER PRIMARY KEY AUTOINCREMENT " +
                    ", %3$s TEXT NOT NULL" +
                    ", %4$s INTEGER" +
                    ", %5$s INTEGER" +
                    ", %6$s INTEGER" +
                    ", %7$s INTEGER" +
                    ", %8$s TEXT" +
                    ", %9$s INTEGER" +
                    ", %10$s INTEGER" +
                    ", %11$s INTEGER" +
                    ", %12$s INTEGER" +
                    ", %13$s REAL" +
                    ", %14$s TEXT" +
                    ", %15$s INTEGER" +
                    ");",
            TABLE_NAME, BaseColumns._ID,
            COLUMN_FILE_NAME, COLUMN_CREATE_DATE, COLUMN_TOTAL_DUR,
            COLUMN_AVG_DB, COLUMN_FILE_SIZE, COLUMN_FILE_URL,
            COLUMN_HOUR_ZONE, COLUMN_FAVORITE, COLUMN_CLICK_COUNT, COLUMN_LABEL_INDEX,
            COLUMN_DIFF, COLUMN_REAL_TIME_NOISE, COLUMN_SECTION_ID);

    //删除数据表
    private static final String DROP_TABLE_SQL = String.format("DROP TABLE IF EXISTS %1$s", TABLE_NAME);

    // audio section 关系表 - 名称
    public static final String TABLE_SEC_MAP = "tb_mp3_sec_map";

    // audio section 关系表 - column
    public static final String COLUMN_MP3_ID = "_mp3_id";
    /**
     * Together with _mp3_id, this forms the composite primary key of the map table, so one
     * recording/section pair can be stored only once.
     */
    public static final String COLUMN_SEC_ID = "_sec_id";

    // create 表
    private static final String CREATE_SEC_MAP_SQL = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER, %3$s INTEGER, PRIMARY KEY(%4$s, %5$s));", TABLE_SEC_MAP, COLUMN_MP3_ID, COLUMN_SEC_ID, COLUMN_MP3_ID, COLUMN_SEC_ID);

    // drop 表
    private static final String DROP_SEC_MAP_SQL = String.format("DROP TABLE IF EXISTS %1$s", TABLE_SEC_MAP);

    /*---------------------------database read/write-------------------------------------*/
    //打开、关闭数据库
    private SQLiteDatabase database;
    //增删改查模拟多线程控制锁
    private static final byte[] writeLock = new byte[0];
    /**
     * readLock is the same object as writeLock, so every read and write in this class runs under
     * one static monitor. A query therefore never overlaps an insert, and no method can close the
     * database while another method is using it.
     */
    private static final byte[] readLock = writeLock;
    //应用上下文
    private final Context context;
    private final AtomicInteger pendingCount = new AtomicInteger();

    //数据库默认创建
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs inside getWritableDatabase on the first open. Both statements use IF NOT EXISTS, so
        // running them against existing tables does no harm.
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL(CREATE_SEC_MAP_SQL);
    }

    //数据更新
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 旧版本直接删除重建
        if (oldVersion <= 2) {
            // For databases at schema version 2 or older, both tables are dropped and recreated
            // empty, so every stored row is lost.
            db.execSQL(DROP_TABLE_SQL);
            db.execSQL(CREATE_TABLE_SQL);
            db.execSQL(DROP_SEC_MAP_SQL);
            db.execSQL(CREATE_SEC_MAP_SQL);
        } else {
            // 补充新增的列
            addColumn(db, TABLE_NAME, COLUMN_FILE_URL, "TEXT");
            // Every column added after the first schema is tried on each upgrade from version 3 or
            // later. Columns that already exist make ALTER TABLE fail, and addColumn swallows that
            // failure.
            addColumn(db, TABLE_NAME, COLUMN_HOUR_ZONE, "INTEGER");
            addColumn(db, TABLE_NAME, COLUMN_FAVORITE, "INTEGER");
            addColumn(db, TABLE_NAME, COLUMN_CLICK_COUNT, "INTEGER");
            addColumn(db, TABLE_NAME, COLUMN_LABEL_INDEX, "INTEGER");
            addColumn(db, TABLE_NAME, COLUMN_DIFF, "REAL");
            addColumn(db, TABLE_NAME, COLUMN_REAL_TIME_NOISE, "TEXT");
            addColumn(db, TABLE_NAME, COLUMN_SECTION_ID, "INTEGER");
        }
    }

    /**
     * Adds one column and ignores any error. This makes the upgrade step safe to repeat: for
     * example, if hour_zone already exists, only the new columns are actually added.
     */
    private void addColumn(SQLiteDatabase db, String tableName, String columnName, String dataType) {
        try {
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, dataType);
            db.execSQL(sql);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a recording and then always closes the database.
     */
    public boolean deleteMp3(long id) {
        return deleteMp3Rows(id, true);
    }

    // 多section适用
    public boolean deleteMp3Rows(long id, boolean closeDatabase) {
        // When closeDatabase is false, the connection stays open, so a caller can run several
        // calls in a row and close it afterwards.
        synchronized (writeLock) {
            boolean result = false;
            try {
                openDatabase();
                // The id is a long and is joined straight into the statement. The map rows for the
                // same recording are deleted next, so no link to a removed recording is left
                // behind.
                database.execSQL("delete from " + TABLE_NAME + " where " + BaseColumns._ID + " = " + id);
                // 同时删除关系表中的记录
                database.execSQL("delete from " + TABLE_SEC_MAP + " where " + COLUMN_MP3_ID + " = " + id);
                // 返回结果
                result = true;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The result is true only when both deletes ran without throwing. A missing id
                // still gives true, because deleting zero rows is not an error.
                if (closeDatabase && database != null) {
                    closeDatabase();
                }
            }
            return result;
        }
    }

    /**
     * Returns the id of every row whose file_name is exactly fileName. Duplicate names give
     * several ids, no match gives an empty list, and the database is always closed afterwards.
     */
    public List<Long> queryIdsByFileName(String fileName) {
        List<Long> ids = new ArrayList<>();
        synchronized (readLock) {
            Cursor cursor = null;
            try {
                String[] columns = {BaseColumns._ID};
                String selection = COLUMN_FILE_NAME + " = ?";
                // String.valueOf binds a null fileName as the text "null", so no exception is
                // thrown for null.
                String[] selectionArgs = {String.valueOf(fileName)};
                openDatabase();
                cursor = database.query(
                        TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                );
                // The cursor is closed before the database in the finally block, and both are
                // closed even when the query throws.
                while (cursor.moveToNext()) {
                    long itemId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    ids.add(itemId);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return ids;
    }

    /**
     * A shortcut for insertMp3Full that stores no file URL, label index 0 and click count 0, and
     * always closes the database afterwards.
     */
    public long insertMp3(String fileName, long fileSize, long createDate, long totalDur, long avgDb, long hourZone, float diff,
                          String realtimeNoise, long sectionId) {
        return insertMp3Full(fileName, fileSize, createDate, totalDur,
                avgDb, null, hourZone, diff, true,
                realtimeNoise, 0, sectionId, 0);
    }

    /**
     * Inserts one recording row and returns its new row id, or -1 on failure. The favorite column
     * is never written here; updateFavorite sets it later to 1 or 0.
     */
    public long insertMp3Full(String fileName, long fileSize, long createDate, long totalDur,
                              long avgDb, String fileUrl, long hourZone, float diff, boolean closeDatabase,
                              String realTimeNosie, int labelIndex, long sectionId, long clickCount) {
        synchronized (writeLock) {
            // Stays -1 if opening the database or the insert throws. SQLiteDatabase.insert also
            // returns -1 for a row it rejects, for example one with a null file name.
            long mp3Id = -1;
            try {
                openDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_FILE_NAME, fileName);
                contentValues.put(COLUMN_FILE_SIZE, fileSize);
                contentValues.put(COLUMN_CREATE_DATE, createDate);
                contentValues.put(COLUMN_TOTAL_DUR, totalDur);
                contentValues.put(COLUMN_AVG_DB, avgDb);
                contentValues.put(COLUMN_FILE_URL, fileUrl);
                contentValues.put(COLUMN_HOUR_ZONE, hourZone);
                contentValues.put(COLUMN_CLICK_COUNT, clickCount);
                contentValues.put(COLUMN_LABEL_INDEX, labelIndex);
                contentValues.put(COLUMN_DIFF, diff);
                contentValues.put(COLUMN_REAL_TIME_NOISE, realTimeNosie);
                contentValues.put(COLUMN_SECTION_ID, sectionId);
                // The returned id is the key that insertMp3SecMap, the update methods and
                // deleteMp3 expect later.
                mp3Id = database.insert(TABLE_NAME, null, contentValues);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (closeDatabase && database != null) {
                    closeDatabase();
                }
            }
            return mp3Id;
        }
    }

    /**
     * Returns every recording, oldest create_date first, with a section id resolved for each one.
     * The LEFT JOIN keeps recordings that have no map row, but a recording with several map rows
     * appears once for each of those rows.
     */
    public List<ManageAudioEntity.AudioEntity> queryAllMp3() {
        List<ManageAudioEntity.AudioEntity> list = new ArrayList<>();
        synchronized (readLock) {
            Cursor cursor = null;
            // 更换sql语句
            String sql = String.format("select * from %1$s "
                            + "LEFT JOIN %2$s ON %3$s = %4$s "
                            + "order by %5$s ASC",
                    TABLE_NAME, TABLE_SEC_MAP, TABLE_NAME + "." + BaseColumns._ID, TABLE_SEC_MAP + "." + COLUMN_MP3_ID,
                    TABLE_NAME + "." + COLUMN_CREATE_DATE);
            // The SQL has no caller input, so it is built once, before the database is opened.
            try {
                openDatabase();
                cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    ManageAudioEntity.AudioEntity entity = new ManageAudioEntity.AudioEntity();
                    // The map table names its columns _mp3_id and _sec_id, so select * leaves
                    // exactly one _id column, the one from tb_mp3.
                    entity.mp3Id  = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    entity.fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
                    entity.fileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE));
                    entity.createDate = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATE_DATE));
                    entity.totalDur = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_DUR));
                    entity.avgDb = cursor.getLong(cursor.getColumnIndex(COLUMN_AVG_DB));
                    entity.fileUrl = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL));

                    entity.labelIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_LABEL_INDEX));
                    // A recording counts as a favorite only when the stored value is exactly 1.
                    entity.isFavorite = cursor.getLong(cursor.getColumnIndex(COLUMN_FAVORITE)) == 1;
                    entity.clickCount = cursor.getLong(cursor.getColumnIndex(COLUMN_CLICK_COUNT));
                    entity.realTimeNoise = cursor.getString(cursor.getColumnIndex(COLUMN_REAL_TIME_NOISE));
                    // The long is turned into a string, so a recording with no section_id (read as
                    // 0 by the SQLite cursor) becomes "0".
                    entity.secId = ("" + cursor.getLong(cursor.getColumnIndex(COLUMN_SECTION_ID)));
                    // 没有 section_id 时使用关系表中的 section
                    if (TextUtils.isEmpty(entity.secId) || "0".equals(entity.secId)) {
                        // Falls back to the map table's section. For example, section_id 0 and
                        // _sec_id 7 give "7"; if there is no map row either, the LEFT JOIN yields
                        // null, which is read as 0 again.
                        entity.secId = ("" + cursor.getLong(cursor.getColumnIndex(COLUMN_SEC_ID)));
                    }
                    entity.isClicked = entity.clickCount > 0;
                    // Builds the display time from the millisecond value createDate, using the
                    // shared date format.
                    entity.time = TimeFormatter.usDateFormat.format(entity.createDate);
                    list.add(entity);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return list;
    }

    /**
     * 查询创建时间早于 time 的所有记录
     *
     * @param time 时间上限
     * @return 记录列表
     */
    public List<ManageAudioEntity.AudioEntity> queryMp3CreatedBefore(long time) {
        // Returns recordings whose create_date is strictly less than time, in no set order. For
        // example, time 1000 includes 999 but not 1000. The value is a long written straight into
        // the SQL.
        List<ManageAudioEntity.AudioEntity> list = new ArrayList<>();
        synchronized (readLock) {
            Cursor cursor = null;
            // 更换sql语句
            String sql = String.format("select * from %1$s "
                            + "LEFT JOIN %2$s ON %3$s = %4$s "
                            + "where %5$s < %6$s",
                    TABLE_NAME, TABLE_SEC_MAP, TABLE_NAME + "." + BaseColumns._ID, TABLE_SEC_MAP + "." + COLUMN_MP3_ID,
                    TABLE_NAME + "." + COLUMN_CREATE_DATE, time);

            // Like queryAllMp3, a recording with several map rows appears more than once here.
            try {
                openDatabase();
                cursor = database.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    ManageAudioEntity.AudioEntity entity = new ManageAudioEntity.AudioEntity();
                    entity.mp3Id  = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    entity.fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
                    entity.fileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE));
                    entity.createDate = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATE_DATE));
                    entity.totalDur = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_DUR));
                    entity.avgDb = cursor.getLong(cursor.getColumnIndex(COLUMN_AVG_DB));
                    entity.fileUrl = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL));

                    entity.labelIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_LABEL_INDEX));
                    entity.isFavorite = cursor.getLong(cursor.getColumnIndex(COLUMN_FAVORITE)) == 1;
                    entity.clickCount = cursor.getLong(cursor.getColumnIndex(COLUMN_CLICK_COUNT));
                    entity.realTimeNoise = cursor.getString(cursor.getColumnIndex(COLUMN_REAL_TIME_NOISE));
                    // secId is read from the section_id column only; this method does not fall
                    // back to the map table.
                    entity.secId = ("" + cursor.getLong(cursor.getColumnIndex(COLUMN_SECTION_ID)));
                    entity.time = TimeFormatter.usDateFormat.format(entity.createDate);
                    list.add(entity);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return list;
    }

    /**
     * Returns the recordings of one section. The version argument picks the source: 200 or above
     * filters on the section_id column, and anything lower goes through the map table. When
     * closeDatabase is false, the connection stays open for the caller.
     */
    public List<ManageAudioEntity.AudioEntity> queryBySectionCompat(long sectionId, boolean closeDatabase, long version) {
        List<ManageAudioEntity.AudioEntity> list = new ArrayList<>();
        synchronized (readLock) {
            Cursor cursor = null;
            try {
                openDatabase();
                // Both branches select the same eleven columns, so the shared loop below can read
                // either cursor by column name.
                if (version >= 200) {
                    String[] columns = {
                            BaseColumns._ID,
                            COLUMN_FILE_NAME,
                            COLUMN_FILE_URL,
                            COLUMN_FILE_SIZE,
                            COLUMN_CREATE_DATE,
                            COLUMN_TOTAL_DUR,
                            COLUMN_AVG_DB,
                            COLUMN_FAVORITE,
                            COLUMN_CLICK_COUNT,
                            COLUMN_LABEL_INDEX,
                            COLUMN_REAL_TIME_NOISE
                    };
                    String selection = COLUMN_SECTION_ID + " = ?";
                    String[] selectionArgs = {String.valueOf(sectionId)};
                    cursor = database.query(
                            TABLE_NAME,
                            columns,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            null
                    );
                } else {
                    // 旧版本通过关系表查询
                    String sql = String.format("select %1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s,%8$s,%9$s,%10$s,%11$s from %12$s "
                                    + "JOIN %13$s ON %14$s = %15$s "
                                    + "where %16$s = %17$s",
                            BaseColumns._ID,
                            COLUMN_FILE_NAME, COLUMN_FILE_URL,COLUMN_FILE_SIZE,
                            COLUMN_CREATE_DATE, COLUMN_TOTAL_DUR,COLUMN_AVG_DB,
                            COLUMN_FAVORITE, COLUMN_CLICK_COUNT,
                            COLUMN_LABEL_INDEX, COLUMN_REAL_TIME_NOISE,
                            TABLE_SEC_MAP, TABLE_NAME, BaseColumns._ID, COLUMN_MP3_ID,
                            COLUMN_SEC_ID, sectionId);
                    // An inner JOIN starting from the map table, so only recordings linked to
                    // sectionId are returned. Because _id and _mp3_id exist in only one of the two
                    // tables, they can be used without a table prefix.
                    cursor = database.rawQuery(sql, null);
                }
                while (cursor.moveToNext()) {
                    ManageAudioEntity.AudioEntity entity = new ManageAudioEntity.AudioEntity();
                    entity.mp3Id  = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    entity.fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
                    entity.fileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE));
                    entity.createDate = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATE_DATE));
                    entity.totalDur = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_DUR));
                    entity.avgDb = cursor.getLong(cursor.getColumnIndex(COLUMN_AVG_DB));
                    entity.fileUrl = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL));

                    entity.labelIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_LABEL_INDEX));
                    entity.isFavorite = cursor.getLong(cursor.getColumnIndex(COLUMN_FAVORITE)) == 1;
                    entity.clickCount = cursor.getLong(cursor.getColumnIndex(COLUMN_CLICK_COUNT));
                    // A recording counts as clicked once its click count is above zero.
                    entity.isClicked = entity.clickCount > 0;
                    entity.realTimeNoise = cursor.getString(cursor.getColumnIndex(COLUMN_REAL_TIME_NOISE));
                    list.add(entity);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (closeDatabase && database != null) {
                    closeDatabase();
                }
            }
        }
        return list;
    }

    // 按 section 与小时区间查询
    public List<ManageAudioEntity.AudioEntity> queryBySectionAndZone(long sectionId, boolean closeDatabase, long zone) {
        // Returns the recordings that match both a section and an hour zone, sorted by diff +
        // totalDur from largest to smallest. For example, diff 2 with duration 9 gives 11 and
        // comes before diff 0.5 with duration 10, which gives 10.5.
        List<ManageAudioEntity.AudioEntity> list = new ArrayList<>();
        synchronized (readLock) {
            Cursor cursor = null;
            try {
                String[] columns = {
                        BaseColumns._ID,
                        COLUMN_FILE_NAME,
                        COLUMN_FILE_SIZE,
                        COLUMN_CREATE_DATE,
                        COLUMN_TOTAL_DUR,
                        COLUMN_AVG_DB,
                        COLUMN_FILE_URL,
                        COLUMN_HOUR_ZONE,
                        COLUMN_DIFF
                };
                // Both values are bound as text. The columns have INTEGER affinity, so SQLite
                // compares them as numbers.
                String selection = COLUMN_SECTION_ID + " = ? "
                        + "AND " + COLUMN_HOUR_ZONE + " = ?";
                String[] selectionArgs = {String.valueOf(sectionId), "" + zone};
                openDatabase();
                cursor = database.query(
                        TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null
                );
                // Only diff and the listed columns are filled in; favorite, click count, label and
                // section are left at the entity's defaults.
                while (cursor.moveToNext()) {
                    ManageAudioEntity.AudioEntity entity = new ManageAudioEntity.AudioEntity();
                    entity.mp3Id  = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    entity.fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
                    entity.fileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE));
                    entity.createDate = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATE_DATE));
                    entity.totalDur = cursor.getLong(cursor.getColumnIndex(COLUMN_TOTAL_DUR));
                    entity.avgDb = cursor.getLong(cursor.getColumnIndex(COLUMN_AVG_DB));
                    entity.fileUrl = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_URL));
                    entity.diff = cursor.getFloat(cursor.getColumnIndex(COLUMN_DIFF));
                    list.add(entity);
                }
                // 按 diff + totalDur 降序排列
                Collections.sort(list, (a, b) -> Double.compare(b.diff + b.totalDur, a.diff + a.totalDur));
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (closeDatabase && database != null) {
                    closeDatabase();
                }
            }
        }
        return list;
    }

    // 多section独有的插入
    public long insertMp3SecMap(long mp3Id, long sectionId) {
        // Links a recording to a section and returns the new rowid, or -1 if the link fails. A
        // pair that is already stored breaks the composite primary key, so insert returns -1 and
        // nothing is added.
        long id = -1;
        synchronized (writeLock) {
            try {
                openDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_MP3_ID, mp3Id);
                contentValues.put(COLUMN_SEC_ID, sectionId);
                // The database is closed afterwards in every case; unlike the insert methods, this
                // one has no option to keep it open.
                id = database.insert(TABLE_SEC_MAP, null, contentValues);
            } catch (Throwable e) {
                // 插入失败时返回 -1
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return id;
    }

    /**
     * Opens or reuses the helper's writable database and keeps it in the shared field; onCreate or
     * onUpgrade run here when needed. It synchronizes on the instance, and callers also hold
     * writeLock.
     */
    public synchronized SQLiteDatabase openDatabase() {
        database = getWritableDatabase();
        return database;
    }

    public synchronized void closeDatabase() {
        // Closes the handle stored by the last openDatabase call. Callers check that the field is
        // not null first; the next openDatabase call reopens the database.
        database.close();
    }

    // 将关系表中旧的 section id 更新为新的
    public int updateMp3SecMap(long sectionId, long sectionIdOld) {
        // Moves every map-table link from sectionIdOld to sectionId and returns the number of rows
        // changed: 0 when nothing matched, -1 on failure. The section_id column in tb_mp3 is not
        // changed.
        int id = -1;
        synchronized (writeLock) {
            try {
                openDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_SEC_ID, sectionId);
                id = database.update(TABLE_SEC_MAP, contentValues, COLUMN_SEC_ID + "=?", new String[]{sectionIdOld + ""});
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }
        return id;
    }

    /**
     * update click count
     *
     * @param id         mp3 id
     * @param clickCount 点击次数
     * @return 更新的行数，失败返回 -1
     */
    public int updateClickCount( long id, long clickCount ) {
        // -1 means the update threw; 0 means no recording has that id.
        int count = -1;
        synchronized (writeLock) {
            try {
                openDatabase();
                ContentValues contentValues=new ContentValues();
                contentValues.put(COLUMN_CLICK_COUNT, clickCount);
                // The literal _id is the same column as BaseColumns._ID. The new value replaces
                // the old count; it is not added to it.
                count = database.update(TABLE_NAME, contentValues,"_id=?",new String[]{id+""});
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }

        return count;
    }

    /**
     * Sets or clears the favorite flag and returns the number of rows updated, or -1 if the update
     * threw.
     */
    public int updateFavorite(long id, boolean isFavorite) {
        int count = -1;
        synchronized (writeLock) {
            try {
                openDatabase();
                ContentValues contentValues=new ContentValues();
                // Stores 1 or 0, which the queries read back as a favorite only when the value is
                // exactly 1.
                contentValues.put(COLUMN_FAVORITE, isFavorite ? 1 : 0);
                count = database.update(TABLE_NAME, contentValues,"_id=?",new String[]{id+""});
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }

        return count;
    }

    /**
     * Replaces the stored label index of one recording and returns the number of rows updated, or
     * -1 if the update threw.
     */
    public int updateLabelIndex(long id, int index) {
        int count = -1;
        synchronized (writeLock) {
            try {
                openDatabase();
                ContentValues contentValues=new ContentValues();
                contentValues.put(COLUMN_LABEL_INDEX, index);
                // Matches by row id, so at most one row is changed, because _id is the primary
                // key.
                count = database.update(TABLE_NAME, contentValues,"_id=?",new String[]{id+""});
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    closeDatabase();
                }
            }
        }

        return count;
    }
}
