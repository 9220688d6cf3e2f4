// Stand-in for ffmpeg-kit (no registry serves it): runs Debian's ffmpeg program (/usr/bin/ffmpeg).
package com.arthenica.ffmpegkit;

/**
 * The exit status of the ffmpeg program.
 */
public class ReturnCode {

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }
}
