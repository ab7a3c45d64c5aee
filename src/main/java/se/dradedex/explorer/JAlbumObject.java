package se.dradedex.explorer;

/**
 * Anchor for the explorer's images, loaded relative to this class.
 */
public class JAlbumObject {
}
