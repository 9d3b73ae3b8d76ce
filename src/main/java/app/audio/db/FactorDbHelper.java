/*
 * Stores sleep factors in one SQLite table and turns them into FactorModel lists or name lists.
 * One shared helper from getInstance hands out one writable connection: each public method calls
 * openDatabase before its work and releaseDatabase in its finally block, and a reference count
 * decides when the connection is really closed. Writes serialize on one monitor and reads on
 * another, so one read and one write can overlap on the same connection. Built-in factors are rows
 * with a fixed factor_id and no name, while custom factors carry their own text and use their row
 * id as factor_id.
 */
package app.audio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.FactorModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import util.IoUtils;
import util.analytics.FirebaseEventUtil;

public class FactorDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "factor.db";
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "tb_factor";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_CREATE_DATE = "create_date";
    public static final String COLUMN_SELECTED = "selected";
    public static final String COLUMN_CUSTOM = "custom";
    public static final String COLUMN_FACTOR_ID = "factor_id";
    private static final String TAG = "FactorDbHelper";
    /**
     * Placeholders follow the argument order below, so factor_id is the fourth column after
     * file_name and create_date; with AUTOINCREMENT the first row gets _id 1 and later ids only
     * rise.
     */
    private static final String CREATE_TABLE_SQL = String.format(
            "CREATE TABLE IF NOT EXISTS %1$s (" +
                    "%2$s INTEGER PRIMARY KEY AUTOINCREMENT , " +
                    "%3$s TEXT, " +
                    "%4$s INTEGER, " +
                    "%5$s INTEGER, " +
                    "%6$s INTEGER, " +
                    "%7$s INTEGER);",
            TABLE_NAME,
            BaseColumns._ID,
            COLUMN_FILE_NAME,
            COLUMN_CREATE_DATE,
            COLUMN_FACTOR_ID,
            COLUMN_CUSTOM,
            COLUMN_SELECTED);

    private static final String DROP_TABLE_SQL = String.format("DROP TABLE IF EXISTS %1$s", TABLE_NAME);
    /**
     * Zero-length arrays used only as monitors: WRITE_LOCK guards inserts, updates and deletes,
     * READ_LOCK guards queries, and the methods below never hold both.
     */
    private static final byte[] WRITE_LOCK = new byte[0];
    private static final byte[] READ_LOCK = new byte[0];
    /**
     * Set once by getInstance and never reset, so every caller shares this helper and its
     * connection.
     */
    private static FactorDbHelper instance;
    //record database operation times, ensure do not release database when it is still in use
    //记录数据库操作次数，确保在数据库仍在使用时不会释放数据库
    private final AtomicInteger openCount = new AtomicInteger();
    private final Context context;
    private SQLiteDatabase database;
    private static boolean initialized;

    /**
     * The parent helper gets the application context, which is also kept for looking up
     * resource strings.
     */
    private FactorDbHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    /**
     * Builds the helper on the first call from the given context's application context; later
     * calls ignore their argument and return the same object. The first call also logs a "get"
     * message through the analytics helper.
     */
    public static FactorDbHelper getInstance(Context context) {
        if (!initialized) {
            initialized = true;
            FirebaseEventUtil.logMessage(TAG, "get");
        }
        if (instance == null) {
            synchronized (FactorDbHelper.class) {
                if (instance == null) {
                    instance = new FactorDbHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CREATE_TABLE_SQL);

        // Seeding runs only here, when the database file is first created.
        insertDefaultFactors(db);
    }

    /**
     * Inserts built-in rows holding only factor_id, eleven in all: ids 0 through 11 except 5.
     * Their other columns stay NULL, which the readers treat as not selected and not custom
     * because getInt reads NULL as 0. With AUTOINCREMENT these rows take _id 1 through 11.
     */
    private void insertDefaultFactors(SQLiteDatabase db) {
        for (int i = 0; i < 12; i++) {
            // Id 5 gets no row, so it never appears in any query result.
            if (i == 5) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_FACTOR_ID, i);
            db.insert(TABLE_NAME, null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Gives back one reference taken by openDatabase and closes the connection only when the count
     * returns to zero; a read and a write overlapping raise it to 2, and the first to finish drops
     * it to 1, leaving the connection open for the other. Each call must pair with one successful
     * openDatabase.
     */
    public synchronized void releaseDatabase() {
        if (openCount.decrementAndGet() == 0)
            database.close();
    }

    /**
     * Deletes rows with this factor_id and returns the number removed, or -1 when the id is 11 or
     * below or the delete throws. The seeded rows hold _id 1 to 11, so the first custom factor
     * gets row id and factor id 12, and the guard lets only custom rows be deleted.
     */
    public int deleteCustomFactor(int factorId) {
        if (factorId > 11) {
            synchronized (WRITE_LOCK) {
                try {
                    openDatabase();
                    final String[] whereArgs = {String.valueOf(factorId)};
                    return database.delete(TABLE_NAME, COLUMN_FACTOR_ID + " = ?", whereArgs);
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // openDatabase clears database and undoes its own count when it fails to
                    // connect, so only a connection it handed out is released here.
                    if (database != null) {
                        releaseDatabase();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Adds a selected custom factor named factorName, stamped with the current time in
     * milliseconds, and returns its factor id, or -1 if the insert fails or throws. The insert
     * yields the new row id, which a second update copies into factor_id; for example, the first
     * custom factor after seeding gets row id 12 and factor id 12. Both steps run under the write
     * lock and one open count.
     */
    public int addCustomFactor(String factorName) {
        int factorId = -1;

        synchronized (WRITE_LOCK) {
            try {
                openDatabase();
                final ContentValues values = new ContentValues();
                values.put(COLUMN_FILE_NAME, factorName);
                values.put(COLUMN_CUSTOM, 1);
                values.put(COLUMN_CREATE_DATE, System.currentTimeMillis());
                values.put(COLUMN_SELECTED, 1);
                // SQLiteDatabase.insert returns -1 on failure; the update below then matches no
                // row and -1 is returned.
                factorId = (int) database.insert(TABLE_NAME, null, values);

                final ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_FACTOR_ID, factorId);
                database.update(TABLE_NAME, contentValues, "_id=?", new String[]{"" + factorId});
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    releaseDatabase();
                }
            }
        }

        return factorId;
    }

    /**
     * Takes one reference on the shared connection and returns it, fetching it from
     * getWritableDatabase only when the count goes from 0 to 1. If that fetch throws, the count is
     * rolled back and database cleared before rethrowing, so a later call tries again. Shares the
     * instance lock with releaseDatabase so opening and closing cannot interleave.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            // Opening new database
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
     * Reads every row, newest create_date first: custom rows keep their stored name and the custom
     * icon, built-in rows get icon, localized text and event label by factor_id. Built-in rows
     * have NULL create_date, which SQLite sorts after all values in descending order, so custom
     * factors come first. An error ends the scan and returns what was gathered so far.
     */
    public List<FactorModel> getFactorModels() {
        final List<FactorModel> factorModels = new ArrayList<>();

        synchronized (READ_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                final String orderBy = String.format("%s DESC", COLUMN_CREATE_DATE);
                cursor = database.query(TABLE_NAME, null, null, null, null, null, orderBy);
                while (cursor.moveToNext()) {
                    // Flags are stored as 1 or 0; any other value, NULL included, counts as false.
                    final boolean selected = (cursor.getInt(cursor.getColumnIndex(COLUMN_SELECTED)) == 1);
                    final boolean custom = (cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOM)) == 1);
                    final FactorModel factorModel = new FactorModel();
                    factorModel.isChecked = selected;
                    factorModel.id = cursor.getInt(cursor.getColumnIndex(COLUMN_FACTOR_ID));
                    if (custom) {// custom
                        final String customText = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
                        factorModel.isCustom = true;
                        factorModel.imageRes = R.drawable.sleep_factor_custom_selector;
                        factorModel.text = customText;
                    } else {
                        factorModel.isCustom = false;
                        // Only this branch sets event; an id outside 0 to 11 falls to default and
                        // gets no icon or text.
                        switch (factorModel.id) {
                            case 0:
                                factorModel.imageRes = R.drawable.sleep_drink_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_drink);
                                factorModel.event = "Alcohol";
                                break;
                            case 1:
                                factorModel.imageRes = R.drawable.sleep_cafe_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_cafe);
                                factorModel.event = "Caffeine";
                                break;
                            case 2:
                                factorModel.imageRes = R.drawable.sleep_smoking_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_smoking);
                                factorModel.event = "Smoke";
                                break;
                            case 3:
                                factorModel.imageRes = R.drawable.sleep_eat_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_eat);
                                factorModel.event = "AteLate";
                                break;
                            case 4:
                                factorModel.imageRes = R.drawable.sleep_workout_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_workout);
                                factorModel.event = "WorkedOut";
                                break;
                            case 5:
                                factorModel.imageRes = R.drawable.sleep_nose_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_nose);
                                factorModel.event = "BlockedNose";
                                break;
                            case 6:
                                factorModel.imageRes = R.drawable.sleep_pain_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_pain);
                                factorModel.event = "Pain";
                                break;
                            case 7:
                                factorModel.imageRes = R.drawable.sleep_sick_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_sick);
                                factorModel.event = "Sick";
                                break;
                            case 8:
                                factorModel.imageRes = R.drawable.sleep_aids_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_aids);
                                factorModel.event = "SleepAids";
                                break;
                            case 9:
                                factorModel.imageRes = R.drawable.sleep_shower_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_shower);
                                factorModel.event = "Shower";
                                break;
                            case 10:
                                factorModel.imageRes = R.drawable.sleep_bed_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_bed);
                                factorModel.event = "Notmybed";
                                break;
                            case 11:
                                factorModel.imageRes = R.drawable.sleep_stress_selector;
                                factorModel.text = context.getResources().getString(R.string.sleep_factor_stress);
                                factorModel.event = "Stressful";
                                break;
                            default:
                                break;
                        }
                    }
                    factorModels.add(factorModel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cursor and count are given back even when the query throws, so an error does not
                // keep the connection open.
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    releaseDatabase();
                }
            }
        }

        return factorModels;
    }

    /**
     * Returns two lists for the selected rows: index 0 holds built-in factor ids as decimal
     * strings, index 1 holds custom names. Both lists are always added, empty when nothing is
     * selected or the query fails, so callers can read index 0 and 1 without checks. The query
     * sets no ordering.
     */
    public List<List<String>> getSelectedFactorGroups() {
        final List<List<String>> result = new ArrayList<>();
        final List<String> defaultFactors = new ArrayList<>();
        final List<String> customFactors = new ArrayList<>();
        synchronized (READ_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                final String selection = COLUMN_SELECTED + " = ?";
                final String[] selectionArgs = {String.valueOf(1)};
                cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
                while (cursor.moveToNext()) {
                    final String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
                    final int factorId = cursor.getInt(cursor.getColumnIndex(COLUMN_FACTOR_ID));
                    final boolean custom = (cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOM)) == 1);
                    if (custom) {
                        customFactors.add(fileName);
                    } else {
                        // Built-in rows have no stored name, so the id stands for them; a selected
                        // row with factor_id 3 adds "3".
                        defaultFactors.add(factorId + "");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    releaseDatabase();
                }
            }
        }

        result.add(defaultFactors);
        result.add(customFactors);

        return result;
    }

    /**
     * Returns display names of all selected factors in one list: custom rows give their stored
     * name, built-in rows the localized string for their factor_id. An error ends the scan and
     * returns the names gathered so far.
     */
    public List<String> getSelectedFactorNames() {
        final List<String> result = new ArrayList<>();
        synchronized (READ_LOCK) {
            Cursor cursor = null;
            try {
                openDatabase();
                final String selection = COLUMN_SELECTED + " = ?";
                final String[] selectionArgs = {String.valueOf(1)};
                cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
                while (cursor.moveToNext()) {
                    String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILE_NAME));
                    final int factorId = cursor.getInt(cursor.getColumnIndex(COLUMN_FACTOR_ID));
                    final boolean custom = (cursor.getInt(cursor.getColumnIndex(COLUMN_CUSTOM)) == 1);
                    // For built-in rows fileName starts as NULL and is replaced here; an id
                    // outside 0 to 11 would leave null in the list.
                    if (!custom) {
                        switch (factorId) {
                            case 0:
                                fileName = context.getResources().getString(R.string.sleep_factor_drink);
                                break;
                            case 1:
                                fileName = context.getResources().getString(R.string.sleep_factor_cafe);
                                break;
                            case 2:
                                fileName = context.getResources().getString(R.string.sleep_factor_smoking);
                                break;
                            case 3:
                                fileName = context.getResources().getString(R.string.sleep_factor_eat);
                                break;
                            case 4:
                                fileName = context.getResources().getString(R.string.sleep_factor_workout);
                                break;
                            case 5:
                                fileName = context.getResources().getString(R.string.sleep_factor_nose);
                                break;
                            case 6:
                                fileName = context.getResources().getString(R.string.sleep_factor_pain);
                                break;
                            case 7:
                                fileName = context.getResources().getString(R.string.sleep_factor_sick);
                                break;
                            case 8:
                                fileName = context.getResources().getString(R.string.sleep_factor_aids);
                                break;
                            case 9:
                                fileName = context.getResources().getString(R.string.sleep_factor_shower);
                                break;
                            case 10:
                                fileName = context.getResources().getString(R.string.sleep_factor_bed);
                                break;
                            case 11:
                                fileName = context.getResources().getString(R.string.sleep_factor_stress);
                                break;
                        }
                    }
                    result.add(fileName);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(cursor);
                if (database != null) {
                    releaseDatabase();
                }
            }
        }
        return result;
    }

    /**
     * Clears the selected flag on every row and returns the number of rows updated, or -1 if the
     * update throws.
     */
    public int resetSelected() {
        synchronized (WRITE_LOCK) {
            try {
                openDatabase();
                final ContentValues values = new ContentValues();
                values.put(COLUMN_SELECTED, 0);
                return database.update(TABLE_NAME, values, null, null);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    releaseDatabase();
                }
            }
        }
        return -1;
    }

    /**
     * Writes isChecked as 1 or 0 to each row whose factor_id equals factorModel.id and returns the
     * affected count, 0 when no row has that id, or -1 when anything in the try throws, a null
     * factorModel included.
     */
    public int updateFactorSelected(FactorModel factorModel) {
        synchronized (WRITE_LOCK) {
            try {
                openDatabase();
                final ContentValues values = new ContentValues();
                values.put(COLUMN_SELECTED, factorModel.isChecked ? 1 : 0);
                return database.update(TABLE_NAME, values, "factor_id=?", new String[]{"" + factorModel.id});
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    releaseDatabase();
                }
            }
        }
        return -1;
    }
}
