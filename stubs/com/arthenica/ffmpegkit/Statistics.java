// Stand-in for ffmpeg-kit (no registry serves it): runs Debian's ffmpeg program (/usr/bin/ffmpeg).
package com.arthenica.ffmpegkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Progress of a run, read from one of ffmpeg's progress lines
 * ("size=     33kB time=00:00:02.03 bitrate= ..."): output size in bytes and time done in ms,
 * -1 when the line does not give it.
 */
public class Statistics {

    private static final Pattern SIZE = Pattern.compile("size=\\s*(\\d+)kB");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final long size;
    private final double time;

    private Statistics(long size, double time) {
        this.size = size;
        this.time = time;
    }

    static Statistics parse(String line) {
        long size = -1;
        double time = -1;
        Matcher m = SIZE.matcher(line);
        if (m.find()) size = Long.parseLong(m.group(1)) * 1024;
        m = TIME.matcher(line);
        if (m.find()) {
            time = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                    + Double.parseDouble(m.group(3))) * 1000;
        }
        return new Statistics(size, time);
    }
}
