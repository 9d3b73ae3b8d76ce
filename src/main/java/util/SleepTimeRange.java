package util;

/**
 * Makes the ids of sleep sections: 64-bit ids that grow with time (snowflake layout). From the top:
 * milliseconds since 2015-01-01 00:00 (UTC+8) in 41 bits, then a 5-bit data-centre id, a 5-bit
 * worker id, and a 12-bit sequence for ids made in the same millisecond.
 */
public class SleepTimeRange {

    static final long EPOCH = 1420041600000L;
    private static final int WORKER_BITS = 5;
    private static final int DATACENTER_BITS = 5;
    private static final int SEQUENCE_BITS = 12;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;
    private static final long MAX_ID = (1L << WORKER_BITS) - 1;

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SleepTimeRange(long workerId, long datacenterId) {
        this.workerId = workerId & MAX_ID;
        this.datacenterId = datacenterId & MAX_ID;
    }

    /** A new id, larger than every id this instance made before. */
    public synchronized long nextId() {
        long timestamp = currentTimeMillis();
        // A clock set back keeps counting from the last time used, so ids still grow.
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // All ids of this millisecond are used: count on in the next one.
                timestamp = lastTimestamp + 1;
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (SEQUENCE_BITS + WORKER_BITS + DATACENTER_BITS))
                | (datacenterId << (SEQUENCE_BITS + WORKER_BITS))
                | (workerId << SEQUENCE_BITS)
                | sequence;
    }

    long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
