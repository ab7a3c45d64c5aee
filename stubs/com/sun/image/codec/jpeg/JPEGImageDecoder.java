// Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder of the old JDK JPEG codec.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

/**
 * Decodes a JPEG stream through ImageIO's JPEG reader.
 */
public class JPEGImageDecoder {
    private final InputStream in;
    private JPEGDecodeParam param;

    JPEGImageDecoder(InputStream in) {
        this.in = in;
    }

    /**
     * Decodes the first image of the stream. Afterwards getJPEGDecodeParam() describes it.
     * @throws ImageFormatException if the stream is not JPEG
     */
    public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException {
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (iis == null || !readers.hasNext()) {
            throw new ImageFormatException("No JPEG reader available");
        }
        ImageReader reader = readers.next();
        try {
            reader.setInput(iis, true, false);
            BufferedImage img = reader.read(0);
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0)
                    .getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
            NodeList cs = root.getElementsByTagName("ColorSpaceType");
            String space = cs.getLength() > 0 ? ((IIOMetadataNode) cs.item(0)).getAttribute("name") : "";
            param = new JPEGDecodeParam("YCbCr".equals(space) ? JPEGDecodeParam.COLOR_ID_YCbCr
                    : "RGB".equals(space) ? JPEGDecodeParam.COLOR_ID_RGB : JPEGDecodeParam.COLOR_ID_UNKNOWN);
            return img;
        } catch (IndexOutOfBoundsException ex) {
            throw new ImageFormatException("No image in JPEG stream");
        } finally {
            reader.dispose();
        }
    }

    /**
     * The parameters of the decoded image, or null before decodeAsBufferedImage().
     */
    public JPEGDecodeParam getJPEGDecodeParam() {
        return param;
    }
}
