package se.dradedex.jalbum;

/**
 * Thrown when the user stops an operation, such as making or uploading an album. It has no
 * message, because an abort is not an error; JAlbumFrame shows a dialog only for a message.
 */
public class OperationAbortedException extends RuntimeException {

    public OperationAbortedException() {
    }
}
