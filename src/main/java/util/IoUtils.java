/*
 * Closes a resource and logs any Throwable from close() instead of rethrowing it.
 */
package util;

import java.io.Closeable;

public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable e) {
            LogUtil.log("ReleaseUtil", "release, Throwable = " + e);
        }
    }
}
