/*
 * Splits a duration into numbered parts of equal length by integer arithmetic alone.
 */
package com.dorviren.autovideocutter;

/** Pure segment arithmetic. */
public final class ClipPlan {
    private ClipPlan() { }

    /** Number of output parts, where the final part may be shorter. */
    public static long count(long durationMs, long segmentMs) {
        if (durationMs <= 0 || segmentMs <= 0) {
            throw new IllegalArgumentException("Duration and segment must be positive");
        }
        // Ceiling division: 10000 ms in 3000 ms parts gives 4, while 9000 ms gives exactly 3 and
        // no empty fourth part.
        return ((durationMs - 1) / segmentMs) + 1;
    }

    /** Returns {startMs, endMs}; endMs is exclusive and never exceeds the source duration. */
    public static long[] bounds(long durationMs, long segmentMs, long index) {
        long parts = count(durationMs, segmentMs);
        if (index < 0 || index >= parts) {
            throw new IllegalArgumentException("Invalid part index");
        }
        if (index > Long.MAX_VALUE / segmentMs) {
            throw new IllegalArgumentException("Overflow");
        }
        long start = index * segmentMs;
        // For 10000 and 3000, index 3 starts at 9000, which is past 7000, so it ends at 10000.
        return new long[] { start, start > durationMs - segmentMs ? durationMs : start + segmentMs };
    }
}
