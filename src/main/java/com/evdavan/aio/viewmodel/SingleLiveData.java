package com.evdavan.aio.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * MutableLiveData for request results: the view models hand it back from each request and the
 * caller observes it again for that request, so each value is delivered once, to the observer
 * added last. An observer does not get a value set before it was added, and a lifecycle that
 * becomes active again does not get the same value a second time. A value set without a new
 * observe (a refresh) goes to the observer already in place.
 */
public class SingleLiveData<T> extends MutableLiveData<T> {

    private int version = 0;
    private final List<OnceObserver> observers = new ArrayList<>();

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            // LiveData ignores it too; it must not become the observer values go to.
            return;
        }
        OnceObserver once = new OnceObserver(observer, version);
        observers.add(once);
        super.observe(owner, once);
    }

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        OnceObserver once = new OnceObserver(observer, version);
        observers.add(once);
        super.observeForever(once);
    }

    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        for (int i = observers.size() - 1; i >= 0; i--) {
            OnceObserver once = observers.get(i);
            if (once == observer || once.observer == observer) {
                observers.remove(i);
                super.removeObserver(once);
                return;
            }
        }
        super.removeObserver(observer);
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
            if (seenVersion < version && observers.get(observers.size() - 1) == this) {
                seenVersion = version;
                observer.onChanged(value);
            }
        }
    }
}
