/*
 * Base fragment that inflates its own root: onCreateView inflates the layout named by
 * getContentViewLayoutRes, stores it, calls createView so subclasses can look up children through
 * findViewById, then returns that root. Visibility hints become messages on an internal Handler
 * and reach onUserVisible later; onDestroyView drops any still pending.
 */
package com.evdavan.aio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

public abstract class CommonFragment extends Fragment {

    private ViewGroup contentView;

    protected abstract void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @LayoutRes
    protected abstract int getContentViewLayoutRes();

    public Fragment getFragment() {
        return this;
    }

    /**
     * Unchecked cast to the caller's type, so a mismatched view fails with ClassCastException
     * where the result is assigned; before onCreateView the root is still null.
     */
    public <T extends View> T findViewById(@IdRes int id) {
        return  (T) getContentView().findViewById(id);
    }

    protected ViewGroup getContentView() {
        return contentView;
    }

    @Override
    public Context getContext() {
        // Hands out the application context rather than the host activity, or null while detached.
        if (super.getContext() != null) {
            return super.getContext().getApplicationContext();
        }
        return null;
    }

    protected LayoutInflater getInflater() {
        return getActivity().getLayoutInflater();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; what 0 means visible and 1
     * hidden.
     */
    private final Handler mInternalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    onUserVisible(true);
                    break;
                case 1:
                    onUserVisible(false);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentViewLayoutRes(getContentViewLayoutRes());
        createView(inflater, container, savedInstanceState);
        return getContentView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mInternalHandler.removeCallbacksAndMessages(null);
    }

    protected void setContentViewLayoutRes(@LayoutRes int contentViewLayoutRes) {
        // Inflated with a null parent, so the root is not attached here and its layout parameters
        // are not resolved against any parent.
        contentView = (ViewGroup) getInflater().inflate(contentViewLayoutRes, null);
    }

    public void onUserVisible(boolean visible) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Posted instead of called directly, so onUserVisible runs on a later loop pass after this
        // call returns.
        mInternalHandler.obtainMessage(isVisibleToUser ? 0 : 1).sendToTarget();
    }
}
