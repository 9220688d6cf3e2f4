/*
 * Lists the media files in the folder AppFiles.getOutputDir names, chosen by extension, and wraps
 * them as name-and-path entries. loadFolders filters them through MediaItem.isUnder with the same
 * deactivated folders the library query uses.
 */
package app.work.stats;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storage.AppFiles;

/**
 * A media file standing in the app's output folder: converted files the media library may not
 * list yet.
 */
public class FolderEntry {
	public String name;
	public String path;

	/** Full paths of the audio and video files in the output folder, sorted by name. */
	public static ArrayList getFolderPaths() {
		ArrayList paths = new ArrayList();
		File[] files = new File(AppFiles.getOutputDir()).listFiles();
		// listFiles gives null when the folder is missing or cannot be read, and the result is
		// then an empty list.
		if (files == null) return paths;
		// Files sort by their path strings, so case matters: "B.mp3" comes before "a.mp3".
		Arrays.sort(files);
		for (File f : files) {
			String ext = MediaTypes.extension(f.getName());
			// Folders and hidden names starting with '.' are skipped even when the extension
			// matches.
			if (f.isFile() && !f.getName().startsWith(".")
					&& (MediaTypes.AUDIO_EXTENSIONS.contains(ext) || MediaTypes.VIDEO_EXTENSIONS.contains(ext))) {
				paths.add(f.getAbsolutePath());
			}
		}
		return paths;
	}

	/** The output folder's media files as entries, leaving out those under a deactivated folder. */
	public static List loadFolders(List deactivatedFolders) {
		ArrayList entries = new ArrayList();
		ArrayList paths = getFolderPaths();
		for (int i = 0; i < paths.size(); i++) {
			String path = (String) paths.get(i);
			if (MediaItem.isUnder(path, deactivatedFolders)) continue;
			FolderEntry entry = new FolderEntry();
			entry.path = path;
			// The name is everything after the last '/': "/out/x.mp3" gives "x.mp3".
			entry.name = path.substring(path.lastIndexOf('/') + 1);
			entries.add(entry);
		}
		return entries;
	}
}
