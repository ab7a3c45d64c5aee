// Stand-in for com.sun.image.codec.jpeg.JPEGCodec of the old JDK JPEG codec.
package com.sun.image.codec.jpeg;

import java.io.InputStream;

/**
 * Factory for JPEG decoders.
 */
public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
        return new JPEGImageDecoder(in);
    }
}
