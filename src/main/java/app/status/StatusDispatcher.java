/*
 * Holds one process-wide integer status, 0 for idle and 1 for active, and pushes each change to
 * registered listeners.
 */
package app.status;

import java.util.ArrayList;
import java.util.List;

public class StatusDispatcher {
    public final static int STATUS_IDLE = 0;
    public final static int STATUS_ACTIVE = STATUS_IDLE + 1;

    private static final List<StatusListener> listeners = new ArrayList<>();
    private static int status = STATUS_IDLE;

    public static void addListener(StatusListener l) {
        listeners.add(l);
    }

    //获取当前状态
    public static int getStatus() {
        return status;
    }

    public static void removeListener(StatusListener l) {
        listeners.remove(l);
    }

    //设置状态并通知所有监听器
    public static void setStatus(final int status) {
        // The value is stored before notifying, so listeners calling getStatus see it; listeners
        // run in registration order on the caller's thread, even when the value is unchanged.
        StatusDispatcher.status = status;
        for (final StatusListener l : listeners) {
            l.onStatusChanged(status);
        }
    }

    //状态监听器
    public interface StatusListener {
        void onStatusChanged(int status);
    }
}
