/*
 * Two fixed extension sets, matched against the lower-cased text after the last dot of a name or
 * path.
 */
package app.work.stats;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Tells audio files from video files by their extension.
 */
public class MediaTypes {
	static final HashSet AUDIO_EXTENSIONS = new HashSet(Arrays.asList(
			"mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "wma", "amr", "mid", "midi", "3ga"));
	static final HashSet VIDEO_EXTENSIONS = new HashSet(Arrays.asList(
			"mp4", "m4v", "3gp", "3g2", "mkv", "webm", "avi", "mov", "wmv", "flv", "mpg", "mpeg", "ts"));

	/** Lower-case extension after the last '.', or "" when the name has none. */
	static String extension(String path) {
		int dot = path.lastIndexOf('.');
		// A dot before the last '/' belongs to a folder: "/a.b/c" gives "", "Song.MP3" gives
		// "mp3", and "a." gives "".
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
	}

	public static boolean isAudio(String path) {
		// null counts as not audio.
		return path != null && AUDIO_EXTENSIONS.contains(extension(path));
	}
}
