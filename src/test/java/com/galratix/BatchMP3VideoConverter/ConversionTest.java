/*
 * Drives whole conversions through the main screen and mainService on media made with ffmpeg, then
 * checks the results: stream fields read through TestEnv.probe, ConversionCounter totals, the
 * texts on screen and the broadcasts the app sent. Most tests place inputs under shared storage
 * and call open, which starts MainActivity with them as the chosen list. They then call press,
 * which clicks a button and waits until the service has both started and gone. The running tests
 * read the progress text while a slow noise clip converts. The restart tests start mainService
 * directly from prefs and the list file. The last test works on ConversionCounter alone, against
 * prefs and the history file.
 */
package com.galratix.BatchMP3VideoConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.work.stats.ConversionCounter;
import storage.AppFiles;

/**
 * "to audio", "to video" and "stop" on the main screen, run by mainService with Debian's
 * ffmpeg, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Set only by open, and every helper that reads a view goes through it, so open must run
     * before press, text or send.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp();
        // The default SharedPreferences are where tests plant settings and read back what the
        // service stored, such as goingMediaPath.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void toAudioConvertsEveryListedFile() throws Exception {
        File clip = TestEnv.media("Movies/clip.mp4", 2);
        File song = TestEnv.media("Music/song.wav", 2);
        open(clip, song);
        press(R.id.btnVideo2Audio);

        // Audio output defaults to mp3 at 128000 b/s, and each output takes the source's base name
        // plus _modCodec.
        assertEquals("mp3,128000", TestEnv.probe(out("clip_modCodec.mp3"), "a", "stream=codec_name,bit_rate"));
        assertEquals("mp3,128000", TestEnv.probe(out("song_modCodec.mp3"), "a", "stream=codec_name,bit_rate"));
        // A new ConversionCounter reads the stored totals, so these counts show what the batch
        // kept: the mp4 counts as video-to-audio, the wav as audio-to-audio.
        ConversionCounter counter = new ConversionCounter(app);
        assertEquals(1L, (long) counter.getTotalV2a());
        assertEquals(1L, (long) counter.getTotalA2a());
        assertEquals(main.getString(R.string.view_txDoneCount, 2, 2), text(R.id.txtDoneCount));
        // A batch that ends normally leaves done here; cutOffOutputIsDeletedAtNextStart shows what
        // a path left here means.
        assertEquals("done", prefs.getString("goingMediaPath", ""));
        // The media scanner is told of each new output.
        assertTrue(scanned().contains(out("clip_modCodec.mp3").getPath()));
        // After the batch the conversion and output buttons come back and STOP goes.
        for (int id : new int[]{R.id.btnVideo2Audio, R.id.btnVideo2Video, R.id.btnEdit, R.id.btnDelete, R.id.btnPlay}) {
            assertTrue(main.findViewById(id).isShown());
        }
        assertFalse(main.findViewById(R.id.btnStop).isShown());
    }

    @Test
    public void toVideoConvertsEveryListedFile() throws Exception {
        File clip = TestEnv.media("Movies/clip.mp4", 2);
        File song = TestEnv.media("Music/song.mp3", 2);
        open(clip, song);
        press(R.id.btnVideo2Video);

        // 640x360 fits the default 320 px width as 320x180.
        assertEquals("h264,320,180", TestEnv.probe(out("clip_modCodec.mp4"), "v", "stream=codec_name,width,height"));
        assertEquals("aac", TestEnv.probe(out("clip_modCodec.mp4"), "a", "stream=codec_name"));
        // The mp3 song also becomes an mp4, counted below as audio-to-video.
        assertEquals("aac", TestEnv.probe(out("song_modCodec.mp4"), "a", "stream=codec_name"));
        ConversionCounter counter = new ConversionCounter(app);
        assertEquals(1L, (long) counter.getTotalV2v());
        assertEquals(1L, (long) counter.getTotalA2v());
        assertEquals(main.getString(R.string.view_txDoneCount, 2, 2), text(R.id.txtDoneCount));
    }

    @Test
    public void stopCancelsRunningItemAndDeletesItsOutput() throws Exception {
        // Noise is slow to encode, so the 40 s conversion is still running when stop is pressed.
        open(noise(40));
        main.findViewById(R.id.btnVideo2Video).performClick();
        // Matches the progress label, a nonzero percent, then the elapsed time over the fixed
        // 00:00:40.00 length; group 1 is the percent, group 2 the whole seconds done.
        Pattern shows = Pattern.compile(main.getString(R.string.view_txFfmpegLog_progress)
                + "([1-9]\\d*)%\n00:00:(\\d\\d)\\.\\d\\d\\s+/\\s+00:00:40\\.00");
        // Polls the shown text until a first nonzero percent appears, with a 60000 ms limit.
        assertTrue(TestEnv.run(() -> shows.matcher(text(R.id.ffmpegMessage)).find(), 60000));

        // The progress text comes from the probe (size, audio bitrate, duration) and ffmpeg's
        // time= lines: percent = whole seconds done * 100 / whole seconds of the source.
        String shown = text(R.id.ffmpegMessage);
        assertTrue(shown, shown.contains("640x360 -> 320x180"));
        assertTrue(shown, Pattern.compile("\\d+kb/s -> 128kb/s").matcher(shown).find());
        Matcher m = shows.matcher(shown);
        assertTrue(m.find());
        // For example, 10 s done of 40 gives 10 * 100 / 40 = 25 %, and integer division drops any
        // fraction.
        assertEquals(Integer.parseInt(m.group(2)) * 100 / 40, Integer.parseInt(m.group(1)));

        File output = out("big_modCodec.mp4");
        // The partial output exists while it is being written, and that file is what stop must
        // remove.
        assertTrue(output.exists());
        assertTrue(main.findViewById(R.id.btnStop).isShown());
        assertFalse(main.findViewById(R.id.btnVideo2Audio).isShown());
        press(R.id.btnStop);
        assertFalse(output.exists());
        assertEquals(main.getString(R.string.view_txFfmpegLog_stop), text(R.id.ffmpegMessage));
        // A cancelled item is not counted.
        assertEquals(0L, (long) new ConversionCounter(app).getTotalV2v());
    }

    @Test
    public void startWhileConvertingLeavesTheRunningItem() throws Exception {
        open(noise(20));
        main.findViewById(R.id.btnVideo2Video).performClick();
        Pattern shows = Pattern.compile(main.getString(R.string.view_txFfmpegLog_progress) + "[1-9]\\d*%");
        assertTrue(TestEnv.run(() -> shows.matcher(text(R.id.ffmpegMessage)).find(), 60000));
        // A second start (to audio) arrives while the video is being made.
        main.btnClick_Video2Audio(null);
        // Waits up to 120000 ms for the service to be gone.
        assertTrue(TestEnv.run(() -> TestEnv.service() == null, 120000));

        assertEquals("h264,320,180", TestEnv.probe(out("big_modCodec.mp4"), "v", "stream=codec_name,width,height"));
        assertTrue(scanned().contains(out("big_modCodec.mp4").getPath()));
        // Only the running video was counted; the second start produced no mp3.
        assertEquals(Arrays.asList(1L, 0L), Arrays.asList(new ConversionCounter(app).getTotalV2v(), new ConversionCounter(app).getTotalV2a()));
    }

    @Test
    public void optionsFollowTheSettings() throws Exception {
        // A one-second clip with 48000 Hz sine audio and 640x360 test video, so changes of rate,
        // channels and size show in the probe.
        File clip = TestEnv.make("Movies/clip.mp4", "-f", "lavfi", "-i", "sine=duration=1:sample_rate=48000", "-f", "lavfi",
                "-i", "testsrc=size=640x360:rate=10:duration=1", "-ac", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-shortest");
        prefs.edit().putInt("toBitrate", 64).putString("toMonoOrStereo", "mono")
                .putBoolean("flagFixed44100Hz", true).commit();
        open(clip);
        press(R.id.btnVideo2Audio);
        // The 64 kb/s bitrate, mono and the fixed 44100 Hz flag all reach the mp3.
        assertEquals("mp3,44100,1,64000", TestEnv.probe(out("clip_modCodec.mp3"), "a", "stream=codec_name,sample_rate,channels,bit_rate"));

        // m4a asks for libfdk_aac, which the stand-in hands to ffmpeg's own aac encoder.
        prefs.edit().putString("toMp3OrM4a", "m4a").putString("toMonoOrStereo", "stereo")
                .putInt("resolution", 160).commit();
        // The m4a is a different file from the mp3 made above, so it is not skipped as an existing
        // output.
        press(R.id.btnVideo2Audio);
        assertEquals("aac,2", TestEnv.probe(out("clip_modCodec.m4a"), "a", "stream=codec_name,channels"));
        press(R.id.btnVideo2Video);
        // A resolution of 160 sets the width, so 640x360 becomes 160x90.
        assertEquals("h264,160,90", TestEnv.probe(out("clip_modCodec.mp4"), "v", "stream=codec_name,width,height"));
        // flagFixed44100Hz is still set, yet the video's audio keeps the source's 48000 Hz.
        assertEquals("aac,48000,2", TestEnv.probe(out("clip_modCodec.mp4"), "a", "stream=codec_name,sample_rate,channels"));
    }

    @Test
    public void skipsConvertedNamesAndExistingOutputs() throws Exception {
        File old = TestEnv.media("Movies/old.mp4", 1);
        File converted = TestEnv.media("Movies/new_modCodec.mp4", 1);
        File existing = out("old_modCodec.mp3");
        existing.getParentFile().mkdirs();
        // An output already sits at old's target name, and its content is plain text, not audio.
        Files.write(existing.toPath(), "kept".getBytes());
        open(old, converted);
        press(R.id.btnVideo2Audio);

        // The existing output is left untouched, not overwritten.
        assertEquals("kept", new String(Files.readAllBytes(existing.toPath())));
        // A source whose name already ends in _modCodec is skipped entirely: it is neither
        // suffixed again nor given a plain mp3.
        assertFalse(out("new_modCodec_modCodec.mp3").exists());
        assertFalse(out("new_modCodec.mp3").exists());
        assertEquals(0L, (long) new ConversionCounter(app).getTotalV2a());
        // Messages are broadcast as tag |@| text, and the skip notice goes to txFfmpegLog.
        assertTrue(messages().contains("txFfmpegLog |@| " + app.getString(R.string.view_txFfmpegLog_already)));
    }

    @Test
    public void progressMessageShowsTimeAndRemainingTime() throws Exception {
        open(TestEnv.media("Movies/clip.mp4", 1));
        // 120 s at 20 % leaves 120 * 80 / 21 = 457 s.
        send("progress |@| 640x360 -> 320x180\nq |@| 69kb/s -> 128kb/s |@| 120 |@| 20 |@| t");
        String shown = text(R.id.ffmpegMessage);
        // 120 s shows as 00:02:00 and the 457 s left as 00:07:37, since 457 = 7 * 60 + 37.
        assertTrue(shown, shown.contains(main.getString(R.string.view_txFfmpegLog_time, "00:02:00", "00:07:37")));
        assertTrue(shown, shown.contains(main.getString(R.string.view_txFfmpegLog_progress) + "20%"));
        // A message with one field fewer, at 100 %, leaves the shown text unchanged.
        send("progress |@| a |@| b |@| 3725 |@| 100");
        assertEquals(shown, text(R.id.ffmpegMessage));
    }

    @Test
    public void restartWithoutIntentResumesOnlyAfterTenSeconds() throws Exception {
        File song = TestEnv.media("Music/song.wav", 1);
        // The list file the service reads on a restart, holding only the song.
        AppFiles.writeText("convertList/tmpLastList_convert.txt", song.getPath() + "\n", false);
        long now = System.currentTimeMillis();
        // With no intent, the service goes by these prefs: the action, the path, and the start and
        // end stamps of the last run.
        prefs.edit().putString("action", "start2A").putString("mediaPath", song.getPath())
                .putLong("timerStartMilliSecond", now - 5000).putLong("timerEndMilliSecond", now).commit();
        mainService service = Robolectric.buildService(mainService.class).create().get();
        // With the stamps 5000 ms apart, the service stops itself within 10000 ms and converts
        // nothing.
        assertTrue(TestEnv.run(() -> shadowOf(service).isStoppedBySelf(), 10000));
        assertFalse(out("song_modCodec.mp3").exists());

        // With the stamps 20000 ms apart, the same start resumes the listed conversion and stops
        // itself when done.
        prefs.edit().putLong("timerStartMilliSecond", now - 20000).putLong("timerEndMilliSecond", now).commit();
        mainService resumed = Robolectric.buildService(mainService.class).create().get();
        assertTrue(TestEnv.run(() -> shadowOf(resumed).isStoppedBySelf(), 60000));
        assertEquals("mp3", TestEnv.probe(out("song_modCodec.mp3"), "a", "stream=codec_name"));
    }

    @Test
    public void emptyListStopsTheService() throws Exception {
        File song = TestEnv.media("Music/song.wav", 1);
        AppFiles.writeText("convertList/tmpLastList_convert.txt", "", false);
        Intent start = new Intent(app, mainService.class).putExtra("action", "start2A").putExtra("mediaPath", song.getPath());
        // startCommand(0, 1) delivers the intent, and the stop is checked at once because an empty
        // list ends the service without waiting.
        mainService service = Robolectric.buildService(mainService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void cutOffOutputIsDeletedAtNextStart() throws Exception {
        File partial = out("cut_modCodec.mp4");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), "part".getBytes());
        // A leftover output recorded in goingMediaPath, as a batch cut off mid-item would leave
        // it.
        prefs.edit().putString("goingMediaPath", partial.getPath()).commit();
        open(TestEnv.media("Movies/clip.mp4", 1));
        // Opening the main screen is enough to delete it and raise the failure toast that names
        // its path.
        assertFalse(partial.exists());
        assertEquals(main.getString(R.string.toast_lastConversionIsFailed, partial.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void counterClosesTheDayIntoTheHistoryFile() throws Exception {
        // The day's counts are stored under an earlier day, with running totals of 9 a2a and 1
        // v2v.
        prefs.edit().putString("memoCountDay", "2020-01-01").putInt("a2aCounter", 2).putInt("v2vCounter", 1)
                .putLong("totalA2aCounter", 9).putLong("totalV2vCounter", 1).commit();
        ConversionCounter counter = new ConversionCounter(app);
        counter.incrementA2a();
        // The stored day differs from today, so the day's counts, 2 + 1 = 3 a2a and 1 v2v, go to
        // the history file in the column order a2a a2v v2v v2a. The day counters then reset and
        // memoCountDay moves to today.
        counter.checkDayRollover(app);
        File history = new File(AppFiles.getAppDir() + "data/convertHistory.txt");
        assertEquals(Arrays.asList("2020-01-01 3 0 1 0"), Files.readAllLines(history.toPath()));
        assertEquals(0, prefs.getInt("a2aCounter", -1));
        assertEquals(AppFiles.currentDate(), prefs.getString("memoCountDay", ""));
        // The increment also reached the total: 9 + 1 = 10.
        assertEquals(10L, prefs.getLong("totalA2aCounter", 0));

        // The same day appends nothing; the counts of the day are kept.
        counter.incrementV2a();
        counter.checkDayRollover(app);
        assertEquals(1, Files.readAllLines(history.toPath()).size());
        assertEquals(1, prefs.getInt("v2aCounter", -1));

        // With no totals stored, they are summed from the history file.
        Files.write(history.toPath(), "2020-01-01 3 0 1 0\n2020-01-02 4 2 0 5\nbroken line\n".getBytes());
        prefs.edit().clear().commit();
        counter = new ConversionCounter(app);
        // With no totals stored, they are column sums of the readable lines: 3 + 4 = 7, 0 + 2 = 2,
        // 1 + 0 = 1 and 0 + 5 = 5. The broken line adds nothing.
        assertEquals(Arrays.asList(7L, 2L, 1L, 5L),
                Arrays.asList(counter.getTotalA2a(), counter.getTotalA2v(), counter.getTotalV2v(), counter.getTotalV2a()));
    }

    /** Movies/big.mp4: noise with sound, slow to encode. */
    private static File noise(int seconds) throws Exception {
        // Both inputs last the given number of seconds; -shortest ends the file with the shorter
        // one.
        return TestEnv.make("Movies/big.mp4", "-f", "lavfi", "-i", "sine=duration=" + seconds, "-f", "lavfi", "-i",
                "color=size=640x360:rate=25:duration=" + seconds + ",noise=alls=80:allf=t+u", "-c:v", "mpeg4", "-q:v", "20",
                "-c:a", "aac", "-shortest");
    }

    /** Opens the main screen with these files as the chosen list, as the pickers leave it. */
    private void open(File... files) {
        StringBuilder list = new StringBuilder();
        // One absolute path per line, each ending in a newline.
        for (File f : files) list.append(f.getPath()).append('\n');
        // The done list is empty, so the screen starts with nothing converted.
        main = TestEnv.open(list.toString(), "");
    }

    /** Presses a main-screen button and lets mainService run until it stops. */
    private void press(int id) throws Exception {
        // started is an array so the lambda can set it; it is already true if a service was
        // running before the click.
        boolean[] started = {TestEnv.service() != null};
        main.findViewById(id).performClick();
        // The latch turns true once the service is seen and stays true, so the wait ends only
        // after the service has appeared and then gone. Without it, a check made before the
        // service starts would pass at once.
        assertTrue(TestEnv.run(() -> (started[0] |= TestEnv.service() != null) && TestEnv.service() == null, 120000));
    }

    private void send(String message) {
        // Broadcasts on the action the main screen takes progress from; idling lets the receiver
        // run before the text is read.
        app.sendBroadcast(new Intent("BATCHVIDEOMP3CONVERTER_UPDATE_PROGRESS").putExtra("message", message));
        TestEnv.idle();
    }

    private String text(int id) {
        return TestEnv.text(main, id);
    }

    private static File out(String name) {
        // The name is appended straight to getOutputDir, so that value ends in a separator.
        return new File(AppFiles.getOutputDir() + name);
    }

    private ArrayList<String> messages() {
        ArrayList<String> list = new ArrayList<>();
        // Every broadcast the app sent during the test, in order; only those carrying a message
        // extra are kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.hasExtra("message")) list.add(i.getStringExtra("message"));
        }
        return list;
    }

    private ArrayList<String> scanned() {
        ArrayList<String> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // A media scanner request carries the file as its data URI, whose path is compared
            // with the output path.
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) list.add(i.getData().getPath());
        }
        return list;
    }

}
