/*
 * Stores and reads the music catalogue, categories, category track lists, mixes, mix parts and
 * reward records through one RoomDatabase. Inserts go through per-table EntityInsertionAdapters
 * whose bind methods fill positional parameters in the order of their SQL column lists. Updates of
 * whole mix parts and category list rows go through update adapters keyed on id, and every other
 * write is fixed SQL run by execute. Each write runs in its own transaction, which commits only
 * when the statement finishes without throwing. Reads go through query, and each read maps the
 * returned cursor row by row into entities by column name, then closes it.
 */
package com.evdavan.control.musicdb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evdavan.aio.bean.MixPartEntity;
import com.evdavan.aio.bean.MixSingleEntity;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.bean.RewardedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The MusicDao that MusicDb_Impl serves, written by hand in the form Room's processor gives (no
 * annotation processor runs in this build). Column lists follow MusicDb_Impl.createAllTables.
 */
public final class MusicMixDaoImpl implements MusicDao {
    /**
     * The database every adapter and statement is bound to; each write method begins and ends its
     * own transaction on it.
     */
    private final RoomDatabase __db;

    /**
     * One insertion adapter per table written; each pairs an INSERT OR ABORT query with a bind
     * that fills parameters 1..n in that query's column order, so a column change means editing
     * both together.
     */
    private final EntityInsertionAdapter<MusicEntity> __insertionAdapterOfMusicEntity;
    private final EntityInsertionAdapter<MusicFragmentListEntity> __insertionAdapterOfCategory;
    private final EntityInsertionAdapter<MusicFragmentListEntity.MusicFragmentList> __insertionAdapterOfCategoryList;
    private final EntityInsertionAdapter<MixPartEntity> __insertionAdapterOfMixPartEntity;
    private final EntityInsertionAdapter<RewardedEntity> __insertionAdapterOfRewardedEntity;
    private final EntityInsertionAdapter<MixSingleEntity> __insertionAdapterOfMixSingleEntity;
    /**
     * Update adapters exist only for mix parts and category list rows; every other change goes
     * through execute with fixed SQL.
     */
    private final EntityDeletionOrUpdateAdapter<MixPartEntity> __updateAdapterOfMixPartEntity;
    private final EntityDeletionOrUpdateAdapter<MusicFragmentListEntity.MusicFragmentList> __updateAdapterOfCategoryList;

    public MusicMixDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMusicEntity = new EntityInsertionAdapter<MusicEntity>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is bound through nullif(?, 0) and so reaches the table as NULL rather
                // than 0, leaving the id to the database for entities that have none yet; any
                // other id is stored as given. OR ABORT makes a constraint conflict fail the
                // statement with an exception.
                return "INSERT OR ABORT INTO `music_entity` (`id`,`position`,`name`,`duration`,`free`,`newflag`,`cateName`,`fav`,`url`,`cover`,`albumId`,`albumName`,`author`,`desc`,`lu_id`,`unlock`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MusicEntity value) {
                // Booleans are stored as 1 or 0 and nullable strings go through bindText; indices
                // follow the column list above one by one, so lu_id is 15 here.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.getPosition());
                bindText(stmt, 3, value.getName());
                stmt.bindLong(4, value.getDuration());
                stmt.bindLong(5, value.isFree() ? 1 : 0);
                stmt.bindLong(6, value.isNewflag() ? 1 : 0);
                bindText(stmt, 7, value.getCateName());
                stmt.bindLong(8, value.isFav() ? 1 : 0);
                bindText(stmt, 9, value.getUrl());
                bindText(stmt, 10, value.getCover());
                bindText(stmt, 11, value.getAlbumId());
                bindText(stmt, 12, value.getAlbumName());
                bindText(stmt, 13, value.getAuthor());
                bindText(stmt, 14, value.getDesc());
                stmt.bindLong(15, value.getLuId());
                stmt.bindLong(16, value.isUnlock() ? 1 : 0);
            }
        };
        this.__insertionAdapterOfCategory = new EntityInsertionAdapter<MusicFragmentListEntity>(__db) {
            @Override
            public String createQuery() {
                // cate_id is the text key that getCategoryListsByCate later filters category list
                // rows on.
                return "INSERT OR ABORT INTO `music_category` (`id`,`cate_id`,`name`,`position`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MusicFragmentListEntity value) {
                stmt.bindLong(1, value.id);
                bindText(stmt, 2, value.getCateId());
                bindText(stmt, 3, value.getName());
                stmt.bindLong(4, value.getPosition());
            }
        };
        this.__insertionAdapterOfCategoryList = new EntityInsertionAdapter<MusicFragmentListEntity.MusicFragmentList>(__db) {
            @Override
            public String createQuery() {
                // The 19 column names come from CATEGORY_LIST_COLUMNS, whose order must match
                // bindCategoryList's indices 1 to 19; the update query spells the same names out
                // in the same order.
                return "INSERT OR ABORT INTO `music_category_list` (" + CATEGORY_LIST_COLUMNS + ") VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MusicFragmentListEntity.MusicFragmentList value) {
                bindCategoryList(stmt, value);
            }
        };
        this.__insertionAdapterOfMixPartEntity = new EntityInsertionAdapter<MixPartEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `mix_part_table` (`id`,`mix_id`,`icon`,`name`,`url`,`pro`,`download`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MixPartEntity value) {
                // The same binder fills parameters 1 to 7 of the update query, so insert and
                // update always agree on column order.
                bindMixPart(stmt, value);
            }
        };
        this.__insertionAdapterOfRewardedEntity = new EntityInsertionAdapter<RewardedEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `rewarded` (`id`,`time`,`lu_id`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RewardedEntity value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.getTime());
                stmt.bindLong(3, value.getLuId());
            }
        };
        this.__insertionAdapterOfMixSingleEntity = new EntityInsertionAdapter<MixSingleEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `mix_table` (`id`,`icon`,`name`,`fav`,`fav_time`,`mix_json`,`not_edit`,`url`,`mix_type`,`duration`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MixSingleEntity value) {
                stmt.bindLong(1, value.id);
                bindText(stmt, 2, value.getIcon());
                bindText(stmt, 3, value.getName());
                stmt.bindLong(4, value.isFav() ? 1 : 0);
                stmt.bindLong(5, value.getFavTime());
                bindText(stmt, 6, value.getMixJson());
                stmt.bindLong(7, value.isNotEdit() ? 1 : 0);
                bindText(stmt, 8, value.getUrl());
                stmt.bindLong(9, value.getMixType());
                stmt.bindLong(10, value.getDuration());
            }
        };
        this.__updateAdapterOfMixPartEntity = new EntityDeletionOrUpdateAdapter<MixPartEntity>(__db) {
            @Override
            public String createQuery() {
                // The SET list rewrites id with its own value, and the WHERE id picks the row; an
                // entity whose id matches no row changes nothing and raises no error.
                return "UPDATE OR ABORT `mix_part_table` SET `id` = ?,`mix_id` = ?,`icon` = ?,`name` = ?,`url` = ?,`pro` = ?,`download` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MixPartEntity value) {
                bindMixPart(stmt, value);
                // Parameter 8 is the WHERE id, after the seven SET values bound by bindMixPart.
                stmt.bindLong(8, value.getId());
            }
        };
        this.__updateAdapterOfCategoryList = new EntityDeletionOrUpdateAdapter<MusicFragmentListEntity.MusicFragmentList>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `music_category_list` SET `id` = ?,`position` = ?,`name` = ?,`duration` = ?,`free` = ?,`newflag` = ?,`unlock` = ?,`lu_id` = ?,`cateName` = ?,`fav` = ?,`url` = ?,`cover` = ?,`type` = ?,`album_id` = ?,`author` = ?,`desc` = ?,`avatar` = ?,`fav_time` = ?,`cate_id` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MusicFragmentListEntity.MusicFragmentList value) {
                bindCategoryList(stmt, value);
                // Parameter 20 is the WHERE id; 1 to 19 are the SET values from bindCategoryList.
                stmt.bindLong(20, value.id);
            }
        };
    }

    /**
     * Static, so the insert adapter's createQuery can use it even though it is declared below the
     * constructor.
     */
    private static final String CATEGORY_LIST_COLUMNS = "`id`,`position`,`name`,`duration`,`free`,`newflag`,`unlock`,`lu_id`,`cateName`,`fav`,`url`,`cover`,`type`,`album_id`,`author`,`desc`,`avatar`,`fav_time`,`cate_id`";

    /**
     * Stores a null field as SQL NULL; text reads it back as null, so null strings survive a round
     * trip.
     */
    private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    /**
     * lu_id sits at index 8 here but at 15 in music_entity, because each table's bind follows its
     * own column list.
     */
    private static void bindCategoryList(SupportSQLiteStatement stmt, MusicFragmentListEntity.MusicFragmentList value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.getPosition());
        bindText(stmt, 3, value.getName());
        stmt.bindLong(4, value.getDuration());
        stmt.bindLong(5, value.isFree() ? 1 : 0);
        stmt.bindLong(6, value.isNewflag() ? 1 : 0);
        stmt.bindLong(7, value.isUnlock() ? 1 : 0);
        stmt.bindLong(8, value.getLuId());
        bindText(stmt, 9, value.getCateName());
        stmt.bindLong(10, value.isFav() ? 1 : 0);
        bindText(stmt, 11, value.getUrl());
        bindText(stmt, 12, value.getCover());
        stmt.bindLong(13, value.getType());
        bindText(stmt, 14, value.getAlbumId());
        bindText(stmt, 15, value.getAuthor());
        bindText(stmt, 16, value.getDesc());
        bindText(stmt, 17, value.getAvatar());
        // fav_time is the only nullable number in this table: a null Long is stored as NULL and
        // read back as null, while mix_table's fav_time is a plain long.
        if (value.getFavTime() == null) {
            stmt.bindNull(18);
        } else {
            stmt.bindLong(18, value.getFavTime());
        }
        bindText(stmt, 19, value.getCateId());
    }

    private static void bindMixPart(SupportSQLiteStatement stmt, MixPartEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMixId());
        bindText(stmt, 3, value.getIcon());
        bindText(stmt, 4, value.getName());
        bindText(stmt, 5, value.getUrl());
        stmt.bindLong(6, value.isPro() ? 1 : 0);
        stmt.bindLong(7, value.isDownload() ? 1 : 0);
    }

    // ---- writes ----

    private <T> void insertList(EntityInsertionAdapter<T> adapter, List<T> list) {
        // The whole list shares one transaction: if the third of five rows fails, the exception
        // skips setTransactionSuccessful and endTransaction rolls back the two already inserted,
        // so none are kept.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            adapter.insert(list);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    private <T> void insertOne(EntityInsertionAdapter<T> adapter, T item) {
        // Same commit-or-roll-back pattern as insertList, for a single row.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            adapter.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    private <T> void updateOne(EntityDeletionOrUpdateAdapter<T> adapter, T item) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle runs the adapter's UPDATE for the item; the changed-row count is not passed
            // back to callers.
            adapter.handle(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Runs one fixed statement; args are bound in order (Long/Integer/Boolean as integers,
     * String as text).
     */
    private void execute(String sql, Object... args) {
        __db.assertNotSuspendingTransaction();
        // A fresh SharedSQLiteStatement per call, so the compiled statement is used once, then
        // released in finally after the transaction ends, whether or not the update threw.
        SharedSQLiteStatement shared = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return sql;
            }
        };
        SupportSQLiteStatement stmt = shared.acquire();
        // Parameters are 1-based and follow args in order: updateMixFavorite passing true, 1700
        // and 5 binds 1, 1700 and 5 to the three placeholders.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                stmt.bindNull(i + 1);
            } else if (arg instanceof String) {
                stmt.bindString(i + 1, (String) arg);
            } else if (arg instanceof Boolean) {
                stmt.bindLong(i + 1, ((Boolean) arg) ? 1 : 0);
            } else {
                // Integer and Long arguments both arrive here as Number and are widened to long.
                stmt.bindLong(i + 1, ((Number) arg).longValue());
            }
        }
        // Binding is done before the transaction opens; only the execution runs inside it.
        __db.beginTransaction();
        try {
            // Serves both DELETE and UPDATE statements; the affected-row count is discarded.
            stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            shared.release(stmt);
        }
    }

    @Override
    public void insertMusicEntities(List<MusicEntity> musicEntities) {
        insertList(__insertionAdapterOfMusicEntity, musicEntities);
    }

    @Override
    public void deleteAllMusicEntities() {
        execute("DELETE FROM music_entity");
    }

    @Override
    public void unlockMusicEntity(int lu_id) {
        // Marks every row with this lu_id, not only the first.
        execute("UPDATE music_entity SET unlock = 1 WHERE lu_id= ?", lu_id);
    }

    @Override
    public void insertCategories(List<MusicFragmentListEntity> musicFragmentListEntities) {
        insertList(__insertionAdapterOfCategory, musicFragmentListEntities);
    }

    @Override
    public void deleteAllCategories() {
        execute("DELETE FROM music_category");
    }

    @Override
    public void insertCategoryLists(List<MusicFragmentListEntity.MusicFragmentList> musicFragmentListList) {
        insertList(__insertionAdapterOfCategoryList, musicFragmentListList);
    }

    @Override
    public void insertMixParts(List<MixPartEntity> mixSingles) {
        insertList(__insertionAdapterOfMixPartEntity, mixSingles);
    }

    @Override
    public void insertRewarded(RewardedEntity rewardedEntity) {
        insertOne(__insertionAdapterOfRewardedEntity, rewardedEntity);
    }

    @Override
    public void insertMixSingles(List<MixSingleEntity> mixSingles) {
        insertList(__insertionAdapterOfMixSingleEntity, mixSingles);
    }

    @Override
    public Long insertMixSingle(MixSingleEntity mixSingle) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the row id of the new row, which is the database-chosen id when the entity's
            // id was 0; the return inside try still lets finally commit, since
            // setTransactionSuccessful ran first.
            long id = __insertionAdapterOfMixSingleEntity.insertAndReturnId(mixSingle);
            __db.setTransactionSuccessful();
            return id;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAllCategoryLists() {
        execute("DELETE FROM music_category_list");
    }

    @Override
    public void deleteAllMixParts() {
        execute("DELETE FROM mix_part_table");
    }

    @Override
    public void updateMixPart(MixPartEntity mixSingles) {
        updateOne(__updateAdapterOfMixPartEntity, mixSingles);
    }

    @Override
    public void updateCategoryList(MusicFragmentListEntity.MusicFragmentList category) {
        updateOne(__updateAdapterOfCategoryList, category);
    }

    @Override
    public void updateMixPartRecord(MixPartEntity mixPartEntity) {
        // Runs the same update statement as updateMixPart.
        updateOne(__updateAdapterOfMixPartEntity, mixPartEntity);
    }

    @Override
    public void unlockCategoryList(int lu_id) {
        execute("UPDATE music_category_list SET unlock = 1 WHERE lu_id= ?", lu_id);
    }

    @Override
    public void deleteMixById(long id) {
        execute("DELETE FROM mix_table WHERE id= ?", id);
    }

    @Override
    public void updateMixFavorite(long id, boolean fav, long time) {
        // fav is bound as 1 or 0 by execute, matching how the insert adapters store booleans.
        execute("UPDATE mix_table SET fav = ?, fav_time = ? WHERE id= ?", fav, time, id);
    }

    @Override
    public void updateCategoryListFavByAlbum(String albumId, boolean fav, long time) {
        // Changes every category list row of the album at once, all with the same fav_time.
        execute("UPDATE music_category_list SET fav = ?, fav_time = ? WHERE album_id= ?", fav, time, albumId);
    }

    @Override
    public void updateCategoryListFavByLuId(int lu_id, boolean fav, long time) {
        execute("UPDATE music_category_list SET fav = ?, fav_time = ? WHERE lu_id= ?", fav, time, lu_id);
    }

    // ---- reads ----

    private Cursor query(String sql, Object... args) {
        // Draws a pooled query sized to the number of arguments.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                statement.bindNull(i + 1);
            } else if (arg instanceof String) {
                statement.bindString(i + 1, (String) arg);
            } else {
                // This binder covers only nulls, strings and numbers, which is what every read
                // passes: ids, text keys and times.
                statement.bindLong(i + 1, ((Number) arg).longValue());
            }
        }
        __db.assertNotSuspendingTransaction();
        try {
            // The cursor is returned open and each caller closes it in finally; the pooled query
            // goes back to the pool once the cursor exists.
            return DBUtil.query(__db, statement, false, null);
        } finally {
            statement.release();
        }
    }

    private static String text(Cursor c, String column) {
        // getColumnIndexOrThrow throws when the column is absent, so a table lacking a column
        // fails the read instead of yielding defaults.
        int index = CursorUtil.getColumnIndexOrThrow(c, column);
        return c.isNull(index) ? null : c.getString(index);
    }

    /**
     * Callers narrow to int where the entity field is an int, such as position and duration.
     */
    private static long integer(Cursor c, String column) {
        return c.getLong(CursorUtil.getColumnIndexOrThrow(c, column));
    }

    @Override
    public List<MusicEntity> getMusicEntitiesByAlbum(String albumId) {
        // Tracks of the album come back ordered by position; an unknown albumId gives an empty
        // list, never null.
        Cursor c = query("SELECT * FROM music_entity WHERE albumId= ? ORDER BY position", albumId);
        try {
            // The row count only sizes the list; rows are still read one by one.
            List<MusicEntity> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                MusicEntity item = new MusicEntity();
                item.id = integer(c, "id");
                item.setPosition((int) integer(c, "position"));
                item.setName(text(c, "name"));
                item.setDuration((int) integer(c, "duration"));
                // Any nonzero stored value reads as true, the inverse of the 1/0 written on
                // insert.
                item.setFree(integer(c, "free") != 0);
                item.setNewflag(integer(c, "newflag") != 0);
                item.setCateName(text(c, "cateName"));
                item.setFav(integer(c, "fav") != 0);
                item.setUrl(text(c, "url"));
                item.setCover(text(c, "cover"));
                item.setAlbumId(text(c, "albumId"));
                item.setAlbumName(text(c, "albumName"));
                item.setAuthor(text(c, "author"));
                item.setDesc(text(c, "desc"));
                item.setLuId((int) integer(c, "lu_id"));
                item.setUnlock(integer(c, "unlock") != 0);
                result.add(item);
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public List<MusicFragmentListEntity> getCategories() {
        Cursor c = query("SELECT * FROM music_category ORDER BY position");
        try {
            List<MusicFragmentListEntity> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                MusicFragmentListEntity item = new MusicFragmentListEntity();
                item.id = integer(c, "id");
                item.setCateId(text(c, "cate_id"));
                item.setName(text(c, "name"));
                item.setPosition((int) integer(c, "position"));
                result.add(item);
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public List<MusicFragmentListEntity.MusicFragmentList> getCategoryListsByCate(String cate_id) {
        // Same shape as getMusicEntitiesByAlbum, but filters on the text cate_id and maps the 19
        // category list columns.
        Cursor c = query("SELECT * FROM music_category_list WHERE cate_id= ? ORDER BY position", cate_id);
        try {
            List<MusicFragmentListEntity.MusicFragmentList> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                MusicFragmentListEntity.MusicFragmentList item = new MusicFragmentListEntity.MusicFragmentList();
                item.id = integer(c, "id");
                item.setPosition((int) integer(c, "position"));
                item.setName(text(c, "name"));
                item.setDuration((int) integer(c, "duration"));
                item.setFree(integer(c, "free") != 0);
                item.setNewflag(integer(c, "newflag") != 0);
                item.setUnlock(integer(c, "unlock") != 0);
                item.setLuId((int) integer(c, "lu_id"));
                item.setCateName(text(c, "cateName"));
                item.setFav(integer(c, "fav") != 0);
                item.setUrl(text(c, "url"));
                item.setCover(text(c, "cover"));
                item.setType((int) integer(c, "type"));
                item.setAlbumId(text(c, "album_id"));
                item.setAuthor(text(c, "author"));
                item.setDesc(text(c, "desc"));
                item.setAvatar(text(c, "avatar"));
                // Reads fav_time by hand so a stored NULL becomes null instead of 0.
                int favTime = CursorUtil.getColumnIndexOrThrow(c, "fav_time");
                item.setFavTime(c.isNull(favTime) ? null : c.getLong(favTime));
                item.setCateId(text(c, "cate_id"));
                result.add(item);
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public List<MixPartEntity> getMixParts() {
        // No ORDER BY, so parts come back in whatever order SQLite returns them.
        Cursor c = query("SELECT * FROM mix_part_table");
        try {
            List<MixPartEntity> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                MixPartEntity item = new MixPartEntity();
                item.setId(integer(c, "id"));
                item.setMixId((int) integer(c, "mix_id"));
                item.setIcon(text(c, "icon"));
                item.setName(text(c, "name"));
                item.setUrl(text(c, "url"));
                item.setPro(integer(c, "pro") != 0);
                item.setDownload(integer(c, "download") != 0);
                result.add(item);
            }
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Shared by getMixSingleById and getMixSingles; reads the row the cursor is on and never moves
     * it.
     */
    private static MixSingleEntity readMixSingle(Cursor c) {
        MixSingleEntity item = new MixSingleEntity();
        item.setId(integer(c, "id"));
        item.setIcon(text(c, "icon"));
        item.setName(text(c, "name"));
        item.setFav(integer(c, "fav") != 0);
        item.setFavTime(integer(c, "fav_time"));
        item.setMixJson(text(c, "mix_json"));
        item.setNotEdit(integer(c, "not_edit") != 0);
        item.setUrl(text(c, "url"));
        item.setMixType((int) integer(c, "mix_type"));
        item.setDuration((int) integer(c, "duration"));
        return item;
    }

    @Override
    public MixSingleEntity getMixSingleById(long id) {
        Cursor c = query("SELECT * FROM mix_table WHERE id =?", id);
        try {
            // moveToFirst is false when no row has this id, so the result is null.
            return c.moveToFirst() ? readMixSingle(c) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public List<MixSingleEntity> getMixSingles() {
        // Highest id first across the whole table.
        Cursor c = query("SELECT * FROM mix_table ORDER BY id DESC");
        try {
            List<MixSingleEntity> result = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                result.add(readMixSingle(c));
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Override
    public long countRewardedBetween(long startTime, long endTime) {
        // Both bounds are inclusive: with 100 and 200, rows timed 100, 150 and 200 count, 201 does
        // not; count(*) yields one row, so the 0 fallback is only for a cursor with none.
        Cursor c = query("SELECT count(*) FROM rewarded WHERE time >= ? AND  time <= ?", startTime, endTime);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * No DAO method needs a type converter.
     */
    public static List<Class<?>> getEntityClasses() {
        return Collections.emptyList();
    }
}
