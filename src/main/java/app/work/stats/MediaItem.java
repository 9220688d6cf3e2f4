/*
 * Reads the media library through the content resolver, using the audio or video table as the
 * audio flag chooses. It turns the rows into path lists, MediaItem objects or a path-to-duration
 * map. Each reader opens a cursor through query, walks it and closes it, and a null cursor yields
 * an empty result. isUnder is the shared prefix test that FolderEntry also uses.
 */
package app.work.stats;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One row of the play list: a file of the media library (audio or video) or, with id -1, a file
 * found outside it (fromFolder).
 */
public class MediaItem {
	/**
	 * -1 marks an item that was not taken from the library.
	 */
	public long id = -1L;
	public String path;
	public String title;

	private static Cursor query(Context ctx, boolean audio, String[] columns) {
		Uri uri = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		// With no selection and no sort order, this returns every row of the table in the
		// provider's order.
		return ctx.getContentResolver().query(uri, columns, null, null, null);
	}

	/** Paths of every audio (audio true) or video file the media library lists. */
	public static ArrayList getMediaPaths(Context ctx, boolean audio) {
		ArrayList paths = new ArrayList();
		Cursor c = query(ctx, audio, new String[]{MediaStore.MediaColumns.DATA});
		if (c == null) return paths;
		while (c.moveToNext()) {
			// Every row's path is added as it is, including a null path.
			paths.add(c.getString(0));
		}
		c.close();
		return paths;
	}

	/** Library items of the mode, leaving out those under one of the deactivated folders. */
	public static List loadMediaItems(Context ctx, boolean audio, List deactivatedFolders) {
		ArrayList items = new ArrayList();
		Cursor c = query(ctx, audio, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE});
		if (c == null) return items;
		while (c.moveToNext()) {
			String path = c.getString(1);
			// Rows without a path are dropped here, as are paths under a deactivated folder.
			if (path == null || isUnder(path, deactivatedFolders)) continue;
			MediaItem item = new MediaItem();
			item.id = c.getLong(0);
			item.path = path;
			item.title = c.getString(2);
			items.add(item);
		}
		c.close();
		return items;
	}

	static boolean isUnder(String path, List folders) {
		for (int i = 0; i < folders.size(); i++) {
			// A plain string prefix test: with folders ["/sdcard/Music/"], "/sdcard/Music/a.mp3"
			// is under it, and an empty list never matches.
			if (path.startsWith((String) folders.get(i))) return true;
		}
		return false;
	}

	/** An item outside the media library: no library id, the file name as title. */
	public static MediaItem fromFolder(String name, String path) {
		MediaItem item = new MediaItem();
		item.title = name;
		item.path = path;
		return item;
	}

	/** Durations in ms the media library holds, by path. */
	public static HashMap loadDurations(Context ctx, boolean audio) {
		HashMap durations = new HashMap();
		Cursor c = query(ctx, audio, new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION});
		if (c == null) return durations;
		while (c.moveToNext()) {
			// Rows with no path or no duration are skipped, and a later row with the same path
			// replaces an earlier one.
			if (c.getString(0) != null && !c.isNull(1)) durations.put(c.getString(0), Long.valueOf(c.getLong(1)));
		}
		c.close();
		return durations;
	}
}
