/*
 * Exercises the picking screens that the main screen opens: the file picker, the play list built
 * from a media search, the folder filter, and the system tree picker whose folder is copied into a
 * staging folder. setUp builds a small tree of media files under external storage and starts
 * MainActivity; each test opens a screen through the popup or a button, follows the Intent it
 * launched with started(), and acts on list rows built through the adapter. Results are read back
 * from the convert list under the app folder, the done list, toasts, and the main screen's drawer
 * after a pause-resume. Docs serves a documents tree under the "docs" authority for the
 * tree-picker test.
 */
package com.galratix.BatchMP3VideoConverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import app.work.stats.FolderItem;
import app.work.stats.MediaItem;
import com.galratix.BatchMP3VideoConverter.galratixChooseFilesPick.Util_ActivityListFilesPick;
import filelist.CheckableFileAdapter;
import filelist.FileItem;
import storage.AppFiles;

/** The file picker, the play list and the folder filter, started from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChooseFilesTest {

    /**
     * Relative to AppFiles.getAppDir(); tests expect it to hold exactly the chosen files, one
     * absolute path per line.
     */
    private static final String LIST = "convertList/tmpLastList_convert.txt";
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private String ext;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        // Storage root with a trailing slash, the prefix of every expected absolute path.
        ext = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        // The tree most tests use: Music holds Pop with p1 and Rock with r1, r2 and the subfolder
        // Live with l1; Movies holds v1.
        for (String f : new String[]{"Music/Pop/p1.mp3", "Music/Rock/r1.mp3", "Music/Rock/r2.mp3", "Music/Rock/Live/l1.mp3", "Movies/v1.mp4"}) {
            TestEnv.media(f, 1);
        }
        // setup() takes MainActivity through create, start and resume so its buttons can be
        // clicked at once.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        TestEnv.idle();
    }

    @Test
    public void filePickerWritesTheCheckedFilesOfTheFolder() throws Exception {
        Activity pick = fromPopup(false, R.id.btnPopupFilePick, Util_ActivityListFilesPick.class);
        // the only folder holding video is entered at once; its files start checked
        assertEquals(ext + "Movies/", TestEnv.text(pick, R.id.currentPath));
        assertEquals(List.of("v1.mp4"), names(pick));
        pick.findViewById(R.id.btnOk).performClick();
        assertTrue(pick.isFinishing());
        // OK writes the checked files and finishes the picker; backToMain then finds them in the
        // main screen's drawer.
        assertArrayEquals(new String[]{ext + "Movies/v1.mp4"}, AppFiles.readLines(LIST));
        assertEquals(List.of("v1.mp4"), backToMain());
    }

    /** All and None recount the chosen files and show or hide OK at once. */
    @Test
    public void allToggleRecountsTheChosenFiles() throws Exception {
        // A second video lets the chosen count move between 0 and 2.
        TestEnv.media("Movies/v2.mp4", 1);
        Activity pick = fromPopup(false, R.id.btnPopupFilePick, Util_ActivityListFilesPick.class);
        ToggleButton all = pick.findViewById(R.id.togAllList);
        for (int chosen : new int[]{0, 2}) {
            // Clicks until the toggle's state matches the target, whatever it starts at: unchecked
            // for 0 chosen, checked for 2.
            do all.performClick(); while (all.isChecked() != (chosen > 0));
            TestEnv.idleFor(100);
            // The status text is the playlist string formatted with the chosen count, e.g. 2 after
            // All.
            assertEquals(pick.getString(R.string.view_txtActivityListFilesPick_playlist, chosen), TestEnv.text(pick, R.id.txtChosenStatus));
            assertEquals(chosen > 0, pick.findViewById(R.id.btnOk).isShown());
        }
    }

    @Test
    public void pickerDrillsDownIntoFoldersAndBackToTheParent() throws Exception {
        // Audio mode opens Music/, the folder holding the audio files, with Pop and Rock as rows.
        Util_ActivityListFilesPick pick = fromPopup(true, R.id.btnPopupFilePick, Util_ActivityListFilesPick.class);
        assertEquals(ext + "Music/", TestEnv.text(pick, R.id.currentPath));
        assertEquals(List.of("Pop", "Rock"), names(pick));
        TestEnv.idle();
        FileItem rock = (FileItem) list(pick).getAdapter().getItem(1);
        // Rock counts its one subfolder and three audio files, Live's l1 included, so the media
        // count reaches into subfolders.
        assertEquals(pick.getString(R.string.view_txtActivityListFilesPick_folder, 1), rock.getFolderCountText());
        assertEquals(pick.getString(R.string.view_txtActivityListFilesPick_audio, 3), rock.getMediaCountText());
        // Tapping a folder row opens it in the same screen.
        tap(pick, 1);
        assertEquals(ext + "Music/Rock/", TestEnv.text(pick, R.id.currentPath));
        assertEquals(List.of("Live", "r1.mp3", "r2.mp3"), names(pick));
        pick.btnClick_parent(null);
        assertEquals(ext + "Music/", TestEnv.text(pick, R.id.currentPath));
        assertEquals(List.of("Pop", "Rock"), names(pick));
        // a tapped file is written with every checked file beside it
        tap(pick, 1);
        // The first tap opens Rock; the second taps r1.mp3, row 1 after Live, and r2.mp3 is
        // written with it because it is checked too.
        tap(pick, 1);
        assertArrayEquals(new String[]{ext + "Music/Rock/r1.mp3", ext + "Music/Rock/r2.mp3"}, AppFiles.readLines(LIST));
    }

    @Test
    public void playListSavesTheCheckedFilesAndRemembersTheUnchecked() throws Exception {
        Activity play = playList();
        // Every audio file under Music is listed, Live's l1 after Pop's p1 and before Rock's own
        // files.
        assertEquals(List.of("p1", "l1", "r1", "r2"), titles(play));
        checkBox(play, 0).performClick();
        play.findViewById(R.id.btnOk).performClick();
        TestEnv.idle();
        assertTrue(play.isFinishing());
        assertArrayEquals(new String[]{ext + "Music/Rock/Live/l1.mp3", ext + "Music/Rock/r1.mp3", ext + "Music/Rock/r2.mp3"},
                AppFiles.readLines(LIST));
        assertEquals(List.of("l1.mp3", "r1.mp3", "r2.mp3"), backToMain());
        // Reopening the play list shows p1 still unchecked and l1 checked, so the choice is
        // remembered between visits.
        ListView again = list(playList());
        assertFalse(((MediaItemAdapter) again.getAdapter()).isChecked(0));
        assertTrue(((MediaItemAdapter) again.getAdapter()).isChecked(1));
    }

    @Test
    public void deactivatedFoldersAreCountedAndFilteredWithTheirSubfolders() throws Exception {
        ActivityController<mainActivity_listFolderFilter> controller = folderFilter();
        mainActivity_listFolderFilter filter = controller.get();
        // Row 1 is Rock; the filter lists only folders, so inside Rock the only row is Live.
        tap(filter, 1);
        assertEquals(ext + "Music/Rock/", TestEnv.text(filter, R.id.currentPath));
        assertEquals(List.of("Live"), names(filter));
        // Switches Live off, then goes back up to Music.
        checkBox(filter, 0).performClick();
        filter.btnClick_parent(null);
        TestEnv.idle();
        FolderItem pop = (FolderItem) list(filter).getAdapter().getItem(0);
        FolderItem rock = (FolderItem) list(filter).getAdapter().getItem(1);
        // Counts read active/total: Pop has no subfolders and its one file; Rock has Live off (0
        // of 1 folders) and 2 of its 3 files, l1 being inside Live.
        assertEquals("F:0/0 M:1/1 F:0/1 M:2/3", pop.getFileCount() + " " + pop.getMediaCount() + " "
                + rock.getFileCount() + " " + rock.getMediaCount());
        // a switched-off folder can't be opened
        checkBox(filter, 1).performClick();
        TestEnv.idle();
        // With Rock off nothing under it counts as active: 0 of 1 folders and 0 of 3 files.
        assertEquals("F:0/1 M:0/3", rock.getFileCount() + " " + rock.getMediaCount());
        tap(filter, 1);
        // The tap is refused with a toast naming the folder.
        assertEquals(filter.getString(R.string.toast_listFolderFilter_isNotChecked, "Rock"), ShadowToast.getTextOfLatestToast());
        // Only Pop's p1 reaches the play list, since Rock and everything under it are off.
        assertEquals(List.of("p1"), titles(nextList(controller)));
        // switched on again, Rock comes back without its switched-off Live
        controller = folderFilter();
        checkBox(controller.get(), 1).performClick();
        assertEquals(List.of("p1", "r1", "r2"), titles(nextList(controller)));
        // paused in between (screen off and on), Rock switched off and on again is listed again
        controller = folderFilter();
        checkBox(controller.get(), 1).performClick();
        controller.pause().resume();
        checkBox(controller.get(), 1).performClick();
        assertEquals(List.of("p1", "r1", "r2"), titles(nextList(controller)));
    }

    @Test
    public void outputsDropOutAndGreyTheirOriginal() throws Exception {
        // video outputs of two songs: only the output folder tells of them in audio mode
        for (String out : new String[]{"r1_modCodec.mp4", "r2_modCodec.mp4"}) {
            // An output is named after the source title plus "_modCodec" and its own extension; an
            // mp4 output still marks the mp3 source as done.
            File f = new File(AppFiles.getOutputDir() + out);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        Activity play = playList();
        MediaItemAdapter adapter = (MediaItemAdapter) list(play).getAdapter();
        assertEquals(List.of("p1", "l1", "r1", "r2"), titles(play));
        assertTrue(adapter.isItemEnabled(0) && adapter.isItemEnabled(1));
        // Rows with an output are disabled; p1 and l1 stay enabled.
        assertFalse(adapter.isItemEnabled(2) || adapter.isItemEnabled(3));
        play.findViewById(R.id.btnOk).performClick();
        // OK writes only the enabled files to the convert list and the files with outputs to the
        // done list.
        assertArrayEquals(new String[]{ext + "Music/Pop/p1.mp3", ext + "Music/Rock/Live/l1.mp3"}, AppFiles.readLines(LIST));
        assertArrayEquals(new String[]{ext + "Music/Rock/r1.mp3", ext + "Music/Rock/r2.mp3"},
                AppFiles.readLines("convertList/tmpLastList_done.txt"));
    }

    @Test
    public void emptyChoiceShowsAToastAndKeepsTheList() throws Exception {
        // A previous list that must survive an empty choice.
        AppFiles.writeText(LIST, "/old.mp3\n", false);
        for (String name : new String[]{"p1", "l1", "r1", "r2"}) {
            new File(AppFiles.getOutputDir()).mkdirs();
            // Every title now has an output, so no row can be chosen.
            new File(AppFiles.getOutputDir() + name + "_modCodec.mp3").createNewFile();
        }
        Activity play = playList();
        play.findViewById(R.id.btnOk).performClick();
        TestEnv.idle();
        assertFalse(play.isFinishing());
        assertEquals(play.getString(R.string.toast_listPlayList_noPlayList), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"/old.mp3"}, AppFiles.readLines(LIST));
        // readLines gives null for a missing file, so the done list must not have been written at
        // all.
        assertNull(AppFiles.readLines("convertList/tmpLastList_done.txt"));
    }

    @Test
    public void chooseFileCopiesTheFolderPickedInTheSystemPicker() throws Exception {
        File clip = TestEnv.media("Download/clip.mp4", 1);
        // The choose-file button opens the picker, which then starts the system tree picker for a
        // result.
        main.btnClick_chooseFile(null);
        Util_ActivityListFilesPick pick = started(main, Util_ActivityListFilesPick.class).get();
        Intent tree = shadowOf(pick).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        // Tree Uri for the Download folder under the "docs" authority that Docs serves, registered
        // just before the result is delivered.
        Uri picked = DocumentsContract.buildTreeDocumentUri("docs", "Download");
        Robolectric.setupContentProvider(Docs.class, "docs");
        // RESULT_OK with the tree Uri makes the picker copy the folder's files into the staging
        // folder and show that folder.
        shadowOf(pick).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(picked));
        String staged = AppFiles.getWorkDirPath() + "/tmpRead/";
        assertEquals(staged, TestEnv.text(pick, R.id.currentPath));
        assertEquals(List.of("clip.mp4"), names(pick));
        // Copied files start unchecked, unlike the Movies picker where the files start checked.
        assertFalse(((CheckableFileAdapter) list(pick).getAdapter()).isChecked(0));
        tap(pick, 0);
        assertArrayEquals(new String[]{staged + "clip.mp4"}, AppFiles.readLines(LIST));
        // Equal length with the source shows the whole file was copied.
        assertEquals(clip.length(), new File(staged + "clip.mp4").length());
    }

    /** The system's documents provider: lists a storage folder's tree and opens its files through a file descriptor. */
    public static class Docs extends ContentProvider {
        /**
         * The document id is a path relative to the storage root, e.g. "Download/clip.mp4".
         */
        private File file(Uri uri) {
            return new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri));
        }

        /**
         * Always opened read-only, whatever mode is passed.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            File f = file(uri);
            // A Uri with a "children" segment lists the folder's entries; any other Uri gives one
            // row for the document itself.
            File[] rows = uri.getPathSegments().contains("children") ? f.listFiles() : new File[]{f};
            for (File r : rows) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    // Child ids are the folder's own name, a slash and the entry name, e.g.
                    // "Download" + "/" + "clip.mp4", which file() maps back under the storage
                    // root.
                    row[i] = col.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID) ? f.getName() + "/" + r.getName()
                            : col.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME) ? r.getName()
                            : col.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)
                            ? (r.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "video/mp4") : null;
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * The remaining calls do nothing and report no rows or type.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Presses "choose audio" or "choose video", then a button of the popup; gives the screen it opens. */
    private <T extends Activity> T fromPopup(boolean audio, int button, Class<T> screen) {
        // Both buttons open a popup; the test clicks a button inside the newest popup window.
        if (audio) main.btnClick_chooseAudio(null); else main.btnClick_chooseVideo(null);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        return started(main, screen).get();
    }

    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        // Takes the next Intent the activity started, checks that it targets the expected screen,
        // and builds that screen from the same Intent so its extras arrive.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
        TestEnv.idle();
        return c;
    }

    private mainActivity_listPlayList playList() {
        return fromPopup(true, R.id.btnPopupFileSearch, mainActivity_listPlayList.class);
    }

    private ActivityController<mainActivity_listFolderFilter> folderFilter() {
        // The folder filter is reached only from the play list, so each call opens a fresh play
        // list first.
        mainActivity_listPlayList play = playList();
        play.btnClick_folderFilter(null);
        return started(play, mainActivity_listFolderFilter.class);
    }

    /** "next list": the filter is left (and saves), the play list opens. */
    private Activity nextList(ActivityController<mainActivity_listFolderFilter> filter) {
        filter.get().findViewById(R.id.btnNextList).performClick();
        // Robolectric doesn't pause an activity when it starts another, so the pause is done by
        // hand.
        filter.pause();
        return started(filter.get(), mainActivity_listPlayList.class).get();
    }

    private List<String> backToMain() {
        // A pause-resume cycle makes the main screen reload its drawer rows.
        mainController.pause().resume();
        TestEnv.idle();
        ListAdapter a = ((ListView) main.findViewById(R.id.left_drawer)).getAdapter();
        List<String> rows = new ArrayList<>();
        // Drawer rows are file names, not paths.
        for (int i = 0; i < a.getCount(); i++) rows.add((String) a.getItem(i));
        return rows;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView);
    }

    private static void tap(Activity a, int position) {
        ListView l = list(a);
        // performItemClick with a freshly built row view runs the list's item listener for that
        // position.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        TestEnv.idle();
    }

    private static CheckBox checkBox(Activity a, int position) {
        ListView l = list(a);
        // Builds the row through getView instead of finding it on screen, so it works for rows
        // that aren't laid out.
        return l.getAdapter().getView(position, null, l).findViewById(R.id.checkbox);
    }

    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        ListAdapter ad = list(a).getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            // Picker rows hold FileItem and filter rows FolderItem; the type check picks the cast.
            names.add(o instanceof FileItem ? ((FileItem) o).getName() : ((FolderItem) o).getName());
        }
        return names;
    }

    private static List<String> titles(Activity a) {
        List<String> titles = new ArrayList<>();
        ListAdapter ad = list(a).getAdapter();
        // Play list rows hold MediaItem, whose title drops the extension, e.g. "p1" for p1.mp3.
        for (int i = 0; i < ad.getCount(); i++) titles.add(((MediaItem) ad.getItem(i)).title);
        return titles;
    }
}
