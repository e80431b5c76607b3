/*
 * Builds an offline video editor screen in code and drives Media3 Transformer exports from it. One
 * picked video is split into fixed-length parts, trimmed to a single range, or cut at visual
 * highlights, while several picked videos are joined in list order; every job uses the same
 * rotation, frame, size, speed and mute settings. Control runs from the start buttons through
 * prepareJob, startPart or startMerge, beginTransform and the export listener to saveResultAsync,
 * which copies each temporary MP4 into shared Movies storage, then starts the next part or calls
 * finishJob. The busy, cancelRequested, copying, jobIndex and jobCount fields link these steps.
 */
package com.dorviren.autoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.audio.SpeedProvider;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.dorviren.autovideocutter.ClipPlan;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public final class MainActivity extends Activity {
    /**
     * Sub-folder under the shared Movies directory that every saved export goes into, used as part
     * of MediaStore RELATIVE_PATH.
     */
    private static final String ALBUM = "Brightframe Auto Video Cutter";
    /**
     * Request codes for startActivityForResult, so onActivityResult can tell a single split pick
     * from a multi-select merge pick.
     */
    private static final int PICK_SPLIT = 40;
    private static final int PICK_MERGE = 41;

    private static final int BG = Color.rgb(8, 28, 41);
    private static final int CARD = Color.rgb(18, 46, 61);
    private static final int TEXT = Color.WHITE;
    private static final int PALE = Color.rgb(196, 211, 220);
    private static final int ACCENT = Color.rgb(252, 153, 69);
    private static final int DARK_BUTTON = Color.rgb(32, 66, 83);

    /**
     * Runs every background step one at a time: duration reads, highlight analysis and copying
     * results to storage. A duration read queued behind a long copy therefore waits until the copy
     * ends.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used to post analysis results back and to schedule the 500 ms progress
     * polls; onDestroy clears all of its pending callbacks.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ArrayList<VideoEntry> mergeVideos = new ArrayList<>();
    /**
     * Content URIs of saved outputs, shown in the saved list and written to preferences by
     * persistHistory after each save.
     */
    private final ArrayList<Uri> exported = new ArrayList<>();

    private VideoEntry splitVideo;
    private boolean splitTab = true;
    /**
     * True from prepareJob until finishJob; while set, tab switches, pickers, start buttons and
     * picker results are ignored.
     */
    private boolean busy = false;
    /**
     * Volatile because the io thread reads it inside the copy loop and in the highlight scan's
     * cancel check, while only the UI thread sets it.
     */
    private volatile boolean cancelRequested = false;
    /**
     * True while a background step (highlight analysis or copying a result) owns finishing the
     * job; cancelExport then only raises cancelRequested and lets that step's UI callback call
     * finishJob.
     */
    private boolean copying = false;
    /**
     * jobIndex counts parts already saved and doubles as the index into editRanges for the part
     * being exported; jobCount is the total parts in the job, 1 for a merge.
     */
    private int jobIndex = 0;
    private int jobCount = 0;
    private boolean splittingJob = false;
    private long segmentLengthMs = 0L;
    private long windowDurationMs = 0L;
    private long trimOffset = 0L;
    private String namePrefix;
    /**
     * Each entry is a {startMs, endMs} pair in absolute source time, with the trim start already
     * added, ready for a ClippingConfiguration.
     */
    private ArrayList<long[]> editRanges = new ArrayList<>();
    /**
     * Speed factor captured once in prepareJob, so changing the spinner mid-job cannot give later
     * parts a different speed.
     */
    private float jobSpeed = 1f;
    /**
     * Temporary export target for the current part; deleteTemp removes it and sets the field to
     * null, and saveResultAsync keeps its own reference for the copy.
     */
    private File workingFile;
    /**
     * Non-null only while an export is running; pollProgress and cancelExport use it to see
     * whether a Transformer is active.
     */
    private Transformer transformer;
    /**
     * Set in onDestroy so that background callbacks arriving afterwards return without touching
     * views.
     */
    private boolean destroyed;

    private LinearLayout splitPanel;
    private LinearLayout mergePanel;
    private Button splitTabButton;
    private Button mergeTabButton;
    private Button splitPicker;
    private Button mergePicker;
    private Button splitStart;
    private Button mergeStart;
    private Button cancelButton;
    private TextView selectedLabel;
    private TextView partsLabel;
    private TextView mergeSummary;
    private LinearLayout mergeList;
    private TextView messageLabel;
    private TextView progressLabel;
    private ProgressBar bar;
    private TextView outputTitle;
    private LinearLayout exportedList;
    private Spinner aspect;
    private Spinner resolution;
    private Spinner rotation;
    private Spinner speed;
    private Spinner editMode;
    private CheckBox mute;
    private CheckBox crop;
    private EditText minutesEdit;
    private EditText trimStart;
    private EditText trimEnd;
    private VideoView preview;
    private final ArrayList<View> editControls = new ArrayList<>();

    /**
     * Reused on every poll; Transformer.getProgress fills its progress field with a percentage
     * from 0 to 100.
     */
    private final ProgressHolder progressHolder = new ProgressHolder();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Colours the system bars with the page background; the insets listener at the end of
        // createUi pads the content to clear them.
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        createUi();
    }

    private void createUi() {
        // The whole page is one scrolling vertical column of cards; fillViewport makes it stretch
        // to at least the screen height when the content is short.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        LinearLayout root = vertical(); root.setPadding(dp(18), dp(25), dp(18), dp(35)); scroll.addView(root); setContentView(scroll);

        root.addView(text("BRIGHTFRAME AI STUDIO", 12, ACCENT, true)); addSpace(root, 6);
        root.addView(text("AUTO VIDEO EDITOR", 27, TEXT, true)); addSpace(root, 5);
        root.addView(text("Offline • Smart Highlights • Shorts • Trim • Merge", 13, PALE, false)); addSpace(root, 23);

        LinearLayout tabs = horizontal();
        splitTabButton = button("✂  CUT VIDEO", true); mergeTabButton = button("▣  MERGE VIDEO", false);
        tabs.addView(splitTabButton, weight()); addGap(tabs, 8); tabs.addView(mergeTabButton, weight()); root.addView(tabs);
        addSpace(root, 17);

        splitPanel = card(); root.addView(splitPanel);
        splitPanel.addView(text("01  /  AUTO VIDEO SPLITTER", 17, TEXT, true)); addSpace(splitPanel, 7);
        splitPanel.addView(text("Video တစ်ခုကို မိနစ်သတ်မှတ်ပြီး အပိုင်းများ အလိုအလျောက်ဖြတ်ပါ။", 13, PALE, false));
        addSpace(splitPanel, 18);
        splitPicker = button("+  Choose a video", false); splitPanel.addView(splitPicker, full());
        addSpace(splitPanel, 11);
        selectedLabel = text("ဗီဒီယို မရွေးရသေးပါ", 14, PALE, false); splitPanel.addView(selectedLabel);
        preview = new VideoView(this); MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(preview); preview.setMediaController(mediaController);
        splitPanel.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190))); preview.setVisibility(View.GONE);
        // Returning true marks the error as handled, so only this dialog is shown, and the file
        // can still be exported.
        preview.setOnErrorListener((player, what, extra) -> {
            showMessage("Preview unavailable. Export may still support this video."); return true;
        });
        // The spinner position chooses the split behaviour in startSplit: 0 splits by part length,
        // 1 exports one trimmed range, 2 runs highlight analysis.
        editMode = choice(splitPanel, "Editing mode", new String[] {
                "Auto split", "Trim / export single video", "Smart highlights (visual changes)"
        });
        trimStart = number(splitPanel, "Start time in seconds", "0");
        trimEnd = number(splitPanel, "End time in seconds (blank = end)", "");
        LinearLayout shortsRow = horizontal();
        // Each Shorts button sets automatic split mode, a part length in minutes, Portrait 9:16
        // and 720p. For 15 s the minutes field becomes "0.25", which inputSegmentMs turns into
        // 15000 ms.
        for (int shortsDuration : new int[] {15, 30, 60}) {
            Button shortsButton = button(shortsDuration + "s Shorts", false);
            shortsRow.addView(shortsButton, weight());
            shortsButton.setOnClickListener(view -> {
                // minutesEdit, aspect and resolution are assigned later in createUi; the lambda
                // reads them only when clicked, by which time they exist. Setting the text also
                // fires the TextWatcher, which refreshes the parts label.
                if (busy) return; editMode.setSelection(0); minutesEdit.setText(String.valueOf(shortsDuration / 60.0));
                aspect.setSelection(1); resolution.setSelection(1);
            });
            // Listing a control in editControls lets setBusyControls disable it during an export.
            editControls.add(shortsButton);
        }
        splitPanel.addView(shortsRow);
        addSpace(splitPanel, 18); splitPanel.addView(text("Clip length in source minutes (before speed)", 14, TEXT, true)); addSpace(splitPanel, 8);
        minutesEdit = new EditText(this); minutesEdit.setText("5"); minutesEdit.setSingleLine(true);
        minutesEdit.setTextColor(TEXT); minutesEdit.setHintTextColor(PALE); minutesEdit.setTextSize(19);
        // The decimal flag allows fractional minutes such as 0.5; the value is still checked in
        // inputSegmentMs.
        minutesEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        minutesEdit.setPadding(dp(13), 0, dp(13), 0); minutesEdit.setBackground(round(DARK_BUTTON, 12));
        splitPanel.addView(minutesEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))); addSpace(splitPanel, 11);
        LinearLayout presets = horizontal();
        // Preset buttons fill in whole minutes; each click refreshes the parts label as well.
        for (int presetValue : new int[] {1, 3, 5, 10, 15}) {
            Button preset = button(presetValue + "m", false); preset.setTextSize(12); preset.setPadding(0, 0, 0, 0);
            presets.addView(preset, weight()); addGap(presets, 5);
            preset.setOnClickListener(view -> { minutesEdit.setText(String.valueOf(presetValue)); updateParts(); });
        }
        splitPanel.addView(presets); addSpace(splitPanel, 15);
        partsLabel = text("ဥပမာ 2 hours ÷ 5 minutes = 24 parts", 13, ACCENT, true); splitPanel.addView(partsLabel);
        addSpace(splitPanel, 16); splitStart = button("EDIT & EXPORT  →", true); splitPanel.addView(splitStart, full());

        mergePanel = card(); root.addView(mergePanel);
        mergePanel.addView(text("02  /  VIDEO MERGER", 17, TEXT, true)); addSpace(mergePanel, 7);
        mergePanel.addView(text("Video 1 + Video 2 + Video 3 → Video တစ်ခုတည်းအဖြစ် ပေါင်းဆက်ပါ။", 13, PALE, false));
        addSpace(mergePanel, 17);
        mergePicker = button("+  Add multiple videos", false); mergePanel.addView(mergePicker, full());
        addSpace(mergePanel, 12); mergeSummary = text("Video အနည်းဆုံး ၂ ခု ရွေးပါ", 13, PALE, false);
        mergePanel.addView(mergeSummary); addSpace(mergePanel, 12);
        mergeList = vertical(); mergePanel.addView(mergeList); addSpace(mergePanel, 12);
        // The merge card starts hidden because the split tab is shown first; showTab switches
        // which card is visible.
        mergeStart = button("MERGE & EXPORT  →", true); mergePanel.addView(mergeStart, full()); mergePanel.setVisibility(View.GONE);

        addSpace(root, 17);
        settingsPanel = card(); root.addView(settingsPanel);
        settingsPanel.addView(text("EXPORT SETTINGS • applies to split and merge", 14, TEXT, true));
        aspect = choice(settingsPanel, "Frame", new String[] {
                "Original", "Portrait 9:16", "Square 1:1", "Landscape 16:9"
        });
        resolution = choice(settingsPanel, "Output", new String[] {
                "Original size", "720p", "1080p", "480p"
        });
        speed = choice(settingsPanel, "Speed (audio stays in sync)", new String[] {
                "1x", "0.5x", "1.5x", "2x"
        });
        rotation = choice(settingsPanel, "Rotate", new String[] {"0°", "90°", "180°", "270°"});
        mute = new CheckBox(this); mute.setText("Mute original audio"); mute.setTextColor(TEXT);
        settingsPanel.addView(mute); editControls.add(mute);
        crop = new CheckBox(this); crop.setText("Fill frame (center crop). Off = fit with black bars"); crop.setTextColor(TEXT);
        settingsPanel.addView(crop); editControls.add(crop);
        // The highlight note is static text; the clip limit it mentions is not enforced in this
        // class.
        settingsPanel.addView(text("Smart highlights picks strong visual changes locally. It does not understand speech or select story highlights. Each highlight uses the part length; up to 10 clips.", 12, PALE, false));

        addSpace(root, 17);
        LinearLayout status = card(); root.addView(status);
        status.addView(text("EXPORT STATUS", 14, TEXT, true)); addSpace(status, 9);
        messageLabel = text("Ready to edit. No internet needed.", 13, PALE, false); status.addView(messageLabel); addSpace(status, 11);
        // The bar works in thousandths (max 1000) so setExportProgress can show one decimal place
        // of percent.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setIndeterminate(false);
        bar.setMax(1000); bar.setProgress(0); bar.setProgressTintList(ColorStateList.valueOf(ACCENT));
        status.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(11))); addSpace(status, 6);
        progressLabel = text("0%", 12, PALE, false); status.addView(progressLabel); addSpace(status, 10);
        // Hidden until a job starts; setBusyControls shows it only while busy.
        cancelButton = button("CANCEL EXPORT", false); cancelButton.setVisibility(View.GONE); status.addView(cancelButton, full());

        addSpace(root, 17);
        LinearLayout saved = card(); root.addView(saved);
        outputTitle = text("SAVED VIDEOS", 14, TEXT, true); saved.addView(outputTitle); addSpace(saved, 8);
        saved.addView(text("Movies / Brightframe Auto Video Cutter", 12, PALE, false)); addSpace(saved, 10);
        exportedList = vertical(); saved.addView(exportedList);
        addSpace(root, 15);
        root.addView(text("✓ Fully offline   ✓ No subscription   ✓ No upload", 12, PALE, false)); addSpace(root, 8);
        root.addView(text("Android 10+ • MP4 output • Keep app open during export", 11, PALE, false));

        splitTabButton.setOnClickListener(view -> showTab(true));
        mergeTabButton.setOnClickListener(view -> showTab(false));
        splitPicker.setOnClickListener(view -> pick(PICK_SPLIT));
        mergePicker.setOnClickListener(view -> pick(PICK_MERGE));
        splitStart.setOnClickListener(view -> startSplit());
        mergeStart.setOnClickListener(view -> startMerge());
        cancelButton.setOnClickListener(view -> confirmCancel());
        minutesEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { updateParts(); }
            public void afterTextChanged(Editable s) {}
        });
        // renderMergeList needs mergeSummary, built above. History is restored before renderSaved
        // so saved outputs from earlier sessions show up at once.
        renderMergeList(); restoreHistory(); renderSaved();
        // Padding is rebuilt from the fixed dp base plus the current insets on each call, so
        // repeated inset updates do not add up.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(dp(18), dp(25) + insets.getSystemWindowInsetTop(), dp(18),
                    dp(35) + insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    private LinearLayout settingsPanel;

    /**
     * Ignored while busy, so the visible panel cannot change under a running export.
     */
    private void showTab(boolean split) {
        if (busy) return;
        splitTab = split;
        splitPanel.setVisibility(split ? View.VISIBLE : View.GONE);
        mergePanel.setVisibility(split ? View.GONE : View.VISIBLE);
        splitTabButton.setBackground(round(split ? ACCENT : DARK_BUTTON, 12));
        mergeTabButton.setBackground(round(split ? DARK_BUTTON : ACCENT, 12));
        splitTabButton.setTextColor(split ? BG : TEXT); mergeTabButton.setTextColor(split ? TEXT : BG);
    }

    private void pick(int request) {
        if (busy) return;
        // ACTION_OPEN_DOCUMENT returns document URIs; the persistable-permission flag lets
        // retainPermission keep read access after the picker closes.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("video/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (request == PICK_MERGE) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(intent, request); }
        catch (Exception e) { showMessage("File picker ဖွင့်မရပါ။ " + e.getMessage()); }
    }

    /**
     * Results are dropped while busy, so a picker left open during an export cannot replace the
     * source video being read.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || data == null || busy) return;
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        // A multi-select result comes back as ClipData; a single pick can come back only through
        // getData, so both forms are checked.
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) return;
        if (request == PICK_SPLIT) {
            // Only the first URI is used for splitting. The preview loads the original file and
            // seeks to 1 ms; export effects are never previewed.
            Uri uri = uris.get(0); retainPermission(uri); splitVideo = new VideoEntry(uri, nameFor(uri));
            preview.setVisibility(View.VISIBLE); preview.setVideoURI(uri); preview.seekTo(1);
            selectedLabel.setText(splitVideo.name + "\nReading video duration…");
            loadDuration(splitVideo, true);
        } else if (request == PICK_MERGE) {
            for (Uri uri : uris) {
                retainPermission(uri); boolean exists = false;
                // Duplicates are detected by URI equality, so picking the same file again does not
                // add a second copy to the merge.
                for (VideoEntry item : mergeVideos) if (item.uri.equals(uri)) exists = true;
                if (exists) continue;
                VideoEntry entry = new VideoEntry(uri, nameFor(uri)); mergeVideos.add(entry); loadDuration(entry, false);
            }
            renderMergeList();
        }
    }

    /**
     * Failure is ignored: without a persistable grant the URI still works for the rest of this
     * session, but access may be lost later.
     */
    private void retainPermission(Uri uri) {
        try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (Exception ignored) {}
    }

    /**
     * Returns the provider's display name, or "Video" when the query fails, returns no row, or the
     * name is null or blank.
     */
    private String nameFor(Uri uri) {
        String name = "Video";
        try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) {}
        return name == null || name.trim().isEmpty() ? "Video" : name;
    }

    /**
     * Reads the duration on the io thread and stores it in the entry, using -1 when it cannot be
     * read. The UI callback then refreshes only if the entry is still the split video or still in
     * the merge list, so a late result for a replaced or removed pick changes nothing on screen.
     */
    private void loadDuration(VideoEntry entry, boolean split) {
        io.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever(); long duration = -1;
            try { retriever.setDataSource(MainActivity.this, entry.uri);
                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (value != null) duration = Long.parseLong(value); }
            catch (Exception ignored) {} finally { try { retriever.release(); } catch (Exception ignored) {} }
            // Written from the io thread; durationMs is volatile so the UI thread sees the new
            // value.
            entry.durationMs = duration;
            runOnUiThread(() -> {
                if (split && splitVideo == entry) {
                    selectedLabel.setText(entry.name + "\nDuration: " + formatTime(entry.durationMs) +
                            "\nPreview shows original video; effects apply on export.");
                    updateParts();
                } else if (!split && mergeVideos.contains(entry)) renderMergeList();
            });
        });
    }

    /**
     * Converts the minutes field to milliseconds, or -1 for blank, unparsable, non-finite or
     * out-of-range input. The range 0.05 to 10080 minutes is 3000 ms to one week; for example
     * "2.5" gives round(2.5 × 60000) = 150000 ms.
     */
    private long inputSegmentMs() {
        try {
            String value = minutesEdit.getText().toString().trim();
            double minutes = Double.parseDouble(value);
            if (!Double.isFinite(minutes) || minutes < 0.05 || minutes > 10080) return -1;
            return Math.max(1, Math.round(minutes * 60000.0));
        } catch (Exception e) { return -1; }
    }

    /**
     * The null checks cover calls made while createUi is still building the views. The label shows
     * a range error, a placeholder, a duration error, or the part count from ClipPlan.count for
     * the full source duration, without the trim range.
     */
    private void updateParts() {
        if (partsLabel == null || minutesEdit == null) return;
        long segmentMs = inputSegmentMs();
        if (segmentMs < 0) { partsLabel.setText("Enter a valid number of minutes (0.05–10080)."); return; }
        if (splitVideo == null) { partsLabel.setText("Example: 2 hours ÷ 5 min = 24 parts"); return; }
        if (splitVideo.durationMs <= 0) { partsLabel.setText("Unable to read duration. Choose a supported video."); return; }
        long parts = ClipPlan.count(splitVideo.durationMs, segmentMs);
        partsLabel.setText(formatTime(splitVideo.durationMs) + "  →  " + parts + " video parts");
    }

    /**
     * Rebuilds every row from mergeVideos. The total adds only durations already read; any entry
     * still at -1 switches the summary to the checking message. Because the list is rebuilt after
     * each swap or removal, the captured index always matches the current order, and the arrow
     * buttons are disabled at the ends and while busy.
     */
    private void renderMergeList() {
        if (mergeList == null) return; mergeList.removeAllViews(); long total = 0; boolean pending = false;
        for (int i=0;i<mergeVideos.size();i++) {
            final int index = i; VideoEntry entry = mergeVideos.get(i);
            if (entry.durationMs > 0) total += entry.durationMs; else pending = true;
            LinearLayout row = horizontal(); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(6), dp(7), dp(0), dp(7));
            TextView label = text((i+1) + ". " + entry.name + "\n" + formatTime(entry.durationMs), 12, TEXT, false);
            label.setMaxLines(2); row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button up = tiny("↑"), down = tiny("↓"), remove = tiny("×");
            up.setEnabled(!busy && i>0); down.setEnabled(!busy && i<mergeVideos.size()-1); remove.setEnabled(!busy);
            row.addView(up); row.addView(down); row.addView(remove);
            up.setOnClickListener(view -> { Collections.swap(mergeVideos, index, index-1); renderMergeList(); });
            down.setOnClickListener(view -> { Collections.swap(mergeVideos, index, index+1); renderMergeList(); });
            remove.setOnClickListener(view -> { mergeVideos.remove(index); renderMergeList(); });
            mergeList.addView(row);
        }
        if (mergeVideos.isEmpty()) mergeList.addView(text("No videos selected yet.", 12, PALE, false));
        mergeSummary.setText(mergeVideos.size() + " videos" + (pending ? " • duration checking…" : " • total " + formatTime(total)));
    }

    /**
     * Validates the picked video, the part length and the trim fields, then builds editRanges
     * before anything is exported. Trim times are seconds; a blank end means the full duration.
     * The end may equal the duration but must be after the start.
     */
    private void startSplit() {
        if (busy) return;
        if (splitVideo == null) { showMessage("အရင် Video တစ်ခု ရွေးပါ။"); return; }
        if (splitVideo.durationMs <= 0) { showMessage("ဗီဒီယိုကြာချိန် မဖတ်နိုင်ပါ။ MP4 တစ်ခု စမ်းကြည့်ပါ။"); return; }
        long clip = inputSegmentMs(); if (clip < 0) { showMessage("မိနစ်အရေအတွက် မှန်ကန်စွာထည့်ပါ။"); return; }
        long start, end; try { start=seconds(trimStart.getText().toString(),0); end=seconds(trimEnd.getText().toString(),splitVideo.durationMs); }
        catch (Exception e) { showMessage("Enter valid trim times in seconds."); return; }
        if (start < 0 || end > splitVideo.durationMs || end <= start) { showMessage("Trim range must be within video duration, with end after start."); return; }
        // windowDurationMs is the length of the trimmed window, so part bounds are computed
        // relative to the window and shifted by start afterwards.
        trimOffset = start; splittingJob = true; segmentLengthMs = clip; windowDurationMs = end - start;
        namePrefix = safeStem(splitVideo.name); editRanges.clear();
        // Highlight mode asks for no confirmation: prepareJob runs first so the UI is locked while
        // HighlightScanner runs on the io thread, and its result becomes editRanges and jobCount
        // before the parts export.
        if (editMode.getSelectedItemPosition() == 2) {
            prepareJob(); messageLabel.setText("Analyzing visual changes… (offline)");
            io.execute(() -> { ArrayList<long[]> ranges=null; String error=null;
                // The last argument is the cancel check the scanner calls, which reads the
                // volatile cancelRequested flag.
                try { ranges = HighlightScanner.scan(MainActivity.this, splitVideo.uri, start, end, clip, () -> cancelRequested); }
                catch (Exception e) { error = readableError(e); }
                final ArrayList<long[]> result=ranges; final String message=error;
                // A posted callback runs only after the current UI handler returns, so copying is
                // already true when this runs. Clearing it here hands control back before the job
                // finishes or continues.
                ui.post(() -> { if (destroyed) return; copying=false;
                    if (cancelRequested) finishJob("Analysis cancelled.", false);
                    else if (message != null) finishJob("Analysis failed: " + message, false);
                    else { editRanges = result; jobCount = result.size(); startPart(); }
                }); });
            // Setting copying makes cancelExport wait for the analysis callback instead of
            // finishing the job at once.
            copying = true; return;
        }
        // Trim mode always makes one part; split mode asks ClipPlan.count how many parts of the
        // given length the trimmed window holds.
        long parts = editMode.getSelectedItemPosition() == 1 ? 1 : ClipPlan.count(windowDurationMs, clip);
        // Caps the job size before any ranges are built, so a very small part length against a
        // long video is refused.
        if (parts > 10000) { showMessage("Too many parts. Increase the part length."); return; }
        for (int i=0;i<parts;i++) { long[] b = editMode.getSelectedItemPosition()==1 ? new long[] {0, windowDurationMs} :
                ClipPlan.bounds(windowDurationMs, clip, i);
            // Shifts window-relative bounds to absolute source time; with a trim start of 60000
            // ms, a window range {0, 300000} becomes {60000, 360000}.
            editRanges.add(new long[] { b[0]+start, b[1]+start });
        }
        jobCount = editRanges.size();
        // prepareJob runs only when the user confirms, so choosing "Back" leaves the UI unlocked
        // and the ranges unused.
        new AlertDialog.Builder(this).setTitle("Export " + jobCount + " video(s)?")
                .setMessage("Selected range: " + formatTime(start) + " – " + formatTime(end) +
                        "\nKeep this app open until export completes. Output settings apply to every clip.")
                .setNegativeButton("Back", null).setPositiveButton("Export", (dialog, which) -> {
                    prepareJob(); startPart();
                }).show();
    }

    /**
     * Requires two or more videos, each with a duration already read, then exports all of them as
     * one sequence. Every item gets the same edited effects, and the output is named from the
     * current local time, for example Merged_20240101_093000.mp4.
     */
    private void startMerge() {
        if (busy) return; if (mergeVideos.size() < 2) { showMessage("အနည်းဆုံး Video ၂ ခု ရွေးပေးပါ။"); return; }
        for (VideoEntry video : mergeVideos) if (video.durationMs <= 0) { showMessage("Video ကြာချိန် စစ်ဆေးပြီးမှ ဆက်လုပ်ပါ။"); return; }
        splittingJob = false; jobCount = 1; namePrefix = "Merged_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        prepareJob(); List<EditedMediaItem> items = new ArrayList<>();
        for (VideoEntry video : mergeVideos) items.add(edited(MediaItem.fromUri(video.uri)));
        // Items play back to back in list order, so the up and down buttons set the merged order;
        // each item keeps both its audio and its video.
        EditedMediaItemSequence sequence = EditedMediaItemSequence.withAudioAndVideoFrom(items);
        startExport(new Composition.Builder(sequence).build(), namePrefix + ".mp4");
    }

    /**
     * Resets the per-job state and locks the UI; it must run before startPart or startExport
     * because those read jobIndex and jobSpeed. Keeping the screen on stops the device from
     * sleeping during a long export.
     */
    private void prepareJob() {
        busy = true; copying = false; cancelRequested = false; jobIndex = 0; preview.pause();
        // The array follows the speed spinner order: 1x, 0.5x, 1.5x, 2x.
        jobSpeed = new float[] {1f,.5f,1.5f,2f}[speed.getSelectedItemPosition()]; renderSaved(); setBusyControls();
        bar.setProgress(0); progressLabel.setText("0%");
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Exports editRanges[jobIndex] clipped from the source. It is called again after each save and
     * ends the job once jobIndex reaches jobCount, or at once if a cancel was requested between
     * parts.
     */
    private void startPart() {
        if (cancelRequested) { finishJob("Export cancelled.", false); return; }
        if (jobIndex >= jobCount) { finishJob("All " + jobCount + " parts saved successfully!", true); return; }
        long[] bounds = editRanges.get(jobIndex); long start = bounds[0], end = bounds[1];
        MediaItem.ClippingConfiguration clipping = new MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(start).setEndPositionMs(end).build();
        MediaItem item = new MediaItem.Builder().setUri(splitVideo.uri).setClippingConfiguration(clipping).build();
        // Part numbers are 1-based and zero-padded to three digits, so jobIndex 6 gives
        // prefix_Part_007.mp4.
        startExport(edited(item), String.format(Locale.US, "%s_Part_%03d.mp4", namePrefix, jobIndex+1));
    }

    /**
     * Builds the shared effect chain: optional rotation, then either a fixed frame size for an
     * aspect preset or a height-only resize. Original frame with original size adds no resize at
     * all.
     */
    private EditedMediaItem edited(MediaItem source) {
        ArrayList<Effect> videoEffects = new ArrayList<>();
        int degrees = rotation.getSelectedItemPosition()*90;
        if (degrees != 0) videoEffects.add(new ScaleAndRotateTransformation.Builder().setRotationDegrees(degrees).build());
        int aspectIndex = aspect.getSelectedItemPosition();
        int resolutionIndex = resolution.getSelectedItemPosition();
        int resolutionHeight = new int[] {0,720,1080,480}[resolutionIndex];
        // With crop checked the picture fills the frame and the edges are cut off; otherwise it is
        // scaled to fit with black bars.
        int layout = crop.isChecked() ? Presentation.LAYOUT_SCALE_TO_FIT_WITH_CROP : Presentation.LAYOUT_SCALE_TO_FIT;
        // A chosen frame with "Original size" uses a 720 px height. Portrait at 720 gives
        // round(720 × 9/16 / 2) × 2 = round(202.5) × 2 = 406 wide; Landscape at 1080 gives 1920.
        if (aspectIndex != 0) {
            float ratio = new float[] {0f,9f/16f,1f,16f/9f}[aspectIndex];
            int height = resolutionHeight == 0 ? 720 : resolutionHeight;
            // Encoders need an even width.
            int width = Math.round(height * ratio / 2f) * 2;
            videoEffects.add(Presentation.createForWidthAndHeight(width, height, layout));
        } else if (resolutionHeight != 0) {
            videoEffects.add(Presentation.createForHeight(resolutionHeight));
        }
        // Audio effects stay empty; muting is done by removing the audio track rather than by an
        // effect.
        EditedMediaItem.Builder builder = new EditedMediaItem.Builder(source)
                .setRemoveAudio(mute.isChecked())
                .setEffects(new Effects(Collections.emptyList(), videoEffects));
        // A constant SpeedProvider with no change time applies one speed to the whole item; per
        // the settings label audio stays in sync, and output length is the source length divided
        // by the speed.
        if (jobSpeed != 1f) {
            final float value = jobSpeed;
            builder.setSpeed(new SpeedProvider() {
                @Override public float getSpeed(long timeUs) { return value; }
                @Override public long getNextSpeedChangeTimeUs(long timeUs) { return C.TIME_UNSET; }
            });
        }
        return builder.build();
    }

    /**
     * Both overloads write to workingFile, which beginTransform creates before the starter lambda
     * runs.
     */
    private void startExport(EditedMediaItem item, String outputName) {
        beginTransform(outputName, built -> built.start(item, workingFile.getAbsolutePath()));
    }

    private void startExport(Composition composition, String outputName) {
        beginTransform(outputName, built -> built.start(composition, workingFile.getAbsolutePath()));
    }

    private interface TransformStart { void run(Transformer built); }

    /**
     * Prepares a fresh temporary file, builds a Transformer that encodes H.264 video and AAC
     * audio, starts it through the starter and begins polling. Any exception during setup deletes
     * the temp file and ends the whole job.
     */
    private void beginTransform(String outputName, TransformStart starter) {
        try {
            // App-specific storage is used first, with the cache directory as a fallback; the file
            // is moved to shared storage only after a successful export.
            File directory = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (directory == null) directory = getCacheDir();
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Cannot create temporary folder");
            // 64 MB is only a floor for starting; nothing here checks space again during a long
            // export.
            if (directory.getUsableSpace() < 64L * 1024 * 1024) throw new IllegalStateException("At least 64 MB free space is required to start. Long videos require more.");
            workingFile = new File(directory, "processing_" + System.currentTimeMillis() + ".mp4");
            if (workingFile.exists() && !workingFile.delete()) throw new IllegalStateException("Temporary file already exists");
            messageLabel.setText("Processing " + (jobIndex+1) + " / " + jobCount + "  •  " + outputName);
            transformer = new Transformer.Builder(this).setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(new Transformer.Listener() {
                        // Even after a successful export, a cancel that arrived meanwhile discards
                        // the file instead of saving it.
                        @Override public void onCompleted(Composition composition, ExportResult result) {
                            transformer = null;
                            if (cancelRequested) { deleteTemp(); finishJob("Export cancelled.", false); return; }
                            saveResultAsync(outputName);
                        }
                        @Override public void onError(Composition composition, ExportResult result, ExportException exception) {
                            transformer = null; deleteTemp(); finishJob("Export error: " + readableError(exception), false);
                        }
                    }).build();
            starter.run(transformer);
            pollProgress();
        } catch (Exception e) {
            transformer = null; deleteTemp(); finishJob("Unable to start: " + readableError(e), false);
        }
    }

    /**
     * Polls every 500 ms while an export is active and reschedules itself. Overall progress counts
     * finished parts plus the current part's fraction: part index 2 of 5 at 50% gives (2 + 0.5) /
     * 5 × 1000 = 500, shown as 50.0%.
     */
    private void pollProgress() {
        ui.postDelayed(() -> {
            if (busy && transformer != null && !cancelRequested) {
                try {
                    int state = transformer.getProgress(progressHolder);
                    if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                        float units = jobIndex + progressHolder.progress / 100f;
                        setExportProgress((int) (units / jobCount * 1000f));
                    }
                } catch (Exception ignored) {}
                if (busy && transformer != null) pollProgress();
            }
        }, 500);
    }

    /**
     * Copies the temp file to Movies on the io thread with copying set. Back on the UI thread it
     * records the URI, advances jobIndex and updates progress, then cancels, reports an error,
     * finishes a one-part job, or starts the next part. If the activity was destroyed meanwhile it
     * deletes only the temp file.
     */
    private void saveResultAsync(String outputName) {
        copying = true; messageLabel.setText("Saving " + outputName + " to phone storage…");
        File source = workingFile;
        io.execute(() -> {
            Uri uri = null; String error=null;
            try { uri = saveToMovies(source, outputName); } catch (Exception e) { error = readableError(e); }
            final Uri saved=uri; final String message=error;
            runOnUiThread(() -> {
                if (destroyed) { if (source != null) source.delete(); return; }
                copying = false; deleteTemp();
                // Progress jumps to the finished-part boundary; with 3 of 8 parts saved, 3 × 1000
                // / 8 = 375, shown as 37.5%.
                if (saved != null) { exported.add(saved); persistHistory(); jobIndex++; setExportProgress((int)(jobIndex*1000L/jobCount)); renderSaved(); }
                if (cancelRequested) finishJob("Export cancelled. " + jobIndex + " video(s) saved.", false);
                else if (message != null) finishJob("Save error: " + message, false);
                else if (jobCount == 1) finishJob(splittingJob ? "Video part saved successfully!" : "Merged video saved successfully!", true);
                else startPart();
            });
        });
    }

    /**
     * Creates a pending MediaStore video row in Movies, streams the file into it in 256 KiB chunks
     * and then clears IS_PENDING. On any failure, including a cancel noticed between chunks, the
     * row is deleted and the exception is rethrown, so no partial video is left behind.
     */
    private Uri saveToMovies(File source, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + ALBUM);
        // While pending, other apps do not see the entry.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IllegalStateException("Cannot create an output file in Movies");
        try {
            try (InputStream input = new FileInputStream(source); OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) throw new IllegalStateException("Cannot write output video");
                byte[] buffer = new byte[256 * 1024]; int count; while ((count=input.read(buffer)) != -1) { if (cancelRequested) throw new InterruptedException("Cancelled"); output.write(buffer, 0, count); }
                output.flush();
            }
            // Make the finished video visible to other apps.
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null); return uri;
        } catch (Exception e) {
            try { getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
            throw e;
        }
    }

    /**
     * Safe to call repeatedly: it does nothing once workingFile is null, and delete failures are
     * ignored.
     */
    private void deleteTemp() {
        if (workingFile != null) {
            try { if (workingFile.exists()) workingFile.delete(); } catch (Exception ignored) {}
            workingFile = null;
        }
    }

    /**
     * Clamps to 0–1000 and shows tenths of a percent; 1000 shows as "100.0%".
     */
    private void setExportProgress(int thousandths) {
        bar.setProgress(Math.min(1000, Math.max(0, thousandths)));
        progressLabel.setText(String.format(Locale.US, "%.1f%%", Math.min(1000, Math.max(0, thousandths)) / 10.0));
    }

    /**
     * The single exit for every job outcome: it unlocks the controls, stops keeping the screen on,
     * fills the bar only on success, and shows the message both in the status card and as a toast.
     */
    private void finishJob(String message, boolean success) {
        busy=false; cancelRequested=false; transformer=null; copying=false; getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setBusyControls(); if (success) setExportProgress(1000);
        messageLabel.setText(message); renderSaved(); Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }

    /**
     * Enables or disables every input together from busy, and shows the cancel button only while
     * busy. Re-rendering the merge list applies the busy state to its row buttons.
     */
    private void setBusyControls() {
        splitPicker.setEnabled(!busy); mergePicker.setEnabled(!busy); splitStart.setEnabled(!busy); mergeStart.setEnabled(!busy);
        splitTabButton.setEnabled(!busy); mergeTabButton.setEnabled(!busy); minutesEdit.setEnabled(!busy);
        for (View view : editControls) view.setEnabled(!busy); cancelButton.setVisibility(busy ? View.VISIBLE : View.GONE);
        cancelButton.setEnabled(busy && !cancelRequested); renderMergeList();
    }

    /**
     * Asks for confirmation and does nothing when no job is running or a cancel is already
     * pending.
     */
    private void confirmCancel() {
        if (busy && !cancelRequested) new AlertDialog.Builder(this).setTitle("Cancel export?")
                .setMessage("ပြီးသွားသော Video Parts များကို သိမ်းထားပါမည်။")
                .setNegativeButton("Continue", null).setPositiveButton("Cancel export", (dialog, which) -> cancelExport()).show();
    }

    /**
     * With an active Transformer it cancels at once and finishes. Between parts it finishes
     * directly. While copying or analysing, it only sets cancelRequested, and the background
     * step's callback finishes the job.
     */
    private void cancelExport() {
        if (!busy) return; cancelRequested=true; cancelButton.setEnabled(false); messageLabel.setText("Cancelling…");
        Transformer active = transformer;
        if (active != null) { active.cancel(); transformer=null; deleteTemp(); finishJob("Export cancelled. " +
                jobIndex + " video(s) saved.", false); }
        else if (!copying) { deleteTemp(); finishJob("Export cancelled.", false); }
    }

    /**
     * Each saved URI gets an Open button (ACTION_VIEW) and a Share button (ACTION_SEND). Both
     * grant read permission to the receiving app; the share also sets ClipData so the grant
     * reaches the stream URI.
     */
    private void renderSaved() {
        if (exportedList == null) return; exportedList.removeAllViews(); outputTitle.setText("SAVED VIDEOS  •  " + exported.size());
        if (exported.isEmpty()) { exportedList.addView(text("Export မလုပ်ရသေးပါ။", 12, PALE, false)); return; }
        for (int i=0;i<exported.size();i++) {
            final Uri uri = exported.get(i); Button open = button("▶  Open saved video " + (i+1), false);
            exportedList.addView(open, full()); addSpace(exportedList, 6);
            Button share = button("Share video " + (i+1), false); exportedList.addView(share, full()); addSpace(exportedList, 6);
            share.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri);
                intent.setClipData(ClipData.newRawUri("Video", uri)); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Share video"));
            });
            open.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(uri, "video/mp4"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { startActivity(intent); } catch (Exception e) { showMessage("Video player app မတွေ့ပါ။ Gallery ထဲကနေ ဖွင့်ပါ။"); }
            });
        }
    }

    /**
     * Adds a label and a Spinner to parent. The closed spinner shows white text on the dark card,
     * while dropdown rows are black on white so they stay readable. The spinner is listed in
     * editControls so it is locked while busy.
     */
    private Spinner choice(LinearLayout parent, String label, String[] values) {
        addSpace(parent,8); parent.addView(text(label,13,PALE,true));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView view=(TextView) super.getView(position, convertView, parent); view.setTextColor(TEXT); return view;
            }
            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view=(TextView) super.getDropDownView(position, convertView, parent); view.setTextColor(Color.BLACK);
                view.setBackgroundColor(Color.WHITE); return view;
            }
        });
        parent.addView(spinner,full());
        editControls.add(spinner); return spinner;
    }

    private EditText number(LinearLayout parent, String label, String value) {
        parent.addView(text(label,12,PALE,false)); EditText edit = new EditText(this); edit.setTextColor(TEXT);
        edit.setSingleLine(true); edit.setText(value); edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        parent.addView(edit,full()); editControls.add(edit); return edit;
    }

    /**
     * Converts a seconds string to milliseconds, returning fallback for blank input; "12.5" gives
     * 12500. Negative, non-finite or too-large values throw IllegalArgumentException, and
     * unparsable text throws from parseDouble; startSplit catches both.
     */
    private static long seconds(String raw, long fallback) {
        if (raw.trim().isEmpty()) return fallback; double value=Double.parseDouble(raw.trim());
        if (!Double.isFinite(value) || value < 0 || value > Long.MAX_VALUE / 1000.0) throw new IllegalArgumentException();
        return Math.round(value * 1000);
    }

    /**
     * Rewrites the whole list each time as a JSON array of URI strings under the "outputs" key of
     * this activity's preferences.
     */
    private void persistHistory() {
        JSONArray array = new JSONArray(); for (Uri uri : exported) array.put(uri.toString());
        getPreferences(MODE_PRIVATE).edit().putString("outputs", array.toString()).apply();
    }

    /**
     * Keeps only URIs that can still be opened for reading, so videos deleted elsewhere drop out
     * of the list. A corrupt preference value leaves the list empty.
     */
    private void restoreHistory() {
        try {
            JSONArray array = new JSONArray(getPreferences(MODE_PRIVATE).getString("outputs", "[]"));
            for (int i=0;i<array.length();i++) { Uri uri=Uri.parse(array.getString(i));
                try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) { if (descriptor != null) exported.add(uri); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds an output prefix from a display name: a 2–5 character extension is removed, runs of
     * other characters become "_", the result is cut to 40 characters, and "Video" is used when
     * nothing but underscores remains. "My clip (1).MOV" gives "My_clip_1_" followed by "_" and
     * the current time in milliseconds.
     */
    private static String safeStem(String name) {
        String stem = name.replaceFirst("(?i)\\.[a-z0-9]{2,5}$", "").replaceAll("[^a-zA-Z0-9_-]+", "_");
        if (stem.length()>40) stem = stem.substring(0,40); if (stem.isEmpty() || stem.replace("_","").isEmpty()) stem="Video";
        return stem + "_" + System.currentTimeMillis();
    }
    /**
     * Falls back to the exception's class name when it has no message.
     */
    private static String readableError(Throwable error) {
        String value = error.getMessage(); return value == null || value.isEmpty() ? error.getClass().getSimpleName() : value;
    }
    /**
     * The -1 "unknown duration" value shows as a checking text; 3725000 ms formats as 01:02:05,
     * and hours are not wrapped at 24.
     */
    private static String formatTime(long ms) {
        if (ms < 0) return "Checking…"; long s=ms/1000; return String.format(Locale.US,"%02d:%02d:%02d",s/3600,(s/60)%60,s%60);
    }
    private void showMessage(String message) { new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).show(); }

    /**
     * Rounds to the nearest pixel; 18 dp at density 2.75 gives (int)(49.5 + 0.5) = 50.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private LinearLayout vertical() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout horizontal() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }
    /**
     * Full-width row 48 dp tall; weight() instead shares a row's width equally among its children.
     */
    private LinearLayout.LayoutParams full() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)); }
    private LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, dp(48), 1); }
    private void addGap(LinearLayout parent, int width) { View gap = new View(this); parent.addView(gap, new LinearLayout.LayoutParams(dp(width), 1)); }
    private void addSpace(LinearLayout parent, int height) { View space = new View(this); parent.addView(space, new LinearLayout.LayoutParams(1, dp(height))); }
    private GradientDrawable round(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private LinearLayout card() { LinearLayout card = vertical(); card.setPadding(dp(17), dp(18), dp(17), dp(19)); card.setBackground(round(CARD, 17)); return card; }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    private Button button(String value, boolean primary) {
        Button button = new Button(this); button.setAllCaps(false); button.setText(value); button.setTextSize(13);
        button.setTextColor(primary ? BG : TEXT); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setBackground(round(primary ? ACCENT : DARK_BUTTON, 12)); button.setPadding(dp(9), 0, dp(9), 0); return button;
    }
    /**
     * Clearing the minimum sizes lets the button keep its fixed 33 × 37 dp size; otherwise the
     * default minimums would widen the row.
     */
    private Button tiny(String value) {
        Button button = button(value,false); button.setTextSize(18); button.setPadding(0,0,0,0); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(dp(33), dp(37)); params.leftMargin=dp(4); button.setLayoutParams(params); return button;
    }

    /**
     * While a job runs, Back opens the cancel dialog instead of closing the screen.
     */
    @Override public void onBackPressed() { if (busy) confirmCancel(); else super.onBackPressed(); }

    @Override protected void onDestroy() {
        // Cancels any running export and marks the activity destroyed before shutting down the
        // executor. If a copy is in progress the temp file is kept, because the copy still reads
        // it and its callback deletes it.
        destroyed = true; ui.removeCallbacksAndMessages(null); preview.stopPlayback(); if (transformer != null) { try { transformer.cancel(); } catch (Exception ignored) {} transformer = null; }
        cancelRequested=true; if (!copying) deleteTemp(); io.shutdown(); super.onDestroy();
    }

    /**
     * durationMs stays -1 until loadDuration stores a value; it is volatile because it is written
     * on the io thread and read on the UI thread.
     */
    private static final class VideoEntry {
        final Uri uri; final String name; volatile long durationMs = -1;
        VideoEntry(Uri uri, String name) { this.uri=uri; this.name=name; }
    }
}
