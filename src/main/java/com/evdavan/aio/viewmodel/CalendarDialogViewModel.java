package com.evdavan.aio.viewmodel;

import android.content.Context;

import app.audio.db.SampleDbHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.JsonObject;
import com.evdavan.aio.App;
import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.bean.CalendarServiceEntity;
import com.evdavan.aio.bean.Digest;
import com.evdavan.aio.bean.RecordDetailsEntity;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.bean.UpdateEvent;
import com.evdavan.aio.network.RetrofitClient;
import com.evdavan.aio.record.RecordFragment;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

import util.DeviceIdUtils;
import util.TimeFormatter;

/**
 * Loads data for a calendar dialog: the section digests of one day, and the set of days that have
 * records, each built on an io thread and posted to a SingleLiveData field. loadDigests reads the
 * local database first and asks the server only when that is empty. Server results are saved
 * locally and announced with an UpdateEvent. loadCalendarMarks merges server dates into the
 * caller's list when that list is empty, then adds local section days normalized by startOfDay. It
 * turns each day into a marked calendar entry. Each load method returns the same live-data field
 * on every call.
 */
public class CalendarDialogViewModel extends BaseViewModel {
    private SingleLiveData<List<Digest>> digestLiveData = new SingleLiveData<>();
    private SingleLiveData<Map<String, com.haibin.calendarview.Calendar>> calendarLiveData = new SingleLiveData<>();

    // Times before 7 o'clock belong to the previous night's day
    private long startOfDay(Long value) {
        // Uses the default time zone and locale of Calendar.getInstance().
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(value);
        // For example, 02:30 on the 5th becomes 00:00 on the 4th, while 08:00 on the 5th becomes
        // 00:00 on the 5th.
        if (tempCalendar.get(Calendar.HOUR_OF_DAY) < 7) {
            tempCalendar.add(Calendar.DATE, -1);
        }
        tempCalendar.set(Calendar.HOUR_OF_DAY, 0);
        tempCalendar.set(Calendar.MINUTE, 0);
        tempCalendar.set(Calendar.SECOND, 0);
        tempCalendar.set(Calendar.MILLISECOND, 0);
        return tempCalendar.getTimeInMillis();
    }

    /**
     * Month is expected 1-based here, as passed by buildCalendarMarks.
     */
    private com.haibin.calendarview.Calendar createSchemeDay(int year, int month, int day, int color, String s) {
        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(s);
        return calendar;
    }

    private void onDigestsLoaded(List<Digest> details) throws Exception {
        digestLiveData.postValue(details);
    }

    private void onDigestsError(Throwable e) throws Exception {
        digestLiveData.postValue(null);
    }

    /**
     * date is in epoch milliseconds. It is formatted with TimeFormatter.datePattern for the server
     * request.
     */
    public SingleLiveData<List<Digest>> loadDigests(Context ctx, long date) {
        disposable = Observable.<List<Digest>>create(emitter -> {
            List<Digest> details = SampleDbHelper.getInstance(ctx).querySectionDigests(date);
            // The server is contacted only when there are no local digests. Server digests are
            // appended to the list the database query returned.
            if (details.isEmpty()) {
                JsonObject param = new JsonObject();
                param.addProperty("aid", DeviceIdUtils.getAndroidId(App.context));
                param.addProperty("date", TimeFormatter.formatDate(new Date(date), TimeFormatter.datePattern));
                try {
                    // execute() blocks, which is acceptable because this body runs on an io
                    // thread.
                    Response<Result<List<RecordDetailsEntity>>> response = RetrofitClient.getInstance().getApiService().getCalendarData(param).execute();
                    // Both the HTTP status and the body's own code must be 200.
                    if (response.code() == 200 && response.body() != null && response.body().getCode() == 200) {
                        // Sections are stored locally before the digests are built, so a later
                        // call finds them in the database.
                        SyncHelper.saveSections(ctx, response.body().getData());
                        EventBus.getDefault().post(new UpdateEvent());
                        for (RecordDetailsEntity d : response.body().getData()) {
                            Digest digest = new Digest();
                            digest.appVcode = d.getAppVcode();
                            digest.section_start_date = d.getSectionStartDate();
                            digest.section_end_date = d.getSectionEndDate();
                            digest.section_id = d.getSectionId();
                            details.add(digest);
                        }
                    } else {
                        // Emitting null makes RxJava 2 signal a NullPointerException through
                        // onError, so onDigestsError posts null.
                        details = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            emitter.onNext(details);
            emitter.onComplete();
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::onDigestsLoaded, this::onDigestsError);
        return digestLiveData;
    }

    /**
     * mData is the caller's list and is changed in place: server dates may be added, local days
     * are appended and the whole list is sorted.
     */
    private void buildCalendarMarks(List<Long> mData, Context ctx, ObservableEmitter emitter) throws Exception {
        // Server dates are fetched only when the caller passes an empty list.
        if (mData.isEmpty())
            loadAllDates(ctx, mData);
        Map<String, com.haibin.calendarview.Calendar> map = new HashMap<>();
        List<Digest> digests = SampleDbHelper.getInstance(ctx).querySectionDigests();
        for (Digest digest : digests) {
            long time = startOfDay(digest.section_start_date);
            // The contains check keeps a day from being listed twice when several sections start
            // on it.
            if (!mData.contains(time))
                mData.add(time);
        }
        Collections.sort(mData);
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < mData.size(); i++) {
            calendar.setTimeInMillis(mData.get(i));
            // The key is the string form of an entry built from the same fields as the value.
            // java.util.Calendar months are 0-based, so March (2) is stored as 3.
            map.put(
                    createSchemeDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                            0xFF338EFF, "record").toString(),
                    createSchemeDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                            0xFF338EFF, "record")
            );
        }
        emitter.onNext(map);
        emitter.onComplete();
    }

    private void onMarksLoaded(Map map) throws Exception {
        calendarLiveData.postValue(map);
    }

    /**
     * An error yields an empty map rather than null.
     */
    private void onMarksError(Throwable e) throws Exception {
        calendarLiveData.postValue(new HashMap());
    }

    public SingleLiveData<Map<String, com.haibin.calendarview.Calendar>> loadCalendarMarks(List<Long> mData, Context ctx) {
        disposable = Observable.<Map>create(emitter -> buildCalendarMarks(mData, ctx, emitter))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::onMarksLoaded, this::onMarksError);
        return calendarLiveData;
    }

    /**
     * Runs synchronously on the calling thread. In buildCalendarMarks that is the io thread. The
     * device id here comes from getEncodedDeviceId, not getAndroidId as in loadDigests.
     */
    public void loadAllDates(Context context, List<Long> mData) {
        try {
            JsonObject param = new JsonObject();
            param.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(context));
            Response<Result<List<CalendarServiceEntity>>> response = RetrofitClient.getInstance().getApiService().getCalendarDigest(param).execute();
            // Unlike loadDigests, the body's own code is not checked here.
            if (response.body() != null && response.code() == 200) {
                List<CalendarServiceEntity> list = response.body().getData();
                for (CalendarServiceEntity entity : list) {
                    mData.add(TimeFormatter.parseDateToMillis(entity.getDate(), TimeFormatter.datePattern));
                }
                // The event carries the same list instance, which buildCalendarMarks keeps adding
                // to and sorting afterwards.
                EventBus.getDefault().post(new RecordFragment.CalendarEvent(mData));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
