package util;

import c.a.d1.b_2;
import c.a.s0.d.a_2;

public class RxTransformers {

    /**
     * Upstream subscribes on b_2.d(), and results are delivered on a_2.c().
     */
    public static <T> c.a.h0<T, T> ioToMainScheduler() {
        return new c.a.h0<T, T>() {
            @Override
            public c.a.g0<T> a(c.a.b0<T> upstream) {
                return upstream.subscribeOn(b_2.d()).observeOn(a_2.c());
            }
        };
    }
}
