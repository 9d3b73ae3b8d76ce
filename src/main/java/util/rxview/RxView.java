/*
 * Click events with throttling for a View, shaped like a small reactive API. clicks wraps the view
 * in a ViewClickObservable. subscribe or subscribeThrottled installs a single
 * ThrottledClickListener as the view's click listener and gives it the consumer. The listener
 * forwards a click only when more than the interval has passed since the last click it forwarded.
 * throttleFirst swaps in a new listener with its own interval, and that listener gets its consumer
 * from the next subscribe call.
 */
package util.rxview;

import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import util.analytics.FirebaseEventUtil;

public class RxView {

    public static final String TAG = "RxView";

    private RxView() {
        String message = "RxView " + hashCode();
        // Only static members are meant to be used, so construction always fails.
        throw new AssertionError("No instances.");
    }

    private static boolean isMainThread() {
        // True only on the thread that runs the main Looper.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static void checkNotNull(Object value, String message) {
        Objects.requireNonNull(value, message);
    }

    public static Observable<View> clicks(@NonNull View view) {
        checkNotNull(view, "view == null");
        return new ViewClickObservable(view);
    }

    public static abstract class Observable<T> {

        ///////////////////////////////////////////////////////////////////////////
        //  Public Methods
        ///////////////////////////////////////////////////////////////////////////

        abstract public Observable<T> throttleFirst(long skipDuration, TimeUnit unit);

        public final void subscribe(Consumer<T> consumer) {
            // Uses a default interval of one second.
            subscribeThrottled(consumer, 1, TimeUnit.SECONDS);
        }

        public final void subscribeThrottled(Consumer<T> consumer, long skipDuration, TimeUnit unit) {
            try {
                subscribeActual(consumer, skipDuration, unit);
            } catch (NullPointerException ex) { // NOPMD
                throw ex;
            } catch (Throwable ex) {
                NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
                npe.initCause(ex);
                throw npe; // NOPMD
            }
        }

        protected abstract void subscribeActual(Consumer<T> consumer, long skipDuration, TimeUnit unit);
    }

    private static class ViewClickObservable extends Observable<View> {

        ///////////////////////////////////////////////////////////////////////////
        //  Constant / Variable
        ///////////////////////////////////////////////////////////////////////////

        private final View view;

        /**
         * Created by the first subscribe or by throttleFirst and then reused. The duration passed
         * to later subscribe calls is ignored once this is set.
         */
        private ThrottledClickListener listener;

        ///////////////////////////////////////////////////////////////////////////
        //  Inherit Constructor
        ///////////////////////////////////////////////////////////////////////////

        ViewClickObservable(View view) {
            this.view = view;
        }

        ///////////////////////////////////////////////////////////////////////////
        //  Public Methods
        ///////////////////////////////////////////////////////////////////////////

        @Override
        protected void subscribeActual(Consumer<View> consumer, long skipDuration, TimeUnit unit) {
            // Only the first subscription installs a listener. Later calls just replace the
            // consumer, so one view has at most one active consumer.
            if (listener == null) {
                listener = new ThrottledClickListener(skipDuration, unit, view);
                view.setOnClickListener(listener);
            }

            listener.setConsumer(consumer);
        }

        @Override
        public Observable<View> throttleFirst(long skipDuration, TimeUnit unit) {
            // Off the main thread the call does nothing, and any existing listener and interval
            // stay in place.
            if (!isMainThread()) return this;

            // The new listener has no consumer until subscribe is called again, so throttleFirst
            // must be followed by subscribe.
            listener = new ThrottledClickListener(skipDuration, unit, view);
            view.setOnClickListener(listener);
            return this;
        }

    }

    private static final class ThrottledClickListener implements View.OnClickListener {

        ///////////////////////////////////////////////////////////////////////////
        //  Constant / Variable
        ///////////////////////////////////////////////////////////////////////////

        private final View view;
        /**
         * Minimum gap in milliseconds between two forwarded clicks: 2 SECONDS becomes 2000.
         */
        private final long intervalMillis;

        private Consumer<View> consumer;
        /**
         * Time of the last forwarded click. It starts at 0, so the first click is always
         * forwarded.
         */
        private long lastClickTime;

        ///////////////////////////////////////////////////////////////////////////
        //  Inherit Constructor
        ///////////////////////////////////////////////////////////////////////////

        ThrottledClickListener(long skipDuration, TimeUnit unit, View view) {
            this.view = view;
            if (unit == TimeUnit.MILLISECONDS) {
                this.intervalMillis = skipDuration;
            } else if (unit == TimeUnit.SECONDS) {
                this.intervalMillis = skipDuration * 1000;
            } else {
                // Only MILLISECONDS and SECONDS are converted. Any other unit fails at
                // construction.
                throw new IllegalArgumentException("TimeUnit not support");
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        //  Public Methods
        ///////////////////////////////////////////////////////////////////////////

        void setConsumer(Consumer<View> consumer) {
            this.consumer = consumer;
        }

        @Override
        public void onClick(View v) {
            long currentClickTime = Calendar.getInstance()
                                            .getTimeInMillis();
            // With an interval of 1000, clicks at t, t+400 and t+1200 forward the first, drop the
            // second with delta 400, and forward the third, because only forwarded clicks move
            // lastClickTime. The absolute value keeps the gap positive if the clock goes
            // backwards.
            long deltaClickTime = Math.abs(currentClickTime - lastClickTime);

            if (deltaClickTime > intervalMillis) {
                lastClickTime = currentClickTime;
                try {
                    // Passes the stored view, not the v argument. Exceptions from the consumer are
                    // caught and printed, so they never reach the click dispatch.
                    consumer.accept(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Every click is logged, forwarded or not.
            FirebaseEventUtil.logMessage(TAG, "onClick, deltaClickTime = " + deltaClickTime);
        }
    }

    public interface Consumer<T> {
        /**
         * accept may throw checked exceptions; ThrottledClickListener catches them in onClick.
         */
        void accept(T t) throws Exception;
    }
}
