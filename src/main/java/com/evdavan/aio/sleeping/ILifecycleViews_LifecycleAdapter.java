/*
 * Routes lifecycle events to an ILifecycleViews receiver by plain method calls. Each call to
 * callMethods either takes the onAny path, which calls only onLifecycleChanged, or picks the
 * single method that matches the event and returns. When a MethodCallsLogger is passed, a call
 * goes ahead only if approveCall allows that method name. With no logger, every matching call is
 * made.
 */
package com.evdavan.aio.sleeping;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ILifecycleViews_LifecycleAdapter implements GeneratedAdapter {

    /**
     * The observer that all callbacks go to, fixed at construction.
     */
    final ILifecycleViews mReceiver;

    ILifecycleViews_LifecycleAdapter(ILifecycleViews receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        final boolean hasLogger = logger != null;
        // The onAny pass returns early so it never also calls the event-specific method.
        if (onAny) {
            if (!hasLogger || logger.approveCall("onLifecycleChanged", 4)) {
                mReceiver.onLifecycleChanged(owner, event);
            }
            return;
        }

        // Each branch returns after its call, so at most one method runs per pass. ON_ANY reaching
        // this path matches no branch and does nothing.
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onCreate", 2)) {
                mReceiver.onCreate(owner);
            }
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 2)) {
                mReceiver.onStart(owner);
            }
            return;
        }

        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("onResume", 2)) {
                mReceiver.onResume(owner);
            }
            return;
        }

        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onPause", 2)) {
                mReceiver.onPause(owner);
            }
            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 2)) {
                mReceiver.onStop(owner);
            }
            return;
        }

        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 2)) {
                mReceiver.onDestroy(owner);
            }
            return;
        }
    }
}
