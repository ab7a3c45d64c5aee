package se.dradedex.util;

/**
 * Tells which operating system the program runs on.
 */
public class Platform {

    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    private Platform() {
    }

    public static boolean isMac() {
        return OS.startsWith("mac");
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }
}
