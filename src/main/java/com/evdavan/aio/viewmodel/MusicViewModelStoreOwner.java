package com.evdavan.aio.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import org.jetbrains.annotations.NotNull;

/**
 * A single store shared across the process. clearStore clears the old store, so its models get an
 * onCleared call, and swaps in a new one.
 */
public class MusicViewModelStoreOwner implements ViewModelStoreOwner {
    private static MusicViewModelStoreOwner instance = new MusicViewModelStoreOwner();

    public static MusicViewModelStoreOwner getInstance() {
        return instance;
    }

    ViewModelStore viewModelStore;

    public void clearStore() {
        if (viewModelStore != null) {
            viewModelStore.clear();
        }
        viewModelStore = new ViewModelStore();
    }

    @NonNull
    @Override
    @NotNull
    public ViewModelStore getViewModelStore() {
        if (viewModelStore == null) {
            viewModelStore = new ViewModelStore();
        }
        return viewModelStore;
    }
}
