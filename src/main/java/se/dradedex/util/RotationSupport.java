/*
 * Reads the EXIF orientation of JPEG files with one metadata library, rewrites that tag with
 * another, and turns images upright for it. The file-based methods read the orientation first and
 * hand the number to adjustOrientation(BufferedImage, int), which maps it to a row of TRANSFORMS
 * and draws the image through that affine matrix. Any missing or unreadable orientation is treated
 * as 1, which returns the image unchanged.
 */
package se.dradedex.util;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.swing.ImageIcon;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Reads, writes and applies the EXIF orientation of JPEG images (1 = upright, 3 = upside down,
 * 6 = turn 90 degrees clockwise to view, 8 = turn 90 degrees counter-clockwise; 2, 4, 5 and 7
 * are the mirrored forms). Images without an orientation count as upright.
 */
public class RotationSupport {

    // Affine matrices (m00, m10, m01, m11, m02, m12) per orientation; the translations m02 and
    // m12 are multiplied by the width and height of the result
    private static final double[][] TRANSFORMS = {
        {1, 0, 0, 1, 0, 0}, {-1, 0, 0, 1, 1, 0}, {-1, 0, 0, -1, 1, 1}, {1, 0, 0, -1, 0, 1},
        {0, 1, 1, 0, 0, 0}, {0, 1, -1, 0, 1, 0}, {0, -1, -1, 0, 1, 1}, {0, -1, 1, 0, 0, 1}};

    /**
     * A file that cannot be parsed as a JPEG gives 1, while other I/O failures still propagate as
     * IOException.
     */
    public static int getOrientation(File file) throws IOException {
        try {
            return getOrientation(JpegMetadataReader.readMetadata(file));
        } catch (JpegProcessingException ex) { // Not a JPEG image
            return 1;
        }
    }

    /**
     * Null metadata, no IFD0 directory, no orientation tag, or a value outside 1 to 8 all give 1;
     * for example a stored 9 gives 1.
     */
    public static int getOrientation(Metadata metadata) {
        Directory dir = metadata != null ? metadata.getDirectory(ExifIFD0Directory.class) : null;
        Integer orientation = dir != null ? dir.getInteger(ExifIFD0Directory.TAG_ORIENTATION) : null;
        return orientation != null && orientation >= 1 && orientation <= 8 ? orientation : 1;
    }

    /**
     * Rewrites the EXIF orientation tag of a JPEG file, leaving the image data untouched.
     */
    public static void setOrientation(int orientation, File file) throws IOException {
        // The whole file is held in memory so the original bytes can be written back if the
        // rewrite fails.
        byte[] bytes = Files.readAllBytes(file.toPath());
        try {
            IImageMetadata md = Sanselan.getMetadata(bytes);
            TiffOutputSet out = null;
            // Starting from the existing EXIF output set keeps the other tags; a new set is used
            // only when there is no EXIF.
            if (md instanceof JpegImageMetadata && ((JpegImageMetadata) md).getExif() != null) {
                out = ((JpegImageMetadata) md).getExif().getOutputSet();
            }
            if (out == null) {
                out = new TiffOutputSet();
            }
            TiffOutputDirectory root = out.getOrCreateRootDirectory();
            // The old field is removed before the new one is added, so the directory ends up with
            // a single orientation field.
            root.removeField(TiffConstants.TIFF_TAG_ORIENTATION);
            root.add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION, out.byteOrder,
                    Integer.valueOf(orientation)));
            // Opening the stream truncates the file, which is why the failure path rewrites the
            // saved bytes.
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            try {
                new ExifRewriter().updateExifMetadataLossless(bytes, os, out);
                os.close();
            } catch (Exception ex) {
                os.close();
                Files.write(file.toPath(), bytes); // Restore the original
                throw ex;
            }
        } catch (IOException ex) {
            // IOExceptions pass through as they are; other library exceptions are wrapped in an
            // IOException.
            throw ex;
        } catch (Exception ex) { // ImageReadException, ImageWriteException
            throw new IOException(ex);
        }
    }

    public static BufferedImage adjustOrientation(BufferedImage img, File file) throws IOException {
        return adjustOrientation(img, getOrientation(file));
    }

    public static ImageIcon adjustOrientation(ImageIcon icon, File file) throws IOException {
        int orientation = getOrientation(file);
        // Orientation 1 returns the same icon object without copying it.
        if (orientation == 1) {
            return icon;
        }
        Image im = icon.getImage();
        // The icon's image is first drawn into an ARGB BufferedImage at the icon's size, because
        // the transform works on BufferedImages.
        BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(im, 0, 0, null);
        g.dispose();
        return new ImageIcon(adjustOrientation(bi, orientation));
    }

    /**
     * Returns the image turned (and mirrored) so that it shows upright for the given orientation.
     */
    public static BufferedImage adjustOrientation(BufferedImage img, int orientation) {
        // Values outside 2 to 8, including 1, return the same image object.
        if (orientation < 2 || orientation > 8) {
            return img;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        double[] t = TRANSFORMS[orientation - 1];
        // Orientations 5 to 8 swap width and height; for example a 400x300 image with orientation
        // 6 becomes 300x400.
        boolean turned = orientation >= 5;
        int tw = turned ? h : w;
        int th = turned ? w : h;
        // Opaque images get an RGB result, and others get ARGB so their alpha is kept.
        BufferedImage out = new BufferedImage(tw, th, img.getTransparency() == Transparency.OPAQUE
                ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        // The translations are scaled to the result size. For orientation 6 with tw 300, a source
        // point (x, y) lands at (300 - y, x), so the top-left corner moves to the top-right.
        g.drawImage(img, new AffineTransform(t[0], t[1], t[2], t[3], t[4] * tw, t[5] * th), null);
        g.dispose();
        return out;
    }
}
