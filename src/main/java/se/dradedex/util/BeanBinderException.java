package se.dradedex.util;

/**
 * A value could not be moved between a bean and its settings or UI. The message names the
 * property.
 */
public class BeanBinderException extends RuntimeException {

    public BeanBinderException(String message, Throwable cause) {
        super(message, cause);
    }
}
