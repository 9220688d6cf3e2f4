// Stand-in for ffmpeg-kit (no registry serves it): runs Debian's ffmpeg program (/usr/bin/ffmpeg).
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
