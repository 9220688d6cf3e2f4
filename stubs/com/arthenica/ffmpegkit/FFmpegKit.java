// Stand-in for ffmpeg-kit (no registry serves it): runs Debian's ffmpeg program (/usr/bin/ffmpeg).
package com.arthenica.ffmpegkit;

/**
 * Runs ffmpeg with the given arguments, either on the calling thread or on a thread of its own.
 */
public class FFmpegKit {

    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession(arguments, null, null, null);
        session.run();
        return session;
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
                                                          FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback,
                                                          StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(arguments, completeCallback, logCallback, statisticsCallback);
        // Each call gets a new thread of its own, whereas ffmpeg-kit runs async sessions on a
        // shared executor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                session.run();
            }
        }, "ffmpeg").start();
        return session;
    }
}
