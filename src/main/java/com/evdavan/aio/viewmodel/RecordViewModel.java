/*
 * Reads recorded sleep sections from SampleDbHelper and deletes them, doing the work on an io
 * thread and delivering results on the main thread through SingleLiveData. Both section queries
 * write the shared sections field and post it to the same sectionsLiveData, so whichever query
 * finishes last decides what observers see. Deletion marks the section, clears its audio, asks
 * SyncHelper to delete it remotely, and only then drops the local row.
 */
package com.evdavan.aio.viewmodel;

import android.content.Context;

import app.audio.db.SampleDbHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.evdavan.aio.backup.SyncHelper;
import com.evdavan.aio.bean.Digest;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.vip.VipSettings;

import java.util.ArrayList;
import java.util.List;

public class RecordViewModel extends BaseViewModel {

    private SingleLiveData<List<SectionModel>> sectionsLiveData = new SingleLiveData<>();
    private SingleLiveData<Boolean> deleteResultLiveData = new SingleLiveData<>();

    /**
     * The section is first marked with -4, and its mp3 is cleared whether or not that mark
     * succeeded. The row is deleted only when both the mark and SyncHelper.deleteSections report
     * success; otherwise it stays marked.
     */
    public SingleLiveData<Boolean> deleteSection(Context context, SectionModel sectionModel) {
        disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {

                        boolean success = SampleDbHelper.getInstance(context).updateSectionMark(sectionModel.section_id, -4L);
                        SleepingActivity.clearSectionMp3(context, sectionModel.section_id, sectionModel.appVcode);
                        if (success) {
                            ArrayList<Digest> sectionIds = new ArrayList<>();
                            Digest digest = new Digest();

                            digest.section_id = sectionModel.section_id;
                            digest.appVcode = sectionModel.appVcode;
                            digest.section_start_date = sectionModel.sectionStartDate;
                            digest.section_end_date = sectionModel.sectionEndDate;

                            sectionIds.add(digest);
                            success = SyncHelper.deleteSections(context, sectionIds, 0);
                            if (success) {
                                SampleDbHelper.getInstance(context).deleteSection(digest.section_id);
                            }
                        }
                        // true is emitted whenever no exception escapes, even when a step above
                        // returned false, so false reaches observers only through onDeleteError.
                        emitter.onNext(true);
                        emitter.onComplete();

                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        aBoolean -> onDeleteResult(aBoolean),
                        throwable -> onDeleteError(throwable));
        return deleteResultLiveData;
    }

    private void onDeleteError(Throwable throwable) throws Exception {
        deleteResultLiveData.postValue(false);
    }

    private void onDeleteResult(Boolean aBoolean) throws Exception {
        deleteResultLiveData.postValue(aBoolean);
    }

    /**
     * Shared by both queries. It starts empty, so an error before any query finishes posts an
     * empty list.
     */
    List<SectionModel> sections = new ArrayList<>();

    public SingleLiveData<List<SectionModel>> getSections(Context context) {
        disposable = Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                        // The section limit is 8, or 30 for VIP users.
                        int max_section = 8;
                        if (VipSettings.isVip()) {
                            max_section = 30;
                        }

                        sections = SampleDbHelper.getInstance(context).querySections(max_section);

                        emitter.onNext(sections.size());
                        emitter.onComplete();
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        integer -> onSectionsLoaded(integer),
                        throwable -> onSectionsError(throwable));
        return sectionsLiveData;
    }

    /**
     * On error the previous sections are posted, so observers still receive a list.
     */
    private void onSectionsError(Throwable throwable) throws Exception {
        sectionsLiveData.postValue(sections);
    }

    /**
     * The emitted count isn't used; the field itself is posted.
     */
    private void onSectionsLoaded(Integer size) throws Exception {
        sectionsLiveData.postValue(sections);
    }

    /**
     * timestamp is passed straight to querySectionsOfDay, and unlike getSections no VIP limit is
     * applied.
     */
    public SingleLiveData<List<SectionModel>> getSectionsSince(Context context, long timestamp) {

        disposable = Observable.create(new ObservableOnSubscribe<Integer>() {
                    @Override
                    public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {

                        sections = SampleDbHelper.getInstance(context).querySectionsOfDay(timestamp);

                        emitter.onNext(sections.size());
                        emitter.onComplete();
                    }
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        integer -> onSectionsSinceLoaded(integer),
                        throwable -> onSectionsSinceError(throwable));
        return sectionsLiveData;
    }

    private void onSectionsSinceError(Throwable throwable) throws Exception {
        sectionsLiveData.postValue(sections);
    }

    private void onSectionsSinceLoaded(Integer size) throws Exception {
        sectionsLiveData.postValue(sections);
    }
}
