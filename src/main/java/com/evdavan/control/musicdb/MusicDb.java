/*
 * Declares the Room database behind the music, category, reward and mix entities at schema version
 * 5, and hands out one shared instance. getInstance builds it lazily under the class lock.
 * buildDatabase registers four migrations that chain versions 1 through 5, so an existing install
 * upgrades one step at a time. Room checks the migrated schema against the entity classes, so each
 * SQL statement here has to match the matching entity's columns, types and nullability.
 */
package com.evdavan.control.musicdb;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.evdavan.aio.bean.MixPartEntity;
import com.evdavan.aio.bean.MixSingleEntity;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.bean.RewardedEntity;

@Database(entities = {MusicFragmentListEntity.class, MusicFragmentListEntity.MusicFragmentList.class, MusicEntity.class,
        RewardedEntity.class, MixPartEntity.class, MixSingleEntity.class},
        version = 5, exportSchema = true)
public abstract class MusicDb extends RoomDatabase {

    private static final String DB_NAME = "music_service.db";
    // Written only inside the synchronized getInstance; volatile makes the finished reference
    // visible to other threads.
    private static volatile MusicDb INSTANCE;

    // Room generates the implementation of this accessor at build time.
    public abstract MusicDao musicDao();

    static Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // SQLite only lets ALTER TABLE add a NOT NULL column if a non-null default is given,
            // so existing rows get 0 here.
            database.execSQL("alter table music_entity ADD COLUMN unlock INTEGER NOT NULL DEFAULT 0");
            database.execSQL("alter table music_category_list ADD COLUMN unlock INTEGER NOT NULL DEFAULT 0");
        }
    };
    static Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("alter table music_category ADD COLUMN position INTEGER NOT NULL DEFAULT 0");
        }
    };

    static Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Each column is NOT NULL with no default, so every insert into this table has to
            // supply time and lu_id.
            database.execSQL("CREATE TABLE `rewarded` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "`time` INTEGER NOT NULL," +
                    "`lu_id` INTEGER NOT NULL)");
        }
    };

    static Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // Added as nullable with no default, so every existing row starts with fav_time NULL.
            database.execSQL("ALTER TABLE `music_category_list` ADD COLUMN `fav_time` INTEGER");
            // Only favourited rows are set to 0; rows where fav is not 1 keep NULL.
            database.execSQL("UPDATE `music_category_list` SET `fav_time` = 0 WHERE `fav`= 1");

            // The mix columns all carry defaults, so rows can be inserted with only some columns
            // given; mix_json starts as an empty JSON array.
            database.execSQL("CREATE TABLE `mix_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "`icon` TEXT NOT NULL DEFAULT ''," +
                    "`name` TEXT NOT NULL DEFAULT ''," +
                    "`fav` INTEGER NOT NULL DEFAULT 0," +
                    "`not_edit` INTEGER NOT NULL DEFAULT 0," +
                    "`fav_time` INTEGER NOT NULL DEFAULT 0," +
                    "`mix_type` INTEGER NOT NULL DEFAULT 0," +
                    "`duration` INTEGER NOT NULL DEFAULT 0," +
                    "`url` TEXT NOT NULL  DEFAULT ''," +
                    "`mix_json` TEXT NOT NULL  DEFAULT '[]')");

            database.execSQL("CREATE TABLE `mix_part_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "`mix_id` INTEGER NOT NULL DEFAULT 0," +
                    "`icon` TEXT NOT NULL DEFAULT ''," +
                    "`name` TEXT NOT NULL DEFAULT ''," +
                    "`url` TEXT NOT NULL DEFAULT ''," +
                    "`pro` INTEGER NOT NULL DEFAULT 0," +
                    "`download` INTEGER NOT NULL DEFAULT 0)");
        }
    };

    // Migrations run when the database is first opened, not when it is built. If no registered
    // chain leads from the stored version to 5, Room throws at that point.
    private static MusicDb buildDatabase(final Context context) {
        return Room.databaseBuilder(context, MusicDb.class, DB_NAME)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build();
    }

    // The context is used only on the first call. Later calls return the existing instance and
    // ignore their argument.
    public static synchronized MusicDb getInstance(final Context context) {
        if (null == INSTANCE) {
            INSTANCE = buildDatabase(context);
        }
        return INSTANCE;
    }
}
