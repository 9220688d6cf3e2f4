/*
 * Works on outputs already in the output directory, made with ffmpeg and given known tags,
 * together with the convert and done lists that name their sources. Each test opens the main
 * screen with those lists, then uses edit, delete or play. press returns the latest alert dialog,
 * choose ticks items by file name, and editPopup confirms a choice and returns the popup that
 * edits names and tags. The rename map tmp/editNameHashMap.txt and the done list file are read
 * back to check that renames and deletes keep the lists pointing at real outputs. Every action is
 * followed by a fixed 1500 ms idle.
 */
package com.galratix.BatchMP3VideoConverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storage.AppFiles;

/** Edit tags and names of, delete and play the outputs shown on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OutputsTest {

    private MainActivity main;
    /**
     * song and talk are mp3 outputs with titles A and B and the shared album X; clip is a
     * one-second mp4 output.
     */
    private File song, talk, clip;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        song = output("song_modCodec.mp3", "A", "X");
        talk = output("talk_modCodec.mp3", "B", "X");
        // clip sits in the output directory under its output name, and rel gives that path from
        // the storage root.
        clip = TestEnv.media(rel("clip_modCodec.mp4"), 1);
    }

    @Test
    public void renamedOutputStaysListed() throws Exception {
        // song and talk are on the convert list and clip is done; all three already have outputs.
        open("Music/song.wav\nMusic/talk.m4a", "Movies/clip.mp4");
        View popup = editPopup("song_modCodec.mp3");
        assertEquals("song_modCodec.mp3", ((EditText) popup.findViewById(R.id.edtName)).getText().toString());
        // The spaces around the new name are trimmed, so the file becomes Best.mp3.
        save(popup, R.id.edtName, " Best.mp3 ");
        File best = new File(AppFiles.getOutputDir(), "Best.mp3");
        assertFalse(song.exists());
        assertTrue(best.exists());
        for (int button : new int[]{R.id.btnEdit, R.id.btnDelete, R.id.btnPlay}) {
            // The new path appears in the dialog of each of the three buttons.
            assertTrue(items(press(button)).contains(best.getPath()));
        }
    }

    @Test
    public void deletesChosenOutputsWithTheirEntries() throws Exception {
        open("Music/song.wav\nMusic/talk.m4a", "Movies/clip.mp4");
        rename("song_modCodec.mp3", "Best.mp3");
        AlertDialog dialog = press(R.id.btnDelete);
        choose(dialog, "Best.mp3", "clip_modCodec.mp4");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(AppFiles.getOutputDir(), "Best.mp3").exists());
        assertFalse(clip.exists());
        assertTrue(talk.exists());
        // Deleting Best.mp3 also removed its rename entry.
        assertEquals(0, AppFiles.readLines("tmp/editNameHashMap.txt").length);
        // clip was the only done entry, so once it is gone the done list file is removed too.
        assertFalse(new File(AppFiles.getAppDir() + "convertList/tmpLastList_done.txt").exists());
        assertEquals(Arrays.asList(talk.getPath()), items(press(R.id.btnDelete)));
    }

    /** Two done files of the same name share one output: deleting it drops both entries. */
    @Test
    public void deleteDropsEveryDoneEntryOfItsOutput() throws Exception {
        // Both done files are named song.mp3 and so share song_modCodec.mp3, while new.wav has no
        // output.
        open("Music/new.wav", "Download/song.mp3\nMusic/song.mp3");
        AlertDialog dialog = press(R.id.btnDelete);
        choose(dialog, "song_modCodec.mp3");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(song.exists());
        assertFalse(new File(AppFiles.getAppDir() + "convertList/tmpLastList_done.txt").exists());
        for (int button : new int[]{R.id.btnEdit, R.id.btnDelete, R.id.btnPlay}) {
            // No output is left, so the output buttons are hidden.
            assertFalse(main.findViewById(button).isShown());
        }
    }

    @Test
    public void playsOutputThroughFileProvider() throws Exception {
        open("Music/song.wav", "Movies/clip.mp4");
        assertPlays("song_modCodec.mp3", "audio/mpeg");
        assertPlays("clip_modCodec.mp4", "video/*");
    }

    /**
     * Both chosen outputs get the changed tag; with several files the name is locked, differing
     * values show as " " and are not written unless changed, equal ones show as they are.
     */
    @Test
    public void editsTagOfBothOutputsAndMergesDifferingValues() throws Exception {
        open("Music/song.wav\nMusic/talk.m4a", "");
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnEdit).getVisibility());
        View popup = editPopup("song_modCodec.mp3", "talk_modCodec.mp3");
        EditText name = popup.findViewById(R.id.edtName);
        // With two files, the name field shows the hasFiles text and cannot be edited.
        assertEquals(main.getString(R.string.view_popupEdit_hasFiles), name.getText().toString());
        assertFalse(name.isEnabled());
        // The titles A and B differ, so the field shows a single space, while the equal album
        // shows X.
        assertEquals(" ", ((EditText) popup.findViewById(R.id.edtTitle)).getText().toString());
        assertEquals("X", ((EditText) popup.findViewById(R.id.edtAlbum)).getText().toString());
        save(popup, R.id.edtAlbum, "Y");
        // The untouched title keeps each file's own value, and the changed album is written to
        // both files.
        assertEquals("A", tag(song, "title"));
        assertEquals("B", tag(talk, "title"));
        assertEquals("Y", tag(song, "album"));
        assertEquals("Y", tag(talk, "album"));
    }

    /** The map keeps original → newest name, and a name renamed back leaves no entry. */
    @Test
    public void renameMapPointsFromOriginalToNewest() throws Exception {
        open("Music/song.wav", "");
        rename("song_modCodec.mp3", "B1.mp3");
        rename("B1.mp3", "B2.mp3");
        // One line per renamed output, original |@| newest; the middle name B1 leaves no trace.
        assertArrayEquals(new String[]{"song_modCodec.mp3 |@| B2.mp3"}, AppFiles.readLines("tmp/editNameHashMap.txt"));
        rename("B2.mp3", "song_modCodec.mp3");
        // Renaming back to the original removes its entry, leaving the map empty.
        assertEquals(0, AppFiles.readLines("tmp/editNameHashMap.txt").length);
        assertTrue(song.exists());
    }

    /** A listed name that already ends in the suffix maps onto itself, not onto name_suffix_suffix. */
    @Test
    public void listedOutputMapsOntoItself() throws Exception {
        File self = output("live_modCodec.mp3", "L", "");
        // A decoy at the doubled name, which must not be listed.
        output("live_modCodec_modCodec.mp3", "L", "");
        File other = output("my_modCodec_x_modCodec.mp3", "M", "");
        open("Music/live_modCodec.wav\nMusic/my_modCodec_x.wav", "");
        // live_modCodec.wav already ends in the suffix and maps to live_modCodec.mp3.
        // my_modCodec_x.wav has the suffix only inside its name, so the suffix is appended.
        assertEquals(Arrays.asList(self.getPath(), other.getPath()), items(press(R.id.btnPlay)));
    }

    private void assertPlays(String name, String type) {
        AlertDialog dialog = press(R.id.btnPlay);
        choose(dialog, name);
        // Choosing an item starts the viewer at once, with no confirm button.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.galratix.BatchMP3VideoConverter.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/" + name));
        assertEquals(type, intent.getType());
        // The viewer can read the content URI only through this grant flag.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Writes the lists as the pickers do and opens the main screen. */
    private void open(String convert, String done) {
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        // Each relative path gets the external storage root, the first as a prefix and the rest
        // after each newline; an empty done list stays empty.
        main = TestEnv.open(root + convert.replace("\n", "\n" + root) + "\n", done.isEmpty() ? "" : root + done.replace("\n", "\n" + root) + "\n");
    }

    private void rename(String from, String to) {
        save(editPopup(from), R.id.edtName, to);
    }

    private View editPopup(String... names) {
        AlertDialog dialog = press(R.id.btnEdit);
        choose(dialog, names);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The edit form is a popup window rather than a dialog, so it is fetched from the
        // application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void save(View popup, int field, String text) {
        ((EditText) popup.findViewById(field)).setText(text);
        popup.findViewById(R.id.btnSave).performClick();
        idle();
    }

    private AlertDialog press(int button) {
        main.findViewById(button).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    private static void choose(AlertDialog dialog, String... names) {
        List<String> items = items(dialog);
        for (String name : names) {
            int i = 0;
            while (!items.get(i).endsWith("/" + name)) i++;
            shadowOf(dialog.getListView()).performItemClick(i);
        }
        idle();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static void idle() {
        TestEnv.idleFor(1500);
    }

    private static String rel(String name) {
        // Gives the output directory relative to the storage root, with the +1 skipping the
        // separator after the root; this holds only while getOutputDir lies under that root.
        return AppFiles.getOutputDir().substring(Environment.getExternalStorageDirectory().getPath().length() + 1) + name;
    }

    /** An mp3 output of one second with the given title and album, made with ffmpeg. */
    private static File output(String name, String title, String album) throws Exception {
        // A one-second sine tone tagged with the given title and album.
        return TestEnv.make(rel(name), "-f", "lavfi", "-i", "sine=duration=1", "-metadata", "title=" + title,
                "-metadata", "album=" + album);
    }

    /** A tag as ffprobe reads it. */
    private static String tag(File f, String key) throws Exception {
        // Reads the format-level tag of that name.
        return TestEnv.probe(f, "a", "format_tags=" + key);
    }
}
