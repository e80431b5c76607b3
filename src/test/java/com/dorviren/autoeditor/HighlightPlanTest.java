/*
 * Checks HighlightPlan.choose, which turns a time range, a window length, [time, score] peaks and
 * a window cap into non-overlapping windows sorted by start, covering placement, overlap, the cap,
 * the no-peak case and refused input.
 */
package com.dorviren.autoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HighlightPlanTest {
    /**
     * Pairs alternating time and score values, so it expects an even count of arguments.
     */
    private static List<long[]> peaks(long... timeAndScore) {
        List<long[]> peaks = new ArrayList<>();
        for (int i = 0; i < timeAndScore.length; i += 2) peaks.add(new long[] {timeAndScore[i], timeAndScore[i + 1]});
        return peaks;
    }

    private static void assertWindows(List<long[]> chosen, long[]... expected) {
        assertEquals(expected.length, chosen.size());
        for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], chosen.get(i));
    }

    @Test
    public void windowsPutThePeakAThirdInAndStayInTheRange() {
        // A window starts a third of its length before its peak (50000 gives 40000–70000) and
        // shifts to stay in the range, as 95000 and 21000 show.
        assertWindows(HighlightPlan.choose(0, 100000, 30000, peaks(50000, 1), 10), new long[] {40000, 70000});
        assertWindows(HighlightPlan.choose(0, 100000, 30000, peaks(95000, 1), 10), new long[] {70000, 100000});
        assertWindows(HighlightPlan.choose(20000, 100000, 30000, peaks(21000, 1), 10), new long[] {20000, 50000});
        assertWindows(HighlightPlan.choose(1000, 5000, 30000, peaks(2000, 1), 10), new long[] {1000, 5000});
    }

    @Test
    public void strongerPeaksClaimTimeFirstAndWindowsNeverOverlap() {
        // Score 9 at 50000 takes 40000–70000, score 5 at 55000 would overlap it and is dropped,
        // and score 2 at 10000 takes 0–30000; the input list keeps its order.
        List<long[]> peaks = peaks(55000, 5, 10000, 2, 50000, 9);
        assertWindows(HighlightPlan.choose(0, 100000, 30000, peaks, 10),
                new long[] {0, 30000}, new long[] {40000, 70000});
        assertEquals(55000, peaks.get(0)[0]);
    }

    @Test
    public void theClipCountIsCapped() {
        List<long[]> peaks = peaks(10000, 1, 30000, 5, 50000, 3, 70000, 4);
        // A third of 10000 ms before 30000 and 70000, the two strongest peaks, gives starts 26667
        // and 66667.
        assertWindows(HighlightPlan.choose(0, 100000, 10000, peaks, 2),
                new long[] {26667, 36667}, new long[] {66667, 76667});
    }

    @Test
    public void withoutPeaksOneWindowStartsTheRange() {
        assertWindows(HighlightPlan.choose(3000, 100000, 30000, peaks(), 10), new long[] {3000, 33000});
    }

    @Test
    public void badInputIsRefused() {
        for (long[] bad : Arrays.asList(new long[] {-1, 100, 10, 1}, new long[] {100, 100, 10, 1},
                new long[] {0, 100, 0, 1}, new long[] {0, 100, 10, 0})) {
            assertThrows(IllegalArgumentException.class,
                    () -> HighlightPlan.choose(bad[0], bad[1], bad[2], peaks(50, 1), (int) bad[3]));
        }
    }
}
