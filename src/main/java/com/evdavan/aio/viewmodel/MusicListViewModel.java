/*
 * Loads the lullaby catalog and the mix parts from the server, and falls back to the MusicDb copy
 * when a request fails or returns a non-200 code. The results are kept in memory for the UI. A
 * successful catalog fetch is flattened by buildMusicLists into albumList and favoriteList,
 * loadMixList then adds the saved mixes to allTrackList and favoriteList, and the whole catalog is
 * rewritten to the database. Favorite changes are written locally before their request goes out,
 * or with no request at all, while a reward unlock waits for a 200 reply. Results arrive on an io
 * thread, so every LiveData here is updated with postValue.
 */
package com.evdavan.aio.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.reflect.TypeToken;

import com.google.gson.JsonObject;
import com.evdavan.aio.App;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.MixPartEntity;
import com.evdavan.aio.bean.MixSingleEntity;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity.MusicFragmentList;
import com.evdavan.aio.bean.MusicListEntity;
import com.evdavan.aio.bean.MusicListEntity.AlbumSet;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.bean.RewardedEntity;
import com.evdavan.aio.network.RetrofitClient;
import com.evdavan.aio.music.entity.MixEntity;
import com.evdavan.control.musicdb.MusicDb;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import util.DeviceIdUtils;
import util.JsonUtil;
import util.ui.PreferenceUtil;

public class MusicListViewModel extends BaseViewModel {

    /**
     * Posted with albumList itself, so observers receive the same list instance that later
     * favorite updates change in place.
     */
    private MutableLiveData<List<MusicFragmentListEntity>> musicListLiveData = new MutableLiveData<>();

    /**
     * Kept apart from the inherited disposable so fetchMusicList can tell whether a catalog
     * request is still running, since other calls overwrite disposable.
     */
    private Disposable musicListDisposable;

    /**
     * Reward outcome codes: 0 after a 200 reply and the local unlock, -2 for any other reply code,
     * and -1 when the request fails.
     */
    private MutableLiveData<Integer> rewardStatusLiveData = new MutableLiveData<>();

    /**
     * One entry per category, in server order, each holding its tracks and albums; it is refilled
     * from the database when the server can't be used.
     */
    public List<MusicFragmentListEntity> albumList = new ArrayList<>();

    public List<MixSingleEntity> mixList = new ArrayList<>();

    /**
     * Favorite tracks, albums and mixes from every category. Favorites toggled later are inserted
     * at index 0, so the newest sits first.
     */
    public List<MusicFragmentList> favoriteList = new ArrayList<>();
    /**
     * Holds only the saved mixes built by loadMixList, not catalog tracks.
     */
    public List<MusicFragmentList> allTrackList = new ArrayList<>();

    /**
     * Preference keys for the data version last returned by the server, sent back as ver on the
     * next request; both read as 0 until first stored.
     */
    private String musicVersionKey = "music_ver";
    private String partVersionKey = "part_ver";

    private MutableLiveData<List<MixPartEntity>> mixPartLiveData = new MutableLiveData<>();

    /**
     * Becomes non-empty after the first load, whether from the server or from the database, and
     * fetchMixParts then skips further requests.
     */
    private List<MixPartEntity> mixPartList = new ArrayList<>();

    /**
     * Once albumList holds any category, this returns the cached LiveData and sends no request.
     * Until the first result fills albumList, a call starts a new request unless one is still in
     * flight. The result is posted later from the io thread.
     */
    public MutableLiveData<List<MusicFragmentListEntity>> fetchMusicList() {
        if (albumList.size() > 0 || (musicListDisposable != null && !musicListDisposable.isDisposed())) {
            return musicListLiveData;
        }

        favoriteList.clear();

        JsonObject params = new JsonObject();
        params.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(App.context));
        int version = PreferenceUtil.getIntPref(musicVersionKey, 0);
        params.addProperty("ver", version);
        // There is no observeOn, so the result handlers, including the database writes in
        // persistMusicLists, run on the io thread.
        disposable = musicListDisposable = RetrofitClient.getInstance().getApiService().getLullabyList(params)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> onMusicListResult(result),
                        throwable -> onMusicListError(throwable));
        return musicListLiveData;

    }

    /**
     * Order matters: buildMusicLists must fill albumList and the catalog favorites before
     * loadMixList appends mix favorites, and the list is posted before persistMusicLists so the UI
     * doesn't wait for the delete-and-insert.
     */
    private void onMusicListResult(Result<List<MusicListEntity>> result) throws Exception {
        if (result.getCode() == 200) {
            List<MusicListEntity> musicList = result.getData();
            PreferenceUtil.putIntPref(musicVersionKey, result.getVer());
            buildMusicLists(musicList);

            loadMixList();
            musicListLiveData.postValue(albumList);
            // If any step in this handler throws, RxJava routes the exception to onMusicListError,
            // which reloads from the database and posts again.
            persistMusicLists();
        } else {
            // Non-200 replies fall back to the stored catalog, which is empty if nothing has been
            // saved yet.
            loadLocalMusic();
            musicListLiveData.postValue(albumList);
        }
    }

    private void onMusicListError(Throwable throwable) throws Exception {
        loadLocalMusic();
        musicListLiveData.postValue(albumList);
    }

    /**
     * id is an album id or a category-list id, depending on isAlbum. The returned LiveData is
     * shared across calls, so observers see every reward outcome.
     */
    public MutableLiveData<Integer> requestReward(int id, boolean isAlbum) {
        JsonObject params = new JsonObject();
        params.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(App.context));
        params.addProperty("id", id);
        disposable = RetrofitClient.getInstance().getApiService().unlockLullabyAds(params)
                .doOnSubscribe(disposable -> {
                })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> onRewardResult(isAlbum, id, result),
                        throwable -> onRewardError(throwable));
        return rewardStatusLiveData;

    }

    /**
     * On a 200 reply the matching row is unlocked, and a RewardedEntity records the id and the
     * unlock time in milliseconds before 0 is posted.
     */
    private void onRewardResult(boolean isAlbum, int id, Result<Object> result) throws Exception {
        if (result.getCode() != 200) {
            rewardStatusLiveData.postValue(-2);
            return;
        }
        if (isAlbum) {
            MusicDb.getInstance(App.context).musicDao().unlockMusicEntity(id);
        } else {
            MusicDb.getInstance(App.context).musicDao().unlockCategoryList(id);
        }
        RewardedEntity rewardedEntity = new RewardedEntity();
        rewardedEntity.setLuId(id);
        rewardedEntity.setTime(System.currentTimeMillis());
        MusicDb.getInstance(App.context).musicDao().insertRewarded(rewardedEntity);
        rewardStatusLiveData.postValue(0);
    }

    private void onRewardError(Throwable throwable) throws Exception {
        rewardStatusLiveData.postValue(-1);

    }

    /**
     * Replaces mixList with the database copy and rebuilds allTrackList from it. Favorites are
     * appended to favoriteList without clearing it, so callers clear that list first.
     */
    private void loadMixList() {
        try {
            mixList = MusicDb.getInstance(App.context).musicDao().getMixSingles();
            String cateName = App.context.getString(R.string.mix_title);

            allTrackList.clear();
            for (MixSingleEntity mixSingleEntity : mixList) {
                MusicFragmentList musicFragmentList = new MusicFragmentList();
                // mixType 0 entries carry a list of MixEntity and become type 3 items; other mix
                // types are played from their url and duration and leave the type unset.
                if (mixSingleEntity.getMixType() == 0) {

                    // The parsed list is stored on the entity only when its mix list is empty, so
                    // mixJson is decoded once per loaded entity.
                    if (mixSingleEntity.getMix().isEmpty()) {
                        List<MixEntity> mixes = JsonUtil.INSTANCE.fromJson(mixSingleEntity.getMixJson(),
                                new TypeToken<List<MixEntity>>() {
                                }.getType());
                        mixSingleEntity.setMix(mixes);
                    }
                    musicFragmentList.setMixDefault(mixSingleEntity.isNotEdit());
                    musicFragmentList.setType(3);
                    musicFragmentList.setMix(mixSingleEntity.getMix());
                } else {
                    musicFragmentList.setUrl(mixSingleEntity.getUrl());
                    musicFragmentList.setDuration(mixSingleEntity.getDuration());
                }
                musicFragmentList.setCover(mixSingleEntity.getIcon());
                // This narrowing cast keeps only the low 32 bits of the row id.
                musicFragmentList.setLuId((int) mixSingleEntity.id);
                musicFragmentList.setFavTime(mixSingleEntity.getFavTime());
                musicFragmentList.setFav(mixSingleEntity.isFav());
                musicFragmentList.setName(mixSingleEntity.getName());
                // Mixes are always marked free and grouped under the localized mix title.
                musicFragmentList.setFree(true);
                musicFragmentList.setCateName(cateName);

                if (mixSingleEntity.isFav()) {
                    favoriteList.add(musicFragmentList);
                }
                allTrackList.add(musicFragmentList);
            }
            com.orhanobut.logger.Logger.e(JsonUtil.INSTANCE.toJson(allTrackList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored catalog wholesale: all three tables are emptied, then the categories,
     * their items and the tracks of each album (type 1) are inserted. Type 0 tracks are stored
     * only as category-list rows.
     */
    private void persistMusicLists() {
        MusicDb.getInstance(App.context).musicDao().deleteAllCategories();
        MusicDb.getInstance(App.context).musicDao().deleteAllCategoryLists();
        MusicDb.getInstance(App.context).musicDao().deleteAllMusicEntities();

        MusicDb.getInstance(App.context).musicDao().insertCategories(albumList);

        for (MusicFragmentListEntity musicFragmentListEntity : albumList) {
            MusicDb.getInstance(App.context).musicDao().insertCategoryLists(musicFragmentListEntity.getData());
            for (MusicFragmentList musicFragmentList : musicFragmentListEntity.getData()) {
                if (musicFragmentList.getType() == 1) {
                    MusicDb.getInstance(App.context).musicDao().insertMusicEntities(musicFragmentList.getMusicSet());
                }
            }
        }
    }

    /**
     * Rebuilds albumList from the database: each category gets its items, and each album item
     * (type 1) gets its tracks by album id. If reading the categories throws, albumList keeps its
     * previous contents.
     */
    private void loadLocalMusic() {
        favoriteList.clear();
        try {
            albumList = MusicDb.getInstance(App.context).musicDao().getCategories();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (MusicFragmentListEntity musicFragmentListEntity : albumList) {
            List<MusicFragmentList> data = MusicDb.getInstance(App.context).musicDao().getCategoryListsByCate(musicFragmentListEntity.getCateId());
            musicFragmentListEntity.setData(data);
            for (MusicFragmentList musicFragmentList : data) {
                if (musicFragmentList.isFav()) {
                    favoriteList.add(musicFragmentList);
                }
                if (musicFragmentList.getType() == 1) {
                    List<MusicEntity> musicSet = MusicDb.getInstance(App.context).musicDao().getMusicEntitiesByAlbum(musicFragmentList.getAlbumId());
                    musicFragmentList.setMusicSet(musicSet);
                }
            }
        }
        loadMixList();
        // Sorts newest favorite first, so favTimes 300 and 100 come out as 300, 100. Long.compare
        // avoids the overflow of subtracting two longs.
        Collections.sort(favoriteList, (o1, o2) -> Long.compare(o2.getFavTime(), o1.getFavTime()));
    }

    /**
     * Appends to albumList rather than replacing it; fetchMusicList sends its request only while
     * albumList is empty.
     */
    private void buildMusicLists(List<MusicListEntity> musicList) {
        favoriteList.clear();
        // Category positions are 1-based in server order, so the third category gets 3.
        int index = 1;
        for (MusicListEntity musicListEntity : musicList) {
            MusicFragmentListEntity musicFragmentListEntity = new MusicFragmentListEntity();
            musicFragmentListEntity.setCateId(musicListEntity.getCateId());
            musicFragmentListEntity.setName(musicListEntity.getName());
            musicFragmentListEntity.setPosition(index);
            index++;
            List<MusicFragmentList> fragmentLists = new ArrayList<>();
            List<MusicEntity> musicSet = musicListEntity.getMusicSet();
            for (MusicEntity musicEntity : musicSet) {
                MusicFragmentList musicFragmentList = new MusicFragmentList();
                // Type 0 marks a standalone track. Its fields are copied from the MusicEntity, and
                // favorites are collected as the items are built.
                musicFragmentList.setType(0);
                musicFragmentList.setCover(musicEntity.getCover());
                musicFragmentList.setName(musicEntity.getName());
                musicFragmentList.setDuration(musicEntity.getDuration());
                musicFragmentList.setFree(musicEntity.isFree());
                musicFragmentList.setUnlock(musicEntity.isUnlock());
                musicFragmentList.setFav(musicEntity.isFav());
                musicFragmentList.setNewflag(musicEntity.isNewflag());
                musicFragmentList.setCateName(musicListEntity.getName());
                musicFragmentList.setCateId(musicListEntity.getCateId());
                musicFragmentList.setUrl(musicEntity.getUrl());
                musicFragmentList.setLuId(musicEntity.getLuId());
                musicFragmentList.setPosition(musicEntity.getPosition());
                fragmentLists.add(musicFragmentList);

                if (musicFragmentList.isFav()) {
                    favoriteList.add(musicFragmentList);
                }
            }

            List<AlbumSet> albumSet = musicListEntity.getAlbumSet();
            for (AlbumSet albumSet2 : albumSet) {
                MusicFragmentList musicFragmentList = new MusicFragmentList();
                // Type 1 marks an album, which keeps a reference to its own track list.
                musicFragmentList.setType(1);
                musicFragmentList.setCover(albumSet2.getCover());
                musicFragmentList.setName(albumSet2.getName());
                musicFragmentList.setAuthor(albumSet2.getAuthor());
                musicFragmentList.setAlbumId(albumSet2.getAlbumId());
                musicFragmentList.setCateId(musicListEntity.getCateId());
                musicFragmentList.setDesc(albumSet2.getDesc());
                musicFragmentList.setCateName(musicListEntity.getName());
                musicFragmentList.setMusicSet(albumSet2.getMusicSet());
                musicFragmentList.setPosition(albumSet2.getPosition());
                musicFragmentList.setAvatar(albumSet2.getAvatar());
                fragmentLists.add(musicFragmentList);
                List<MusicEntity> musicSet2 = albumSet2.getMusicSet();
                // Copies the album details onto each of its tracks, so the rows inserted by
                // persistMusicLists carry the album id, cover, author, description and category
                // name. The album item shares this list, so its tracks change too.
                for (MusicEntity musicEntity : musicSet2) {
                    musicEntity.setAlbumId(albumSet2.getAlbumId());
                    musicEntity.setCover(albumSet2.getCover());
                    musicEntity.setAuthor(albumSet2.getAuthor());
                    musicEntity.setDesc(albumSet2.getDesc());
                    musicEntity.setCateName(musicListEntity.getName());
                }

                if (musicFragmentList.isFav()) {
                    favoriteList.add(musicFragmentList);
                }
            }
            // Tracks and albums are merged by their server position in ascending order: positions
            // 3, 1, 2 become 1, 2, 3.
            Collections.sort(fragmentLists, (o1, o2) -> o1.getPosition() - o2.getPosition());
            musicFragmentListEntity.setData(fragmentLists);

            albumList.add(musicFragmentListEntity);

        }
    }

    /**
     * Writes the edited part on an io thread. The result and any error are dropped, so callers get
     * no confirmation.
     */
    public void saveMixPart(MixPartEntity mixPartEntity) {
        disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        MusicDb.getInstance(App.context).musicDao().updateMixPart(mixPartEntity);
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }
        ).subscribeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> {
                        },
                        throwable -> {
                        });
    }

    /**
     * Only the database row changes, with the current time as its favorite time; the in-memory
     * lists are left as they are.
     */
    public void updateFavoriteLocal(long luId, boolean isFav) {
        disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        MusicDb.getInstance(App.context).musicDao().updateMixFavorite(luId, isFav, System.currentTimeMillis());
                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> {
                        },
                        throwable -> {
                        });
    }

    /**
     * Runs updateFavoriteById on an io thread and ignores its outcome.
     */
    public void updateFavorite(long luId, boolean isFav) {
        disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        updateFavoriteById(luId, isFav, emitter);
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> {
                        },
                        throwable -> {
                        });
    }

    /**
     * Deletes the mix row for luId and prunes one in-memory list: favoriteList when isFav is true,
     * allTrackList otherwise. The other list keeps its entry.
     */
    private void updateFavoriteById(long luId, boolean isFav, ObservableEmitter<Boolean> emitter) {
        MusicDb.getInstance(App.context).musicDao().deleteMixById(luId);
        if (isFav) {
            removeFromList(favoriteList, luId);
        } else {
            removeFromList(allTrackList, luId);
        }
        emitter.onNext(true);
        emitter.onComplete();
    }

    private void removeFromList(List<MusicFragmentList> list, long luId) {
        // An explicit Iterator allows removal during the walk, where removing through the list
        // inside a for-each would throw ConcurrentModificationException. Every entry with a
        // matching luId is removed.
        Iterator<MusicFragmentList> iterator = list.iterator();
        while (iterator.hasNext()) {
            MusicFragmentList item = iterator.next();
            if (item.getLuId() == luId && item.getType() == item.getType()) {
                iterator.remove();
            }
        }
    }

    /**
     * Unlike fetchMusicList, this has no in-flight check, so each call made before the first
     * result arrives starts its own request.
     */
    public MutableLiveData<List<MixPartEntity>> fetchMixParts() {
        if (mixPartList.size() > 0) {
            return mixPartLiveData;
        }
        JsonObject params = new JsonObject();
        params.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(App.context));
        int version = PreferenceUtil.getIntPref(partVersionKey, 0);
        params.addProperty("ver", version);
        disposable = RetrofitClient.getInstance().getApiService().getMixedParts(params)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> onMixPartsLoaded(result),
                        throwable -> onMixPartsError(throwable));
        return mixPartLiveData;
    }

    /**
     * On a 200 reply the server parts replace the stored table; otherwise the stored parts are
     * used. Both paths pass the list through prepareParts before it is cached and posted.
     */
    private void onMixPartsLoaded(Result<List<MixPartEntity>> result) throws Exception {
        if (result.getCode() == 200) {
            PreferenceUtil.putIntPref(partVersionKey, result.getVer());
            mixPartList = mixpart.StubUtil.prepareParts((List<MixPartEntity>) result.getData());
            MusicDb.getInstance(App.context).musicDao().deleteAllMixParts();
            MusicDb.getInstance(App.context).musicDao().insertMixParts(mixPartList);
        } else {
            mixPartList = mixpart.StubUtil.prepareParts(MusicDb.getInstance(App.context).musicDao().getMixParts());
        }
        mixPartLiveData.postValue(mixPartList);
    }

    private void onMixPartsError(Throwable throwable) throws Exception {
        mixPartList = mixpart.StubUtil.prepareParts(MusicDb.getInstance(App.context).musicDao().getMixParts());
        mixPartLiveData.postValue(mixPartList);
    }

    /**
     * Runs saveAlbumFavorite on an io thread and ignores its outcome.
     */
    public void setAlbumFavorite(long luId, boolean isFav) {
        disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        saveAlbumFavorite(luId, isFav, emitter);
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> {
                        },
                        throwable -> {
                        });
    }

    /**
     * The database row is updated with the current time, then the first mix in allTrackList with
     * this luId is flipped. New favorites go to index 0, which matches the newest-first order
     * loadLocalMusic sorts into.
     */
    private void saveAlbumFavorite(long luId, boolean isFav, ObservableEmitter<Boolean> emitter) {
        MusicDb.getInstance(App.context).musicDao().updateMixFavorite(luId, isFav, System.currentTimeMillis());
        for (MusicFragmentList musicFragmentList : allTrackList) {
            if (musicFragmentList.getLuId() == luId) {
                musicFragmentList.setFav(isFav);
                if (isFav) {
                    favoriteList.add(0, musicFragmentList);
                } else {
                    favoriteList.remove(musicFragmentList);
                }
                break;
            }
        }
        emitter.onNext(true);
        emitter.onComplete();
    }

    /**
     * doOnSubscribe applies the favorite locally before the request is sent, and server failures
     * are ignored, so the local change stands whatever the reply. Because it sits above
     * subscribeOn, that step runs on the io thread.
     */
    public void setAlbumFavoriteRemote1(String albumId, boolean isFav) {
        JsonObject params = new JsonObject();
        params.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(App.context));
        params.addProperty("id", albumId);
        params.addProperty("fav", isFav);
        disposable = RetrofitClient.getInstance().getApiService().favoriteLullaby(params)
                .doOnSubscribe(disposable -> applyAlbumFavorite(albumId, isFav, disposable))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> {
                        },
                        throwable -> {
                        });
    }

    private void applyAlbumFavorite(String albumId, boolean isFav, Disposable disposable) {
        // The database update covers every row with this album id, while the in-memory pass below
        // stops at the first match. TextUtils.equals treats two nulls as equal.
        MusicDb.getInstance(App.context).musicDao().updateCategoryListFavByAlbum(albumId, isFav, System.currentTimeMillis());
        // only the first matching item across all categories is updated
        outer:
        for (MusicFragmentListEntity musicFragmentListEntity : albumList) {
            for (MusicFragmentList musicFragmentList : musicFragmentListEntity.getData()) {
                if (TextUtils.equals(musicFragmentList.getAlbumId(), albumId)) {
                    musicFragmentList.setFav(isFav);
                    if (isFav) {
                        favoriteList.add(0, musicFragmentList);
                    } else {
                        favoriteList.remove(musicFragmentList);
                    }
                    break outer;
                }
            }
        }
    }

    /**
     * Returns a fresh LiveData on each call; it receives true after the insert, or false if the
     * insert throws.
     */
    public MutableLiveData<Boolean> saveMixSingle(MixSingleEntity mixSingleEntity) {

        MutableLiveData<Boolean> resultLiveData = new MutableLiveData<>();
        disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        long id = MusicDb.getInstance(App.context).musicDao().insertMixSingle(mixSingleEntity);
                        // The generated row id is written back into the caller's entity, so that
                        // object carries its row id by the time true is posted.
                        mixSingleEntity.setId(id);
                        emitter.onNext(true);
                        emitter.onComplete();

                    }
                }
        ).subscribeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> resultLiveData.postValue(aBoolean),
                        throwable -> resultLiveData.postValue(false));
        return resultLiveData;
    }

    /**
     * name is matched against each item's category name, so of the items sharing lu_id, only the
     * copy in that category is changed in memory. It must be non-null, or name.equals throws
     * inside doOnSubscribe.
     */
    public void setTrackFavoriteRemote(int lu_id, String name, boolean isFav) {
        JsonObject params = new JsonObject();
        params.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(App.context));
        // The id is sent as a string, so 42 becomes "42", the same form syncTrackFavorite uses.
        params.addProperty("id", "" + lu_id);
        params.addProperty("fav", isFav);
        disposable = RetrofitClient.getInstance().getApiService().favoriteLullaby(params)
                .doOnSubscribe(disposable -> applyTrackFavorite(lu_id, isFav, name, disposable))
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> {
                        },
                        throwable -> {
                        });
    }

    private void applyTrackFavorite(int lu_id, boolean isFav, String name, Disposable disposable) {
        // Database rows are updated for every item with this luId; in memory, only the first item
        // that also has a matching category name is changed.
        MusicDb.getInstance(App.context).musicDao().updateCategoryListFavByLuId(lu_id, isFav, System.currentTimeMillis());
        // only the first matching item across all categories is updated
        outer:
        for (MusicFragmentListEntity musicFragmentListEntity : albumList) {
            for (MusicFragmentList musicFragmentList : musicFragmentListEntity.getData()) {
                if (musicFragmentList.getLuId() == lu_id && name.equals(musicFragmentList.getCateName())) {
                    musicFragmentList.setFav(isFav);
                    if (isFav) {
                        favoriteList.add(0, musicFragmentList);
                    } else {
                        favoriteList.remove(musicFragmentList);
                    }
                    break outer;
                }
            }
        }
    }

    /**
     * Sends the item's current fav flag, so the caller sets it first. The id is the album id when
     * one is present, otherwise the luId as a string: luId 42 with no album id sends 42.
     */
    public void syncTrackFavorite(MusicFragmentList musicFragmentList) {
        JsonObject params = new JsonObject();
        params.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(App.context));
        params.addProperty("id", TextUtils.isEmpty(musicFragmentList.getAlbumId()) ? "" + musicFragmentList.getLuId() : musicFragmentList.getAlbumId());
        params.addProperty("fav", musicFragmentList.isFav());
        disposable = RetrofitClient.getInstance().getApiService().favoriteLullaby(params)
                .doOnSubscribe(disposable -> {
                    // The favorite time is stamped and the whole row is saved on the io thread
                    // before the request goes out.
                    musicFragmentList.setFavTime(System.currentTimeMillis());
                    MusicDb.getInstance(App.context).musicDao().updateCategoryList(musicFragmentList);
                })
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> {
                        },
                        throwable -> {
                        });
    }
}
