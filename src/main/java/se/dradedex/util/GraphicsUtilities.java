package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Image scaling helpers.
 */
public class GraphicsUtilities {

    /**
     * Scales img to width x height with the given interpolation hint. When progressive is set and
     * the image shrinks, it is halved step by step until the target is reached, which keeps
     * bilinear and bicubic scaling sharp for large reductions.
     */
    public static BufferedImage getFasterScaledInstance(BufferedImage img, int targetWidth, int targetHeight,
                                                        Object renderingHint, boolean progressive) {
        int type = img.getTransparency() == Transparency.OPAQUE
                ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        int w = progressive && img.getWidth() > targetWidth ? img.getWidth() : targetWidth;
        int h = progressive && img.getHeight() > targetHeight ? img.getHeight() : targetHeight;
        do {
            if (w > targetWidth) {
                w = Math.max(w / 2, targetWidth);
            }
            if (h > targetHeight) {
                h = Math.max(h / 2, targetHeight);
            }
            BufferedImage tmp = new BufferedImage(Math.max(w, 1), Math.max(h, 1), type);
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, renderingHint);
            g2.drawImage(ret, 0, 0, tmp.getWidth(), tmp.getHeight(), null);
            g2.dispose();
            ret = tmp;
        } while (w != targetWidth || h != targetHeight);
        return ret;
    }
}
