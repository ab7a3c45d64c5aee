/*
 * Adds up elapsed wall-clock milliseconds over start/stop intervals. The synchronized methods
 * share total, startedAt and running; getMillis adds the open interval while running.
 */
package se.dradedex.util;

/**
 * Measures elapsed time. stop() pauses and start() resumes the same total; reset() sets it to zero
 * and stops.
 */
public class Stopwatch {

    private final String name;
    /**
     * total holds finished intervals; startedAt counts only while running.
     */
    private long total;
    private long startedAt;
    private boolean running;

    public Stopwatch() {
        this(null);
    }

    public Stopwatch(String name) {
        this.name = name;
    }

    public synchronized void start() {
        // Calling start while already running is ignored.
        if (!running) {
            startedAt = System.currentTimeMillis();
            running = true;
        }
    }

    public synchronized void stop() {
        if (running) {
            total += System.currentTimeMillis() - startedAt;
            running = false;
        }
    }

    public synchronized void reset() {
        total = 0;
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized long getMillis() {
        return running ? total + System.currentTimeMillis() - startedAt : total;
    }

    /**
     * For example "Make album: 12.345 s".
     */
    public String toString() {
        long ms = getMillis();
        // 12345 ms gives "12.345 s", and 5 ms gives "0.005 s".
        String time = ms / 1000 + "." + String.format("%03d", ms % 1000) + " s";
        return name != null ? name + ": " + time : time;
    }
}
