// Stand-in for ffmpeg-kit (no registry serves it): runs Debian's ffmpeg program (/usr/bin/ffmpeg).
package com.arthenica.ffmpegkit;

/**
 * One line that ffmpeg wrote, without its line end.
 */
public class Log {

    private final String message;

    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
