// Stand-in for ffmpeg-kit (no registry serves it): runs Debian's ffmpeg program (/usr/bin/ffmpeg).
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One run of the ffmpeg program. Its stderr is merged into stdout and read line by line; a line
 * ends at '\n' or at '\r' (ffmpeg ends its progress lines with '\r').
 */
public class FFmpegSession {

    private final String[] arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;

    private final StringBuilder output = new StringBuilder();
    private Process process;
    private boolean cancelled;
    private ReturnCode returnCode;
    private volatile Thread runner;
    private final CountDownLatch ended = new CountDownLatch(1);

    FFmpegSession(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                  LogCallback logCallback, StatisticsCallback statisticsCallback) {
        this.arguments = arguments;
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    /**
     * Null while ffmpeg runs; then the program's exit status.
     */
    public synchronized ReturnCode getReturnCode() {
        return returnCode;
    }

    /**
     * Everything ffmpeg wrote so far, one line per '\n'.
     */
    public synchronized String getOutput() {
        return output.toString();
    }

    /**
     * Stops the program. Called from another thread than the session's own, it waits (a few
     * seconds at most) until the program has exited and the complete callback has run, so the
     * program writes no more to its output file.
     */
    public void cancel() {
        Process p;
        synchronized (this) {
            cancelled = true;
            p = process;
        }
        if (p != null) p.destroy();
        if (runner == Thread.currentThread()) return;
        try {
            if (p != null && !p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
            ended.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void run() {
        runner = Thread.currentThread();
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.add("-nostdin");
        for (String argument : arguments) {
            // Debian's ffmpeg has no libfdk_aac; its own aac encoder does that work.
            command.add("libfdk_aac".equals(argument) ? "aac" : argument);
        }
        int status;
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            p.getOutputStream().close();
            synchronized (this) {
                process = p;
                if (cancelled) p.destroy();
            }
            readLines(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            status = p.waitFor();
        } catch (IOException e) {
            line(e.toString());
            status = 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = 255;
        }
        synchronized (this) {
            returnCode = new ReturnCode(status);
        }
        if (completeCallback != null) {
            try {
                completeCallback.apply(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        ended.countDown();
    }

    private void readLines(Reader reader) throws IOException {
        StringBuilder current = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            for (int i = 0; i < n; i++) {
                char c = buffer[i];
                if (c == '\n' || c == '\r') {
                    if (current.length() > 0) line(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
        }
        if (current.length() > 0) line(current.toString());
        reader.close();
    }

    /**
     * A callback that throws does not stop the reading (the next line is still delivered).
     */
    private void line(String text) {
        synchronized (this) {
            output.append(text).append('\n');
        }
        try {
            if (logCallback != null) logCallback.apply(new Log(text));
            // Statistics are sent for each output line that contains "time=", carrying nothing
            // read from that line. ffmpeg-kit instead reports them from ffmpeg's own progress
            // counters.
            if (statisticsCallback != null && text.contains("time=")) {
                statisticsCallback.apply(new Statistics());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
