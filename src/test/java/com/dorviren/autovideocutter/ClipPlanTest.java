/*
 * Checks ClipPlan: count is the part count rounded up, so 10000 ms in 3000 ms parts gives 4, and
 * bounds gives a part's start and end, the last cut at the duration (9000–10000).
 */
package com.dorviren.autovideocutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ClipPlanTest {
    @Test
    public void countRoundsUpWithoutAnEmptyLastPart() {
        assertEquals(4, ClipPlan.count(10000, 3000));
        assertEquals(3, ClipPlan.count(9000, 3000));
        assertEquals(1, ClipPlan.count(2000, 3000));
    }

    @Test
    public void lastPartEndsAtTheDuration() {
        assertArrayEquals(new long[] {6000, 9000}, ClipPlan.bounds(10000, 3000, 2));
        assertArrayEquals(new long[] {9000, 10000}, ClipPlan.bounds(10000, 3000, 3));
        assertArrayEquals(new long[] {0, 2000}, ClipPlan.bounds(2000, 3000, 0));
    }

    @Test
    public void badInputAndPartIndexAreRefused() {
        // Refused: zero or negative duration, zero length, and part indexes outside 0 to count −
        // 1, such as 4 of 4 parts or −1.
        long[][] cases = {{0, 3000, 0}, {10000, 0, 0}, {-1, 3000, 0}, {10000, 3000, 4}, {10000, 3000, -1}};
        for (long[] bad : cases) {
            assertThrows(IllegalArgumentException.class, () -> ClipPlan.bounds(bad[0], bad[1], bad[2]));
        }
    }
}
