/*
 * Scores motion across a time range of a video and picks the busiest windows. Frames are sampled
 * at a fixed step as small thumbnails, and each is compared with the previous decoded frame. The
 * {time, motion} pairs then go to HighlightPlan.choose, which picks up to ten clips.
 */
package com.dorviren.autoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.ArrayList;

public final class HighlightScanner {
    public interface Cancel { boolean requested(); }

    public static ArrayList<long[]> scan(Context context, Uri uri, long start, long end,
            long duration, Cancel cancel) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ArrayList<long[]> scores = new ArrayList<>();
        try {
            retriever.setDataSource(context, uri);
            // The step is at least two seconds, and coarser on long ranges, so about 600 frames at
            // most are read; a 1800000 ms range gives 3000 ms steps.
            long stepMs = Math.max(2_000, (end - start) / 600L);
            int[] previous = null;
            for (long time = start; time < end; time += stepMs) {
                // Cancel is checked before every frame fetch, and the finally block still releases
                // the retriever.
                if (cancel.requested()) throw new InterruptedException("Cancelled");
                // Times are kept in milliseconds, but the retriever takes microseconds.
                Bitmap frame = retriever.getScaledFrameAtTime(time * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 48, 48);
                if (frame == null) continue;
                int[] pixels = new int[frame.getWidth() * frame.getHeight()];
                frame.getPixels(pixels, 0, frame.getWidth(), 0, 0,
                        frame.getWidth(), frame.getHeight());
                frame.recycle();
                // The first frame, or a frame whose size differs from the last one, only becomes
                // the new reference and gives no score.
                if (previous != null && previous.length == pixels.length) {
                    // Sum of per-channel differences between consecutive frames
                    long motion = 0;
                    for (int index = 0; index < pixels.length; index++) {
                        int current = pixels[index], prior = previous[index];
                        motion += Math.abs((current & 0xff) - (prior & 0xff))
                                + Math.abs(((current >> 8) & 0xff) - ((prior >> 8) & 0xff))
                                + Math.abs(((current >> 16) & 0xff) - ((prior >> 16) & 0xff));
                    }
                    scores.add(new long[]{time, motion});
                }
                previous = pixels;
            }
        } finally {
            retriever.release();
        }
        return HighlightPlan.choose(start, end, duration, scores, 10);
    }
}
