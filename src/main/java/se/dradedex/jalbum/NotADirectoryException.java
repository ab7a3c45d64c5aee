package se.dradedex.jalbum;

import java.io.IOException;

/**
 * Thrown when a folder the album needs, such as the image folder, is missing or is a file.
 */
public class NotADirectoryException extends IOException {

    public NotADirectoryException(String message) {
        super(message);
    }
}
