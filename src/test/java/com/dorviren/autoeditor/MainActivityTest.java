/*
 * Robolectric tests that launch the app's launcher activity and work it only through what is on
 * screen: views are found by their exact text, picker intents are answered with PickerProvider
 * Uris, and durations and frames are fed to ShadowMediaMetadataRetriever under those same Uris.
 * Background work is waited on by waitFor, which steps the main looper's clock. Results are read
 * back from the EXPORT STATUS text, from dialogs and from the MediaStore rows listed by saved(),
 * whose MP4 bytes are parsed for length, audio track and rotation.
 */
package com.dorviren.autoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorviren.autoeditor.stubs.PickerProvider;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Drives the screen as a user does, one test a job of JOBS.md, through the picker stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Relative path that saved() requires every saved row to start with.
     */
    private static final String ALBUM = "Movies/Brightframe Auto Video Cutter";
    /**
     * The screen every helper searches; tests reassign it after each launch(), so the helpers then
     * work on the new instance.
     */
    private Activity activity;

    /**
     * Runs before every test; registering the provider under its authority lets the app's resolver
     * calls on picker Uris reach it.
     */
    @Before
    public void pickerAndDurations() {
        Robolectric.setupContentProvider(PickerProvider.class, PickerProvider.AUTHORITY);
        // The device's part: the duration that its retriever reads from the file.
        duration("clip12.mp4", 12000);
    }

    @Test
    public void startShowsCutCardAndMergeTabSwitchesCards() throws Exception {
        activity = launch();
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals("com.dorviren.autoeditor", activity.getPackageName());
        assertEquals(R.style.Theme_DorviRen, info.getThemeResource());
        assertEquals(R.mipmap.ic_launcher, info.applicationInfo.icon);
        assertNull(activity.getActionBar());
        // shown() needs isShown(), so the hidden card's header exists in the tree yet counts as
        // not shown.
        assertTrue(shown("01  /  AUTO VIDEO SPLITTER"));
        assertFalse(shown("02  /  VIDEO MERGER"));
        click("▣  MERGE VIDEO");
        assertTrue(shown("02  /  VIDEO MERGER"));
        assertFalse(shown("01  /  AUTO VIDEO SPLITTER"));
    }

    @Test
    public void choosingVideoShowsNameDurationAndParts() throws Exception {
        activity = launch();
        // pick() returns the intent the button sent, so the picker's action and MIME filter can be
        // checked.
        Intent picker = pick("+  Choose a video", "clip12.mp4");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // The 12000 ms set in pickerAndDurations formats as 00:00:12.
        waitFor(() -> shown("clip12.mp4\nDuration: 00:00:12\nPreview shows original video; effects apply on export."));
        assertTrue(shown("00:00:12  →  1 video parts"));
        // No duration is registered for clip4.mp4 in this test, so the retriever gives none and
        // the screen reports it.
        pick("+  Choose a video", "clip4.mp4");
        waitFor(() -> shown("Unable to read duration. Choose a supported video."));
    }

    @Test
    public void partLengthPresetsShortsAndBadEntriesUpdateTheParts() throws Exception {
        activity = launch();
        choose("clip12.mp4");
        EditText minutes = after("Clip length in source minutes (before speed)", EditText.class);
        // 0.05 min is 3 s, and 12 s / 3 s gives 4 parts.
        minutes.setText("0.05");
        assertTrue(shown("00:00:12  →  4 video parts"));
        // The 1m preset makes each part 60 s, longer than the 12 s video, so there is one part.
        click("1m");
        assertEquals("1", minutes.getText().toString());
        assertTrue(shown("00:00:12  →  1 video parts"));
        // Both a non-number and zero fall outside the accepted range and show the same message.
        for (String bad : new String[] {"abc", "0"}) {
            minutes.setText(bad);
            assertTrue(shown("Enter a valid number of minutes (0.05–10080)."));
        }
        Spinner mode = after("Editing mode", Spinner.class);
        // Leaves Auto split first, so the check below shows that the Shorts preset resets the
        // mode.
        mode.setSelection(1);
        click("15s Shorts");
        // The 15s preset is 0.25 min; it also sets mode, frame and output, and a 15 s part over 12
        // s still gives one part.
        assertEquals("0.25", minutes.getText().toString());
        assertEquals("Auto split", mode.getSelectedItem());
        assertEquals("Portrait 9:16", after("Frame", Spinner.class).getSelectedItem());
        assertEquals("720p", after("Output", Spinner.class).getSelectedItem());
        assertTrue(shown("00:00:12  →  1 video parts"));
    }

    @Test
    public void autoSplitExportsThePartsOfTheTrimmedWindowIntoMovies() throws Exception {
        activity = launch();
        choose("clip12.mp4");
        after("Clip length in source minutes (before speed)", EditText.class).setText("0.05");
        after("End time in seconds (blank = end)", EditText.class).setText("9");
        // 3 s parts over the 0–9 s window give 9 / 3 = 3 parts.
        assertEquals("Export 3 video(s)?", export());
        Map<String, Uri> saved = saved();
        assertEquals(1, saved.size());
        String name = saved.keySet().iterator().next();
        // Only part 1 is saved; its name is the source name, a run of digits and a three-digit
        // part number.
        assertTrue(name, name.matches("clip12_\\d+_Part_001\\.mp4"));
        // seconds() reads the length from the saved file's movie header.
        assertEquals(3.0, seconds(bytes(saved.get(name))), 0.1);
        // Part 2 starts at 3 s, which must be decoded; this host has no codecs.
        assertTrue(message(), message().startsWith("Export error"));
    }

    @Test
    public void trimExportsOneRangeAndRefusesAnEndOutsideIt() throws Exception {
        activity = launch();
        choose("clip12.mp4");
        // Trimming from 0 to 3 s gives one range, hence one video.
        trim("0", "3");
        assertEquals("Export 1 video(s)?", export());
        assertEquals("Video part saved successfully!", message());
        assertEquals(3.0, seconds(bytes(saved().values().iterator().next())), 0.1);
        // An end of 0 is not after the start and 13 s passes the 12 s duration; each is refused by
        // a dialog before any job starts, as the absent CANCEL EXPORT button shows.
        for (String end : new String[] {"0", "13"}) {
            trim("0", end);
            click("EDIT & EXPORT  →");
            assertEquals("Trim range must be within video duration, with end after start.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(shown("CANCEL EXPORT"));
        }
        assertEquals(1, saved().size());
    }

    @Test
    public void smartHighlightsExportWindowsAroundTheStrongestChanges() throws Exception {
        // Black, three white frames, then black: the changes at 2 s and 8 s are the strongest.
        int[] colours = {Color.BLACK, Color.WHITE, Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK};
        // Frame i sits at i × 2 s, so six frames cover 0–10 s; they are keyed by the same data
        // source the picked Uri resolves to.
        for (int i = 0; i < colours.length; i++) {
            Bitmap frame = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colours[i]);
            ShadowMediaMetadataRetriever.addScaledFrame(source("clip12.mp4"), i * 2_000_000L, 48, 48, frame);
        }
        activity = launch();
        choose("clip12.mp4");
        // 0.1 min makes 6 s windows; each starts a third of its length before its peak, so peaks
        // at 2 s and 8 s give 0–6 s and 6–12 s.
        after("Clip length in source minutes (before speed)", EditText.class).setText("0.1");
        // Index 2 is the mode that, as the checks below show, asks no confirmation and starts by
        // analysing frames.
        after("Editing mode", Spinner.class).setSelection(2);
        click("EDIT & EXPORT  →");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Analyzing visual changes… (offline)", message());
        waitFor(() -> !shown("CANCEL EXPORT"));
        // Windows 0-6 s and 6-12 s: the first is copied and saved, the second must be decoded; one
        // window alone would have ended the job with its save.
        Map<String, Uri> saved = saved();
        assertEquals(1, saved.size());
        // The saved window is the 6 s one.
        assertEquals(6.0, seconds(bytes(saved.values().iterator().next())), 0.1);
        assertTrue(message(), message().startsWith("Export error"));
    }

    /** Holds the highlight scanner at its first frame until the test lets it go on. */
    @Implements(MediaMetadataRetriever.class)
    public static class HeldRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Starts with no permits, so every frame request blocks until the test releases some.
         */
        static final Semaphore FRAMES = new Semaphore(0);

        @Implementation
        @Override
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
            // Uninterruptible, so interrupting the scanning thread does not free it; only a
            // release does.
            FRAMES.acquireUninterruptibly();
            return super.getScaledFrameAtTime(timeUs, option, width, height);
        }
    }

    @Test
    @Config(shadows = HeldRetriever.class)
    public void cancelDuringAnalysisEndsTheJob() throws Exception {
        activity = launch();
        choose("clip12.mp4");
        after("Editing mode", Spinner.class).setSelection(2);
        click("EDIT & EXPORT  →");
        click("CANCEL EXPORT");
        // Answers yes to the cancel dialog while the scanner is still blocked on its first frame.
        assertEquals("Cancel export?", confirm());
        // Permits come only after the cancel is confirmed, so the scanner resumes with the job
        // already cancelled; 1000 of them keep later frame requests from blocking.
        HeldRetriever.FRAMES.release(1000);
        waitFor(() -> !shown("CANCEL EXPORT"));
        assertEquals("Analysis cancelled.", message());
    }

    @Test
    public void mergeListsReordersRemovesAndExportsOneVideo() throws Exception {
        // 4 s for clip4.mp4 plus the 12 s clip makes the 00:00:16 total.
        duration("clip4.mp4", 4000);
        activity = launch();
        click("▣  MERGE VIDEO");
        Intent picker = pick("+  Add multiple videos", "clip12.mp4", "clip4.mp4");
        // The merge picker allows several files, which pick() returns as ClipData.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        waitFor(() -> shown("2 videos • total 00:00:16"));
        assertTrue(shown("1. clip12.mp4\n00:00:12"));
        // ↓ on row 1 swaps the two rows; ↑ on the second row then swaps them back.
        views("↓").get(0).performClick();
        assertTrue(shown("1. clip4.mp4\n00:00:04"));
        assertTrue(shown("2. clip12.mp4\n00:00:12"));
        views("↑").get(1).performClick();
        assertTrue(shown("1. clip12.mp4\n00:00:12"));
        // × on row 1 removes clip12.mp4 and the total drops to 4 s.
        views("×").get(0).performClick();
        assertTrue(shown("1. clip4.mp4\n00:00:04"));
        assertTrue(shown("1 videos • total 00:00:04"));
        click("MERGE & EXPORT  →");
        // With one video left, merging is refused with a dialog and no job starts.
        assertEquals("အနည်းဆုံး Video ၂ ခု ရွေးပေးပါ။",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Adding clip12.mp4 again restores two videos and the 16 s total.
        pick("+  Add multiple videos", "clip12.mp4");
        waitFor(() -> shown("2 videos • total 00:00:16"));
        click("MERGE & EXPORT  →");
        // No confirmation here: right after the tap the status names the output, Merged_ followed
        // by 8 and 6 digits.
        assertTrue(message(), message().matches("Processing 1 / 1  •  Merged_\\d{8}_\\d{6}\\.mp4"));
        waitFor(() -> !shown("CANCEL EXPORT"));
        // Joining the two needs their audio decoded, which this host can't.
        assertTrue(message(), message().startsWith("Export error"));
        // After the failed job the merge button is enabled again.
        assertTrue(view("MERGE & EXPORT  →").isEnabled());
    }

    @Test
    public void exportSettingsApplyToTheExport() throws Exception {
        activity = launch();
        choose("clip12.mp4");
        trim("0", "3");
        click("Mute original audio");
        after("Rotate", Spinner.class).setSelection(1);
        export();
        byte[] video = bytes(saved().values().iterator().next());
        // ISO-8859-1 maps each byte to one char, so the regex scans raw bytes; no handler box of
        // type soun means no audio track.
        assertFalse(new String(video, StandardCharsets.ISO_8859_1).matches("(?s).*hdlr.{8}soun.*"));
        // The first entry of the track header's matrix is 0 at 90° and 270°, 1.0 unrotated.
        int header = new String(video, StandardCharsets.ISO_8859_1).indexOf("tkhd") + 4;
        // header is the offset of the version byte after tkhd; the matrix starts 40 bytes later in
        // version 0 and 52 in version 1, whose times and duration are 64-bit.
        assertEquals(0, ByteBuffer.wrap(video).getInt(header + (video[header] == 1 ? 52 : 40)));
        // A square frame must be re-encoded, which this host can't.
        after("Frame", Spinner.class).setSelection(2);
        export();
        assertTrue(message(), message().startsWith("Export error"));
        // The failed square export adds no second video.
        assertEquals(1, saved().size());
    }

    @Test
    public void progressFollowsTheExportAndCancelKeepsSavedVideos() throws Exception {
        activity = launch();
        choose("clip12.mp4");
        trim("0", "3");
        click("EDIT & EXPORT  →");
        confirm();
        // Fetched while its text is still 0%, since view() finds views by their text.
        TextView percent = (TextView) view("0%");
        // Each waitFor step moves the clock 500 ms, which lets the progress poll update the text.
        waitFor(() -> !percent.getText().toString().equals("0%"));
        // The percent has changed while the saved count is still 0.
        assertTrue("moved by the poll, before the save", shown("SAVED VIDEOS  •  0"));
        waitFor(() -> !shown("CANCEL EXPORT"));
        // A second run on a fresh activity; the first run's video stays in MediaStore.
        activity = launch();
        choose("clip12.mp4");
        trim("0", "3");
        click("EDIT & EXPORT  →");
        confirm();
        // Back during an export asks to cancel instead of leaving.
        activity.onBackPressed();
        assertEquals("Cancel export?", confirm());
        waitFor(() -> !shown("CANCEL EXPORT"));
        // Stopped while exporting, or while saving if the export ended first: either way the
        // video saved by the earlier run stays, and the count says what this job kept.
        int kept = saved().size();
        assertTrue(kept >= 1);
        // kept counts the first run's video too, so this job kept kept − 1.
        assertEquals("Export cancelled. " + (kept - 1) + " video(s) saved.", message());
        assertTrue(shown("SAVED VIDEOS  •  " + kept));
        // The app's own Movies folder is left empty after the cancel.
        assertEquals(0, activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).list().length);
        assertTrue(view("EDIT & EXPORT  →").isEnabled());
    }

    @Test
    public void savedVideosOpenShareAndComeBackOnTheNextStart() throws Exception {
        activity = launch();
        choose("clip12.mp4");
        trim("0", "3");
        export();
        Uri uri = saved().values().iterator().next();
        assertTrue(shown("SAVED VIDEOS  •  1"));
        click("▶  Open saved video 1");
        // Tapping Open starts a view intent for the saved Uri with read permission granted.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
        assertEquals("video/mp4", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        click("Share video 1");
        // The share goes through a chooser, whose EXTRA_INTENT holds the send intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The Uri is also set as ClipData on the send intent.
        assertEquals(uri, share.getClipData().getItemAt(0).getUri());
        // A new launch lists the saved video again from MediaStore.
        activity = launch();
        assertTrue(shown("▶  Open saved video 1"));
        // Once the row is deleted through the resolver, the next start lists none.
        activity.getContentResolver().delete(uri, null, null);
        activity = launch();
        assertTrue(shown("SAVED VIDEOS  •  0"));
    }

    /** Opens the manifest's launcher activity as the launcher does: created, started, resumed, visible. */
    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dorviren.autoeditor");
        // The class comes from the launch intent's component, so the test follows whichever
        // activity the manifest marks as launcher.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static DataSource source(String fileName) {
        // Built from the same Uri a picker result carries, so shadow metadata and frames match
        // what the app opens.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), PickerProvider.uri(fileName));
    }

    private static void duration(String fileName, long ms) {
        // The retriever returns durations as strings of milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(source(fileName), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
    }

    /** Taps the button, then answers the picker intent that it sent with the named files. */
    private Intent pick(String button, String... fileNames) {
        click(button);
        // The picker is the last activity started for a result after the tap.
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        // One file comes back as the data Uri; several come as ClipData, the first as the raw Uri
        // item.
        if (fileNames.length == 1) result.setData(PickerProvider.uri(fileNames[0]));
        else {
            ClipData clip = ClipData.newRawUri("videos", PickerProvider.uri(fileNames[0]));
            for (int i = 1; i < fileNames.length; i++) clip.addItem(new ClipData.Item(PickerProvider.uri(fileNames[i])));
            result.setClipData(clip);
        }
        // Delivers RESULT_OK with the chosen Uris to the activity's result handling.
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, result);
        return sent;
    }

    private void choose(String fileName) throws Exception {
        pick("+  Choose a video", fileName);
        // The awaited text fits only a 12 s video, so this helper suits clip12.mp4.
        waitFor(() -> shown("00:00:12  →  1 video parts"));
    }

    private void trim(String start, String end) {
        after("Editing mode", Spinner.class).setSelection(1);
        after("Start time in seconds", EditText.class).setText(start);
        after("End time in seconds (blank = end)", EditText.class).setText(end);
    }

    /** Starts the split, confirms it and waits for the job's end; returns the dialog's title. */
    private String export() throws Exception {
        click("EDIT & EXPORT  →");
        // confirm() presses the dialog's positive button and idles the looper before the wait
        // starts.
        String title = confirm();
        waitFor(() -> !shown("CANCEL EXPORT"));
        return title;
    }

    private static String confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getTitle().toString();
    }

    /** Runs the main looper in 500 ms steps, as the progress poll does, while the io thread and Media3 work. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 60 s, so a job that never ends fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // idleFor advances the looper's clock 500 ms and runs what falls due, such as the
            // progress poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The short real sleep gives the other threads real time between steps.
            Thread.sleep(1);
        }
    }

    private String message() {
        // The status is the first TextView after the EXPORT STATUS label.
        return after("EXPORT STATUS", TextView.class).getText().toString();
    }

    private List<View> views(String text) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        return found;
    }

    private static void collect(View view, String text, List<View> found) {
        // Matches the whole text exactly, hidden views included; callers that need visibility use
        // shown().
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) found.add(view);
        if (view instanceof ViewGroup) {
            // Depth first, so matches come in tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    private View view(String text) {
        // The first match in tree order; with none, get(0) throws.
        return views(text).get(0);
    }

    private boolean shown(String text) {
        return views(text).stream().anyMatch(View::isShown);
    }

    private void click(String text) {
        view(text).performClick();
    }

    /** The first view of the type that follows the label in the label's parent. */
    private <T extends View> T after(String label, Class<T> type) {
        View anchor = view(label);
        ViewGroup parent = (ViewGroup) anchor.getParent();
        // Looks only at later siblings under the same parent, not inside them.
        for (int i = parent.indexOfChild(anchor) + 1; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
        }
        throw new AssertionError("nothing after " + label);
    }

    /** The videos saved into MediaStore by display name, each checked to lie in the app's Movies folder. */
    private Map<String, Uri> saved() {
        Map<String, Uri> saved = new LinkedHashMap<>();
        Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH};
        // Every row of the external video table, with no filter.
        try (Cursor cursor = activity.getContentResolver().query(table, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                // Fails the test if any row lies outside ALBUM.
                assertTrue(cursor.getString(2).startsWith(ALBUM));
                // Keyed by display name, so rows with the same name keep only the last Uri.
                saved.put(cursor.getString(1), ContentUris.withAppendedId(table, cursor.getLong(0)));
            }
        }
        return saved;
    }

    private byte[] bytes(Uri uri) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    /** Length in seconds from the MP4's movie header. */
    private static double seconds(byte[] mp4) {
        // at is the offset of the version byte after mvhd; ISO-8859-1 keeps char and byte offsets
        // equal.
        int at = new String(mp4, StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
        ByteBuffer box = ByteBuffer.wrap(mp4);
        boolean wide = mp4[at] == 1;
        // Version 1 has 64-bit creation and change times, moving timescale from 12 to 20 and
        // duration from 16 to 24; for example, timescale 1000 and duration 3000 give 3.0 s.
        long timescale = box.getInt(at + (wide ? 20 : 12));
        // A version 0 duration is unsigned 32-bit, hence the mask.
        long duration = wide ? box.getLong(at + 24) : box.getInt(at + 16) & 0xffffffffL;
        return duration / (double) timescale;
    }
}
