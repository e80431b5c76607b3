/*
 * Turns a list of {time, score} peaks into up to maxClips windows of equal length inside [start,
 * end). Peaks are visited strongest first, each proposes one window, and a window is kept only if
 * it overlaps none already kept; the kept windows are returned in time order.
 */
package com.dorviren.autoeditor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Chooses the strongest non-overlapping source windows without mutating input segments.
 */
public final class HighlightPlan {
    public static ArrayList<long[]> choose(long start, long end, long requestedDuration,
            List<long[]> rankedPeaks, int maxClips) {
        if (start < 0 || end <= start || requestedDuration <= 0 || maxClips < 1) {
            throw new IllegalArgumentException("Invalid range");
        }
        long duration = Math.min(requestedDuration, end - start);
        ArrayList<long[]> sortedPeaks = new ArrayList<>(rankedPeaks);
        ArrayList<long[]> chosen = new ArrayList<>();
        // Sorts a copy by score, descending, so rankedPeaks keeps its order and strong peaks claim
        // space first.
        sortedPeaks.sort((left, right) -> Long.compare(right[1], left[1]));
        for (long[] peak : sortedPeaks) {
            // Places the peak a third of the way into the window, clamped to the range: start 0,
            // end 100000, duration 30000 and peak 50000 give 40000 to 70000.
            long candidateStart = Math.max(start,
                    Math.min(end - duration, peak[0] - duration / 3));
            long candidateEnd = candidateStart + duration;
            boolean overlaps = false;
            for (long[] picked : chosen) {
                if (candidateStart < picked[1] && candidateEnd > picked[0]) {
                    overlaps = true;
                }
            }
            if (!overlaps) {
                chosen.add(new long[]{candidateStart, candidateEnd});
            }
            if (chosen.size() >= maxClips) {
                break;
            }
        }
        // With no usable peak, one window at the range start is still returned.
        if (chosen.isEmpty()) {
            chosen.add(new long[]{start, start + duration});
        }
        chosen.sort(Comparator.comparingLong(segment -> segment[0]));
        return chosen;
    }
}
