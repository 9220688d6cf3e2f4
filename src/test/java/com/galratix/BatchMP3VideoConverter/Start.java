/*
 * Builds MainActivity through TestEnv, optionally with a copy of a media file passed in its
 * intent. Main-looper time is then played out with TestEnv.run, which also hands started intents
 * to mainService. show renders the window to a PNG and prints the visible texts, walking the view
 * tree in texts. The conversion part runs only when both system properties are given. It waits on
 * TestEnv.service() until the service has come and gone, then lists the output folder.
 */
package com.galratix.BatchMP3VideoConverter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import storage.AppFiles;

/**
 * The app's start under Robolectric, run by the README's start command (not part of the tests):
 * opens the launcher activity as a device would, saves target/start/main.png and prints the
 * screen's texts. With -Dmedia=FILE it opens MainActivity with that file, and with
 * -Dmode=audio|video it presses that button and lets mainService convert the file with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        TestEnv.setUp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            File from = new File(media);
            // The file is copied into the emulated external storage's Download folder, so the app
            // receives a path under its own storage.
            File to = new File(Environment.getExternalStorageDirectory(), "Download/" + from.getName());
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath());
            intent.putExtra("mediaPath", to.getPath());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // The condition is never true, so this always plays out the full 1500 ms of wall time.
        TestEnv.run(() -> false, 1500);
        show(activity, "main.png");

        String mode = System.getProperty("mode", "");
        // A mode without a media file, or a file without a mode, stops after the first screenshot.
        if (mode.isEmpty() || media.isEmpty()) return;
        activity.findViewById(mode.equals("video") ? R.id.btnVideo2Video : R.id.btnVideo2Audio).performClick();
        final boolean[] started = {false};
        // started latches true the first time a service object exists. The condition is therefore
        // true only once a service has started and then gone, after it stopped itself. Before the
        // start, service() is null but started is still false, so the wait goes on, for at most 30
        // minutes.
        TestEnv.run(() -> (started[0] |= TestEnv.service() != null) && TestEnv.service() == null, 30 * 60 * 1000);
        show(activity, "done.png");
        System.out.println("== output folder " + AppFiles.getOutputDir());
        File[] outputs = new File(AppFiles.getOutputDir()).listFiles();
        if (outputs != null) {
            for (File f : outputs) System.out.println(f.getName() + "  " + f.length() + " bytes");
        }
    }

    private static void show(MainActivity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out window is drawn
        // into a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory the command runs in.
        File file = new File("target/start/" + png);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + file + ", its texts:");
        texts(root);
    }

    private static void texts(View view) {
        // A view that is not visible is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A non-empty text wins; the content description is printed only for views without text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
