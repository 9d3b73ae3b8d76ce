/*
 * Sends an edited sleep record to the server through updateNote on an io thread; the reply and any
 * error are ignored, and the subscription isn't kept in disposable.
 */
package com.evdavan.aio.viewmodel;

import io.reactivex.schedulers.Schedulers;

import com.evdavan.aio.bean.SleepRecordEditEntity;
import com.evdavan.aio.network.RetrofitClient;

public class SleepRecordEditViewModel extends BaseViewModel {
    public void saveRecordEdit(SleepRecordEditEntity sleepRecordEditEntity) {
        RetrofitClient.getInstance().getApiService().updateNote(sleepRecordEditEntity)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> {
                        },
                        throwable -> {
                        });
    }
}
