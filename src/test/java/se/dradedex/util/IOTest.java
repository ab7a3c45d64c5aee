/*
 * Pins the IO path helpers on forward-slash strings. combinePaths joins two parts with exactly one
 * slash between them, and relativePath expresses a path relative to a base folder.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IOTest {

    @Test
    void combinePaths() {
        // An empty first part returns the second unchanged, and a second part of "/" leaves a
        // trailing slash.
        assertEquals("thumbs", IO.combinePaths("", "thumbs"));
        assertEquals("a/b", IO.combinePaths("a/", "/b"));
        assertEquals("a/b", IO.combinePaths("a", "b"));
        assertEquals("trips/", IO.combinePaths("trips", "/"));
        // The "//" after the URL scheme is kept.
        assertEquals("http://host/trips", IO.combinePaths("http://host", "trips"));
    }

    @Test
    void relativePath() {
        assertEquals("a/b", IO.relativePath("a/b", ""));
        assertEquals("a/b", IO.relativePath("/home/u/a/b", "/home/u/"));
        // The same path gives "." rather than an empty string.
        assertEquals(".", IO.relativePath("/home/u", "/home/u"));
        // Climbs two levels out of /home/u, then goes down into var/x.
        assertEquals("../../var/x", IO.relativePath("/var/x", "/home/u"));
    }
}
