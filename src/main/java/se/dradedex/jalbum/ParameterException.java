package se.dradedex.jalbum;

/**
 * Thrown when a method refuses a parameter, such as an empty path for a folder to delete.
 */
public class ParameterException extends Exception {

    public ParameterException(String message) {
        super(message);
    }
}
