package se.dradedex.jalbum;

/**
 * The album engine as Main hands it out: an AlbumBean made through the program's class loader.
 */
public interface AlbumEngine {
}
