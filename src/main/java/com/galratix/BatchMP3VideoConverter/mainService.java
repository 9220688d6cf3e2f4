/*
 * Runs batch conversions of media files into audio (mp3 or m4a) or mp4 video with FFmpegKit as an
 * Android foreground service, and reports status to the app through broadcasts. A start intent, or
 * the saved preferences when the service starts without one, selects the mode and the current
 * item. handleStart then reads the list file, and pollRunnable on a worker HandlerThread walks the
 * list from that item: setCurrentMedia, then startConversionIfNeeded, which probes the source and
 * builds the ffmpeg arguments in startConversion. The asynchronous session's callbacks turn log
 * lines into progress and clear the converting flag that lets the poll loop advance, while
 * timerRunnable on the main handler calls postProgress once a second. Shared preferences hold the
 * current item, the action, timing stamps and the path being written, so an unfinished output can
 * be deleted on the next start.
 */
package com.galratix.BatchMP3VideoConverter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.work.stats.ConversionCounter;
import app.work.stats.MediaItem;
import app.work.stats.MediaTypes;
import storage.AppFiles;

public class mainService extends Service {
    /**
     * Last notification built by updateNotification; it is null until the first one exists, and
     * postProgress uses that to decide whether the foreground notification still has to be
     * created.
     */
    private Notification notification;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, so the CPU keeps running
     * for the whole life of the service.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Set to this service in onCreate and handleStart; startForegroundNotification uses it to get
     * the notification manager.
     */
    private Context appContext;
    private NotificationManager notificationManager;
    private PendingIntent contentIntent;
    private NotificationManagerCompat compatManager;
    /**
     * Guards handleStart so startForegroundNotification runs once per start; stopWork clears it.
     */
    private boolean foregroundStarted;
    /**
     * Statistics object created in onCreate and incremented in onConversionSuccess by source kind
     * and mode.
     */
    private ConversionCounter counter;

    /**
     * Stays -1 when no source gives a duration; the value is also part of every memo file name
     * built in setCurrentMedia.
     */
    private long durationMs; //処理する動画・音声の長さ(ms)
    private boolean hasAudio = false; //音声があればtrue
    /**
     * Reloaded at every start (default "_modCodec"); an empty suffix turns off the
     * already-converted checks, because lastIndexOf("") would otherwise match at the end of any
     * path.
     */
    String suffix = ""; //ＯＫファイル名に付加する文字列(それを含むファイルだけ指定があれば対象外)
    /**
     * Recomputed by loadVideoQuality as 28 minus the quality setting, so the default quality 5
     * gives "23".
     */
    private String crf = "23"; //ビデオ品質(crf)。

    private int videoQuality = 5; //ビデオの画質
    private String action; //動作

    private String durationText; //動画の長さ(00:00:00.00)
    private String sourceWidth; //動画の幅
    private String sourceHeight; //動画の高さ
    private String sourceAudioBitrate; //音声のビットレート

    private String memoPlayer0; //字幕メモ memoWithPlayer0
    private String memoPlayer1; //字幕メモ memoWithPlayer1
    private String memoPlayer2; //字幕メモ memoWithPlayer2

    private String memoPlayer0Suffixed; //変換後のmemoWithPlayer0
    private String memoPlayer1Suffixed; //変換後のmemoWithPlayer1
    private String memoPlayer2Suffixed; //変換後のmemoWithPlayer2

    private String memoWordPlayer0; //字幕メモ memoWordWithPlayer0
    private String memoWordPlayer1; //字幕メモ memoWordWithPlayer1
    private String memoWordPlayer2; //字幕メモ memoWordWithPlayer2

    private String memoWordPlayer0Suffixed; //変換後のmemoWordWithPlayer0
    private String memoWordPlayer1Suffixed; //変換後のmemoWordWithPlayer1
    private String memoWordPlayer2Suffixed; //変換後のmemoWordWithPlayer2

    /**
     * Reset before each session; only log lines starting with "fr" set it, and once set it takes
     * precedence over other time= lines.
     */
    private String elapsedTime = ""; //変換後の動画の長さ(00:00:00.00)。ffmpegからのログより解析して得る。
    /**
     * Deleted before each conversion; onCreate places it under the app's files directory.
     */
    private String logPath; //ffmpegのログ出力用
    private String filesDirPrefix; //"/aaa/bb/"　末尾に"/"つき

    private String mediaPath = ""; //処理しているメディア
    /**
     * Set by setCurrentMedia to outputBase + suffix + ".mp3" or ".mp4" by mode; cancelConversion
     * and stopWork delete it when a run is stopped.
     */
    private String outputPath; //新たに生成されるメディア
    /**
     * This and videoOutputPath hold the exact targets of the current item, set in startConversion;
     * onConversionSuccess hands the one for the current mode to the media scanner.
     */
    private String audioOutputPath = "";
    private String videoOutputPath = "";

    /**
     * Path strings read from the list file; entries are cast back to String when read.
     */
    private List convertList = new ArrayList(); //変換リストArrayList
    /**
     * handleStart sets it one below the first item to convert, because pollRunnable increments
     * before reading; past the last entry it wraps to 0.
     */
    private int listIndex = 0; //リストのどこまで来たか
    /**
     * Set to the list size at start and decremented once per pass of pollRunnable that picks an
     * item; below zero the batch is finished.
     */
    private int itemsLeft; //残数

    /**
     * Upper bound on the output width in pixels, read from the "resolution" preference.
     */
    private int resolution = 320; //動画の最大解像度
    /**
     * Audio bitrate in kb/s from "toBitrate", passed to ffmpeg with a "k" appended, e.g. "128k".
     */
    private int bitrate = 128;
    /**
     * When true, mp3 output gets -ar 44100; it is never applied to m4a or to video runs.
     */
    private boolean fixed44100 = false;
    private String outputFormat = "mp3"; //音声出力形式
    /**
     * "mono" and "stereo" add -ac 1 or -ac 2; any other value leaves the channel count to ffmpeg.
     */
    private String monoStereo = "same"; //音声チャンネル

    /**
     * Reset to 0 for each item; timerRunnable stops the service once it reaches 9999999.
     */
    int elapsedSeconds = 0; //タイマー経過秒数
    /**
     * Whole seconds converted times 100 over whole seconds of source, computed in the log
     * callback; 100 after success.
     */
    int progressPercent = 0; //変換進捗率
    /**
     * progressText and the text fields below are the pieces postProgress joins into its "progress"
     * broadcast; startConversion and the log callback fill them.
     */
    String progressText = "";
    String sizeText = "";
    String qualityText = "";
    String bitrateText = "";
    String extraText = "";
    String channelText = "";

    /**
     * Set by handleStart when a resume is refused or a delete arrives; while true, pollRunnable
     * stops rescheduling itself and the log callback cancels the session.
     */
    private boolean cancelled = false; //停止要求
    private boolean audioOnly = false; //true:音声変換を行う
    /**
     * Shared between pollRunnable on the worker thread and the ffmpeg callbacks: true while an
     * item is being handled, and false lets the poll loop move to the next item.
     */
    private boolean converting = false; //現在変換処理中

    /**
     * Set by handleStart so delayedStart does nothing once a start command has already been
     * handled.
     */
    private boolean started = false; //service開始済みフラグ

    /**
     * mainHandler runs timerRunnable and delayedStart on the main looper; workHandler posts to
     * workThread's looper, where pollRunnable and the blocking probe run.
     */
    private Handler mainHandler;
    private Handler workHandler;
    private HandlerThread workThread;

    //ウェイトしてから動作させる。
    private Runnable delayedStart = new Runnable() {
        @Override
        public void run() {
            // Posted one second after onCreate; if no start command has reached handleStart by
            // then, the service resumes from saved preferences through the null-intent path.
            if (!started) {
                handleStart(null);
            }
        }
    };
    //ウェイトしてから更新させる。
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            postProgress();

            // The timer reposts itself every 1000 ms; the 9999999 limit is compared with the
            // per-item elapsedSeconds.
            if (elapsedSeconds < 9999999) {
                mainHandler.postDelayed(this, 1000);
            } else {
                stopSelf();
            }
        }
    };

    ///////////////////////////////////////////////////////
    private boolean running = false;
    //ffmpegSession.cancel()で停止。
    private FFmpegSession ffmpegSession = null;
    /////////////////////////////////////////////////////////////////////////////////////
    // 実行待ちループ
    /////////////////////////////////////////////////////////////////////////////////////
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the poll loop for a cancelled batch.
            if (cancelled) {
                return;
            } else {
                //////////////////////////////////////////////////////////////////
                // リストの次へ動画を進める
                //////////////////////////////////////////////////////////////////
                if (!converting) {
                    //////////////////////////////
                    //次のメディアへセット
                    //////////////////////////////
                    itemsLeft--;
                    // itemsLeft was just decremented: with a list of 3 it goes 2, 1, 0 for the
                    // three items and -1 on the fourth pick, which finishes the batch.
                    if (itemsLeft < 0) {
                        //すべて終了
                        if (running && ffmpegSession != null) {
                            // Only a session still flagged running is cancelled; the done message,
                            // the saved position and stopSelf follow.
                            ffmpegSession.cancel();
                        }
                        broadcast("txFfmpegLog |@| " + getString(R.string.view_txFfmpegLog_done));
                        savePrefs();
                        stopSelf();
                    } else {

                        // Advance with wrap-around: for 3 items with the chosen item at index 1,
                        // handleStart left listIndex at 0, and passes read 1, 2, then wrap to 0,
                        // so each item is visited once starting from the chosen one.
                        if (listIndex + 1 < convertList.size()) {
                            listIndex++;
                        } else {
                            listIndex = 0;
                        }

                        mediaPath = (String) convertList.get(listIndex);
                        // setCurrentMedia derives outputBase, outputPath, the memo paths and the
                        // duration, which startConversionIfNeeded and the success handler rely on.
                        setCurrentMedia(mediaPath);

                        elapsedSeconds = 0;

                        // converting is set before startConversionIfNeeded, which blocks this
                        // worker thread during the probe; the existing-output and
                        // already-converted paths clear it again, and the session callback clears
                        // it when ffmpeg ends.
                        converting = true;
                        startConversionIfNeeded();
                        // fromTo tells the app which list index is current; savePrefs stores it so
                        // a restart can resume here.
                        broadcast("fromTo |@| " + String.valueOf(listIndex));
                        savePrefs();
                    }
                }

                ////////////////////////////////////////////////////////
                //converting変数は変換開始時にtrue、
                //変換が終わるとコールバックでfalseになり、次のメディアへ進む。
                //変換中は1秒間隔、それ以外は10ms間隔で確認する。
                ////////////////////////////////////////////////////////
                if (itemsLeft >= 0) {
                    // While no session runs the loop checks every 10 ms, during a conversion every
                    // second; once itemsLeft is negative nothing is reposted.
                    if (!running) {
                        workHandler.postDelayed(this, 10);
                    } else {
                        workHandler.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    ///////////////////////////////////////////////////////

    /*
     * 変換するメディア、（次の）メディアの情報をセット
     * */
    private void setCurrentMedia(String newMediaPath) {
        // Null or empty paths leave every derived path from the previous item unchanged.
        if (newMediaPath == null) return;
        if (newMediaPath.equals("")) return;

        mediaPath = newMediaPath;

        int lastIndex = mediaPath.lastIndexOf('.');
        int modIndex = mediaPath.lastIndexOf(suffix);
        // lastIndexOf with an empty suffix would return the string length, so an empty suffix
        // counts as not found.
        if (suffix.length() == 0) modIndex = -1;

        String mediaPathNoExt;

        //変換済み母本をドロップした場合は、母本に修正する。
        if (modIndex > 0 && lastIndex > 0) {
            // The text starting one character after the last occurrence of suffix, up to the
            // extension (or to the end when the suffix follows the dot), is compared with suffix;
            // on a match the path is cut where the suffix begins, otherwise at the extension.
            String skipLocation = null;
            if (modIndex + 1 < lastIndex) {
                skipLocation = mediaPath.substring(modIndex + 1, lastIndex);
            } else {
                skipLocation = mediaPath.substring(modIndex + 1);
            }
            if (skipLocation.equals(suffix)) {
                mediaPathNoExt = mediaPath.substring(0, modIndex);
            } else {
                mediaPathNoExt = mediaPath.substring(0, lastIndex);
            }
        } else {
            // Without a suffix the cut is at the last dot; a path with no dot, or a dot only at
            // index 0, keeps its full text and gets an empty extension.
            if (lastIndex > 0) {
                mediaPathNoExt = mediaPath.substring(0, lastIndex);
            } else {
                mediaPathNoExt = mediaPath;
            }
        }

        String ext = "";
        if (lastIndex > 0) {
            ext = mediaPath.substring(lastIndex);
        }

        // w becomes the index just past the last '/', or 0 when there is none, so substring(w) is
        // the bare file name.
        int w = mediaPathNoExt.lastIndexOf('/');
        w++;

        File dir = new File(AppFiles.getOutputDir());
        // The output directory is created before any path inside it is used; mkdirs does nothing
        // when it already exists.
        dir.mkdirs();

        // Example: "/m/clip.mp4" with suffix "_modCodec" gives outputBase AppFiles.getOutputDir()
        // + "clip" and outputPath ending in "clip_modCodec.mp4"; an audio-only run ends in ".mp3"
        // here whatever format startConversion later picks.
        outputBase = AppFiles.getOutputDir() + mediaPathNoExt.substring(w);
        // mediaPath is rebuilt from the cut name plus the original extension, so when the cut
        // happened at the suffix it now names the unsuffixed source.
        mediaPath = mediaPathNoExt + ext;
        if (audioOnly) {
            outputPath = outputBase + suffix + ".mp3";
        } else {
            outputPath = outputBase + suffix + ".mp4";
        }

        //durationMs (ミリ秒)
        resolveDuration();

        // resolveDuration has to run before these names are built because durationMs is part of
        // each; with durationMs 60000 and suffix "_modCodec", clip gives
        // "clip_60000_memoWithPlayer0.txt" and "clip_60000_modCodec_memoWithPlayer0.txt".
        String memoPath = AppFiles.getMemoDir();

        // The plain names point at the source's memo files; the Suffixed names are where
        // onConversionSuccess copies them for the output.
        memoPlayer0 = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + "_memoWithPlayer0.txt";
        memoPlayer1 = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + "_memoWithPlayer1.txt";
        memoPlayer2 = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + "_memoWithPlayer2.txt";

        memoPlayer0Suffixed = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + suffix + "_memoWithPlayer0.txt";
        memoPlayer1Suffixed = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + suffix + "_memoWithPlayer1.txt";
        memoPlayer2Suffixed = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + suffix + "_memoWithPlayer2.txt";

        memoWordPlayer0 = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + "_memoWordWithPlayer0.txt";
        memoWordPlayer1 = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + "_memoWordWithPlayer1.txt";
        memoWordPlayer2 = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + "_memoWordWithPlayer2.txt";

        memoWordPlayer0Suffixed = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + suffix + "_memoWordWithPlayer0.txt";
        memoWordPlayer1Suffixed = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + suffix + "_memoWordWithPlayer1.txt";
        memoWordPlayer2Suffixed = memoPath + mediaPathNoExt.substring(w) + "_" + String.valueOf(durationMs) + suffix + "_memoWordWithPlayer2.txt";

    }


    ///////////////////////////////////////////////////////
    ////////loop1。毎秒起動。進捗表示する。
    ///////////////////////////////////////////////////////
    private void postProgress() {

        // 毎秒停止時刻更新.
        saveTimerEnd(appContext);

        // The timer end saved just above is compared with timerStartMilliSecond by getTimerElapsed
        // when the service restarts without an intent; elapsedSeconds counts ticks for the current
        // item and appears in the notification.
        elapsedSeconds++;

        // The first tick after a start without a notification creates it; later ticks only refresh
        // it.
        if (notification == null) {
            // まだ通知が無ければフォアグラウンド通知を作成する。
            startForegroundNotification();
        } else if (itemsLeft < 0 || !running) {
            //メインアプリに回復文字列を伝達
            broadcast("txFfmpegLog |@| ");
            // When the batch is finished or no session is running, blank messages reset the app's
            // status fields instead of leaving stale progress.
            broadcast("tx |@|  ");
        } else {
            //progressTextはセットされていること前提
            updateNotification(getString(R.string.notification_arg1), String.valueOf(progressPercent) + "%, " + getString(R.string.notification_arg2), getString(R.string.notification_time) + String.valueOf(elapsedSeconds) + getString(R.string.notification_second), 12345);

            // Payload fields separated by " |@| ": size text, a newline and quality text; bitrate
            // with channel text; seconds; percent; time text. Example: "progress |@| 1920x1080 ->
            // 320x180\n... |@| 49kb/s -> 128kb/s |@| 12 |@| 50 |@| ...".
            StringBuilder progressMessage = new StringBuilder();
            progressMessage.append("progress").append(" |@| ");
            // The size part is left out when no size is known, but the newline and quality text
            // always follow.
            if (sizeText != null && !sizeText.equals(""))
                progressMessage.append(sizeText);
            progressMessage.append("\n" + qualityText).append(" |@| ").append(bitrateText + channelText).append(" |@| ").append(String.valueOf(elapsedSeconds)).append(" |@| ").append(String.valueOf(progressPercent)).append(" |@| ").append(progressText);

            broadcast(progressMessage.toString());

            //現在位置を報告
            broadcast("fromTo |@| " + String.valueOf(listIndex));
        }
    }

    private void startConversion() {
        // Returns at once when no item is set.
        if (mediaPath.length() == 0) {
            return;
        }

        // The log file at logPath is removed before each conversion.
        File logFile = new File(logPath);
        if (logFile.exists()) logFile.delete();

        loadOutputFormat(); //mp3, m4a

        // Both candidate outputs come from outputBase; the audio one takes its extension from the
        // m4a/mp3 preference loaded just above.
        String outputPathMp4 = outputBase + suffix + ".mp4"; //.mp4
        String outputPathMp3; //.mp3
        if (outputFormat.equals("m4a")) {
            outputPathMp3 = outputBase + suffix + ".m4a";
        } else {
            outputPathMp3 = outputBase + suffix + ".mp3";
        }
        audioOutputPath = outputPathMp3;
        videoOutputPath = outputPathMp4;

        //要求されたのが音声変換で、かつ、音声ファイルの既存あり。
        if ((audioOnly && (new File(outputPathMp3).exists()))
                //要求されたのがvideo変換で、かつ、動画ファイルの既存あり。
                || (!audioOnly && (new File(outputPathMp4).exists()))) {
            // An output that already exists for the current mode is kept and the item counts as
            // done: clearing converting lets pollRunnable move on without running ffmpeg.
            converting = false;
            return;
        }

        // Settings are reread for every item, so preference changes made during a batch apply from
        // the next item on.
        loadVideoQuality();
        loadResolution();
        loadBitrate();
        loadFixed44100();
        loadMonoStereo();

        String commandLine;
        // Example: bitrate 128 gives "128k", which the status text shows as "128kb/s".
        String bitrateStr = String.valueOf(bitrate) + "k";

        // With source bitrate 49 and target 128k this reads "49kb/s -> 128kb/s"; "???" is shown
        // when the probe found an audio stream but no bitrate.
        if (hasAudio) {
            if (sourceAudioBitrate != null && !sourceAudioBitrate.isEmpty()) {
                bitrateText = this.sourceAudioBitrate + "kb/s -> " + bitrateStr + "b/s";
            } else {
                bitrateText = "??? -> " + bitrateStr + "b/s";
            }
        } else {
            bitrateText = "";
        }

        // channels reaches the command through -ac only when mono or stereo is chosen; the channel
        // text is empty when the source has no audio.
        String channels = "2";
        if (hasAudio) {
            if (monoStereo.equals("mono")) {
                channels = "1";
                channelText = " (" + getString(R.string.alertDialog_setting_item_MonoOrStereoMono) + ")";
            } else if (monoStereo.equals("stereo")) {
                channels = "2";
                channelText = " (" + getString(R.string.alertDialog_setting_item_MonoOrStereoStereo) + ")";
            } else {
                channels = "2";
                channelText = "";
            }
        } else {
            channelText = "";
        }

        qualityText = "";
        // Resizing needs both dimensions from the probe; otherwise the else branch builds the same
        // options without -s and -crf.
        if (sourceWidth != null && sourceHeight != null && !sourceWidth.isEmpty() && !sourceHeight.isEmpty()) {
            String resizeWidth;
            String resizeHeight;
            Double videoRatio;
            // The target width is the source width capped at resolution and rounded up, then
            // raised to the next even number, since yuv420p output needs even dimensions.
            resizeWidth = String.valueOf((int) Math.ceil(Math.min(resolution, parseDoubleOr(this.sourceWidth, 0.0).doubleValue())));
            Integer iResizeWidth = Integer.parseInt(resizeWidth);
            if (iResizeWidth % 2 != 0) {
                iResizeWidth += 1;
                resizeWidth = String.valueOf(iResizeWidth);
            }
            // Height keeps the aspect ratio: 1920x1080 at resolution 320 gives ratio 6 and
            // 320x180; 427x240 at resolution 1000 gives width 428, ratio 427/428 ≈ 0.9977 and
            // height 240.56, truncated to 240.
            videoRatio = parseDoubleOr(this.sourceWidth, new Double(0)) / parseDoubleOr(resizeWidth, new Double(320));
            Double dblHeight = parseDoubleOr(sourceHeight, new Double(0)) / videoRatio.doubleValue();
            resizeHeight = String.valueOf((int) dblHeight.doubleValue());
            Integer iResizeHeight = Integer.parseInt(resizeHeight);
            // An odd height is raised by one, e.g. 181 becomes 182.
            if (iResizeHeight % 2 != 0) {
                iResizeHeight += 1;
                resizeHeight = String.valueOf(iResizeHeight);
            }
            resizeWidth += "x" + resizeHeight;

            // Shown in progress broadcasts as e.g. "1920x1080 -> 320x180".
            sizeText = this.sourceWidth + "x" + this.sourceHeight + " -> " + resizeWidth;

            // Audio-only options: none when the source has no audio, so ffmpeg gets only input and
            // output; m4a uses libfdk_aac and never -ar, and mp3 adds -ar 44100 only when
            // fixed44100 is set.
            if (audioOnly) {
                if (!hasAudio) {
                    commandLine = "";
                } else if (monoStereo.equals("mono") || monoStereo.equals("stereo")) {
                    if (outputFormat.equals("m4a")) {
                        commandLine = "-b:a " + bitrateStr + " -ac " + channels + " -acodec libfdk_aac";
                    } else {
                        if (fixed44100) {
                            commandLine = "-b:a " + bitrateStr + " -ac " + channels + " -ar 44100";
                        } else {
                            commandLine = "-b:a " + bitrateStr + " -ac " + channels;
                        }
                    }
                } else {
                    if (outputFormat.equals("m4a")) {
                        commandLine = "-b:a " + bitrateStr + " -acodec libfdk_aac";
                    } else {
                        if (fixed44100) {
                            commandLine = "-b:a " + bitrateStr + " -ar 44100";
                        } else {
                            commandLine = "-b:a " + bitrateStr;
                        }
                    }
                }
                // Recording the target before ffmpeg starts lets deleteGoingFile remove a partial
                // file at the next start action; onConversionSuccess replaces it with "done".
                saveGoingPath(outputPathMp3);
            } else {
                // Video options: libx264 with yuv420p, scaled to the computed size, keyframe
                // interval 6 and the crf from loadVideoQuality, plus the audio options above
                // except -ar 44100.
                if (!hasAudio) {
                    commandLine = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -s " + resizeWidth + " -g 6 -crf " + crf;
                } else {
                    if (monoStereo.equals("mono") || monoStereo.equals("stereo")) {
                        if (outputFormat.equals("m4a")) {
                            commandLine = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -s " + resizeWidth + " -g 6 -crf " + crf + " -b:a " + bitrateStr + " -ac " + channels + " -acodec libfdk_aac";
                        } else {
                            commandLine = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -s " + resizeWidth + " -g 6 -crf " + crf + " -b:a " + bitrateStr + " -ac " + channels;
                        }
                    } else {
                        if (outputFormat.equals("m4a")) {
                            commandLine = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -s " + resizeWidth + " -g 6 -crf " + crf + " -b:a " + bitrateStr + " -acodec libfdk_aac";
                        } else {
                            commandLine = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -s " + resizeWidth + " -g 6 -crf " + crf + " -b:a " + bitrateStr;
                        }
                    }
                }
                // Only video runs get a quality text.
                qualityText = getString(R.string.view_txFfmpegLog_video_quality, String.valueOf(videoQuality));
                saveGoingPath(outputPathMp4);
            }
        } else {
            // Without a known size the options match the branches above minus -s and -crf, so
            // ffmpeg is given neither a size nor a crf.
            String optionRed;
            if (audioOnly) {
                if (!hasAudio) {
                    optionRed = "";
                } else if (monoStereo.equals("mono") || monoStereo.equals("stereo")) {
                    if (outputFormat.equals("m4a")) {
                        optionRed = "-b:a " + bitrateStr + " -ac " + channels + " -acodec libfdk_aac";
                    } else {
                        if (fixed44100) {
                            optionRed = "-b:a " + bitrateStr + " -ac " + channels + " -ar 44100";
                        } else {
                            optionRed = "-b:a " + bitrateStr + " -ac " + channels;
                        }
                    }
                } else {
                    if (outputFormat.equals("m4a")) {
                        optionRed = "-b:a " + bitrateStr + " -acodec libfdk_aac";
                    } else {
                        if (fixed44100) {
                            optionRed = "-b:a " + bitrateStr + " -ar 44100";
                        } else {
                            optionRed = "-b:a " + bitrateStr;
                        }
                    }
                }

                saveGoingPath(outputPathMp3);
            } else {

                if (!hasAudio) {
                    optionRed = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -g 6";
                } else {
                    if (monoStereo.equals("mono") || monoStereo.equals("stereo")) {
                        if (outputFormat.equals("m4a")) {
                            optionRed = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -g 6 -b:a " + bitrateStr + " -ac " + channels + " -acodec libfdk_aac";
                        } else {
                            optionRed = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -g 6 -b:a " + bitrateStr + " -ac " + channels;
                        }
                    } else {
                        if (outputFormat.equals("m4a")) {
                            optionRed = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -g 6 -b:a " + bitrateStr + " -acodec libfdk_aac";
                        } else {
                            optionRed = "-vcodec libx264 -pix_fmt yuv420p -strict -2 -g 6 -b:a " + bitrateStr;
                        }
                    }
                }
                saveGoingPath(outputPathMp4);
            }
            commandLine = optionRed;
        }

        // running is set before the asynchronous call so pollRunnable switches to its one-second
        // interval and the stop paths know there is a session to cancel.
        broadcast("txFfmpegLog |@| " + getString(R.string.view_txFfmpegLog_start));
        elapsedTime = "";
        running = true;
        // Example for an mp3 run: buildArguments yields -i, the source path, -b:a, 128k, then
        // outputPathMp3.
        String commandOutput = audioOnly ? outputPathMp3 : outputPathMp4;
        // executeWithArgumentsAsync returns at once; the three callbacks below run later as the
        // session produces output and ends.
        ffmpegSession = FFmpegKit.executeWithArgumentsAsync(buildArguments(mediaPath, commandLine, commandOutput)
                , new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(FFmpegSession session) {
                        // SUCCESS
                        if (ReturnCode.isSuccess(session.getReturnCode())) {
                            onConversionSuccess();
                        } else {
                            // Any non-success return code lands here, including a cancelled
                            // session; goingMediaPath keeps the unfinished path, so the next start
                            // action deletes that file.
                            broadcast("Toast |@| " + getString(R.string.toast_ffmpeg_failed));
                            broadcast("tx |@| " + getString(R.string.view_tx_failed));
                        }
                        // Clearing both flags lets pollRunnable advance to the next item on its
                        // next check.
                        converting = false;
                        running = false;
                    }
                }
                , new LogCallback() {
                    @Override
                    public void apply(com.arthenica.ffmpegkit.Log log) {
                        String message = log.getMessage();
                        String cTime = "";
                        // Log lines keep arriving while ffmpeg runs, so a cancel request is
                        // applied on the next line.
                        if (cancelled) {
                            ffmpegSession.cancel();
                        }
                        // Lines shorter than two characters carry no timing.
                        if (message.length() < 2) {
                            return;
                        } else if (message.substring(0, 2).equals("fr")) {
                            //message=frame=11870 fps= 43 q=-1.0 Lsize=   30605kB time=00:07:54.18 bitrate= 528.6kbits/s speed=1.71x
                            String[] parts = message.split("time=");
                            if (parts.length == 2) {
                                // The 12 characters after "time=" are e.g. "00:07:54.18 "
                                // including the following space, which is why the parts are
                                // trimmed below.
                                elapsedTime = parts[1].substring(0, 12);
                            }
                        } else {
                            //message=time=00:07:54.18 bitrate= 528.6kbits/s speed=1.71x
                            String[] parts = message.split("time=");
                            if (parts.length == 2) {
                                // Other lines holding exactly one "time=" give a local cTime, used
                                // only while no "fr" line has set elapsedTime.
                                cTime = parts[1].substring(0, 12);
                            }
                        }

                        // elapsedTime persists across log lines while cTime does not, so once set
                        // it always decides the progress.
                        if (!elapsedTime.equals("")) {
                            progressText = elapsedTime + " / " + durationText + getString(R.string.view_txFfmpegLog_originalTime);

                            String[] elapsedTimes = elapsedTime.split(":");
                            String durationTextLocal = String.valueOf(durationText);
                            String[] durationTexts = durationTextLocal.split(":");

                            // Progress is whole seconds elapsed over whole seconds of source. For
                            // 00:07:54.18 of 00:15:48.36 that is 474 * 100 / 948 = 50. A zero
                            // duration, or one the probe did not give (' N/A', '?????'), gives 0
                            // instead of dividing by zero.
                            int elapsedSec = parseIntOr(elapsedTimes[0].trim(), 0) * 3600 + parseIntOr(elapsedTimes[1].trim(), 0) * 60 + (int) (double) parseDoubleOr(elapsedTimes[2].trim(), 0.0);
                            // A duration text with fewer than three colon-separated parts counts
                            // as a zero duration.
                            int durationSec = durationTexts.length < 3 ? 0 : parseIntOr(durationTexts[0].trim(), 0) * 3600 + parseIntOr(durationTexts[1].trim(), 0) * 60 + (int) (double) parseDoubleOr(durationTexts[2].trim(), 0.0);
                            if (durationSec == 0) {
                                progressPercent = 0;
                            } else {
                                progressPercent = elapsedSec * 100 / durationSec;
                            }
                        } else if (!cTime.equals("")) {
                            progressText = cTime + " / " + durationText + getString(R.string.view_txFfmpegLog_originalTime);

                            String[] cTimes = cTime.split(":");
                            String durationTextLocal = String.valueOf(durationText);
                            String[] durationTexts = durationTextLocal.split(":");

                            // Same arithmetic as above, applied to the time from a non-frame line.
                            int elapsedSec = parseIntOr(cTimes[0].trim(), 0) * 3600 + parseIntOr(cTimes[1].trim(), 0) * 60 + (int) (double) parseDoubleOr(cTimes[2].trim(), 0.0);
                            int durationSec = durationTexts.length < 3 ? 0 : parseIntOr(durationTexts[0].trim(), 0) * 3600 + parseIntOr(durationTexts[1].trim(), 0) * 60 + (int) (double) parseDoubleOr(durationTexts[2].trim(), 0.0);
                            if (durationSec == 0) {
                                progressPercent = 0;
                            } else {
                                progressPercent = elapsedSec * 100 / durationSec;
                            }
                        } else {
                            //message=size=   81920kB time=00:06:34.42 bitrate=1702.2kbits/s speed= 119x
                            //message=size=  125952kB time=00:10:06.08 bitrate=1702.6kbits/s speed= 121x
                            //message=video:65360kB audio:25357kB header:0kB muxing overhead 0.748771%
                            progressText = "0";

                            // Reached only when neither time is known, so elapsedTime is empty and
                            // the text shows just " / " and the source duration, at 0%.
                            progressText = elapsedTime + " / " + durationText + getString(R.string.view_txFfmpegLog_originalTime);
                            progressPercent = 0;
                        }
                    }
                }
                , new StatisticsCallback() {
                    // Statistics are ignored; progress comes only from the log lines above.
                    @Override
                    public void apply(Statistics statistics) {
                    }
                }
        );

        // With "?????" the duration splits into one part, so progressPercent stays 0 while the
        // time text still updates.
        if (durationText == null || durationText.isEmpty()) {
            durationText = "?????";
        }
    }

    /**
     * Runs ffmpeg with only -i, blocking the calling thread, and reads the stream summary from its
     * output to fill durationText, sourceWidth, sourceHeight, sourceAudioBitrate and hasAudio for
     * the current mediaPath.
     */
    private void probeMedia() {
        String line;
        // Matches WxH between a space or comma on each side, e.g. " 1920x1080,"; the surrounding
        // characters are trimmed off afterwards.
        final Pattern sizePattern = Pattern.compile("[\\s,]\\d+x\\d+[\\s,]");
        // Audio bitrate such as " 49 kb/s" after a space or comma; the total pattern below also
        // accepts a colon, as in ": 1702 kb/s".
        final Pattern audioBitratePattern = Pattern.compile("[\\s,]\\d+\\skb/s");
        final Pattern totalBitratePattern = Pattern.compile("[:\\s,]+\\d+\\skb/s");
        hasAudio = false;
        // Values of the previous item are dropped, so a value this probe does not find stays unset.
        sourceWidth = null;
        sourceHeight = null;
        sourceAudioBitrate = null;
        durationText = null;
        try {
            if (mediaPath.length() > 0) {
                boolean totalBitrateFound = false;
                boolean dur = false;
                boolean size = false;
                boolean audio = false;
                String[] probeArgs = new String[]{"-i", mediaPath};
                // A session still marked running is cancelled before ffmpegSession is reused for
                // the probe.
                if (running) {
                    if (ffmpegSession != null) {
                        ffmpegSession.cancel();
                    }
                }

                //チェックモード
                ffmpegSession = FFmpegKit.executeWithArguments(probeArgs);
                // running stays true only during this blocking call and is cleared at the end of
                // the method.
                running = true;

                // The return code is not checked; only the printed text is parsed.
                String sessionStr = ffmpegSession.getOutput();

                BufferedReader reader =
                        new BufferedReader(new StringReader(sessionStr));

                //全体のビットレート
                String totalBitrate = "";

                while (true) {
                    line = reader.readLine();
                    if (line != null) {

                        // Each field comes from the first line holding it; "  Duration:
                        // 00:15:48.36, start..." yields " 00:15:48.36", 12 characters with the
                        // leading space, which its readers trim.
                        String[] parts = line.split("Duration:");
                        if (dur == false) {
                            if (parts.length == 2) {
                                durationText = parts[1].substring(0, 12);
                                if (durationText == null) {
                                    durationText = "";
                                }
                                dur = true;
                            }
                        }

                        String[] parts2 = line.split("Video:");
                        if (size == false) {
                            if (parts2.length == 2) {
                                // Example: "Video: h264 (High), yuv420p, 1920x1080 [SAR 1:1]"
                                // matches " 1920x1080 ", split at 'x' into " 1920" and "1080 ",
                                // then stripped of spaces and punctuation.
                                Matcher matcher1 = sizePattern.matcher(parts2[1]);
                                if (matcher1.find()) {
                                    String[] parts2w = matcher1.group().split("x");
                                    sourceWidth = parts2w[0];
                                    sourceHeight = parts2w[1];

                                    sourceWidth = sourceWidth.trim();
                                    sourceWidth = trimStart(sourceWidth, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    sourceWidth = trimEnd(sourceWidth, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");

                                    sourceHeight = sourceHeight.trim();
                                    sourceHeight = trimStart(sourceHeight, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    sourceHeight = trimEnd(sourceHeight, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    size = true;
                                }
                            }
                        }

                        String[] parts3 = line.split("Audio:");
                        if (audio == false) {
                            if (parts3.length == 2) {
                                //Audio: aac (LC), 48000 Hz, mono, fltp, 49 kb/s (default)
                                //Audio: aac (LC), 24000 Hz, 2 channels, fltp, 69 kb/s
                                hasAudio = true;
                                // Any Audio: line marks the source as having audio even when no
                                // bitrate is found on it; " 49 kb/s" becomes "49".
                                Matcher matcher2 = audioBitratePattern.matcher(parts3[1]);
                                if (matcher2.find()) {
                                    sourceAudioBitrate = matcher2.group().split(" kb")[0];

                                    sourceAudioBitrate = sourceAudioBitrate.trim();
                                    sourceAudioBitrate = trimStart(sourceAudioBitrate, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    sourceAudioBitrate = trimEnd(sourceAudioBitrate, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");

                                    sourceAudioBitrate = sourceAudioBitrate.trim();
                                    sourceAudioBitrate = trimStart(sourceAudioBitrate, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    sourceAudioBitrate = trimEnd(sourceAudioBitrate, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    audio = true;
                                }
                            }
                        }

                        // Lines holding "bitrate" exactly once, such as the Duration line's
                        // "bitrate: 1702 kb/s", give the container's total, reduced to "1702".
                        String[] parts5 = line.split("bitrate");
                        if (totalBitrateFound == false) {
                            if (parts5.length == 2) {
                                Matcher matcher4 = totalBitratePattern.matcher(parts5[1]);
                                if (matcher4.find()) {
                                    totalBitrate = matcher4.group();
                                    totalBitrate = totalBitrate.split(" kb")[0];
                                    totalBitrate = totalBitrate.trim();
                                    totalBitrate = trimStart(totalBitrate, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    totalBitrate = trimEnd(totalBitrate, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    totalBitrate = totalBitrate.trim();
                                    totalBitrate = trimStart(totalBitrate, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    totalBitrate = trimEnd(totalBitrate, " !\"#$%&'()=~-^@`[]{};:+*,./<>?_");
                                    totalBitrateFound = true;
                                }
                            }
                        }
                        // Reading goes on until all four fields are found; a null line (end of
                        // output) or a complete set falls through to the fallback and the break.
                        if (!(dur && size && audio && totalBitrateFound)) {
                            continue;
                        }
                    }
                    //読み終えたか、すべての情報が得られた。
                    //音声ビットレートが無く、解像度も無ければ全体のビットレートを使う。
                    if (hasAudio && (sourceAudioBitrate==null || sourceAudioBitrate.isEmpty() || sourceAudioBitrate.equals(""))) {
                        // When an audio stream shows no bitrate and no video size was found, the
                        // total bitrate is used as the audio bitrate.
                        if ((sourceWidth==null || sourceHeight==null || sourceWidth.isEmpty() || sourceHeight.isEmpty())
                                && (totalBitrate!=null && !totalBitrate.isEmpty() && !totalBitrate.equals("")
                        )) {
                            sourceAudioBitrate = totalBitrate;
                        }
                    }
                    break;
                }
            }
        } catch (IOException ex) {
            // A read failure leaves the fields as parsed so far.
            Log.i("hogehoge:error", ex.toString());
        }
        // Reached on both the normal and the IOException path.
        running = false;
    }

    /**
     * Copies the whole source into the target through FileChannel.transferTo, creating or
     * truncating the target; an IOException is printed, and both channels are closed in finally
     * either way.
     */
    public static void copyFile(File sFile, File tFile) {
        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(sFile).getChannel();//着目元ファイルのチャンネルを取得
            out = new FileOutputStream(tFile).getChannel();//着目先ファイルのチャンネルを取得
            //#transferTo(position, count, WritableByteChannel)
            //着目元ファイルのチャンネルから着目先のチャンネルへの接続を確立する。
            in.transferTo(0, in.size(), out);//着目元からチャンネルを介して読み込み、着目先のチャンネルへ書き込み
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns timerEndMilliSecond minus timerStartMilliSecond, floored at 0, with missing keys
     * read as 0: start 5000 and end 20000 give 15000, and an end earlier than the start gives 0.
     */
    private static long getTimerElapsed(Context context) {

        // 経過時間(ミリ秒)取得.

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Long timerStart = pref.getLong("timerStartMilliSecond", 0);
        Long timerEnd = pref.getLong("timerEndMilliSecond", 0);

        Long elapsed = timerEnd - timerStart;

        return Math.max(elapsed, 0L);
    }

    private void deleteGoingFile() {
        // "done" marks that no output is unfinished; any other stored path is deleted if the file
        // exists, so each start action first removes what an interrupted run left.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String goingPath = pref.getString("goingMediaPath", "done");
        if (!goingPath.equals("done")) {
            File goingFile = new File(goingPath);
            if (goingFile.exists()) {
                goingFile.delete();
            }
        }
    }

    /**
     * Falls back to "etc" and an empty path when nothing was saved; "etc" matches neither start
     * action nor delete, so handleStart then stops the service only when the path is non-empty.
     */
    private void loadPrefs() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        action = pref.getString("action", "etc");
        mediaPath = pref.getString("mediaPath", "");
    }

    /**
     * Returns alternative for text that is not a number; Double.parseDouble itself ignores
     * surrounding whitespace.
     */
    public static Double parseDoubleOr(String s, Double alternative) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return alternative;
        }
    }

    /**
     * Integer.parseInt reports both null and non-numeric text as NumberFormatException, so either
     * returns fallback. Surrounding spaces are not accepted, which is why callers trim.
     */
    public static int parseIntOr(String src, int fallback) {
        try {
            return Integer.parseInt(src);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Builds ffmpeg's argument array: -i, the input, the options split on runs of whitespace with
     * empty pieces dropped, then the output. Paths are added whole, so spaces in them stay inside
     * one argument. Example: " -b:a 128k -ac 1" gives [-i, in, -b:a, 128k, -ac, 1, out]; empty
     * options give [-i, in, out].
     */
    private static String[] buildArguments(String input, String options, String output) {
        List<String> args = new ArrayList<String>();
        args.add("-i");
        args.add(input);
        for (String option : options.trim().split("\\s+")) {
            if (!option.isEmpty()) {
                args.add(option);
            }
        }
        args.add(output);
        return args.toArray(new String[0]);
    }


    // handler.post()はhandler.postDelayed(runnable, 0)と等しい。
    private void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void savePrefs() {
        // Stores the current path and list index for resuming, and does nothing when no path is
        // set; commit writes synchronously, so the values are stored before stopSelf follows.
        if (mediaPath.equals("")) {
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("mediaPath", mediaPath);
        editor.putInt("convertListItemNo", listIndex);
        editor.commit();
    }

    private void saveAction() {
        // Called only when a start intent carried both an action and a path, so a later
        // null-intent restart repeats that action.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("action", action);
        editor.commit();
    }

    private void saveGoingPath(String path) {
        // Records the file ffmpeg is writing, or "done" after success; deleteGoingFile reads it at
        // the next start action.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("goingMediaPath", path);
        editor.commit();
    }


    private static void saveTimerEnd(Context context) {

        // Refreshed every second by postProgress, so after the service dies it holds about the
        // last moment the timer ran.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // 経過時間用の停止時刻保存.

        editor.putLong("timerEndMilliSecond", System.currentTimeMillis());

        editor.commit();
    }

    private static void saveTimerStart(Context context) {

        // Written when a start action begins; together with the timer end it gives the run length
        // that handleStart(null) checks.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // 経過時間用の再開時刻保存.

        editor.putLong("timerStartMilliSecond", System.currentTimeMillis());

        editor.commit();
    }

    private void startForegroundNotification() {
        //作業中にタップしたときに開くアクティビティ
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("from", "notification");
        // The mutability flag is given explicitly because newer Android versions reject
        // PendingIntents without one.
        contentIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_MUTABLE
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not duplicate it, so this runs
            // safely on each start.
            NotificationChannel notificationChannel = new NotificationChannel(
                    getString(R.string.notification_channel_id), getString(R.string.notification_arg2), NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription(getString(R.string.notification_arg1));
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            compatManager = NotificationManagerCompat.from(this);
        }

        updateNotification(getString(R.string.notification_arg1), getString(R.string.notification_arg2), getString(R.string.notification_arg3), 12345);
        // Android 14 and later require a foreground service type; this service uses special use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(12345, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            // 12345 is the id used by every notify, startForeground and cancel call, so updates
            // replace one notification.
            startForeground(12345, notification);
        }
    }

    /**
     * Removes trailing characters found in chars, or trailing whitespace when chars is null; null
     * or empty str and empty chars return str unchanged. Example: "1080," with the probe's
     * punctuation set becomes "1080"; the result can be empty.
     */
    public static String trimEnd(String str, String chars) {
        if (str != null) {
            int end = str.length();
            if (end != 0) {
                if (chars == null) {
                    while (end != 0 && Character.isWhitespace(str.charAt(end - 1))) {
                        --end;
                    }
                } else {
                    if (chars.length() == 0) {
                        return str;
                    }
                    while (end != 0 && chars.indexOf(str.charAt(end - 1)) != -1) {
                        --end;
                    }
                }
                return str.substring(0, end);
            }
        }
        return str;
    }

    /**
     * Removes leading characters found in chars (whitespace when chars is null), but the loop
     * stops at the last character, so at least one is kept: ",,1920" becomes "1920" while ",,,"
     * becomes ",". Null or empty str and empty chars return str unchanged.
     */
    public static String trimStart(String str, String chars) {
        if (str != null) {
            int start = 0;
            int end = str.length();
            int lookInCharactersLength = end;
            if (end != 0) {
                if (chars == null) {
                    while (lookInCharactersLength - 1 - start != 0 && Character.isWhitespace(str.charAt(start))) {
                        ++start;
                    }
                } else {
                    if (chars.length() == 0) {
                        return str;
                    }
                    while (lookInCharactersLength - 1 - start != 0 && chars.indexOf(str.charAt(start)) != -1) {
                        ++start;
                    }
                }
                return str.substring(start, lookInCharactersLength);
            }
        }
        return str;
    }

    /**
     * Notificationのキャンセル.
     */
    private void cancelNotification() {
        // Notification Managerを取得してNotificationをキャンセルする。
        NotificationManagerCompat.from(this).cancel(12345);
    }

    /**
     * Rebuilds the notification with title as ticker and title and the second argument as body
     * text, stores it in notification and posts it under notificationId; it needs contentIntent
     * and the manager set by startForegroundNotification.
     */
    private void updateNotification(String title, String ticker, String message, int notificationId) {
        //通知をタップした場合に開くアクティビティはcontentIntent
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this
                , getString(R.string.notification_channel_id)
        );
        notification = builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.icon24_notification).setTicker(title).setContentText(ticker).setContentTitle(title).setWhen(System.currentTimeMillis()).build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notify(notificationId, notification);
        } else {
            compatManager.notify(notificationId, notification);
        }
    }

    /**
     * Called from the session callback after a successful return code: reports completion, sets
     * progress to 100, clears the unfinished-output marker, counts the conversion, asks the media
     * scanner to index the output and copies caption and memo files beside it.
     */
    private void onConversionSuccess() {
        broadcast("tx |@| " + getString(R.string.view_tx_comp));
        // Both sides show the source duration text, so the finished item reads as full length.
        elapsedTime = durationText + " / " + durationText + getString(R.string.view_txFfmpegLog_originalTime);
        progressText = elapsedTime;
        progressPercent = 100;
        //メインアプリにtxを届ける。
        broadcast("txFfmpegLog |@| " + getString(R.string.view_txFfmpegLog_comp));

        converting = false;

        saveGoingPath("done");

        // Four counters by source kind and mode: audio to audio, video to audio, audio to video
        // and video to video, with the kind taken from MediaTypes.isAudio on the path;
        // checkDayRollover follows the increment.
        if (counter != null) {
            if (audioOnly) {
                if (MediaTypes.isAudio(mediaPath)) {
                    counter.incrementA2a();
                } else {
                    counter.incrementV2a();
                }
            } else {
                if (MediaTypes.isAudio(mediaPath)) {
                    counter.incrementA2v();
                } else {
                    counter.incrementV2v();
                }
            }
            counter.checkDayRollover(this);
        }

        File outFile;
        if (audioOnly) {
            outFile = new File(audioOutputPath);
        } else {
            outFile = new File(videoOutputPath);
        }
        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the new file so it shows
        // up in media listings.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(outFile);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);

        // There are 14 sidecar extensions.
        // E.g. /m/clip.srt is copied to the output base plus suffix plus .srt.
        String[] subExt = {".txt", ".srt", ".ted", ".ass", ".xml", ".scc", ".stl", ".smi"
                , ".2.srt", ".2.ass", ".2.xml", ".2.scc", ".2.stl", ".2.smi"};

        String mediaPathNoExt;
        // Sidecars are looked up beside the source path cut at its last dot, e.g. /m/clip.mp4 has
        // /m/clip.2.ass as a candidate, copied to outputBase + suffix + ".2.ass".
        int dot = mediaPath.lastIndexOf('.');
        if (dot > 0) {
            mediaPathNoExt = mediaPath.substring(0, dot);
        } else {
            mediaPathNoExt = mediaPath;
        }
        File memoFile;
        for (String ext : subExt) {
            memoFile = new File(mediaPathNoExt + ext);
            if (memoFile.exists()) {
                File newFile = new File(outputBase + suffix + ext);
                copyFile(memoFile, newFile);
            }
        }

        // Each memo is copied only when the source memo exists and its suffixed copy does not, so
        // an existing copy is never overwritten.
        memoFile = new File(memoPlayer0);
        if (memoFile.exists()) {
            memoFile = new File(memoPlayer0Suffixed);
            if (!memoFile.exists()) {
                memoFile = new File(memoPlayer0);
                File newFile = new File(memoPlayer0Suffixed);
                copyFile(memoFile, newFile);
            }
        }

        memoFile = new File(memoPlayer1);
        if (memoFile.exists()) {
            memoFile = new File(memoPlayer1Suffixed);
            if (!memoFile.exists()) {
                memoFile = new File(memoPlayer1);
                File newFile = new File(memoPlayer1Suffixed);
                copyFile(memoFile, newFile);
            }
        }

        memoFile = new File(memoPlayer2);
        if (memoFile.exists()) {
            memoFile = new File(memoPlayer2Suffixed);
            if (!memoFile.exists()) {
                memoFile = new File(memoPlayer2);
                File newFile = new File(memoPlayer2Suffixed);
                copyFile(memoFile, newFile);
            }
        }


        // The word memos follow the same rule as the three memos above.
        memoFile = new File(memoWordPlayer0);
        if (memoFile.exists()) {
            memoFile = new File(memoWordPlayer0Suffixed);
            if (!memoFile.exists()) {
                memoFile = new File(memoWordPlayer0);
                File newFile = new File(memoWordPlayer0Suffixed);
                copyFile(memoFile, newFile);
            }
        }

        memoFile = new File(memoWordPlayer1);
        if (memoFile.exists()) {
            memoFile = new File(memoWordPlayer1Suffixed);
            if (!memoFile.exists()) {
                memoFile = new File(memoWordPlayer1);
                File newFile = new File(memoWordPlayer1Suffixed);
                copyFile(memoFile, newFile);
            }
        }

        memoFile = new File(memoWordPlayer2);
        if (memoFile.exists()) {
            memoFile = new File(memoWordPlayer2Suffixed);
            if (!memoFile.exists()) {
                memoFile = new File(memoWordPlayer2);
                File newFile = new File(memoWordPlayer2Suffixed);
                copyFile(memoFile, newFile);
            }
        }
    }

    /*
     * 新たにdurationを更新する。
     * */
    public void resolveDuration() {
        // Three sources are tried in order, each only while durationMs is still -1: the cached
        // durations for audio or video, MediaPlayer, then the ffmpeg probe.
        durationMs = -1;

        HashMap durations;
        if (MediaTypes.isAudio(mediaPath)) {
            durations = MediaItem.loadDurations(this, true);
        } else {
            durations = MediaItem.loadDurations(this, false);
        }

        // The map is keyed by the full path, and a stored value is cast to Long.
        if (durations.containsKey(mediaPath)) {
            durationMs = (Long) durations.get(mediaPath);
        }

        if (durationMs == -1) {
            // MediaPlayer is released in finally even when setDataSource or prepare throws, which
            // leaves durationMs at -1 for the probe.
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(mediaPath);
                mp.prepare();
                durationMs = mp.getDuration();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                mp.release();
            }
        }

        if (durationMs == -1) {
            // The probe also fills sourceWidth, hasAudio and the other source fields;
            // startConversionIfNeeded probes again before converting.
            probeMedia();
            if (durationText != null) {
                String[] parts = durationText.split(":");
                if (parts.length < 2) {
                    durationMs = -1;
                } else {
                    // Example: " 00:15:48.36" splits into " 00", "15" and "48.36", giving 0 +
                    // 900000 + 48360 = 948360 ms.
                    durationMs = (long) (parseDoubleOr(parts[0].trim(), 0.0) * 3600.0 * 1000.0
                            + parseDoubleOr(parts[1].trim(), 0.0) * 60.0 * 1000.0
                            + parseDoubleOr(parts[2].trim(), 0.0) * 1000.0);
                }
            } else {
                durationMs = -1;
            }
        }
    }

    /**
     * Each load method copies one setting from the default shared preferences into its field,
     * using the shown default when the key is missing.
     */
    public void loadBitrate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        bitrate = pref.getInt("toBitrate", 128);
    }

    public void loadFixed44100() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        fixed44100 = pref.getBoolean("flagFixed44100Hz", false);
    }

    public void loadMonoStereo() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        monoStereo = pref.getString("toMonoOrStereo", "same");
    }

    public void loadOutputFormat() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        outputFormat = pref.getString("toMp3OrM4a", "mp3");
    }

    public void loadResolution() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        resolution = pref.getInt("resolution", 320);
    }

    public void loadSuffix() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Read at every start, before setCurrentMedia and the already-converted check use it.
        suffix = pref.getString("suffix", "_modCodec");
    }

    public void loadVideoQuality() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        videoQuality = pref.getInt("video_quality", 5);
        // Higher quality gives lower crf: 5 gives 23, 10 gives 18, 0 gives 28.
        crf = String.valueOf(28 - videoQuality);
    }

    /**
     * Runs from onDestroy: stops the progress timer and removes the notification, then, if a
     * session is running, cancels it, stops the poll loop and its thread, and deletes the partial
     * output of the current item.
     */
    public void stopWork() {

        counter.checkDayRollover(this);
        sizeText = "";
        bitrateText = "";
        extraText = "";
        channelText = "";
        mainHandler.removeCallbacks(timerRunnable);
        cancelNotification(); //onDestroy()で呼び出される場合も含めて最終的なキャンセルとなる。
        foregroundStarted = false;

        if (running) {
            if (ffmpegSession != null) {
                ffmpegSession.cancel();

                // The poll is removed before the thread quits so no further item starts;
                // workThread is nulled so onDestroy skips its own quit.
                workHandler.removeCallbacks(pollRunnable);// ハンドラから処理をremove
                if (workThread != null && workThread.isAlive()) {
                    workThread.quit();
                    workThread = null;
                }
                if (converting) {
                    converting = false;
                    File outMp3;
                    if (audioOnly) {
                        outMp3 = new File(outputBase + suffix + ".mp3");
                    } else {
                        outMp3 = new File(outputBase + suffix + ".mp4");
                    }
                    File outFile = new File(outputPath);
                    // Whichever of outputPath and the mode's default path exists is deleted, and
                    // the scanner is told so it can drop the entry.
                    if (outFile.exists() || outMp3.exists()) {
                        if (outFile.exists()) {
                            outFile.delete();
                            outputPath = outFile.getPath();
                        } else {
                            outMp3.delete();
                            outputPath = outMp3.getPath();
                        }
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(outFile);
                        mediaScanIntent.setData(contentUri);
                        sendBroadcast(mediaScanIntent);
                    }
                    broadcast("txFfmpegLog |@| " + getString(R.string.view_txFfmpegLog_stop));
                }
            }
        }
    }

    /**
     * Every status update to the app goes through here: an Intent with action
     * BATCHVIDEOMP3CONVERTER_UPDATE_PROGRESS and a "message" extra shaped "tag |@| payload", with
     * tags progress, fromTo, tx, txFfmpegLog and Toast used in this class.
     */
    protected void broadcast(String message) {
        Intent intent = new Intent();
        intent.putExtra("message", message);
        intent.setAction("BATCHVIDEOMP3CONVERTER_UPDATE_PROGRESS");
        getBaseContext().sendBroadcast(intent);
    }

    /**
     * Shared entry for onStartCommand and delayedStart. It brings the service to the foreground,
     * takes the action and current path from the intent or from preferences, and for start2V or
     * start2A loads the list and posts the poll and timer loops; "delete" and any other action
     * cancel the current item. The result is what onStartCommand reports.
     */
    int handleStart(Intent intent) {
        // suffix is loaded first because setCurrentMedia and startConversionIfNeeded read it.
        loadSuffix();

        if (!foregroundStarted) {
            foregroundStarted = true;
            startForegroundNotification();
        }

        appContext = this;
        started = true;
        cancelled = false;

        //intentがnullなら保存済みの設定から再開する。
        if (intent != null) {
            // A start while a session is running returns before the current item, the list or the
            // mode is touched.
            if (running && ("start2V".equals(intent.getStringExtra("action")) || "start2A".equals(intent.getStringExtra("action")))) {
                return START_NOT_STICKY;
            }
            // When either extra is missing, both values are taken from preferences instead,
            // replacing what was just read.
            action = intent.getStringExtra("action");
            mediaPath = intent.getStringExtra("mediaPath");
            if (action != null && mediaPath != null) {
                saveAction();
            } else {
                loadPrefs();
            }
        } else {
            // A restart without an intent resumes only when the last run lasted at least 10000 ms;
            // a start at 5000 with a last tick at 12000 gives 7000 and is refused.
            long elapsed = getTimerElapsed(this);
            if (elapsed < 10000) {
                //10[s]無いと再開無効
                cancelled = true;
                cancelConversion();
                stopSelf();
                return START_NOT_STICKY;
            } else {
                //preferenceから読み込む。
                loadPrefs();
            }
        }
        // The path is prepared before the action is checked, so cancelConversion below sees
        // outputBase and outputPath for it.
        setCurrentMedia(mediaPath);

        if (action.equals("start2V") || action.equals("start2A")) {

            // 経過時間カウント開始.
            saveTimerStart(this);

            // start2V converts to mp4 video, start2A to audio only.
            if (action.equals("start2V"))
                audioOnly = false;
            if (action.equals("start2A"))
                audioOnly = true;

            //前回途中のファイルを削除
            deleteGoingFile();

            convertList.clear();

            String txtFileName = "tmpLastList_" + "convert.txt";
            String txtPath = "convertList/" + txtFileName;
            // The list is reread on every start from convertList/tmpLastList_convert.txt, one path
            // per line. A null result or an empty list stops the service.
            String[] allChecked = AppFiles.readLines(txtPath);

            if (allChecked != null && allChecked.length > 0) {
                //リストに書いているので、それをここへ読み取り。
                int i;
                for (i = 0; i < allChecked.length; i++) {
                    convertList.add(allChecked[i]);
                }

                //listIndexに現在位置を設定
                listIndex = 0;
                for (i = 0; i < convertList.size(); i++) {
                    // If mediaPath is not in the list, the list starts from its first item.
                    if (((String) convertList.get(i)).equals(mediaPath)) {
                        listIndex = i;
                        break;
                    }
                }

                mediaPath = (String) convertList.get(listIndex);

                elapsedSeconds = 0;

                //メディア処理の実行
                converting = false;
                // With N items the poll loop handles N picks; listIndex is lowered by one so the
                // first increment lands on the chosen item (-1 becomes 0 when it is the first).
                itemsLeft = convertList.size();
                listIndex--;
                // Removing before posting keeps a repeated start from running two copies of either
                // loop.
                workHandler.removeCallbacks(pollRunnable);
                workHandler.postDelayed(pollRunnable, 10);

                mainHandler.removeCallbacks(timerRunnable);
                mainHandler.postDelayed(timerRunnable, 1000);

/////////////////////////////////////////////////////////////////////////////////////
            } else {
                // With no list there is nothing to do, so the service stops itself even though
                // START_STICKY is returned.
                stopSelf();
                return START_STICKY;
            }
/////////////////////////////////////////////////////////////////////////////////////
        } else if (action.equals("delete")) {
            // delete always sets cancelled, which stops a running poll loop at its next pass;
            // cancel and stop follow only when a path is set.
            cancelled = true;
            if (mediaPath != null && !mediaPath.equals("")) {
                cancelConversion();
                stopSelf();
            }
            return START_NOT_STICKY;
        } else {
            if (mediaPath != null && !mediaPath.equals("")) {
                cancelConversion();
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        //メディア処理の開始
        return START_STICKY;
    }

    /**
     * Stops the current item: blanks the app's status fields, cancels a running session, shows a
     * stop toast, then deletes outputPath or else the mode's default output (.m4a or .mp3 for
     * audio, .mp4 for video) and notifies the media scanner.
     */
    public void cancelConversion() {
        File outMp3;
        broadcast("txFfmpegLog |@| ");
        broadcast("tx |@|  ");
        if (running && ffmpegSession != null) {
            ffmpegSession.cancel();
        }
        broadcast("Toast |@| " + getString(R.string.toast_ffmpeg_stop));

        File outFile;
        if (audioOnly) {
            if (outputFormat.equals("m4a")) {
                outMp3 = new File(outputBase + suffix + ".m4a");
            } else {
                outMp3 = new File(outputBase + suffix + ".mp3");
            }
        } else {
            outMp3 = new File(outputBase + suffix + ".mp4");
        }
        // Without an outputPath there is nothing to delete; setCurrentMedia sets one for any
        // non-empty path.
        if (outputPath == null || outputPath.length() == 0) {
            return;
        }
        outFile = new File(outputPath);
        if (outFile.exists() || outMp3.exists()) {
            if (outFile.exists()) {
                outFile.delete();
            } else {
                outMp3.delete();
            }

            broadcast("txFfmpegLog |@| " + getString(R.string.view_txFfmpegLog_stop));
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(outFile);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        } else {
            int lastIndex = mediaPath.lastIndexOf('.');

            String mediaPathExt;
            if (lastIndex > 0) {
                mediaPathExt = mediaPath.substring(lastIndex);
            } else {
                mediaPathExt = mediaPath;
            }
            if (audioOnly) {
                if (mediaPathExt.equals(".mp3") || mediaPathExt.equals(".MP3")) {
                }
            } else {
                if (mediaPathExt.equals(".mp4") || mediaPathExt.equals(".MP4")) {
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The ffmpeg log path lives under the app's private files directory.
        filesDirPrefix = getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        logPath = filesDirPrefix + "vk.log";

        // onCreate runs on the main thread, so mainHandler uses the main looper; workHandler is
        // replaced below by one on workThread's looper so the poll loop and its blocking probe
        // stay off the main thread.
        mainHandler = new Handler();
        workHandler = new Handler();
        workThread = new HandlerThread("other2");

        if (workThread.isAlive()) {
            Thread.currentThread().interrupt();
            workThread = null;
        }
        workThread.start();
        workHandler = new Handler(workThread.getLooper());

        foregroundStarted = false;

        //スリープ防止
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // The partial wake lock is held from here until onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();

        counter = new ConversionCounter(this);

        // If no start command arrives within a second, delayedStart resumes from preferences.
        mainHandler.removeCallbacks(delayedStart);
        mainHandler.postDelayed(delayedStart, 1000);

        appContext = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWork();
        // stopWork may already have quit and nulled workThread, in which case this is skipped.
        if (workThread != null) {
            workThread.quit();
        }
        wakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the app drives the service only through start intents and
        // listens to its broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handleStart picks the restart policy, e.g. START_NOT_STICKY when a start arrives during
        // a running session.
        return handleStart(intent);
    }


    /**
     * Runs on the worker thread for each item: detects a source that is itself a converted output,
     * probes the source, then calls startConversion unless the item was detected as converted.
     */
    public void startConversionIfNeeded() {

        int dot = mediaPath.lastIndexOf('.');
        int mod = mediaPath.lastIndexOf(suffix);
        if (suffix.length() == 0) mod = -1;

        //変換済みのファイルなら変換しない
        boolean alreadyConverted = false;
        String target = null;
        if (mod > 0 && dot > 0) {

            // Example: "/m/clip_modCodec.mp4" with suffix "_modCodec" gives target "_modCodec", so
            // the item is reported as already converted; "/m/clip.mp4" has no suffix and is
            // converted.
            if (mod < dot) {
                target = mediaPath.substring(mod, dot);
            } else {
                target = mediaPath.substring(mod);
            }

            if (target.equals(suffix)) {
                // The report and the converting reset run on the main thread, so pollRunnable sees
                // converting false only after this posted task has run.
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        broadcast("tx |@| " + getString(R.string.view_tx_comp));
                        broadcast("txFfmpegLog |@| " + getString(R.string.view_txFfmpegLog_already));
                        converting = false;
                    }
                });
                alreadyConverted = true;
            }
        }

        // The probe runs even for skipped items and refreshes the source fields that progress
        // messages show.
        probeMedia();

        if (!alreadyConverted) {
            startConversion();
        }
    }

    /**
     * Output directory plus the source's base name, set by setCurrentMedia; every output and
     * sidecar path is outputBase + suffix + extension.
     */
    private String outputBase;
}
