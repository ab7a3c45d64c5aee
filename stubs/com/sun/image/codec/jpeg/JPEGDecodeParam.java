// Stand-in for com.sun.image.codec.jpeg.JPEGDecodeParam of the old JDK JPEG codec.
package com.sun.image.codec.jpeg;

/**
 * What a JPEGImageDecoder learned about the stream it decoded.
 */
public class JPEGDecodeParam {
    public static final int COLOR_ID_UNKNOWN = 0;
    public static final int COLOR_ID_RGB = 2;
    public static final int COLOR_ID_YCbCr = 3;

    private final int encodedColorID;

    JPEGDecodeParam(int encodedColorID) {
        this.encodedColorID = encodedColorID;
    }

    /**
     * The colour space the image data is stored in: COLOR_ID_YCbCr, COLOR_ID_RGB, or
     * COLOR_ID_UNKNOWN for any other (grey, CMYK, YCCK).
     */
    public int getEncodedColorID() {
        return encodedColorID;
    }
}
