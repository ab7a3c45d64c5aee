package se.dradedex.util.httpClient;

import java.io.IOException;

/**
 * Thrown by HttpConnection when a request cannot be carried out as HTTP: the URL is not an HTTP
 * URL, the reply is not valid HTTP, or the connection was aborted.
 */
public class ModuleException extends IOException {

    public ModuleException(String message) {
        super(message);
    }
}
