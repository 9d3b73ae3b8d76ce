/*
 * Loads the recording sessions for one day, marks the calendar days that have recordings, reports
 * and runs backups of sections not yet fully pushed, and deletes a section both locally and on the
 * server. Each public method puts its blocking database or network work inside an
 * Observable.create block subscribed on the io scheduler. It then posts the result to one of the
 * SingleLiveData fields and returns that same field, so repeated calls hand back one shared
 * holder. Each call stores its subscription in the inherited disposable, replacing the reference
 * kept from the previous call. getSchemeDate also sets the shared companion start and end bounds.
 */
package com.evdavan.aio.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import app.audio.db.Mp3DbHelper
import app.audio.db.SampleDbHelper
import app.logging.core.Log2
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.evdavan.aio.App
import com.evdavan.aio.R
import com.evdavan.aio.backup.SyncHelper
import com.evdavan.aio.bean.CalendarServiceEntity
import com.evdavan.aio.bean.Digest
import com.evdavan.aio.bean.RecordDetailsEntity
import com.evdavan.aio.bean.Result
import com.evdavan.aio.bean.SectionModel
import com.evdavan.aio.network.RetrofitClient
import com.evdavan.aio.sleeping.SleepingActivity
import com.evdavan.aio.vip.BackupHelper
import com.evdavan.aio.vip.VipSettings
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import util.DeviceIdUtils
import util.JsonUtil
import util.TimeFormatter
import util.TimeSync
import util.analytics.FirebaseEventUtil
import util.android.widget.ToastUtils
import util.ui.PreferenceUtil
import java.io.IOException
import java.util.Calendar
import java.util.Date

class RecordDayViewModel : BaseViewModel() {

    private val sectionsLiveData = SingleLiveData<List<SectionModel>>()
    private val calendarLiveData = SingleLiveData<Map<String, com.haibin.calendarview.Calendar>>()
    private val deleteResult = SingleLiveData<Boolean>()
    private val backupState = SingleLiveData<Boolean>()
    /**
     * getRecordTime replaces this list on the io thread, first with the local query and then
     * possibly with a second query after a server sync, so direct readers may see either list
     * before the LiveData value is posted.
     */
    var sections: List<SectionModel> = ArrayList()

    /**
     * Gives observers the same holder that getSchemeDate posts to, so they can subscribe without
     * starting a new load.
     */
    fun getCalendarData(): SingleLiveData<Map<String, com.haibin.calendarview.Calendar>>{
        return calendarLiveData
    }

    /**
     * Shared by every instance. Both values start at the time the class is first loaded, and only
     * getSchemeDate changes them, setting them to the smallest and largest marked day key when any
     * exist.
     */
    companion object{
        //记录起点时间
        var start: Long = TimeSync.currentTime()

        //记录终点时间
        var end: Long = TimeSync.currentTime()
    }

    //同步VIP日历
    private fun syncCalendarDigest(context: Context, arrayKey: ArrayList<Long>) {
        // Asks the server for the days it holds records for, keyed by the encoded device id, and
        // appends each day parsed with datePattern to the caller's arrayKey, which the caller
        // reads afterwards.
        try {
            val params = JsonObject()
            params.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(context))
            // execute() blocks, so this must run off the main thread. A null apiService makes the
            // !! throw, and the Throwable catch absorbs it, leaving arrayKey unchanged.
            val response = RetrofitClient.getInstance().apiService?.getCalendarDigest(params)!!.execute()
            val result: Result<List<CalendarServiceEntity>>? = response.body()
            // Only a body with code 200 adds keys; any other code adds nothing and raises no
            // error.
            if (result != null && result.code == 200) {
                result.data.forEach {
                    arrayKey.add(
                        TimeFormatter.parseDateToMillis(
                            it.date,
                            TimeFormatter.datePattern
                        )
                    )
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Log2.e("syncCalendarDigest>>" + e.message)
        }
    }

    /**
     * Maps a timestamp to midnight of the day its night belongs to, because times before 07:00
     * count toward the previous day. For example 03:30 becomes midnight of the day before, while
     * 09:00 becomes midnight of the same day.
     */
    private fun check(time: Long): Long{
        //定义创建1个Calendar对象
        val calendarTemp = Calendar.getInstance()
        calendarTemp.timeInMillis = time
        val hour = calendarTemp[Calendar.HOUR_OF_DAY]
        if (hour < 7) {
            //是否小于早上7点
            calendarTemp.add(Calendar.DATE, -1)
        }
        //clear hours minutes seconds mills in day
        calendarTemp[Calendar.HOUR_OF_DAY] = 0
        calendarTemp[Calendar.MINUTE] = 0
        calendarTemp[Calendar.SECOND] = 0
        calendarTemp[Calendar.MILLISECOND] = 0
        return calendarTemp.timeInMillis
    }

    //获取日历新的元素
    private fun getSchemeCalendar(year: Int, month: Int, day: Int, color: Int, text: String): com.haibin.calendarview.Calendar {
        // Builds a calendar-view entry for one day. Callers pass Calendar.MONTH plus 1, so the
        // month given here is 1-based.
        val calendar = com.haibin.calendarview.Calendar()
        calendar.setYear(year)
        calendar.setMonth(month)
        calendar.setDay(day)
        calendar.setSchemeColor(color)
        calendar.setScheme(text)
        return calendar
    }

    //申请记录
    fun getRecordTime(context: Context, timeMillis: Long): SingleLiveData<List<SectionModel>> {
        disposable = Observable.create<Int> { emitter ->
            val helper = SampleDbHelper.getInstance(context)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timeMillis
            //定义创建1个Calendar对象
            calendar[Calendar.HOUR_OF_DAY] = 7
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            // The lookup is anchored at 07:00 of the day holding timeMillis; milliseconds are not
            // reset, so they carry over from timeMillis.
            val dateTime = calendar.timeInMillis

            sections = helper.querySectionsOfDay(dateTime)
            // When the local database has no sections for that day, fetches the day from the
            // server by Android id and date, saves it and queries again. A non-200 HTTP or body
            // code leaves the list empty.
            if (sections.isEmpty()) {
                val params = JsonObject()
                params.addProperty("aid", DeviceIdUtils.getAndroidId(App.context))
                params.addProperty("date", TimeFormatter.formatDate(Date(dateTime), TimeFormatter.datePattern))
                try {
                    val response =
                        RetrofitClient.getInstance().apiService?.getCalendarData(params)!!.execute()
                    if (response.code() == 200) {
                        val result = response.body()
                        if (result != null && result.code == 200) {
                            val list: List<RecordDetailsEntity?>? = result.data
                            SyncHelper.saveSections(context, list)
                            sections = helper.querySectionsOfDay(dateTime)
                        }
                    }
                } catch (e: IOException) {
                    // Only IOException is caught here. Any other exception ends the block and
                    // reaches the error handler below, which still posts whatever sections holds.
                    e.printStackTrace()
                }
            }

            if (!sections.isEmpty()) {
                val helperMp3 = Mp3DbHelper.getInstance(context)
                for (section in sections) {
                    // Counts noise labels per section from its mp3 rows, matched by section id and
                    // appVcode.
                    val mp3s = helperMp3.queryBySectionCompat(section.section_id, true, section.appVcode)
                    if (!mp3s.isEmpty()) {
                        var trumpetCount = 0
                        var noseCount = 0
                        for (mp3 in mp3s) {
                            // Label 1 counts as nose and label 2 as trumpet; any other label is
                            // ignored.
                            when (mp3.labelIndex) {
                                1 -> {
                                    noseCount++
                                }
                                2 -> {
                                    trumpetCount++
                                }
                            }
                        }
                        if (trumpetCount != 0 || noseCount != 0) {
                            // Stored as trumpet then nose: three mp3s labelled 1, 1, 2 give
                            // intArrayOf(1, 2). A section with no counted labels keeps its current
                            // noiseType.
                            section.noiseType = intArrayOf(trumpetCount, noseCount)
                        }
                    }
                }

            }

            emitter.onNext(sections.size)
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                // The emitted count is unused. Posting the field means the success and error paths
                // both deliver the current list.
                sectionsLiveData.postValue(sections)
            }, {  sectionsLiveData.postValue(sections)})

        return sectionsLiveData
    }

    fun getBackupState(context: Context): SingleLiveData<Boolean> {
        disposable = Observable.create<Boolean?> { emitter ->
            val helper = SampleDbHelper.getInstance(context)
            // Posts true when at least one section is not fully pushed, which is how the UI learns
            // a backup is pending; an error posts nothing.
            val list = helper.querySectionsNotFullyPushed()
            emitter.onNext(list.isNotEmpty())
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                backupState.postValue(it)
            }, {
            })
        return backupState
    }

    @SuppressLint("StringFormatInvalid")
    fun backupRecord(context: Context): SingleLiveData<Boolean> {
        disposable = Observable.create<IntArray> { emitter ->
            val helper = SampleDbHelper.getInstance(context)
            val sections = helper.querySectionsNotFullyPushed()
            val countArr = BackupHelper.uploadSectionsAndSounds(context, sections)
            // Element 0 of the returned array is rewritten as the number of selected sections
            // minus the value the upload returned there, and element 1 is read below as the error
            // count.
            countArr[0] = sections.size - countArr[0]
            emitter.onNext(countArr)
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                val errorCount = it[1]
                val totalCount = it[0]
                // The branches are checked in order. With 0 sections and 0 errors the first branch
                // runs and sends Backup_Already_Done. With 5 sections and 2 errors the last branch
                // runs and formats the message with 3.
                when {
                    errorCount == 0 -> {
                        //Backup all success
                        if (totalCount == 0) {
                            FirebaseEventUtil.sendSimpleEvent(context, "Backup_Already_Done")
                        } else {
                            FirebaseEventUtil.sendSimpleEvent(context, "Backup_All_Success")
                        }
                        ToastUtils.showLongToast(
                            context,
                            context.resources.getString(R.string.record_toast_backup_all_success)
                        )
                        // false tells observers nothing is left to back up, the same meaning
                        // getBackupState gives it; both failure branches post true.
                        backupState.postValue(false)
                    }
                    errorCount == totalCount -> {
                        FirebaseEventUtil.sendSimpleEvent(context, "Backup_All_Fail")
                        ToastUtils.showLongToast(
                            context,
                            context.resources.getString(R.string.record_toast_backup_all_fail)
                        )
                        backupState.postValue(true)
                    }
                    else -> {
                        FirebaseEventUtil.sendSimpleEvent(context, "Backup_Part_Success")
                        ToastUtils.showLongToast(
                            context,
                            context.resources.getString(
                                R.string.record_toast_backup_fail,
                                (totalCount - errorCount)
                            )
                        )
                        backupState.postValue(true)
                    }
                }
            }, {
                ToastUtils.showLongToast(
                    context,
                    context.resources.getString(R.string.record_toast_backup_all_fail)
                )
                // A thrown error is shown and posted the same way as a total failure.
                backupState.postValue(true)
            })
        return backupState
    }

    fun getSchemeDate(context: Context): SingleLiveData<Map<String, com.haibin.calendarview.Calendar>> {
        disposable = Observable.create<Map<String, com.haibin.calendarview.Calendar>?> { emitter ->
            val map = HashMap<String, com.haibin.calendarview.Calendar>()
            val calendarTemp = Calendar.getInstance()
            val arrayKey = ArrayList<Long>()

            if (VipSettings.isVip()) {
                // Service days come from the cached JSON list under record_vip_time when it is
                // present, and from the server otherwise. Once the cache holds data, this method
                // does not ask the server again.
                var strTime = PreferenceUtil.getStringPref("record_vip_time", "")
                if (!TextUtils.isEmpty(strTime)){
                    val entity: MutableList<Long> = JsonUtil.gson.fromJson(strTime, object : TypeToken<MutableList<Long>>(){}.type)
                    arrayKey.addAll(entity)
                }else{
                    syncCalendarDigest(context, arrayKey)
                }
                // Each service day becomes an entry with a 1-based month, keyed by its toString(),
                // so a later entry with the same key replaces an earlier one.
                arrayKey.forEach {
                    calendarTemp.timeInMillis = it
                    val calendar = getSchemeCalendar(
                            calendarTemp.get(Calendar.YEAR),
                            calendarTemp.get(Calendar.MONTH) + 1,
                            calendarTemp.get(Calendar.DATE),
                            context.resources.getColor(R.color.status_record),
                            "service"
                    )
                    map[calendar.toString()] = calendar
                }
                // The cache is written before local days are appended, so it holds only the
                // service keys.
                if (arrayKey.isNotEmpty()) {
                    strTime = JsonUtil.gson.toJson(arrayKey)
                    PreferenceUtil.putStringPref("record_vip_time", strTime)
                }
            }
            
            val helper = SampleDbHelper.getInstance(context)
            var list: MutableList<Digest> = helper.querySectionDigests()
            if (!list.isEmpty()){
                if (!VipSettings.isVip()){
                    val maxCalendar = Calendar.getInstance()
                    // The reference time is the first digest returned by querySectionDigests,
                    // capped at the current time and truncated to the hour.
                    maxCalendar.timeInMillis = list[0].section_start_date
                    if (maxCalendar.timeInMillis > TimeSync.currentTime()){
                        maxCalendar.timeInMillis = TimeSync.currentTime()
                    }
                    maxCalendar[Calendar.MINUTE] = 0
                    maxCalendar[Calendar.SECOND] = 0
                    maxCalendar[Calendar.MILLISECOND] = 0
                    val hour = maxCalendar.get(Calendar.HOUR_OF_DAY)
                    // The window ends at the next 07:00 boundary and starts seven days earlier. A
                    // reference of 10:15 ends the window at 07:00 the following day; 05:40 ends it
                    // at 07:00 the same day.
                    if (hour < 7) {
                        //是否小于早上7点
                        maxCalendar[Calendar.HOUR_OF_DAY] = 7
                    }else{
                        maxCalendar.add(Calendar.DATE, 1)
                        maxCalendar[Calendar.HOUR_OF_DAY] = 7
                    }
                    val maxTime = maxCalendar.timeInMillis
                    maxCalendar.add(Calendar.DATE, -7)
                    val minTime = maxCalendar.timeInMillis

                    val tempList = ArrayList<Digest>()
                    list.forEach{
                        // Both bounds are inclusive. VIP users skip this filter and see every
                        // local digest.
                        if (it.section_start_date in minTime..maxTime){
                            tempList.add(it)
                        }
                    }

                    list = tempList

                }

                list.forEach {
                    // check() makes a session that starts after midnight but before 07:00 mark the
                    // previous day, so it lines up with the 07:00 day boundary used elsewhere.
                    calendarTemp.timeInMillis = check(it.section_start_date)
                    arrayKey.add(check(it.section_start_date))
                    val calendar = getSchemeCalendar(
                            calendarTemp.get(Calendar.YEAR),
                            calendarTemp.get(Calendar.MONTH) + 1,
                            calendarTemp.get(Calendar.DATE),
                            context.resources.getColor(R.color.status_record),
                            "local"
                    )
                    map[calendar.toString()] = calendar
                }
            }

            // start and end become the earliest and latest key across service and local days; with
            // no keys they keep their earlier values.
            if (!arrayKey.isEmpty()){
                arrayKey.sort()
                start = arrayKey[0]
                end = arrayKey[arrayKey.size-1]
            }

            Log2.e(JsonUtil.gson.toJson(arrayKey))
            emitter.onNext(map)
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                calendarLiveData.postValue(it)
            }, {
            })
        return calendarLiveData
    }

    fun deleteSections(context: Context, model: SectionModel): SingleLiveData<Boolean> {

        disposable = Observable.create<Boolean?> { emitter ->
            val helper = SampleDbHelper.getInstance(context)
            // The mark update runs first, and its result decides whether the remote step happens;
            // the mp3 cleanup runs whatever that result is.
            var addressDeleted = helper.updateSectionMark(model.section_id, -0x04)
            SleepingActivity.clearSectionMp3(context,model.section_id,model.appVcode)
            // Only a section with a nonzero pushed value is sent to the server for deletion.
            if (addressDeleted && model.pushed != 0L) {
                //只有已经上传过数据的, 才需要调用接口进行删除
                val entities = ArrayList<Digest>()
                val digest = Digest()
                digest.section_id = model.section_id
                digest.appVcode = model.appVcode
                digest.section_start_date = model.sectionStartDate
                digest.section_end_date = model.sectionEndDate
                entities.add(digest)
                // The remote result replaces addressDeleted. Only a successful remote delete
                // removes the local row; otherwise the section stays with its updated mark.
                addressDeleted = SyncHelper.deleteSections(context, entities, 0)
                if (addressDeleted) {
                    //如果数据删除成功, 本地表里面的标识, 标识为正式删除
                    helper.deleteSection(digest.section_id)
                }
            }
            // Emits true even when the remote or local delete did not happen; false is posted only
            // if the block throws.
            emitter.onNext(true)
            emitter.onComplete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                deleteResult.postValue(it)
            }, {
                deleteResult.postValue(false)
            })
        return deleteResult
    }
}
