/*
 * Loads home-screen activities, seeds a fixed set of mix tracks once, and syncs sleep records and
 * sound events between the local databases and the server through RetrofitClient. pullServerReport
 * is the main sync path: at most once per 24 hours it runs, on an io thread, the trend refresh,
 * the digest download (which calls fetchSections), the upload of pending sections and the report
 * of deleted ones, in that order. loadTrendAllData, loadDigest and fetchSections block on
 * execute(), so they must run off the main thread. Each asynchronous call stores its subscription
 * in disposable, overwriting the reference to the previous one.
 */
package com.evdavan.aio.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.audio.db.SampleDbHelper
import app.audio.db.SoundDbHelper
import app.logging.core.Log2
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.evdavan.aio.App
import com.evdavan.aio.bean.Digest
import com.evdavan.aio.bean.HomeEntity
import com.evdavan.aio.bean.MixSingleEntity
import com.evdavan.aio.bean.RecordDetailsEntity
import com.evdavan.aio.bean.Result
import com.evdavan.aio.bean.UpdateEvent
import com.evdavan.aio.bean.YearData
import com.evdavan.aio.backup.SyncHelper
import com.evdavan.aio.network.RetrofitClient
import com.evdavan.aio.vip.BackupHelper
import com.evdavan.control.musicdb.MusicDb
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import retrofit2.Response
import util.DeviceIdUtils
import util.navigation.ContextUtil
import util.analytics.FirebaseEventUtil
import util.ui.PreferenceUtil
import org.greenrobot.eventbus.EventBus

class MainViewModel : BaseViewModel() {
    /**
     * Guards pullServerReport against overlapping runs. It is set true before the work starts and
     * reset in both the success and the error callback. Calls made while it is true return at
     * once.
     */
    var sIsSyncing = false
    private val activitys = MutableLiveData<List<HomeEntity>>()
    val homeActivity: MutableLiveData<List<HomeEntity>>
        get() {
            // Every read of this property starts a new request and returns the LiveData
            // immediately, before any data arrives. A non-200 body code or a request error posts
            // an empty list, so observers still get a value. postValue is needed because the
            // subscriber runs on the io thread.
            disposable = RetrofitClient.getInstance().apiService.sleepActivity
                    .subscribeOn(Schedulers.io())
                    .subscribe({ outEntityBaseEntity ->
                        if (outEntityBaseEntity.code == 200) {
                            activitys.postValue(outEntityBaseEntity.data)
                        } else {
                            activitys.postValue(emptyList())
                        }
                    }) { activitys.postValue(emptyList()) }
            return activitys
        }
    fun initMixMusic() {
        // The flag is written only after the insert succeeds, and errors go to an empty handler,
        // so a failed insert is retried on the next call.
        val mixAdded = PreferenceUtil.getBooleanPref("mix_music", false)
        if (!mixAdded) {
            // subscribeOn(io) keeps the database insert off the main thread; observeOn(main)
            // delivers the preference write on the main thread.
            disposable = Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
                val list: MutableList<MixSingleEntity> = ArrayList()
                var entity = MixSingleEntity()
                entity.setMixType(1)
                entity.setUrl(RetrofitClient.mediaUrl("https://media.example/mix/Peaceful_Night.mp3"))
                entity.setName("Peaceful Night")
                entity.setIcon(RetrofitClient.mediaUrl("https://images.example/mix/Nature_sound.png"))
                entity.setDuration(426)
                entity.setId(1L)
                list.add(entity)
                entity = MixSingleEntity()
                entity.setMixType(1)
                entity.setUrl(RetrofitClient.mediaUrl("https://media.example/mix/Evening_Rain.mp3"))
                entity.setName("Evening Rain")
                entity.setIcon(RetrofitClient.mediaUrl("https://images.example/mix/Evening_rain.png"))
                entity.setDuration(412)
                entity.setId(2L)
                list.add(entity)
                entity = MixSingleEntity()
                entity.setMixType(1)
                entity.setUrl(RetrofitClient.mediaUrl("https://media.example/mix/Sleep_Well_Nature_Sound.mp3"))
                entity.setName("Well Nature")
                entity.setIcon(RetrofitClient.mediaUrl("https://images.example/mix/Peaceful_evening.png"))
                entity.setId(3L)
                entity.setDuration(288)
                list.add(entity)
                // All three entries are inserted in one call, with the fixed ids 1, 2 and 3.
                MusicDb.getInstance(App.instance).musicDao().insertMixSingles(list)
                emitter.onNext(true)
                emitter.onComplete()
            }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({
                PreferenceUtil.putBooleanPref("mix_music", true)
            }, { })
        }
    }

    /**
     * Requests full section records for the given digests, sending each one's id and start and end
     * dates. Results are saved only when both the HTTP status and the body code are 200. A
     * successful save posts UpdateEvent so listeners can refresh. Every exception is caught here,
     * so the caller never sees a failure.
     */
    fun fetchSections(context: Context?, data: List<Digest>) {
        try {
            val array = JsonArray()
            for (digest in data) {
                val item = JsonObject()
                item.addProperty("section_id", digest.section_id)
                item.addProperty("section_start_date", digest.section_start_date)
                item.addProperty("section_end_date", digest.section_end_date)
                array.add(item)
            }
            val `object` = JsonObject()
            `object`.addProperty("aid", DeviceIdUtils.getAndroidId(App.instance))
            `object`.add("sections", array)
            val res: Response<Result<List<RecordDetailsEntity>>> = RetrofitClient.getInstance().apiService.fetchSections(`object`).execute()
            if (res.code() == 200 && res.body() != null) {
                val baseEntity = res.body()
                if (baseEntity!!.code == 200) {
                    SyncHelper.saveSections(context, baseEntity.data)
                    EventBus.getDefault().post(UpdateEvent())
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log2.e(e.message!!)
        }
    }

    fun loadDigest(context: Context?) {
        try {
            val `object` = JsonObject()
            `object`.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(context))
            val res: Response<Result<List<Digest>>> = RetrofitClient.getInstance().apiService.getDigest(`object`).execute()
            if (res.body() != null && res.code() == 200) {
                // The cast lets digests be removed in place by the trimming and filtering below.
                val fetchDigests = res.body()!!.data as MutableList<Digest>
                if (fetchDigests.size > 0) {
                    // Keeps only the last 30 digests in server order. For example, 45 returned
                    // digests lose their first 15.
                    while (fetchDigests.size > 30) {
                        fetchDigests.removeAt(0)
                    }
                    val localDigests = SampleDbHelper.getInstance(context).querySectionDigests()
                    // Removes each fetched digest whose start and end dates both match a locally
                    // stored digest, so only sections not yet on the device are requested.
                    // Matching is by the date pair, not by section_id.
                    val iterator: MutableIterator<Digest> = fetchDigests.iterator()
                    while (iterator.hasNext()) {
                        val fetchDigest: Digest = iterator.next()
                        for (localDigest in localDigests) {
                            if (fetchDigest.section_start_date == localDigest.section_start_date && fetchDigest.section_end_date == localDigest.section_end_date) {
                                iterator.remove()
                                break
                            }
                        }
                    }
                    // Skips the network call when every fetched digest is already stored locally.
                    if (fetchDigests.size > 0) {
                        fetchSections(context, fetchDigests)
                    }
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            "loadTrendAllData，Throwable = $throwable"
        }
    }

    /**
     * Replaces all local section trend data with the server's yearly data: everything is cleared
     * first, then the returned list is inserted. Only the HTTP status and a non-null body are
     * checked, not the body's code. A failed request leaves the old data untouched, because it
     * throws before the clear.
     */
    fun loadTrendAllData(context: Context?) {
        try {
            val `object` = JsonObject()
            `object`.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(context))
            val res: Response<Result<List<YearData>>> = RetrofitClient.getInstance().apiService.getYearTrend(`object`).execute()
            if (res.body() != null && res.code() == 200) {
                SampleDbHelper.getInstance(context).clearSectionAll()
                SampleDbHelper.getInstance(context).insertSectionAll(res.body()!!.data)
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            "loadTrendAllData，Throwable = $throwable"
        }
    }

    /**
     * Uploads the stored sound events and clears them once the server accepts the upload.
     */
    fun meditation(context: Context) {
        // When no events are stored, nothing is sent.
        val behaviors = SoundDbHelper.getInstance(context).querySoundEvents()
        if (behaviors.size > 0) {
            val body = JsonObject()
            body.addProperty("aid", DeviceIdUtils.getAndroidId(context))
            body.addProperty("buildNum", ContextUtil.getVersionCode(context))
            val array = JsonArray()
            for (soundBehavior in behaviors) {
                val item = JsonObject()
                val data = JsonArray()
                // Sent as timestamp / 1000; with an integer field the remainder is dropped, so
                // 12345 gives 12.
                item.addProperty("timestamp", soundBehavior.timestamp / 1000)
                for (soundEvent in soundBehavior.data) {
                    val itemI = JsonObject()
                    itemI.addProperty("fcfdown", soundEvent.fcfdown)
                    itemI.addProperty("fcps", soundEvent.fcps)
                    itemI.addProperty("pcplay", soundEvent.pcplay)
                    itemI.addProperty("pcdown", soundEvent.pcdown)
                    itemI.addProperty("pt", soundEvent.pt)
                    itemI.addProperty("fcp", soundEvent.fcp)
                    itemI.addProperty("fcfplay", soundEvent.fcfplay)
                    itemI.addProperty("musicId", soundEvent.musicId)
                    data.add(itemI)
                }
                item.add("data", data)
                array.add(item)
            }
            body.add("data", array)
            // Stored events are cleared only when the body code is 200. Errors are ignored, so the
            // events stay in the database for the next call.
            disposable = RetrofitClient.getInstance().apiService.getMeditationDay(body)
                    .subscribeOn(Schedulers.io())
                    .subscribe({ longBaseEntity ->
                        // Upload succeeded and cleared
                        if (longBaseEntity.code == 200) {
                            SoundDbHelper.getInstance(context).clear()
                        }
                    }) { throwable: Throwable? -> }
        }
    }

    /**
     * Throttled, single-run sync. It proceeds only when at least 24 hours have passed since the
     * last successful run and no other run is in progress.
     */
    fun pullServerReport(context: Context?) {
        val lastSyncDate = PreferenceUtil.getLongPref("syncing_Report", 0)
        val unit = 1000
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. If the last sync was 10 hours ago, the call
        // returns. With the default of 0, the first call always proceeds.
        if (System.currentTimeMillis() - lastSyncDate < 24 * 60 * 60 * unit) {
            // 24 * 60 * 60 * 1000
            return
        }
        if (sIsSyncing) {
            return
        }
        sIsSyncing = true
        // The steps run in sequence on the io thread. The trend refresh and the digest download
        // each catch their own errors, so a failure there does not stop the uploads that follow.
        disposable = Observable.create(ObservableOnSubscribe<Boolean> { emitter ->

            ///////////////////////////////////////////////////////////////////////////
            // Sync Trend data
            ///////////////////////////////////////////////////////////////////////////
            // load all data
            loadTrendAllData(context)

            // load digest
            loadDigest(context)

            ///////////////////////////////////////////////////////////////////////////
            // Sync push section local data to server
            ///////////////////////////////////////////////////////////////////////////

            for (digest in SampleDbHelper.getInstance(context).queryPushDigests()) {
                // Digests whose section is no longer stored are skipped, and their push status
                // stays unchanged.
                val section = SampleDbHelper.getInstance(context).querySection(digest.section_id)
                if (section != null) {
                    try {
                        val `object` = BackupHelper.buildSectionJson(context, section, -1, -1, false)
                        // The analytics event is sent before each upload attempt, whatever its
                        // outcome.
                        FirebaseEventUtil.sendSimpleEvent(context, "Upload_Server_Sent")
                        val res: Response<Result<Any>> = RetrofitClient.getInstance().apiService.getSleepReport(`object`).execute()
                        res.body()
                        val result: Result<Any>? = res.body()
                        if (result?.code == 200) {
                            // The value 1 (report sent, clips still to back up) is written only
                            // when the server returns code 200. Otherwise the status is unchanged.
                            SampleDbHelper.getInstance(context).updatePushed(digest.section_id, 1)
                        }
                    } catch (e: IOException) {
                        // Only IOException is caught per section. Any other exception leaves the
                        // Observable through onError, which ends the run without saving the sync
                        // time.
                        e.printStackTrace()
                    }
                }
            }

            ///////////////////////////////////////////////////////////////////////////
            // Sync delete local section to server
            ///////////////////////////////////////////////////////////////////////////
            val deletedDigests = SampleDbHelper.getInstance(context).queryDeletedDigests()
            if (deletedDigests.size > 0) {
                // All deleted digests are reported in one call. Each is marked only if that call
                // returns true, so on failure they are all reported again on the next run.
                if (SyncHelper.deleteSections(context, deletedDigests, 1)) {
                    for (digest in deletedDigests) {
                        SampleDbHelper.getInstance(context).updateDeleted(digest.section_id, 1)
                    }
                }
            }
            // The emitted value is not read; it only triggers the success callback.
            emitter.onNext(false)
            emitter.onComplete()
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({
            sIsSyncing = false
            // The time is saved only on success, which starts the next 24-hour window. After an
            // error the next call retries at once.
            PreferenceUtil.putLongPref("syncing_Report", System.currentTimeMillis())
        }) { sIsSyncing = false }
    }
}
