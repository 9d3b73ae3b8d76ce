/*
 * Keeps one RxJava subscription per view model and disposes it when the view model is cleared, if
 * it is still active.
 */
package com.evdavan.aio.viewmodel;

import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.Disposable;

public class BaseViewModel extends ViewModel {

    protected Disposable disposable;

    @Override
    protected void onCleared() {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }
}
