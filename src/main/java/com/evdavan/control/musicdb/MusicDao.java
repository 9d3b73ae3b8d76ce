/*
 * Declares the Room queries over six tables: music_entity rows, categories and their item lists,
 * saved mixes and their parts, and a rewarded log. Each list table is refilled through a
 * delete-all call and a bulk insert, and unlock and favourite flags are then changed in place by
 * lu_id, album id or mix id.
 */
package com.evdavan.control.musicdb;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.evdavan.aio.bean.MixPartEntity;
import com.evdavan.aio.bean.MixSingleEntity;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.bean.RewardedEntity;

import java.util.List;

@Dao
public interface MusicDao {

    /**
     * Uses Room's default conflict strategy, which aborts the insert if a row reuses an existing
     * primary key.
     */
    @Insert
    void insertMusicEntities(List<MusicEntity> musicEntities);

    @Query("DELETE FROM music_entity")
    void deleteAllMusicEntities();

    /**
     * Rows come back sorted by position; an albumId that matches no row yields an empty list, not
     * null.
     */
    @Query("SELECT * FROM music_entity WHERE albumId= :albumId ORDER BY position")
    List<MusicEntity> getMusicEntitiesByAlbum(String albumId);

    /**
     * Sets unlock on every music_entity row sharing this lu_id; a value that matches no row
     * changes nothing.
     */
    @Query("UPDATE music_entity SET unlock = 1 WHERE lu_id= :lu_id")
    void unlockMusicEntity(int lu_id);

    @Insert
    void insertCategories(List<MusicFragmentListEntity> musicFragmentListEntities);

    @Query("DELETE FROM music_category")
    void deleteAllCategories();

    @Query("SELECT * FROM music_category ORDER BY position")
    List<MusicFragmentListEntity> getCategories();

    @Insert
    void insertCategoryLists(List<MusicFragmentListEntity.MusicFragmentList> musicFragmentListList);

    @Insert
    void insertMixParts(List<MixPartEntity> mixSingles);

    @Insert
    void insertRewarded(RewardedEntity rewardedEntity);

    @Insert
    void insertMixSingles(List<MixSingleEntity> mixSingles);

    /**
     * Returns the row id that SQLite assigns, which is the key that getMixSingleById and
     * deleteMixById take.
     */
    @Insert
    Long insertMixSingle(MixSingleEntity mixSingle);

    @Query("DELETE FROM music_category_list")
    void deleteAllCategoryLists();

    @Query("SELECT * FROM music_category_list WHERE cate_id= :cate_id ORDER BY position")
    List<MusicFragmentListEntity.MusicFragmentList> getCategoryListsByCate(String cate_id);

    @Query("DELETE FROM mix_part_table")
    void deleteAllMixParts();

    @Query("SELECT * FROM mix_part_table")
    List<MixPartEntity> getMixParts();

    @Query("SELECT * FROM mix_table WHERE id =:id")
    MixSingleEntity getMixSingleById(long id);

    /**
     * Both bounds are inclusive, so a row stamped exactly at endTime counts; if startTime is
     * greater than endTime the count is 0.
     */
    @Query("SELECT count(*) FROM rewarded WHERE time >= :startTime AND  time <= :endTime")
    long countRewardedBetween(long startTime, long endTime);

    /**
     * Room matches the row by its primary key id; a part whose id is not stored updates nothing.
     */
    @Update
    void updateMixPart(MixPartEntity mixSingles);

    @Update(entity = MusicFragmentListEntity.MusicFragmentList.class)
    void updateCategoryList(MusicFragmentListEntity.MusicFragmentList category);

    @Update
    void updateMixPartRecord(MixPartEntity mixPartEntity);

    @Query("UPDATE music_category_list SET unlock = 1 WHERE lu_id= :lu_id")
    void unlockCategoryList(int lu_id);

    @Query("SELECT * FROM mix_table ORDER BY id DESC")
    List<MixSingleEntity> getMixSingles();

    @Query("DELETE FROM mix_table WHERE id= :id")
    void deleteMixById(long id);

    /**
     * Room binds fav as 1 or 0, and time is stored in fav_time exactly as passed.
     */
    @Query("UPDATE mix_table SET fav = :fav, fav_time = :time WHERE id= :id")
    void updateMixFavorite(long id, boolean fav, long time);

    /**
     * Changes every list row of the album at once, so all its entries share one fav value and
     * timestamp.
     */
    @Query("UPDATE music_category_list SET fav = :fav, fav_time = :time WHERE album_id= :albumId")
    void updateCategoryListFavByAlbum(String albumId, boolean fav, long time);

    @Query("UPDATE music_category_list SET fav = :fav, fav_time = :time WHERE lu_id= :lu_id")
    void updateCategoryListFavByLuId(int lu_id, boolean fav, long time);
}
