// Stand-in for com.sun.image.codec.jpeg.ImageFormatException of the old JDK JPEG codec.
package com.sun.image.codec.jpeg;

/**
 * Thrown when image data is not in a form the JPEG codec can handle. Unchecked.
 */
public class ImageFormatException extends RuntimeException {

    public ImageFormatException(String message) {
        super(message);
    }
}
