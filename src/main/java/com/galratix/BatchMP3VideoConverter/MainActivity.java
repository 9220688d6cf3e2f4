/*
 * Runs the main screen of a batch media converter. It keeps a list of input paths (convertList)
 * and a list of further finished paths (doneList), shows where each output will land in the output
 * directory, and starts or stops a background conversion service through one shared Intent. The
 * service's broadcast messages reach ffmpegHandler, which turns them into status text. Output
 * names are derived in several places from the input name, the configured suffix and the mp3/m4a
 * setting, and that derivation drives the done counter, the list colours and the play, edit and
 * delete dialogs. onResume restores state from preferences and list files and must run before the
 * buttons are used, because it creates serviceIntent and registers the receiver; onPause saves
 * state and cancels posted work.
 */
package com.galratix.BatchMP3VideoConverter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import check.AdsDisabledCheck;
import app.work.stats.AdBanner;
import app.work.stats.ColoredFileAdapter;
import app.work.stats.ConversionCounter;
import app.work.stats.ExplainOverlay;
import app.work.stats.InterstitialLoader;
import app.work.stats.MediaItem;
import app.work.stats.MediaTypes;
import app.work.stats.MessageReceiver;
import app.work.stats.ServiceControls;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galratix.BatchMP3VideoConverter.galratixChooseFilesPick.Util_ActivityListFilesPick;

import consent.ConsentReset;
import org.apache.commons.io.FileUtils;
import explain.ExplainDialogFragment;
import explain.ExplainHost;
import permission.PermissionUtil;
import popup.PopupHelper;
import prefs.PrefFlags;
import rating.RatingDialog;
import storage.AppFiles;
import util.FileEncodingDetector;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MainActivity extends FragmentActivity implements ExplainHost {

    /**
     * Milestone markers for analytics events, one for each conversion category (a2a, a2v, v2v,
     * v2a) and each threshold (1, 5, 10, 30, 50, 100). A marker holds -1 until its event is sent
     * and then the category total at that moment. loadEventCounts and saveEventCounts mirror all
     * 24 to preferences, and the fields stay null until the first load.
     */
    private Long a2a1Sent;
    private Long a2a5Sent;
    private Long a2a10Sent;
    private Long a2a30Sent;
    private Long a2a50Sent;
    private Long a2a100Sent;
    private Long a2v1Sent;
    private Long a2v5Sent;
    private Long a2v10Sent;
    private Long a2v30Sent;
    private Long a2v50Sent;
    private Long a2v100Sent;
    private Long v2v1Sent;
    private Long v2v5Sent;
    private Long v2v10Sent;
    private Long v2v30Sent;
    private Long v2v50Sent;
    private Long v2v100Sent;
    private Long v2a1Sent;
    private Long v2a5Sent;
    private Long v2a10Sent;
    private Long v2a30Sent;
    private Long v2a50Sent;
    private Long v2a100Sent;

    /**
     * Supplies the per-category conversion totals. It is created afresh on each onResume, and
     * countEvents returns at once while it is null.
     */
    private ConversionCounter countTracker;

    /**
     * Set from the isNoAds preference, from the AdsDisabledCheck switch, or from a completed
     * no-ads purchase. When it is true, initRunnable stops at its first check and onResume hides
     * the ad objects instead of showing them.
     */
    private boolean adsDisabled = false;

    private InterstitialLoader interstitial;

    private String lastSavedPath = null;
    private String pendingSavePath = null;

    /**
     * Path of the currently selected input; an empty value means there is nothing to convert.
     * setFromToText rewrites this field and clears it when the path already carries the output
     * suffix, so the button handlers test it only after calling that method.
     */
    private String mediaPath = "";

    /**
     * Created in onResume. The start, to-video and stop handlers reuse this one Intent,
     * overwriting its action and mediaPath extras before each start.
     */
    private Intent serviceIntent; /* バックサービス */

    private TextView ffmpegMessageView;
    private TextView statusView;
    private TextView fromToView;
    private TextView doneCountView;
    private ScrollView ffmpegScrollView;
    /**
     * Output directory plus the input base name, without suffix or extension; setFromToText sets
     * it.
     */
    private String outputBasePath;

    /**
     * These two flags choose the button images in onResume. They are saved under two sets of
     * preference keys: the current flags (saveFlags) and the last flags (saveLastFlags).
     */
    private boolean audioMode = false;
    private boolean fileMode = false;

    /**
     * Raw lists of path strings. convertList holds the inputs in display order, and doneList holds
     * extra paths whose outputs also appear in the play, edit and delete dialogs. currentItemIndex
     * indexes convertList and picks the highlighted row.
     */
    private List convertList = new ArrayList();
    private List doneList = new ArrayList();
    private int currentItemIndex = 0;

    /**
     * Splitting a lone comma on commas drops the trailing empty strings, so onCreate stores an
     * empty array here.
     */
    private String[] commaSplit;

    private DrawerLayout drawerLayout;
    private ListView fileListView;
    private LinearLayout drawerContent;
    private GestureDetector gestureDetector;

    private ImageButton video2VideoButton;
    private ImageButton video2AudioButton;
    private ImageButton stopButton;
    private ImageButton deleteButton;
    private ImageButton playButton;
    private ImageButton editButton;

    private TableLayout topTable;
    private TableLayout bottomTable;

    /**
     * 0 shows both output choices and is set on each resume. 1 is set by the to-audio button: it
     * drops the size line from progress text and names an mp3 or m4a output. 2 is set by the
     * to-video button and names an mp4 output.
     */
    private int conversionMode = 0;

    /**
     * Created during construction, so it runs posted work on the main thread. Every runnable below
     * is posted here, and onPause removes all of them.
     */
    private Handler mainHandler = new Handler();

    /**
     * Set to this in onResume. The runnables, popups and dialogs use it as their Context, and they
     * are first posted after it is set.
     */
    private Activity hostActivity;

    private Intent manualIntent; /* 取説アクティビティ */

    private AdBanner adBanner;
    private ServiceControls serviceControls;

    private ProgressDialog loadingDialog;

    private ExplainDialogFragment explainDialog;

    /**
     * Overrides nothing, so the detector it feeds reacts to no gesture, although both touch paths
     * still pass events through it.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {};

    /**
     * Created in onCreate and used to move billing callbacks onto the main thread.
     */
    private Handler uiHandler;

    /**
     * Polls once a second until both ad objects exist. While there is no network it only
     * reschedules itself. Once adBanner and serviceControls are both set, it returns without
     * reposting, which ends the loop. Otherwise it shows a cancelable spinner, queues
     * loadAdsRunnable 100 ms later and checks again after a second.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            if (adsDisabled) {
                return;
            }

            // No network yet: try again in one second without showing the spinner.
            if (!AppFiles.isNetworkAvailable(getApplication())) {
                mainHandler.postDelayed(this, 1000);
                return;
            }

            // Both objects exist, so the polling stops here.
            if (adBanner != null && serviceControls != null) {
                return;
            }

            if (adBanner == null || serviceControls == null) {
                // A spinner left from an earlier pass is dismissed first, so only one is on screen
                // at a time.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                loadingDialog = new ProgressDialog(hostActivity);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                loadingDialog.setCancelable(true);
                loadingDialog.show();

                mainHandler.postDelayed(loadAdsRunnable, 100);
            }

            // The next pass ends the loop if loadAdsRunnable has created both objects by then.
            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Creates, loads and resumes whichever of the banner and the service controls is still
     * missing, then dismisses the spinner. As in onResume, the service controls are shown only
     * while the conversion service is running.
     */
    private Runnable loadAdsRunnable = new Runnable() {
        @Override
        public void run() {
            if (adBanner == null) {
                adBanner = new AdBanner(hostActivity);
                adBanner.load();
                adBanner.resume();
            }
            if (serviceControls == null) {
                serviceControls = new ServiceControls(hostActivity);
                serviceControls.load();
                serviceControls.resume();
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (!isServiceRunning(hostActivity, mainService.class)) {
                if (serviceControls != null) {
                    serviceControls.hide();
                }
            } else if (serviceControls != null) {
                serviceControls.show();
            }

            if (adBanner != null) {
                adBanner.show();
            }
        }
    };

    /**
     * The single edit list dialog. showEditDialog dismisses any earlier one before building a new
     * one, and the edit popup shows it again when the popup closes.
     */
    AlertDialog editDialog = null;

    /**
     * State parked while a MediaStore write request is pending. onActivityResult with request code
     * 778 hands these values to showEditPopup and clears them; the popup's save button also clears
     * them.
     */
    private AlertDialog pendingEditDialog;
    private ArrayAdapter pendingAdapter;
    private String[] pendingPaths;
    private HashSet pendingSelection;

    /**
     * Registered in onResume and unregistered in onPause. Each resume creates a new receiver and
     * points it at ffmpegHandler.
     */
    MessageReceiver progressReceiver;

    /**
     * Runs 500 ms after each resume. With a non-empty list it overlays the play-list explanation
     * and opens the drawer when that overlay closes. With an empty list it shows the three-image
     * button explanation, but only while ExplainOverlay has not yet recorded tip 0 as shown.
     */
    private Runnable showTipRunnable = new Runnable() {
        @Override
        public void run() {
            if (convertList != null
                    && !convertList.isEmpty()
                    && convertList.size() != 0) {

                ExplainOverlay overlay = new ExplainOverlay(hostActivity) {
                    @Override
                    public void onClosed() {
                        if (!MainActivity.this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                            MainActivity.this.drawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }
                };
                overlay.showExplain(R.id.rlRoot, R.drawable.explain016_play_list, "l", false, 16);

            } else if (ExplainOverlay.shouldShow(0, hostActivity)) {
                ExplainOverlay.markShown(0, hostActivity);

                explainDialog = new ExplainDialogFragment();
                ArrayList<Integer> imageIdArray = new ArrayList<>();
                imageIdArray.add(R.drawable.explain000_button1);
                imageIdArray.add(R.drawable.explain000_button2);
                imageIdArray.add(R.drawable.explain000_button3);

                Bundle args = new Bundle();
                args.putIntegerArrayList("imageIdArray", imageIdArray);
                explainDialog.setArguments(args);

                explainDialog.show(getSupportFragmentManager(), "");
            }
        }
    };

    /**
     * Set by countEvents once more than 30 conversions are counted. The next press of a conversion
     * button clears it and calls askForRating.
     */
    private boolean ratingPending = false;

    /**
     * Sum of the four category totals from the last countEvents run; it is sent as the event value
     * for each rating dialog choice.
     */
    private Long conversionTotal = 0L;

    /**
     * 0 until this activity instance makes its first permission request. After that,
     * checkPermission finishes the activity instead of asking again.
     */
    int permissionRetries = 0;

    /**
     * requestMediaStoreAccess waits for media scanning at most this many times,
     * SCAN_RETRY_DELAY_MS apart. Counts 0, 1 and 2 lead to a retry, and at count 3 the request
     * goes ahead, so the total wait is about 1.5 s.
     */
    private static final int SCAN_RETRY_LIMIT = 3;
    private static final long SCAN_RETRY_DELAY_MS = 500;
    int scanRetryCount = 0;

    /**
     * Counts one more retry, then repeats the request with the files and mode that the previous
     * attempt parked.
     */
    private Runnable scanRetryRunnable = new Runnable() {
        @Override
        public void run() {
            scanRetryCount++;
            requestMediaStoreAccess(pendingMediaFiles, pendingMode);
        }
    };

    /**
     * Arguments of a MediaStore request awaiting retry. pendingMediaId is reset on each attempt
     * and set to the not-registered id when findMediaId finds no row for one of the files.
     */
    private List pendingMediaFiles;
    private int pendingMode;
    private long pendingMediaId;

    /**
     * Fields of the latest service message, split on the separator with limit -1 so that trailing
     * empty fields are kept.
     */
    String[] progressParts;

    /**
     * Percent from the latest and the previous progress message. remainingTime keeps the last
     * estimate between messages and is recomputed only when the percent moves.
     */
    Long lastPercent = 0L;
    Long previousPercent = 0L;
    String remainingTime = "";

    /* サービスからのメッセージ（" |@| " 区切り）を画面に反映する */
    private Handler ffmpegHandler = new Handler() {
        // Dispatches on the first field. progress needs 6 fields, and txFfmpegLog, tx and Toast
        // need 2 each; any of these four with another field count changes nothing. fromTo carries
        // the index of the item being converted. A message with an unknown first field is shown
        // whole in the message view.
        @Override
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("message");
            progressParts = message.split(" \\|@\\| ", -1);
            if (progressParts[0].equals("progress")) {
                // Progress layout: [1] output size, [2] audio bitrate (may be empty), [3] elapsed
                // seconds, [4] percent done, [5] a log line.
                if (progressParts.length == 6) {

                    long elapsedSeconds = 0;
                    long remain = 0;
                    String sizeLine;
                    String bitrateLine;

                    // The size line is left out in to-audio mode.
                    if (conversionMode == 1) {
                        sizeLine = "";
                    } else {
                        sizeLine = getString(R.string.view_txFfmpegLog_size) + progressParts[1] + "\n";
                    }
                    if (progressParts[2].isEmpty()) {
                        bitrateLine = "";
                    } else {
                        bitrateLine = getString(R.string.view_txFfmpegLog_audioBitrate) + progressParts[2] + "\n";
                    }

                    elapsedSeconds = parseLongOr(progressParts[3], 0L);
                    // Remaining seconds are estimated as elapsed × (100 − percent) / (percent +
                    // 1); the +1 avoids dividing by zero at 0 %. Example: 60 s elapsed at 20 %
                    // gives 60 × 80 / 21 = 228 s, shown as 00:03:48. A non-numeric elapsed field
                    // counts as 0. A non-numeric percent also counts as 0, which gives elapsed ×
                    // 100.
                    remain = parseLongOr(progressParts[3], 0L) * (100L - parseLongOr(progressParts[4], 0L)) / (parseLongOr(progressParts[4], 0L) + 1L);

                    // Formats hh:mm:ss as whole hours, then minutes minus the minutes in those
                    // hours, then seconds minus the seconds in those minutes. For example, 3725 s
                    // gives 01:02:05.
                    String elapsedText = String.format("%02d:%02d:%02d",
                            TimeUnit.SECONDS.toHours(elapsedSeconds),
                            TimeUnit.SECONDS.toMinutes(elapsedSeconds)
                                    - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(elapsedSeconds)),
                            TimeUnit.SECONDS.toSeconds(elapsedSeconds)
                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(elapsedSeconds))
                    );

                    lastPercent = parseLongOr(progressParts[4], 0L);
                    // The estimate is recomputed only when the percent differs from the previous
                    // message. While the percent stays at 0 the remaining time reads "?", and in
                    // other cases the last estimate stays on screen.
                    if (lastPercent != previousPercent) {
                        remainingTime = String.format("%02d:%02d:%02d",
                                TimeUnit.SECONDS.toHours(remain),
                                TimeUnit.SECONDS.toMinutes(remain)
                                        - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(remain)),
                                TimeUnit.SECONDS.toSeconds(remain)
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(remain)));
                    } else {
                        if (lastPercent == 0L) {
                            remainingTime = "?";
                        }
                    }
                    previousPercent = lastPercent;
                    String timeLine = getString(R.string.view_txFfmpegLog_time, elapsedText, remainingTime);
                    String progressLine = getString(R.string.view_txFfmpegLog_progress) + progressParts[4] + "%\n";
                    String logLine = progressParts[5];

                    // The five parts are joined into one text. The size and bitrate parts end in
                    // newlines and may be empty.
                    ffmpegMessageView.setText(sizeLine + bitrateLine + timeLine + progressLine + logLine);
                }

            } else if (progressParts[0].equals("txFfmpegLog")) {
                if (progressParts.length == 2) {

                    ffmpegMessageView.setText(progressParts[1]);

                    // On the done text, the done counter reruns in finished mode, the buttons are
                    // restored and re-hidden where needed, and the one-shot done and completed
                    // texts are cleared.
                    if (progressParts[1].equals(getString(R.string.view_txFfmpegLog_done))) {
                        scheduleDoneCountUpdate(true);
                        showButtons();
                        updateButtonVisibility();
                        hideBottomButtonsIfEmpty();
                        updateServiceButtons();

                        if (ffmpegMessageView.getText().equals(getString(R.string.view_txFfmpegLog_done))) {
                            ffmpegMessageView.setText("");
                        }

                        if (statusView.getText().equals(getString(R.string.view_tx_comp))) {
                            statusView.setText("");
                        }
                    }

                    // On the stop text, button visibility is rechecked and the list rows are
                    // redrawn, so their colours match the output files as they now are.
                    if (progressParts[1].equals(getString(R.string.view_txFfmpegLog_stop))) {
                        updateButtonVisibility();
                        hideBottomButtonsIfEmpty();
                        fileListView.invalidateViews();
                    }
                }

            } else if (progressParts[0].equals("tx")) {
                if (progressParts.length == 2) {
                    statusView.setText(progressParts[1]);
                }

            } else if (progressParts[0].equals("Toast")) {
                if (progressParts.length == 2) {
                    Toast.makeText(getApplicationContext(),
                            progressParts[1],
                            Toast.LENGTH_SHORT).show();
                }

            } else if (progressParts[0].equals("fromTo")) {

                // Requested before the index moves. It runs only if the from/to text changed since
                // the last count and no count is in progress. Because it is not a finished
                // request, it shows one fewer than the outputs found.
                scheduleDoneCountUpdate(false);
                if (progressParts.length == 2) {
                    // The service sends the index of the item it is converting. A non-numeric or
                    // out-of-range index leaves the current item unchanged; a valid one moves the
                    // current path and the list check mark.
                    int itemIndex = parseIntOr(progressParts[1], currentItemIndex);
                    if (0 <= itemIndex && itemIndex < convertList.size()) {
                        currentItemIndex = itemIndex;
                        mediaPath = (String) convertList.get(currentItemIndex);
                        fileListView.setItemChecked(currentItemIndex, true);
                    }
                }
                // Refreshes the from/to line for the current path, which may clear mediaPath if
                // that path already carries the suffix.
                setFromToText(mediaPath);

            } else {
                ffmpegMessageView.setText(message);
            }
        }
    };

    String lastFromToText = "";
    boolean doneCountUpdating = false;
    boolean doneCountFinished = false;

    /**
     * Counts list rows whose conversion output exists and shows that number against the row count.
     * A row whose name already contains the suffix counts as done. For any other row, the name
     * without its extension plus the suffix is looked up in the output directory with the
     * configured audio extension and with .mp4. Rows hold file names without folders, so the
     * lookup uses names only.
     */
    private Runnable doneCountRunnable = new Runnable() {
        @Override
        public void run() {
            String fName = "";
            int doneCount = 0;
            String audioOutPath;
            File newname;

            doneCountUpdating = true;

            // Remembers which from/to text this count belongs to; scheduleDoneCountUpdate compares
            // against it to skip repeat counts for the same item.
            lastFromToText = fromToView.getText().toString();

            int itemCount = fileListView.getAdapter().getCount();
            // An empty convertList still produces one blank row, because splitting an empty string
            // gives one element. In that case the counter is cleared instead of showing 0 of 1.
            if (itemCount <= 1
                    && fileListView.getAdapter().getItem(0).toString().trim().isEmpty()) {
                doneCountView.setText("");
                doneCountUpdating = false;
                return;
            }

            for (int i = 0; i < fileListView.getAdapter().getCount(); i++) {
                fName = (String) fileListView.getAdapter().getItem(i);
                // lastIndexOf(...) > 0 means the suffix occurs after the first character. An empty
                // suffix would match every name, which is why the length is also tested.
                if ((fName.lastIndexOf(suffix) > 0
                        && suffix.length() > 0)) {
                    doneCount++;
                } else {
                    int dot = fName.lastIndexOf('.');
                    if (dot > 0) {
                        fName = fName.substring(0, dot);
                    }

                    if (outputFormat.equals("m4a")) {
                        audioOutPath = AppFiles.getOutputDir() + fName + suffix + ".m4a";
                    } else {
                        audioOutPath = AppFiles.getOutputDir() + fName + suffix + ".mp3";
                    }
                    newname = new File(audioOutPath);

                    String videoOutPath = AppFiles.getOutputDir() + fName + suffix + ".mp4";
                    File newname4 = new File(videoOutPath);
                    if ((newname.exists() || newname4.exists())) {
                        doneCount++;
                    }
                }
            }

            // While a conversion is running (finished is false), one is subtracted, with 0 as the
            // floor. Example: 3 outputs found among 5 rows shows 3 and 5 when finished, and 2 and
            // 5 otherwise.
            if (doneCountFinished) {
                doneCountView.setText(
                        getString(R.string.view_txDoneCount, doneCount, itemCount));
            } else {
                doneCountView.setText(
                        getString(R.string.view_txDoneCount,
                                Math.max(doneCount - 1, 0), itemCount));
            }
            doneCountUpdating = false;
        }
    };

    /**
     * Appended to every output base name and loaded in onResume. An input whose name already
     * contains it is handled as an output, not as a source.
     */
    String suffix = "";
    /**
     * "mp3" or "m4a": the audio extension that is looked for and offered. The name derivations
     * treat any value other than "m4a" as mp3.
     */
    private String outputFormat = "mp3";

    /**
     * Rebuilds both lists from the saved list files under the app folder. Blank done lines are
     * skipped, but blank convert lines are kept. It then selects the entry equal to the
     * aFileMediaPath preference, or the first entry, and stores the result in preferences.
     * onResume calls it when the flagLoadFilesChanged flag is set.
     */
    private void loadSavedList() {
        convertList.clear();
        doneList.clear();

        String[] lines = AppFiles.readLines("convertList/tmpLastList_convert.txt");
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                convertList.add(lines[i]);
            }
        }
        lines = AppFiles.readLines("convertList/tmpLastList_done.txt");
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("")) {
                    doneList.add(lines[i]);
                }
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mediaPath = prefs.getString("aFileMediaPath", "");
        currentItemIndex = 0;
        for (int i = 0; i < convertList.size(); i++) {
            if (convertList.get(i).equals(mediaPath)) {
                currentItemIndex = i;
                break;
            }
        }

        // mediaPath becomes the entry at the found index, which is index 0 when the preference
        // path is not in the list.
        if (convertList.size() > 0) {
            mediaPath = (String) convertList.get(currentItemIndex);
        }
        if (mediaPath != null && !mediaPath.equals("")) {
            audioMode = MediaTypes.isAudio(mediaPath);
            saveFlags();
        }
        // savePrefs writes only when mediaPath is non-empty, so an empty list leaves the older
        // preference lists in place.
        savePrefs();
    }

    /**
     * Builds the rating dialog. Each choice is logged with the conversion total as its event
     * value, and the dialog appears only when its own count exceeds 7. The rate choice opens the
     * store listing only when getChoice() returns 1; in every case the superclass handler runs
     * afterwards.
     */
    private void askForRating() {
        ratingPending = false;

        RatingDialog dialog = new RatingDialog(this) {
            @Override
            public void onLater() {
                super.onLater();
                MainActivity.this.logFirebaseEvent((int) MainActivity.this.conversionTotal.longValue(),
                        "fbEvent_askForRating_later");
            }

            @Override
            public void onMail() {
                super.onMail();
                AppFiles.sendMail(MainActivity.this.hostActivity,
                        "feedback@app.example",
                        MainActivity.this.getString(R.string.app_name), "", null);
                MainActivity.this.logFirebaseEvent((int) MainActivity.this.conversionTotal.longValue(),
                        "fbEvent_askForRating_mail");
            }

            @Override
            public void onNo() {
                super.onNo();
                MainActivity.this.logFirebaseEvent((int) MainActivity.this.conversionTotal.longValue(),
                        "fbEvent_askForRating_no");
            }

            @Override
            public void onRate() {
                if (getChoice() == 1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.galratix.BatchMP3VideoConverter"));
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.logFirebaseEvent((int) MainActivity.this.conversionTotal.longValue(),
                            "fbEvent_askForRating_rate");
                }
                super.onRate();
            }

        };
        if (7L < dialog.getCount()) {
            dialog.showDialog("4m", getString(R.string.explain_rate_yesNo4m_q_rate1), 22, R.id.rlRoot, 4444);
        }
    }

    /**
     * Reads the four category totals, flags a rating prompt past 30 conversions, and sends at most
     * one milestone event per category per call. A milestone fires only while its marker is -1 and
     * the total lies inside its band; the marker then stores the total and all markers are saved.
     * Example: an a2a total of 7 with a2a5Sent at -1 sends the 5 event and stores 7. If the total
     * had jumped from 0 to 12 between calls, only the 10 event would be sent.
     */
    private void countEvents() {
        if (countTracker == null) {
            return;
        }
        // The markers must be loaded first: saveEventCounts unboxes all 24 fields, and they start
        // as null.
        loadEventCounts();
        Long totalA2a = countTracker.getTotalA2a();
        Long totalA2v = countTracker.getTotalA2v();
        Long totalV2v = countTracker.getTotalV2v();
        Long totalV2a = countTracker.getTotalV2a();

        // Total across all four categories. Above 30, the next conversion button press asks for a
        // rating.
        conversionTotal = totalA2a + totalA2v + totalV2a + totalV2v;
        if (30 < conversionTotal) {
            ratingPending = true;
        }
        if (1 <= totalA2a && totalA2a < 5 && a2a1Sent == -1) {
            a2a1Sent = totalA2a;
            saveEventCounts();
            // Each category's events carry another category's total as their value: a2a events
            // send the v2a total, a2v events the v2v total, v2v events the a2v total, and v2a
            // events the a2a total.
            logFirebaseEvent((int) totalV2a.longValue(), "fbEvent_count_a2a_00000001");
        } else if (5 <= totalA2a && totalA2a < 10 && a2a5Sent == -1) {
            a2a5Sent = totalA2a;
            saveEventCounts();
            logFirebaseEvent((int) totalV2a.longValue(), "fbEvent_count_a2a_00000005");
        } else if (10 <= totalA2a && totalA2a < 30 && a2a10Sent == -1) {
            a2a10Sent = totalA2a;
            saveEventCounts();
            logFirebaseEvent((int) totalV2a.longValue(), "fbEvent_count_a2a_00000010");
        } else if (30 <= totalA2a && totalA2a < 50 && a2a30Sent == -1) {
            a2a30Sent = totalA2a;
            saveEventCounts();
            logFirebaseEvent((int) totalV2a.longValue(), "fbEvent_count_a2a_00000030");
        } else if (50 <= totalA2a && totalA2a < 100 && a2a50Sent == -1) {
            a2a50Sent = totalA2a;
            saveEventCounts();
            logFirebaseEvent((int) totalV2a.longValue(), "fbEvent_count_a2a_00000050");
        } else if (100 <= totalA2a && totalA2a < 99999 && a2a100Sent == -1) {
            a2a100Sent = totalA2a;
            saveEventCounts();
            logFirebaseEvent((int) totalV2a.longValue(), "fbEvent_count_a2a_00000100");
        }

        if (1 <= totalA2v && totalA2v < 5 && a2v1Sent == -1) {
            a2v1Sent = totalA2v;
            saveEventCounts();
            logFirebaseEvent((int) totalV2v.longValue(), "fbEvent_count_a2v_00000001");
        } else if (5 <= totalA2v && totalA2v < 10 && a2v5Sent == -1) {
            a2v5Sent = totalA2v;
            saveEventCounts();
            logFirebaseEvent((int) totalV2v.longValue(), "fbEvent_count_a2v_00000005");
        } else if (10 <= totalA2v && totalA2v < 30 && a2v10Sent == -1) {
            a2v10Sent = totalA2v;
            saveEventCounts();
            logFirebaseEvent((int) totalV2v.longValue(), "fbEvent_count_a2v_00000010");
        } else if (30 <= totalA2v && totalA2v < 50 && a2v30Sent == -1) {
            a2v30Sent = totalA2v;
            saveEventCounts();
            logFirebaseEvent((int) totalV2v.longValue(), "fbEvent_count_a2v_00000030");
        } else if (50 <= totalA2v && totalA2v < 100 && a2v50Sent == -1) {
            a2v50Sent = totalA2v;
            saveEventCounts();
            logFirebaseEvent((int) totalV2v.longValue(), "fbEvent_count_a2v_00000050");
        } else if (100 <= totalA2v && totalA2v < 99999 && a2v100Sent == -1) {
            a2v100Sent = totalA2v;
            saveEventCounts();
            logFirebaseEvent((int) totalV2v.longValue(), "fbEvent_count_a2v_00000100");
        }

        if (1 <= totalV2v && totalV2v < 5 && v2v1Sent == -1) {
            v2v1Sent = totalV2v;
            saveEventCounts();
            logFirebaseEvent((int) totalA2v.longValue(), "fbEvent_count_v2v_00000001");
        } else if (5 <= totalV2v && totalV2v < 10 && v2v5Sent == -1) {
            v2v5Sent = totalV2v;
            saveEventCounts();
            logFirebaseEvent((int) totalA2v.longValue(), "fbEvent_count_v2v_00000005");
        } else if (10 <= totalV2v && totalV2v < 30 && v2v10Sent == -1) {
            v2v10Sent = totalV2v;
            saveEventCounts();
            logFirebaseEvent((int) totalA2v.longValue(), "fbEvent_count_v2v_00000010");
        } else if (30 <= totalV2v && totalV2v < 50 && v2v30Sent == -1) {
            v2v30Sent = totalV2v;
            saveEventCounts();
            logFirebaseEvent((int) totalA2v.longValue(), "fbEvent_count_v2v_00000030");
        } else if (50 <= totalV2v && totalV2v < 100 && v2v50Sent == -1) {
            v2v50Sent = totalV2v;
            saveEventCounts();
            logFirebaseEvent((int) totalA2v.longValue(), "fbEvent_count_v2v_00000050");
        } else if (100 <= totalV2v && totalV2v < 99999 && v2v100Sent == -1) {
            v2v100Sent = totalV2v;
            saveEventCounts();
            logFirebaseEvent((int) totalA2v.longValue(), "fbEvent_count_v2v_00000100");
        }

        if (1 <= totalV2a && totalV2a < 5 && v2a1Sent == -1) {
            v2a1Sent = totalV2a;
            saveEventCounts();
            logFirebaseEvent((int) totalA2a.longValue(), "fbEvent_count_v2a_00000001");
        } else if (5 <= totalV2a && totalV2a < 10 && v2a5Sent == -1) {
            v2a5Sent = totalV2a;
            saveEventCounts();
            logFirebaseEvent((int) totalA2a.longValue(), "fbEvent_count_v2a_00000005");
        } else if (10 <= totalV2a && totalV2a < 30 && v2a10Sent == -1) {
            v2a10Sent = totalV2a;
            saveEventCounts();
            logFirebaseEvent((int) totalA2a.longValue(), "fbEvent_count_v2a_00000010");
        } else if (30 <= totalV2a && totalV2a < 50 && v2a30Sent == -1) {
            v2a30Sent = totalV2a;
            saveEventCounts();
            logFirebaseEvent((int) totalA2a.longValue(), "fbEvent_count_v2a_00000030");
        } else if (50 <= totalV2a && totalV2a < 100 && v2a50Sent == -1) {
            v2a50Sent = totalV2a;
            saveEventCounts();
            logFirebaseEvent((int) totalA2a.longValue(), "fbEvent_count_v2a_00000050");
        } else if (100 <= totalV2a && totalV2a < 99999 && v2a100Sent == -1) {
            v2a100Sent = totalV2a;
            saveEventCounts();
            logFirebaseEvent((int) totalA2a.longValue(), "fbEvent_count_v2a_00000100");
        }
    }

    /**
     * Sends one Firebase Analytics event with a single int parameter, "value", unless the
     * AdsDisabledCheck switch is on.
     */
    private void logFirebaseEvent(int value, String event) {
        if (AdsDisabledCheck.isDisabled()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        FirebaseAnalytics.getInstance(this).logEvent(event, bundle);
    }

    /**
     * Hides the banner space and both ad views, then gives the menu button a 50 dp square size
     * pinned to the bottom right of its RelativeLayout parent.
     */
    private void hideAdViews() {
        findViewById(R.id.banner_space).setVisibility(View.GONE);
        findViewById(R.id.adView).setVisibility(View.GONE);
        findViewById(R.id.adView2).setVisibility(View.GONE);

        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                (int) AppFiles.dpToPx(50.0F, this),
                (int) AppFiles.dpToPx(50.0F, this));
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        findViewById(R.id.bMenu).setLayoutParams(menuParams);
    }

    /**
     * Collects the outputs that exist for each convertList entry. When there are none and doneList
     * is empty, it hides the delete, play and edit buttons. It never makes them visible; the
     * callers that restore buttons call showButtons before it.
     */
    private void updateButtonVisibility() {
        List existingOutputs = new ArrayList();
        String fromName;
        String toName;

        for (int i = 0; i < convertList.size(); i++) {
            int slash = 0;
            int dot = 0;
            int suffixPos;

            fromName = (String) convertList.get(i);

            // The output base name is derived as follows. When the file name carries the suffix
            // just before the extension, the base is the part before the suffix. Otherwise it is
            // the name without its extension. A name with no dot after the last slash is used
            // whole. Example: "/in/song.mp4" and "/in/song_modCodec.mp3" both give "<outDir>song",
            // and the suffix is appended afterwards.
            dot = fromName.lastIndexOf('.');

            suffixPos = fromName.lastIndexOf(suffix);
            if (suffix.length() == 0) {
                suffixPos = -1;
            }

            slash = fromName.lastIndexOf('/');

            if (0 < suffixPos && 0 < dot) {
                String suffixPart = null;
                // suffixPart runs from the suffix position up to the extension dot, or to the end when the
                // dot does not come after it. Example: "song_modCodec.mp3" gives "_modCodec".
                if (suffixPos + 1 < dot) {
                    suffixPart = fromName.substring(suffixPos, dot);
                } else {
                    suffixPart = fromName.substring(suffixPos);
                }

                // A suffix found elsewhere in the path, as in "/a_modCodec/x.mp3", yields a part
                // that is not exactly the suffix, so the plain name before the dot ("x") is used.
                if (suffixPart.equals(suffix)) {
                    if (slash + 1 < suffixPos) {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1, suffixPos);
                    } else {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1);
                    }
                } else {
                    if (slash + 1 < dot) {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1, dot);
                    } else {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1);
                    }
                }
            } else {
                if (slash + 1 < dot) {
                    toName = AppFiles.getOutputDir()
                            + fromName.substring(slash + 1, dot);
                } else {
                    toName = AppFiles.getOutputDir()
                            + fromName.substring(slash + 1);
                }
            }

            toName += suffix;

            File newname;

            // Both the audio file for the configured format and an .mp4 are checked, because
            // either conversion of an input lands under this base name.
            if (outputFormat.equals("m4a")) {
                newname = new File(toName + ".m4a");
            } else {
                newname = new File(toName + ".mp3");
            }

            File newname4 = new File(toName + ".mp4");
            if (newname.exists()) {
                existingOutputs.add(newname.getAbsolutePath());
            }
            if (newname4.exists()) {
                existingOutputs.add(newname4.getAbsolutePath());
            }
        }

        if (existingOutputs.size() == 0 && doneList.size() == 0) {
            deleteButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With an empty list, the bottom table and the stop, delete, play and edit buttons are hidden.
     * A non-empty list leaves visibility as it was.
     */
    private void hideBottomButtonsIfEmpty() {
        if (convertList == null
                || convertList.isEmpty()
                || convertList.size() == 0) {
            bottomTable.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * While the conversion service runs, both button tables and the delete, play and edit buttons
     * are taken out of the layout (GONE). When it is not running, only the stop button is hidden.
     * The running check compares class names against the system's running-service list.
     */
    private void updateServiceButtons() {
        if (isServiceRunning(this, mainService.class)) {
            topTable.setVisibility(View.GONE);
            bottomTable.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        } else {
            stopButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads the rename map stored in tmp/editNameHashMap.txt under the app folder, keyed by
     * original name; reverse gives renamed → original instead. The file's charset is detected,
     * falling back to UTF-8 when detection returns null. A missing file, unwritable storage or a
     * read error yields an empty map. Lines without exactly two fields are skipped, and when a key
     * repeats, the later line wins.
     */
    private HashMap readEditNameMap(boolean reverse) {
        HashMap nameh = new HashMap();

        if (AppFiles.isStorageWritable()) {
            try {
                File tmpd = new File(AppFiles.getAppDir() + "tmp");
                // The tmp folder is created here as a side effect, even though this method only
                // reads.
                if (!tmpd.exists()) {
                    tmpd.mkdirs();
                }
                File f = new File(tmpd, "editNameHashMap.txt");
                String data = "";
                String code = null;

                if (f.exists()) {
                    FileEncodingDetector detector = new FileEncodingDetector(f.getPath());
                    code = detector.detect();
                    if (code == null) {
                        data = FileUtils.readFileToString(f, "UTF-8");
                    } else {
                        data = FileUtils.readFileToString(f, code);
                    }
                }
                String[] lines = data.split("\n");
                if (lines != null && 1 <= lines.length) {
                    for (int i = 0; i < lines.length; i++) {
                        String[] vals = lines[i].split(" \\|@\\| ", -1);
                        if (vals.length == 2) {
                            if (reverse) {
                                nameh.put(vals[1], vals[0]);
                            } else {
                                nameh.put(vals[0], vals[1]);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return nameh;
    }

    /**
     * Restores the flags, current path and both lists from the preferences that savePrefs writes,
     * one path per line, dropping blank lines. The saved index is used unless the saved path is
     * found in the list, in which case the path's position wins.
     */
    private void loadPrefsList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioMode = prefs.getBoolean("flagAudio", false);
        fileMode = prefs.getBoolean("flagFile", false);
        mediaPath = prefs.getString("mediaPath", "");
        String list = prefs.getString("convertList", "");
        convertList.clear();
        if (!list.equals("")) {
            String[] lines = list.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].trim().equals("")) {
                    convertList.add(lines[i]);
                }
            }
        }
        list = prefs.getString("doneList", "");
        doneList.clear();
        if (!list.equals("")) {
            String[] lines = list.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].trim().equals("")) {
                    doneList.add(lines[i]);
                }
            }
        }

        currentItemIndex = prefs.getInt("convertListItemNo", 0);
        for (int i = 0; i < convertList.size(); i++) {
            if (convertList.get(i).equals(mediaPath)) {
                currentItemIndex = i;
                break;
            }
        }
    }

    /**
     * Reads the flag pair that saveLastFlags stores, overwriting whatever audioMode and fileMode
     * earlier steps set; onResume uses the result to pick the button images.
     */
    private void loadLastFlags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        audioMode = prefs.getBoolean("flagAudioLast", false);
        fileMode = prefs.getBoolean("flagFileLast", false);
    }

    /**
     * The isNoAds preference only sets adsDisabled here. The AdsDisabledCheck switch also hides
     * the ad views at once.
     */
    private void checkNoAds() {
        final SharedPreferences sp
                = PreferenceManager.getDefaultSharedPreferences(this);
        adsDisabled = sp.getBoolean("isNoAds", false);
        if (AdsDisabledCheck.isDisabled()) {
            adsDisabled = true;
            hideAdViews();
        }
    }

    /**
     * When the service is not running and the goingMediaPath preference holds something other than
     * "done" (its default), the file at that path is deleted if it exists. A toast then reports
     * the last conversion as failed, naming that path, and the done count is refreshed.
     */
    private void checkFailedConversion() {
        if (!isServiceRunning(this, mainService.class)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String going = prefs.getString("goingMediaPath", "done");
            if (!going.equals("done")) {
                File f = new File(going);
                if (f.exists()) {
                    f.delete();

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.toast_lastConversionIsFailed,
                                    going),
                            Toast.LENGTH_LONG).show();
                    scheduleDoneCountUpdate(true);
                }
            }
        }
    }

    /**
     * Each marker defaults to -1, meaning not yet sent. The preference keys are the event names
     * themselves.
     */
    private void loadEventCounts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        a2a1Sent = prefs.getLong("fbEvent_count_a2a_00000001", -1);
        a2a5Sent = prefs.getLong("fbEvent_count_a2a_00000005", -1);
        a2a10Sent = prefs.getLong("fbEvent_count_a2a_00000010", -1);
        a2a30Sent = prefs.getLong("fbEvent_count_a2a_00000030", -1);
        a2a50Sent = prefs.getLong("fbEvent_count_a2a_00000050", -1);
        a2a100Sent = prefs.getLong("fbEvent_count_a2a_00000100", -1);

        a2v1Sent = prefs.getLong("fbEvent_count_a2v_00000001", -1);
        a2v5Sent = prefs.getLong("fbEvent_count_a2v_00000005", -1);
        a2v10Sent = prefs.getLong("fbEvent_count_a2v_00000010", -1);
        a2v30Sent = prefs.getLong("fbEvent_count_a2v_00000030", -1);
        a2v50Sent = prefs.getLong("fbEvent_count_a2v_00000050", -1);
        a2v100Sent = prefs.getLong("fbEvent_count_a2v_00000100", -1);

        v2v1Sent = prefs.getLong("fbEvent_count_v2v_00000001", -1);
        v2v5Sent = prefs.getLong("fbEvent_count_v2v_00000005", -1);
        v2v10Sent = prefs.getLong("fbEvent_count_v2v_00000010", -1);
        v2v30Sent = prefs.getLong("fbEvent_count_v2v_00000030", -1);
        v2v50Sent = prefs.getLong("fbEvent_count_v2v_00000050", -1);
        v2v100Sent = prefs.getLong("fbEvent_count_v2v_00000100", -1);

        v2a1Sent = prefs.getLong("fbEvent_count_v2a_00000001", -1);
        v2a5Sent = prefs.getLong("fbEvent_count_v2a_00000005", -1);
        v2a10Sent = prefs.getLong("fbEvent_count_v2a_00000010", -1);
        v2a30Sent = prefs.getLong("fbEvent_count_v2a_00000030", -1);
        v2a50Sent = prefs.getLong("fbEvent_count_v2a_00000050", -1);
        v2a100Sent = prefs.getLong("fbEvent_count_v2a_00000100", -1);
    }

    /**
     * Returns the parsed value, or the default on any NumberFormatException; null, empty and
     * out-of-range strings all raise that exception.
     */
    public static int parseIntOr(final String str, final int defaultInt) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return defaultInt;
        }
    }

    /**
     * Long version of parseIntOr. The default is returned exactly as passed in.
     */
    public static Long parseLongOr(final String str, final Long defaultValue) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * When PermissionUtil.check reports anything other than 1, a toast asks for permission. On the
     * first call the runtime request goes out with the Android 13 set or the legacy set, under
     * request code 1. On later calls in this instance, the calling thread sleeps 3 s and then the
     * activity finishes. onResume runs this again after the system dialog closes, so a refusal
     * leads to the finishing branch.
     */
    private void checkPermission() {
        if (PermissionUtil.check(this) != 1) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.toast_permission_required),
                    Toast.LENGTH_LONG).show();
            if (permissionRetries == 0) {
                permissionRetries++;
                if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
                    ActivityCompat.requestPermissions(this, PermissionUtil.permissionsApi33, 1);
                } else {
                    ActivityCompat.requestPermissions(this, PermissionUtil.permissionsLegacy, 1);
                }
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                }
                finish();
            }
        }
    }

    /**
     * Popup with two choices. Each one closes the popup, clears the message text, saves fileMode
     * as false along with the audioMode chosen by the calling button, and opens a screen without
     * keeping it in the back stack: the file list picker or the play-list screen.
     */
    private void showFilePickMenu() {
        final PopupHelper popup = new PopupHelper(this);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.util_popup_file_pick_serch, null);
        v.findViewById(R.id.btnPopupFilePick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                ffmpegMessageView.setText("");
                fileMode = false;
                saveFlags();
                Intent intent = new Intent(hostActivity, Util_ActivityListFilesPick.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });
        v.findViewById(R.id.btnPopupFileSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
                ffmpegMessageView.setText("");
                fileMode = false;
                saveFlags();
                Intent intent = new Intent(hostActivity, mainActivity_listPlayList.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });

        popup.setContentView(v);
        popup.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        popup.setWidth(-1.0);
        popup.getPopupWindow().setOutsideTouchable(true);
        popup.getPopupWindow().setFocusable(true);
        popup.showAt(R.id.rlRoot);
    }

    /**
     * Shows the input file name and the output path it would produce in the current
     * conversionMode, and stores outputBasePath. A null or empty argument changes nothing. A path
     * that already carries the suffix clears mediaPath and the from/to and done texts, so the
     * conversion handlers then start nothing. Example: "/in/song.mp4" with suffix "_modCodec" in
     * mode 2 shows "song.mp4" to "<outDir>song_modCodec.mp4". In mode 0 the target reads
     * "…song_modCodec.mp4 or .mp3".
     */
    private void setFromToText(String s) {
        if (s == null) {
            return;
        }
        if (s.equals("")) {
            return;
        }

        String frName;

        mediaPath = s;

        int dot = mediaPath.lastIndexOf('.');
        int suffixPos = mediaPath.lastIndexOf(suffix);
        if (suffix.length() == 0) {
            suffixPos = -1;
        }
        // The path is rejected only when the suffix sits right before the extension or at the very
        // end of the path; a suffix elsewhere yields a part that is not exactly the suffix.
        if (0 < suffixPos && 0 < dot) {
            String suffixPart = null;
            if (suffixPos + 1 < dot) {
                suffixPart = mediaPath.substring(suffixPos, dot);
            } else {
                suffixPart = mediaPath.substring(suffixPos);
            }

            if (suffixPart.equals(suffix)) {
                mediaPath = "";
                fromToView.setText("");
                doneCountView.setText("");
                return;
            } else {
                frName = mediaPath.substring(0, dot);
            }
        } else {
            if (0 < dot) {
                frName = mediaPath.substring(0, dot);
            } else {
                frName = mediaPath;
            }
        }

        String extension = "";

        if (0 < dot) {
            extension = mediaPath.substring(dot);
        }

        int i = frName.lastIndexOf('/') + 1;
        String fileName = frName.substring(i) + extension;
        // outputBasePath is the output path without suffix and extension, e.g. "/a/song.mp4" gives
        // "<outDir>song".
        outputBasePath = AppFiles.getOutputDir() + frName.substring(i);

        String toPath;
        if (conversionMode == 0) {
            if (outputFormat.equals("m4a")) {
                toPath = outputBasePath + suffix + ".mp4 or .m4a";
            } else {
                toPath = outputBasePath + suffix + ".mp4 or .mp3";
            }
            fromToView.setText(getString(R.string.view_txFromTo_fromTo, fileName, toPath));
        } else if (conversionMode == 1) {
            if (outputFormat.equals("m4a")) {
                toPath = outputBasePath + suffix + ".m4a";
            } else {
                toPath = outputBasePath + suffix + ".mp3";
            }
            fromToView.setText(getString(R.string.view_txFromTo_fromTo, fileName, toPath));
        } else {
            toPath = outputBasePath + suffix + ".mp4";
            fromToView.setText(getString(R.string.view_txFromTo_fromTo, fileName, toPath));
        }

        // Rebuilding the path from its parts gives back the input path unchanged.
        mediaPath = frName + extension;
    }

    /**
     * Opens the tag and name editor for the selected paths. Title, album and artist are read from
     * each existing file, with jaudiotagger first and MediaMetadataRetriever as the fallback, and
     * then merged: the first non-empty value is kept, equal values keep it, and any disagreement
     * turns the field into a single space. With several readable files, the name field shows the
     * multiple-files text and is locked. However the popup closes, the list dialog is shown again.
     */
    private void showEditPopup(final AlertDialog dialog, final ArrayAdapter adapter
            , final String[] items, final HashSet selected) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean flagSjis = prefs.getBoolean("flagSjis", false);

        String name = "";
        String title = "";
        String album = "";
        String artist = "";
        // selected holds Integer positions into items, filled by the list dialog's click handler.
        for (Integer index : (HashSet<Integer>) selected) {
            File f = new File(items[index]);
            if (f.exists()) {
                try {
                    String t1 = "";
                    String al1 = "";
                    String ar1 = "";
                    AudioFile audio = null;
                    Tag tag = null;
                    try {
                        audio = AudioFileIO.read(f);
                        tag = audio.getTag();
                        t1 = tag.getFirst(FieldKey.TITLE);
                        al1 = tag.getFirst(FieldKey.ALBUM);
                        ar1 = tag.getFirst(FieldKey.ALBUM_ARTIST);
                    } catch (Exception e) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(f.getPath());
                        t1 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        al1 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                        ar1 = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        retriever.release();
                        if (t1 == null) {
                            t1 = "";
                        }
                        if (al1 == null) {
                            al1 = "";
                        }
                        if (ar1 == null) {
                            ar1 = "";
                        }
                    }

                    // With the flagSjis setting, each value's characters are turned back into
                    // bytes, one byte per character (ISO-8859-1), and decoded as Shift_JIS.
                    if (flagSjis) {
                        byte[] temp = t1.getBytes("ISO_8859_1");
                        t1 = new String(temp, "Shift_JIS");
                        temp = al1.getBytes("ISO_8859_1");
                        al1 = new String(temp, "Shift_JIS");
                        temp = ar1.getBytes("ISO_8859_1");
                        ar1 = new String(temp, "Shift_JIS");
                    }

                    // The name field shows the first readable file's name, and switches to the
                    // multiple-files text once a second readable file is seen.
                    if (!name.isEmpty()) {
                        name = getString(R.string.view_popupEdit_hasFiles);
                    } else {
                        name = f.getName();
                    }
                    // Examples: titles "A" then "A" show "A"; "A" then "B" show " "; "" then "A"
                    // show "A"; "A" then "" show " ".
                    if (title.isEmpty() && !t1.isEmpty()) {
                        title = t1;
                    } else if (title.equals(t1)) {
                    } else {
                        title = " ";
                    }
                    if (album.isEmpty() && !al1.isEmpty()) {
                        album = al1;
                    } else if (album.equals(al1)) {
                    } else {
                        album = " ";
                    }
                    if (artist.isEmpty() && !ar1.isEmpty()) {
                        artist = ar1;
                    } else if (artist.equals(ar1)) {
                    } else {
                        artist = " ";
                    }
                } catch (Exception e) {
                    System.err.println("hogehoge Unable to extract tag");
                }
            }
        }

        final PopupHelper popup = new PopupHelper(hostActivity);
        LayoutInflater inflater = hostActivity.getLayoutInflater();
        View v = inflater.inflate(R.layout.util_popup_edit, null);
        Button cancelButton = (Button) v.findViewById(R.id.btnCancel);
        Button saveButton = (Button) v.findViewById(R.id.btnSave);
        final EditText eName = (EditText) v.findViewById(R.id.edtName);
        final EditText eTitle = (EditText) v.findViewById(R.id.edtTitle);
        final EditText eAlbum = (EditText) v.findViewById(R.id.edtAlbum);
        final EditText eArtist = (EditText) v.findViewById(R.id.edtArtist);

        eName.setText(name);
        eTitle.setText(title);
        eAlbum.setText(album);
        eArtist.setText(artist);

        // With multiple files, the name field is locked and greyed out, leaving only the tags
        // editable, and focus moves to the title.
        if (name.equals(getString(R.string.view_popupEdit_hasFiles))) {
            eName.setFocusable(false);
            eName.setEnabled(false);
            eName.setTextColor(
                    ContextCompat.getColor(
                            getApplicationContext(),
                            R.color.darkGray));
            eTitle.requestFocus();
        } else {
            eName.setFocusable(true);
            eName.setEnabled(true);
            eName.setTextColor(
                    ContextCompat.getColor(
                            getApplicationContext(),
                            R.color.black));
            eName.requestFocus();
        }

        // The starting values are kept so that saving writes only the fields whose text was
        // changed.
        final String title0 = title;
        final String album0 = album;
        final String artist0 = artist;
        final String name0 = name;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.getPopupWindow().isShowing()) {
                    popup.getPopupWindow().dismiss();
                }

                // Both directions of the rename map: nameh is original → renamed, and nameh0 is
                // renamed → original.
                HashMap nameh = readEditNameMap(false);
                HashMap nameh0 = readEditNameMap(true);

                AudioFile audio = null;
                Tag tag = null;
                boolean nameChanged = false;
                for (Integer index : (HashSet<Integer>) selected) {
                    File f = new File(items[index]);

                    if (f.exists()) {
                        try {
                            audio = AudioFileIO.read(f);
                            tag = audio.getTag();
                            // Only fields whose text differs from its starting value are written,
                            // and they are written to every selected file. An artist edit sets
                            // both album artist and artist. A file whose tags cannot be read or
                            // written is skipped without notice.
                            if (!title0.equals(eTitle.getText().toString())) {
                                tag.setField(FieldKey.TITLE, eTitle.getText().toString());
                            }
                            if (!album0.equals(eAlbum.getText().toString())) {
                                tag.setField(FieldKey.ALBUM, eAlbum.getText().toString());
                            }
                            if (!artist0.equals(eArtist.getText().toString())) {
                                tag.setField(FieldKey.ALBUM_ARTIST, eArtist.getText().toString());
                                tag.setField(FieldKey.ARTIST, eArtist.getText().toString());
                            }
                            audio.commit();
                        } catch (Exception e) {
                        }

                        try {
                            // Renames only when the name text changed and is not blank. With
                            // several files the name field is locked and keeps its starting text,
                            // so this applies to a single file.
                            if (!name0.equals(eName.getText().toString())
                                    && !eName.getText().toString().trim().isEmpty()) {
                                File f2 = new File(f.getParent() + "/" + eName.getText().toString().trim());
                                // A failed rename leaves the rename map and the dialog entry as
                                // they were.
                                if (!f.renameTo(f2)) {
                                    throw new IOException("could not rename " + f + " to " + f2);
                                }
                                nameChanged = true;
                                String originalName = name0;
                                // Keeps the map keyed by the first name a file had. Renaming an
                                // already renamed file replaces its entry, and renaming it back to
                                // the first name drops the entry. Example: with a→b stored,
                                // renaming b to c removes a→b and stores a→c; renaming c back to a
                                // stores nothing.
                                if (nameh0.containsKey(originalName)) {
                                    nameh.remove(nameh0.get(name0));
                                    originalName = (String) nameh0.get(name0);
                                }
                                if (!originalName.equals(eName.getText().toString().trim())) {
                                    nameh.put(originalName, eName.getText().toString().trim());
                                }
                                // The dialog entry becomes the new file's path, so the reopened list
                                // shows it and can edit it again.
                                items[index] = f2.getPath();
                                adapter.notifyDataSetChanged();
                                nameChanged = true;
                            }
                        } catch (Exception e) {
                            System.err.println("hogehoge Unable to extract tag");
                        }
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(f));
                        sendBroadcast(intent);
                    }
                }
                // The map file is rewritten only when a rename happened.
                if (nameChanged) {
                    saveEditNameMap(nameh);
                }
                // Pending state from a write-permission round trip is cleared once saving is done.
                pendingEditDialog = null;
                pendingAdapter = null;
                pendingPaths = null;
                pendingSelection = null;
            }
        });

        popup.setContentView(v);
        popup.setGravity(Gravity.TOP);
        popup.setWidth(-1.0);
        popup.getPopupWindow().setOutsideTouchable(true);
        popup.getPopupWindow().setFocusable(true);
        // Any dismissal, whether by cancel, save or a touch outside, brings the list dialog back.
        popup.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dialog.show();
            }
        });

        popup.showAt(R.id.rlRoot);
    }

    /**
     * Hands the help dialog created by showTipRunnable to the ExplainHost caller; it is null until
     * that dialog has been created.
     */
    @Override
    public ExplainDialogFragment getExplainDialog() {
        return explainDialog;
    }

    /**
     * If every selected file that exists is writable, the editor opens straight away. Otherwise
     * the dialog, adapter, paths and selection are parked in the pending fields, the scan retry
     * count is reset, and MediaStore write access is requested for the unwritable files.
     * onActivityResult opens the editor once that access is granted.
     */
    private void checkEditPermissionThenEdit(
            AlertDialog dialog,
            ArrayAdapter adapter,
            String[] items,
            HashSet selected) {
        List unwritableFiles = new ArrayList();
        for (Integer index : (HashSet<Integer>) selected) {
            File f = new File(items[index]);
            if (f.exists() && !f.canWrite()) {
                Log.i("hoge", "name:" + f.getName());
                unwritableFiles.add(f);
            }
        }
        if (unwritableFiles.size() > 0) {
            pendingEditDialog = dialog;
            pendingAdapter = adapter;
            pendingPaths = items;
            pendingSelection = selected;
            scanRetryCount = 0;
            requestMediaStoreAccess(unwritableFiles, 2);
        } else {
            showEditPopup(dialog, adapter, items, selected);
        }
    }

    /* mode 1: ゴミ箱へ移動の許可, それ以外: 書き込みの許可 */
    private void requestMediaStoreAccess(List files, int mode) {
        // Converts the files into MediaStore content URIs and, on Android 11 and newer, launches
        // the system trash confirmation (mode 1, request 777) or the write confirmation (any other
        // mode, request 778). A file found in the audio index gets an audio URI, and one in the
        // video index gets a video URI. A file in neither index waits for media scanning for up to
        // SCAN_RETRY_LIMIT retries and then gets both URIs. Files with no MediaStore row are sent
        // to the scanner. Below Android 11, nothing is requested.
        Set audioPaths = new HashSet(MediaItem.getMediaPaths(this, true));
        Set videoPaths = new HashSet(MediaItem.getMediaPaths(this, false));
        List mediaUris = new ArrayList();
        boolean notIndexed = false;

        // Reset to a value other than the not-registered id, so the check below passes unless some
        // file in this pass had no row.
        pendingMediaId = 999999998L;

        for (int i = 0; i < files.size(); i++) {
            String path = ((File) files.get(i)).getAbsolutePath();
            long mediaId = findMediaId(path, this);
            /* 999999999L: MediaStore に未登録 */
            if (mediaId == 999999999L) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(((File) files.get(i)));
                intent.setData(uri);
                MainActivity.this.sendBroadcast(intent);

                pendingMediaFiles = files;
                pendingMode = mode;
                pendingMediaId = mediaId;
            }

            // The id comes from the files table and is appended to the audio or video collection
            // URI.
            if (audioPaths.contains(path)) {
                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                        mediaId);
                mediaUris.add(contentUri);
                Log.i("hogehoge", "audio_add");
            }
            if (videoPaths.contains(path)) {
                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                        mediaId);
                mediaUris.add(contentUri);
                Log.i("hogehoge", "video_add");
            }
            if (!audioPaths.contains(path)
                    && !videoPaths.contains(path)) {
                if (scanRetryCount < SCAN_RETRY_LIMIT) {
                    notIndexed = true;
                } else {
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                            mediaId);
                    mediaUris.add(contentUri);

                    contentUri = ContentUris.withAppendedId(
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                            mediaId);
                    mediaUris.add(contentUri);
                    Log.i("hogehoge", "audo and video_add:" + path);
                }
            }
        }
        // Goes ahead when every file had an id and was indexed, or once the retries are used up;
        // in that second case, the URIs built so far are sent as they are.
        if ((pendingMediaId != 999999999L && !notIndexed) || scanRetryCount >= SCAN_RETRY_LIMIT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent pi = null;
                int requestCode;
                if (mode == 1) {
                    pi = MediaStore.createTrashRequest(
                            getContentResolver(),
                            mediaUris,
                            true);
                    Log.i("hoge", "to delete:" + mediaUris);
                    requestCode = 777;
                } else {
                    pi = MediaStore.createWriteRequest(
                            getContentResolver(),
                            mediaUris);
                    Log.i("hoge", "to write:" + mediaUris);
                    requestCode = 778;
                }
                try {
                    startIntentSenderForResult(
                            pi.getIntentSender(),
                            requestCode,
                            null,
                            0,
                            0,
                            0);
                } catch (IntentSender.SendIntentException e) {
                    Log.i("hoge", "e:" + e);
                }
            }
            return;
        }
        Log.i("hogehoge", "post count:" + scanRetryCount +
                "  mediaID:" + pendingMediaId);
        // Retry path: the files and mode are parked for scanRetryRunnable, which increments the
        // count and calls this method again.
        pendingMediaFiles = files;
        pendingMode = mode;
        mainHandler.postDelayed(scanRetryRunnable, SCAN_RETRY_DELAY_MS);
    }

    /**
     * Stores audioMode and fileMode as the current flags; commit writes them synchronously before
     * returning.
     */
    private void saveFlags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("flagAudio", audioMode);
        edit.putBoolean("flagFile", fileMode);
        edit.commit();
    }

    /**
     * Stores the same pair under the last-flag keys that loadLastFlags reads in onResume. In this
     * class, onCreate is the only caller, when the activity is launched with a mediaPath extra.
     */
    private void saveLastFlags() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("flagAudioLast", audioMode);
        edit.putBoolean("flagFileLast", fileMode);
        edit.commit();
    }

    /**
     * Saves the current path, the flags, both lists joined with newlines, and the current index,
     * in the layout that loadPrefsList reads. Nothing is saved while mediaPath is empty.
     */
    private void savePrefs() {
        if (!mediaPath.equals("")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("mediaPath", mediaPath);
            edit.putBoolean("flagAudio", audioMode);
            edit.putBoolean("flagFile", fileMode);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < convertList.size(); i++) {
                sb.append((String) convertList.get(i));
                sb.append("\n");
            }
            edit.putString("convertList", sb.toString());
            sb = new StringBuilder();
            for (int i = 0; i < doneList.size(); i++) {
                sb.append((String) doneList.get(i));
                sb.append("\n");
            }
            edit.putString("doneList", sb.toString());
            edit.putInt("convertListItemNo", currentItemIndex);
            edit.commit();
        }
    }

    /**
     * Writes all 24 markers in one commit. The fields must be loaded first, because a null Long
     * cannot be unboxed for putLong.
     */
    private void saveEventCounts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("fbEvent_count_a2a_00000001", a2a1Sent);
        edit.putLong("fbEvent_count_a2a_00000005", a2a5Sent);
        edit.putLong("fbEvent_count_a2a_00000010", a2a10Sent);
        edit.putLong("fbEvent_count_a2a_00000030", a2a30Sent);
        edit.putLong("fbEvent_count_a2a_00000050", a2a50Sent);
        edit.putLong("fbEvent_count_a2a_00000100", a2a100Sent);
        edit.putLong("fbEvent_count_a2v_00000001", a2v1Sent);
        edit.putLong("fbEvent_count_a2v_00000005", a2v5Sent);
        edit.putLong("fbEvent_count_a2v_00000010", a2v10Sent);
        edit.putLong("fbEvent_count_a2v_00000030", a2v30Sent);
        edit.putLong("fbEvent_count_a2v_00000050", a2v50Sent);
        edit.putLong("fbEvent_count_a2v_00000100", a2v100Sent);
        edit.putLong("fbEvent_count_v2v_00000001", v2v1Sent);
        edit.putLong("fbEvent_count_v2v_00000005", v2v5Sent);
        edit.putLong("fbEvent_count_v2v_00000010", v2v10Sent);
        edit.putLong("fbEvent_count_v2v_00000030", v2v30Sent);
        edit.putLong("fbEvent_count_v2v_00000050", v2v50Sent);
        edit.putLong("fbEvent_count_v2v_00000100", v2v100Sent);
        edit.putLong("fbEvent_count_v2a_00000001", v2a1Sent);
        edit.putLong("fbEvent_count_v2a_00000005", v2a5Sent);
        edit.putLong("fbEvent_count_v2a_00000010", v2a10Sent);
        edit.putLong("fbEvent_count_v2a_00000030", v2a30Sent);
        edit.putLong("fbEvent_count_v2a_00000050", v2a50Sent);
        edit.putLong("fbEvent_count_v2a_00000100", v2a100Sent);
        edit.commit();
    }

    /**
     * Rebuilds the drawer list from convertList, showing names without folders, and highlights the
     * current row. Each name is coloured by its outputs: gray when the name contains the suffix,
     * pink when both the audio output and the .mp4 exist, light blue for audio only, and green for
     * .mp4 only. Otherwise the text colour is left unchanged.
     */
    private void refreshFileList() {
        String fName;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < convertList.size(); i++) {
            fName = (String) convertList.get(i);
            int slash = fName.lastIndexOf('/');
            if (slash == -1) {
                sb.append(fName);
            } else {
                sb.append(fName.substring(slash + 1));
            }
            sb.append("\n");
        }

        // Splitting the joined text on newlines drops only trailing empty strings, so an empty
        // list still yields one blank row.
        ColoredFileAdapter adapter = new ColoredFileAdapter(this, sb.toString().split("\n", 0)) {
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView nameView = (TextView) row.findViewById(R.id.txt);

                // Row background: dark yellow for currentItemIndex and dark gray for every other
                // row.
                if (position == MainActivity.this.currentItemIndex) {
                    nameView.setBackgroundColor(
                            ContextCompat.getColor(
                                    MainActivity.this.getApplicationContext(),
                                    R.color.darkYellow));
                } else {
                    nameView.setBackgroundColor(
                            ContextCompat.getColor(
                                    MainActivity.this.getApplicationContext(),
                                    R.color.darkGray));
                }

                String fromName = nameView.getText().toString();

                if (fromName.lastIndexOf(MainActivity.this.suffix) > 0
                        && MainActivity.this.suffix.length() > 0) {
                    nameView.setTextColor(ContextCompat.getColor(
                            MainActivity.this.getApplicationContext(), R.color.gray));
                } else {
                    int dot = fromName.lastIndexOf('.');
                    if (dot > 0) {
                        fromName = fromName.substring(0, dot);
                    }

                    File newname;

                    if (MainActivity.this.outputFormat.equals("m4a")) {
                        newname = new File(AppFiles.getOutputDir() + fromName + MainActivity.this.suffix + ".m4a");
                    } else {
                        newname = new File(AppFiles.getOutputDir() + fromName + MainActivity.this.suffix + ".mp3");
                    }

                    File newname4 = new File(AppFiles.getOutputDir() + fromName + MainActivity.this.suffix + ".mp4");

                    if (newname.exists() && newname4.exists()) {
                        nameView.setTextColor(ContextCompat.getColor(
                                MainActivity.this.getApplicationContext(), R.color.pink));

                    } else if (newname.exists()) {
                        nameView.setTextColor(ContextCompat.getColor(
                                MainActivity.this.getApplicationContext(), R.color.lightBlue));

                    } else if (newname4.exists()) {
                        nameView.setTextColor(ContextCompat.getColor(
                                MainActivity.this.getApplicationContext(), R.color.green));
                    }
                }
                return row;
            }
        };

        fileListView.setAdapter(adapter);
        fileListView.setItemChecked(currentItemIndex, true);
    }

    /**
     * Makes both tables and the stop, delete, play and edit buttons visible, and clears a leftover
     * running text. Callers then hide whatever does not apply.
     */
    private void showButtons() {
        topTable.setVisibility(View.VISIBLE);
        bottomTable.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);

        if (statusView.getText().equals(
                getString(R.string.view_tx_running))) {
            statusView.setText("");
        }
    }

    /**
     * A finished request always replaces any queued count. A non-finished request is dropped when
     * the from/to text is unchanged since the last count or a count is in progress, so repeated
     * fromTo messages for the same item trigger no new count. The queued runnable is removed
     * before posting, which leaves at most one pending, and posting with a 0 delay runs it after
     * the current main-thread message.
     */
    private void scheduleDoneCountUpdate(boolean finished) {
        if (finished
                || !lastFromToText.equals(fromToView.getText().toString())) {
        } else {
            return;
        }
        if (finished
                || !doneCountUpdating) {
        } else {
            return;
        }

        mainHandler.removeCallbacks(doneCountRunnable);
        doneCountFinished = finished;
        mainHandler.postDelayed(doneCountRunnable, 0);
    }

    /**
     * Lists every existing output of the convert and done lists in a multi-choice dialog,
     * including files renamed through the edit popup, which are found through the rename map.
     * Pressing OK with at least one item checked goes to the permission check and then to the
     * editor. Nothing opens when no output exists.
     */
    public void showEditDialog() {
        final List editExistList = new ArrayList();
        String fromName;
        String toName;

        final List allFileList = new ArrayList();
        for (int i = 0; i < convertList.size(); i++) {
            allFileList.add(convertList.get(i));
        }
        for (int i = 0; i < doneList.size(); i++) {
            allFileList.add(doneList.get(i));
        }

        final HashMap nameh = readEditNameMap(false);

        for (int i = 0; i < allFileList.size(); i++) {
            int slash = 0;
            int dot = 0;
            int suffixPos;

            fromName = (String) allFileList.get(i);

            dot = fromName.lastIndexOf('.');

            suffixPos = fromName.lastIndexOf(suffix);
            if (suffix.length() == 0) {
                suffixPos = -1;
            }

            slash = fromName.lastIndexOf('/');

            if (0 < suffixPos && 0 < dot) {
                String suffixPart = null;
                if (suffixPos + 1 < dot) {
                    suffixPart = fromName.substring(suffixPos, dot);
                } else {
                    suffixPart = fromName.substring(suffixPos);
                }

                if (suffixPart.equals(suffix)) {
                    if (slash + 1 < suffixPos) {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1, suffixPos);
                    } else {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1);
                    }
                } else {
                    if (slash + 1 < dot) {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1, dot);
                    } else {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1);
                    }
                }
            } else {
                if (slash + 1 < dot) {
                    toName = AppFiles.getOutputDir()
                            + fromName.substring(slash + 1, dot);
                } else {
                    toName = AppFiles.getOutputDir()
                            + fromName.substring(slash + 1);
                }
            }

            toName += suffix;

            File name;

            if (outputFormat.equals("m4a")) {
                name = new File(toName + ".m4a");
            } else {
                name = new File(toName + ".mp3");
            }

            File name4 = new File(toName + ".mp4");
            if (name.exists()) {
                editExistList.add(name.getAbsolutePath());
            }
            if (name4.exists()) {
                editExistList.add(name4.getAbsolutePath());
            }

            // A renamed output sits in the same folder under the name that the map gives for the
            // derived name, and it is listed only if it still exists.
            if (nameh.containsKey(name.getName())) {
                File f
                        = new File(name.getParent()
                        + "/" + (String) nameh.get(name.getName()));
                if (f.exists()) {
                    editExistList.add(f.getAbsolutePath());
                }
            }
            if (nameh.containsKey(name4.getName())) {
                File f
                        = new File(name4.getParent()
                        + "/" + (String) nameh.get(name4.getName()));
                if (f.exists()) {
                    editExistList.add(f.getAbsolutePath());
                }
            }
        }

        if (editExistList.size() == 0) {
            return;
        }

        // items is shared with the popup, which replaces an entry with the renamed path after a
        // rename; selected holds the checked positions.
        final String[] items = (String[]) editExistList
                .toArray(new String[0]);
        final HashSet selected = new HashSet();

        final AlertDialog.Builder dialogbuilder =
                new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View titleView = inflater.inflate(R.layout.alertdialog_custom_title,
                (ViewGroup) findViewById(R.id.layout_root));
        TextView title = (TextView) titleView.findViewById(R.id.title);
        title.setText(getString(R.string.alertDialog_edit_title));
        final ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(),
                R.layout.alertdialog_custom_listitem_multi,
                items);

        // The previous dialog is dismissed, so the field refers only to the dialog built below.
        if (editDialog != null) {
            editDialog.dismiss();
            editDialog = null;
        }

        dialogbuilder.setCustomTitle(titleView)
                .setAdapter(adapter, null)
                .setPositiveButton(getString(R.string.alertDialog_edit_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // editDialog is passed on instead of the clicked dialog, so the
                                // popup can show the same list again.
                                if (selected.size() > 0) {
                                    checkEditPermissionThenEdit(
                                            editDialog,
                                            adapter,
                                            items,
                                            selected);
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.alertDialog_common_cancel),
                        null);

        editDialog = dialogbuilder.create();

        editDialog.getListView().setItemsCanFocus(false);
        editDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        editDialog.getListView()
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        // Reads the list's own checked state for the clicked row and mirrors it
                        // into selected, adding the position when checked and removing it when
                        // unchecked.
                        SparseBooleanArray checked = editDialog.getListView().getCheckedItemPositions();
                        boolean isChecked = false;

                        for (int index = 0; index < checked.size(); index++) {
                            if (checked.keyAt(index) == position) {
                                isChecked = checked.valueAt(index);
                            }
                        }

                        if (isChecked) {
                            if (!selected.contains(position)) {
                                selected.add(position);
                            }
                        } else {
                            if (selected.contains(position)) {
                                selected.remove(position);
                            }
                        }
                    }
                });
        editDialog.show();
    }

    /**
     * Queries the MediaStore files table for rows whose _data column equals path, and returns the
     * _id of the last matching row. It returns 999999999L when nothing matches or the query
     * returns no cursor.
     */
    public long findMediaId(String path, Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        String[] args = {path};
        Cursor cursor = resolver.query(filesUri, new String[]{"_id"},
                new StringBuilder().append("_data").append("=?").toString(), args, null);
        long id = 999999999L;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                id = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Compares the class's full name with each entry of the running-service list from
     * ActivityManager, and returns true at the first match.
     */
    public boolean isServiceRunning(Context context, Class c) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo r : rs) {
            if (c.getName().equals(r.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the format setting with "mp3" as the default and writes it back, so the key exists
     * afterwards, even on first run.
     */
    public void loadOutputFormat() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        outputFormat = prefs.getString("toMp3OrM4a", "mp3");
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("toMp3OrM4a", outputFormat);
        edit.commit();
    }

    /**
     * Defaults to "_modCodec" when the setting is unset. An empty stored suffix turns off the
     * suffix matching in the name derivations.
     */
    public void loadSuffix() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        suffix = prefs.getString("suffix", "_modCodec");
    }

    /**
     * Collects the same outputs as showEditDialog into a multi-choice delete dialog. When none are
     * found and the done list is empty, the saved done list file is removed and the count
     * refreshed. On confirm, each chosen file is deleted. Files that remain go to a MediaStore
     * trash request, rename map entries for deleted renamed files are dropped, and done entries
     * with the same base name are taken out of doneList.
     */
    public void showDeleteDialog() {
        List deleteExistList = new ArrayList();

        List allFileList = new ArrayList();
        for (int i = 0; i < convertList.size(); i++) {
            allFileList.add(convertList.get(i));
        }
        for (int i = 0; i < doneList.size(); i++) {
            allFileList.add(doneList.get(i));
        }

        HashMap nameh = readEditNameMap(false);

        for (int i = 0; i < allFileList.size(); i++) {
            int slash = 0;
            int dot = 0;
            int suffixPos;

            String fromName = (String) allFileList.get(i);

            dot = fromName.lastIndexOf('.');

            suffixPos = fromName.lastIndexOf(suffix);
            if (suffix.length() == 0) {
                suffixPos = -1;
            }

            slash = fromName.lastIndexOf('/');

            String toName = null;
            if (0 < suffixPos && 0 < dot) {
                String suffixPart = null;
                if (suffixPos + 1 < dot) {
                    suffixPart = fromName.substring(suffixPos, dot);
                } else {
                    suffixPart = fromName.substring(suffixPos);
                }

                if (suffixPart.equals(suffix)) {
                    if (slash + 1 < suffixPos) {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1, suffixPos);
                    } else {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1);
                    }
                } else {
                    if (slash + 1 < dot) {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1, dot);
                    } else {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1);
                    }
                }
            } else {
                if (slash + 1 < dot) {
                    toName = AppFiles.getOutputDir()
                            + fromName.substring(slash + 1, dot);
                } else {
                    toName = AppFiles.getOutputDir()
                            + fromName.substring(slash + 1);
                }
            }

            toName += suffix;

            File name;

            if (outputFormat.equals("m4a")) {
                name = new File(toName + ".m4a");
            } else {
                name = new File(toName + ".mp3");
            }

            File name4 = new File(toName + ".mp4");
            if (name.exists()) {
                deleteExistList.add(name.getAbsolutePath());
            }
            if (name4.exists()) {
                deleteExistList.add(name4.getAbsolutePath());
            }

            if (nameh.containsKey(name.getName())) {
                File f
                        = new File(
                        name.getParent()
                                + "/" + (String) nameh.get(name.getName()));
                if (f.exists()) {
                    deleteExistList.add(f.getAbsolutePath());
                }
            }

            if (nameh.containsKey(name4.getName())) {
                File f
                        = new File(
                        name4.getParent()
                                + "/" + (String) nameh.get(name4.getName()));
                if (f.exists()) {
                    deleteExistList.add(f.getAbsolutePath());
                }
            }
        }

        if (deleteExistList.size() == 0) {
            if (doneList.isEmpty()) {
                File doneFile = new File(AppFiles.getAppDir() + "convertList/tmpLastList_done.txt");
                if (doneFile.exists()) {
                    doneFile.delete();
                }
                scheduleDoneCountUpdate(true);
            }
            return;
        }

        final String[] items = (String[]) deleteExistList
                .toArray(new String[0]);
        final HashSet selected = new HashSet();

        LayoutInflater inflater = getLayoutInflater();
        View titleView = inflater.inflate(R.layout.alertdialog_custom_title,
                (ViewGroup) findViewById(R.id.layout_root));
        TextView title = (TextView) titleView.findViewById(R.id.title);
        title.setText(getString(R.string.alertDialog_delete_title));
        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(),
                R.layout.alertdialog_custom_listitem_multi,
                items);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this)
                .setCustomTitle(titleView)
                .setAdapter(adapter, null)
                .setPositiveButton(getString(R.string.alertDialog_delete_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HashMap nameh = readEditNameMap(false);
                                HashMap nameh0 = readEditNameMap(true);
                                List remainList = new ArrayList();
                                boolean nameChanged = false;
                                for (Integer index : (HashSet<Integer>) selected) {
                                    File f = new File(items[index]);
                                    if (f.exists()) {
                                        // A file still present after delete is collected for the
                                        // trash request at the end.
                                        f.delete();
                                        if (f.exists()) {
                                            remainList.add(f);
                                        }
                                        // nameh0 maps renamed names back to originals, so deleting
                                        // a renamed file drops its original → renamed entry.
                                        if (nameh0.containsKey(f.getName())) {
                                            nameh.remove(nameh0.get(f.getName()));
                                            nameChanged = true;
                                        }
                                        scheduleDoneCountUpdate(true);
                                        fileListView.invalidateViews();
                                        // The base name runs from the last slash (kept) to the
                                        // suffix, or to the last dot when the suffix is empty.
                                        // Example: "/out/song_modCodec.mp3" gives "/song", which
                                        // matches the slash-to-dot part of a done entry
                                        // "/in/song.mp4", so that entry is removed.
                                        int slash = items[index].lastIndexOf('/');
                                        int suffixPos = items[index].lastIndexOf(suffix);
                                        if (suffix.length() == 0) {
                                            suffixPos = items[index].lastIndexOf('.');
                                        }
                                        if (slash > 0 && slash < suffixPos) {
                                            String baseName = items[index].substring(slash, suffixPos);
                                            for (int i = 0; i < doneList.size(); i++) {
                                                String done = (String) doneList.get(i);
                                                int doneSlash = done.lastIndexOf('/');
                                                int doneDot = done.lastIndexOf('.');
                                                if (doneSlash > 0 && doneSlash < doneDot
                                                        && done.substring(doneSlash, doneDot).equals(baseName)) {
                                                    // i-- keeps the loop on the element that moved into
                                                    // the removed slot. When the done list becomes
                                                    // empty, its saved file is removed too.
                                                    doneList.remove(i--);
                                                    if (doneList.isEmpty()) {
                                                        File doneFile = new File(AppFiles.getAppDir()
                                                                + "convertList/tmpLastList_done.txt");
                                                        if (doneFile.exists()) {
                                                            doneFile.delete();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        intent.setData(Uri.fromFile(f));
                                        sendBroadcast(intent);
                                    }
                                }
                                if (nameChanged) {
                                    saveEditNameMap(nameh);
                                }
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.alertDialog_delete_ok),
                                        Toast.LENGTH_SHORT).show();
                                // After the deletions the buttons are restored and re-hidden where
                                // needed, and the service controls are hidden.
                                showButtons();
                                updateButtonVisibility();
                                hideBottomButtonsIfEmpty();
                                updateServiceButtons();
                                if (serviceControls != null) {
                                    serviceControls.hide();
                                }
                                // The trash request for files that could not be deleted starts
                                // with a fresh retry count.
                                if (remainList.size() > 0) {
                                    scanRetryCount = 0;
                                    requestMediaStoreAccess(remainList, 1);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.alertDialog_common_cancel),
                        null)
                .create();

        deleteDialog.getListView().setItemsCanFocus(false);
        deleteDialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        deleteDialog.getListView()
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        SparseBooleanArray checked = deleteDialog.getListView().getCheckedItemPositions();
                        boolean isChecked = false;

                        for (int index = 0; index < checked.size(); index++) {
                            if (checked.keyAt(index) == position) {
                                isChecked = checked.valueAt(index);
                            }
                        }

                        if (isChecked) {
                            if (!selected.contains(position)) {
                                selected.add(position);
                            }
                        } else {
                            if (selected.contains(position)) {
                                selected.remove(position);
                            }
                        }
                    }
                });
        deleteDialog.show();
    }

    /**
     * Opens the file list drawer from the left edge.
     */
    public void bClick_main_draw(View view) {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Starts the manual screen; the Intent is kept in manualIntent.
     */
    public void bClick_main_manual(View view) {
        manualIntent = new Intent(this, manual_list.class);
        this.startActivity(manualIntent);
    }

    /**
     * Sets to-audio mode and refreshes the from/to text, which may clear mediaPath. If a path is
     * left, the shared service intent is started with action start2A, as a foreground service from
     * Android 8 onward. The buttons and service controls are then updated, and a pending rating
     * prompt is shown once.
     */
    public void btnClick_Video2Audio(View view) {
        conversionMode = 1;

        setFromToText(mediaPath);

        if (mediaPath == null || mediaPath.equals("")) {
        } else {
            serviceIntent.putExtra("action", "start2A");
            serviceIntent.putExtra("mediaPath", mediaPath);

            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                getApplicationContext().startForegroundService(serviceIntent);
            } else {
                getApplicationContext().startService(serviceIntent);
            }
        }

        showButtons();
        updateButtonVisibility();
        hideBottomButtonsIfEmpty();
        updateServiceButtons();

        if (serviceControls == null
                || adsDisabled) {
        } else {
            serviceControls.show();
        }

        if (ratingPending) {
            ratingPending = false;
            askForRating();
        }
    }

    /**
     * To-video counterpart of btnClick_Video2Audio, using mode 2 and action start2V.
     */
    public void btnClick_Video2Video(View view) {
        conversionMode = 2;

        setFromToText(mediaPath);

        if (mediaPath == null || mediaPath.equals("")) {
        } else {
            serviceIntent.putExtra("action", "start2V");
            serviceIntent.putExtra("mediaPath", mediaPath);

            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                getApplicationContext().startForegroundService(serviceIntent);
            } else {
                getApplicationContext().startService(serviceIntent);
            }
        }

        showButtons();
        updateButtonVisibility();
        hideBottomButtonsIfEmpty();
        updateServiceButtons();

        if (serviceControls == null
                || adsDisabled) {
        } else {
            serviceControls.show();
        }

        if (ratingPending) {
            ratingPending = false;
            askForRating();
        }
    }

    /**
     * Works only while the service is idle: it marks the input as audio and offers the two picking
     * routes.
     */
    public void btnClick_chooseAudio(View view) {
        if (!isServiceRunning(this, mainService.class)) {
            audioMode = true;
            showFilePickMenu();
        }
    }

    /**
     * Works only while the service is idle. It saves file mode and then opens the file picker
     * directly, without the no-history flag that the popup route uses.
     */
    public void btnClick_chooseFile(View view) {
        if (!isServiceRunning(this, mainService.class)) {
            ffmpegMessageView.setText("");
            fileMode = true;
            saveFlags();
            startActivity(new Intent(hostActivity, Util_ActivityListFilesPick.class));
        }
    }

    /**
     * Video counterpart of btnClick_chooseAudio.
     */
    public void btnClick_chooseVideo(View view) {
        if (!isServiceRunning(this, mainService.class)) {
            audioMode = false;
            showFilePickMenu();
        }
    }

    /**
     * The delete, edit and play dialogs open only while the conversion service is not running.
     */
    public void btnClick_delete(View view) {
        if (!isServiceRunning(this, mainService.class)) {
            showDeleteDialog();
        }
    }

    public void btnClick_edit(View view) {
        if (!isServiceRunning(this, mainService.class)) {
            showEditDialog();
        }
    }

    public void btnClick_main_menu(View view) {
        startActivity(new Intent(this, SettingPrefActivity.class));
    }

    public void btnClick_play(View view) {
        if (!isServiceRunning(this, mainService.class)) {
            showPlayDialog();
        }
    }

    /**
     * Sends action delete with the current path through the shared service intent, restores the
     * buttons except stop, and hides the service controls. With no current path, nothing happens.
     */
    public void btnClick_stop(View view) {
        if (mediaPath == null || mediaPath.equals("")) {
        } else {
            serviceIntent.putExtra("action", "delete");
            serviceIntent.putExtra("mediaPath", mediaPath);

            if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
                getApplicationContext().startForegroundService(serviceIntent);
            } else {
                getApplicationContext().startService(serviceIntent);
            }

            showButtons();
            updateButtonVisibility();
            hideBottomButtonsIfEmpty();
            stopButton.setVisibility(View.INVISIBLE);

            if (serviceControls != null) {
                serviceControls.hide();
            }
        }
    }

    public void showPlayDialog() {
        List playExistList = new ArrayList();

        List allFileList = new ArrayList();
        for (int i = 0; i < convertList.size(); i++) {
            allFileList.add(convertList.get(i));
        }
        for (int i = 0; i < doneList.size(); i++) {
            allFileList.add(doneList.get(i));
        }

        HashMap nameh = readEditNameMap(false);

        for (int i = 0; i < allFileList.size(); i++) {
            int slash = 0;
            int dot = 0;
            int suffixPos;

            String fromName = (String) allFileList.get(i);

            dot = fromName.lastIndexOf('.');

            suffixPos = fromName.lastIndexOf(suffix);
            if (suffix.length() == 0) {
                suffixPos = -1;
            }

            slash = fromName.lastIndexOf('/');

            String toName = null;
            if (0 < suffixPos && 0 < dot) {
                String suffixPart = null;
                if (suffixPos + 1 < dot) {
                    suffixPart = fromName.substring(suffixPos, dot);
                } else {
                    suffixPart = fromName.substring(suffixPos);
                }

                if (suffixPart.equals(suffix)) {
                    if (slash + 1 < suffixPos) {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1, suffixPos);
                    } else {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1);
                    }
                } else {
                    if (slash + 1 < dot) {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1, dot);
                    } else {
                        toName = AppFiles.getOutputDir()
                                + fromName.substring(slash + 1);
                    }
                }
            } else {
                if (slash + 1 < dot) {
                    toName = AppFiles.getOutputDir()
                            + fromName.substring(slash + 1, dot);
                } else {
                    toName = AppFiles.getOutputDir()
                            + fromName.substring(slash + 1);
                }
            }

            toName += suffix;

            File name;

            if (outputFormat.equals("m4a")) {
                name = new File(toName + ".m4a");
            } else {
                name = new File(toName + ".mp3");
            }

            File name4 = new File(toName + ".mp4");
            if (name.exists()) {
                playExistList.add(name.getAbsolutePath());
            }
            if (name4.exists()) {
                playExistList.add(name4.getAbsolutePath());
            }

            if (nameh.containsKey(name.getName())) {
                File f
                        = new File(
                        name.getParent()
                                + "/" + (String) nameh.get(name.getName()));
                if (f.exists()) {
                    playExistList.add(f.getAbsolutePath());
                }
            }

            if (nameh.containsKey(name4.getName())) {
                File f
                        = new File(
                        name4.getParent()
                                + "/" + (String) nameh.get(name4.getName()));
                if (f.exists()) {
                    playExistList.add(f.getAbsolutePath());
                }
            }
        }

        if (playExistList.size() == 0) {
            return;
        }

        final String[] items = (String[]) playExistList
                .toArray(new String[0]);

        LayoutInflater inflater = getLayoutInflater();
        View titleView = inflater.inflate(R.layout.alertdialog_custom_title,
                (ViewGroup) findViewById(R.id.layout_root));
        TextView title = (TextView) titleView.findViewById(R.id.title);
        title.setText(getString(R.string.alertDialog_play_title));
        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(),
                R.layout.alertdialog_custom_listitem_single,
                items);
        AlertDialog.Builder dialogbuilder =
                new AlertDialog.Builder(this);
        dialogbuilder.setCustomTitle(titleView)
                .setSingleChoiceItems(adapter, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int selected) {
                                File f = new File(items[selected]);
                                if (f.exists()) {
                                    // The extension includes its dot and is empty when the path
                                    // has no dot after position 0.
                                    int i = f.getPath().lastIndexOf('.');
                                    String ext = "";
                                    if (i > 0) {
                                        ext = f.getPath().substring(i);
                                    }
                                    if ((outputFormat.equals("mp3")
                                            && ext.equals(".mp3"))
                                            || (outputFormat.equals("m4a")
                                            && ext.equals(".m4a"))) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(
                                                    hostActivity,
                                                    getApplicationContext().getPackageName()
                                                            + ".fileprovider",
                                                    f);
                                            intent.setDataAndType(uri, getContentResolver().getType(uri));
                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        } else {
                                            intent.setDataAndType(Uri.fromFile(f),
                                                    "audio/*");
                                        }
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(
                                                    hostActivity,
                                                    getApplicationContext().getPackageName()
                                                            + ".fileprovider",
                                                    f);
                                            intent.setDataAndType(uri, "video/*");
                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        } else {
                                            intent.setDataAndType(Uri.fromFile(f),
                                                    "video/*");
                                        }
                                        startActivity(intent);
                                    }
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.alertDialog_common_cancel),
                        null)
                .show();
    }

    /* 元の名前 " |@| " 変更後の名前 の形式で保存する */
    public boolean saveEditNameMap(HashMap nameh) {
        // Overwrites the map file using the platform default charset, and readEditNameMap detects
        // the charset when reading. Returns true only when the write completes. A name containing
        // a newline or the separator would not read back as the same pair.
        boolean result = false;

        if (AppFiles.isStorageWritable()) {
            try {
                File tmpd = new File(AppFiles.getAppDir() + "tmp");
                if (!tmpd.exists()) {
                    tmpd.mkdirs();
                }
                File f = new File(tmpd, "editNameHashMap.txt");

                FileOutputStream outStream = new FileOutputStream(f, false);
                OutputStreamWriter streamWriter = new OutputStreamWriter(outStream);

                StringBuilder bld = new StringBuilder();
                Set<Map.Entry> entries = nameh.entrySet();
                for (Map.Entry entry : entries) {
                    bld.append((String) entry.getKey());
                    bld.append(" |@| ");
                    bld.append((String) entry.getValue());
                    bld.append("\n");
                }
                streamWriter.write(bld.toString());
                streamWriter.flush();
                streamWriter.close();

                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Request 777 (trash) gets only a log line. For request 778 (write), a granted result opens
     * the editor with the parked state and then clears that state. A refused write leaves the
     * pending state until the next request replaces it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
            Log.i("hogehoge", "delete permission");
        }
        if (requestCode == 778 && resultCode == Activity.RESULT_OK) {
            Log.i("hogehoge", "write permission");
            showEditPopup(pendingEditDialog, pendingAdapter, pendingPaths, pendingSelection);
            pendingEditDialog = null;
            pendingAdapter = null;
            pendingPaths = null;
            pendingSelection = null;
        }
    }

    /**
     * Binds the views and, when the launch Intent carries a mediaPath extra, turns it into a
     * one-item list saved to preferences and to the convert list file. It then starts billing
     * setup. The ad objects are left null so that initRunnable creates them after onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        uiHandler = new Handler();

        // Gives AppFiles the application context before any of its helpers run.
        AppFiles.appContext = getApplicationContext();

        new ConsentReset(this).reset();

        statusView = (TextView) findViewById(R.id.textView);
        doneCountView = (TextView) findViewById(R.id.txtDoneCount);
        fromToView = (TextView) findViewById(R.id.fromTo);
        ffmpegMessageView = (TextView) findViewById(R.id.ffmpegMessage);
        ffmpegScrollView = (ScrollView) findViewById(R.id.scffmpegMessage);
        gestureDetector = new GestureDetector(MainActivity.this, gestureListener);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();

        edit.commit();

        video2VideoButton = (ImageButton) findViewById(R.id.btnVideo2Video);
        video2AudioButton = (ImageButton) findViewById(R.id.btnVideo2Audio);
        stopButton = (ImageButton) findViewById(R.id.btnStop);
        deleteButton = (ImageButton) findViewById(R.id.btnDelete);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        editButton = (ImageButton) findViewById(R.id.btnEdit);

        topTable = (TableLayout) findViewById(R.id.tl1);
        bottomTable = (TableLayout) findViewById(R.id.tl2);

        commaSplit = ",".split(",");

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        fileListView = (ListView) findViewById(R.id.left_drawer);
        drawerContent = (LinearLayout) findViewById(R.id.ll2);

        // Touches within 30 px of the left edge, or while the drawer is open or visible, return
        // false and are left to the drawer; all other touches go to the gesture detector.
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {

                if (event.getX() < 30 ||
                        drawerLayout.isDrawerOpen(drawerContent) ||
                        drawerLayout.isDrawerVisible(drawerContent)) {
                    return false;
                }

                return gestureDetector.onTouchEvent(event);
            }
        });

        String temp = getIntent().getStringExtra("mediaPath");
        // A launch with a path replaces the list with that single item and persists it, so later
        // resumes restore it.
        if (temp != null && !temp.equals("")) {
            convertList.clear();
            convertList.add(temp);
            currentItemIndex = 0;
            mediaPath = (String) convertList.get(0);
            if (mediaPath != null && !mediaPath.equals("")) {
                audioMode = MediaTypes.isAudio(mediaPath);
                saveFlags();
                saveLastFlags();
            }
            savePrefs();
            AppFiles.writeText("convertList/tmpLastList_convert.txt", mediaPath, false);
        }

        // A no-ads purchase reported by billing turns ads off and hides the ad views.
        interstitial = new InterstitialLoader(this) {
            @Override
            public void onBillingUpdated() {
                // onBillingUpdated may be called off the main thread. Posting to uiHandler keeps the view
                // changes on the main thread.
                MainActivity.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isNoAdsPurchased()) {
                            MainActivity.this.adsDisabled = true;
                            MainActivity.this.hideAdViews();
                        }
                    }
                });
            }
        };
        interstitial.startSetup();

        adBanner = null;
        serviceControls = null;
    }

    /**
     * Releases the banner, the service controls and the billing loader when they exist.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adBanner != null) {
            adBanner.destroy();
        }
        if (serviceControls != null) {
            serviceControls.destroy();
        }

        if (interstitial != null) {
            interstitial.destroy();
        }
    }

    /**
     * Saves the list state and cancels every runnable posted to mainHandler, so none runs while
     * the activity is paused. It unregisters the receiver registered by the matching onResume,
     * then pauses the ad objects.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePrefs();

        mainHandler.removeCallbacks(showTipRunnable);
        mainHandler.removeCallbacks(initRunnable);
        mainHandler.removeCallbacks(loadAdsRunnable);
        mainHandler.removeCallbacks(doneCountRunnable);
        mainHandler.removeCallbacks(scanRetryRunnable);

        unregisterReceiver(progressReceiver);

        if (adBanner != null) {
            adBanner.pause();
        }
        if (serviceControls != null) {
            serviceControls.pause();
        }

        if (interstitial != null) {
            interstitial.pause();
        }
    }

    /**
     * For request 1, resets AppFiles.permissionState and shows the permission toast when the first
     * permission was refused; the next onResume's checkPermission decides whether to finish.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            AppFiles.permissionState = 0;
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.toast_permission_required),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Restores state in a fixed order. First come permissions, then the suffix and format that
     * every later name derivation needs, then milestone counting and a list reload when the files
     * changed. Next it picks a current path, builds the list and from/to text, sets the button
     * images and registers a fresh receiver. Tips, ads, the failed-conversion check and a finished
     * done count come last.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkPermission();
        loadSuffix();
        // This loads outputFormat from the setting ("mp3" when unset) and stores it.
        loadOutputFormat();
        hostActivity = this;

        countTracker = new ConversionCounter(this);
        if (!AdsDisabledCheck.isDisabled()) {
            countEvents();
        }

        // flagLoadFilesChanged signals that the list files were rewritten; the lists are reloaded
        // from them and the flag is cleared.
        if (PrefFlags.getFlag(this, "flagLoadFilesChanged")) {
            loadSavedList();

            PrefFlags.putBoolean(hostActivity, "flagLoadFilesChanged", false);
        }

        // Current path fallback order: the field, then the launch Intent's extra, then the lists
        // saved in preferences.
        if (mediaPath == null) {
            mediaPath = "";
        }
        if (mediaPath.equals("")) {
            mediaPath = getIntent().getStringExtra("mediaPath");
            if (mediaPath != null && !mediaPath.equals("")) {
                audioMode = MediaTypes.isAudio(mediaPath);
                saveFlags();
            }
        }
        if (mediaPath == null
                || mediaPath.equals("")) {
            loadPrefsList();
        }

        refreshFileList();

        // Mode 0 makes the from/to text show both output choices until a conversion button is
        // pressed.
        conversionMode = 0;
        setFromToText(mediaPath);
        // The last flags overwrite audioMode and fileMode just before those flags choose the
        // button images.
        loadLastFlags();

        // File mode takes precedence over audio mode, and each mode has an m4a image and an mp3
        // image for the to-audio button.
        if (fileMode) {
            if (outputFormat.equals("m4a")) {
                video2AudioButton.setBackgroundResource(R.drawable.comp10file2audio150x100m4a);
            } else {
                video2AudioButton.setBackgroundResource(R.drawable.comp10file2audio150x100);
            }
            video2VideoButton.setBackgroundResource(R.drawable.comp11file2video150x100);

        } else if (audioMode) {
            if (outputFormat.equals("m4a")) {
                video2AudioButton.setBackgroundResource(R.drawable.comp08audio2audio150x100m4a);
            } else {
                video2AudioButton.setBackgroundResource(R.drawable.comp08audio2audio150x100);
            }
            video2VideoButton.setBackgroundResource(R.drawable.comp09audio2video150x100);

        } else {
            if (outputFormat.equals("m4a")) {
                video2AudioButton.setBackgroundResource(R.drawable.comp06video2audio150x100m4a);
            } else {
                video2AudioButton.setBackgroundResource(R.drawable.comp06video2audio150x100);
            }
            video2VideoButton.setBackgroundResource(R.drawable.comp07video2video150x100);
        }

        // A new service intent and a new receiver are created on each resume. The receiver listens
        // only for the progress action and, from Android 13 onward, is registered as not exported.
        serviceIntent = new Intent(getApplicationContext(), mainService.class);
        progressReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BATCHVIDEOMP3CONVERTER_UPDATE_PROGRESS");
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(progressReceiver, filter);
        }
        progressReceiver.setHandler(ffmpegHandler);

        showButtons();
        updateButtonVisibility();
        hideBottomButtonsIfEmpty();
        updateServiceButtons();

        // Any tip already queued is removed, so only one is pending.
        mainHandler.removeCallbacks(showTipRunnable);
        mainHandler.postDelayed(showTipRunnable, 500);

        if (interstitial != null) {
            interstitial.resume();
        }

        checkNoAds();
        // With the service idle, stale status texts are cleared and the service controls are
        // hidden.
        if (!isServiceRunning(this, mainService.class)) {
            statusView.setText("");
            doneCountView.setText("");
            fromToView.setText("");
            ffmpegMessageView.setText("");
            if (serviceControls != null) {
                serviceControls.hide();
            }
        } else {
            if (serviceControls != null) {
                serviceControls.show();
            }
        }

        if (adBanner != null) {
            adBanner.resume();
        }
        if (serviceControls != null) {
            serviceControls.resume();
        }

        // With ads on, the banner is shown and initRunnable starts polling immediately.
        if (!adsDisabled) {
            if (adBanner != null) {
                adBanner.show();
            }
            mainHandler.postDelayed(initRunnable, 0);
        } else {
            if (adBanner != null) {
                adBanner.hide();
            }
            if (serviceControls != null) {
                serviceControls.hide();
            }
        }

        // These run last, so the leftover deletion and the finished count see the restored list
        // and settings.
        checkFailedConversion();
        scheduleDoneCountUpdate(true);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Passes the event to the gesture detector after the default handling, and reports it as not
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        gestureDetector.onTouchEvent(event);

        return false;
    }
}
