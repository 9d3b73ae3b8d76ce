/*
 * Supplies a reusable RxJava transformer so an Observable chain can switch threads in one step.
 * Each call to ioToMainScheduler builds a fresh anonymous transformer, which callers pass to
 * compose() on the chain.
 */
package util;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class RxTransformers {

    /**
     * Upstream subscribes on Schedulers.io(), and results are delivered on AndroidSchedulers.mainThread().
     */
    public static <T> io.reactivex.ObservableTransformer<T, T> ioToMainScheduler() {
        return new io.reactivex.ObservableTransformer<T, T>() {
            @Override
            public io.reactivex.ObservableSource<T> apply(io.reactivex.Observable<T> upstream) {
                return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
