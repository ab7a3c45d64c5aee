package net.jalbum.filterManager;

import java.awt.image.BufferedImage;

/**
 * An image filter that plugins supply. Implementations are beans, so that a FilterList holding
 * them can be stored with XMLEncoder.
 */
public interface JAlbumImageFilter {

    BufferedImage filter(BufferedImage image);
}
