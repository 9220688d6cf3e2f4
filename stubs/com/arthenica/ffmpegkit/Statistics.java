// Stand-in for ffmpeg-kit (no registry serves it): runs Debian's ffmpeg program (/usr/bin/ffmpeg).
package com.arthenica.ffmpegkit;

/**
 * Progress of a run, handed to the statistics callback for each of ffmpeg's progress lines.
 */
public class Statistics {
}
