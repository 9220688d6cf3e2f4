/*
 * Static helpers that the tests and the start share. setUp must come first: it mounts storage,
 * grants the requested permissions, registers MediaScannerProvider and resets the service state.
 * The state held in service and startId then lasts across run calls within one test. The app calls
 * startForegroundService, and the DeviceContext shadow marks mainService as running before the
 * normal start queues the intent. run then delivers the queued intents as startCommand calls and,
 * once the service has stopped itself, unlists and destroys it. The media, make and probe helpers
 * call the ffmpeg and ffprobe programs on the host.
 */
package com.galratix.BatchMP3VideoConverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import mediastore.MediaScannerProvider;
import prefs.PrefFlags;
import storage.AppFiles;

/**
 * Plays the device's and the user's part for the start and the tests: storage mounted,
 * permissions granted, the stand-in media scanner registered, media files made with ffmpeg, and
 * the intents the app starts handed to the one mainService while the main looper keeps running.
 */
public final class TestEnv {

    /**
     * One controller serves every mainService intent. It is created at the first one and set back
     * to null once destroyed.
     */
    private static ServiceController<mainService> service;
    /**
     * Incremented for each delivered start, as the system numbers starts; setUp resets it to 0.
     */
    private static int startId;

    private TestEnv() {}

    public static Application setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest requests none.
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        Robolectric.setupContentProvider(MediaScannerProvider.class, "media");
        service = null;
        startId = 0;
        return app;
    }

    /** Makes a media file of the given seconds under the emulated storage: video with sound for .mp4, else audio. */
    public static File media(String relPath, int seconds) throws Exception {
        // A 440 Hz sine of the given length is always the first input. For .mp4 a 640x360, 10 fps
        // test pattern is added and encoded as H.264 with AAC sound. -shortest ends the output
        // with the shorter stream, so media("Download/a.mp4", 3) gives a clip of about 3 seconds.
        ArrayList<String> options = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        if (relPath.endsWith(".mp4")) {
            options.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=640x360:rate=10:duration=" + seconds,
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest"));
        }
        return make(relPath, options.toArray(new String[0]));
    }

    /** A media file under the emulated storage, made by ffmpeg from these input and codec options. */
    public static File make(String relPath, String... options) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), relPath);
        f.getParentFile().mkdirs();
        // -nostdin keeps ffmpeg off the test's input, and -y overwrites an existing file. The
        // output path must come last, after all options.
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(options));
        cmd.add(f.getPath());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg could not make " + f);
        return f;
    }

    /** What ffprobe shows of these entries (stream=... or format_tags=...) of a file's first audio ("a") or video ("v") stream, comma-separated. */
    public static String probe(File f, String stream, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", stream + ":0",
                "-show_entries", entries, "-of", "csv=p=0", f.getPath()).start();
        // Only stdout is read, and it is read before waitFor. The exit status is ignored, so a
        // failure gives an empty or partial string rather than an exception.
        String s = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return s;
    }

    /** Writes the chosen and the done list (full paths, a line each) as the pickers leave them, and opens the main screen. */
    public static MainActivity open(String convert, String done) {
        AppFiles.writeText("convertList/tmpLastList_convert.txt", convert, false);
        AppFiles.writeText("convertList/tmpLastList_done.txt", done, false);
        // The flag is set before the activity is built; the 1500 ms idle then runs what its start
        // posts.
        PrefFlags.putBoolean(RuntimeEnvironment.getApplication(), "flagLoadFilesChanged", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(1500);
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Hands each intent the app started to mainService as the system would, and keeps the main
     * looper going, one message at a time, until done holds or timeoutMs passes. As on a device,
     * the service is unlisted as soon as it has stopped itself, before the app's main thread
     * handles what it sent just before.
     */
    public static boolean run(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The timeout counts wall time, while looper time moves on in 100 ms windows, one window
        // per outer pass.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            long until = SystemClock.uptimeMillis() + 100;
            while (true) {
                // What the service's threads post before stopping itself is posted, and the stop is made, first.
                for (Looper other : ShadowLooper.getAllLoopers()) {
                    // Live worker loopers are idled first, so their posts reach the main queue
                    // before the started intents and the stop state are read.
                    if (other != Looper.getMainLooper() && other.getThread().isAlive()) shadowOf(other).idle();
                }
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    // Intents for other services are taken off the queue and dropped.
                    if (!mainService.class.getName().equals(intent.getComponent().getClassName())) continue;
                    if (service == null) service = Robolectric.buildService(mainService.class, intent).create();
                    service.withIntent(intent).startCommand(0, ++startId);
                }
                // The service is unlisted and destroyed before the main looper runs any further
                // task. The app's handler of the last messages then already sees no running
                // service.
                if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                    listRunning(app, false);
                    service.destroy();
                    service = null;
                }
                // Zero means the main queue is empty. The inner loop also ends at a task beyond
                // this window. Otherwise one task runs and the intents and the stop state are
                // checked again, since a task may start or stop the service.
                long next = looper.getNextScheduledTaskTime().toMillis();
                if (next == 0 || next > until) break;
                looper.runOneTask();
            }
            // The clock jumps to the end of the window even if the queue emptied early. The 20 ms
            // sleep then gives ffmpeg and the service threads real time before the next pass.
            ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The service object while it runs, else null. */
    public static mainService service() {
        return service == null ? null : service.get();
    }

    /** The device's part in startForegroundService: mainService is listed as running once it is started. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class DeviceContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            // Only mainService is marked as running. super still queues the intent, where run
            // picks it up.
            if (mainService.class.getName().equals(intent.getComponent().getClassName())) {
                listRunning(RuntimeEnvironment.getApplication(), true);
            }
            return super.startForegroundService(intent);
        }
    }

    private static void listRunning(Application app, boolean running) {
        ArrayList<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, mainService.class);
            list.add(info);
        }
        // setServices replaces the whole list, so false leaves no service listed.
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(list);
    }
}
