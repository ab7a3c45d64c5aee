package se.dradedex.jalbum;

import java.io.IOException;

/**
 * Thrown when a file operation is refused, such as deleting a folder that is not empty.
 */
public class PermissionException extends IOException {

    public PermissionException(String message) {
        super(message);
    }
}
