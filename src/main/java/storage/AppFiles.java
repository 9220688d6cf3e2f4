/*
 * Builds every path the app uses from the external storage root plus one app folder, and handles
 * small chores around it: reading and writing UTF-8 text under that folder, listing a folder's
 * files, checking storage and network state, opening a mail composer, and formatting dates and
 * numbers. readLines and writeText take paths relative to getAppDir(), while listFileNames takes a
 * full path. Nothing is cached: each getter asks Environment again, so the paths follow whatever
 * storage root the platform reports at call time.
 */
package storage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * The app's folders on external storage and small file, network and format helpers. Everything
 * the app keeps (lists, rename map, history, outputs, memos) lives under getAppDir().
 */
public class AppFiles {

    public static Context appContext;
    public static int permissionState = 0;

    private static final String APP_FOLDER = "BatchMP3VideoConverter/";

    /** The app folder, e.g. "/storage/emulated/0/BatchMP3VideoConverter/". */
    public static String getAppDir() {
        // APP_FOLDER carries the trailing slash, so getOutputDir and getMemoDir append their names
        // with no separator of their own.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_FOLDER;
    }

    /** Converted files go here. */
    public static String getOutputDir() {
        return getAppDir() + "output/";
    }

    public static String getMemoDir() {
        return getAppDir() + "memo/";
    }

    /** Staging folder of copied files, without the trailing slash. */
    public static String getWorkDirPath() {
        return getAppDir() + "work";
    }

    /** Where the system folder picker opens: the storage root. */
    public static String getStartFolderPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Lines of a file under the app folder, or null when it can't be read. */
    public static String[] readLines(String rel) {
        // rel is joined with no separator, so it must not start with a slash; a missing path or a
        // folder gives null, the same as a read failure, so callers can't tell absent from
        // unreadable.
        File f = new File(getAppDir() + rel);
        if (!f.isFile()) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<>();
        // Reads as UTF-8 whatever the platform default is; readLine strips line ends, so a file
        // holding "a\nb\n" gives {"a", "b"} and a file with no bytes gives an empty array, not
        // null.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            return null;
        }
        return lines.toArray(new String[0]);
    }

    /** Writes text to a file under the app folder, making its folders. False when it fails. */
    public static boolean writeText(String rel, String text, boolean append) {
        // Returns before touching the disk unless external storage is mounted read-write.
        if (!isStorageWritable()) {
            return false;
        }
        File f = new File(getAppDir() + rel);
        // The mkdirs result is ignored; if the folders can't be made, opening the stream below
        // throws and the method returns false.
        f.getParentFile().mkdirs();
        // append false truncates the file; true adds to its end; either way a missing file is
        // created.
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f, append), "UTF-8")) {
            w.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Sorted names of the files (not folders) in a folder; empty when there are none. */
    public static ArrayList listFileNames(String folder) {
        ArrayList<String> names = new ArrayList<>();
        // listFiles gives null when the folder is missing or not a directory, which leaves the
        // list empty.
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    names.add(f.getName());
                }
            }
        }
        // Natural String order is case-sensitive, so "B.mp3" sorts before "a.mp3".
        Collections.sort(names);
        return names;
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline instead of throwing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static float dpToPx(float dp, Context context) {
        // density is the scale factor over 160 dpi, so on a 320 dpi screen (2.0) 8 dp becomes 16
        // px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Opens the mail app with the address, subject and body filled in; attachment may be null. */
    public static void sendMail(Activity activity, String to, String subject, String body, Uri attachment) {
        Intent intent;
        // Without an attachment, ACTION_SENDTO with a bare mailto: Uri limits the choice to mail
        // apps; with one, ACTION_SEND carries the stream extra and the read grant lets the
        // receiving app open that Uri.
        if (attachment == null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String currentDate() {
        // Locale.US keeps the digits ASCII whatever the device language; the date is taken in the
        // device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static long parseLong(String s, long def) {
        try {
            // null, text with spaces or letters, and values beyond the long range all give def.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
