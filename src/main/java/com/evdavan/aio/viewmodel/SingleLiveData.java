package com.evdavan.aio.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

/**
 * MutableLiveData that delivers each value once to each observer: an observer added later does
 * not get the value set before it, and a lifecycle that becomes active again does not get the
 * same value a second time.
 */
public class SingleLiveData<T> extends MutableLiveData<T> {

    private int version = 0;

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        super.observe(owner, new OnceObserver(observer, version));
    }

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        super.observeForever(new OnceObserver(observer, version));
    }

    @Override
    public void setValue(T value) {
        version++;
        super.setValue(value);
    }

    private class OnceObserver implements Observer<T> {
        private final Observer<? super T> observer;
        private int seenVersion;

        OnceObserver(Observer<? super T> observer, int seenVersion) {
            this.observer = observer;
            this.seenVersion = seenVersion;
        }

        @Override
        public void onChanged(T value) {
            if (seenVersion < version) {
                seenVersion = version;
                observer.onChanged(value);
            }
        }
    }
}
