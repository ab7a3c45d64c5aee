/*
 * Scales to the exact size in one nearest-neighbour pass, as progressive is false; a source that
 * is not a BufferedImage first goes through createBufferedImage at its own size.
 */
package se.dradedex.jalbum.scaling;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import se.dradedex.util.GraphicsUtilities;

/**
 * The "ScaleFast" scaler: one nearest-neighbour step.
 */
public class FastScaler extends ImageScaler {

    public BufferedImage scale(Image src, int width, int height) {
        BufferedImage bi = src instanceof BufferedImage
                ? (BufferedImage) src : createBufferedImage(src, src.getWidth(null), src.getHeight(null));
        return GraphicsUtilities.getFasterScaledInstance
                (bi, width, height, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR, false);
    }
}
