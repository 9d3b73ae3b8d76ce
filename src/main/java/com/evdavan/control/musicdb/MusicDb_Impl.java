/*
 * Builds the Room database behind MusicDao: a version 5 open helper that creates, drops, validates
 * and opens six tables, an invalidation tracker over the same tables, a bulk wipe, and a lazily
 * created DAO. RoomOpenHelper drives the anonymous delegate, calling createAllTables on a new file
 * and onValidateSchema to check an existing one against the expected columns. The six table names
 * are repeated in the create and drop statements, the tracker, clearAllTables and the validation
 * maps, so adding or renaming a table means editing each of those places. The first hash given to
 * RoomOpenHelper is the same value createAllTables stores in room_master_table, and Room compares
 * the two on open.
 */
package com.evdavan.control.musicdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class MusicDb_Impl extends MusicDb {
    /**
     * Volatile so that the unlocked read in musicDao sees a fully built DAO once another thread
     * has published it.
     */
    private volatile MusicDao dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The schema version passed to the Delegate is 5, and the file name comes from the
        // configuration; the open helper is built by whatever factory the configuration carries.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Each CREATE statement has to agree column for column, including type, NOT NULL
                // and default, with the matching map in onValidateSchema, or an opened database
                // fails validation.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `music_category` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cate_id` TEXT, `name` TEXT, `position` INTEGER NOT NULL)");
                // fav_time is the only INTEGER column here that allows NULL, which the validation
                // map mirrors with notNull set to false.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `music_category_list` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` INTEGER NOT NULL, `name` TEXT, `duration` INTEGER NOT NULL, `free` INTEGER NOT NULL, `newflag` INTEGER NOT NULL, `unlock` INTEGER NOT NULL, `lu_id` INTEGER NOT NULL, `cateName` TEXT, `fav` INTEGER NOT NULL, `url` TEXT, `cover` TEXT, `type` INTEGER NOT NULL, `album_id` TEXT, `author` TEXT, `desc` TEXT, `avatar` TEXT, `fav_time` INTEGER, `cate_id` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `music_entity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `position` INTEGER NOT NULL, `name` TEXT, `duration` INTEGER NOT NULL, `free` INTEGER NOT NULL, `newflag` INTEGER NOT NULL, `cateName` TEXT, `fav` INTEGER NOT NULL, `url` TEXT, `cover` TEXT, `albumId` TEXT, `albumName` TEXT, `author` TEXT, `desc` TEXT, `lu_id` INTEGER NOT NULL, `unlock` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `rewarded` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `lu_id` INTEGER NOT NULL)");
                // Unlike the older tables, mix_part_table and mix_table give every column a
                // DEFAULT, so a raw insert that omits a column still passes the NOT NULL checks.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `mix_part_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mix_id` INTEGER NOT NULL DEFAULT 0, `icon` TEXT NOT NULL DEFAULT '', `name` TEXT NOT NULL DEFAULT '', `url` TEXT NOT NULL DEFAULT '', `pro` INTEGER NOT NULL DEFAULT 0, `download` INTEGER NOT NULL DEFAULT 0)");
                // mix_json defaults to the text of an empty JSON array, so a mix stored without
                // parts still holds parseable JSON.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `mix_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `icon` TEXT NOT NULL DEFAULT '', `name` TEXT NOT NULL DEFAULT '', `fav` INTEGER NOT NULL DEFAULT 0, `fav_time` INTEGER NOT NULL DEFAULT 0, `mix_json` TEXT NOT NULL DEFAULT '[]', `not_edit` INTEGER NOT NULL DEFAULT 0, `url` TEXT NOT NULL DEFAULT '', `mix_type` INTEGER NOT NULL DEFAULT 0, `duration` INTEGER NOT NULL DEFAULT 0)");
                // room_master_table holds a single row with id 42; INSERT OR REPLACE rewrites that
                // row, so repeating the insert never adds a second one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '09f1bf9856d93a1a30e70c8786ce8cd6')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // No table declares a foreign key, so the drop order does not matter.
                _db.execSQL("DROP TABLE IF EXISTS `music_category`");
                _db.execSQL("DROP TABLE IF EXISTS `music_category_list`");
                _db.execSQL("DROP TABLE IF EXISTS `music_entity`");
                _db.execSQL("DROP TABLE IF EXISTS `rewarded`");
                _db.execSQL("DROP TABLE IF EXISTS `mix_part_table`");
                _db.execSQL("DROP TABLE IF EXISTS `mix_table`");
                // Callbacks hear onDestructiveMigration only after all six tables are gone; a null
                // callback list skips notification.
                if (MusicDb_Impl.this.mCallbacks != null) {
                    int size = MusicDb_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) MusicDb_Impl.this.mCallbacks.get(i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (MusicDb_Impl.this.mCallbacks != null) {
                    int size = MusicDb_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        RoomDatabase.Callback callback = (RoomDatabase.Callback) MusicDb_Impl.this.mCallbacks.get(i);
                        callback.onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the invalidation tracker is initialised on this
                // connection, and user callbacks run last so they see a database that is ready to
                // use.
                MusicDb_Impl.this.mDatabase = _db;
                MusicDb_Impl.this.internalInitInvalidationTracker(_db);
                if (MusicDb_Impl.this.mCallbacks != null) {
                    int size = MusicDb_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) MusicDb_Impl.this.mCallbacks.get(i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's FTS content-sync triggers before any migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each of the six blocks below builds the expected TableInfo for one table and
                // compares it with what TableInfo.read finds on disk. Column arguments are name,
                // SQL type, notNull, primary key position, default SQL text and a trailing 1 that
                // marks the column as declared by an entity.
                HashMap<String, TableInfo.Column> hashMap = new HashMap<>(4);
                // A primary key position of 1 makes id the sole key column; 0 on every other
                // column keeps it out of the key.
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("cate_id", new TableInfo.Column("cate_id", "TEXT", false, 0, null, 1));
                hashMap.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                hashMap.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> hashSet = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet2 = new HashSet<>(0);
                TableInfo tableInfo = new TableInfo("music_category", hashMap, hashSet, hashSet2);
                TableInfo _info = TableInfo.read(_db, "music_category");
                // TableInfo.equals compares columns, foreign keys and indices; the first
                // mismatching table returns failure, so later tables are not checked and the
                // message shows expected and found side by side.
                if (!tableInfo.equals(_info)) {
                    return new RoomOpenHelper.ValidationResult(false, "music_category(com.evdavan.aio.bean.MusicFragmentListEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + _info);
                }
                HashMap<String, TableInfo.Column> hashMap2 = new HashMap<>(19);
                hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap2.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                hashMap2.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                hashMap2.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                hashMap2.put("free", new TableInfo.Column("free", "INTEGER", true, 0, null, 1));
                hashMap2.put("newflag", new TableInfo.Column("newflag", "INTEGER", true, 0, null, 1));
                hashMap2.put("unlock", new TableInfo.Column("unlock", "INTEGER", true, 0, null, 1));
                hashMap2.put("lu_id", new TableInfo.Column("lu_id", "INTEGER", true, 0, null, 1));
                hashMap2.put("cateName", new TableInfo.Column("cateName", "TEXT", false, 0, null, 1));
                hashMap2.put("fav", new TableInfo.Column("fav", "INTEGER", true, 0, null, 1));
                hashMap2.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
                hashMap2.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, 1));
                hashMap2.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                hashMap2.put("album_id", new TableInfo.Column("album_id", "TEXT", false, 0, null, 1));
                hashMap2.put("author", new TableInfo.Column("author", "TEXT", false, 0, null, 1));
                hashMap2.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, 1));
                hashMap2.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
                // notNull false here matches the nullable fav_time in the CREATE statement;
                // changing one without the other breaks validation.
                hashMap2.put("fav_time", new TableInfo.Column("fav_time", "INTEGER", false, 0, null, 1));
                hashMap2.put("cate_id", new TableInfo.Column("cate_id", "TEXT", false, 0, null, 1));
                HashSet<TableInfo.ForeignKey> hashSet3 = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet4 = new HashSet<>(0);
                TableInfo tableInfo2 = new TableInfo("music_category_list", hashMap2, hashSet3, hashSet4);
                TableInfo _info2 = TableInfo.read(_db, "music_category_list");
                if (!tableInfo2.equals(_info2)) {
                    return new RoomOpenHelper.ValidationResult(false, "music_category_list(com.evdavan.aio.bean.MusicFragmentListEntity.MusicFragmentList).\n Expected:\n" + tableInfo2 + "\n Found:\n" + _info2);
                }
                HashMap<String, TableInfo.Column> hashMap3 = new HashMap<>(16);
                hashMap3.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap3.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                hashMap3.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                hashMap3.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
                hashMap3.put("free", new TableInfo.Column("free", "INTEGER", true, 0, null, 1));
                hashMap3.put("newflag", new TableInfo.Column("newflag", "INTEGER", true, 0, null, 1));
                hashMap3.put("cateName", new TableInfo.Column("cateName", "TEXT", false, 0, null, 1));
                hashMap3.put("fav", new TableInfo.Column("fav", "INTEGER", true, 0, null, 1));
                hashMap3.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
                hashMap3.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, 1));
                hashMap3.put("albumId", new TableInfo.Column("albumId", "TEXT", false, 0, null, 1));
                hashMap3.put("albumName", new TableInfo.Column("albumName", "TEXT", false, 0, null, 1));
                hashMap3.put("author", new TableInfo.Column("author", "TEXT", false, 0, null, 1));
                hashMap3.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, 1));
                hashMap3.put("lu_id", new TableInfo.Column("lu_id", "INTEGER", true, 0, null, 1));
                hashMap3.put("unlock", new TableInfo.Column("unlock", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> hashSet5 = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet6 = new HashSet<>(0);
                TableInfo tableInfo3 = new TableInfo("music_entity", hashMap3, hashSet5, hashSet6);
                TableInfo _info3 = TableInfo.read(_db, "music_entity");
                if (!tableInfo3.equals(_info3)) {
                    return new RoomOpenHelper.ValidationResult(false, "music_entity(com.evdavan.aio.bean.MusicEntity).\n Expected:\n" + tableInfo3 + "\n Found:\n" + _info3);
                }
                HashMap<String, TableInfo.Column> hashMap4 = new HashMap<>(3);
                hashMap4.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap4.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
                hashMap4.put("lu_id", new TableInfo.Column("lu_id", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> hashSet7 = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet8 = new HashSet<>(0);
                TableInfo tableInfo4 = new TableInfo("rewarded", hashMap4, hashSet7, hashSet8);
                TableInfo _info4 = TableInfo.read(_db, "rewarded");
                if (!tableInfo4.equals(_info4)) {
                    return new RoomOpenHelper.ValidationResult(false, "rewarded(com.evdavan.aio.bean.RewardedEntity).\n Expected:\n" + tableInfo4 + "\n Found:\n" + _info4);
                }
                HashMap<String, TableInfo.Column> hashMap5 = new HashMap<>(7);
                hashMap5.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                // Defaults are stored as SQL literal text, so an integer default is "0" and an
                // empty string default is "''" with its quotes, exactly as they appear in the
                // CREATE statement.
                hashMap5.put("mix_id", new TableInfo.Column("mix_id", "INTEGER", true, 0, "0", 1));
                hashMap5.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, "''", 1));
                hashMap5.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                hashMap5.put("url", new TableInfo.Column("url", "TEXT", true, 0, "''", 1));
                hashMap5.put("pro", new TableInfo.Column("pro", "INTEGER", true, 0, "0", 1));
                hashMap5.put("download", new TableInfo.Column("download", "INTEGER", true, 0, "0", 1));
                HashSet<TableInfo.ForeignKey> hashSet9 = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet10 = new HashSet<>(0);
                TableInfo tableInfo5 = new TableInfo("mix_part_table", hashMap5, hashSet9, hashSet10);
                TableInfo _info5 = TableInfo.read(_db, "mix_part_table");
                if (!tableInfo5.equals(_info5)) {
                    return new RoomOpenHelper.ValidationResult(false, "mix_part_table(com.evdavan.aio.bean.MixPartEntity).\n Expected:\n" + tableInfo5 + "\n Found:\n" + _info5);
                }
                HashMap<String, TableInfo.Column> hashMap6 = new HashMap<>(10);
                hashMap6.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap6.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, "''", 1));
                hashMap6.put("name", new TableInfo.Column("name", "TEXT", true, 0, "''", 1));
                hashMap6.put("fav", new TableInfo.Column("fav", "INTEGER", true, 0, "0", 1));
                hashMap6.put("fav_time", new TableInfo.Column("fav_time", "INTEGER", true, 0, "0", 1));
                // The expected default is the quoted literal '[]', matching the mix_json DEFAULT
                // in createAllTables.
                hashMap6.put("mix_json", new TableInfo.Column("mix_json", "TEXT", true, 0, "'[]'", 1));
                hashMap6.put("not_edit", new TableInfo.Column("not_edit", "INTEGER", true, 0, "0", 1));
                hashMap6.put("url", new TableInfo.Column("url", "TEXT", true, 0, "''", 1));
                hashMap6.put("mix_type", new TableInfo.Column("mix_type", "INTEGER", true, 0, "0", 1));
                hashMap6.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, "0", 1));
                HashSet<TableInfo.ForeignKey> hashSet11 = new HashSet<>(0);
                HashSet<TableInfo.Index> hashSet12 = new HashSet<>(0);
                TableInfo tableInfo6 = new TableInfo("mix_table", hashMap6, hashSet11, hashSet12);
                TableInfo _info6 = TableInfo.read(_db, "mix_table");
                if (!tableInfo6.equals(_info6)) {
                    return new RoomOpenHelper.ValidationResult(false, "mix_table(com.evdavan.aio.bean.MixSingleEntity).\n Expected:\n" + tableInfo6 + "\n Found:\n" + _info6);
                }
                // Reached only when all six tables matched their expected layout.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "09f1bf9856d93a1a30e70c8786ce8cd6", "c7609a61d5ffa051b2fb5e5d3fff07c2")).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are mapped, so both maps are empty; only the six named tables
        // can trigger invalidation, and a table left out here would never notify observers.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "music_category", "music_category_list", "music_entity", "rewarded", "mix_part_table", "mix_table");
    }

    @Override
    public void clearAllTables() {
        // Room throws here when called on the main thread unless main-thread queries were allowed.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All six deletes run in one transaction, so a failure part way leaves every table as
            // it was.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `music_category`");
            _db.execSQL("DELETE FROM `music_category_list`");
            _db.execSQL("DELETE FROM `music_entity`");
            _db.execSQL("DELETE FROM `rewarded`");
            _db.execSQL("DELETE FROM `mix_part_table`");
            _db.execSQL("DELETE FROM `mix_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction ends, forcing a full WAL checkpoint; the returned cursor
            // is closed at once since only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds
            // an outer one, for example when clearAllTables is called from within another
            // transaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public MusicDao musicDao() {
        MusicDao musicDao;
        // Fast path: once the DAO exists, later calls return it without taking the lock.
        if (this.dao != null) {
            return this.dao;
        }
        synchronized (this) {
            // Checked again under the lock so that two threads racing on the first call still
            // create only one DAO.
            if (this.dao == null) {
                this.dao = new MusicMixDaoImpl(this);
            }
            musicDao = this.dao;
        }
        return musicDao;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Room checks when the database is built that each class listed for a DAO has been
        // supplied as a type converter; the list for MusicDao comes from
        // MusicMixDaoImpl.getEntityClasses.
        _typeConvertersMap.put(MusicDao.class, MusicMixDaoImpl.getEntityClasses());
        return _typeConvertersMap;
    }
}
