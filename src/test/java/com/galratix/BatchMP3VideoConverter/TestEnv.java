package com.galratix.BatchMP3VideoConverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import mediastore.MediaScannerProvider;

/**
 * Plays the device's and the user's part for the start and the tests: storage mounted,
 * permissions granted, the stand-in media scanner registered, media files made with ffmpeg, and
 * the intents the app starts handed to the one mainService while the main looper keeps running.
 */
public final class TestEnv {

    private static ServiceController<mainService> service;
    private static int startId;

    private TestEnv() {}

    public static Application setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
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
        File f = new File(Environment.getExternalStorageDirectory(), relPath);
        f.getParentFile().mkdirs();
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        if (relPath.endsWith(".mp4")) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=640x360:rate=10:duration=" + seconds,
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest"));
        }
        cmd.add(f.getPath());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg could not make " + f);
        return f;
    }

    /**
     * Hands each intent the app started to mainService as the system would, lists the service as
     * running while it runs, and keeps the main looper going until done holds or timeoutMs passes.
     */
    public static boolean run(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!mainService.class.getName().equals(intent.getComponent().getClassName())) continue;
                if (service == null) {
                    service = Robolectric.buildService(mainService.class, intent).create();
                    listRunning(app, true);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                listRunning(app, false);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The service object while it runs, else null. */
    public static mainService service() {
        return service == null ? null : service.get();
    }

    private static void listRunning(Application app, boolean running) {
        ArrayList<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, mainService.class);
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(list);
    }
}
