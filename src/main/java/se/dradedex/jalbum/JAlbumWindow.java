package se.dradedex.jalbum;

/**
 * Marks the program's main window, the one scripts see as "window".
 */
public interface JAlbumWindow {
}
