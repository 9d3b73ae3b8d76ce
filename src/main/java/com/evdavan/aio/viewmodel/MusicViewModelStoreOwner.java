package com.evdavan.aio.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import org.jetbrains.annotations.NotNull;

/**
 * A single store shared across the process. clearStore swaps in a new store without clearing the
 * old one, so the models in the old store get no onCleared call.
 */
public class MusicViewModelStoreOwner implements ViewModelStoreOwner {
    private static MusicViewModelStoreOwner instance = new MusicViewModelStoreOwner();

    public static MusicViewModelStoreOwner getInstance() {
        return instance;
    }

    ViewModelStore viewModelStore;

    public void clearStore() {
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
