package se.dradedex.jalbum;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import se.dradedex.util.FileFilters;
import se.dradedex.util.RotationSupport;

/**
 * An image on its way through the engine: loaded upright, scaled and saved as JPEG with the
 * engine's settings.
 */
public class AlbumImage {

    private final BufferedImage image;
    private final AlbumBean engine;

    public AlbumImage(BufferedImage image, AlbumBean engine) {
        this.image = image;
        this.engine = engine;
    }

    public AlbumImage(File file, AlbumBean engine) throws IOException {
        this(RotationSupport.adjustOrientation(FileFilters.loadImage(file, engine), file), engine);
    }

    public AlbumImage scaleToFit(Dimension bounds) {
        return scaleToFit(bounds, Image.SCALE_DEFAULT);
    }

    /**
     * Scales the image down, keeping its proportions, to fit within bounds. hints are those of
     * Image.getScaledInstance: SCALE_FAST or SCALE_REPLICATE pick "ScaleFast", SCALE_SMOOTH or
     * SCALE_AREA_AVERAGING pick "ScaleSmooth", anything else (such as 0) "ScaleMedium".
     */
    public AlbumImage scaleToFit(Dimension bounds, int hints) {
        String scaler = (hints & (Image.SCALE_FAST | Image.SCALE_REPLICATE)) != 0 ? "ScaleFast"
                : (hints & (Image.SCALE_SMOOTH | Image.SCALE_AREA_AVERAGING)) != 0 ? "ScaleSmooth" : "ScaleMedium";
        BufferedImage scaled = engine.scaleToFit(image, bounds, scaler);
        return scaled == image ? this : new AlbumImage(scaled, engine);
    }

    public void saveJPEG(File file) throws IOException {
        FileFilters.saveJPEG(image, file, engine);
    }

    public BufferedImage getBufferedImage() {
        return image;
    }
}
