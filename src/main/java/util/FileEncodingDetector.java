/*
 * Feeds a file's bytes in 4 KB blocks to a UniversalDetector, stopping once the detector says it
 * is sure, then reports its verdict. Each detect() call makes a new detector, so repeated calls
 * share no state.
 */
package util;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Guesses the charset of a text file with juniversalchardet.
 */
public class FileEncodingDetector {

    private final String path;

    public FileEncodingDetector(String path) {
        this.path = path;
    }

    /** The charset name, or null when none is detected (plain ASCII) or the file can't be read. */
    public String detect() {
        UniversalDetector detector = new UniversalDetector(null);
        byte[] buf = new byte[4096];
        try (FileInputStream in = new FileInputStream(path)) {
            int n;
            while ((n = in.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        // dataEnd makes the detector settle on a verdict from the bytes it has seen, also when the
        // loop stopped early.
        detector.dataEnd();
        return detector.getDetectedCharset();
    }
}
