/*
 * Factory for image scaling strategies. The three built-in names yield a fresh instance on each
 * call, and any other name is looked up in a static TreeMap filled by registerScaler. Subclasses
 * implement scale, and createBufferedImage gives them a helper that copies an image into an RGB
 * buffer.
 */
package se.dradedex.jalbum.scaling;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.TreeMap;

public abstract class ImageScaler {

    private static TreeMap scalers = new TreeMap();

    public static ImageScaler getScaler(String name) {
        return getScaler(name, true);
    }

    /**
     * hwScaling affects only "ScaleSmooth". Built-in names win over a registered scaler of the
     * same name, registered scalers come back as the same shared instance, and an unknown name
     * returns null.
     */
    public static ImageScaler getScaler(String name, boolean hwScaling) {
        if ("ScaleFast".equals(name)) {
            return new FastScaler();
        } else if ("ScaleSmooth".equals(name)) {
            return hwScaling ? new HardwareSmoothScaler() : new SmoothScaler();
        } else if ("ScaleMedium".equals(name)) {
            return new BetterMediumScaler();
        }
        return (ImageScaler) scalers.get(name);
    }

    public static String[] getScalerNames() {
        LinkedList names = new LinkedList();
        names.add("ScaleFast");
        names.add("ScaleMedium");
        names.add("ScaleSmooth");
        names.addAll(scalers.keySet());
        // The passed array holds only the registered count, which is smaller than the list, so
        // toArray allocates a full-size array: three built-in names first, then the registered
        // names in sorted key order.
        return (String[]) names.toArray(new String[scalers.size()]);
    }

    /**
     * @param src The Image to be scaled
     * @param width New width
     * @param height New height
     * @return A scaled version of the supplied image using this scaling algorithm
     */
    public abstract BufferedImage scale(Image src, int width, int height);

    /**
     * Draws src unscaled at the origin. Parts beyond width×height are clipped, any uncovered area
     * keeps the buffer's initial black, and alpha is dropped. src is flushed afterwards, releasing
     * its cached pixel data.
     */
    BufferedImage createBufferedImage(Image src, int width, int height) {
        BufferedImage buf = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = buf.getGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        src.flush();

        return buf;
    }

    /**
     * Registering an existing name replaces the earlier scaler.
     */
    public static void registerScaler(String name, ImageScaler scaler) {
        scalers.put(name, scaler);
    }
}
