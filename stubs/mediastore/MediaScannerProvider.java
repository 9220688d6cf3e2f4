/**
 * Stand-in for the device's media scanner, used by the start and the tests under Robolectric
 * (registered with Robolectric.setupContentProvider(MediaScannerProvider.class, "media")).
 * At each query it walks the external storage for audio or video files (by extension) and answers
 * the MediaStore collections content://media/external/audio|video/media and .../file with the
 * columns _id, _data, title, _display_name and duration (ms, read with /usr/bin/ffprobe).
 * A selection of the form "column=?" is honoured; nothing can be inserted or changed.
 * It answers MediaStore.createWriteRequest and createTrashRequest (call "create_write_request" or
 * "create_trash_request") with a PendingIntent, under "result", that starts its request as an
 * intent of that action (the request's extras with it), standing for the system's grant screen,
 * and serves a video's thumbnail (openTypedAssetFile): a PNG of its first frame made with
 * /usr/bin/ffmpeg, fitted into the asked size (android.content.extra.SIZE); audio has none.
 */
package mediastore;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaScannerProvider extends ContentProvider {
	static final List AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "wma", "amr", "mid", "midi", "3ga");
	static final List VIDEO = Arrays.asList("mp4", "m4v", "3gp", "3g2", "mkv", "webm", "avi", "mov", "wmv", "flv", "mpg", "mpeg", "ts");
	static final String[] ALL_COLUMNS = {"_id", "_data", "title", "_display_name", "duration"};

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// sortOrder is ignored: rows come in the walk's sorted path order, where the system
		// provider sorts by it.
		List segments = uri.getPathSegments();
		boolean audio = segments.contains("audio") || segments.contains("file");
		boolean video = segments.contains("video") || segments.contains("file");
		String[] columns = projection != null ? projection : ALL_COLUMNS;
		String whereColumn = null;
		if (selection != null) {
			Matcher m = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*").matcher(selection);
			if (!m.matches()) throw new IllegalArgumentException("selection not understood: " + selection);
			whereColumn = m.group(1);
		}
		ArrayList files = new ArrayList();
		walk(Environment.getExternalStorageDirectory(), audio, video, files);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (int i = 0; i < files.size(); i++) {
			File f = (File) files.get(i);
			// Only selectionArgs[0] is compared, as text, to the column's value; the system
			// provider runs the selection as SQL.
			if (whereColumn != null && !selectionArgs[0].equals(String.valueOf(value(f, whereColumn)))) continue;
			Object[] row = new Object[columns.length];
			for (int c = 0; c < columns.length; c++) row[c] = value(f, columns[c]);
			cursor.addRow(row);
		}
		return cursor;
	}

	static void walk(File dir, boolean audio, boolean video, List out) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().startsWith(".")) continue;
			if (f.isDirectory()) {
				walk(f, audio, video, out);
			} else {
				String ext = extension(f.getName());
				if ((audio && AUDIO.contains(ext)) || (video && VIDEO.contains(ext))) out.add(f);
			}
		}
	}

	static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	static Object value(File f, String column) {
		String name = f.getName();
		switch (column) {
			// Ids come from the path's hash masked to non-negative, so they stay the same while
			// the path does; the system provider numbers its rows instead.
			case "_id": return Long.valueOf(f.getAbsolutePath().hashCode() & 0x7fffffffL);
			case "_data": return f.getAbsolutePath();
			case "_display_name": return name;
			case "title": return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
			case "duration": return duration(f);
			default: return null;
		}
	}

	/** Duration in ms as ffprobe reads it, null when it cannot. */
	static Long duration(File f) {
		try {
			Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
					"-of", "default=nw=1:nk=1", f.getAbsolutePath()).redirectErrorStream(true).start();
			String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			p.waitFor();
			return Long.valueOf(Math.round(Double.parseDouble(line.trim()) * 1000.0));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!method.equals("create_write_request") && !method.equals("create_trash_request")) return null;
		Bundle result = new Bundle();
		result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method).putExtras(extras),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		ArrayList files = new ArrayList();
		walk(Environment.getExternalStorageDirectory(), false, true, files);
		for (int i = 0; i < files.size(); i++) {
			File f = (File) files.get(i);
			if (!uri.getLastPathSegment().equals(String.valueOf(value(f, "_id")))) continue;
			Point size = (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE);
			File thumb = new File(getContext().getCacheDir(), "thumbnail" + uri.getLastPathSegment() + ".png");
			try {
				new ProcessBuilder("/usr/bin/ffmpeg", "-nostdin", "-v", "error", "-y", "-i", f.getAbsolutePath(), "-frames:v", "1",
						"-vf", "scale=" + size.x + ":" + size.y + ":force_original_aspect_ratio=decrease", thumb.getAbsolutePath()).start().waitFor();
			} catch (Exception e) {
				throw new FileNotFoundException(e.toString());
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type here, where the system provider names one for its collections and items.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
