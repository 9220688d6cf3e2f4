/*
 * Splits a path string at its last '/'.
 */
package paths;

public class PathUtils {

    /** The folder part up to and including the last '/', e.g. "/a/b.mp3" gives "/a/"; null for null. */
    public static String getFolderPath(String path) {
        if (path == null) {
            return null;
        }
        // With no '/', lastIndexOf gives -1 and the result is "".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }
}
