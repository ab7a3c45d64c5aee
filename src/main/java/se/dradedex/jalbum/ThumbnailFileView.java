/*
 * Supplies file-chooser icons: getIcon returns null for entries that are not files with an image
 * suffix, so the chooser uses its own icon, and otherwise builds a thumbnail once per File and
 * keeps it in the map. createThumbnail reads the first image subsampled, fits it into a
 * transparent SIZE square and returns null on any failure, which is cached too.
 */
package se.dradedex.jalbum;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

import se.dradedex.util.FileFilters;

/**
 * Shows image files in a file chooser as small thumbnails. Other files, and images that cannot be
 * read, get the chooser's usual icons. Thumbnails are kept for as long as the view.
 */
public class ThumbnailFileView extends FileView {

    /**
     * Edge of the square thumbnail in pixels; also sets the subsampling step.
     */
    private static final int SIZE = 32;
    private static final List<String> IMAGE_SUFFIXES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");

    /**
     * Never cleared, so it grows with each image the chooser shows; only touched inside the
     * synchronized getIcon.
     */
    private final Map<File, Icon> thumbnails = new HashMap<File, Icon>();

    public ThumbnailFileView() {
    }

    public synchronized Icon getIcon(File file) {
        if (!IMAGE_SUFFIXES.contains(FileFilters.getExtensionOf(file)) || !file.isFile()) {
            return null;
        }
        // containsKey rather than a null check, so a failed read cached as null is not retried.
        if (!thumbnails.containsKey(file)) {
            thumbnails.put(file, createThumbnail(file));
        }
        return thumbnails.get(file);
    }

    /**
     * Reads the image with only about every n-th pixel and scales it into a square of SIZE, so
     * that rows of the chooser line up.
     */
    private static Icon createThumbnail(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                // Forward-only and ignoring metadata, since only image 0 is read once.
                reader.setInput(in, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // A 4000x3000 image gives step 4000/64 = 62, read as 65x49 pixels; images up to
                // 127 pixels wide and high give step 1.
                int step = Math.max(1, Math.max(width, height) / (2 * SIZE));
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(step, step, 0, 0);
                BufferedImage image = reader.read(0, param);
                // Capped at 1 so small images are not enlarged; 65x49 gives scale 32/65, drawn
                // 32x24.
                double scale = Math.min(1.0, (double) SIZE / Math.max(image.getWidth(), image.getHeight()));
                int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
                int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
                BufferedImage thumb = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = thumb.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                // Centres the image, e.g. 24 high leaves (32-24)/2 = 4 transparent rows above.
                g.drawImage(image, (SIZE - w) / 2, (SIZE - h) / 2, w, h, null);
                g.dispose();
                return new ImageIcon(thumb);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }
}
